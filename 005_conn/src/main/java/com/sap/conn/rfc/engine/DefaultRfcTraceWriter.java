/*
 * Writes RFC trace text to files in two ways. Critical messages are appended to one shared log,
 * dev_jco_rfc.log, which is opened lazily under the class lock. When that log grows past a
 * configured size, it is renamed with a timestamp and reopened, and the oldest renamed copies may
 * be deleted. Debug and info text goes to numbered .trc files written by a per-thread factory, so
 * threads never share those writers. Both kinds of file are placed in the first trace directory
 * found among the JCo and system properties jrfc.trace_path and jco.trace_path.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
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

class DefaultRfcTraceWriter implements RfcTraceWriter {

    private static final String errorFilePrefix = "dev_jco_rfc";
    private static final String errorFileSuffix = ".log";
    private static final String m_errorFileName = errorFilePrefix + errorFileSuffix;
    private static FileWriter m_errorTraceFile;
    private static final long MAX_ERROR_FILE_LENGTH;
    private static final long MAX_TRACE_FILE_LENGTH = Long.MAX_VALUE;
    final static String versionInfo;
    static {
        StringBuilder buf = new StringBuilder(50);
        buf.append(" Rel. ").append(JCoRuntimeFactory.getRuntime().getVersion()).append(" [").append(RfcApi.RfcGetVersion()).append(']').append(JCoRuntime.CRLF);
        versionInfo = buf.toString();
        long tmpMaxErrorFileLength;
        try {
            // The property is read as megabytes and multiplied in long arithmetic, so "5" gives
            // 5242880 bytes and large values cannot overflow int. A missing property gives the
            // default of 20, and an unparsable one falls back to 20 MB.
            tmpMaxErrorFileLength = Integer.parseInt(System.getProperty("jrfc.logfile.maxsize","20")) * 1024L * 1024L; // [MBytes]
        } catch (Exception e) {
            tmpMaxErrorFileLength = 20 * 1024 * 1024; // [MBytes]
        }
        MAX_ERROR_FILE_LENGTH = tmpMaxErrorFileLength;
        
        try {
            // A negative value, including the default -1 and any unparsable text, turns off the
            // pruning of old backups in writeInErrorTrace.
            maxErrorTraceBackups = Short.parseShort(System.getProperty("jrfc.logfile.maxbackups", "-1"));
        } catch (Exception e) {
            maxErrorTraceBackups = -1;
        }
    }
    private static File m_errorFile = null;

    /**
     * This field has no initializer, so the value assigned in the static block above is kept.
     * Static initializers run in textual order, so adding an initializer here would overwrite it.
     */
    private static short maxErrorTraceBackups;
    class ErrorTraceBackupFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return Pattern.matches(backupFilenamePattern, name);
        }
    }

    
    /**
     * The pattern matches the names built during rotation, such as
     * dev_jco_rfc.12345678_123456.log. The dots are unescaped, so each one matches any character.
     */
    private static final String backupFilenamePattern = errorFilePrefix + ".\\d{8}_\\d{6}" + errorFileSuffix;

    /**
     * Each thread lazily gets its own factory, with its own file, writer and counter, so the
     * regular trace methods need no locking.
     */
    private static ThreadLocal<TraceWriterFactory> locTraceFileFactory = 
        new ThreadLocal<TraceWriterFactory>() {
        @Override
        protected TraceWriterFactory initialValue() {
            return new TraceWriterFactory();
        }   
    };
    
    /**
     * openErrorTrace returns at once when the log is already open. A failed open leaves the writer
     * null, so the text is dropped, and the open is tried again on the next call.
     */
    public void criticalTrace(String text) {
        openErrorTrace();
        if (null != m_errorTraceFile) {
            writeInErrorTrace(text);
        }
    }
    
    /**
     * open error trace
     */
    private static void openErrorTrace() {
        // The directory is looked up in this order: JCo jrfc.trace_path, system jrfc.trace_path,
        // JCo jco.trace_path, then system jco.trace_path. The first non-null value wins.
        String path = null;
        synchronized (DefaultRfcTraceWriter.class) { 
            if (m_errorTraceFile == null) {
                 try {
                    java.util.Date date = new java.util.Date();
                    try {
                        path = JCo.getProperty("jrfc.trace_path");
                    } catch (NullPointerException npe) { // ok, JCo is not loaded
                    }
                    if (null==path) {
                        path = System.getProperty("jrfc.trace_path");
                        if (null==path) {
                            try {
                                path = JCo.getProperty("jco.trace_path");
                            } catch (NullPointerException npe) { // ok, JCo is not loaded
                            }
                            if (null==path) {
                                path = System.getProperty("jco.trace_path");                            
                            }
                        }
                    }
                    
                    StringBuilder fileName = new StringBuilder(256);
                    // If the path is empty or is not an existing directory, the bare file name is
                    // used, which resolves against the working directory.
                    if (path != null && path.length() > 0 && new File(path).isDirectory()) {
                        fileName.append(path);
                        char last = path.charAt(path.length()-1);
                        if (last != '\\' && last != '/')     
                            fileName.append(System.getProperty("file.separator"));
                    }
                    fileName.append(m_errorFileName);
                    m_errorFile = new File(fileName.toString());
                    // The writer opens in append mode, so earlier runs' content is kept and each
                    // opening adds a new marker block.
                    m_errorTraceFile = new FileWriter(m_errorFile, true);
                    // write Marker
                    StringBuilder buf = new StringBuilder(100);
                    buf.append(JCoRuntime.CRLF).append("**** Error file opened at ")                                 
                       .append(openFileDateFormat.get().format(date))
                       .append(versionInfo);
                    m_errorTraceFile.write(buf.toString());
                    m_errorTraceFile.flush();
                } catch (Exception ex) {
                    if (m_errorTraceFile != null) {
                        try {
                            m_errorTraceFile.close();
                        } catch (IOException ioe) {
                        }
                    }
                    m_errorFile = null;
                    m_errorTraceFile = null;
                }
            }
        }
    }
    
    /**
     * @param info
     */
    private void writeInErrorTrace(String info) {
        
        if (info == null) return;
        synchronized (DefaultRfcTraceWriter.class) {
            if (m_errorFile == null) return;
            // The size is checked before every write, so the log can exceed the limit by at most
            // one message before it is rotated.
            long length = m_errorFile.length();
            if (length > MAX_ERROR_FILE_LENGTH) {  
                Date now = new Date();
                // dev_jco_rfc.YYYYMMDD_HHmmss - .log
                boolean isClosed = false;
                try {
                    if(null != m_errorTraceFile) {
                        m_errorTraceFile.flush();
                        m_errorTraceFile.close();
                        m_errorTraceFile = null;
                        isClosed = true;
                    }
                } catch (IOException e) {
                    isClosed = false;
                }
                // The log is renamed only after its writer closed cleanly. If the rename fails,
                // m_errorFile is kept and openErrorTrace reopens the same file in append mode, so
                // rotation is tried again on the next write.
                if(isClosed) {
                    String fullName = m_errorFile.getAbsolutePath();
                    String baseName = fullName.substring(0, fullName.lastIndexOf(".")); 
                    // time format shall not depend on locale setting
                    String timestamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)).format(now);
                    fullName = new StringBuilder(baseName.length() + 20).append(baseName).append('.').append(timestamp).append(".log").toString();
                    if(m_errorFile.renameTo(new File(fullName))) {
                        try {
                            m_errorFile.delete();
                        } catch (Exception e) {}
                        m_errorFile = null;
                    }
                    openErrorTrace();
                }
                
                // Pruning runs only when the limit is zero or more. Any exception here, such as a
                // null parent directory, is swallowed, and the message is still written below.
                if(DefaultRfcTraceWriter.maxErrorTraceBackups >= 0) { // no auto delete if < 0
                    try {
                        File directory = m_errorFile.getCanonicalFile().getParentFile();
                        ErrorTraceBackupFilter backupFilter = new ErrorTraceBackupFilter();
                        File[] errorTraceBackups = directory.listFiles(backupFilter);
                       
                        // toDelete is the number of backups above the limit, and the backup just
                        // created counts toward it. For example, 7 backups with a limit of 5 give
                        // two passes, and each pass deletes the least recently modified file.
                        for(int toDelete = (errorTraceBackups.length-DefaultRfcTraceWriter.maxErrorTraceBackups); toDelete > 0; toDelete--) {
                            
                            File oldest = errorTraceBackups[0]; int pos = 0;
                            for(int i = 1; i < errorTraceBackups.length; i++) {
                              if(errorTraceBackups[i].lastModified() < oldest.lastModified()) {
                                  oldest = errorTraceBackups[i];
                                  pos = i;
                              }
                            }
                            
                            oldest.delete(); // if try/catch, next backup files won't be deleted
                            
                            // The array is rebuilt without the deleted entry so that the next pass
                            // does not pick the same file again. This is skipped on the last pass.
                            if(toDelete > 1) { // make new error backup trace file list if more deletions necessary
                                File[] newList = new File[errorTraceBackups.length - 1];
                                System.arraycopy(errorTraceBackups, 0, newList, 0, pos);
                                System.arraycopy(errorTraceBackups, pos+1, newList, pos, newList.length-pos);
                                errorTraceBackups = newList;
                            } 

                        }
                    } catch(Exception e) {}
                }
            }
            
            // If reopening after rotation failed, the writer is null and this message is silently
            // lost.
            try {
                if(m_errorTraceFile != null) {
                    m_errorTraceFile.write(info);
                    m_errorTraceFile.flush();
                }
            } catch (IOException ioe) {
            }
        }
    }
    
    /**
     * Only the calling thread's writer is closed. Its factory keeps currentFile, so a later write
     * reopens the same file in append mode.
     */
    public void closeTrace() {
        locTraceFileFactory.get().closeTrace();
    }

    public void debugTrace(String text) {
        locTraceFileFactory.get().write(text);
    }

    public void infoTrace(String text) {
        locTraceFileFactory.get().write(text);
    }

    public void infoLog(String text) {
        locTraceFileFactory.get().write(text);
    }

    private static class TraceWriterFactory {
        private File currentFile = null;
        private FileWriter currentFileWriter = null;
        private String baseName = null;
        private int fileCounter = 0;
        
        
        /**
         * The base name is the trace directory plus "jco_" plus the driver's trace file name with
         * its first character and last four characters removed. For example, "xabc.trc" becomes
         * "jco_abc". Unlike openErrorTrace, the JCo lookups here are not guarded against
         * NullPointerException.
         */
        TraceWriterFactory() {
            StringBuilder fileName = new StringBuilder(256);
            
            String path = JCo.getProperty("jrfc.trace_path");
            if(null==path) {
                path = System.getProperty("jrfc.trace_path");
                if (null==path) {
                    path = JCo.getProperty("jco.trace_path");
                    if (null==path) {
                        path = System.getProperty("jco.trace_path");
                    }
                }
            }
            if (null!=path && path.length() > 0 && new File(path).isDirectory()) {
                fileName.append(path);
                char last = path.charAt(path.length()-1);
                if (last != '\\' && last != '/')     
                    fileName.append(System.getProperty("file.separator"));
            }
            String jrfcTraceFileName = CpicDriver.getTraceFileName();
            fileName.append("jco_");
            fileName.append(jrfcTraceFileName.substring(1,(jrfcTraceFileName.length()-4)));
            baseName = fileName.toString();
        }
        
        /**
         * The counter is zero-padded to three digits: 7 becomes 007, 42 becomes 042, and 123 stays
         * 123. Values above 999 simply grow wider.
         */
        private String getNextFileName() {  // baseName.001.trc
            ++fileCounter;
            
            StringBuilder fName = new StringBuilder(256);
            
            fName.append(baseName);
            fName.append('.');
            if (fileCounter < 100) fName.append('0');
            if (fileCounter < 10 ) fName.append('0');
            fName.append(fileCounter);
            fName.append(".trc");
            
            return fName.toString();
        }
        
        private String createMarker() {
            java.util.Date date = new java.util.Date();
            StringBuilder buf = new StringBuilder(100);         
            buf.append(JCoRuntime.CRLF).append("**** Trace file opened at ")                                 
               .append(RfcTraceWriter.openFileDateFormat.get().format(date))
               .append(versionInfo);
            return buf.toString();
        }
        
        /**
         * Because MAX_TRACE_FILE_LENGTH is Long.MAX_VALUE, a new file is in practice only created
         * on the first write of each thread.
         */
        private FileWriter getWriter() {
            boolean createNextFile = 
                (currentFile == null ||                        //no file open yet
                 currentFile.length() > MAX_TRACE_FILE_LENGTH); //current file too big for further use
            try {            
                if (createNextFile) {
                    currentFile = new File(getNextFileName());
                    // An existing file with the computed name is deleted so that each numbered
                    // file starts fresh, with only this run's marker and text.
                    if (currentFile.exists()) {
                        // do not append if file exists
                        currentFile.delete();
                    }
                    currentFileWriter = new FileWriter(currentFile);
                    currentFileWriter.write(createMarker());
                    currentFileWriter.flush();
                } else if (currentFileWriter == null) {
                    currentFileWriter = new FileWriter(currentFile, true);
                    currentFileWriter.write(createMarker());
                }
                return currentFileWriter;
            } catch(Exception ex) {
                // On failure, the error is reported through the critical trace and null is
                // returned. Creation is then attempted again on each later write, because
                // currentFile stays as it was.
                StringBuilder msg = new StringBuilder(256);
                msg.append("JRFC Error> Could not create regular trace file"); // #1
                msg.append(JCoRuntime.CRLF).append("\texception occurred: ");  // #2
                msg.append(ex.toString());                                     // #3
                Trc.criticalTrace(0,msg.toString());
                return null;
            }
        }
        
        public void closeTrace() {
            try {
                if (currentFileWriter != null) {
                    currentFileWriter.close();
                    currentFileWriter = null;
                }
            } catch (Exception ex) {
            }
        }
        
        /**
         * Each write is flushed at once, and I/O errors are ignored, so a failing disk loses trace
         * text without any notice to the caller.
         */
        public void write(String text) {
            FileWriter writer = getWriter();
            if (writer == null) return;
            try {
                writer.write(text);
                writer.flush();
            } catch (IOException ioe) {                
            }
            return;
        }
    }
}
