/*
 * Writes RFC trace output to two kinds of files. Critical messages go to one error log held in
 * static fields, while debug and info messages go to per-thread trace files owned by a ThreadLocal
 * TraceWriterFactory. Both kinds take their directory from the trace-path properties and fall back
 * to the working directory when no usable directory is set. The error log is opened lazily and
 * appended to. Once it passes the configured size it is renamed to a timestamped backup and
 * reopened, and the oldest backups are pruned to the configured count, while per-thread trace
 * files roll over to a new numbered file past 1 GiB.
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

final class DefaultRfcTraceWriter implements RfcTraceWriter
{

  /**
   * The prefix and suffix also build backupFilenamePattern, so rotated backups stay recognisable
   * to ErrorTraceBackupFilter.
   */
  private static final String errorFilePrefix = "dev_jco_rfc";
  private static final String errorFileSuffix = ".log";
  private static final String m_errorFileName = errorFilePrefix + errorFileSuffix;

  /**
   * Static and shared by every instance. openErrorTrace opens it lazily, it is set back to null
   * when opening fails or the log is closed, and the next critical trace then reopens it.
   */
  private static FileWriter m_errorTraceFileWriter;
  private static File m_errorFile = null;

  /**
   * Byte limit checked before each critical write; the default 8388608 is 8 * 1024 * 1024, i.e. 8
   * MiB.
   */
  private long logFileMaxSize;
  /**
   * A negative value, such as the default -1, turns backup pruning off; 0 deletes every matching
   * backup on rotation.
   */
  private short logFileMaxBackups = -1;

  private static class ErrorTraceBackupFilter implements FilenameFilter
  {
    @Override
    public boolean accept(File dir, String name)
    {
      // Matches rotated names of the form dev_jco_rfc, one character, eight digits, an underscore,
      // six digits, then .log; the unescaped '.' in the pattern matches any single character.
      return Pattern.matches(backupFilenamePattern, name);
    }
  }

  /**
   * A per-thread trace file larger than this (1024^3 bytes, 1 GiB) is replaced by the next
   * numbered file.
   */
  private static final long MAX_TRACE_FILE_LENGTH = 1024L * 1024L * 1024L;

  /**
   * Built once at class initialisation from the runtime and RFC library versions, and appended to
   * every file header.
   */
  private static final String versionInfo =
    new StringBuilder(50).
      append(" Rel. ").append(JCoRuntimeFactory.getRuntime().getVersion()).
      append(" [").append(RfcApi.RfcGetVersion()).append(']').
      append(JCoRuntime.CRLF).
        toString();
  private static final String backupFilenamePattern = errorFilePrefix + ".\\d{8}_\\d{6}" + errorFileSuffix;

  DefaultRfcTraceWriter()
  {
    logFileMaxSize = 8388608L;
  }

  @Override
  public synchronized void setLogFileMaxSize(int logFileMaxSizeInMB)
  {
    // Multiplying by long literals keeps the arithmetic in long, so 4096 MB gives 4294967296 bytes
    // instead of overflowing int.
    logFileMaxSize = logFileMaxSizeInMB * 1024L * 1024L;
  }

  @Override
  public synchronized void setLogFileMaxBackups(short logFileMaxBackups)
  {
    this.logFileMaxBackups = logFileMaxBackups;
  }

  @Override
  public void criticalTrace(String t)
  {
    // Opening does nothing when the writer already exists; if opening fails the message is
    // dropped.
    openErrorTrace();
    if(m_errorTraceFileWriter != null) {
      writeInErrorTrace(t);
    }
  }

  private void openErrorTrace()
  {
    synchronized(this) {
      if(m_errorTraceFileWriter == null) {
        try {
          Date date = new Date();
          String path = null;
          try {
            // The first non-null value wins, in this order: the JCo property jrfc.trace_path, the
            // system property of the same name, then jco.trace_path from JCo and finally from the
            // system properties.
            path = JCo.getProperty("jrfc.trace_path");
          } catch (NullPointerException e) {
            // Ignore
          }
          if (path==null){
            path = System.getProperty("jrfc.trace_path");
            if (path==null){
              try {
                path = JCo.getProperty("jco.trace_path");
              } catch (NullPointerException e) {
                // Ignore
              }
              if (path==null){
                path = System.getProperty("jco.trace_path");
              }
            }
          }
          StringBuilder fileName = new StringBuilder(128);
          // The path is used only if it is a non-empty existing directory; a separator is added
          // unless it already ends in '\' or '/', so "logs" becomes "logs" + separator +
          // "dev_jco_rfc.log".
          if(path != null && path.length()>0 && new File(path).isDirectory()) {
            fileName.append(path);
            char last = path.charAt(path.length()-1);
            if(last != '\\' && last != '/') {
              fileName.append(System.getProperty("file.separator"));
            }
          }
          fileName.append(m_errorFileName);
          m_errorFile = new File(fileName.toString());
          try {
            // Opened in append mode so existing content is kept; if the configured location fails,
            // the bare file name is retried relative to the working directory.
            m_errorTraceFileWriter = new FileWriter(m_errorFile, true);
          } catch (IOException ioe) {
            System.err.println("Log file is written to "+
                new File(m_errorFileName).getAbsolutePath()+", because given file access failed");
            m_errorFile = new File(m_errorFileName);
            m_errorTraceFileWriter = new FileWriter(m_errorFile, true);
          }
          // Each opening writes a header with the open time and version info, so separate sessions
          // stay distinguishable in the appended file.
          m_errorTraceFileWriter.write(new StringBuilder(100).
            append(JCoRuntime.CRLF).
            append("**** Log file opened at ").append(openFileDateFormat.get().format(date)).append(versionInfo).
            toString()
          );
          m_errorTraceFileWriter.flush();

        } catch(Exception ex) {
          // Any failure, including one in the fallback, leaves both fields null, so the next
          // critical trace tries to open the log again.
          m_errorFile = null;
          if(m_errorTraceFileWriter != null) {
            try {
              m_errorTraceFileWriter.close();
            } catch(IOException ioe) {
              // Ignore
            } finally {
              m_errorTraceFileWriter = null;
            }
          }
        }
      }
     }
   }

  private void writeInErrorTrace(String t)
  {
    // Null messages return before any size check or rotation happens.
    if(t == null) {
      return;
    }
    synchronized(this) {
      // Size is checked before writing, so the file can exceed the limit by the last message
      // written.
      long length = m_errorFile.length();
      if (length>logFileMaxSize){
        Date now = new Date();
        boolean isClosed = false;
        if (m_errorTraceFileWriter != null){
          try{
            m_errorTraceFileWriter.flush();
            m_errorTraceFileWriter.close();
            m_errorTraceFileWriter = null;
            isClosed = true;
          } catch(IOException ioe){
            // close failed
            isClosed = false;
          }
        }
        if (isClosed){
          String fullName = m_errorFile.getAbsolutePath();
          // The name always ends in ".log", so cutting at the last '.' keeps the path without the
          // suffix, giving dev_jco_rfc.<yyyyMMdd_HHmmss>.log.
          String baseName = fullName.substring(0, fullName.lastIndexOf("."));
          String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(now);
          fullName = new StringBuilder(baseName.length() + 20).append(baseName).append('.').append(timestamp).append(errorFileSuffix).toString();
          if (m_errorFile.renameTo(new File(fullName))){
            // even if the rename succeeded, another thread may still hold an open handle,
            // so try to remove the old error trace file as well
            try
            {
              m_errorFile.delete();
            }
            catch (Exception e)
            {
              // most likely there is still an open handle from one of the logging threads
            }
            // After a successful rename the openErrorTrace call below creates a fresh log with a
            // new header, and the reentrant monitor lets that nested synchronized block proceed;
            // if the rename fails, openErrorTrace appends to the same file again.
            m_errorFile = null;
          }
          // create a new error trace file
          openErrorTrace();
        }
        // Pruning runs whenever the log was over the limit, even when the close or the rename did
        // not succeed.
        if (logFileMaxBackups >= 0){
          try
          {
            File directory = m_errorFile.getCanonicalFile().getParentFile();
            FilenameFilter filter = new ErrorTraceBackupFilter();
            File[] errorTraceBackups = directory.listFiles(filter);
            if (errorTraceBackups != null){
              // Example: with 7 backups and a limit of 5, toDelete is 2, so the two least recently
              // modified files are removed in two rounds.
              int toDelete = errorTraceBackups.length - logFileMaxBackups;
              while (toDelete > 0){
                // delete if too many error trace backups
                File oldest = errorTraceBackups[0];
                int pos = 0;
                for (int i=1; i<errorTraceBackups.length; ++i){
                  // find the least recently modified backup
                  if (errorTraceBackups[i].lastModified() < oldest.lastModified()){
                    oldest = errorTraceBackups[i];
                    pos = i;
                  }
                }
                boolean deleteSuccessful = oldest.delete();
                if (Trace.isOn(2) && !deleteSuccessful)
                {
                  Trace.fireTrace(2, "[JCoRFC] Old RFC error log file \"" + oldest.getAbsolutePath() + "\" could not be deleted");
                }
                // The deleted entry is cut out of the array by copying around index pos, so later
                // rounds do not pick it again.
                if (--toDelete > 0){
                  // remove file to reduce processing time of remaining rounds
                  File[] newList = new File[errorTraceBackups.length-1];
                  System.arraycopy(errorTraceBackups, 0, newList, 0, pos);
                  System.arraycopy(errorTraceBackups, pos+1, newList, pos, newList.length - pos);
                  errorTraceBackups = newList;
                }
              }
            }
          }
          catch (Exception e) {
            // ignore and keep otherwise working
          }
        }
      }

      try {
        if(m_errorTraceFileWriter != null) {
          m_errorTraceFileWriter.write(t);
          m_errorTraceFileWriter.flush();
        }
      } catch(IOException ioe) {
        // Ignore
      }
    }
  }

  @Override
  public void closeTrace()
  {
    // Closes only the calling thread's trace file; that thread's next debug or info write reopens
    // the same file in append mode.
    locTraceFileFactory.get().closeTrace();
  }

  @Override
  public void closeLatestOpenTrace()
  {
    // Closes the shared error log; the next criticalTrace reopens it and writes a new header.
    synchronized(this) {
      if(m_errorTraceFileWriter != null) {
        try {
          m_errorTraceFileWriter.close();
          m_errorTraceFileWriter = null;
        } catch(IOException ioe) {
          // Ignore
        }
      }
    }
  }

  @Override
  public void debugTrace(String t)
  {
    locTraceFileFactory.get().write(t);
  }

  @Override
  public void infoTrace(String t)
  {
    locTraceFileFactory.get().write(t);
  }

  @Override
  public void infoLog(String t)
  {
    locTraceFileFactory.get().write(t);
  }

  /**
   * Owns one thread's trace output: a base name fixed at construction, a counter for numbered
   * files, and the file and writer currently open.
   */
  private static class TraceWriterFactory
  {

    private File currentFile = null;
    private FileWriter currentFileWriter = null;
    private String baseName = null;
    private int fileCounter = 0;

    private TraceWriterFactory()
    {
      String path = JCo.getProperty("jrfc.trace_path");
      if (path==null){
        path = System.getProperty("jrfc.trace_path");
        if (path==null){
          path = JCo.getProperty("jco.trace_path");
          if (path==null){
            path = System.getProperty("jco.trace_path");
          }
        }
      }
      StringBuilder fileName = new StringBuilder(128);
      if(path != null && path.length()>0 && new File(path).isDirectory()) {
        fileName.append(path);
        char last = path.charAt(path.length()-1);
        if(last != '\\' && last != '/') {
          fileName.append(System.getProperty("file.separator"));
        }
      }
      String jrfcTraceFileName = CpicDriver.getTraceFileName();
      fileName.append("jco_");
      // Drops the first character and the last four characters of the driver's trace file name,
      // after the "jco_" prefix.
      fileName.append(jrfcTraceFileName.substring(1, jrfcTraceFileName.length() - 4));
      baseName = fileName.toString();
    }

    private String getNextFileName()
    {
      fileCounter++;
      StringBuilder fName = new StringBuilder(baseName.length()+10);
      fName.append(baseName).append('.');
      // Pads the counter to three digits: 7 gives base.007.trc, 42 gives base.042.trc, and from
      // 100 on no padding is added.
      if(fileCounter < 100) {
        fName.append('0');
      }
      if(fileCounter < 10) {
        fName.append('0');
      }
      fName.append(fileCounter);
      fName.append(".trc");
      return fName.toString();
    }

    private String createMarker()
    {
      Thread currentThread = Thread.currentThread();
      return new StringBuilder(150).
        append(JCoRuntime.CRLF).
        append("**** Trace file opened at ").append(RfcTraceWriter.openFileDateFormat.get().format(new Date())).
          append(versionInfo).
        append("Thread: ").append(currentThread.getName()).
          append(" <").append(currentThread.getId()).append('>').append(JCoRuntime.CRLF).
      toString();
    }

    private FileWriter getWriter()
    {
      boolean createNextFile = (currentFile == null);
      // A new file is started on the thread's first write or once the current one exceeds
      // MAX_TRACE_FILE_LENGTH.
      if(!createNextFile && currentFile.length() > MAX_TRACE_FILE_LENGTH) {
        createNextFile = true;
      }
      try {
        if(createNextFile) {
          closeTrace();
          currentFile = new File( getNextFileName());
          // A leftover file with the same numbered name is deleted before a fresh writer and
          // header are created; a failed delete is only reported at trace level 2.
          if(currentFile.exists()) {
            boolean deleteSuccessful = currentFile.delete();
            if (Trace.isOn(2) && !deleteSuccessful)
            {
              Trace.fireTrace(2, "[JCoRFC] Previous RFC trace file \"" + currentFile.getAbsolutePath() + "\" could not be deleted");
            }
          }
          currentFileWriter = new FileWriter(currentFile);
          currentFileWriter.write(createMarker());
          currentFileWriter.flush();

        } else if(currentFileWriter == null) {
            // The file exists but closeTrace closed its writer, so it is reopened for appending
            // with a new header.
            currentFileWriter = new FileWriter(currentFile, true);
            currentFileWriter.write(createMarker());
        }

        return currentFileWriter;

      } catch (Exception ex) {
        StringBuilder msg = new StringBuilder(256);
        msg.append("JRFC Error> Could not create regular RFC trace file");
        msg.append(JCoRuntime.CRLF);
        msg.append("\t").append("exception occurred: ").append(ex.toString());
        // Failures are reported to the error log and null is returned, which makes write drop the
        // message.
        Trc.criticalTrace(0L, msg.toString());
        return null;
      }
    }

    private void closeTrace()
    {
      try {
        if(currentFileWriter != null) {
          currentFileWriter.close();
          currentFileWriter = null;
        }
      } catch(Exception ex) {
        // Ignore
      }
    }

    private void write(String t)
    {
      FileWriter writer = getWriter();
      if(writer == null) {
        return;
      }
      try {
        writer.write(t);
        writer.flush();
      } catch(IOException e) {
        //ignore
      }
    }

  }

  /**
   * Each thread lazily gets its own factory on first use, so threads never share a trace writer or
   * file counter.
   */
  private static ThreadLocal<TraceWriterFactory> locTraceFileFactory =
  new ThreadLocal<TraceWriterFactory>()
  {
    @Override
    protected TraceWriterFactory initialValue()
    {
      return new TraceWriterFactory();
    }
  };

}
