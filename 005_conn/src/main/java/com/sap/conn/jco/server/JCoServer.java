package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoServerMonitor;

/**
 * Generic interface representing an RFC Server. A Server manages a number of
 * ServerConnections registered at a gateway under a ProgramID.
 */
public interface JCoServer {
  
  /**
   * Starts the ServerConnection(s) to GatewayHost | AppServerHost .
   */
    public void start();

  /**
   * Stops the server.
   */
    public void stop();
    
 /**
  * Sets the maximum number of connections allowed with the GatewayHost | AppServerHost. 
  * @param count Maximum number of connections to GatewayHost | AppServerHost 
  * @see #getConnectionCount() 
  */
    public void setConnectionCount(int count);

  /**
  * Returns the maximum number of connections allowed with the AppServerHost | GatewayHost | e.t.c 
  * @see #setConnectionCount(int)
  */
    public int getConnectionCount();

  /**
  * Releases the Server.
  */
    public void release();

  /**
  * Returns the attached JCoRepository instance or null, if no repository was set yet.
  */
    public JCoRepository getRepository();

  /**
  * Returns either the attached JCoRepository instance, if no
  * JCoRepositoryResolver is set or the repository resolved by the
  * repository resolver.
  */
    public JCoRepository getRepository(JCoServerContextInfo info);

  /**
   * Sets the repository wrapping the <code>JCoDestination</code>.
   * @param destination attached JCoDestination instance
   */
    public void setRepository(JCoDestination destination);
    
  /**
  * Sets the repository.
  * @param repository attached JCoRepository instance
  */
    public void setRepository(JCoRepository repository);

    /**
     * Sets the repository wrapping the <code>JCoDestination</code> for the given gateway.
     */
    public void setRepository(String gatewayHost, String gatewayService, JCoDestination destination) throws JCoRuntimeException;

    /**
    * Sets the repository for the given gateway.
    * @param repository attached JCoRepository instance
    */
    public void setRepository(String gatewayHost, String gatewayService, JCoRepository repository) throws JCoRuntimeException;

    /**
    * @return Gateway host from where Server accepts the Call
    */
    public String getGatewayHost();

    /**
    * @return Gateway service port number
    */      
    public String getGatewayService();

    /**
    * @return Message server host of a server that registers at all gateways of a system,
    * <code>null</code> for other servers
    */
    public String getMessageServerHost();

    /**
    * @return Message server service, <code>null</code> if it has not been set
    */
    public String getMessageServerService();

    /**
    * @return System ID of the system whose gateways the server registers at,
    * <code>null</code> if it has not been set
    */
    public String getSystemId();

    /**
    * @return Logon group whose application servers the server registers at,
    * <code>null</code> if it has not been set
    */
    public String getGroup();

    /**
    * @return Interval of the queries to the message server for the list of gateways,
    * <code>null</code> if it has not been set
    */
    public String getUpdateInterval();

    /**
    * @return Port a WebSocket server listens on, -1 for other servers
    */
    public int getWebSocketPort();

    /**
    * Returns the SAProuterString from the DataProvider for this server,
    * <code>null</code> if it has not been set.
    * @return String containing the SAProuter string
    */      
    public String getSAPRouterString();

    /**
    * @return the Program ID taking part in a Communication to R/3 System
    */
    public String getProgramID();

    /**
     * Returns the SNC mode configured for this server.
     */
    public boolean getSncMode();

    /**
     * Returns the SNC name configured for this server.
     */
    public String getMySncName();

    /**
     * Returns the SNC quality of protection configured for this server.
     */
    public int getSncQOP();

    /**
     * Returns the SNC library configured for this server.
     */
    public String getSncLibrary();

    /**
     * Returns the configuration property stored under key.
     */
    public String getProperty(String key);

  /**
  * Returns the name of the logical destination, this Server takes all information from.
  * @return the name of the logical destination or <code>null</code>
  */        
    public String getRepositoryDestination();


