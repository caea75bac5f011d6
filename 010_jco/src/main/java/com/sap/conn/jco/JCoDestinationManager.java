package com.sap.conn.jco;

import java.util.List;

/**
 * Only the static lookups have bodies here; the instance methods stay abstract.
 */
public abstract class JCoDestinationManager {

	public abstract JCoDestination getDestinationInstance(String destinationName,
			String scopeType) throws JCoException;

	public abstract List<String> getDestinationIDs();

	public abstract List<String> getCustomDestinationIDs(String scopeType);

	// Stub: always returns null
	public static JCoDestination getDestination(String destinationName)
			throws JCoException {

		// Callers get null rather than a JCoException, so using the result unchecked throws
		// NullPointerException.
		return null;
	}

	// Stub: always returns null
	public static JCoDestination getDestination(String destinationName,
			String scopeType) throws JCoException {

		return null;
	}

}
