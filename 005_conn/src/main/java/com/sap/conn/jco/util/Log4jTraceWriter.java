package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implementation for the JCoTraceWriter, redirecting the trace output to log4j
 * using the logger "com.sap.conn.jco".
 */
public class Log4jTraceWriter extends Trace implements JCoTraceWriter {

  private static Log4jTraceWriter self = null;
  private Logger logger = Logger.getLogger("com.sap.conn.jco");
  private Level currentLevel = Level.OFF;
   

  public static synchronized void initialize() {    
    if (self == null) {
      self = new Log4jTraceWriter();
      Trace.addTraceWriter(self);
    }
  }

  public static synchronized void uninitialize() {
    if (self != null) {
      try {
        // self is cleared even if removal throws, so initialize can register a new instance.
        Trace.removeTraceWriter(self);
      }
      finally {
        self = null;
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.rt.Trace#trace(int, java.lang.String)
   */
  public void trace(int level, String message) {
    try {    
      // The most severe bit of the trace levels decides. INFO2 and INFO3 map to debug, the PATH
      // bits to trace, and any other nonzero level maps to ALL.
      if (level == 0) {
        logger.fatal(message);
      }
      else if ((level & Trace.ERROR) != 0) {
        logger.error(message);
      }
      else if ((level & Trace.WARNING) != 0) {
        logger.warn(message);
      }
      else if ((level & Trace.INFO) != 0) {
        logger.info(message);
      }
      else if ((level & (Trace.INFO2 | Trace.INFO3)) != 0) {
        logger.debug(message);
      }
      else if ((level & (Trace.PATH | Trace.PATH2 | Trace.PATH3)) != 0) {
        logger.trace(message);
      }
      else {
        logger.log(Level.ALL, message);
      }
    }
    catch (Throwable t) {/* ignore all! */}
  }
  

  public int getTraceLevel() {
    int logLevel = 0;
    
    // Maps the effective log4j level to a cumulative mask of the trace levels. For example, INFO
    // gives INFO, WARNING and ERROR, and ALL gives every level.
    Level level = logger.getEffectiveLevel();
    if (level == Level.OFF) logLevel = 0;
    else if (level == Level.ERROR || level == Level.FATAL) logLevel |= Trace.ERROR;
    else if (level == Level.WARN) logLevel |= (Trace.WARNING | Trace.ERROR);
    else if (level == Level.INFO) logLevel |= (Trace.INFO | Trace.WARNING | Trace.ERROR);
    else if (level == Level.DEBUG) logLevel |= (Trace.INFO3 | Trace.INFO2 | Trace.INFO | Trace.WARNING | Trace.ERROR);
    else if (level == Level.TRACE) logLevel |= (Trace.PATH3 | Trace.PATH2 | Trace.PATH | Trace.INFO3 | Trace.INFO2 | Trace.INFO | Trace.WARNING | Trace.ERROR);
    else if (level == Level.ALL) logLevel |= toInternalTraceLevel(10);
        
    // fire if Event occurs
    if (currentLevel != level) {
      currentLevel = level;
      Trace.writeInfo(this);
    }
    
    return logLevel;
  }
  
}
