package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DefaultSessionReferenceProvider;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionEventListener;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.util.Map;

/**
 * Keeps one Context per session ID in the shared map. A Context is created on first lookup and
 * removed when the session is released or its finished event arrives.
 */
final class DefaultSessionManager extends AbstractSessionManager implements SessionEventListener
{
	/**
	 * Helper map to take care of ThreadContext-RuntimeContext matching, if the 
	 * Session-API can not be used in the implemented SessionReferenceProvider.
	 */
	private Map<String, Context> contexts = null;

	/**
	 * Flag indicating if SessionEventListener support is used in the 
	 * current SessionReferenceProvider implementation.
	 */
	private boolean supportsEvents;

	/**
	 * Constructor.
	 * 
	 * @param contexts map of ThreadContexts by their session ID
	 */
	DefaultSessionManager(Map<String, Context> contexts)
	{
		this.contexts = contexts;
		this.supportsEvents = false;
		SessionReferenceProvider referenceProvider = new DefaultSessionReferenceProvider();
		// This calls the superclass method, not the override below. So the default provider gets
		// no event listener, and supportsEvents stays false.
		super.updateSessionRefProvider(referenceProvider);
		RuntimeEnvironment.setDefaultSessionReferenceProvider(referenceProvider);
	}

	/**
	 * Start the timeout checker.
	 * 
	 * @param runtime
	 */
	@Override
	void startTimeoutChecker(JCoRuntime runtime)
	{
		SessionTimeoutChecker timeoutChecker = new SessionTimeoutChecker(contexts, true);
		setTimeoutChecker(timeoutChecker);
		// Tells the checker whether finished events will arrive. A later provider change updates
		// this flag in updateSessionRefProvider.
		timeoutChecker.setSessionEventsUsed(supportsEvents);
		runtime.startAutoJob(timeoutChecker);
	}

	/**
	 * Fetches the {@link Context} for the current JCoSessionReference.
	 * Throws a JCoRuntimeException if the current reference is null.
	 * 
	 * @see com.sap.conn.jco.ext.JCoSessionReference
	 * @param scopeStr - the scope of the session 
	 * @return {@link Context}
	 */
	@Override
	protected Context getRuntimeContext(String scopeStr)
	{
		JCoSessionReference sessionRef = super.getSessionReferenceProvider().getCurrentSessionReference(scopeStr);        	

		Context ctx = null;
		if (sessionRef != null) {
			ctx = contexts.get(sessionRef.getID());
			if (ctx != null) {
				// An existing Context is reused, but it is rebound to the reference returned by
				// this call.
				ctx.setSessionReference(sessionRef, null);		   
			} else {
				ctx = new Context();
				ctx.setSessionReference(sessionRef, null);
				contexts.put(sessionRef.getID(), ctx);
			}
			ctx.setLastAccess(System.currentTimeMillis());
		} else {
			String msg = new StringBuilder(160)
				.append("Session reference is null. SessionReferenceProvider: ")
				.append(super.getSessionReferenceProvider().getClass().getName())
				.append(", scope type:")
				.append(scopeStr).toString();
			Trace.fireTraceCritical("[JCoAPI] " + msg, true);
			// Without a session reference there is no ID to key a Context by, so this always fails
			// with error 153.
			throw new JCoRuntimeException(153, 
				"JCO_ERROR_SESSION_REF_NOT_VALID", msg);
		}

		return ctx;
	}
   
	@Override
	protected Context getRuntimeContext(String id, boolean create)
	{
		// With create false, an unknown ID returns null, and nothing is stored.
		Context ctx = contexts.get(id);
		if (ctx == null) {
			if (create) {
				ctx = new Context();
				ctx.setSessionID(id);
				contexts.put(id, ctx);
			}
		} else {
			ctx.setLastAccess(System.currentTimeMillis());
		}
		return ctx;
	}

	@Override
	protected void releaseRuntimeContext(Context ctx)
	{
		Context removed = null;
		if (ctx == null) {
			// A null ctx means: release the Context of the session that is current for the calling
			// thread, looked up with a null scope.
			JCoSessionReference sessionRef = super.getSessionReferenceProvider().getCurrentSessionReference(null);
			if (sessionRef != null) {
				String sessionID = sessionRef.getID();
				if (sessionID != null) {
					removed = contexts.remove(sessionID);
				}
			}
		} else {
			String sessionID = ctx.getSessionID();
			if (sessionID != null) {
				removed = contexts.remove(sessionID);
			}
			// A ctx that is not the mapped instance, or has no ID, is still detached and reset
			// here. The mapped instance is reset once below.
			if (ctx != removed) {
				ctx.removeSessionReference();
				ctx.reset();
			}
		}	
		if (removed != null) {
			removed.removeSessionReference();
			removed.reset();
		}
	}

	/**
	 * Register the provider in manager and JCo's global configuration.
	 * Note, JCo does not force the provider to provide the SessionReferenceProvider 
	 * interface 1.1.
	 * 
	 * @see com.sap.conn.jco.ext.SessionReferenceProvider
	 * @param sessionRefProvider
	 */
	@Override
	void updateSessionRefProvider(SessionReferenceProvider sessionRefProvider)
	{
		super.updateSessionRefProvider(sessionRefProvider);
		if (super.getSessionReferenceProvider() == null) {
			// fall back to the SessionReferenceProvider from RuntimeEnvironment in JCo's global configuration
			super.updateSessionRefProvider(RuntimeEnvironment.getSessionReferenceProvider());
			sessionRefProvider = super.getSessionReferenceProvider();
		}
		// check if the provider provide the 1.1 interface
		boolean oldSupportsEvents = supportsEvents;
		try
		{
			// A provider built against the older interface has no supportsEvents method, which
			// surfaces as AbstractMethodError.
			supportsEvents = sessionRefProvider.supportsEvents();
		}
		catch (AbstractMethodError ame)
		{
			// issue tracing with level 4, assume no event support
			if (Trace.isOn(4, true))
			{
				Trace.fireTrace(4, new StringBuilder("[JCoAPI] A JCo 3.0 SessionReferenceProvider has been registered with DefaultSessionManager. ")
									.append("Hence, JCo can assume that there is no support for events in the implementation of ")
									.append(sessionRefProvider.getClass().getName())
									.toString());
			}
			supportsEvents = false;
		}

		// set SessionEventsListener if implemented
		if (supportsEvents)
		{
			sessionRefProvider.setSessionEventListener(this);
		}

		// if SupportsSessionsEvents has changed the in use valued must be updated 
		SessionTimeoutChecker timeoutChecker = getTimeoutChecker();
		if (oldSupportsEvents != supportsEvents && timeoutChecker != null)
		{
			timeoutChecker.setSessionEventsUsed(supportsEvents);
		}
	}

	/**
	 * Handles cleanup by removing {@link Context}s that are associated with the ended session. 
	 */
	@Override
	public void finished(String sessionID)
	{
		if (Trace.isOn(8, true))
		{
			Trace.fireTrace(8,  new StringBuilder("[JCoAPI] DefaultSessionManager got event finished for session ID ")
					.append((sessionID == null ? "null" : sessionID))
					.toString());
		}

		if (sessionID != null)
		{
			// Unlike releaseRuntimeContext, this path also clears the server connection held by
			// the Context.
			Context ctx = contexts.remove(sessionID);
			if (ctx != null)
			{
				ctx.clearServerConnection();
				ctx.removeSessionReference();
				ctx.reset();    			
			}
		}
	}
}
