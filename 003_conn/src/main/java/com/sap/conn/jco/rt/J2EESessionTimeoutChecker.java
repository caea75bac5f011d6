package com.sap.conn.jco.rt;

import java.util.Map;

/**
 * Timeout checker for J2EE sessions. When expiration timeout checking is enabled, each
 * {@link ShareableContext shared context} whose expiration time has passed has its server
 * connection cleared and is released via the runtime.
 */
final class J2EESessionTimeoutChecker extends SessionTimeoutChecker
{
  /**
   * This is static, so one switch covers every checker and is read on each execute(); finalizers
   * copy it only when they are created.
   */
  private static boolean checkExpirationTimeout = false;

  /**
   * Creates new timeout checker for specified session context collection.
   * @param contextsCollection collection of session contexts that are to be monitored by this checker.
   */
  J2EESessionTimeoutChecker(Map<String, ShareableContext> contextsCollection, boolean register)
  {
    super(contextsCollection, register);
  }

  /**
   * Enables to check expiration timeout for J2EE sessions.
   */
  final static void enableExpirationTimeoutChecking()
  {
    checkExpirationTimeout = true;
  }

  /**
   * Disables to check expiration timeout for J2EE sessions.
   */
  final static void disableExpirationTimeoutChecking()
  {
    checkExpirationTimeout = false;
  }

  /**
   * Checks whether checking the expiration timeout for J2EE sessions was enabled.
   */
  final static boolean isExpirationTimeoutCheckingEnabled()
  {
    return checkExpirationTimeout;
  }

  /**
   * If expiration timeout checking is enabled, the {@link #contexts}' elements are checked and expired ones released
   * by calling {@link JCoRuntime#releaseRuntimeContext(ShareableContext)}.
   */
  @Override
  public final void execute()
  {
    long lastExecutionTimeMillis;
    if (checkExpirationTimeout)
    {
      lastExecutionTimeMillis = System.currentTimeMillis();
      // Work on a snapshot, so the loop does not depend on contexts staying unchanged while
      // contexts are released.
      ShareableContext[] scopy = contexts.values().toArray( new ShareableContext[contexts.size()] );
      long now = System.currentTimeMillis();
      for(int i=0; i<scopy.length; i++)
      {
        try
        {
          // The comparison is strictly greater, so a context expiring exactly at now waits for the
          // next run.
          if (now > scopy[i].expirationTimeMillis)
          {
            if(Trace.isOn(4))
            {
              Trace.fireTrace(4, new StringBuilder(100).append("[JCoAPI] Session expired after ")
                .append(scopy[i].getTimeout()).append("ms timeout for session ID: [")
                  .append(scopy[i].getSessionID()).append(']').toString());
            }

            // The server connection is cleared before the context is released through the runtime.
            scopy[i].clearServerConnection();

            //activate proper cancellation of the expired context
            JCoRuntimeFactory.getRuntime().releaseRuntimeContext(scopy[i]);
          }
        }
        catch(Throwable th)
        {
          // One failing context is traced and does not stop the others.
          if(Trace.isOn(4))
            Trace.fireTrace(4, "[JCoAPI] "+ th.getClass().getName()+
              " occurred while processing timeout for session ID: ["+ scopy[i].getSessionID()+ "]", th);
        }
      }
      super.execute();
      // lastExecution gets the time taken before the sweep, replacing whatever super.execute()
      // set.
      this.lastExecution = lastExecutionTimeMillis;
    }
    else
    {
      super.execute();
    }
  }
}
