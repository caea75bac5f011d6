package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides the default implementation of the Trace Listener.
 * <p>
 * Trace output goes to standard output, standard error output or to <code>trc</code> files
 * in the configured trace directory. Trace levels above 10 are limited to 10.
 */
public final class DefaultTrace extends Trace implements JCoTraceListener {
   
    public final String STDOUT = "stdout";
    public final String STDERR = "stderr";
    
    /**
     * 20 MiB, that is 20,971,520 bytes. Rollover is checked before each message, so a file can
     * exceed this by one message.
     */
    private static final int MAX_TRACE_FILE_LENGTH = 20 * 1024 * 1024;
    /**
     * SimpleDateFormat is not thread-safe. Both formats are used in trace and getWriter, which run
     * under monitor.
     */
    private static final SimpleDateFormat fmtFileName =
            new SimpleDateFormat("'JCO'yyyyMMdd'_'HHmmssSSS", Locale.ENGLISH);//$NON-NLS-1$
    private static final SimpleDateFormat fmtTime =
            new SimpleDateFormat("HH':'mm':'ss':'SSS", Locale.ENGLISH);//$NON-NLS-1$

    private static Object monitor = new Object();
    private static String jcoTracePath = null;
    
    private static JCoTraceListener singleton = null;

    private String baseTraceFileName = ""; //$NON-NLS-1$
    private File traceFile = null;
    private Writer traceWriter = null;
    private int files_count = 0;
    
    /**
     * Sets the required trace level and base name or full path for trace files.
     * @param level sets the required trace level
     * @param path sets the base name or full path for trace files, for instance "/temp/JCO"
     *        or "stdout" or "stderr"
     */
    public void setTrace(int level, String path) {
        
        // Only this method caps the level. setTraceLevel passes values above 10 through unchanged.
        if (level > 10)
            level = 10;
        setTraceLevel(level);
        setTracePath(path);
        
    }
    
    /**
     * Sets required trace level.
     * @param level - sets requires trace level
     */
    public void setTraceLevel(int level) {
        
        Trace.setJCoTrace(level);
        
    }

    /**
     * Sets the baseName or full path for trace files. If the parameter is "stdout" or "stderr"
     * then trace will be made into standard output or standard error output stream.
     * @param path sets the base name or full path for trace files, for instance "/temp/JCO"
     *        or "stdout" or "stderr"
     */
    public void setTracePath(String path) {

        // A null path always resets, and an unchanged path does nothing. A stdout or stderr writer
        // is not closed, since closing it would close System.out or System.err.
        if (path == null || !path.equals(jcoTracePath)) {
            if (!isStandardOutputOn()) {
                closeTraceWriter();
            }
            else {
                synchronized(monitor) {
                    traceWriter = null;
                }
            }
            // With a null path, the next writer falls back to stdout.
            jcoTracePath = path;
        }
        
    }
    
    /**
     * Converts internal JCo trace level to external JCo Standalone trace trace level
     * @param internalLevel - internal trace level
     * @return JCo Standalone trace trace 
     */
    public static int getStandaloneTraceLevel(int internalLevel) {
        return Trace.toExternalTraceLevel(internalLevel);
    }

    /**
     * Converts JCo Standalone trace level to internal JCo trace level
     * @param standaloneLevel - JCo Standalone trace level
     * @return internal JCo trace level
     */   
    public static int getInternalTraceLevel(int standaloneLevel) {
        return Trace.toInternalTraceLevel(standaloneLevel);
    }
    
    /**
     * Returns the default implementation of the Trace Listener.
     */
    public static JCoTraceListener getListener() {
        synchronized (monitor) {
            if (singleton == null)
                singleton = new DefaultTrace();

            return singleton;
        }
    }
    
    /**
     * Checks if StandardOutput is on as trace writer stream
     */
    public boolean isStandardOutputOn () {
        // A null path counts as standard output because getWriter defaults to stdout.
        return ((jcoTracePath == null) ||
                 jcoTracePath.equals(STDOUT) ||
                 jcoTracePath.equals(STDERR));
    }
    
