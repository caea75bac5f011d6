/*
 * Checks that JCoTraceFileProvider, asked for its trace-files data ID, returns one open stream per
 * trace file in the folder JCo currently traces into, keyed by file name, and returns null for any
 * other ID. Only names starting with JCO, CPIC or jco_rfc and ending in .trc count as trace files.
 * Trace level and path are global JCo state, so each test saves them before and restores them
 * after.
 */
package com.sap.conn.jco.eclipse.ui.internal.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.conn.jco.JCo;

class JCoTraceFileProviderTest {

    int savedLevel;

    String savedPath;

    @BeforeEach
    void saveTrace() {
        savedLevel = JCo.getTraceLevel();
        savedPath = JCo.getTracePath();
    }

    @AfterEach
    void restoreTrace() {
        JCo.setTrace(savedLevel, savedPath);
    }

    @Test
    void returnsTheTraceFilesOfTheTraceFolderAsStreams(@TempDir Path folder) throws Exception {
        // Three of these names match the trace-file pattern; "dev_jco.trc", the ".log" file and
        // "notes.txt" do not and must be left out of the result.
        for (String name : new String[] { "JCO_planted.trc", "CPIC_planted.trc", "jco_rfc_planted.trc", "dev_jco.trc",
                "JCO_planted.log", "notes.txt" })
            Files.writeString(folder.resolve(name), name);
        // With tracing on, the runtime writes its own trace files into the folder too.
        JCo.setTrace(1, folder.toString());

        Map<IPath, InputStream> data = new JCoTraceFileProvider().getData(JCoTraceFileProvider.DATA_ID_TRACE_FILES, null);
        try {
            Set<String> traceFiles;
            // The expected set is listed after the provider ran, so it also holds the files the
            // runtime created there; a TreeSet on both sides makes the comparison independent of
            // order.
            try (Stream<Path> files = Files.list(folder)) {
                traceFiles = files.map(p -> p.getFileName().toString())
                        .filter(n -> n.matches("(JCO|CPIC|jco_rfc).*\\.trc")).collect(Collectors.toCollection(TreeSet::new));
            }
            assertTrue(traceFiles.containsAll(Set.of("JCO_planted.trc", "CPIC_planted.trc", "jco_rfc_planted.trc")), traceFiles::toString);
            assertEquals(traceFiles, data.keySet().stream().map(IPath::toString).collect(Collectors.toCollection(TreeSet::new)));
            for (Map.Entry<IPath, InputStream> file : data.entrySet()) {
                if (file.getKey().toString().endsWith("_planted.trc"))
                    assertEquals(file.getKey().toString(), new String(file.getValue().readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // The streams are closed even when an assertion fails, so the temporary folder can be
            // deleted afterwards.
            for (InputStream in : data.values())
                in.close();
        }
        assertNull(new JCoTraceFileProvider().getData("com.sap.conn.jco.eclipse.ui.other", null));
    }

    @Test
    void aTracePathThatIsNoFolderGivesNoFiles(@TempDir Path folder) throws Exception {
        // The file's name matches the pattern, so an empty result comes from the path not being a
        // folder, not from the name filter.
        Path file = Files.writeString(folder.resolve("JCO_file.trc"), "");
        JCo.setTrace(0, file.toString());

        assertTrue(new JCoTraceFileProvider().getData(JCoTraceFileProvider.DATA_ID_TRACE_FILES, null).isEmpty());
    }
}
