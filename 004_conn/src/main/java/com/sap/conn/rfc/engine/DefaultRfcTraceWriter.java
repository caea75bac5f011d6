/*
 * Writes RFC traces to two kinds of files. Critical messages go to one error log, dev_jco_rfc.log,
 * held in static fields and accessed under the writer's monitor. When that log grows past a
 * configurable size, it is renamed with a timestamp and reopened, and surplus timestamped backups
 * are deleted oldest first. Debug, info and log text go to per-thread trace files owned by a
 * thread-local TraceWriterFactory, which numbers its files and starts a new one once a file passes
 * 1 GiB. Both kinds take their directory from jrfc.trace_path and then jco.trace_path, checking
 * JCo properties before system properties, and otherwise use a bare file name in the working
 * directory.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.driver.CpicDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

final class DefaultRfcTraceWriter implements RfcTraceWriter {

    //
    // error trace related fields
    //
    private static final String errorFilePrefix = "dev_jco_rfc";
    private static final String errorFileSuffix = ".log";
    private static final String m_errorFileName = errorFilePrefix + errorFileSuffix;
    /**
     * Null when no error log is open, which makes openErrorTrace create one on the next critical
     * trace.
     */
    private static FileWriter m_errorTraceFileWriter;
    /**
     * Path of the current error log, used for size checks and rotation; while it is null,
     * writeInErrorTrace returns without writing.
     */
    private static File m_errorFile = null;

    /**
     * Rotation threshold in bytes for the error log; it is 8 MiB (8388608) until setLogFileMaxSize
     * changes it.
     */
    private long logFileMaxSize;
    /**
     * Number of timestamped backups to keep: with 0, every backup is deleted after a rotation.
     */
    private short logFileMaxBackups = -1; // if deleting error traces is not to be executed

    /**
     * Size in bytes (1073741824) above which a per-thread trace file is replaced by the next
     * numbered file.
     */
    private static final long MAX_TRACE_FILE_LENGTH = 1024L * 1024L * 1024L;

    /**
     * Built once when the class loads, from the JCo runtime version and the RFC library version,
     * and appended to every file header.
     */
    private static final String versionInfo = new StringBuilder(50)
            .append(" Rel. ")
            .append(JCoRuntimeFactory.getRuntime().getVersion())
            .append(" [")
            .append(RfcApi.RfcGetVersion())
            .append(']').append(JCoRuntime.CRLF).toString();

    /**
     * Regular expression for rotated error logs, meant to match the names writeInErrorTrace gives
     * them: the prefix followed by a yyyyMMdd_HHmmss timestamp and .log.
     */
    private static final String backupFilenamePattern = errorFilePrefix + ".\\d{8}_\\d{6}" + errorFileSuffix;

    DefaultRfcTraceWriter() {
        logFileMaxSize = 8L * 1024 * 1024;
    }

    @Override
    public synchronized void setLogFileMaxSize(int logFileMaxSizeInMB) {
        // Multiplies in long arithmetic, so 3000 MB becomes 3145728000 bytes instead of
        // overflowing int; the new limit is checked at the next critical trace.
        logFileMaxSize = logFileMaxSizeInMB * 1024L * 1024L;
    }

    @Override
    public synchronized void setLogFileMaxBackups(short logFileMaxBackups) {
        this.logFileMaxBackups = logFileMaxBackups;
    }

    //
    // each thread maintains its own regular trace files
    //
    private static ThreadLocal<TraceWriterFactory> locTraceFileFactory = new ThreadLocal<TraceWriterFactory>() {

        // Runs once per thread on its first trace call, giving that thread its own factory, file
        // counter and writer, so regular tracing shares no writer across threads.
        @Override
        protected TraceWriterFactory initialValue() {
            return new TraceWriterFactory();
        }

    };

    private static class ErrorTraceBackupFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // Pattern.matches must match the whole name, so the live dev_jco_rfc.log, which has no
            // timestamp, is not offered for deletion.
            return Pattern.matches(backupFilenamePattern, name);
        }

    }

    /**
     * <p>
     * Critical trace is handled as error trace.
     * </p>
     */
    @Override
    public void criticalTrace(String text) {
        // Opening does nothing when a writer already exists; the null check skips writing when
        // opening failed.
        openErrorTrace();
        if (m_errorTraceFileWriter != null) {
            writeInErrorTrace(text);
        }
    }

    private void openErrorTrace() {
        synchronized (this) {
            // Does nothing while a writer is open; otherwise it resolves the directory, opens the
            // log in append mode and writes a header.
            if (m_errorTraceFileWriter == null) {
                try {
                    Date date = new Date();
                    String path = null;
                    // A NullPointerException from JCo.getProperty is swallowed so the lookup moves
                    // on to the system property.
                    try {
                        path = JCo.getProperty("jrfc.trace_path");
                    } catch (NullPointerException npe) {
                    }
                    if (path == null) {
                        path = System.getProperty("jrfc.trace_path");
                        if (path == null) {
                            try {
                                path = JCo.getProperty("jco.trace_path");
                            } catch (NullPointerException npe) {
                            }
                            if (path == null) {
                                path = System.getProperty("jco.trace_path");
                            }
                        }
                    }

                    StringBuilder fileName = new StringBuilder(256);
                    // A path is used only if it is non-empty and names an existing directory. For
                    // example, "/var/log" becomes "/var/log/dev_jco_rfc.log", while "/var/log/"
                    // gets no extra separator.
                    if (path != null && path.length() > 0 && new File(path).isDirectory()) {
                        fileName.append(path);
                        char last = path.charAt(path.length() - 1);
                        if (last != '\\' && last != '/') {
                            fileName.append(System.getProperty("file.separator"));
                        }
                    }
                    fileName.append(m_errorFileName);

                    m_errorFile = new File(fileName.toString());
                    try {
                        // Appends to an existing log rather than truncating it.
                        m_errorTraceFileWriter = new FileWriter(m_errorFile, true);
                    } catch (IOException e) {
                        // If the configured location cannot be opened, the log falls back to the
                        // working directory; a failure there goes to the outer catch.
                        System.err.println("Log file is written to " + new File(m_errorFileName).getAbsolutePath() + ", because given file access failed");
                        m_errorFile = new File(m_errorFileName);
                        m_errorTraceFileWriter = new FileWriter(m_errorFileName, true);
                    }

                    m_errorTraceFileWriter.write(new StringBuilder(100)
                    .append(JCoRuntime.CRLF)
                    .append("**** Log file opened at ")
                    .append(openFileDateFormat.get().format(date))
                    .append(versionInfo)
                    .toString());
                    m_errorTraceFileWriter.flush();
                } catch (Exception ex) {
                    // Any failure, including one while writing the header, leaves both fields
                    // null, so each later critical trace tries to open the log again and writes
                    // nothing meanwhile.
                    m_errorFile = null;
                    if (m_errorTraceFileWriter != null) {
                        try {
                            m_errorTraceFileWriter.close();
                        } catch (IOException e) {
                            // just close
                        } finally {
                            m_errorTraceFileWriter = null;
                        }
                    }
                }
            }
        }
    }

    private void writeInErrorTrace(String text) {
        if (text == null) {
            return;
        }
        synchronized (this) {
            if (m_errorFile == null) {
                return;
            }
            long length = m_errorFile.length();
            // The check reads the file's size on disk, which is current because every write is
            // flushed; the first write after the file exceeds the limit rotates it before the new
            // text is written.
            if (length > logFileMaxSize) {
                Date now = new Date();
                boolean isClosed = false; 
                try {
                    if (m_errorTraceFileWriter != null) {
                        m_errorTraceFileWriter.flush();
                        m_errorTraceFileWriter.close();
                        m_errorTraceFileWriter = null;
                        isClosed = true;
                    }
                } catch (IOException e) {
                    isClosed = false;
                }
                // If closing threw, the writer field was never cleared, so no rename happens and
                // the text below still goes to the same writer.
                if (isClosed) {
                    String fullName = m_errorFile.getAbsolutePath();
                    String baseName = fullName.substring(0, fullName.lastIndexOf("."));
                    // For example, a log at "/logs/dev_jco_rfc.log" is renamed to
                    // "/logs/dev_jco_rfc." followed by the current yyyyMMdd_HHmmss and ".log",
                    // which backupFilenamePattern accepts.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(now);
                    fullName = new StringBuilder(baseName.length() + 20)
                    .append(baseName).append('.')
                    .append(timestamp).append(errorFileSuffix).toString();
                    // After a successful rename m_errorFile is cleared, so openErrorTrace builds a
                    // fresh log at the resolved path; if the rename fails, reopening appends to
                    // the same oversized file.
                    if (m_errorFile.renameTo(new File(fullName))) {
                        try {
                            m_errorFile.delete();
                        } catch (Exception e) {
                            // file just not deleted -> start a new one
                        }
                        m_errorFile = null;
                    }
                    openErrorTrace();
                }
                // Pruning runs after every size-triggered rotation attempt and scans the directory
                // that holds the current log.
                if (logFileMaxBackups >= 0) {
                    // delete backups beyond the allowed count
                    try {
                        File directory = m_errorFile.getCanonicalFile().getParentFile();
                        ErrorTraceBackupFilter backupFilter = new ErrorTraceBackupFilter();
                        File[] errorTraceBackups = directory.listFiles(backupFilter);
                        if (errorTraceBackups != null) {
                            // For example, five backups with a limit of 3 give toDelete 2: the
                            // least recently modified file is deleted, removed from the array, and
                            // the search repeats over the remaining four.
                            int toDelete = errorTraceBackups.length - logFileMaxBackups;
                            while (toDelete > 0) { // delete out of range
                                // delete the oldest:
                                File oldest = errorTraceBackups[0];
                                int pos = 0;
                                for (int i = 1; i < errorTraceBackups.length; i++) {
                                    if (errorTraceBackups[i].lastModified() < oldest.lastModified()) {
                                        oldest = errorTraceBackups[i];
                                        pos = i;
                                    }
                                }
                                boolean deleteSuccessful = oldest.delete();
                                if (Trace.isOn(2) && !deleteSuccessful) {
                                    Trace.fireTrace(2, "old log file " + oldest.getAbsolutePath() + " could not be deleted");
                                }
                                toDelete--;
                                if (toDelete > 0) {
                                    // Removing the deleted entry keeps the next pass from picking
                                    // the same file; the copy is skipped once no deletions remain.
                                    File[] newList = new File[errorTraceBackups.length - 1]; // swap out element at 'pos'
                                    System.arraycopy(errorTraceBackups, 0, newList, 0, pos); // before element at pos
                                    System.arraycopy(errorTraceBackups, pos + 1, newList, pos, newList.length - pos); // behind old element at pos
                                    errorTraceBackups = newList;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // do not forward the swallowed exception
                    }
                }
            }
            // Written and flushed under the lock so that text from concurrent critical traces is
            // not interleaved; a write error drops only this text.
            try {
                if (m_errorTraceFileWriter != null) {
                    m_errorTraceFileWriter.write(text);
                    m_errorTraceFileWriter.flush();
                }
            } catch (IOException ioe) {
                //just ignore
                return;
            }
        }
    }

    @Override
	public void closeTrace() {
		// Closes only the calling thread's trace writer; its file stays recorded, so that thread's
		// next trace reopens it in append mode with a new header.
		locTraceFileFactory.get().closeTrace();
	}

    @Override
    public void closeLatestOpenTrace() {
        // Closes the shared error log writer but keeps m_errorFile, so the next critical trace
        // reopens the same file in append mode and writes a new header.
        synchronized (this) {
            if (m_errorTraceFileWriter != null) {
                try {
                    m_errorTraceFileWriter.close();
                } catch (IOException e) {
                    // just close
                } finally {
                    m_errorTraceFileWriter = null;
                }
            }
        }
    }

    @Override
    public void debugTrace(String text) {
        // Debug, info and log output all go to the calling thread's current trace file, and the
        // level is not written with the text.
        locTraceFileFactory.get().write(text);
    }

    @Override
    public void infoTrace(String text) {
        locTraceFileFactory.get().write(text);
    }

	@Override
	public void infoLog(final String data) {
		locTraceFileFactory.get().write(data);
	}

    /**
     * Holds one thread's state: the current numbered file and its writer, a base name computed
     * once in the constructor, and a counter that only increases.
     */
    private static class TraceWriterFactory {

        private File currentFile = null;
        private FileWriter currentFileWriter = null;

        private String baseName = null;

        private int fileCounter = 0;

        private TraceWriterFactory() {
            StringBuilder fileName = new StringBuilder(256);
            // Uses the same lookup order as the error log: JCo property, then system property,
            // first for jrfc.trace_path and then for jco.trace_path.
            String path = JCo.getProperty("jrfc.trace_path");
            // check system property as well
            if (path == null) {
                path = System.getProperty("jrfc.trace_path");
                if (path == null) {
                    // test for JCo constant
                    path = JCo.getProperty("jco.trace_path");
                    // if it is not set using JCo check for system property
                    if (path == null) {
                        path = System.getProperty("jco.trace_path");

                    }
                }
            }
            if (path != null && path.length() > 0
                    && new File(path).isDirectory()) {
                fileName.append(path);
                char last = path.charAt(path.length() - 1);
                if (last != '\\' && last != '/') {
                    fileName.append(System.getProperty("file.separator"));
                }
            }
            // The base name is the directory, then "jco_", then the CPIC trace file name without
            // its first character and last four; e.g. "Xabc.trc" gives "jco_abc".
            String jrfcTraceFileName = CpicDriver.getTraceFileName();
            fileName.append("jco_");
            fileName.append(jrfcTraceFileName.substring(1,jrfcTraceFileName.length() - 4));
            baseName = fileName.toString();
        }

        private String getNextFileName() {
            fileCounter++;
            StringBuilder fName = new StringBuilder(256);
            fName.append(baseName).append('.');
            // Pads the counter to at least three digits: 7 gives ".007.trc", 42 gives ".042.trc",
            // and 100 or more is written unchanged.
            if (fileCounter < 100)
            {
                fName.append('0');
            }
            if (fileCounter < 10)
            {
                fName.append('0');
            }
            fName.append(fileCounter);
            fName.append(".trc");
            return fName.toString();
        }

        /**
         * Creates the marker lines indicating the begin of the trace
         *
         * @return <code>String</code>
         */
        private String createMarker() {
            return new StringBuilder(150)
            .append(JCoRuntime.CRLF)
            .append("**** Trace file opened at ")
            .append(openFileDateFormat.get().format(new Date()))
            .append(versionInfo)
            .append("Thread: ")
            .append(Thread.currentThread().getName())
            .append(JCoRuntime.CRLF).toString();
        }

        private FileWriter getWriter() {
            boolean createNextFile = false;
            // A new file is started on first use or once the current one passes 1 GiB; each new
            // file takes the next counter value.
            if (currentFile == null) {
                createNextFile = true;
            } else if (currentFile.length() > MAX_TRACE_FILE_LENGTH) {
                createNextFile = true;
            }

            try {
                if (createNextFile) {
                    closeTrace();
                    currentFile = new File(getNextFileName());
                    // A leftover file with the same numbered name is deleted; a failed delete is
                    // only traced, and the writer below opens without append, so it starts empty
                    // anyway.
                    if (currentFile.exists()) {
                        boolean deleteSuccessful = currentFile.delete();
                        if (Trace.isOn(2) && !deleteSuccessful) {
                            Trace.fireTrace(2, "delete of previous file " + currentFile.getAbsolutePath() + " not successful");
                        }
                    }

                    currentFileWriter = new FileWriter(currentFile);
                    currentFileWriter.write(createMarker());
                    currentFileWriter.flush();
                } else if (currentFileWriter == null) {
                    // There was a trace file set, so just 
                    // reopen it which appends to the existing
                    currentFileWriter = new FileWriter(currentFile, true);
                    // After closeTrace, the recorded file is reopened for appending and a fresh
                    // header marks the restart; this header is flushed only with the next write.
                    currentFileWriter.write(createMarker());
                }

                return currentFileWriter;
            } catch (Exception ex) {
                StringBuilder msg = new StringBuilder(256);
                msg.append("JRFC Error> Could not create regular trace file");
                msg.append(JCoRuntime.CRLF);
                msg.append("\texception occurred: ");
                msg.append(ex.toString());

                // The failure is reported as a critical trace and null is returned, so write drops
                // the text; the next call tries again because currentFileWriter is still null.
                Trc.criticalTrace(0L, msg.toString());

                return null;
            }
        }

        private void closeTrace() {
            try {
                // currentFile is kept so getWriter can reopen it; if close throws, the writer
                // reference is left as it was.
                if (currentFileWriter != null) {
                    currentFileWriter.close();
                    currentFileWriter = null;
                }
            } catch (Exception ex) {
                return;
            }
        }

        private void write(String text) {
            FileWriter writer = getWriter();
            // Null means no file could be opened, and the text is dropped without any error to the
            // caller.
            if (writer == null) {
                return;
            }

            try {
                writer.write(text);
                writer.flush();
            } catch (IOException ioe) {
                return;
            }
        }
    }
}