    /**
     * Creates a new OutputStreamWriter technically representing given file.
     */
    private Writer createNewFile(File file) {

        Writer writer;
        
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                writer = new OutputStreamWriter(fos, "UTF-8"); // write utf-8 BOM //$NON-NLS-1$
                // The bytes go straight to the file stream before any text passes through the
                // writer, so they come first in the file.
                new DataOutputStream(fos).write(new byte[] {-17, -69, -65}, 0, 3);
                fos.flush();
            }
            catch (UnsupportedEncodingException e) {
                writer = new OutputStreamWriter(new FileOutputStream(file)); // write system default encoding
            }
        }
        catch (IOException ex) {
            // Becomes unchecked. trace() swallows it, so the message is lost without an error
            // reaching the caller.
            throw new RuntimeException(
                    "JCO-TraceWriter: cannot open trace file [" + file.getAbsolutePath() + "]", ex);
        }
        
        return writer;
    }

    /**
     * Closes trace writer if open
     */
    private void closeTraceWriter() {
        // Failures on close are swallowed.
        try {
            synchronized(monitor) {
                if (traceWriter != null) {
                    traceWriter.close();
                    traceWriter = null;
                }
            }
        }
        catch (Throwable t) {/* ignore all! */}
    }
    
    /**
     * Returns current trace writer
     * Automatically opens a new trace file if max trace file length is reached
     */
    private Writer getWriter() {

        // trace writer already open
        if (traceWriter != null) {
            try {
                // open a new trace file if max file length is reached
                if (traceFile != null && traceFile.length() > MAX_TRACE_FILE_LENGTH) {
                    traceWriter.close();
                    StringBuilder traceFileName = new StringBuilder(baseTraceFileName.length() + 9)
                        .append(baseTraceFileName).append('.').append(++files_count).append(".trc");
                    traceFile = new File(traceFileName.toString());
                    traceWriter = new BufferedWriter(createNewFile(traceFile));
                    // Each new file starts with the trace header information.
                    Trace.writeInfo(this);
                }
            }
            catch (IOException ex) {
                throw new RuntimeException("TraceWriter exception: " + ex.toString(), ex);
            }
        }
        else { //  init trace writer
        
            // Matching is case-insensitive, and the stored path is normalized to the lowercase
            // constant.
            String path = STDOUT;
            if (jcoTracePath != null)
                path = jcoTracePath;
            if (path.equalsIgnoreCase(STDOUT)) {
                traceWriter = new BufferedWriter(new OutputStreamWriter(System.out));
                path = STDOUT;
            }
            else if (path.equalsIgnoreCase(STDERR)) {
                traceWriter = new BufferedWriter(new OutputStreamWriter(System.err));
                path = STDERR;
            }
            else {                
                // A path that is not an existing directory is replaced by the current directory.
                // The file name always comes from the timestamp pattern.
                if (!new File(path).isDirectory()) {
                    path = ".";
                }
                // The capacity is 26: 1 separator plus a 21-character timestamp name ("JCO" 3,
                // date 8, "_" 1, time 9) plus 4 for ".trc".
                StringBuilder traceFileName = new StringBuilder(path.length() + 26)
                    .append(path).append(File.separatorChar).append(fmtFileName.format(new Date()));
                baseTraceFileName = traceFileName.toString();
                traceFileName.append(".trc");
                traceFile = new File(traceFileName.toString());
                traceWriter = new BufferedWriter(createNewFile(traceFile));
            }
            // The normalized path is stored, so later setTracePath calls compare against it, for
            // example "." for a file in the current directory.
            jcoTracePath = path;
            Trace.writeInfo(this);
        }
        
        return traceWriter;
    }
    
    /**
     * Writes trace message into current trace writer stream
     */
    public void trace(int level, String message) {
        // Tracing never throws to the caller. Each message is flushed, so file length checks see
        // the written size.
        try {
            synchronized(monitor) {
                Writer currTrcWriter = getWriter();
                // Line format: "thread [HH:mm:ss:SSS]: message" followed by CRLF.
                currTrcWriter.write(Thread.currentThread().getName());
                currTrcWriter.write(" [");//$NON-NLS-1$
                currTrcWriter.write(fmtTime.format(new Date()));
                currTrcWriter.write("]: ");//$NON-NLS-1$
                currTrcWriter.write(message);
                currTrcWriter.write(JCoRuntime.CRLF);
                currTrcWriter.flush();
            }            
        } catch (Throwable t) {/* ignore all! */}
    }
}
