/*
 * Holds the session reference provider and timeout checker for subclasses, and routes begin, end
 * and stateful queries on a destination to the runtime Context for that destination's scope type.
 * Each operation casts the destination to InternalDestination, traces at level 8, and then
 * delegates to the subclass's getRuntimeContext(scopeType).
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;

abstract class AbstractSessionManager
{
  private SessionReferenceProvider sessionRefProvider = null;
  private SessionTimeoutChecker timeoutChecker = null;

  void setTimeoutChecker(SessionTimeoutChecker newTimeoutChecker)
  {
    timeoutChecker = newTimeoutChecker;
  }

  SessionTimeoutChecker getTimeoutChecker()
  {
    return timeoutChecker;
  }

  void updateSessionRefProvider(SessionReferenceProvider provider)
  {
    this.sessionRefProvider = provider;
  }

  SessionReferenceProvider getSessionReferenceProvider() {
    return sessionRefProvider;
  }

  protected abstract Context getRuntimeContext(String scopeType, boolean create);

  protected abstract Context getRuntimeContext(String scopeType);

  protected abstract void releaseRuntimeContext(Context ctx);

  abstract void startTimeoutChecker(JCoRuntime runtime);

  /**
   * A non-null destination overrides the given scope type with its own and supplies its ID; the
   * session part comes from the provider's current reference for that scope, and "invalid session"
   * is written when the provider or the reference is missing.
   */
  private void trace(String api, InternalDestination d, String scopeType, String retValue)
  {

    if (Trace.isOn(8))
    {
      String dID = "";
      if (d != null)
      {
        scopeType = d.getScopeType();
        dID = d.getDestinationID();
      }

      JCoSessionReference sessionReference = sessionRefProvider == null ? null : sessionRefProvider
          .getCurrentSessionReference(scopeType);
      StringBuilder buf = new StringBuilder(150);
      buf.append("[JCoAPI] JCoContext.").append(api).append('(').append(dID);
      if (scopeType != null)
        buf.append(") for scope ").append(scopeType);
      else
        buf.append(')');
      if (sessionReference != null)
        buf.append("in session ID ").append(sessionReference.getID());
      else
        buf.append("in invalid session");
      if (retValue != null)
        buf.append("returns ").append(retValue);

      Trace.fireTrace(8, buf.toString());
    }
  }

  protected final void beginSequence(JCoDestination destination)
  {
    // A destination that is not an InternalDestination fails here with ClassCastException.
    InternalDestination internalDestination = (InternalDestination) destination;
    String scopeType = internalDestination.getScopeType();

    trace("begin", internalDestination, scopeType, null);

    // This uses the one-argument getRuntimeContext, not the overload that takes a create flag.
    Context ctx = getRuntimeContext(scopeType);
    ctx.beginSequence(internalDestination);
  }

  protected final void endSequence(JCoDestination destination) throws JCoException
  {
    InternalDestination internalDestination = (InternalDestination) destination;
    String scopeType = internalDestination.getScopeType();

    trace("end", internalDestination, scopeType, null);

    Context ctx = getRuntimeContext(scopeType);
    ctx.endSequence(internalDestination);
  }

  
  protected boolean isStateful(JCoDestination destination)
  {
	boolean isStateful = false;
    InternalDestination internalDestination = (InternalDestination) destination;

    // Unlike begin and end, a null destination is accepted here; the null scope and null
    // destination are both passed on to the context.
    String scopeType = internalDestination == null ? null : internalDestination
        .getScopeType();

    Context ctx = getRuntimeContext(scopeType);
    isStateful =  ctx.isInTx(internalDestination);
    // The trace runs after the query so that the result appears in the message.
    trace("isStateful", internalDestination, scopeType, String.valueOf(isStateful));

    return isStateful;
  }
}
