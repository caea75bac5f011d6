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
      // The lowest set bit decides, so level 3 logs as error. Bits 8 and 0x40 map to trace, and
      // any other nonzero level maps to ALL.
      if (level == 0) {
        logger.fatal(message);
      }
      else if ((level & 1) != 0) {
        logger.error(message);
      }
      else if ((level & 2) != 0) {
        logger.warn(message);
      }
      else if ((level & 4) != 0) {
        logger.info(message);
      }
      else if ((level & 0x20) != 0) {
        logger.debug(message);
      }
      else if ((level & 0x40) != 0 || (level & 8) != 0) {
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
    
    // Maps the effective log4j level to a cumulative bit mask. For example, INFO gives 7, DEBUG
    // gives 39, and ALL gives 255.
    Level level = logger.getEffectiveLevel();
    if (level == Level.OFF) logLevel = 0;
    else if (level == Level.ERROR || level == Level.FATAL) logLevel |= (1);
    else if (level == Level.WARN) logLevel |= (2 + 1);
    else if (level == Level.INFO) logLevel |= (4 + 2 + 1);
    else if (level == Level.DEBUG) logLevel |= (32 + 4 + 2 + 1);
    else if (level == Level.TRACE) logLevel |= (64 + 32 + 8 + 4 + 2 + 1);   
    else if (level == Level.ALL) logLevel |= (128 + 64 + 32 + 16 + 8 + 4 + 2 + 1);
        
    // fire if Event occurs
    if (currentLevel != level) {
      currentLevel = level;
      Trace.writeInfo(this);
    }
    
    return logLevel;
  }
  
}
