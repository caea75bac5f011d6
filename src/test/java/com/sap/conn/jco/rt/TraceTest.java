/*
 * Checks the runtime trace, both as files written by JCo.setTrace and as entries passed to the
 * error trace file and to Log4j and java.util.logging loggers. Each test creates entries either by
 * asking for an unknown destination, which must throw, or by calling Trace.fireTrace directly. It
 * then looks for the text in the files or in handlers attached to the loggers. Trace level, system
 * property, logger levels and handlers are shared across tests, so every test restores them in
 * finally blocks.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.ErrorTrace;
import com.sap.conn.jco.util.Log4jTraceWriter;
import com.sap.conn.jco.util.SapLoggingTrace;

/**
 * The runtime trace in files and the trace writers that hand entries on to logging libraries.
 */
class TraceTest
{
    @Test
    void setTraceWritesFilesToFolder(@TempDir Path folder) throws Exception
    {
        try {
            // Level 4 with a folder path sends trace files into that folder.
            JCo.setTrace(4, folder.toString());
            assertEquals(4, JCo.getTraceLevel());
            // The failed lookup must leave the name TRACE_NO_SUCH in the trace.
            assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination("TRACE_NO_SUCH"));
        } finally {
            // Reset in finally so that a failed assertion leaves no trace running for later tests.
            JCo.setTrace(0, null);
        }
        StringBuilder all = new StringBuilder();
        File[] files = folder.toFile().listFiles();
        assertTrue(files != null && files.length > 0, "trace files in " + folder);
        // Joins all files, because the entry may land in any of them.
        for (File file : files)
            all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(all.indexOf("TRACE_NO_SUCH") >= 0, all.toString());
    }

    @Test
    void setTraceMovesFromStandardOutputToFolder(@TempDir Path folder) throws Exception
    {
        try {
            JCo.setTrace(4, "stdout");
            assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination("TRACE_NO_SUCH"));
            // The second setTrace switches from standard output to the folder, which must then
            // hold files.
            JCo.setTrace(4, folder.toString());
            assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination("TRACE_NO_SUCH"));
        } finally {
            JCo.setTrace(0, null);
        }
        File[] files = folder.toFile().listFiles();
        assertTrue(files != null && files.length > 0, "trace files in " + folder);
    }

    @Test
    void errorTraceWritesErrorsToItsFile() throws Exception
    {
        // The error trace file sits in the working directory. existed makes sure that only a file
        // created by this test is deleted.
        File file = new File("dev_jco.trc");
        boolean existed = file.exists();
        String property = System.getProperty("jco.error_trace");
        try {
            ErrorTrace.initialize();
            // A critical entry is written, but an INFO entry is not.
            Trace.fireTraceCritical("error trace entry 1");
            Trace.fireTrace(Trace.INFO, "error trace info entry");
            // Setting jco.error_trace to "0" and initializing again turns the error trace off, so
            // entry 2 must be missing.
            System.setProperty("jco.error_trace", "0");
            ErrorTrace.initialize();
            Trace.fireTraceCritical("error trace entry 2");
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("]: error trace entry 1"), text);
            assertFalse(text.contains("error trace info entry"), text);
            assertFalse(text.contains("error trace entry 2"), text);
        } finally {
            if (property == null)
                System.clearProperty("jco.error_trace");
            else
                System.setProperty("jco.error_trace", property);
            if (!existed)
                file.delete();
        }
    }

    @Test
    void log4jWriterHandsEntriesToLogger()
    {
        List<String> events = new ArrayList<String>();
        Logger logger = Logger.getLogger("com.sap.conn.jco");
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event)
            {
                events.add(event.getLevel() + " " + event.getMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        };
        logger.addAppender(appender);
        // Without additivity, entries stop at this appender instead of also reaching parent
        // loggers.
        logger.setAdditivity(false);
        Level level = logger.getLevel();
        try {
            logger.setLevel(Level.ERROR);
            Log4jTraceWriter.initialize();
            Trace.fireTraceCritical("log4j critical");
            // Trace.isOn follows the logger's level: at ERROR, info is off, so "log4j info 1" is
            // dropped; after the switch to INFO, "log4j info 2" passes.
            assertFalse(Trace.isOn(Trace.INFO, true), "info is off for a logger at ERROR");
            Trace.fireTrace(Trace.INFO, "log4j info 1");
            logger.setLevel(Level.INFO);
            assertTrue(Trace.isOn(Trace.INFO, true));
            Trace.fireTrace(Trace.INFO, "log4j info 2");
        } finally {
            Log4jTraceWriter.uninitialize();
            logger.setLevel(level);
            logger.removeAppender(appender);
            // The result is ignored. The trace is queried again after the level is restored, as
            // the test does after each level change.
            Trace.isOn(Trace.INFO, true);
        }
        assertTrue(events.contains("ERROR log4j critical"), events.toString());
        assertTrue(events.contains("INFO log4j info 2"), events.toString());
        assertFalse(events.toString().contains("log4j info 1"), events.toString());
    }

    @Test
    void sapLoggingTraceHandsEntriesToLocationAndCategory()
    {
        List<String> records = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record)
            {
                records.add(record.getLoggerName() + " " + record.getLevel() + " " + record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        java.util.logging.Logger location = java.util.logging.Logger.getLogger("com.sap.conn.jco");
        // The writer uses two loggers: critical entries go to this category at SEVERE, and
        // warnings go to the location logger.
        java.util.logging.Logger category = java.util.logging.Logger.getLogger("/System/Server/Connector/Rfc");
        location.addHandler(handler);
        category.addHandler(handler);
        location.setUseParentHandlers(false);
        category.setUseParentHandlers(false);
        try {
            // At WARNING on the location, the warning passes and the info entry is dropped.
            location.setLevel(java.util.logging.Level.WARNING);
            SapLoggingTrace.initialize();
            Trace.fireTraceCritical("sap logging critical");
            assertTrue(Trace.isOn(Trace.WARNING, true));
            Trace.fireTrace(Trace.WARNING, "sap logging warning");
            Trace.fireTrace(Trace.INFO, "sap logging info");
        } finally {
            // the writer stays registered; a location that is off gives it no level
            location.setLevel(java.util.logging.Level.OFF);
            Trace.isOn(Trace.INFO, true);
            location.removeHandler(handler);
            category.removeHandler(handler);
        }
        assertTrue(records.contains("/System/Server/Connector/Rfc SEVERE sap logging critical"), records.toString());
        assertTrue(records.contains("com.sap.conn.jco WARNING sap logging warning"), records.toString());
        assertFalse(records.toString().contains("sap logging info"), records.toString());
    }
}
