package com.sap.conn.jco.ext;

/**
 * Reference to a session handed out by a {@link SessionReferenceProvider}.
 */
public interface JCoSessionReference
{
	/**
	 * @return the ID of the session
	 */
	String getID();

	/**
	 * A stateful context has been started within this session.
	 */
	void contextStarted();

	/**
	 * The stateful context of this session has been finished.
	 */
	void contextFinished();
}
