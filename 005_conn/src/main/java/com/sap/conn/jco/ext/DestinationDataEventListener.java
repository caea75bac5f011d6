package com.sap.conn.jco.ext;

/**
 * Receives the changes a {@link DestinationDataProvider} reports for its destinations.
 */
public interface DestinationDataEventListener
{
	/**
	 * The destination with the given name has been deleted.
	 *
	 * @param destinationName name of the destination
	 */
	void deleted(String destinationName);

	/**
	 * The properties of the destination with the given name have changed.
	 *
	 * @param destinationName name of the destination
	 */
	void updated(String destinationName);
}
