package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.FunctionHandler;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Interface used during the initialization of a {@link com.sap.conn.jco.server.JCoServer}.
 *
 */
public interface ServerInternal extends JCoServer {

    /**
     * A function name equal to this tag in a FunctionHandler annotation registers the handler
     * through registerGenericHandler instead of under a name.
     */
    String tagInFunctionNameForGenericHandler = "*";

    /**
     * Starts the server
     */
    void start();

    /**
     * Stops the server and release all resources
     */
    void stop();


    /**
     * Set the maximum number of open connections to the gateway.
     * If there are more active server connections the next connection attempt will be rejected
     * by this server.
     *
     * @param connectionCount the maximum number of connections, 0 for unlimited
     * @deprecated use {@link #setMaxConnectionCount(int)} instead
     */
    @Deprecated
    void setConnectionCount(int connectionCount);

    /**
     * Add a new call handler factory into this JCoServer.
     * If a factory already exists it's overwritten!
     *
     * @param callHandlerFactory the factory
     */
    void setCallHandlerFactory(JCoServerCallHandlerFactory callHandlerFactory);

    /**
     * Get the actual call handler factory
     *
     * @return the factory, or null if no factory was set
     */
    JCoServerCallHandlerFactory getCallHandlerFactory();

    /**
     * Add the new <code>JCoServerTIDHandler</code> to this JCoServer.
     * This method can be called while the server is running.
     *
     * @param tidHandler the handler
     */
    void setTIDHandler(JCoServerTIDHandler tidHandler);

    /**
     * Get the actual <code>JCoServerTIDHandler</code> interface.
     *
     * @return the TID handler, or <code>null</code> if no handler was set
     */
    JCoServerTIDHandler getTIDHandler();

    /**
     * Add the new <code>JCoServerUnitIDHandler</code> to this JCoServer.
     * This method can be called while the server is running.
     *
     * @param unitIdHandler the handler
     */
    void setUnitIDHandler(JCoServerUnitIDHandler unitIdHandler);

    /**
     * Get the actual <code>JCoServerUnitIDHandler</code> interface.
     *
     * @return the unit ID handler, or <code>null</code> if no handler was set
     */
    JCoServerUnitIDHandler getUnitIDHandler();

    /**
     * Add the new <code>JCoServerSecurityHandler</code> to this JCoServer.
     *
     * @param securityHandler the handler
     * @throws IllegalStateException if the handler cannot be set
     */
    void setSecurityHandler(JCoServerSecurityHandler securityHandler) throws IllegalStateException;

    /**
     * Get the actual <code>JCoServerSecurityHandler</code> interface.
     *
     * @return the security handler, or <code>null</code> if no handler was set
     */
    JCoServerSecurityHandler getSecurityHandler();

    /**
     * Set the <code>JCoServerThreadStarter</code> for this server.
     *
     * @param threadStarter the thread starter, or <code>null</code> if the default handling should be used
     */
    void setServerThreadStarter(JCoServerThreadStarter threadStarter);

    /**
     * Get the <code>JCoServerThreadStarter</code> interface, if any.
     *
     * @return the thread starter, or null if the default handling is used
     */
    JCoServerThreadStarter getServerThreadStarter();

    /**
     * Helper method to initialize a cloud foundry server: registers the given function handlers,
     * sets the handlers and starts the server.
     *
     * @param classesToRegister    Classes to register for jRFC function handling
     * @param tidHandler           TID handler to use
     * @param uidHandler           UID handler to use
     * @param securityHandler      Security agent
     * @throws InstantiationException Problem the instantiate classes to handle RFC calls
     * @throws IllegalAccessException A registered class is illegal
     */
    default void initCFServer(final Map<Class<JCoServerFunctionHandler>, FunctionHandler> classesToRegister,
                              final JCoServerTIDHandler tidHandler,
                              final JCoServerUnitIDHandler uidHandler,
                              final JCoServerSecurityHandler securityHandler)
            throws InstantiationException, IllegalAccessException {
        final DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        // An empty map still installs an empty handler factory and starts the server.
        for (final Map.Entry<Class<JCoServerFunctionHandler>, FunctionHandler> entry : classesToRegister.entrySet()) {
            final Class<JCoServerFunctionHandler> clz = entry.getKey();
            // One instance per class via Class.newInstance, which needs an accessible no-argument
            // constructor and is the source of the declared InstantiationException and
            // IllegalAccessException. An exception thrown by the constructor passes through
            // unwrapped.
            final JCoServerFunctionHandler handler = clz.newInstance();
            final FunctionHandler annotation = entry.getValue();
            // The same handler instance is registered under every name listed in its annotation.
            for (final String funcName : annotation.functionNames()) {
                // Only a name exactly equal to "*" takes the generic path; a name that merely
                // contains it is registered literally.
                if (tagInFunctionNameForGenericHandler.equals(funcName)) {
                    factory.registerGenericHandler(handler);
                    if (Trace.isOn(4)) {
                        Trace.fireTrace(4,
                                "Generic " + JCoServerFunctionHandler.class.getSimpleName() +
                                        " registered: " + clz.getName());
                    }
                } else {
                    factory.registerHandler(funcName, handler);
                    if (Trace.isOn(4)) {
                        Trace.fireTrace(4,
                                JCoServerFunctionHandler.class.getSimpleName() +
                                        " registered: " + clz.getName());
                    }
                }
            }
        }
        // All handlers are set before start() so the server begins running with them in place.
        setCallHandlerFactory(factory);
        setTIDHandler(tidHandler);
        setUnitIDHandler(uidHandler);
        // If this throws IllegalStateException, start() is never reached while the handlers set
        // above remain installed.
        setSecurityHandler(securityHandler);
        start();
    }

