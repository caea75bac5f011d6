package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.rfc.engine.Trc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DefaultServer implements JCoServer {
    static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();

    // the configuration state of this server
    enum ConfigurationState { VALID, CHANGED, DELETED };

    private ConfigurationState configurationState = ConfigurationState.VALID;

    private JCoMiddleware middleware = DefaultServer.jcoRuntime.getMiddlewareInstance();
    private JCoMiddleware.ServerGroup mwServerGroup = middleware.getListenerGroupInterface();

    private DefaultServerManager serverManager;

    private JCoServerThreadStarter runnableStarter;

    protected JCoRepositoryMapBox jcoRepositoryBox;

    private JCoServerTIDHandler tidHandler;
    private JCoServerUnitIDHandler unitIDHandler;
    private JCoServerSecurityHandler securityHandler;
    private JCoServerCallHandlerFactory callHandlerFactory;

    /**
     * These are the worker runnables, not event listeners. currentWorkerCount excludes workers
     * marked as stopping, while this list keeps them until they remove themselves.
     */
    private List<DefaultServerWorker> listeners = new ArrayList<>(); // the listeners
    private int minWorkerCount = 0; // the minimum number of workers determined on setting the apps connection count
    private int maxWorkerCount = 0; // the maximum number of workers determined on setting the apps connection count
    private int currentWorkerCount = 0; // the current number of worker threads

    private int currentRequestsInProcess = 0; // # pending requests (dispatched to app worker, but not returned yet)

    private int connectionCount = 0; // the maximum number of connections set by the application
    private List<ServerConnection> connections = new ArrayList<>(); // the (stateless) connections
    private String name; // the server name (JCoServerFactory key)
    // the generated connection parameter string
    protected String connParams;

    private Properties properties;

    // Holds the delay time in seconds before the next register attempt.
    // It is zeroed after a successfully opened connection.
    private int startupDelay;

    // Holds the max. delay time in seconds for error processing.
    private int maxStartupDelay = -255;

    // holds the timestamp of the last register attempt
    private long lastRegisterTime = 0;

    // Queue of the requests for the workers
    private RequestQueue requestQueue = new RequestQueue();

    // Holds the top level server state
    private JCoServerState state = JCoServerState.STOPPED;

    // Holds the throughput
    private DefaultThroughput throughput = null;

    // Holds the server monitor
    private ServerMonitor monitor = null;

    // holds the server listeners
    private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<>();
    private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<>();
    private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners = new ObjectList<>();

    /**
     * Properties are validated and applied first. Outside JTS the factory is kept as the manager,
     * which check(), start() and releaseAndSetToStopped() use.
     */
    protected DefaultServer(Properties serverProperties) throws JCoException {
        update(serverProperties);
        if (!Environment.inJTS())
            serverManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
    }

    /**
     * Updates properties of a running server.
     * By using only a subset of all properties its name and group key remain unchanged.
     *
     * @param serverProperties The properties to update.
     */
    final void updateRunning(Properties serverProperties) {
        // With null, the current properties are read again. update() passes null after it has
        // already replaced them.
        Properties oldProps = null;
        if (serverProperties != null) {
            oldProps = properties;
            // The properties are cloned so later changes to the caller's object do not reach the
            // running server.
            properties = (Properties) serverProperties.clone();
        }
        // Get number of parallel register threads.
        String value = properties.getProperty("jco.server.connection_count");
        if (value != null)
            setConnectionCount(Integer.parseInt(value));
        // Get the max startup time.
        value = properties.getProperty("jco.server.max_startup_delay");
        if (value != null) {
            try {
                maxStartupDelay = Integer.parseInt(value);
            } catch (Exception ex) {
                if (Trace.isOn(2, true))
                    Trace.fireTrace(2, "[JCoAPI] JCoServer.updateRunning(): Value of property jco.server.max_startup_delay is not an integer: '" + value + "'");
                // An unparsable value falls back to the middleware default.
                maxStartupDelay = -255;
            }
        }
        // If necessary restore original group key of the running server.
        if (oldProps != null)
            properties.setProperty("jco.server.group_key", oldProps.getProperty("jco.server.group_key"));
    }

    /**
     * Takes over the handlers, the throughput and the event listeners of a previous server instance.
     *
     * @param oldServer If the same configuration was already registered before, the old
     *                  server instance is passed, otherwise <code>null</code>.
     */
    protected void updateOnChange(DefaultServer oldServer) throws JCoException {
        // Handlers and throughput are shared by reference. Listeners are appended to this server's
        // lists, each list copied under the old list's lock.
        if (oldServer != null) {
            // Copy fixed references.
            callHandlerFactory = oldServer.callHandlerFactory;
            securityHandler = oldServer.securityHandler;
            tidHandler = oldServer.tidHandler;
            unitIDHandler = oldServer.unitIDHandler;
            runnableStarter = oldServer.runnableStarter;
            throughput = oldServer.throughput;
            // Assign old event listeners.
            int size = 0;
            synchronized (oldServer.serverErrorListeners) {
                size = oldServer.serverErrorListeners.size();
                for (int i=0; i<size; i++) this.serverErrorListeners.add(oldServer.serverErrorListeners.get(i));
            }
            synchronized (oldServer.serverExceptionListeners) {
                size = oldServer.serverExceptionListeners.size();
                for (int i=0; i<size; i++) this.serverExceptionListeners.add(oldServer.serverExceptionListeners.get(i));
            }
            synchronized (oldServer.serverStateChangedListeners) {
                size = oldServer.serverStateChangedListeners.size();
                for (int i=0; i<size; i++) this.serverStateChangedListeners.add(oldServer.serverStateChangedListeners.get(i));
            }
        }
    }

    /**
     * Updates this server from the given properties, keeping its group key.
     *
     * @param serverProperties The properties to update.
     */
    final void update(Properties serverProperties) throws JCoException {

        // Validation runs on the caller's properties before cloning. In JTS it also sets
        // connection_count to 1 in that object.
        checkProperties(serverProperties);

        Properties oldProps = properties;
        // The new properties must be in place before updateRunning(null) reads them.
        properties = (Properties) serverProperties.clone();
        // Update the common properties.
        updateRunning(null);
        JCoDestination repoDest = null;
        String repoDestName = properties.getProperty("jco.server.repository_destination");
        if (repoDestName != null) {
            try {
                repoDest = JCoDestinationManager.getDestination(repoDestName);
                // The repository is fetched here so that an unreachable one is reported at
                // configuration time, not at the first call.
                if (repoDest != null) repoDest.getRepository(); // test if repository can be accessed
            } catch (JCoException ex) {
                switch (ex.getGroup()) {
                // Groups 102 and 135 are tolerated, and the destination is kept. Any other group
                // fails the update, with the destination name in the message.
                case 102:
                case 135:
                    break; // Ignore these 2 of the possible errors.
                default: // But propagate the others.
                    throw new JCoException(ex.getGroup(), ex.getKey(), "Server default repository destination " + repoDestName + " is invalid: " + ex.getMessage(), ex);
                }
            }
            // If getDestination() itself failed or returned null, there is no destination and the
            // update fails.
            if (repoDest == null)
                throw new JCoException(101, "Server default repository destination " + repoDestName + " is unavailable");
            setRepository(repoDest);
        }
        MappingRuleParser rulesParser = MappingRuleParser.parse(properties);
        if (rulesParser != null) {
            // Rules are applied in rule-number order. A later rule for the same system replaces
            // the earlier mapping.
            while (rulesParser.hasNextRule()) {
                rulesParser.nextRule();
                repoDestName = rulesParser.getCurrentDestination();
                try {
                    repoDest = JCoDestinationManager.getDestination(repoDestName);
                } catch (JCoException ex) {
                    throw new JCoException(ex.getGroup(), ex.getKey(), "Server repository destination " + repoDestName + " specified by mapping rule " + rulesParser.getCurrentRule() + " is invalid: " + ex.getMessage(), ex);
                }
                if (repoDest == null)
                    throw new JCoException(101, "Server repository destination " + repoDestName + " specified by mapping rule " + rulesParser.getCurrentRule() + " is unavailable");
                // Every system listed in the rule is mapped to the rule's destination.
                while (rulesParser.hasNextSystem())
                    setRepositoryMappingRule(rulesParser.nextSystem(), repoDest);
            }
        }
        if (oldProps != null)
            // If necessary restore original group key of the running server.
            properties.setProperty("jco.server.group_key", oldProps.getProperty("jco.server.group_key"));
    }

    /**
     * Sets a new server key.
     * @param key new server key
     */
    final void setServerKey(String key) {
        properties.setProperty("jco.server.group_key", key);
        // The middleware connection parameters are derived from the properties, so they are
        // rebuilt after the key changes.
        connParams = mwServerGroup.initialize(properties);
    }

    /**
     * Returns the server key.
     * @return server key.
     */
    public final String getServerKey() {
        return properties.getProperty("jco.server.group_key");
    }

    /**
     * Sets the server name for JCoServerFactory.
     * @param serverName
     */
    final void setServerName(String serverName) {
        this.name = serverName;
    }

    /**
     * Returns the server name for JCoServerFactory.
     * @return server name
     */
    public final String getServerName() {
        // Falls back to jco.server.name when no factory name was set, and caches the result.
        if (name == null) {
            name = properties.getProperty("jco.server.name");
        }
        return name;
    }

    /**
     * Returns the gateway host.
     * @return gateway host
     */
    public String getGatewayHost() {
        return properties.getProperty("jco.server.gwhost");
    }

    /**
     * Returns the gateway service.
     * @return gateway service
     */
    public String getGatewayService() {
        return properties.getProperty("jco.server.gwserv");
    }

    /**
     * Returns the own SNC name.
     * @return own SNC name
     */
    public String getMySncName() {
        return properties.getProperty("jco.server.snc_myname");
    }

    /**
     * Returns the program Id.
     * @return program Id
     */
    public String getProgramID() {
        return properties.getProperty("jco.server.progid");
    }

    /**
     * Returns the value of the property.
     * @param key
     * @return property value
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns the SAP Router String.
     *
     * @return SAP router host and port strings
     */
    public String getSAPRouterString() {
        return properties.getProperty("jco.server.saprouter");
    }

    /**
     * Returns the name of the SNC library used to create a secure
     * connection to the gateway.
     * @return SNC library name
     */
    public String getSncLibrary() {
        return properties.getProperty("jco.server.snc_lib");
    }

    /**
     * Returns the SNC mode boolean value.
     * @return snc mode
     */
    public boolean getSncMode() {
        // An absent value counts as "0". Any value other than "0" means enabled.
        return !properties.getProperty("jco.server.snc_mode", "0").equals("0");
    }

    /**
     * Returns the SNC quality of protection.
     * @return SNC Quality of protection
     */
    public int getSncQOP() {
        // Throws NumberFormatException when jco.server.snc_qop is absent or not an integer.
        return Integer.parseInt(properties.getProperty("jco.server.snc_qop"));
    }

    /**
     * Name of the repository destination for this server.
     * @return Name of the repository
     */
    public String getRepositoryDestination() {
        return properties.getProperty("jco.server.repository_destination");
    }

    /**
     * Returns the statically configured connection count, i.e. the
     * maximum number of stateless connections for this server instance.
     * @return connection count (=same value as configured via setConnectionCount()).
     */
    public int getConnectionCount() {
        return connectionCount;
    }

    /**
     * Returns the current number of connections for this server instance, i.e. the
     * current number of stateless connections for this server instance
     * @return current number of connections
     */
    public int getCurrentConnectionCount() {
        return connections.size();
    }

    /**
     * Returns the current number of server runnables for this server instance.
     * @return current number of server runnables
     */
    public int getCurrentServerRunnableCount() {
        return listeners.size();
    }

    /**
     * Returns the configured server runnable count, i.e. the connection count.
     * @return serve runnable count
     */
    public int getServeRunnableCount() {
        return getConnectionCount();
    }

    /**
     * Returns the maximum number of simultaneously used server runnables for this server instance.
     * @return max number of used server runnables
     */
    public int getMaxUsedServerRunnableCount() {
        return requestQueue.getMaxWorkingThreadsCount();
    }

    final JCoMiddleware.ServerGroup getMiddlewareInterface() {
        return mwServerGroup;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }


    /**
     * The server runnable (i.e.worker thread)
     * @param listener
     */
    void addListener(DefaultServerWorker listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                // First listener of this server: Add server to special list
                // in order to be able to release the JVM properly on shutdown.
                DefaultServerManager srvManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
                srvManager.addServer(this);
            }
            listeners.add(listener);
        }
    }

    /**
     * The server runnable (i.e.worker thread)
     * @param worker
     */
    void removeListener(DefaultServerWorker worker) {
        // remove from global listener list
        if (Trace.isOn(16))
            Trace.fireTrace(16, "[JCoAPI] JCoServer.removeListener() in " + Thread.currentThread().getName());
        synchronized (listeners) {
            listeners.remove(worker);
        }
        // The worker is destroyed outside the lock.
        worker.destroy();
    }

    /**
     * Removes the given connection from the list of connections.
     *
     * @param conn the server connection to remove.
     */
    void removeConnection(ServerConnection conn) {
        synchronized (connections) {
            connections.remove(conn);
        }
    }

    /**
     * Destroys the server and releases internal JCoServer resources.
     */
    void destroy() {
        if (Trace.isOn(4))
            Trace.fireTrace(4, "[JCoAPI] JCoServer.destroy() server [" + getServerKey() + ']');
        // Release is refused while any worker is still registered.
        synchronized (listeners) {
            if (listeners.size() > 0)
                throw new JCoRuntimeException(136, "JCoServer [" + getServerKey() + "] can only be released if all its workers are stopped [" + listeners.size() + " are still running]");
        }
        synchronized (requestQueue) {
            if (requestQueue.size() > 0) {
                if (Trace.isOn(4))
                    Trace.fireTrace(4, "[JCoAPI] JCoServer [" + getServerKey() + "] discards " + requestQueue.size() + " partially received request(s) which will not be dispatched and processed anymore");
                // Queued requests are dropped, and a note is written to each connection's trace.
                do {
                    ServerConnection conn = requestQueue.remove(0);
                    Trc.generalInfo(conn.rfcHandle,
                            "Server connection is closed by JCo without further notice" + JCoRuntime.CRLF +
                                    "    Reason: JCoServer [" + getServerKey() + "] is currently stopping and partially received incoming requests cannot be dispatched and processed anymore");
                } while (requestQueue.size() > 0);
            }
            // Any thread still waiting in getRequest() is woken.
            requestQueue.notifyAll();
        }
        synchronized (connections) {
            // All connections are closed, last first. Disconnect failures go to the exception
            // listeners.
            while (!connections.isEmpty())
                closeConnection(connections.remove(connections.size()-1));
        }
    }

    /**
     * Marks the server as "deleted".
     */
    void markDeleted() {
        configurationState = ConfigurationState.DELETED;
    }

    /**
     * Marks the server as "changed".
     */
    void markChanged() {
        configurationState = ConfigurationState.CHANGED;
    }

    /**
     * Returns <code>true</code> if the server configuration is neither changed nor removed.
     *
     * @return true if the server configuration is valid.
     */
    public boolean isValid() {
        return configurationState == ConfigurationState.VALID;
    }

    private void setState(JCoServerState newState) {
            // Unchanged states notify no one. Listeners run on the calling thread, which in
            // start() and stop() still holds the requestQueue monitor.
            if (state == newState) return;
            JCoServerState oldState = state;
            state = newState;
            fireServerStateChangeOccurred(oldState, newState);
    }

    /**
     * The in-flight count is guarded by the requestQueue monitor, the same lock
     * adjustConnectionCount() reads it under.
     */
    void increaseRequestsInProcess() {
        synchronized (requestQueue) {
            currentRequestsInProcess++;
        }
    }

    void decreaseRequestsInProcess() {
        synchronized (requestQueue) {
            currentRequestsInProcess--;
        }
    }

    /**
     * Adds a server error listener.
     *
     * @param listener the listener
     */
    public void addServerErrorListener(JCoServerErrorListener listener) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.add(listener);
        }
    }

    /**
     * Adds a server exception listener.
     *
     * @param listener the listener
     */
    public void addServerExceptionListener(JCoServerExceptionListener listener) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.add(listener);
        }
    }

    /**
     * Adds a server state changed listener.
     *
     * @param listener the listener
     */
    public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.add(listener);
        }
    }

    /**
     * Removes a server error listener.
     *
     * @param listener the listener
     */
    public void removeServerErrorListener(JCoServerErrorListener listener) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.remove(listener);
        }
    }

    /**
     * Removes a server exception listener.
     *
     * @param listener the listener
     */
    public void removeServerExceptionListener(JCoServerExceptionListener listener) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.remove(listener);
        }
    }

    /**
     * Removes a server state changed listener.
     *
     * @param listener the listener
     */
    public void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.remove(listener);
        }
    }


    /**
     * Checks if the JCoServer is configured successfully.
     *
     * @exception JCoException if an error occurs
     */
    public void check() throws JCoException {
        serverManager.getNumServerConnections(properties);
    }

    /**
     * Static configuration is checked before anything is applied. In JTS only connection_count is
     * touched, set to 1. Outside JTS the gateway host, service and program ID must be non-blank.
     */
    static void checkProperties(Properties serverProperties) throws JCoException {

        if (Environment.inJTS()) {  // if in JTS
            serverProperties.setProperty("jco.server.connection_count", "1");
        } else {
            String value = serverProperties.getProperty("jco.server.gwhost");
            if (value==null || value.trim().length()==0)  // if not in JTS
                throw new JCoException(101,
                        "gateway host (jco.server.gwhost) is " + ((value == null) ? "null" : "empty"));

            value = serverProperties.getProperty("jco.server.gwserv");
            if (value==null || value.trim().length()==0)
                throw new JCoException(101,
                        "gateway service (jco.server.gwserv) is " + ((value == null) ? "null" : "empty"));

            value = serverProperties.getProperty("jco.server.progid");
            if (value==null || value.trim().length()==0)
                throw new JCoException(101,
                        "program ID (jco.server.progid) is " + ((value == null) ? "null" : "empty"));

            value = serverProperties.getProperty("jco.server.snc_mode");
            // The QOP is checked only when snc_mode is exactly "1" and a QOP is given. It must
            // then be 1 to 9.
            if ("1".equals(value)) {
                value = serverProperties.getProperty("jco.server.snc_qop");
                if (value != null) {
                    int qop = 0;
                    try {
                        qop = Integer.parseInt(value);
                    } catch (NumberFormatException nfe) {
                        throw new JCoException(101,
                                "SNC QOP (jco.server.snc_qop) is not an integer [" + value + ']');
                    }
                    if (qop < 1 || qop > 9)
                        throw new JCoException(101,
                                "SNC QOP (jco.server.snc_qop) " + qop + " is not in the valid range [1..9]");
                }
            }

            value = serverProperties.getProperty("jco.server.connection_count");
            if (value!=null) {
                int count = -1;
                try {
                    count = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    throw new JCoException(101,
                            "connection count (jco.server.connection_count) is not an integer [" + value + ']');
                }
                if (count < 1 || count > 100) {
                    throw new JCoException(101,
                            "connection count (jco.server.connection_count) " + count + " is not in the valid range [1..100]; recommended value is 2");
                }
            }
            value = serverProperties.getProperty("jco.server.max_startup_delay");
            if (value!=null) {
                int maxDelay = -1;
                try {
                    maxDelay = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    throw new JCoException(101,
                            "maximum startup delay (jco.server.max_startup_delay) is not an integer [" + value + ']');
                }
                // 0 is accepted.
                if (maxDelay < 0) {
                    throw new JCoException(101,
                            "maximum startup delay (jco.server.max_startup_delay) must not be negative [" + maxDelay + ']');
                }
            }
        }
    }

    /**
     * Check for some necessary JCoServer configuration properties.
     *
     * @throws JCoRuntimeException in case of wrong configuration.
     */
    protected void checkRuntimeConfiguration() throws JCoRuntimeException {
        // firstError stays true until a message is appended and drives the comma separators. All
        // problems go into one exception, e.g. "Unable to start the server due to wrong
        // configuration: call handler factory is null, repository is not defined".
        boolean firstError = true;
        StringBuilder error = new StringBuilder();
        if (this.callHandlerFactory == null) {
            error.append("call handler factory is null");
            firstError = false;
        } else {
            // The factory must implement exactly one of the two factory interfaces.
            if ( !(this.callHandlerFactory instanceof JCoServerFunctionHandlerFactory) &&
                 !(this.callHandlerFactory instanceof JCoServerRequestHandlerFactory)) {
                error.append("not supported type of call handler factory: ")
                     .append(this.callHandlerFactory.getClass().getName())
                     .append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
                firstError = false;
            }
            else if (    this.callHandlerFactory instanceof JCoServerFunctionHandlerFactory &&
                         this.callHandlerFactory instanceof JCoServerRequestHandlerFactory) {
                error.append("not supported type of call handler factory: ")
                     .append(this.callHandlerFactory.getClass().getName())
                     .append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");
                firstError = false;
            }
        }
        if (this.jcoRepositoryBox == null) {
            if (!firstError) error.append(", ");
            else firstError = false;
            error.append("repository is not defined");
        }
        // 0 here means setConnectionCount() has never been called, because it rejects values below
        // 1.
        if (this.connectionCount<1 || this.connectionCount>100) {
            if (!firstError) error.append(", ");
            else firstError = false;
            error.append("connection count [").append(connectionCount).append("]")
            .append(" is invalid (allowed range is [1..100])");
        }

        if (!firstError) {
            error.insert(0, "Unable to start the server due to wrong configuration: ");
            // The trace prefix is inserted after the exception text is built, so the exception
            // does not carry it.
            JCoRuntimeException jre = new JCoRuntimeException(101, error.toString());
            if (Trace.isOn(4)) {
                error.insert(0, "[JCoAPI] ");
                Trace.fireTrace(4, error.toString());
            }
            throw jre;
        }
    }

    /**
     * Starts the server.
     */
    public void start() {
        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.start() for server configuration " + name +
                    " with key [" + this.getServerKey() + "] and connection count " + connectionCount);
        }
        // A server whose configuration was changed or removed in the factory cannot be started.
        // The caller has to fetch a new instance.
        if (this.configurationState != ConfigurationState.VALID) {
            String msg = new StringBuilder(150)
                .append("Server configuration ").append(name)
                .append(" was ").append(this.configurationState == ConfigurationState.CHANGED ? "changed. Please get an updated instance of the server from the JCoServerFactory." : "removed. Please check your configuration.")
                .toString();
            if (Trace.isOn(4, true))
                Trace.fireTrace(4, "[JCoAPI] " + msg);
            throw new JCoRuntimeException(181, msg);
        }
        // The requestQueue monitor serializes start and stop and keeps the state check and the
        // transition together.
        synchronized (this.getRequestQueue()) {
            if (state != JCoServerState.STOPPED)
                throw new JCoRuntimeException(136, "JCoServer " + name + " is currently running. Current server state is " + state.toString());
            checkRuntimeConfiguration();

            // only for NON-JTS case, check the server group
            if (!Environment.inJTS()) {
                String serverKey = DefaultServerManager.computeGroupKey(properties);
                // Outside JTS only one running server is allowed per group key.
                if (serverManager.isAvailable(serverKey))
                    throw new JCoRuntimeException(106, "A JCoServer with the same configuration [" + serverKey + "] is already running");
            }
            // STARTED must be set before workers are started, because start(int) starts none while
            // the state is STOPPED.
            setState(JCoServerState.STARTED);

            // Start the minimum number of workers only.
            // Workers beyond the minimum worker count will be started dynamically on demand.
            start(minWorkerCount);
        }
    }

    /**
     * Start up to the given amount of worker threads.
     *
     * @param count Number of worker threads to start.
     */
    private void start(int count) {
        synchronized (this.getRequestQueue()) {
            // The loop ends early if the server began stopping in the meantime.
            for (int i=0; i<count && state!=JCoServerState.STOPPING && state!=JCoServerState.STOPPED; i++) {
                DefaultServerWorker worker = createServerWorkerInstance();
                worker.stopping = false;
                // The worker is counted before its thread starts, and the count is undone if the
                // starter throws.
                currentWorkerCount++;
                addListener(worker);
                try {
                    // A failing starter is reported to the listeners but does not end the loop, so
                    // the next worker is still tried.
                    this.runnableStarter.start(worker);
                } catch (Exception ex) {
                    currentWorkerCount--;
                    removeListener(worker);
                    fireServerExceptionOccurred(null, null, ex);
                } catch (Error e) {
                    currentWorkerCount--;
                    removeListener(worker);
                    fireServerErrorOccurred(null, null, e);
                }
            }
        }
    }

    /**
     * Stops the server.
     */
    public void stop() {
        if (Trace.isOn(4))
            Trace.fireTrace(4, "[JCoAPI] JCoServer.stop() on [" + getServerKey() + ']');
        synchronized (this.getRequestQueue()) {
            if (state == JCoServerState.STOPPED)
                throw new JCoRuntimeException(136, "JCoServer " + name + " is already stopped or was not started yet");
            if (state == JCoServerState.STOPPING)
                throw new JCoRuntimeException(136, "JCoServer " + name + " is already stopping");
            synchronized (listeners) {
                // All remaining workers are marked to stop, and only then does the state become
                // STOPPING. STOPPED follows later in releaseAndSetToStopped().
                stop(currentWorkerCount);
            }
            setState(JCoServerState.STOPPING);
        }
    }

    /**
     * Stops up to the given amount of worker threads.
     *
     * @param count Number of worker threads to stop.
     */
    private void stop(int count) {
        synchronized (this.getRequestQueue()) {
            synchronized (listeners) {
                // Workers are marked from the end of the list. Those already stopping are skipped,
                // so repeated calls never count the same worker twice.
                int idx = listeners.size();
                while (--idx>=0 && count>0) {
                    DefaultServerWorker worker = listeners.get(idx);
                    if (! worker.stopping) {
                        worker.stopping = true;
                        count--;
                        currentWorkerCount--;
                    }
                }
            }
            // This wakes every thread waiting in getRequest(). Each returns null and can then act
            // on the new state.
            getRequestQueue().notifyAll();
        }
    }

    /**
     * Sets the maximum number of stateless connections for this server instance.
     * Set this value to be greater or equals 1 and less or equals 100.
     * Recommended value is 2.
     * <br/>
     * Unless configured otherwise by the properties, the connection count set here
     * is also used as maximum and minimum worker thread count
     * (see {@link #setMinWorkerCount(int)} and {@link #setWorkerCount(int)}).
     *
     * @param count The new maximum number of stateless connections.
     */
    public void setConnectionCount(int count) {

        // connectionCount stays at 0 until a value in 1..100 is accepted here.
        if (count<1 || count>100) {
            throw new JCoRuntimeException(131, "connection count argument value " + count + " is not in the valid range [1..100]; recommended value is 2");
        }
        if (Trace.isOn(8))
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setConnectionCount(").append(count).append(')').toString());

        connectionCount = count;

        // Worker counts default to the connection count unless the properties give them. Example:
        // count 5 with no worker properties gives max 5 and min 5. With
        // jco.server.worker_thread_count=10 both become 10.
        int workerCount = connectionCount;
        String workerCountValue = properties.getProperty("jco.server.worker_thread_count");
        if (workerCountValue != null) {
            workerCount = Integer.parseInt(workerCountValue);
            // The maximum is set first because setMinWorkerCount() checks against it.
            this.setWorkerCount(workerCount);
        } else {
            if (workerCount > 0) {
                this.setWorkerCount(workerCount);
            }
        }

        int workerCountMin = workerCount;
        String minWworkerCountValue = properties.getProperty("jco.server.worker_thread_min_count");
        if (minWworkerCountValue != null) {
            workerCountMin = Integer.parseInt(minWworkerCountValue);
            // An explicit minimum above the maximum throws.
            this.setMinWorkerCount(workerCountMin);
        } else {
            if (workerCountMin > workerCount) {
                workerCountMin = workerCount;
            }
            if (workerCountMin > 0) {
                this.setMinWorkerCount(workerCountMin);
            }
        }
    }

    /**
     * Sets the maximum number of worker threads for this server.
     * The default value will be {@link #getConnectionCount()}. Use 
     * {@link #setConnectionCount(int)} to adjust the number of 
     * stateless connections.
     */
    public void setWorkerCount(int workerCount) {
        if (workerCount<1 || workerCount> 100) {
            throw new JCoRuntimeException(131, "worker thread count argument value " + workerCount + " is not in the valid range [1..100]");
        }
        if (Trace.isOn(8))
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setWorkerCount(").append(workerCount).append(')').toString());

        maxWorkerCount = workerCount;
        // Lowering the maximum pulls the minimum down with it, so min <= max always holds.
        if (minWorkerCount > maxWorkerCount) {
            minWorkerCount = maxWorkerCount;
        }
    }

    /**
     * Sets the minimum number of worker threads for this server.<br/>
     * The default value will be {@link #getConnectionCount()}.<br/> 
     * Use {@link #setConnectionCount(int)} to adjust the number of 
     * stateless connections.
     */
    public void setMinWorkerCount(int minimumWorkerCount) {
        // The valid range depends on the current maximum, so set the maximum first.
        if (minimumWorkerCount<1 || minimumWorkerCount>maxWorkerCount) {
            throw new JCoRuntimeException(131, "minimum worker thread count argument value " + minimumWorkerCount + " is not in the valid range between 1 and the maximum worker thread count [1.." + maxWorkerCount + ']');
        }
        if (Trace.isOn(8))
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMinWorkerCount(").append(minimumWorkerCount).append(')').toString());

        minWorkerCount = minimumWorkerCount;
    }

    /**
     * Releases the server. This implementation only traces the call.
     */
    public void release() {
        if (Trace.isOn(4))
            Trace.fireTrace(4, "[JCoAPI] JCoServer.release() on [" + getServerKey() + ']');
    }


    /**
     * Returns the actual number of stateless connections for this server instance.
     * @return initialized number of stateless connections (=same value as configured via setConnectionCount()).
     */
    public int getActualConnectionCount() {
        return connectionCount;
    }

    Properties getProperties() {
        return properties;
    }

    /**
     * Returns a boolean value indicating whether the tracing is enabled
     * for this server instance.
     *
     * @return "true" if tracing is enabled.
     */
    public boolean getTrace() {
        String value = properties.getProperty("jco.server.trace");
        return (value!=null && value.equals("1"));
    }

    /**
     * Switches the tracing on ("true") or off ("false") for this
     * server instance.
     *
     * @param trace "true" to switch tracing on.
     */
    public void setTrace(boolean trace) {
        if (Trace.isOn(16))
            Trace.fireTrace(16, "[JCoAPI] JCoServer.setTrace(" + trace + "), current trace = " + this.getTrace());
        if (this.getTrace() == trace)
            return;
        properties.setProperty("jco.server.trace", (trace)?"1":"0");
        // Tracing is part of the connection parameters, so they are rebuilt. Nothing happens when
        // the value is unchanged.
        connParams = mwServerGroup.initialize(properties);
    }

    private int getMaxStartupDelay() {
        // -255 means no maximum has been configured, so the middleware supplies it.
        if (maxStartupDelay == -255)
            return middleware.getMaxStartupDelay();
        else
            return maxStartupDelay;
    }

    void dispatch(ServerConnection conn) {
        // A duplicate is only traced at level 16. The connection is queued in any case.
        if (Trace.isOn(16) && requestQueue.contains(conn)) {
            Trace.fireTrace(16, new StringBuilder(150)
                .append("[JCoAPI] <ERROR> Connection with ").append(conn.getConnectionId())
                .append(" and convID ").append(conn.getConversationID())
                .append(" gotten from dispatcher to be added in the queue has been already added previously!")
                .toString());
        }
        requestQueue.addRequest(conn);
    }

    private int computeConnectionDelta() {
        synchronized(connections) {
            int stateful = 0;
            Iterator<ServerConnection> it = connections.iterator();
            while(it.hasNext()) {
                if(it.next().getSessionId() != null) {
                    ++stateful;
                }
            }
            // Only stateless connections count toward connectionCount. Connections holding a
            // session are left out. Example: connectionCount 2 and 3 connections, 1 of them with a
            // session, give 2 - (3 - 1) = 0, so nothing is opened or closed. A positive delta
            // opens connections and a negative one closes them.
            int delta = (connectionCount - (connections.size() - stateful));
            return delta;
        }
    }

    void adjustConnectionCount() {

        // A stopping server opens no connections. It only checks whether all workers are gone so
        // the stop can complete.
        if (state == JCoServerState.STOPPING) {
            releaseAndSetToStopped();
            return;
        }

        long now = System.currentTimeMillis();

        // Register attempts are throttled. After a communication failure no connection is opened
        // until startupDelay seconds have passed since the last attempt. With startupDelay 0 every
        // cycle may register. Example: startupDelay 4 and a last attempt at time T allow the next
        // attempt only after T + 4000 ms.
        if (now > (lastRegisterTime + (startupDelay*1000))) {
            try {
                // Check if 'delta' is > 0 then the starting of new gw connections is required
                // or 'delta' is < 0 then stopping of gw connections is required
                // or 'delta' == 0 then nothing have to be done
                int delta = computeConnectionDelta();

                // The attempt time is recorded before opening, so the delay counts from the start
                // of this cycle's attempt.
                lastRegisterTime = now;
                if(delta > 0) {
                    openConnections(delta);
                } else if(delta < 0) {
                    closeConnections(-delta);
                }
            } catch(Exception ex) {
                if(Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] exception in adjustConnectionCount", ex);
            }
        }

        synchronized (requestQueue) {
            // One worker beyond the requests in flight is kept as a spare, hence the +1. Example:
            // 3 requests in process and 3 workers give 1, so one more worker is started if the
            // maximum allows. 0 in process and 5 workers give -4, a surplus.
            int niceToHave = currentRequestsInProcess - currentWorkerCount + 1;
            if (niceToHave > 0) {
                // Too less workers: Try to increase, but only up to the maximum worker count.
                int couldBeStarted = maxWorkerCount - currentWorkerCount;
                // No more workers are started than the maximum permits. Example: maxWorkerCount 4,
                // 3 workers and niceToHave 2 give couldBeStarted 1, so only one worker is started.
                if (couldBeStarted > niceToHave)
                    start(niceToHave);
                else
                    start(couldBeStarted);
            } else if (niceToHave < 0) {
                // Too much workers: Try to decrease, but only down to the minimum worker count.
                if (currentWorkerCount + niceToHave < minWorkerCount) {
                    // Shrinking by the whole surplus would go below the minimum, so only the
                    // workers above minWorkerCount are stopped. Example: 5 workers, niceToHave -4
                    // and minimum 2 give stop(3), leaving 2.
                    if (currentWorkerCount > minWorkerCount) {
                        stop(currentWorkerCount - minWorkerCount);
                    }
                } else {
                    // Here the surplus leaves at least minWorkerCount workers, so every worker
                    // beyond the one spare is marked to stop.
                    stop(-niceToHave);
                }
            }
        }
    }

    void releaseAndSetToStopped() {
        // Locks are taken in the order requestQueue, then listeners, as in stop(), stop(int) and
        // start(int). Keep this order everywhere.
        synchronized (requestQueue) {
            synchronized (listeners) {
                // STOPPED is reached only after every worker has removed itself from listeners.
                // Until then the server stays STOPPING, and each call here checks again.
                if (listeners.size() == 0) {
                    // no more listener, disconnect
                    serverManager.releaseServer(this);
                    setState(JCoServerState.STOPPED);
                }
            }
        }
    }

    private void openConnections(int count) {
        for (int i=0; i<count; i++) {
            // open a (new) connection
            ServerConnection conn = openConnection();
            // Without a back-off, the remaining opens are still tried in this cycle. With an
            // active back-off they are left to a later cycle.
            if (conn.isValid()) {
                synchronized (connections) {
                    // The throughput is attached under the same lock that setThroughput() uses, so
                    // a concurrent change reaches the new connection as well.
                    conn.setThroughput(throughput);
                    connections.add(conn);
                }
                // successfully connected
                if ((state == JCoServerState.STARTED) || (state == JCoServerState.DEAD))
                    setState(JCoServerState.ALIVE);
            } else {
                // no success. If 'startupDelay' > 0, then don't call open again in this cycle.
                // 'startupDelay' will be > 0 in case of communication errors
                if (startupDelay > 0) break;
            }
        }
    }

    private void closeConnections(int count) {
        for (int i=0; i<count; ) {
            boolean removed = false;
            // connections is locked first, and the requestQueue monitor is taken inside it through
            // indexOf(). No path may take them in the reverse order.
            synchronized (connections) {
                for (Iterator<ServerConnection> it = connections.iterator(); it.hasNext(); ) {
                    ServerConnection conn = it.next();
                    // A connection is closed only if its state has the 4 flag clear, it holds no
                    // session and it is not queued for a worker.
                    if  (     (conn.state & 4) == 0
                         &&   conn.getSessionId() == null
                         &&   requestQueue.indexOf(conn) == -1) {
                        // Should be physically closed in this cycle, because it's in
                        // 'connections' and not in 'requestQueue'
                        it.remove();
                        removed = true;
                        closeConnection(conn);
                        // Each pass closes at most one connection. The next pass starts a fresh
                        // iteration from the front.
                        break; // break the inner loop (i.e. the connections loop)
                    }
                }
            }
            if (removed) {
                i++;
            } else {
                if(Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Server group: cannot find free handle to disconnect");
                // If no connection can be closed, fewer than count are closed now. The next cycle
                // computes the delta again.
                break; // break the outer loop (i.e. the 'for' loop)
            }
        }
    }

    private void closeConnection(ServerConnection conn) {
        try {
            conn.disconnect();
        } catch (Exception ex) {
            fireServerExceptionOccurred(null, conn, ex);
        }
    }

    private ServerConnection openConnection() {
        String lastErrorMsg= null;
        ServerConnection conn = null;
        try {
            conn = new ServerConnection(this);
            // 'ServerConnection.accept()' throw an exception in case of some error
            conn.accept();
            // Any earlier back-off is cleared once accept succeeds.
            startupDelay = 0; // means no important error till now
        } catch (JCoException ex) {
            switch (ex.getGroup()) {
            case 101: {
                String message = "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF
                        + "This is caused by an erroneous server configuration. The server will be stopped."
                        + JCoRuntime.CRLF + ex.getMessage();
                if (Trace.isOn(2))
                    Trace.fireTrace(1, "[JCoAPI] " + message);
                // A configuration error is not retried. One worker is marked to stop, the
                // listeners are told, and the server moves to STOPPING.
                stop(1);
                ex = new JCoException(ex.getGroup(), ex.getKey(), message);
                fireServerExceptionOccurred(null, conn, ex);
                if ((state != JCoServerState.STOPPED) && (state != JCoServerState.STOPPING))
                    setState(JCoServerState.STOPPING);
                break;
            }
            case 129: {
                // Communication problems, set the timer if doubling
                synchronized (connections) {
                    // The delay doubles with each communication failure, starting at 1 second and
                    // capped by the maximum. Example with a maximum of 60: 1, 2, 4, 8, 16, 32, 60,
                    // 60 seconds. A successful accept sets it back to 0. With a maximum of 0 no
                    // delay is ever applied.
                    startupDelay = (startupDelay==0) ? 1 : startupDelay*2;
                    // The -255 sentinel is resolved to the middleware default here, and the result
                    // is stored back in maxStartupDelay.
                    maxStartupDelay = getMaxStartupDelay();
                    if (startupDelay > maxStartupDelay)
                        startupDelay = maxStartupDelay;
                }
                // And raise the error
                ex = new JCoException(ex.getGroup(), ex.getKey(),
                        "Server startup failed at " + new Date() + "."
                      + JCoRuntime.CRLF
                      + "This is caused by either "
                      + "a) an erroneous server configuration, b) the backend system has been shutdown, or c) network problems."
                      + ((startupDelay > 0) ? " The next startup attempt will be done in " + startupDelay + ((startupDelay==1) ? " second." : " seconds.") : "")
                      + JCoRuntime.CRLF
                      + ex.getMessage(), ex);
                fireServerExceptionOccurred(null, conn, ex);
                // Only a running server becomes DEAD. A later successful open in openConnections()
                // turns STARTED or DEAD into ALIVE.
                if ((state == JCoServerState.STARTED) || (state == JCoServerState.ALIVE))
                    setState(JCoServerState.DEAD);  // State means, the 'register' didn't work as desired
                break;
            }
            default: {
                // Other failures do not delay the next attempt.
                startupDelay = 0;
                fireServerExceptionOccurred(null, conn, ex);
            }
            }
            lastErrorMsg = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
        } catch(Exception ex) {
            startupDelay = 0;
            fireServerExceptionOccurred(null, conn, ex);
            lastErrorMsg = ex.toString();
        } catch(Error err) {
            startupDelay = 0;
            fireServerErrorOccurred(null, conn, err);
            lastErrorMsg = err.toString();
        } finally {
            if (lastErrorMsg != null && Trace.isOn(2))
                Trace.fireTrace(2, "[JCoApi] JCoServer open connection failed: "+lastErrorMsg);
        }
        // The connection is returned even when accept failed. Callers decide by isValid().
        return conn;
    }


    final void processQueuedRequests() {
        requestQueue.processQueuedRequest();
    }

    boolean isAlive() {
        synchronized (connections) {
            // Alive means at least one connection is open, stateful ones included.
            return connections.size() > 0;
        }
    }

    /**
     * Returns the current server state.
     *
     * @return The server state, which should be one of
     *         <code>JCoServerState.STOPPED</code>,
     *         <code>JCoServerState.STARTED</code>,
     *         <code>JCoServerState.DEAD</code>,
     *         <code>JCoServerState.ALIVE</code> or
     *         <code>JCoServerState.STOPPING</code>
     * @see com.sap.conn.jco.server.JCoServerState
     */
    public JCoServerState getState() {
        return state;
    }

    /**
     * Returns all monitored data elements.
     */
    void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
        ServerConnection[] conns;
        synchronized (connections) {
            // Connections are copied under the lock, and monitoring data is gathered outside it.
            conns = new ServerConnection[connections.size()];
            conns = connections.toArray(conns);
        }
        for (int i=0; i<conns.length; i++) monitoredData.add(conns[i].getMonitoredData());
    }

    /**
     * Returns the JCoServerMonitor interface to provide monitoring capabilities
     */
    public JCoServerMonitor getMonitor() {
        // The monitor is created once, on first request.
        if (monitor == null)
            synchronized (this) { if (monitor == null) monitor = new ServerMonitor(); }
        return monitor;
    }

    /**
     * The JCoServerMonitor implementation
     */
    final class ServerMonitor implements JCoServerMonitor {
        ServerMonitor() {}
        public String getServerName() {return DefaultServer.this.getServerName();}
        public int getStatelessConnectionCount() {return DefaultServer.this.getConnectionCount();}
        public int getCurrentConnectionCount() {return DefaultServer.this.getCurrentConnectionCount();}
        public int getUsedServerThreadCount() {return DefaultServer.this.getRequestQueue().getUsedThreadCount();}
        public int getServerThreadCount() {return DefaultServer.this.getServeRunnableCount();}
        public int getCurrentServerThreadCount() {return DefaultServer.this.getCurrentServerRunnableCount();}
        public int getMaximumUsedServerThreadCount() {return DefaultServer.this.getMaxUsedServerRunnableCount();}
        public List<? extends JCoConnectionData> getConnectionsData() {
            List<MonitoredConnectionData> monitoredData = new ArrayList<>();
            DefaultServer.this.getMonitoredData(monitoredData);
            return monitoredData;
        }
        public JCoServerState getState() {return DefaultServer.this.getState();}
    }

    /**
     * Implements a queue for RFC server connections that shall be processed by worker threads.
     */
    class RequestQueue {
        /**
         * usedThreadCount counts requests handed out by getRequest() and not yet returned through
         * requestFinished(). maxUsedThreadCount is its peak.
         */
        private int maxUsedThreadCount = 0;
        private int usedThreadCount = 0;
        private List<ServerConnection> queue = new LinkedList<>(); // list of requests

        int getMaxWorkingThreadsCount() {
            return maxUsedThreadCount;
        }

        boolean contains(ServerConnection conn) {
            synchronized (this) {
                return queue.contains(conn);
            }
        }

        void addRequest(ServerConnection connRequest) {
            synchronized (this) {
                queue.add(connRequest);
                // Each added request wakes one waiting worker.
                notify();
            }
        }

        void processQueuedRequest() {
            synchronized (this) {
                int numRequests = queue.size();
                // One notify per queued request wakes as many waiting workers as there are
                // requests. An empty queue wakes nobody.
                for (int i = 0; i < numRequests; i++)
                    notify();
            }
        }

        ServerConnection getRequest() {
            synchronized (this) {
                // The oldest request is handed out first.
                if (queue.size() > 0) {
                    ServerConnection connRequestHandle = queue.remove(0);
                    usedThreadCount++;
                    if (usedThreadCount > maxUsedThreadCount)
                        maxUsedThreadCount = usedThreadCount;
                    return connRequestHandle;
                } else {
                    try {
                        // Returns null after being woken, even if a request arrived meanwhile, so
                        // callers must call again. An interrupt also just yields null.
                        wait();
                    } catch (InterruptedException e) {
                    }
                    return null;
                }
            }
        }

        ServerConnection remove(int i) {
            synchronized (this) {
                return queue.remove(i);
            }
        }

        int indexOf(ServerConnection conn) {
            synchronized (this) {
                return queue.indexOf(conn);
            }
        }

        int size() {
            return queue.size();
        }

        /**
         * Call once after each non-null getRequest(), or the used and peak counts drift.
         */
        void requestFinished() {
            synchronized (this) {
                usedThreadCount--;
            }
        }

        int getUsedThreadCount() {
            return usedThreadCount;
        }
    }

    /**
     * Called if an exception occurs while processing an incoming connection on this server.
     *
     * @param worker The server worker in which context the exception occurred (may be <code>null</code>)
     * @param conn The connection on which the error happened (may be <code>null</code>)
     * @param exception The encountered exception.
     */
    protected void fireServerExceptionOccurred(DefaultServerWorker worker, ServerConnection conn, Exception exception) {
        // The size is checked without the lock as a quick exit. The list is then walked under its
        // lock.
        if (serverExceptionListeners.size() > 0) {
            synchronized (serverExceptionListeners) {
                String connID = null;
                JCoServerContext context = null;
                // A cleared worker context throws IllegalStateException. The event is still
                // delivered, with a null context.
                try {
                    connID = (conn != null) ? conn.getConnectionId() : "[GENERAL]";
                    context = (worker != null) ? worker.getContext() : null;
                } catch (IllegalStateException e) {
                    // Ignore this one, the context is already cleared.
                } catch (Throwable th) {
                    Trace.fireTraceCritical("Error in JCoServer.fireServerExceptionOccurred()", th);
                }

                JCoServerExceptionListener listener = null;
                for (int i=0; i<serverExceptionListeners.size(); i++) {
                    listener = serverExceptionListeners.get(i);
                    // A failing listener is traced and does not stop the others from being
                    // notified.
                    try {
                         listener.serverExceptionOccurred(this, connID, context, exception);
                    } catch (Throwable th) {
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverExceptionOccurred()", th);
                    }
                }
            }
        }
    }

    /**
     * Called if an error occurs while processing an incoming connection on this server.
     *
     * @param worker The server worker in which context the error occurred (may be <code>null</code>)
     * @param conn The connection on which the error happened (may be <code>null</code>)
     * @param error The encountered error.
     */
    protected void fireServerErrorOccurred(DefaultServerWorker worker, ServerConnection conn, Error error) {
        if (serverErrorListeners.size() > 0) {
            synchronized (serverErrorListeners) {
                String connID = (conn != null) ? conn.getConnectionId() : "[GENERAL]";
                JCoServerErrorListener listener = null;
                for (int i=0; i<serverErrorListeners.size(); i++) {
                    listener = serverErrorListeners.get(i);
                    try {
                        listener.serverErrorOccurred(this, connID, (worker != null) ? worker.getContext() : null, error);
                    } catch (Throwable th) {
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverErrorOccurred()", th);
                    }
                }
            }
        }
    }

    /**
     * Notifies all <code>JCoServerStateChangedListener</code>'s on occurred state changes.
     *
     * @param oldState old production server state
     * @param newState new production server state
     */
    protected void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState) {
        // Nothing thrown here reaches the caller of setState().
        try {
            if (serverStateChangedListeners.size() > 0) {
                synchronized (serverStateChangedListeners) {
                    JCoServerStateChangedListener listener = null;
                    for (int i=0; i<serverStateChangedListeners.size(); i++) {
                        listener = serverStateChangedListeners.get(i);
                        try {
                            listener.serverStateChangeOccurred(this, oldState, newState);
                        } catch (Throwable th) {
                            Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverStateChangeOccurred()", th);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Trace.fireTraceCritical("Error in JCoServer.fireServerStateChangeOccurred()", th);
        }
    }

    /**
     * Creates the server worker. For the JCoServer the server worker 
     * is based on the class <code>DefaultServerWorker</code>, however this can be overwritten in
     * a derived server class by this method.
     * This is a method for use by expert developers only!
     *
     * @return the server worker
     */
    protected DefaultServerWorker createServerWorkerInstance() {
        return new DefaultServerWorker(this);
    }

    // -----------------------------------------------------------------------------------
    // conditionally needed setter methods
    // -----------------------------------------------------------------------------------

    /**
     * Returns the call handler factory.
     *
     * @return The handler factory.
     */
    public JCoServerCallHandlerFactory getCallHandlerFactory() {
        return this.callHandlerFactory;
    }

    /**
     * @return thread starter
     */
    public JCoServerThreadStarter getServerThreadStarter() {
        return this.runnableStarter;
    }

    /**
     * @return security handler
     */
    public JCoServerSecurityHandler getSecurityHandler() {
        return this.securityHandler;
    }

    /**
     * Sets the function call handler.
     *
     * @param aCallHandlerFactory The new handler factory.
     */
    public void setCallHandlerFactory(JCoServerCallHandlerFactory aCallHandlerFactory) {
        this.callHandlerFactory = aCallHandlerFactory;
    }


   /**
     * This is a method for use by expert developers only!
     * <br/>
     * Sets the default repository of this server, which is retrieved via the given destination.
     * Passing <code>null</code> removes the default repository.
     *
     * @param destination the destination providing the default repository.
     *
     * @see #setRepository(JCoRepository)
     * @see #setRepository(String, String, JCoDestination)
     */
    public void setRepository(JCoDestination destination) {
        // The box is created on first use. Later calls replace the default in place and keep the
        // mappings.
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new JCoRepositoryMapBox(destination);
        else
            jcoRepositoryBox.setRepository(destination);
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Sets the default repository of this server.
     * Passing <code>null</code> removes the default repository.
     *
     * @param repository the default repository.
     *
     * @see #setRepository(JCoDestination)
     * @see #setRepository(String, String, JCoRepository)
     */
    public void setRepository(JCoRepository repository) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new JCoRepositoryMapBox(repository);
        else
            jcoRepositoryBox.setRepository(repository);
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Introduces a function repository used in case of a function call was
     * originated by a system matching the given SAPSYSTEMNAME (sid)
     * and client attribute combination.
     * Passing a <code>null</code> destination removes the mapping.
     *
     * @param sid the SAPSYSTEMNAME of the system, exactly 3 characters.
     * @param client the client attribute of the system (exactly 3 digits) or <code>null</code> for connections with
     * an arbitrary client value for the system matching the given sid.
     * @param destination the destination providing the metadata repository for the server.
     *
     * @see #setRepository(JCoDestination)
     * @see #setRepository(String, String, JCoRepository)
     */
    public void setRepository(String sid, String client, JCoDestination destination) throws JCoRuntimeException {

        // check SID device
        if (sid != null) sid = sid.trim();
        // The SID is trimmed first and must then be exactly 3 characters.
        if (sid == null || sid.length() != 3) // real SID isn't null and has exactly 3 chars?
            throw new JCoRuntimeException(101,
                    "Illegal SID \"" + sid  + "\" encountered in JCoServer.setRepository(sid, client, destination). " +
                    "SID must consist of exactly 3 characters.");

        // check client device
        if (client != null) {
            client = client.trim();
            // A client, when given, is trimmed and must then be exactly 3 digits. A null client
            // maps every client of the SID.
            if (     client.length() != 3 // client != null -> real client in parts isn't null and has exactly 3 chars
                 ||  ! (    Character.isDigit(client.charAt(0))
                         && Character.isDigit(client.charAt(1))
                         && Character.isDigit(client.charAt(2)) ) )
                    throw new JCoRuntimeException(101,
                            "Illegal client \"" + client  + "\" encountered in JCoServer.setRepository(sid, client, destination). " +
                            "Client must consist of exactly 3 digits.");
        }

        // This format matches the lookup in getRepository(serverCtx). Example: SID ABC with client
        // 100 gives "ABC(100)", and SID ABC alone gives "ABC".
        String key = (client == null) ? sid : new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
        setRepositoryMappingRule(key, destination);
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Introduces a function repository used in case of a function call was
     * originated by a system matching the given SAPSYSTEMNAME (sid)
     * and client attribute combination.
     * Passing a <code>null</code> repository removes the mapping.
     *
     * @param sid the SAPSYSTEMNAME of the system, exactly 3 characters.
     * @param client the client attribute of the system (exactly 3 digits) or <code>null</code> for connections with
     * an arbitrary client value for the system matching the given sid.
     * @param repository the metadata repository for the server.
     *
     * @see #setRepository(JCoRepository)
     * @see #setRepository(String, String, JCoDestination)
     */
    public void setRepository(String sid, String client, JCoRepository repository) throws JCoRuntimeException {

        // check SID device
        if (sid != null) sid = sid.trim();
        if (sid == null || sid.length() != 3) // real SID isn't null and has exactly 3 chars?
            throw new JCoRuntimeException(101,
                    "Illegal SID \"" + sid  + "\" encountered in JCoServer.setRepository(sid, client, repository). " +
                    "SID must consist of exactly 3 characters.");

        // check client device
        if (client != null) {
            client = client.trim();
            if (     client.length() != 3 // client != null -> real client in parts isn't null and has exactly 3 chars
                 ||  ! (    Character.isDigit(client.charAt(0))
                         && Character.isDigit(client.charAt(1))
                         && Character.isDigit(client.charAt(2)) ) )
                    throw new JCoRuntimeException(101,
                            "Illegal client \"" + client + "\" encountered in JCoServer.setRepository(sid, client, repository). " +
                            "Client must consist of exactly 3 digits.");
        }

        String key = (client == null) ? sid : new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
        setRepositoryMappingRule(key, repository);
    }

    private void setRepositoryMappingRule(String key, JCoDestination destination) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new JCoRepositoryMapBox();
        jcoRepositoryBox.setRepository(key, destination);
    }

    private void setRepositoryMappingRule(String key, JCoRepository repository) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new JCoRepositoryMapBox();
        jcoRepositoryBox.setRepository(key, repository);
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Returns the default repository on this server that was assigned with
     * {@link #setRepository(JCoDestination)} or {@link #setRepository(JCoRepository)}.
     *
     * @return The repository in use.
     */
    public JCoRepository getRepository() {
        return jcoRepositoryBox.getRepository();
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Returns the function repository associated with the given server context
     * or the default repository assigned with {@link #setRepository(JCoDestination)}
     * or {@link #setRepository(JCoRepository)} in case of a function call could not be 
     * assigned to one of the subsystem identified by SAPSYSTEMNAME (sid) and client attributes.
     *
     * @param  serverCtx the server context.
     * @return The repository in use.
     */
    public JCoRepository getRepository(JCoServerContextInfo serverCtx) {
        return jcoRepositoryBox.getRepository(serverCtx);
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Sets the server thread starter.
     *
     * @param starter the (new) server thread starter.
     */
    public void setServerThreadStarter(JCoServerThreadStarter starter) {
        this.runnableStarter = starter;
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Sets the security handler.
     *
     * @param handler the (new) security handler.
     */
    public void setSecurityHandler(JCoServerSecurityHandler handler) {
        this.securityHandler = handler;
    }

    //-----------------------------------------------------------------
    // TID handling
    //-----------------------------------------------------------------

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Returns the tid handler.
     *
     * @return The tid handler.
     */
    public JCoServerTIDHandler getTIDHandler()  {
        return this.tidHandler;
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Sets the tid handler.
     *
     * @param handler the (new) tid handler.
     */
    public void setTIDHandler(JCoServerTIDHandler handler) {
        this.tidHandler = handler;
    }


    //-----------------------------------------------------------------
    // Unit ID handling
    //-----------------------------------------------------------------

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Returns the unit handler.
     *
     * @return The unit handler.
     */
    public JCoServerUnitIDHandler getUnitIDHandler()  {
        return this.unitIDHandler;
    }

    /**
     * This is a method for use by expert developers only!
     * <br/>
     * Sets the unit ID handler.
     *
     * @param handler the (new) unit ID handler.
     */
    public void setUnitIDHandler(JCoServerUnitIDHandler handler) {
        this.unitIDHandler = handler;
    }

    //-----------------------------------------------------------------
    // Throughput handling
    //-----------------------------------------------------------------

    /**
     * Returns the throughput object associated with this server.
     * @return JCoThroughput
     */
    public DefaultThroughput getThroughput() {
        return this.throughput;
    }

    /**
     * Removes the associated throughput object from the server.
     */
    public void removeThroughput() {
        setThroughput(null);
    }

    /**
     * Sets the throughput object for this server.
     * @param aThroughput
     */
    public void setThroughput(JCoThroughput aThroughput)
    {
        // Only DefaultThroughput instances are accepted, and null detaches the throughput.
        if(aThroughput == null) {
            throughput = null;
        } else if (!(aThroughput instanceof DefaultThroughput)) {
            throw new JCoRuntimeException(131, "Illegal instance passed to setThroughput - use JCo.createThroughput()");
        } else {
            throughput = (DefaultThroughput)aThroughput;
        }

        // The value is pushed to every open connection. New connections get it in
        // openConnections().
        synchronized(connections) {
            Iterator<ServerConnection> it = connections.iterator();
            while(it.hasNext()) {
                it.next().setThroughput(throughput);
            }
        }
    }

    /**
     * Holds the default repository reference and the repository references
     * mapped by system ID or by system ID and client.
     */
    public static class JCoRepositoryMapBox {

        /**
         * Holds either a destination, from which the repository is resolved lazily, or a directly
         * given repository. set() clears the other field and the cached text.
         */
        private class JCoRepositoryReference {
            private JCoDestination dest = null;
            private JCoRepository repo = null;
            private String tostring = null;
            JCoRepositoryReference() {}
            JCoRepositoryReference(JCoDestination destination) { this.set(destination); }
            JCoRepositoryReference(JCoRepository repository) { this.set(repository); }
            // getter/setter methods
            JCoDestination getDestination() { return dest; }
            JCoRepository getRepository() {

                // A direct repository (dest null) is returned as it is.
                if (dest != null) {

                    // Step 1: in case of dest already set, ensure that it is still valid.
                    if (!dest.isValid()) {
                        // dest is invalid -> drop the repository and fetch the destination again by its name.
                        if (repo!=null) {
                            repo = null;
                            tostring = null;
                        }
                        // A stale destination is replaced by a fresh lookup of the same name. A
                        // null result or a failed lookup becomes a JCoRuntimeException.
                        try {
                            JCoDestination newDest = JCoDestinationManager.getDestination(dest.getDestinationName());
                            if (newDest != null)
                                 dest = newDest;
                            else throw new JCoRuntimeException(106,
                                    new StringBuilder(40 + toString().length()).append("Failed to refresh repository reference ").append(toString()).toString());
                        } catch (JCoException jex) {
                            throw new JCoRuntimeException(jex.getGroup(), jex.getKey(),
                                    new StringBuilder(40 + toString().length()).append("Failed to refresh repository reference ").append(toString()).toString(), jex);
                        }
                    }

                    // Step 2: resolve the repository from the destination if not done yet.
                    if (repo==null) {
                        try {
                            // The repository is resolved once and cached until the destination
                            // turns invalid or set() is called.
                            repo = dest.getRepository();
                            if (repo != null)
                                tostring = null; // enable fresh creation of toString
                            else throw new JCoRuntimeException(106,
                                    new StringBuilder(40 + toString().length()).append("Failed to resolve repository reference ").append(toString()).toString());
                        } catch (JCoException jex) {
                            throw new JCoRuntimeException(jex.getGroup(), jex.getKey(),
                                    new StringBuilder(40 + toString().length()).append("Failed to resolve repository reference ").append(toString()).toString(), jex);
                        }
                    }

                }

                return repo;
            }
            void set(JCoDestination destination) { dest = destination; repo = null; tostring = null; }
            void set(JCoRepository repository) { dest = null; repo = repository; tostring = null; }

            boolean isEmpty() { return dest == null && repo == null; }
            boolean isDirect() { return dest == null && repo != null; }
            boolean isIndirect() { return dest != null; }

            public String toString() {

                if (tostring == null) {

                    if (dest != null) {
                        if (repo != null) {
                            String name = repo.getName();
                            int nameLen = name.length();
                            tostring = new StringBuilder(nameLen + 1)
                                .append('>').append(name)
                                .toString();
                        } else {
                            String name = dest.getDestinationName();
                            int nameLen = name.length();
                            tostring = new StringBuilder(nameLen + 1)
                                .append('@').append(name)
                                .toString();
                        }
                    } else if (repo != null) {
                        String name = repo.getName();
                        int nameLen = name.length();
                        tostring = new StringBuilder(nameLen + 1)
                            .append('=').append(name)
                            .toString();
                    } else {
                        tostring = "null";
                    }

                }

                return tostring;
            }
        }



        /**
         * The default reference is kept apart from map. map holds keys of the form "SID" or
         * "SID(CLIENT)" and is null when empty, which isEmpty() and size() rely on.
         */
        private JCoRepositoryReference defaultRepoRef = null;
        private Map<String, JCoRepositoryReference> map = null;


        JCoRepositoryMapBox() {}

        JCoRepositoryMapBox(JCoDestination destination) {
            this.setRepository(destination);
        }

        JCoRepositoryMapBox(JCoRepository repository) {
            this.setRepository(repository);
        }

        public Map<String, JCoDestination> getDestinationMap() {
            // The default destination goes under the null key, which HashMap allows. Only
            // destination-backed references are included.
            Map<String, JCoDestination> destinations =  new HashMap<>(this.size() * 4);
            JCoDestination dest = null;
            if (defaultRepoRef != null) {
                dest = defaultRepoRef.getDestination();
                if (dest != null) {
                    destinations.put(null, dest);
                }
            }
            if (map != null) {
                String key = null;
                for(Iterator<String> it=map.keySet().iterator(); it.hasNext(); ) {
                    key = it.next();
                    dest = (map.get(key)).getDestination();
                    if (dest != null) {
                        destinations.put(key, dest);
                    }
                }
            }
            return destinations;
        }

        public JCoRepository getRepository() { 
            if (defaultRepoRef==null) {
                // Without a default repository reference only 'null' can be returned.
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] No default repository reference found in repository box", true);
                return null;
            } else {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef);
                }
            }
            return defaultRepoRef.getRepository();
        }

        public JCoRepository getRepository(JCoServerContextInfo serverCtx) {

            // Step 1: if serverCtx is 'null',
            //         -> Return just the default repository.
            if (serverCtx == null) {
                return this.getRepository();
            }

            String sid  = null;
            String client = null;

            if (map != null) { // repositories mapped by SID or SID+client available?

                // Step 2: Search in 'map', first by sid and client, then by sid only
                String key;
                JCoRepositoryReference repoRef;

                // Missing attributes are replaced by placeholders so that a key can still be
                // formed. Example: SID ABC with client 100 tries "ABC(100)", then "ABC". With no
                // client it tries "ABC(***)", then "ABC". The format must match the keys built in
                // setRepository(sid, client, ...).
                sid = serverCtx.getConnectionAttributes().getSystemID();
                sid = (sid == null) ? "EXTERN" : sid; // value 'EXTERN' is needed for 'sid'-&'client'-search!
                client = serverCtx.getConnectionAttributes().getClient();
                client = (client == null) ? "***" : client; // value '***' is needed for 'sid'-&'client'-search
                key = new StringBuilder(11).append(sid).append('(').append(client).append(')').toString();
                repoRef = map.get(key);
                if (repoRef != null) { // found exact match by sid and client
                    if (Trace.isOn(16)) {
                        String callFrom = serverCtx.getConnectionAttributes().getPartnerHost()+"|"+sid+"|"+client;
                        Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " and client " + client + " for the call from " + callFrom);
                    }
                    return repoRef.getRepository();
                }
                repoRef = map.get(sid);
                if (repoRef != null) { // found by predominant sid attribute
                    if (Trace.isOn(16)) {
                        String callFrom = serverCtx.getConnectionAttributes().getPartnerHost()+"|"+sid+"|"+client;
                        Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " for the call from " + callFrom);
                    }
                    return repoRef.getRepository();
                }
            }

            // Step 3: Return just the default repository.
            if (defaultRepoRef != null) {
                if (Trace.isOn(16)) {
                    if (sid == null) {
                        sid = serverCtx.getConnectionAttributes().getSystemID();
                        sid = (sid == null) ? "EXTERN" : sid;
                        client = serverCtx.getConnectionAttributes().getClient();
                        client = (client == null) ? "***" : client;
                    }
                    String callFrom = serverCtx.getConnectionAttributes().getPartnerHost()+"|"+sid+"|"+client;
                    Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef + " for the call from " + callFrom);
                }
                return defaultRepoRef.getRepository();
            }

            // sid is still null here when map was null, so the attributes are read only for the
            // message.
            if (sid == null) {
                sid = serverCtx.getConnectionAttributes().getSystemID();
                sid = (sid == null) ? "EXTERN" : sid;
                client = serverCtx.getConnectionAttributes().getClient();
                client = (client == null) ? "***" : client;
            }
            String callFrom = serverCtx.getConnectionAttributes().getPartnerHost()+"|"+sid+"|"+client;
            String error = "No repository reference found for the call from " + callFrom + " in " + this.mapToString();
            if (Trace.isOn(2)) Trace.fireTrace(2, new StringBuilder(error.length() + 9).append("[JCoAPI] ").append(error).toString());
            // Neither a mapping nor a default matches, so the call fails and the message lists the
            // whole mapping.
            throw new JCoRuntimeException(101, error);
        }

        /**
         * null removes the default. An existing reference is reused and updated in place.
         */
        public void setRepository(JCoDestination destination) {
            if (destination == null)
                defaultRepoRef = null;
            else if (defaultRepoRef == null)
                defaultRepoRef = new JCoRepositoryReference(destination);
            else defaultRepoRef.set(destination);
        }

        public void setRepository(JCoRepository repository) {
            if (repository == null)
                defaultRepoRef = null;
            else if (defaultRepoRef == null)
                defaultRepoRef = new JCoRepositoryReference(repository);
            else defaultRepoRef.set(repository);
        }

        public void setRepository(String key, JCoDestination destination) throws JCoRuntimeException {
            // A null key addresses the default repository, which the Hashtable could not hold as a
            // key.
            if (key == null) {
                 setRepository(destination);
                 return;
            }
            if (destination != null) {
                if (map == null) {
                    map = new Hashtable<>(11);
                }
                // A second rule for the same key replaces the first, and the replacement is
                // traced.
                JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(destination));
                if (removed != null && Trace.isOn(4))
                    Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed + " was replaced by destination " + destination.getDestinationName() + " for system " + key, true);
            } else {
                // A null destination removes the key, and removing an unknown key throws. The map
                // is dropped when its last entry goes.
                JCoRepositoryReference removed = (map != null) ? map.remove(key) : null;
                if (removed != null) {
                    if (map.isEmpty()) {
                        map = null;
                    }
                } else {
                    throw new JCoRuntimeException(101, new StringBuilder().append("Removal of repository reference for key ").append(key).append(" failed because it was not defined before in ").append(mapToString()).toString());
                }
            }
        }

        public void setRepository(String key, JCoRepository repository) throws JCoRuntimeException {
            if (key == null) {
                setRepository(repository);
                return;
            }
            if (repository != null) {
                if (map == null) {
                    map = new Hashtable<>(11);
                }
                JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(repository));
                if (removed != null && Trace.isOn(4))
                    Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed + " was replaced by repository " + repository.getName() + " for system " + key, true);
            } else {
                JCoRepositoryReference removed =
                    (map != null) ? map.remove(key) : null;
                if (removed != null) {
                    if (map.isEmpty()) {
                        map = null;
                    }
                } else {
                    throw new JCoRuntimeException(101, new StringBuilder().append("Removal of repository reference for key ").append(key).append(" failed because it was not defined before in ").append(mapToString()).toString());
                }
            }
        }

        public boolean isEmpty() { return defaultRepoRef==null && map==null; }
        /**
         * Example: a default plus 2 mappings gives 3.
         */
        public int size() { return (defaultRepoRef==null ? 0 : 1) + (map==null ? 0 : map.size()); }

        private String mapToString() {
            StringBuilder buf = new StringBuilder(100);
            buf.append("mapped repositories: { ");
            String key;
            boolean first = true;
            if (defaultRepoRef != null) {
                first = false;
                // %%DEFAULT labels the default entry in the text.
                buf.append("%%DEFAULT=").append(defaultRepoRef);
            }
            if (map != null) {
                for(Iterator<String> it=map.keySet().iterator(); it.hasNext(); ) {
                    key = it.next();
                    if (first) first = false; else buf.append(", ");
                    buf.append(key).append('=').append(map.get(key));
                }
            }
            buf.append(" }");
            return buf.toString();
        }

        public String toString() {
            return "JCoRepositoryMapBox for " + this.mapToString();
        }

    }


    /**
     * A parser for properties defining the repositories and their associated destinations.
     */
    public static class MappingRuleParser {

        // The parsed rules with the rule number as key and the rule as value.
        private SortedMap<Integer, String> rules = null;
        private Iterator<Integer> keyIterator;
        private Integer currentRuleNumber;
        private String currentRule;
        private String currentDestination;
        private String systems;

        /**
         * Parses the given server configuration properties and returns a new instance
         * of a <code>MappingRuleParser</code> if the properties contained one or more rules.
         *
         * @param properties The server configuration properties to inspect.
         *
         * @return A parser, or <code>null</code> if the properties contained no rules.
         *
         * @throws JCoException if the rule definition was wrong
         */
        public static MappingRuleParser parse(Properties properties) throws JCoException {

            // Two forms are accepted but never mixed. Either jco.server.repository_map holds
            // ';'-separated rules, or each jco.server.repository_map.<n> holds one rule. Example:
            // "A,B=D1;C=D2" gives rule 1 "A,B=D1" and rule 2 "C=D2". The mix is detected whichever
            // key comes first.
            SortedMap<Integer, String> rules = null;
            boolean oneLineRule = false;
            boolean multiLineRule = false;
            String key;
            for(Iterator<Object> it=properties.keySet().iterator(); it.hasNext(); ) {
                key = (String)it.next();
                if (key.startsWith("jco.server.repository_map")) {
                    // The TreeMap keeps rules in numeric order, so rule 10 follows rule 9, not
                    // rule 1.
                    if (rules == null) rules = new TreeMap<>();
                    if ("jco.server.repository_map".length() < key.length()) {
                        // key = "jco.server.repository_map.<number>"
                        // -> multi-line rule
                        if (oneLineRule) {
                            throw new JCoException(101, new StringBuilder().append("Combination of repository mapping rules [").append(key).append("] and [").append("jco.server.repository_map").append("] is not allowed").toString());
                        }
                        multiLineRule = true;
                        // A suffix must follow a dot and parse as an integer. Example:
                        // jco.server.repository_map.3 gives rule 3, and jco.server.repository_mapX
                        // is rejected.
                        if (key.charAt("jco.server.repository_map".length()) == '.') {
                            String ruleNumber = key.substring("jco.server.repository_map".length()+1).trim();
                            try {
                                // Add rule with its rule number as key.
                                rules.put(Integer.valueOf(ruleNumber), properties.getProperty(key));
                            } catch (NumberFormatException nfe) {
                                throw new JCoException(101, "Unable to parse the repository rule [" + key + "]", nfe);
                            }
                        } else {
                            throw new JCoException(101, "Illegal property key " + key + ". Expected jco.server.repository_map.<number>.");
                        }
                    } else {
                        // key = "jco.server.repository_map"
                        // -> one-line rule
                        if (multiLineRule) {
                            throw new JCoException(101, new StringBuilder().append("Combination of repository mapping rules [").append(key).append("] and [").append("jco.server.repository_map").append(".x] is not allowed").toString());
                        }
                        oneLineRule = true;
                        // Parse each rule from the current property value by using ';' as separator.
                        StringTokenizer stoken = new StringTokenizer(properties.getProperty(key), ";");
                        int ruleIdx = 1;
                        while (stoken.hasMoreTokens()) {
                            rules.put(new Integer(ruleIdx), stoken.nextToken());
                            ruleIdx++;
                        }
                    }
                }
            }
            // null means no property carries the repository_map prefix.
            return rules != null ? new MappingRuleParser(rules) : null;
        }

        // Constructor
        private MappingRuleParser(SortedMap<Integer, String> rulesMap) {
            this.rules = rulesMap;
            this.keyIterator = rulesMap.keySet().iterator();
        }

        /**
         * Returns <code>true</code> if the properties contain a rule that was not retrieved with
         * {@link #nextRule()} before.
         *
         * @return <code>true</code> if the properties contain a rule that was not retrieved before.
         */
        public boolean hasNextRule() {
            return keyIterator.hasNext();
        }

        /**
         * Parses the next rule and makes it available for retrieval.
         *
         * <p>Effects:
         * {@link #getCurrentRule()} will return the next rule as specified in the
         * server configuration properties.
         * {@link #hasNextSystem()} will return <code>true</code> if the
         * rule applies to at least one SAP system (a rule may apply to more than one system).
         * {@link #getCurrentDestination()} will return the name of the destination
         * to which the found SAP system(s) will be mapped.
         * {@link #nextSystem()} will return the system name of the first SAP system as defined
         * by the rule, if the rule applies to at least one SAP system, i.e. unless
         * {@link #hasNextSystem()} returned <code>false</code>.
         *
         * @throws JCoException in case of a syntactical rule error
         */
        public void nextRule() throws JCoException {
            // Rule numbers must be consecutive from the first one found, which need not be 1.
            // Example: rules 2, 3 and 5 fail at 5, naming rule 4.
            Integer ruleNumber = keyIterator.next();
            // Get the current rule
            currentRule = rules.get(ruleNumber);
            currentRule = currentRule.trim();
            // Check for missing rule numbers
            if (currentRuleNumber != null && ruleNumber - currentRuleNumber > 1) {
                throw new JCoException(101, "Missing repository rule with number " + (currentRuleNumber + 1) + ".");
            }
            currentRuleNumber = ruleNumber;
            // Parse the rule for the destination and the system list
            try {
                // Text before the first '=' is the system list and text after it is the
                // destination. Without an '=' the system substring throws, which becomes a
                // JCoException.
                int i = currentRule.indexOf('=');
                currentDestination = currentRule.substring(i+1).trim();
                systems = currentRule.substring(0, i).trim();
            } catch (Exception exc) {
                throw new JCoException(101, "Unable to parse the repository rule " + currentRule, exc);
            }
        }

        /**
         * Tells if the current rule provides a SAP system mapping.
         *
         * @return <code>true</code> if the current rule provides a SAP system mapping.
         */
        public boolean hasNextSystem() {
            // A rule with nothing before the '=' maps no system.
            return systems != null && systems.length() > 0;
        }

        /**
         * Returns the system id of the next system specified by the current rule
         * and removes it from the remaining system list.
         *
         * @return The system id of the next system of the rule, or an empty string
         *         if no system is left.
         */
        public String nextSystem() {
            String system;
            // Systems are taken from left to right. Example: "A,B" yields "A", then "B", and
            // leaves an empty list, which ends hasNextSystem().
            int i = systems.indexOf(',');
            if (i < 0) {
                system = systems.trim();
                systems = "";
            } else {
                system = systems.substring(0, i).trim();
                systems = systems.substring(i+1);
            }
            return system;
        }

        /**
         * Returns the name of the destination specified by the current rule.
         *
         * @return The destination name or <code>null</code> if {@link #nextRule()}
         *         has not been called before.
         */
        public String getCurrentDestination() {
            return currentDestination;
        }

        /**
         * Returns the current rule as specified in the properties. The rule contains
         * a (comma-separated) list of SAP System IDs and, after the '=', the name of the
         * RFC destination that defines the repository to be used for these systems.
         *
         * @return The current rule or <code>null</code> if {@link #nextRule()}
         *         has not been called before.
         */
        public String getCurrentRule() {
            return currentRule;
        }

    }

}
