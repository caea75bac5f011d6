/*
 * Holds the property-name keys for JCo client configuration: destination, ABAP debugging, GUI use,
 * application, principal name, type and token, and cloud connector location and region IDs.
 */
package com.sap.conn.jco.rt;

/**
 * This class contains the names of some JCo client configuration
 * properties.
 */
public final class ClientConnectionConstants {

	public static final String JCO_DESTINATION             = "jco.client.destination";
	public static final String JCO_ABAP_DEBUG              = "jco.client.abap_debug";
	/**
	 * These two keys are visible only inside com.sap.conn.jco.rt, unlike the public keys around
	 * them.
	 */
	static final String JCO_USE_SAPGUI                     = "jco.client.use_sapgui";
	static final String JCO_APPLICATION                    = "jco.client.application";
	public static final String JCO_PRINCIPAL_NAME          = "jco.client.principal_name";
	public static final String JCO_PRINCIPAL_TYPE          = "jco.client.principal_type";
	public static final String JCO_PRINCIPAL_TOKEN         = "jco.client.principal_token";
	public static final String JCO_CLOUD_CONNECTOR_LOCATION_ID  = "jco.client.cloud_connector_location_id";
	public static final String JCO_CLOUD_CONNECTOR_REGION_ID  = "jco.client.cloud_connector_region_id";
}
