package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.Properties;

/**
 * Provides access to various properties of a logical destination  and to a system response object, e.g. JCoAttributes.
 * When using a connection to exchange an input object with the ABAP system, the ABAP system has to respond with an 
 * output object, eg. the return value of an RFC function module call. These properties of a response object are 
 * summarized by {JCoAttributes}.
 *
 * JCoDestination objects do not cover data that is passed to the ABAP
 * system. 
 * 
 *  @see JCoDestinationManager to find out how to access a JCoDestination
 *  
 */
public interface JCoDestination  
{
   /**
    * Returns the symbolic name of this destination
    * @return The symbolic name
    */
   public String getDestinationName();
   
   /**
    * Returns the id of this destination. In the SAP language thats also called
    * the "logon handle".
    * @return The destination id
    */
   public String getDestinationID();

   /**
    * Returns the type of the destination.
    * @return one of {@link JCoDestinationManager#DESTINATION_TYPE_RFC}, 
    *                {@link JCoDestinationManager#DESTINATION_TYPE_CPIC},
    *                {@link JCoDestinationManager#DESTINATION_TYPE_T}, 
    *                {@link JCoDestinationManager#DESTINATION_TYPE_R}, 
    *                {@link JCoDestinationManager#DESTINATION_TYPE_A},
    *                or {@link JCoDestinationManager#DESTINATION_TYPE_H}.
    */
   public char getType();
   
   
	/**
	 * Returns the dedicated host name or IP address of the SAP application server.<br>
     * <b>NOTE:</b><br>
     * This is only applicable for point-to-point connections without using "group" parameter. If load balancing is 
     * configured for the connection the value could be also a default value or <code>null</code>.
	 * 
	 * @return The value of the <b>jco.client.ashost</b> property or <code>null</code> - if not specified.
	 * 
	 * @see JCoDestinationManager#DESTINATION_TYPE_RFC 
	 */
	public String getApplicationServerHost();

   /**
	 * Returns the SAPRouter string used for constructing an SAP connection 
	 * through a firewall system.<br>
	 * Example: /S/3298/H/host1/G/host2/H/myhost/S/3299
	 * 
	 * @return The value of the <b>jco.client.saprouter</b> property or <code>null</code> - if not specified.
	 * 
	 * 
	 * @see JCoDestinationManager#DESTINATION_TYPE_RFC
	 */
	public String getSAPRouterString();

   /**
    * Returns the host name of the SAP gateway for signing on to an application server. 
    * Together with the gateway service name it defines the gateway to be used for RFC connections.
    * 
    * @see #getGatewayService()
    * @return The value of the <b>jco.client.gwhost</b> property or <code>null</code> - if not specified.
    */
   public String getGatewayHost();

   /**
    * Returns the service name of the SAP gateway for signing on to an application server. 
    * Together with the gateway host name it defines the gateway to be used for this connection.
    * eg. <code>sapgw99</code>
    * 
    * @see #getGatewayHost()
    * @return The value of the <b>jco.client.gwserv</b> property or <code>null</code> - if not specified.
    */
   public String getGatewayService();

   /**
    * Returns the system number (range 00-99) of the application server, eg. a SAP R/3 system number.<br>
    * <b>NOTE:</b><br>
    * This is only applicable for point-to-point connections without using "group" parameter. If load balancing is 
    * configured for the connection the value could be also a default value or <code>null</code>. 
    * 
    * @return The system number or <code>null</code> - if not specified.
    */
   public String getSystemNumber();
   
   /**
    * Returns the logon group name, especially needed in load balancing scenarios - 
    * in {@link JCoDestinationManager#DESTINATION_TYPE_R} or {@link JCoDestinationManager#DESTINATION_TYPE_A} connections.
    * If <code>null</code> returned the connection does not use load balancing
    * @return The logon group name or <code>null</code>
    */
   public String getLogonGroup();

   /**
    * Returns the host name of the Message Server, 
    * that is required only if load balancing is used for RFC connections.   
    * @return The value of the <b>jco.client.mshost</b> property or <code>null</code> - if not specified.
    */
   public String getMessageServerHost();

