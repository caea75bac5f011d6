/*
 * Appends error-level trace messages to a UTF-8 file, dev_jco.trc by default, which the listener
 * opens lazily and rolls over once it exceeds 20 MB. initialize reads the jco.error_trace
 * property, creates one shared listener and registers or removes it with Trace. The trace method
 * drops messages above the current level, then fetches the writer through getTraceWriter. It
 * rotates the file if needed and writes one timestamped line per message. The file, the writer and
 * the lazily created instance are static and are guarded by monitor.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;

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
 * This class is used to trace only errors.
 * The main propose is to persistently store them for later error analyzing.
 * The error trace level may be changed by the system property jco.error_trace=0 (off) or =1 (on)
 *
 */
public class ErrorTrace extends Trace implements JCoTraceListener
{
 private static final int                  MAX_TRACE_FILE_LENGTH   = 20 * 1024 * 1024;                         // 20MB
 private static final SimpleDateFormat     fmtFileNameTimestamp    = new SimpleDateFormat("yyyyMMdd'_'HHmmss", Locale.ENGLISH);
 private static final SimpleDateFormat     fmtTime                 = new SimpleDateFormat("HH':'mm':'ss':'SSS", Locale.ENGLISH);
 private static Object                     monitor                 = new Object();
 private static int                        traceLevel              = 1;
 private static ErrorTrace                 errorTrace              = null;
 private static Writer                     traceWriter             = null;
 private static File                       traceFile               = null;
 private static JCoTraceListener           singleton               = null;
 private static String                     traceFileName           = "dev_jco.trc";

 /**
  * Initializes tracing
  */
 public static void initialize()
 {
  // Only the exact value "1" enables tracing, so values such as "0", "true" or " 1" all turn it
  // off.
  traceLevel = System.getProperty("jco.error_trace", "1").equals("1") ? 1 : 0;
  synchronized(ErrorTrace.class)
  {
   if(singleton == null)
    singleton = new ErrorTrace();
  }
  if(traceLevel == 0)
  {
   Trace.removeTraceListener(singleton);
  }
  else
  {
   Trace.addTracelistener(singleton);
   if(!Trace.isOn(2, true))
    Trace.setJCoTrace(1);
  }
 }
 
 protected Writer getTraceWriter()
 {
  synchronized(monitor)
  {
   // On the first call the file is opened, and a separate instance is handed to writeInfo. Later
   // calls reuse the static writer.
   if(errorTrace == null)
   {
    errorTrace = new ErrorTrace();
    traceFile = new File(traceFileName);
    traceWriter = openFile(traceFile);
    writeInfo(errorTrace);
   }
   if(traceWriter == null)
    traceWriter = openFile(traceFile);
  }
  return traceWriter;
 }
 
 private static Writer openFile(File file) 
 {
  try
  {
   Writer writer = null;
   try
   {
    // Opens in append mode, so messages from earlier runs stay in the file.
    FileOutputStream fos = new FileOutputStream(file, true);  // append = true
    writer = new OutputStreamWriter(fos, "UTF-8");
    //write Byte Order Mark:
    new DataOutputStream(fos).write(new byte[]{-17, -69, -65}, 0, 3);
    // Flushes so the three marker bytes reach the file before anything the writer buffers.
    fos.flush();
   }
   catch(UnsupportedEncodingException e)
   {
    // This fallback opens the file without append and uses the platform default charset.
    writer = new OutputStreamWriter(new FileOutputStream(file));
   }
   return writer;
  }
  catch(IOException ex)
  {
   // Wraps the IOException as an unchecked exception, so it escapes trace instead of being
   // swallowed there.
   throw new RuntimeException("JCO-TraceWriter: cannot open trace file [" + file.getAbsolutePath() + ']');
  }
 }
 
 public void trace(int level, String message)
 {
  // With traceLevel 1, messages of level 0 and 1 are written. With traceLevel 0, only level 0 and
  // below are written.
  if(level > traceLevel)
    return;
  try
  {
   synchronized(monitor)
   {
    traceWriter = getTraceWriter();
    if(traceWriter != null)
    {
     // Past 20,971,520 bytes, the file is closed and renamed to a name like
     // dev_jco.yyyyMMdd_HHmmss.trc. It is then reopened under the original name.
     if(traceFile.length() > MAX_TRACE_FILE_LENGTH )
     {
      traceWriter.close();
      StringBuilder renameToName = new StringBuilder(50);
      renameToName.append(traceFileName.substring(0, traceFileName.lastIndexOf('.'))).append('.').
                   append(fmtFileNameTimestamp.format(new Date())).append(".trc");
      traceFile.renameTo(new File(renameToName.toString()));
      
      traceWriter = openFile(traceFile);
     }
    }
    // Produces lines like "main [14:03:07:512]: message" followed by CRLF. The flush after each
    // line keeps the file current.
    traceWriter.write(Thread.currentThread().getName());
    traceWriter.write(" [");
    traceWriter.write(fmtTime.format(new Date()));
    traceWriter.write("]: ");
    traceWriter.write(message);
    traceWriter.write(JCoRuntime.CRLF);
    traceWriter.flush();
   }
  }
  catch (IOException ex)
  {
   //do nothing
  }
 }  
}
