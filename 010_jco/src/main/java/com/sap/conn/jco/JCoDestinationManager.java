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

	// Looked up by the destination manager of the runtime.
	public static JCoDestination getDestination(String destinationName)
			throws JCoException {

		return getDestination(destinationName, null);
	}

	// Looked up by the destination manager of the runtime in the given scope.
	public static JCoDestination getDestination(String destinationName,
			String scopeType) throws JCoException {

		return JCo.getRuntime().getDestinationManager().getDestinationInstance(destinationName, scopeType);
	}

}
