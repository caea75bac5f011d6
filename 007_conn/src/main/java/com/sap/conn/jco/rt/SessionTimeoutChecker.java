package com.sap.conn.jco.rt;

import java.util.Map;

/**
 * Ends the session contexts that were not accessed for longer than the session timeout
 * (jco.session_timeout), checking every jco.session_timeout.check_interval. When the session
 * reference provider sends finished events, it ends the sessions itself and nothing is checked
 * here. A timeout of 0 lets sessions never expire.
 */
class SessionTimeoutChecker implements AutoJobRunner.AutoJob
{
  private static volatile long timeout = 30L * 60L * 1000L;
  private static volatile long checkInterval = 60L * 1000L;

  /**
   * The session contexts by session ID.
   */
  protected Map<String, ? extends Context> contexts;
  protected long lastExecution;

  /**
   * Whether the contexts are checked at all.
   */
  private boolean checking;
  private volatile boolean sessionEventsUsed = false;

  /**
   * @param contextsCollection the session contexts to be checked
   * @param register whether this checker checks them
   */
  SessionTimeoutChecker(Map<String, ? extends Context> contextsCollection, boolean register)
  {
    reset(contextsCollection, register);
  }

  /**
   * Lets the checker work on another map of session contexts.
   */
  final void reset(Map<String, ? extends Context> contextsCollection, boolean register)
  {
    this.contexts = contextsCollection;
    this.checking = register;
  }

  static long getTimeout()
  {
    return timeout;
  }

  static void setTimeout(long timeoutMillis)
  {
    timeout = timeoutMillis;
  }

  static void setTimeoutCheckInterval(long intervalMillis)
  {
    checkInterval = intervalMillis;
  }

  void setSessionEventsUsed(boolean used)
  {
    sessionEventsUsed = used;
  }

  public void execute()
  {
    long now = System.currentTimeMillis();
    lastExecution = now;
    long sessionTimeout = timeout;
    if (!checking || sessionEventsUsed || sessionTimeout <= 0)
      return;

    // Work on a snapshot, because expired contexts are removed from the map.
    Context[] scopy = contexts.values().toArray(new Context[0]);
    for (Context ctx : scopy)
    {
      if (now - ctx.lastAccess <= sessionTimeout)
        continue;
      try
      {
        if (Trace.isOn(4))
          Trace.fireTrace(4, new StringBuilder(100).append("[JCoAPI] Session expired after ").append(sessionTimeout)
            .append("ms timeout for session ID: [").append(ctx.getSessionID()).append(']').toString());
        // Only the context still mapped under its ID is removed.
        contexts.remove(ctx.getSessionID(), ctx);
        ctx.clearServerConnection();
        ctx.removeSessionReference();
        ctx.reset();
      }
      catch (Throwable th)
      {
        // One failing context is traced and does not stop the others.
        if (Trace.isOn(4))
          Trace.fireTrace(4, "[JCoAPI] " + th.getClass().getName() + " occurred while processing timeout for session ID: ["
            + ctx.getSessionID() + ']', th);
      }
    }
  }

  public long getExecutePeriod()
  {
    return checkInterval;
  }

  public long getLastExecutionTime()
  {
    return lastExecution;
  }
}
