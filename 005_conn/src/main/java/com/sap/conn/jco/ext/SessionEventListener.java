package com.sap.conn.jco.ext;

/**
 * Receives the session events of a {@link SessionReferenceProvider} that supports events.
 */
public interface SessionEventListener
{
	/**
	 * The session with the given ID has been finished.
	 *
	 * @param sessionID the ID of the finished session
	 */
	void finished(String sessionID);
}
