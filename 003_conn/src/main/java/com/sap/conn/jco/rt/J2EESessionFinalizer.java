package com.sap.conn.jco.rt;

import java.util.Map;

/**
 * The <code>J2EESessionFinalizer</code> is responsible for destruction of orphaned session objects, i.e. elements of {@link #contexts} map.
 * When expiration timeout checking is enabled, expired contexts are additionally removed and reset.
 */
final class J2EESessionFinalizer extends SessionFinalizer
{
  /**
   * This is read once at construction, so enabling or disabling the check later does not affect
   * this finalizer.
   */
  private boolean checkExpirationTimeout = false;

  /**
   * Creates new session finalizer for specified job runner and session context collection.
   * @param jr job runner to be used by this finalizer.
   * @param contextsCollection collection of session contexts that are to be monitored by this finalizer.
   */
  J2EESessionFinalizer(AutoJobRunner jr, Map<String, ShareableContext> contextsCollection)
  {
    super(jr, contextsCollection);
    checkExpirationTimeout = J2EESessionTimeoutChecker.isExpirationTimeoutCheckingEnabled();
  }

  /**
   * If expiration timeout checking is enabled and the job is still within the session timeout since its creation,
   * the {@link #contexts}' elements whose expiration time has passed are removed from {@link #contexts} and freed by
   * {@link ShareableContext#reset()}. Afterwards the regular finalization is performed.
   */
  @Override
  public void execute()
  {
    long lastExecutionTimeMillis;
    if (checkExpirationTimeout)
    {
      lastExecutionTimeMillis = System.currentTimeMillis();
      // Expired contexts are swept only while the job is younger than one session timeout; after
      // that only the regular finalization runs.
      if (lastExecutionTimeMillis < (jobCreated + SessionTimeoutChecker.getTimeout()))
      {
        // Work on a snapshot, because entries are removed from contexts inside the loop.
        ShareableContext[] scopy = contexts.values().toArray( new ShareableContext[contexts.size()] );
        long now = System.currentTimeMillis();
        for(int i=0; i<scopy.length; i++)
        {
          try
          {
            // A context counts as expired only when now is strictly past its expiration time. It
            // is taken out of contexts first, then its connection and session reference are
            // dropped before reset.
            if (now > scopy[i].expirationTimeMillis)
            { 
              //unregister the session
              contexts.remove( scopy[i].getSessionID() );
              scopy[i].clearServerConnection();
              scopy[i].removeSessionReference();
              scopy[i].reset();
            }
          }
          catch(Throwable th)
          {
            // A failing context is traced, and the sweep goes on with the next one.
            if(Trace.isOn(4))
              Trace.fireTrace(4, "[JCoAPI] "+ th.getClass().getName()+
                " occurred while finalizing with timeout for session ID: ["
                  + scopy[i].getSessionID()+ "]", th);
          }
        }
      }
      super.execute();
      // Records the time taken before the sweep, overwriting whatever super.execute() set.
      this.lastExecution = lastExecutionTimeMillis;
    }
    else
    {
      super.execute();
    }
  }
}