    /**
     * Sets the server call handler factory.
     * @param factory the server call handler factory which provides handlers which implement execution of the called function.
     */ 
    public void setCallHandlerFactory(JCoServerCallHandlerFactory factory);
    
    
  /**
  * Returns the <code>JCoServerCallHandlerFactory</code>.
  * @return  the <code>JCoServerCallHandlerFactory</code> or null, if no factory has been set
  */
    public JCoServerCallHandlerFactory getCallHandlerFactory();

  /**
  * Sets the handler for the Transaction ID (TID) which take part in communication
  * between Communication Partners.
  */
    public void setTIDHandler(JCoServerTIDHandler tidHandler);

  /**
  * Returns the handler for the Transaction ID (TID) which take part in communication
  * between Communication Partners.
  */
    public JCoServerTIDHandler getTIDHandler();

    /**
     * Sets the handler for unit IDs, the counterpart of setTIDHandler for units.
     */
    public void setUnitIDHandler(JCoServerUnitIDHandler unitHandler);   
    /**
     * Returns the handler set by setUnitIDHandler.
     */
    public JCoServerUnitIDHandler getUnitIDHandler();               

  /**
  * Sets the <code>JCoServerSecurityHandler</code>.
  * @param securityHandler security handler which should be set
  */
    public void setSecurityHandler(JCoServerSecurityHandler securityHandler);

  /**
  * Returns the <code>JCoServerSecurityHandler</code>.
  */
    public JCoServerSecurityHandler getSecurityHandler();

    /** 
     * Sets the <code>JCoServerThreadStarter</code> which is called to create and start new threads for request processing.
     * @param starter
     */
    public void setServerThreadStarter(JCoServerThreadStarter starter);
    
    /**
     * Gets the <code>JCoServerThreadStarter</code> which is called to create and start new threads for request processing.
     * @return
     */
    public JCoServerThreadStarter getServerThreadStarter();
   
  /**
  * Adds a server error listener, forwards server errors back to the registered <code>JCoServerErrorListener</code> .<br>
  */
    public void addServerErrorListener(JCoServerErrorListener listener);

  /**
  * Adds a server exception listener, forwards server exceptions back to the registered <code>JCoServerExceptionListener</code> <br>.
  */ 
    public void addServerExceptionListener(JCoServerExceptionListener listener);

  /**
  * Adds a server state changed listener, which is notified with <code>JCoServerStateEvents</code> when server state change
  */
    public void addServerStateChangedListener(JCoServerStateChangedListener listener);
    /**
  * Removes the specified error listener from the server
  * @param listener <code>JCoServerErrorListener</code>
  */
    public void removeServerErrorListener(JCoServerErrorListener listener);

  /**
  * Removes the specified exception listener from this server
  * @param listener <code>JCoServerExceptionListener</code>
  */
    public void removeServerExceptionListener(JCoServerExceptionListener listener);

    /**
     * Removes the specified listener from this server
     * @param listener <code>JCoServerStateChangedListener</code>
     */
       public void removeServerStateChangedListener(JCoServerStateChangedListener listener);
  /**
  * Sets a <code>JCoThroughput</code> object to this server
  */
    public void setThroughput(JCoThroughput throughput);

    /**
     * Get the <code>JCoTroughput</code> object from this server.
     */
    public JCoThroughput getThroughput();
    
    /**
     * Remove the <code>JCoThroughput</code> object set with <code>setThroughput(JCoThroughput)</code>
     * from this server.
     */
    public void removeThroughput();
    
  /**
   * Get the <code>JCoServerMonitor</code> object from this server.
   */
    public JCoServerMonitor getMonitor();
    
  /**
  * Return the current state of the server.
  */
    public JCoServerState getState();
    
  /**
  * Returns <code>true</code> if the server is valid, otherwise <code>false</code>.
  */
    public boolean isValid();
    
    /**
     * Returns the tenant this server belongs to.
     */
    public String getTenant();
}
