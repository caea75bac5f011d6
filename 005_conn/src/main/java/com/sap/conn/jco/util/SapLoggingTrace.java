package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Implementation for the JCoTraceWriter, redirecting the trace output to Sap logging
 * using the location "com.sap.conn.jco".
 * <pre>
 * SapLoggingTrace.initialize();
 * </pre>
 */
public class SapLoggingTrace extends Trace implements JCoTraceWriter {

  private static Location location = null;
  private static Category category = null;
  private static JCoTraceWriter singleton = null;
  
  /**
   * Starts at 701, matching the "off" severity, so the header is written when the first query sees
   * another severity.
   */
  private int currentSeverity = 701;
  
	static {	  
	    // Builds the category path System/Server/Connector/Rfc below the root. Lookup failures are
	    // swallowed.
	    location = Location.getLocation("com.sap.conn.jco");
	    String[] categories = new String[] { "System", "Server", "Connector", "Rfc"};
      try {
        category = Category.getRoot();
        for (int i = 0; i < categories.length; i++) {
            category = Category.getCategory(category, categories[i]);
        }
      } catch (Exception ex) {
          // Category can't be retrieved
      }
	  }
	
	/**
	 * Instances are created through initialize, which registers one instance.
	 */
	protected SapLoggingTrace() {	  
	}
	
  public static void initialize() {
    synchronized (SapLoggingTrace.class) {
      if (singleton == null) {
        singleton = new SapLoggingTrace();
        Trace.addTraceWriter(singleton);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.sap.conn.jco.rt.Trace#getTraceLevel()
   */
  public int getTraceLevel() {
    int logLevel = 0;
    
    int severity = location.getEffectiveSeverity();
    // Maps the effective severity to a cumulative mask of the trace levels: 300 gives INFO,
    // WARNING and ERROR, and 100 and 0 both give every level. Unlisted severities give 0.
    if (severity == 701) logLevel = 0;
    else if (severity == 500) logLevel |= Trace.ERROR;
    else if (severity == 400) logLevel |= (Trace.WARNING | Trace.ERROR);
    else if (severity == 300) logLevel |= (Trace.INFO | Trace.WARNING | Trace.ERROR);
    else if (severity == 200) logLevel |= (Trace.INFO3 | Trace.INFO2 | Trace.INFO | Trace.WARNING | Trace.ERROR);
    else if (severity == 100) logLevel |= toInternalTraceLevel(10);
    else if (severity == 0) logLevel |= toInternalTraceLevel(10);   // all levels are written
    
    // fire if Event occurs
    if (currentSeverity != severity) {
      currentSeverity = severity;
      Trace.writeInfo(this);
    }
    
    return logLevel;
  } 

  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.JCoTraceWriter#trace(int, java.lang.String)
   */
  public void trace(int level, String message) {
    
    try {
      // Level 0 is logged at 701, errors go through the category, and other levels through the
      // location. The PATH bits fall through to severity 100.
      if (level == 0) {
        location.logT(701, message);
      }
      else if ((level & Trace.ERROR) != 0) {
        category.errorT(location, message);
      }
      else if ((level & Trace.WARNING) != 0) {
        location.logT(400, message);
      }
      else if ((level & Trace.INFO) != 0) {
        location.logT(300, message);
      }
      else if ((level & (Trace.INFO2 | Trace.INFO3)) != 0) {
        location.logT(200, message);
      }
      else {
        location.logT(100, message);
      }
    }
    catch (Throwable t) {/* ignore all! */}
    
  }

}
