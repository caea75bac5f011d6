package com.sap.conn.jco.ext;

/**
 * An instance of the interface implements the creation and release of sessions
 * in the {@link Environment}. Sessions are either bound to a 
 * {@link Thread} or somehow passed along the call chain. A {@link JCoSessionReference}
 * returned by the methods is passed to JCo for generating a session info.
 * <br>
 * None of the methods should return <code>null</code>!
 * 
 *
 */
public interface SessionReferenceProvider
{
	
	/**
	 * Returns the current session reference.
	 * 
	 * @param scopeType if not <code>null</code> return a
	 * sub scope from current session reference, for example for tenant specific sub sessions 
	 * @return an implementation specific reference for current plus sub session
	 */
	JCoSessionReference getCurrentSessionReference(String scopeType);
	
	/**
	 * Checks if the session with the given 
	 * <code>sessionID</code> is still
	 * active.
	 * @param sessionID session id or scoped session id if scope type is
	 * not <code>null</code>
	 * @return <code>true</code> if the session is active 
	 */
	boolean isSessionAlive(String sessionID);
	
	/**
	 * Starts a JCoServer session. SessionReferenceProvider does not
	 * support scoped server session.
	 * @return reference for current session, if a server
	 * session cannot be started an exception will be thrown 
	 * @throws SessionException if the session cannot be started
	 */
	JCoSessionReference jcoServerSessionStarted() throws SessionException;
	
	/**
	 * Continues a JCoServer session. SessionReferenceProvider does not
	 * support scoped server session.
	 * @param sessionID the id of the session that has to be continued
	 * @throws SessionException if the session cannot be continued
	 */
	void jcoServerSessionContinued(String sessionID)  throws SessionException;
	
	/**
	 * Passivates a JCoServer session. SessionReferenceProvider does not
	 * support scoped server session.
	 * @param sessionID the id of the session that has to be passivated
	 * @throws SessionException if the session cannot be passivated
	 */
	void jcoServerSessionPassivated(String sessionID) throws SessionException;
	
	/**
	 * Finishes a JCoServer session. Only the current session can
	 * be finished. Scoped server session are not supported.
	 * @param sessionID the id of the session that has to be finished
	 * @throws SessionException if the session cannot be finished
	 */
	void jcoServerSessionFinished(String sessionID) throws SessionException;
	
	/**
	 * Resets a JCoServer session on the partner's request. The default implementation
	 * does not reset anything.
	 * @param sessionID the id of the session that has to be reset
	 * @return <code>true</code> if the session has been reset, <code>false</code> otherwise
	 * @throws SessionException if the session cannot be reset
	 */
	default boolean jcoServerSessionReset(String sessionID) throws SessionException
	{
		return false;
	}
	
	/**
	 * @return <code>true</code> if session events are supported, <code>false</code> otherwise
	 */
	boolean supportsEvents();
	
	/**
	 * Registers a {@link SessionEventListener} to listen on server session events.
	 * @param eventListener the server session event listener
	 */
	void setSessionEventListener(SessionEventListener eventListener);
}
