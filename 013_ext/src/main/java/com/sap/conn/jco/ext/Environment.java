/*
 * Static hooks for destination data providers: registering only calls the common driver's init,
 * and unregistering does nothing.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.CommonDriver;

public abstract class Environment {

    public static void registerDestinationDataProvider(
            DestinationDataProvider propertiesProvider) {
        // Any Exception from init is caught and dropped, so registration returns normally.
        try {
            CommonDriver.init("com.sap.conn.jco.ext.Environment", "sapjco3.jar",
                    "you can download it for free at http://www.sap.com/downloads/connector/j/.");
        } catch (Exception e) {
            // initialization failures are ignored
        }
    }

    public static void unregisterDestinationDataProvider(
            DestinationDataProvider propertiesProvider) {
    }
}