    /**
     * Get the properties for this JCoServer.
     *
     * @return properties
     */
    Properties getProperties();

    /**
     * @return trace
     */
    boolean getTrace();

    /**
     * Set the trace flag for the gateway.
     *
     * @param trace set trace on
     */
    void setTrace(boolean trace) throws JCoException;

    /**
     * Mark this server as deleted.
     */
    void markDeleted();

    /**
     * Mark this server as changed.
     */
    void markChanged();

    /**
     * Set the name of this server.
     *
     * @param serverName the name
     */
    void setServerName(String serverName);

    /**
     * Release this server and try to set to {@link JCoServerState#STOPPED}
     */
    void releaseAndSetToStopped();

    /**
     * @return server key
     */
    String getServerKey();

    /**
     * Update the values for this changed server.
     *
     * @param newServer the new server
     */
    void updateOnChange(ServerInternal newServer) throws JCoException;

    /**
     * Update the values for this changed server, which is already running.
     *
     * @param newProperties the new properties
     */
    void updateRunning(Properties newProperties) throws JCoException;

    /**
     * Fire worker on Error event
     *
     * @param worker worker
     * @param conn connection
     * @param error error
     */
    void fireServerErrorOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Error error);

    /**
     * Fire worker on Exception event
     *
     * @param worker    worker
     * @param conn connection
     * @param jcoEx    the exception
     */
    void fireServerExceptionOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Exception jcoEx);

    /**
     * Get the type of this server.
     *
     * @return type
     */
    char getServerType();

    /**
     * Get the request queue
     *
     * @return queue
     */
    ServerRequestQueue getRequestQueue();

    /**
     * Get the tenant context of this server.
     *
     * @return context
     */
    TenantContext getTenantContext();

    /**
     * Set the server key.
     *
     * @param newKey the new key
     */
    void setServerKey(String newKey) throws JCoException;

    /**
     * Get the number of active server connections on this server.
     *
     * @return the number of all connections
     */
    int getNumServerConnections() throws JCoException;

    /**
     * Sets the maximum number of connections for this server.
     *
     * @param maxSimultaneousConnections the maximum number of connections
     */
    void setMaxConnectionCount(int maxSimultaneousConnections);

    /**
     * Get the monitored data of all active connections.
     *
     * @param result the list receiving the {@link MonitoredConnectionData}
     */
    void getMonitoredData(List<MonitoredConnectionData> result);

    /**
     * Dispatch a server connection
     */
    void dispatch(AbstractServerConnection connection);

    /**
     * Get the name of this server
     * @return the name
     */
    Object getServerName();

    /**
     * Remove the connection from this server.
     *
     * @param connection the connection to remove
     */
    void removeConnection(AbstractServerConnection connection);

    /**
     * Destroy this instance.
     */
    void destroy();

    /**
     * Handle a broken server connection.
     *
     * @param connection the broken connection
     **/
    void handleBrokenConnection(AbstractServerConnection connection);

    /**
     * Set the SSL context for this server
     *
     * @param sslContext the SSL context
     */
    void setSSLServerContext(SSLContext sslContext);

    /**
     * {@code true} if this server uses a deprecated authentication method.
     *
     * @return {@code true} or {@code false}
     */
    boolean usesDeprecatedAuthenticationMethod();


    /**
     * {@code true} if this server uses a deprecated authorization method.
     *
     * @return {@code true} or {@code false}
     */
    boolean usesDeprecatedAuthorizationMethod();
}
