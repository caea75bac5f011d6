package com.sap.conn.jco.ext;

import com.sap.conn.jco.CommonDriver;

public abstract class Environment {

	/**
	 * Stub: hands over to CommonDriver.init with the name of the missing jar.
	 */
	public static void registerDestinationDataProvider(
			DestinationDataProvider provider) {
		// The provider argument is ignored and nothing is stored, so unregistering has nothing to
		// undo.
		CommonDriver.init("com.sap.conn.jco.ext.Environment", "sapjco3.jar",
				"you can download it for free at http://www.sap.com/downloads/connector/j/.");
	}

	/**
	 * Stub: does nothing.
	 */
	public static void unregisterDestinationDataProvider(
			DestinationDataProvider provider) {

	}
}