   /**
    * Returns the TCP/IP port number or service name of the Message Server for signing onto an application server.
    * The port number is the start of the range of ports reserved for the Message Server. eg. <code>sapmsABC</code>
    * @return The value of the <b>jco.client.msserv</b> property or <code>null</code> - if not specified.
    */
   public String getMessageServerService();

   /**
    * Returns the program or system ID of an external RFC server program for asynchronous tRFC. <br>
    * 
    * @return The value of the <b>jco.client.r3name</b> property or <code>null</code> - if not specified.
    * 
    */    
   public String getR3Name();

   /**
    * Returned as a String like the other connection getters, so callers get the configured text as
    * is and must handle null themselves.
    */
   public String getTPHost();

   /**
    * Same String contract as getTPHost(); no parsing or validation is implied by the signature.
    */
   public String getTPName();

   /**
    * Returns the host of the WebSocket RFC server for the connection.<br>
    * 
    * @return The value of the <b>jco.client.wshost</b> property or <code>null</code> - if not specified.
    */
   public String getWebSocketHost();

   /**
    * The port comes back as a String, not an int, so it can hold text that is not a number.
    * Integer.parseInt on such a value throws NumberFormatException, so check it before converting.
    */
   public String getWebSocketPort();

   /**
    * Returns the host of the HTTP proxy server for the connection.<br>
    * 
    * @return The value of the <b>jco.client.proxy_host</b> property or <code>null</code> - if not specified.
    */
   public String getProxyHost();

   /**
    * 
    * @return The value of the <b>jco.client.proxy_port</b> property or <code>null</code> - if not specified.
    */
   public String getProxyPort();

   /**
    * 
    * @return The value of the <b>jco.client.proxy_user</b> property or <code>null</code> - if not specified.
    */
   public String getProxyUser();

   /**
    * TLS enabled returns<br>
    * 1. <b>true</b> if the <b>jco.client.tls</b> property value is either <b>"true"</b>, <b>"stateless"</b> or <b>"handshake"</b><br>
    * 2. <b>false</b> if the property value is <b>"false"</b> or wasn't set.
    * @return see description
    *
    */    
   public boolean usesTLS();      
   /**
    * if "jco.client.tls_trust_all" property value is set to "true"
    *
    */   
   public boolean trustAllForTLS();      
   
   /**
    * Reurning the path to the (P|p)12 keystore file, wich should be used for client certificate transfer while connecting to ABAP SNC enabled server
    * @return path to the file
    */   
   public String getP12FilePath();      

   /**
    * Returns the interval in seconds to check in-active connections of the pooled (external server only) client connection for connectivity.
    * 
    * @return Value of the property jco.client.pcs
    */
   public String getPingCheckInterval();

   /**
    * Returns information about the use of Secure Network Communication (SNC)
    * 
    * @return the value of property <b>jco.client.snc_mode</b> or <code>null</code> if SNC is not used 
    */
   public String getSncMode(); 

   /**
    * Returns information about the use of Single Sign-On.
    * 
    * @return the value of property <b>jco.client.sso_ticket</b> or <code>null</code> if SSO is not used
    */
   public String getSncSSO();

   /**
    * @return the value of property <b>jco.client.snc_myname</b> or <code>null</code> if not specified
    */
   public String getSncMyName();

   /**
    * @return the value of property <b>jco.client.snc_partnername</b> or <code>null</code> if not specified
    */
   public String getSncPartnerName();

   /**
    * @return the value of property <b>jco.client.snc_qop</b> or <code>null</code> if not specified
    */
   public String getSncQOP();

   /**
    * @return the value of property <b>jco.client.snc_lib</b> or <code>null</code> if not specified
    */
   public String getSncLibrary();
   
   /**
    * Returns the value of the JCoProperties.JCO_SAPGENPCSE property
    * 
    * @return value of the alias user name 
    */
   public String getAliasUser();
   
   /**
    * Returns the client number of the destination.
    * 
    * @return The value of the <b>jco.client.client</b> property or <code>null</code> - if not specified.
    */
   public String getClient();
   
