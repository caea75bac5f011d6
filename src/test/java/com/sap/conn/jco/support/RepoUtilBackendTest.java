package com.sap.conn.jco.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.rt.NonAbapPartners;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.backend.BackendStandIn;

/**
 * The repository tool, run from its main, against the backend stand-in serving the example
 * repository file over WebSocket RFC on loopback (destination BACKEND in BACKEND.jcoDestination).
 */
class RepoUtilBackendTest {

    static final String HOST = System.getProperty("test.loopback.host", "127.0.0.1");

    @TempDir
    static Path dir;
    static BackendStandIn backend;
    static JCoCustomRepository example;

    @BeforeAll
    static void startBackend() throws Exception {
        NonAbapPartners.allow();
        Path file = dir.resolve("backend.json");
        try (InputStream resource = RepoUtilBackendTest.class.getClassLoader().getResourceAsStream(RepoUtilOfflineTest.EXAMPLE)) {
            if (resource != null)
                Files.copy(resource, file, StandardCopyOption.REPLACE_EXISTING);
            else
                Files.copy(Paths.get("002_conn/src/main/resources", RepoUtilOfflineTest.EXAMPLE), file);
        }
        // as a backend reports them, the exports are optional
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, json.replace("\"direction\":\"EXPORTING\"", "\"direction\":\"EXPORTING\",\"optional\":true")
                .getBytes(StandardCharsets.UTF_8));
        example = RepoUtilOfflineTest.load(file);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        backend = BackendStandIn.start(file.toString(), port);
        // the partner is a WebSocket server, whose repository queries the runtime takes only with a
        // preload file (here one without content)
        Files.write(dir.resolve("empty.json"),
                "{\"name\":\"EMPTY\",\"format\":\"1.0\",\"unicodeEnabled\":true}".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("BACKEND.jcoDestination"), Arrays.asList("jco.client.wshost=" + HOST,
                "jco.client.wsport=" + port, "jco.client.use_tls=0", "jco.client.client=000", "jco.client.user=REPOUTIL",
                "jco.client.passwd=secret", "jco.client.lang=EN",
                "jco.destination.repository.preload_file=" + dir.resolve("empty.json").toString().replace('\\', '/')));
    }

    @AfterAll
    static void stopBackend() {
        if (backend != null)
            backend.stop();
    }

    /** Runs RepoUtil in a child JVM in the folder of the destination file; returns what it printed. */
    static String runRepoUtil(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        if (System.getProperty("jco.library") != null)
            command.add("-Djco.library=" + System.getProperty("jco.library"));
        command.add(RepoUtil.class.getName());
        command.addAll(Arrays.asList(args));
        Path log = dir.resolve("repoutil.log");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        try {
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), "RepoUtil did not end");
        } finally {
            process.destroyForcibly();
        }
        return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    /** Query and save: without turbo, and with one request per object, all in one, then resolved. */
    @ParameterizedTest
    @ValueSource(strings = { "turbo=", "turbo=1", "turbo=2", "turbo=3" })
    void queryPrintsAndSavesTheDefinitions(String turbo) throws Exception {
        Path out = dir.resolve("out.json");
        Files.deleteIfExists(out);
        String output = runRepoUtil("dest=BACKEND", "rfm=Z_EXAMPLE_ECHO,Z_NONE", "struct=ZEXAMPLE_ADDRESS,ZNONE",
                "save=" + out.getFileName(), turbo);
        assertTrue(output.contains("from destination BACKEND (SID=BKD)..."), output);
        assertTrue(output.contains("Function: Z_EXAMPLE_ECHO"), output);
        assertTrue(output.contains("Record: ZEXAMPLE_ADDRESS"), output);
        // one query for all names reports the query error, the others only that a name is unknown
        boolean batch = turbo.equals("turbo=2") || turbo.equals("turbo=3");
        assertTrue(output.contains("Function Z_NONE " + (batch ? "function not found" : "not found")), output);
        assertTrue(output.contains("Record ZNONE " + (batch ? "type not found" : "not found")), output);
        assertTrue(output.trim().endsWith("Finished."), output);

        JCoCustomRepository saved = RepoUtilOfflineTest.load(out);
        assertEquals(example.getFunctionTemplate("Z_EXAMPLE_ECHO"), saved.getFunctionTemplate("Z_EXAMPLE_ECHO"));
        assertEquals(example.getRecordMetaData("ZEXAMPLE_ADDRESS"), saved.getRecordMetaData("ZEXAMPLE_ADDRESS"));
        assertNull(saved.getFunctionTemplate("Z_NONE"));
    }

    /** Exec: a function of the file runs with its defaults, a metadata function without a name raises its exception. */
    @Test
    void execPrintsResultOrAbapException() throws Exception {
        String output = runRepoUtil("dest=BACKEND", "rfm=Z_EXAMPLE_ECHO,DDIF_FIELDINFO_GET", "exec=1");
        assertTrue(output.contains("module Z_EXAMPLE_ECHO in "), output);
        assertTrue(output.contains(" system BKD... done"), output);
        assertTrue(output.contains("module DDIF_FIELDINFO_GET in "), output);
        assertTrue(output.contains(" system BKD...caught NOT_FOUND"), output);
        assertTrue(output.trim().endsWith("Finished."), output);
    }
}
