package com.sap.conn.jco;

/**
 * Receives the trace messages of the runtime.
 */
public interface JCoTraceListener
{
   /** The trace levels a listener receives and JCo.setTrace takes; each includes the lower ones. */
   public static final Integer NONE = 0;
   public static final Integer ERROR = 1;
   public static final Integer WARNING = 2;
   public static final Integer INFO = 3;
   public static final Integer PATH = 4;
   public static final Integer PATH2 = 5;
   public static final Integer INFO2 = 6;
   public static final Integer PATH3 = 7;
   public static final Integer INFO3 = 8;

   public void trace(int level, String message);
}