   /**
    * Returns the logon language of the destination.
    * 
    * @return The value of the <b>jco.client.lang</b> property or <code>null</code> - if not specified.
    */
   public String getLanguage();
   
   /**
    * Returns the user name for the connection.
    * 
    * @return The value of the <b>jco.client.user</b> property or <code>null</code> - if not specified.
    */
   public String getUser();
   
   /**
    * Returns the value of the <b>jco.client.snc_check</b> property
    * @return value or <code>null</code> if not specified
    */
   public String getLogonCheck();      
   
   /**
   * Returns the value of the <b>jco.client.mysapsso2</b> property
   *
   * @return value or <code>null</code> if not specified
   */
   public String getExternalIDData();      

   /**
   * Returns the value of the <b>jco.client.mysapsso2_type</b> property
   *
   * @return value or <code>null</code> if not specified
   */
   public String getExternalIDType();      

   /**
    * Unlike the String getters, this returns a primitive and can never be null, so an unset value
    * still comes back as some number. Don't test for "not configured" the way you would with null.
    */
   public int getPeakLimit();

   /**
    * This is a primitive int, so there is no null for "unset". Read it together with
    * getPeakLimit() when sizing the connection pool.
    */
   public int getPoolCapacity();

   /**
    * Returned as a long, not a String. No unit is stated here, unlike getMaxGetClientTime(), which
    * documents msec, so check the unit before comparing it with timestamps.
    */
   public long getExpirationTime();

   /**
    * Also a primitive long with no null case. Its unit is not stated, just as for
    * getExpirationTime().
    */
   public long getExpirationCheckPeriod();

    /**
    * Returns the value of the <b>jco.middleware.max_get_client_time</b> property.
    * This is the time in <b>msec</b> the RFC Engine is waiting for a Client ID from the 
    * TCP Router Processor.
    *
    * @return the time in msec
    */
   public long getMaxGetClientTime();
   
   
   /**
    * get the value of the jco.*.check_connection property with "auto" == true, "off" == false
    * @return    boolean
    */
   public boolean isPooledConnectionChecked();
   
   /**
    * Returns the properties for this destination. <br>
	* The properties could be changed but not remove the last by using methods from this collection.
    * @return The properties.
    */
   public Properties getProperties();
   
   /**
    * Connects to the server and retrieves the response JCoAttributes.
    * When using a connection to exchange an input object with the ABAP system, the ABAP system has to respond with an 
    * output object, eg. the return value of an RFC function module call. These properties of a response object are 
    * summarized by {JCoAttributes}.
    *
    * 
    * @return The output object - the JCoAttributes.
    * @throws JCoException Exception
    */
   public JCoAttributes getAttributes() throws JCoException;

   /**
    * Returns the repository used by the destination.
    * Basically the repository is only used for resolving metadata, 
    * but {@link JCoDestinationManager#DESTINATION_TYPE_CPIC CPIC} destination could also be configured to execute
    * local ABAP programs (the program send by <span style="font-family:monospace;">SE38</span> 
    * in SAP system). Then the repositories are used by this type of destinations for executing. In this case destination is very similar
    * to {@link JCoDestinationManager#DESTINATION_TYPE_RFC RFC} destination, but the calls are not submitted by RFC 
    * protocol but using CPIC comunication.
    * @return The repository
    * @exception JCoException 
    */
   public JCoRepository getRepository() throws JCoException;
   
   /**
    * @return The user used for getting repository's metadata 
    */
   public String getRepositoryUser();

   /**
    * @return The file the repository's metadata is loaded from instead of being queried, or <code>null</code>
    */
   public String getRepositoryPreloadFilename();
   
   /**
    * Creates a copy of the destination with the possibility to change configuration properties.
    * The provided JCoCustomDestination object is not registered in the JCoDestinationManager.
    * 
    * @return JCoCustomDestination object used in clients
    */
   public JCoCustomDestination createCustomDestination();

