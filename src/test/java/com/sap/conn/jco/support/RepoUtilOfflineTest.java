/*
 * Runs the repository tool offline in a separate JVM and checks two things: loading the example
 * repository file and saving it again keeps every function template and record definition, and an
 * unreadable file stops the run before anything is written. copyExample puts the shipped example
 * into a temporary folder, runRepoUtil launches the tool on it and returns its printed output, and
 * the static load reads both input and output back into custom repositories so they can be
 * compared. The backend test reuses load and EXAMPLE, so both classes depend on them.
 */
package com.sap.conn.jco.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.rt.BasicRepository;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoUtilOfflineTest {

    /**
     * Resource name relative to the class path root; the backend test reads it too, so a rename
     * affects both classes.
     */
    static final String EXAMPLE = "repository/example.json";

    /**
     * An instance field, so JUnit gives each test method a fresh folder; the log, input and output
     * files all go there.
     */
    @TempDir
    Path dir;

    /** Runs RepoUtil in a child JVM, as its main may end with System.exit; returns what it printed. */
    String runRepoUtil(String... args) throws Exception {
        // The child uses the same java executable and class path as the test JVM, so it sees the
        // same tool and runtime classes.
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RepoUtil.class.getName()));
        command.addAll(Arrays.asList(args));
        Path log = dir.resolve("repoutil.log");
        // Standard error is merged into the log, so exception names the tool prints can be
        // asserted on the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // waitFor returns false if the child is still running after 60 seconds, and the
            // assertion then fails the test instead of letting it hang.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "RepoUtil did not end");
        } finally {
            process.destroyForcibly();
        }
        // Exit code 0 is expected even for the bad file: the tool reports the serialization error
        // in its output, not through its exit status.
        assertEquals(0, process.exitValue());
        return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    /** The example file the build ships, from the class path or, before it is copied there, from its source folder. */
    Path copyExample() throws Exception {
        Path in = dir.resolve("in.json");
        // getResourceAsStream gives null when the file is not on the class path; the fallback path
        // is then resolved against the working directory.
        try (InputStream resource = RepoUtilOfflineTest.class.getClassLoader().getResourceAsStream(EXAMPLE)) {
            if (resource != null)
                Files.copy(resource, in, StandardCopyOption.REPLACE_EXISTING);
            else
                Files.copy(Paths.get("002_conn/src/main/resources", EXAMPLE), in);
        }
        return in;
    }

    static JCoCustomRepository load(Path file) throws Exception {
        // The repository is named after the bare file name, e.g. "out.json"; the cast below
        // requires the created repository to be a BasicRepository.
        JCoCustomRepository repository = JCo.createCustomRepository(file.getFileName().toString());
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ((BasicRepository) repository).load(reader);
        }
        return repository;
    }

    @Test
    void loadAndSaveWritesAnEquivalentFile() throws Exception {
        Path in = copyExample();
        Path out = dir.resolve("out.json");
        String output = runRepoUtil("load=" + in, "save=" + out);
        assertTrue(output.trim().endsWith("Finished."), output);

        JCoCustomRepository original = load(in);
        JCoCustomRepository saved = load(out);
        assertFalse(original.isEmpty());
        // Each function of the input must exist in the output and be equal to it; records are
        // compared by name, and the count check then catches records that only the output has.
        for (String name : original.getCachedFunctionTemplateNames()) {
            assertNotNull(saved.getFunctionTemplate(name), name);
            assertEquals(original.getFunctionTemplate(name), saved.getFunctionTemplate(name));
        }
        for (String name : original.getCachedRecordMetaDataNames())
            assertEquals(original.getRecordMetaData(name), saved.getRecordMetaData(name));
        assertEquals(original.getCachedRecordMetaDataNames().length, saved.getCachedRecordMetaDataNames().length);
    }

    @Test
    void badFileStopsBeforeSaving() throws Exception {
        Path in = dir.resolve("bad.json");
        // Valid JSON with a format and an unknown key but no name, which the loader has to reject.
        Files.write(in, "{\"format\":\"1.0\",\"colour\":\"blue\"}".getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("out.json");
        String output = runRepoUtil("load=" + in, "save=" + out);
        assertTrue(output.contains("JCoRepositorySerializationException"), output);
        // The missing "Finished." together with the absent output file shows the tool stopped at
        // the load step.
        assertFalse(output.contains("Finished."), output);
        assertFalse(new File(out.toString()).exists());
    }
}
