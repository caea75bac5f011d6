/*
 * Runs About's main in a child JVM, using this JVM's java binary and class path, with output and
 * errors written to a temporary file. The test checks the exit code, both library versions, the
 * two archive paths compared with the test's own class locations, and that no error text appears.
 */
package com.sap.conn.idoc.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * About, run as a user runs it, in a child JVM.
 */
class AboutTest
{
    @TempDir
    Path dir;

    @Test
    void printsVersionsAndClassFolders() throws Exception
    {
        Path log = dir.resolve("about.log");
        // Same java.home and class path as the test, so the child finds the same archives that
        // folderOf reports here.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), About.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try
        {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "About did not end");
        }
        finally
        {
            // Runs whether or not the wait succeeded, so no child is left running; an ended
            // process is unaffected.
            process.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains(JCoIDoc.getVersion()), output);
        assertTrue(output.contains(JCo.getVersion()), output);
        // The labels must match as printed, including the extra space that lines up the JCo label.
        assertTrue(output.contains("Path to IDoc archive : " + folderOf(JCoIDoc.class)), output);
        assertTrue(output.contains("Path to JCo archive  : " + folderOf(JCo.class)), output);
        assertFalse(output.contains("not found"), output);
        assertFalse(output.contains("Initialization"), output);
    }

    static String folderOf(Class<?> cls) throws Exception
    {
        // The code source location, a jar or class folder, as a canonical path so both sides
        // compare equal.
        return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalPath();
    }
}