   /**
    * This method gets a transaction ID for an RFC execution.
    * @return The created TID.
    * @throws JCoException If connection or communication errors occur for type 
    *                      {@link JCoDestinationManager#DESTINATION_TYPE_R R} destinations.
    * @throws UnsupportedOperationException For destinations of type {@link JCoDestinationManager#DESTINATION_TYPE_A A}.
    */
   public String createTID() throws JCoException;

   /**
    * Confirms an RFC execution within a transaction.
    * @param tid The TID.
    * @throws JCoException If connection or communication errors occur for type 
    *                      {@link JCoDestinationManager#DESTINATION_TYPE_R R} destinations.
    * @throws UnsupportedOperationException For destinations of type {@link JCoDestinationManager#DESTINATION_TYPE_A A}.
    */
   public void confirmTID(String tid) throws JCoException;

   /**
    * Confirms that no further calls will be executed using the given function unit.
    * @param unitIdentifier The JCoUnitIdentifier object that specifies the unit.
    * @throws JCoException If connection or communication errors occur for type 
    *                      {@link JCoDestinationManager#DESTINATION_TYPE_R R} or {@link JCoDestinationManager#DESTINATION_TYPE_A A} destinations.
    *         IllegalArgumentException If an invalid <code>JCoUnitIdentifier</code> object was passed to this method.
    * @see JCoDestinationManager to find out how to get a JCoDestination object.
    */
   public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;

   /**
    * Returns the server side state of the given function unit.
    * @param unitIdentifier The JCoUnitIdentifier object that specifies the unit.
    * @return The {@link JCoFunctionUnitState} of the function unit.
    * @throws JCoException If connection or communication errors occur for type 
    *                      {@link JCoDestinationManager#DESTINATION_TYPE_R R} or {@link JCoDestinationManager#DESTINATION_TYPE_A A} destinations.
    *         IllegalArgumentException If an invalid <code>JCoUnitIdentifier</code> object was passed to this method.
    */
   public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException;

   /**
    * Sets a JCO.Throughput instance that gathers throughput information.
    * @param throughput The JCo.Throughput instance.
    */
   public void setThroughput(JCoThroughput throughput);

   /**
    * Gets the current Throughput instance for getting througput data.
    * @return The JCo.Throughput instance.
    */
   public JCoThroughput getThroughput();

   /**
    * Removes a Throughput instance.
    */
   public void removeThroughput();

   /**
    *  Pings the SAP back-end system to determine, whether it is running.
    *  @throws JCoException 
    */
   public void ping() throws JCoException;

   /**
    * Returns if this destination is currently valid and available. Depending on the configuration of the destination 
    * some network activity is performed with this call e.g. for quering a message server, but 
    * this call must not imply an open connection to an ABAP stack. 
    */
   public boolean isValid();

   /**
    * Method for changing passwords from this destination in expert mode. Following password changes can be executed:
    * <ul><li><i>normal type 3 change</i><br>
    *     In this case the JCO.CLIENT_PASSWD property must be part of the destination configuration</li>
    *     <li><i>force change upon initial logon (Initial Password)</i><br>
    *     This password change can be executed even with inavlid credentials</li>
    *     <li><i>force change after password expiration (Password Expired)</i><br>
    *     In this case credentials to be used must be valid</li></ul>     
    * The required system privileges must be granted for the calling user.
    * The parameters oldPassword and newPassword can be null if they are specified
    * by the destination.
    * 
    * @param oldPassword The old password for the user
    * @param newPassword The new password for the user
    * @throws JCoException Exception
    */
   public void changePassword(String oldPassword, String newPassword) throws JCoException;

   /**
    * Provides access to this destination to get monitoring information.
    * @return          JCoDestinationMonitor
    * @throws JCoRuntimeException Exception
    */
   public JCoDestinationMonitor getMonitor() throws JCoRuntimeException;

   /**
    * Provides access to the destination which is used for loading repository metadata.
    * <p>
    * To use a throughput or query for monitoring information with {@link JCoDestinationMonitor} this destination 
    * must be used.<br>
    * A call to {@link #getRepository()} is needed to initialize this destination.
    * @return          JCoDestinationMonitor
    */
   public JCoDestinationMonitor getRepositoryDestinationMonitor();
}
