package com.sap.conn.jco;

/**
 * Stateful sequences of calls: between begin and end all calls of the current session to a
 * destination use the same connection.
 */
public abstract class JCoContext
{
   protected JCoContext()
   {
   }

   /**
    * Starts a stateful sequence for the destination.
    */
   public static void begin(JCoDestination destination)
   {
      JCo.getRuntime().beginSequence(destination);
   }

   /**
    * Ends the stateful sequence for the destination and releases its connection.
    */
   public static void end(JCoDestination destination) throws JCoException
   {
      JCo.getRuntime().endSequence(destination);
   }

   /**
    * @return true if a stateful sequence is running for the destination
    */
   public static boolean isStateful(JCoDestination destination)
   {
      return JCo.getRuntime().isStateful(destination);
   }
}
