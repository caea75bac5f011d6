package com.sap.conn.jco;

/**
 * Counts the calls made through a destination or server it is set on, the bytes sent and
 * received and the times spent. Times are in milliseconds.
 */
public interface JCoThroughput extends Cloneable
{
   /**
    * Sets all counters to zero.
    */
   public void reset();

   public long getNumCalls();

   public long getMarshallTime();

   public long getUnmarshallTime();

   public long getMiddlewareTime();

   public long getHandleRequestTime();

   public long getTotalTime();

   public long getNumSentBytes();

   public long getNumReceivedBytes();

   public Object clone();
}
