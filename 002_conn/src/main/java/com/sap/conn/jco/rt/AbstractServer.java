/*
 * Keeps a server's configuration, worker threads, queue of incoming requests, repository lookup,
 * handlers and listeners, and runs its lifecycle from STOPPED to STARTED, STOPPING and back to
 * STOPPED. update() checks and clones the properties, applies connection and worker counts,
 * resolves the default repository from a destination or a file, and installs the mapping rules
 * read by MappingRuleParser. start() runs its checks, registers no duplicate group key and starts
 * the minimum number of workers. Workers take connections that dispatch() put into
 * DefaultRequestQueue, and adjustWorkers() grows or shrinks the pool between the minimum and
 * maximum. Most lifecycle changes lock requestQueue first and the listeners list second, so later
 * code should keep that nesting order.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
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
import com.sap.conn.jco.server.JCoServerUserContext;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.rfc.api.RfcAccessInfo;
import com.sap.conn.rfc.engine.Trc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is the base class for the server implementations.
 */
abstract class AbstractServer implements ServerInternal {

    /**
     * start() accepts only VALID, and markChanged/markDeleted are the only writers in this class,
     * so an instance that has left VALID can never be started again.
     */
    enum ConfigurationState {

        /**
         * Means that the configured server properties as accessed on 
         * this instance are correct.
         */
        VALID,

        /**
         * Means that this instance of server is already changed in 
         * some properties; another JCoServer instance should be
         * retrieved from the JCoServerFactory.
         */
        CHANGED,

        /**
         * Means that this instance of server is already deleted
         * and should not be started anymore.
         */
        DELETED
    }

    /**
     * Fetched once when the class loads and shared by all server instances.
     */
    static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();

    /**
     * Starts VALID; only markChanged and markDeleted change it.
     */
    private ConfigurationState configurationState = ConfigurationState.VALID;
    /**
     * Stays null until initialize() runs through setServerKey or setTrace; installAccessControl
     * does nothing while it is null.
     */
    private RfcAccessInfo accessParams; // system ID and SNC partner allow lists

    /**
     * Registry of running servers: addListener registers this server when the first worker is
     * added, releaseAndSetToStopped releases it, and start() asks it whether the group key is
     * already in use.
     */
    private IServerManager serverManager;
    /**
     * start(int) hands every new worker to this starter; if the starter throws, the worker is
     * removed again and the exception or error listeners are told.
     */
    private JCoServerThreadStarter runnableStarter;

    /**
     * Created lazily by the first setRepository call of any kind; checkRuntimeConfiguration
     * refuses to start while it is still null.
     */
    protected DefaultJCoRepositoryMapBox jcoRepositoryBox;

    /**
     * Like the other handlers below, copied by reference to the new instance in updateOnChange.
     */
    private JCoServerTIDHandler tidHandler;
    private JCoServerUnitIDHandler unitIDHandler;
    /**
     * May only be replaced while the server is STOPPED; see setSecurityHandler.
     */
    private JCoServerSecurityHandler securityHandler;
    /**
     * Must implement exactly one of the function or request handler factory interfaces, which
     * checkRuntimeConfiguration checks at start.
     */
    private JCoServerCallHandlerFactory callHandlerFactory;

    /**
     * Live workers, including those already marked as stopping but not yet removed; its own
     * monitor guards it and is always taken after requestQueue where both are held.
     */
    private List<ServerWorkerInternal> listeners = new ArrayList<ServerWorkerInternal>();
    /**
     * Lower bound kept by adjustWorkers; setWorkerCount lowers it whenever it would exceed
     * maxWorkerCount, so min <= max holds after any setter.
     */
    private int minWorkerCount = 0;
    /**
     * Upper bound for adjustWorkers, in the range 1..100 once setWorkerCount has run; 0 until
     * then.
     */
    private int maxWorkerCount = 0;
    /**
     * Counts workers started and not yet marked as stopping: start(int) adds one per worker,
     * stop(int) subtracts one per worker it marks.
     */
    private int currentWorkerCount = 0;
    /**
     * Changed only under the requestQueue lock, the same lock adjustWorkers holds when it reads
     * it.
     */
    protected int currentRequestsInProcess = 0;
    /**
     * The last value accepted by setConnectionCount; getConnectionCount returns it and
     * checkMaxConnectionCount compares against it.
     */
    private int connectionCountInitial;
    /**
     * Zero means no upper limit: checkConnectionCount and computeConnectionDelta apply it only
     * when it is greater than 0.
     */
    private int maxConnectionCount = 0;

    /**
     * Cached on the first getServerName call; setServerName overrides it.
     */
    private String name;
    /**
     * A private clone made in update or updateRunning; the group key of the first configuration is
     * carried over on every later update.
     */
    protected Properties properties;

    /**
     * Serves both as FIFO of connections waiting for a worker and as the lock for start, stop,
     * adjustWorkers and the request counter.
     */
    private DefaultRequestQueue requestQueue = new DefaultRequestQueue();
    /**
     * Written only through setState under stateMutex; getState reads it without a lock.
     */
    private JCoServerState state = JCoServerState.STOPPED;
    protected final Object stateMutex = new Object();

    /**
     * Null means no throughput is recorded; setThroughput accepts only DefaultThroughput.
     */
    protected DefaultThroughput throughput = null; // JCo Throughput
    /**
     * Created on the first getMonitor call.
     */
    private ServerMonitor monitor = null; // JCo Monitor
    /**
     * The tenant context active on the thread that constructed the server; getTenant reports it.
     */
    private TenantContext context;

    /**
     * Both flags are set by setSecurityHandler from a reflection check of the handler class.
     */
    private boolean usesDeprecatedAuthenticationMethod = false;
    private boolean usesDeprecatedAuthorizationMethod = false;

    /**
     * Each listener list is guarded by its own monitor, held while listeners are added, removed or
     * notified.
     */
    private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<JCoServerExceptionListener>();
    private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<JCoServerErrorListener>();
    private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners = new ObjectList<JCoServerStateChangedListener>();

    /**
     * Only records the tenant context and the manager; properties stay null, so update must run
     * before any method that reads them.
     */
    protected AbstractServer(IServerManager serverManager) throws JCoException {
        this.context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
        this.serverManager = serverManager;
    }

    /**
     * Updates the connection counts, the access control and the repository content from the given properties.
     */
    public void updateRunning(Properties serverProperties) throws JCoException {
        // A null argument means re-apply counts and access control from the properties already
        // stored; update() calls it that way after it has stored the new properties.
        if (serverProperties != null) {
            checkProperties(serverProperties); // this might throw an exception, so it needs to be called before any update is made!!
            // Cloned so that later changes to the caller's object do not reach the server.
            Properties temp_prop = (Properties) serverProperties.clone();
            if (properties != null) {
                // The group key always comes from the current configuration, so a new value in
                // serverProperties is overwritten.
                temp_prop.setProperty("jco.server.group_key", getProperty("jco.server.group_key")); // the group key is not updated
            }
            properties = temp_prop;
        }

        // ... and now update additional changed properties
        String value = properties.getProperty("jco.server.connection_count");
        // checkProperties has already proven the value numeric and in 1..100, either just above or
        // in update(), so parseInt cannot fail here for a value it saw.
        if (value != null) {
            // WARNING: setConnectionCount may throw JCoRuntimeException 
            // if the connection count doesn't comply with the range 
            // 1...100 or the max connection count
            setConnectionCount(Integer.parseInt(value));
        } else {
            if (Trace.isOn(2)) {
                Trace.fireTrace(2, "[JCoAPI] No connection count property provided, server might not be running correctly");
            }
        }

        // checkProperties does not look at this property, so a non-numeric value fails with
        // NumberFormatException from parseInt; it is applied after the connection count, so its
        // check compares against the count just set.
        value = properties.getProperty("jco.server.max_connection_count");
        if (value != null) {
            setMaxConnectionCount(Integer.parseInt(value));
        }

        // Re-applies the system ID and SNC allow lists from the new properties when accessParams
        // exists.
        installAccessControl();

        // update() passes null and loads the repository file itself, so this branch runs only for
        // a direct call with new properties.
        if (serverProperties != null) { // Is additional data provided?
            value = properties.getProperty("jco.server.repository_file");
            if (value != null && value.length() > 0) {
                JCoRepository repo = null;
                try {
                    repo = getRepository();
                    // Fills only an empty repository; one that already has metadata is left as it
                    // is, and any failure is only traced, never thrown, unlike the same step in
                    // update().
                    if (repo != null && repo.isEmpty()) {
                        if (Trace.isOn(32)) {
                            Trace.fireTrace(32, "[JCoAPI] Adding metadata from updated server repository file into empty repository for system " + repo.getName());
                        }
                        RepositoryManager.loadRepositoryFromFile(repo, value);
                    }
                } catch (Exception ex) {
                    if (repo != null && Trace.isOn(2)) {
                        Trace.fireTrace(2, "[JCoAPI] Adding metadata from updated server repository file into empty repository for system " + repo.getName() + " failed:", ex);
                    }
                }
            }
        }
    }

    /**
     * Takes over the repository definition, the handlers and the listeners
     * from the old server instance.
     */
    public void updateOnChange(ServerInternal oldServer) throws JCoException {
        // A null or foreign server implementation leaves this instance unchanged.
        if (oldServer == null || !(oldServer instanceof AbstractServer)) return;

        AbstractServer oldAbstractServer = (AbstractServer) oldServer;

        // the old default repository reference is only taken over if no
        // jco.server.repository_destination is configured for this server
        if (!properties.containsKey("jco.server.repository_destination")) {
            if (oldAbstractServer.jcoRepositoryBox != null && oldAbstractServer.jcoRepositoryBox.defaultRepoRef != null) {
                JCoDestination oldDest = oldAbstractServer.jcoRepositoryBox.defaultRepoRef.dest;
                // A null destination means the old default was set directly as a repository
                // object.
                if (oldDest == null) {
                    JCoRepository oldRepo = oldAbstractServer.jcoRepositoryBox.defaultRepoRef.repo;
                    if (oldRepo != null) {
                        // A plain, non-custom AbapRepository is kept only if the old server had no
                        // repository file or the same file name, so a changed file name leaves the
                        // newly loaded repository in place; any other repository type is always
                        // taken over.
                        if (!(oldRepo instanceof JCoCustomRepository) && oldRepo instanceof AbapRepository) {
                            // only taken over if no other repository file was specified
                            String oldRepoFilename = oldAbstractServer.getRepositoryFilename();
                            if (oldRepoFilename == null || oldRepoFilename.equals(getRepositoryFilename())) {
                                setRepository(oldRepo);
                            }
                        } else {
                            setRepository(oldRepo);
                        }
                    }
                } else {
                    // A destination that matches the old server's configured
                    // repository_destination is not kept, because this configuration no longer
                    // names it; one set in code, or differing from the configured name, is carried
                    // over.
                    String oldDestName = oldAbstractServer.getRepositoryDestination();
                    if (oldDestName == null || !(oldDestName.equals(oldDest.getDestinationName()))) {
                        setRepository(oldDest);
                    }
                }
            }
        }

        // take over all other attributes
        callHandlerFactory = oldAbstractServer.callHandlerFactory;
        securityHandler = oldAbstractServer.securityHandler;
        tidHandler = oldAbstractServer.tidHandler;
        unitIDHandler = oldAbstractServer.unitIDHandler;
        runnableStarter = oldAbstractServer.runnableStarter;
        throughput = oldAbstractServer.throughput;
        usesDeprecatedAuthenticationMethod = oldAbstractServer.usesDeprecatedAuthenticationMethod;
        usesDeprecatedAuthorizationMethod = oldAbstractServer.usesDeprecatedAuthorizationMethod;

        // Listeners are appended in the old order to this instance's lists, locking only the old
        // list while copying.
        int size = 0;

        synchronized (oldAbstractServer.serverErrorListeners) {
            size = oldAbstractServer.serverErrorListeners.size();
            for (int i = 0; i < size; i++) {
                serverErrorListeners.add(oldAbstractServer.serverErrorListeners.get(i));
            }
        }

        synchronized (oldAbstractServer.serverExceptionListeners) {
            size = oldAbstractServer.serverExceptionListeners.size();
            for (int i = 0; i < size; i++) {
                serverExceptionListeners.add(oldAbstractServer.serverExceptionListeners.get(i));
            }
        }

        synchronized (oldAbstractServer.serverStateChangedListeners) {
            size = oldAbstractServer.serverStateChangedListeners.size();
            for (int i = 0; i < size; i++) {
                serverStateChangedListeners.add(oldAbstractServer.serverStateChangedListeners.get(i));
            }
        }
    }

    /**
     * This update method may be used to update the server configuration including
     * the default repository and the repository mapping rules.
     */
    protected final void update(Properties serverProperties) throws JCoException {
        // serverProperties must not be null here, unlike in updateRunning.
        checkProperties(serverProperties); // this might throw an exception, so it needs to be called before any update is made!!

        Properties temp_prop = (Properties) serverProperties.clone();

        // On the very first update properties is still null, so the group key of that first
        // configuration is the one kept from then on.
        if (properties != null) {
            temp_prop.setProperty("jco.server.group_key", properties.getProperty("jco.server.group_key")); // the group key is not updated
        }

        this.properties = temp_prop;
        // Passing null re-applies connection counts, maximum count and access control from the
        // just stored properties while skipping the repository file branch, which this method
        // handles below.
        updateRunning(null);
        JCoRepository repo = null;
        JCoDestination repoDest = null;

        String repoDestName = getRepositoryDestination();
        String repoFileName = getRepositoryFilename();

        // A configured destination takes precedence; the repository file then only adds metadata
        // to that destination's repository.
        if (repoDestName != null && repoDestName.length() > 0) {
            try {
                repoDest = JCoDestinationManager.getDestination(repoDestName);
                if (repoDest != null) {
                    repo = repoDest.getRepository();
                }
            } catch (JCoException ex) {
                // Groups 102 and 135 are swallowed: if getDestination threw one, repoDest stays
                // null and the does-not-exist exception follows; if only getRepository threw, the
                // destination is kept with no repository yet.
                switch (ex.getGroup()) {
                case 102:
                case 135:
                    // do nothing - we have no repo yet
                    break;
                default:
                    // Any other group is rethrown with the same group and key and a message naming
                    // the destination.
                    throw new JCoException(ex.getGroup(), ex.getKey(), "Server default repository destination " + repoDestName + " is invalid: " + ex.getMessage(), ex);
                }
            }

            if (repoDest == null) {
                throw new JCoException(101, "Server default repository destination " + repoDestName + " does not exist");
            }

            if (repoFileName != null && repoFileName.length() > 0) {

                // Without a repository yet, the file is loaded through the tenant's repository
                // manager only if the destination has no preload file of its own; the return value
                // is not used here.
                if (repo == null) {
                    // load the repository file only if the destination defines no preload file
                    String preloadFileName = repoDest.getRepositoryPreloadFilename();
                    if (preloadFileName == null || preloadFileName.length() == 0) {
                        context.getRepositoryManager().loadRepository(repoFileName, this);
                    }
                } else {
                    // A repository that already holds metadata is left untouched; an empty one
                    // gets the file's metadata.
                    if (repo.isEmpty())
                    {
                        try {
                            if (Trace.isOn(32)) {
                                Trace.fireTrace(32, "[JCoAPI] Adding metadata from server repository file into empty repository for system " + repo.getName());
                            }
                            RepositoryManager.loadRepositoryFromFile(repo, repoFileName);
                        } catch (Exception ex) {
                            // Unlike updateRunning, a failure to load the file here is fatal and
                            // aborts the update with group 101.
                            JCoException jex = new JCoException(101, "Initialization of server " + getServerName() + " failed: Adding metadata from file \'" + repoFileName + "\' into the default destination repository for system " + repo.getName() + " failed due to a " + ex, ex);
                            if (Trace.isOn(2)) {
                                Trace.fireTrace(2, jex);
                            }
                            throw jex;
                        }
                    }
                }
            }

            // The destination itself becomes the default, so JCoRepositoryReference resolves its
            // repository lazily on first use.
            setRepository(repoDest);

        } else if (repoFileName != null && repoFileName.length() > 0) {
            repo = context.getRepositoryManager().loadRepository(repoFileName, this);
            setRepository(repo);
        }

        // Load and initialize repository mapping
        MappingRuleParser rulesParser = MappingRuleParser.parse(properties); // null in case of missing mapping rules

        // Rules come in ascending rule number; each rule's destination must exist, otherwise the
        // update fails before the rule's systems are mapped.
        if (rulesParser != null) {

            while (rulesParser.hasNextRule()) {
                rulesParser.nextRule();

                repoDestName = rulesParser.getCurrentDestination();

                try {
                    repoDest = JCoDestinationManager.getDestination(repoDestName);
                } catch (JCoException ex) {
                    // The original group and key are kept so callers can still tell the failure
                    // cause apart.
                    throw new JCoException(ex.getGroup(), ex.getKey(), "Server repository destination " + repoDestName + " specified by mapping rule " + rulesParser.getCurrentRule() + " is invalid: " + ex.getMessage(), ex);
                }
                if (repoDest == null) {
                    throw new JCoException(101, "Server repository destination " + repoDestName + " specified by mapping rule " + rulesParser.getCurrentRule() + " does not exist");
                }

                // all systems for a rule are mapped to the same destination
                while (rulesParser.hasNextSystem()) {
                    // Example: rule "ABC,DEF(100)=DEST1" maps the keys "ABC" and "DEF(100)" to
                    // DEST1; keys are used as written, without the SID and client checks of the
                    // public setRepository(sid, client, ...).
                    setRepositoryMappingRule(rulesParser.nextSystem(), repoDest);
                }

            }

        }

    }

    /**
     * Creates the access control information from the given parameters.
     */
    private final void initialize(Properties params) throws JCoException {

        // The clone keeps the masking away from the real properties, which still hold the password
        // for RfcAccessInfo.
        if (Trace.isOn(16)) {
            // never write the keystore password into the trace
            Properties traced = (Properties) params.clone();
            if (traced.containsKey("jco.server.tls_p12_passwd")) {
                traced.setProperty("jco.server.tls_p12_passwd", "<secret>");
            }
            Trace.fireTrace(16, "[JCoRFC] initialize server with parameters: " + traced.toString());
        }

        // Replaces any earlier access information with one built from the complete current
        // property set.
        accessParams = new RfcAccessInfo(params);

    }

    /**
     * Unlike update and updateRunning, which carry the old group key over, this overwrites it and
     * rebuilds the access information from the changed properties.
     */
    public final void setServerKey(String key) throws JCoException {
        this.properties.setProperty("jco.server.group_key", key);
        initialize(this.properties);
    }

    public final String getServerKey() {
        return properties.getProperty("jco.server.group_key");
    }

    public final void setServerName(String serverName) {
        this.name = serverName;
    }

    /**
     * Once cached, the name does not follow later changes of jco.server.name.
     */
    public final String getServerName() {
        if (name == null) name = properties.getProperty("jco.server.name");
        return name;
    }

    public final String getProperty(String key) {
        // The mask is returned even when no password is configured.
        if ("jco.server.tls_p12_passwd".equals(key)) // never expose the keystore password
            return "<secret>";
        return properties.getProperty(key);
    }

    public final String getRepositoryDestination() {
        return properties.getProperty("jco.server.repository_destination");
    }

    public final String getRepositoryFilename() {
        return properties.getProperty("jco.server.repository_file");
    }

    /**
     * Reports the configured count, not the number of open connections, which
     * getCurrentConnectionCount gives.
     */
    public final int getConnectionCount() {
        return connectionCountInitial;
    }

    protected final int getMinWorkerCount() {
        return minWorkerCount;
    }

    protected final int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    protected final int getCurrentWorkerCount() {
        return currentWorkerCount;
    }

    /**
     * Implemented per subclass; the monitor reports these two counts.
     */
    protected abstract int getCurrentConnectionCount();

    protected abstract int getCurrentConnectionCountStateless();

    /**
     * Counts every listed worker, including those marked as stopping but not yet removed.
     */
    private final int getCurrentServerRunnableCount() {
        return listeners.size();
    }

    /**
     * The monitor's server thread count is the configured maximum, not the live number of workers.
     */
    private final int getServeRunnableCount() {
        return maxWorkerCount;
    }

    /**
     * Both peaks are kept by DefaultRequestQueue and never decrease.
     */
    private final int getMaxUsedServerRunnableCount() {
        return requestQueue.getMaxWorkingThreadsCount();
    }

    private final int getMaxQueuedRequestsCount() {
        return requestQueue.getMaxQueuedRequestsCount();
    }

    public final ServerRequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Under the listeners lock, so exactly the add that makes the list non-empty registers the
     * server with the manager.
     */
    private final void addListener(ServerWorkerInternal listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) serverManager.addServer(this);
            listeners.add(listener);
        }
    }

    /**
     * Does not touch currentWorkerCount; callers such as start(int) undo that count themselves,
     * and the manager release happens only in releaseAndSetToStopped.
     */
    final void removeListener(ServerWorkerInternal worker) {
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoAPI] JCoServer.removeListener() in " + Thread.currentThread().getName());
        }
        synchronized (listeners) {
            listeners.remove(worker);
        }
        // The worker is destroyed after the listeners lock is released.
        worker.destroy();
    }

    /**
     * Refuses with group 136 while any worker is listed, so stop must have run and all workers
     * must have left first; state and configuration state are not changed here.
     */
    public void destroy() {

        if (Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.destroy() server [" + getServerKey() + ']');
        }

        synchronized (listeners) {
            if (listeners.size() > 0) {
                throw new JCoRuntimeException(136, "JCoServer [" + getServerKey() + "] can only be released if all its workers are stopped [" + listeners.size() + " are still running]");
            }
        }

        synchronized (requestQueue) {
            // Each discarded connection only gets a trace note on its RFC handle and is dropped
            // from the queue without being dispatched.
            if (requestQueue.size() > 0) { // discard all connections still in the queue
                if (Trace.isOn(4)) {
                    Trace.fireTrace(4, "[JCoAPI] JCoServer [" + getServerKey() + "] discards " + requestQueue.size() + " partially received request(s) which will not be dispatched and processed anymore");
                }
                do {
                    AbstractServerConnection conn = requestQueue.remove(0);
                    Trc.generalInfo(conn.rfcHandle, "Server connection is closed by JCo without further notice" + JCoRuntime.CRLF + "    Reason: JCoServer [" + getServerKey() + "] is currently stopping and partially received incoming requests cannot be dispatched and processed anymore");
                } while (requestQueue.size() > 0);
            }
            // Wakes every thread waiting in getRequest; those calls return null.
            requestQueue.notifyAll();
        }
    }

    public final void markDeleted() {
        this.configurationState = ConfigurationState.DELETED;
    }

    public final void markChanged() {
        this.configurationState = ConfigurationState.CHANGED;
    }

    public final boolean isValid() {
        return this.configurationState == ConfigurationState.VALID;
    }

    /**
     * Listeners are notified only on a real change and while stateMutex is held; a listener that
     * calls setState on the same thread re-enters the monitor.
     */
    protected final void setState(JCoServerState newState) {
        synchronized (stateMutex) {
            if (this.state != newState) {
                JCoServerState oldState = this.state;
                this.state = newState;
                fireServerStateChangeOccurred(oldState, newState);
            }
        }
    }

    /**
     * Held under the queue lock so that adjustWorkers, which locks the same object, sees a
     * consistent count.
     */
    final void increaseRequestsInProcess() {
        synchronized (requestQueue) {
            currentRequestsInProcess++;
        }
    }

    final void decreaseRequestsInProcess() {
        synchronized (requestQueue) {
            currentRequestsInProcess--;
        }
    }

    /**
     * Each add or remove waits while the same list is being notified, because the fire methods
     * hold the list's lock during notification.
     */
    public final void addServerErrorListener(JCoServerErrorListener listener) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.add(listener);
        }
    }

    public final void addServerExceptionListener(JCoServerExceptionListener listener) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.add(listener);
        }
    }

    public final void addServerStateChangedListener(JCoServerStateChangedListener listener) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.add(listener);
        }
    }

    public final void removeServerErrorListener(JCoServerErrorListener listener) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.remove(listener);
        }
    }

    public final void removeServerExceptionListener(JCoServerExceptionListener listener) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.remove(listener);
        }
    }

    public final void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.remove(listener);
        }
    }

    /**
     * Only jco.server.connection_count is checked: absent passes, "abc" fails as not a number, "0"
     * or "101" fail the 1..100 range; subclasses may override to check more.
     */
    protected void checkProperties(Properties serverProperties) throws JCoException {
        String value = serverProperties.getProperty("jco.server.connection_count");
        if (value != null) {
            int count = -1;
            try {
                count = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new JCoException(101, "connection count (jco.server.connection_count) is not a number [" + value + ']');
            }
            if (count < 1 || count > 100) {
                throw new JCoException(101, "invalid connection count (jco.server.connection_count) " + count + ". Valid range is [1..100], recommended value is 2");
            }
        }
    }

    /**
     * Collects all problems into one message, so a maintainer sees every configuration fault at
     * once; the call handler factory must implement exactly one of the two factory interfaces.
     */
    private final void checkRuntimeConfiguration() throws JCoRuntimeException {

        StringBuilder error = new StringBuilder();

        if (callHandlerFactory == null) {
            error.append("call handler factory is null");
        } else if (!(callHandlerFactory instanceof JCoServerFunctionHandlerFactory) &&
                !(callHandlerFactory instanceof JCoServerRequestHandlerFactory)) {
            error.append("Unsupported type of call handler factory: ").append(callHandlerFactory.getClass().getName()).append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
        } else if (callHandlerFactory instanceof JCoServerFunctionHandlerFactory && callHandlerFactory instanceof JCoServerRequestHandlerFactory) {
            error.append("Unsupported type of call handler factory: ").append(callHandlerFactory.getClass().getName()).append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");
        }

        if (jcoRepositoryBox == null) {
            if (error.length() > 0) error.append(", ");
            error.append("repository is not defined");
        }

        // The subclass appends its own connection count problems and returns the count shown in
        // the trace line.
        int connectionCount = checkConnectionCount(error);

        if (error.length() > 0) {
            error.insert(0, "Unable to start the server due to wrong configuration: ");
            // The exception is created before the trace prefix is inserted, so its message does
            // not contain the prefix.
            JCoRuntimeException jre = new JCoRuntimeException(101, error.toString());
            if (Trace.isOn(4)) {
                StringBuilder trc = new StringBuilder(50);
                trc.append("[JCoAPI] JCoServer.start() on ").append(getServerKey()).append(", connection count ").append(connectionCount).append(". ");
                error.insert(0, trc);
                Trace.fireTrace(4, error.toString());
            }
            throw jre;
        }
    }

    /**
     * Appends any problem with the subclass's connection settings to error and returns the
     * connection count used in the start trace.
     */
    protected abstract int checkConnectionCount(StringBuilder error);

    /**
     * Order: configuration state, server state, subclass initialization, runtime configuration,
     * unique group key, then STARTED and the minimum workers.
     */
    public void start() {

        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.start() for server configuration " + name + " with key " + getServerKey() + " and connection count " + getConnectionCount());
        }

        // CHANGED and DELETED get different messages, but both raise group 181.
        if (configurationState != ConfigurationState.VALID) {
            StringBuilder sb = new StringBuilder(150);
            sb.append("Server configuration ").append(name).append(" was ");
            sb.append(configurationState == ConfigurationState.CHANGED ? "changed. Please get an updated instance of the server from the JCoServerFactory." : "removed. Please check your configuration.");
            String msg = sb.toString();
            if (Trace.isOn(4, true)) {
                Trace.fireTrace(4, "[JCoAPI] " + msg);
            }
            throw new JCoRuntimeException(181, "JCO_ERROR_SERVER_DATA_INVALID", msg);
        }

        // Holding the queue lock serializes start against stop, adjustWorkers and
        // releaseAndSetToStopped; a STOPPING server also counts as running, so it cannot be
        // restarted until the last worker has left.
        synchronized (requestQueue) {

            if (getState() != JCoServerState.STOPPED) {
                throw new JCoRuntimeException(136, "JCoServer " + name + " is currently running. Current server state is " + getState().toString());
            }

            // The subclass hook runs before the configuration and group-key checks.
            initializeServer();

            checkRuntimeConfiguration();

            // check whether there is another running JCoServer with the same group key
            String serverKey = IServerManager.computeGroupKey(getProperties());
            // This server is not yet registered because it has no workers, so a hit here means
            // another server with the same key.
            if (serverManager.isAvailable(serverKey)) {
                throw new JCoRuntimeException(106, "A JCoServer with the same configuration [" + serverKey + "] is already running");
            }

            // STARTED must be set first, because start(int) stops creating workers while the state
            // is STOPPING or STOPPED.
            setState(JCoServerState.STARTED);
            // Only the minimum starts now; adjustWorkers adds more up to the maximum as requests
            // arrive.
            start(minWorkerCount);
        }
    }

    protected abstract void initializeServer();

    protected final void start(int count) {

        synchronized (requestQueue) {

            // The state is checked before each worker, so a count of 0 or less creates none.
            for (int i = 0; i < count && getState() != JCoServerState.STOPPING && getState() != JCoServerState.STOPPED; i++) {
                ServerWorkerInternal worker = createServerWorkerInstance();
                worker.setStopping(false);
                // Counted and listed before the starter runs, so a worker that starts at once
                // already finds itself in the list.
                currentWorkerCount++;
                addListener(worker);
                try {
                    runnableStarter.start(worker);
                } catch (Exception ex) {
                    // A failing starter is undone: the count drops, the worker is removed and
                    // destroyed, and listeners receive the exception with no worker or connection;
                    // the Error branch does the same and neither rethrows.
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
     * Stopping is two-phase: workers are marked here and the state becomes STOPPING; STOPPED is
     * only reached in releaseAndSetToStopped once no worker is listed.
     */
    public void stop() {

        if (Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.stop() on [" + getServerKey() + ']');
        }

        synchronized (requestQueue) {

            if (getState() == JCoServerState.STOPPED) {
                throw new JCoRuntimeException(136, "JCoServer " + name + " is already stopped or wasn't started yet");
            } else if (getState() == JCoServerState.STOPPING) {
                throw new JCoRuntimeException(136, "JCoServer " + name + " is already stopping");
            }

            synchronized (listeners) {
                stop(currentWorkerCount);
            }

            setState(JCoServerState.STOPPING);
        }
    }

    /**
     * Walks from the newest worker towards the oldest, marking up to count workers not yet
     * stopping; for [A, B(stopping), C] and count 2, C and A are marked and currentWorkerCount
     * drops by 2.
     */
    protected final void stop(int count) {

        synchronized (this.requestQueue) {
            synchronized (listeners) {

                int idx = listeners.size();

                while (--idx >= 0 && count > 0) {
                    ServerWorkerInternal worker = listeners.get(idx);

                    if (!worker.isStopping()) {
                        worker.setStopping(true);
                        count--;
                        currentWorkerCount--;
                    }
                }
            }
            // Workers blocked in getRequest wake up and can see their stopping flag.
            requestQueue.notifyAll(); // wake up all waiting worker threads
        }
    }

    /**
     * Snapshot under the collection's lock, so size and stateful count belong to the same moment.
     */
    protected final int computeConnectionDelta(Collection<? extends AbstractConnection> connections, int connectionCount) {

        final int stateful;
        final int currentConnectionSize;

        synchronized (connections) {
            stateful = getNumStatefulConnections(connections);
            currentConnectionSize = connections.size();
        }

        // stateful server connections are not counted against the
        // requested connection count
        int delta = connectionCount - (currentConnectionSize - stateful);

        // check whether the delta will exceed the max connection count limit
        int maxConnectionCount = getMaxConnectionCount();
        // Example: count 2, 4 connections, 3 stateful, maximum 4 gives delta 1 but
        // possibleMaxDelta 0, so 0 is returned; already above the maximum the result is negative.
        if (maxConnectionCount > 0 && delta > 0) {
            int possibleMaxDelta = maxConnectionCount - currentConnectionSize;
            if (delta > possibleMaxDelta) {
                return possibleMaxDelta;
            }
        }

        return delta;
    }

    /**
     * A connection counts as stateful when it has a session ID; callers hold the collection's lock
     * while this iterates.
     */
    protected int getNumStatefulConnections(Collection<? extends AbstractConnection> connections) {
        
        int stateful = 0; // stateful connections are bound to session ids
        for (java.util.Iterator<? extends AbstractConnection> it = connections.iterator(); it.hasNext(); ) {
            if (it.next().getSessionId() != null) stateful++;
        }
        return stateful;
    }

    /**
     * Keeps one spare worker beyond the requests in process, within the minimum and maximum worker
     * counts.
     */
    protected final void adjustWorkers() {

        synchronized (requestQueue) {

            // Example: 3 requests and 2 workers give 2; with maximum 5, couldBeStarted is 3 and 2
            // workers start, with maximum 3 only 1 starts; couldBeStarted of 0 or less starts
            // none.
            int niceToHave = (currentRequestsInProcess - getCurrentWorkerCount()) + 1;
            if (niceToHave > 0) {
                int couldBeStarted = getMaxWorkerCount() - getCurrentWorkerCount();
                if (couldBeStarted > niceToHave) start(niceToHave);
                else start(couldBeStarted);
            } else if (niceToHave < 0) {
                // never go below the minimum worker count
                if (getCurrentWorkerCount() + niceToHave < getMinWorkerCount()) {
                    if (getCurrentWorkerCount() > getMinWorkerCount()) {
                        stop(getCurrentWorkerCount() - getMinWorkerCount());
                    }
                } else {
                    stop(-niceToHave);
                }
            }
        }
    }

    /**
     * Rejected with group 131 when below the current connection count; before any connection count
     * is accepted that count is 0, so every non-negative value passes.
     */
    public final void setMaxConnectionCount(int count) {
        checkMaxConnectionCount(count);
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMaxConnectionCount(").append(count).append(')').toString());
        }
        maxConnectionCount = count;
    }

    private final void checkMaxConnectionCount(int count) {
        int connectionCount = getConnectionCount();
        if (count < connectionCount) {
            throw new JCoRuntimeException(131, "maximum connection count " + count + " is less than connection count " + connectionCount);
        }
    }

    public final int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    /**
     * Checks, then records the count, then derives the worker counts from it and the worker
     * properties.
     */
    public void setConnectionCount(int count) {
        checkConnectionCount(count);
        connectionCountInitial = count;
        setWorkerCountFromConnectionCount(count);
    }

    /**
     * Range 1..100 always; the maximum is compared only when it is greater than 0.
     */
    private final void checkConnectionCount(int count) {
        if (count < 1 || count > 100) {
            throw new JCoRuntimeException(131, "connection count argument value " + count + " is not in the valid range [1..100]; recommended value is 2");
        } else if (maxConnectionCount > 0 && count > maxConnectionCount) {
            throw new JCoRuntimeException(131, "connection count argument value " + count + " is greater than maximum connection count " + maxConnectionCount);
        }
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setConnectionCount(").append(count).append(')').toString());
        }
    }

    /**
     * Example: count 2 and no worker properties give max 2 and min 2; worker_thread_count 10 alone
     * gives max 10 and min 10; adding worker_thread_min_count 3 gives min 3.
     */
    private final void setWorkerCountFromConnectionCount(int count) {

        // take the connection count as default value for maxWorker and minWorker
        int workerCount = count;

        // set max worker count
        String workerCountValue = getProperty("jco.server.worker_thread_count");
        if (workerCountValue != null) {
            // predefined in the parameters
            workerCount = Integer.parseInt(workerCountValue);
            setWorkerCount(workerCount);
        } else {
            // set the maximum number of workers equal to the connection count
            setWorkerCount(workerCount);
        }

        // set min worker count
        int workerCountMin = workerCount;
        String minWworkerCountValue = getProperty("jco.server.worker_thread_min_count");
        if (minWworkerCountValue != null) {
            workerCountMin = Integer.parseInt(minWworkerCountValue);
            setMinWorkerCount(workerCountMin);
        } else if (workerCountMin > 0) {
            setMinWorkerCount(workerCountMin);
        }
    }

    /**
     * Range 1..100; a minimum above the new maximum is lowered to it, for example minimum 5 and
     * new maximum 3 leave both at 3.
     */
    private final void setWorkerCount(int workerCount) {
        if (workerCount < 1 || workerCount > 100) {
            throw new JCoRuntimeException(131, "worker thread count argument value " + workerCount + " is not in the valid range [1..100]");
        } else {
            if (Trace.isOn(8)) {
                Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setWorkerCount(").append(workerCount).append(')').toString());
            }
            maxWorkerCount = workerCount;
            if (minWorkerCount > maxWorkerCount) {
                minWorkerCount = maxWorkerCount;
            }
        }
    }

    /**
     * Must run after setWorkerCount, because the valid range is 1 up to the current maximum.
     */
    private final void setMinWorkerCount(int minimumWorkerCount) {
        if (minimumWorkerCount < 1 || minimumWorkerCount > maxWorkerCount) {
            throw new JCoRuntimeException(131, "minimum worker thread count argument value " + minimumWorkerCount + " is not in the valid range between 1 and the maximum worker thread count [1.." + maxWorkerCount + ']');
        } else {
            if (Trace.isOn(8)) {
                Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMinWorkerCount(").append(minimumWorkerCount).append(')').toString());
            }
            minWorkerCount = minimumWorkerCount;
        }
    }

    /**
     * Only traces; nothing is freed here.
     */
    public final void release() {

        if (Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.release() on [" + getServerKey() + ']');
        }
    }

    /**
     * Returns the stored object itself, so changes made through it affect the server directly.
     */
    public final Properties getProperties() {
        return properties;
    }

    public final boolean getTrace() {
        // Only the exact value "1" turns tracing on; a missing property or any other value means
        // off.
        String value = getProperty("jco.server.trace");
        return value != null ? value.equals("1") : false;
    }

    public final void setTrace(boolean trace) throws JCoException {
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoAPI] JCoServer.setTrace(" + trace + "), current state " + getTrace());
        }
        // Only on a real change: stores "1" or "0" and rebuilds the access information from all
        // properties.
        if (getTrace() != trace) {
            properties.setProperty("jco.server.trace", trace ? "1" : "0");
            initialize(properties);
        }
    }

    protected abstract AbstractServerWorker createServerWorkerInstance();

    public final void dispatch(AbstractServerConnection conn) {
        // The duplicate check runs only when that trace level is on, and even then the connection
        // is only reported and still queued.
        if (Trace.isOn(16) && requestQueue.contains(conn)) {
            Trace.fireTrace(16, new StringBuilder(150).append("[JCoAPI] ERROR: Connection handle [").append(conn.getConnectionId()).append('/').append(conn.getConversationID()).append("] passed from the dispatcher to be added in the queue has already been added previously!").toString());
        }
        requestQueue.addRequest(conn);
    }

    /**
     * Does nothing while any worker is listed; the call that sees the last worker gone releases
     * the server from the manager and sets STOPPED.
     */
    public final void releaseAndSetToStopped() {
        synchronized (requestQueue) {
            synchronized (listeners) {
                if (listeners.size() == 0) {
                    serverManager.releaseServer(this);
                    setState(JCoServerState.STOPPED);
                }
            }
        }
    }

    final void processQueuedRequests() {
        // Wakes one waiting worker per queued request.
        this.requestQueue.processQueuedRequest();
    }

    final boolean isAuthorized(String sysID) {
        // Delegates to the access information built by initialize().
        return accessParams.isSystemIdAllowed(sysID);
    }

    public final JCoServerState getState() {
        return state;
    }

    final boolean isAuthorized(byte[] sncPartnerName) {
        return accessParams.isSncPartnerAllowed(sncPartnerName);
    }

    /**
     * One monitor per server, created under this object's lock; it reads live values on every
     * call.
     */
    public final JCoServerMonitor getMonitor() {
        synchronized (this) {
            if (monitor == null) {
                monitor = new ServerMonitor();
            }
        }
        return monitor;
    }

    public final TenantContext getTenantContext() {
        return context;
    }

    public final String getTenant() {
        // The default tenant is reported as null rather than by its name.
        return JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context) ? null : context.getTenant();
    }

    public final void fireServerExceptionOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Exception exception) {
        // The size check before locking skips all work when no listener is registered.
        if (serverExceptionListeners.size() > 0) {
            synchronized (serverExceptionListeners) {
                String connID = null;
                JCoServerContext context = null;
                try {
                    // A null connection is reported as "[GENERAL]" and a null worker as a null
                    // context; if getConnectionId throws IllegalStateException, both connID and
                    // context stay null.
                    connID = (conn != null) ? conn.getConnectionId() : "[GENERAL]";
                    context = (worker != null) ? worker.getContext() : null;
                } catch (IllegalStateException ise) {
                    // ignored
                } catch (Throwable th) {
                    Trace.fireTraceCritical("Error in JCoServer.fireServerExceptionOccurred()", th);
                }
                for (int i = 0; i < serverExceptionListeners.size(); i++) {
                    JCoServerExceptionListener listener = serverExceptionListeners.get(i);
                    // Each listener is isolated: anything it throws is traced and the next
                    // listener still runs.
                    try {
                        listener.serverExceptionOccurred(this, connID, context, exception);
                    } catch (Throwable th) {
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverExceptionOccurred()", th);
                    }
                }
            }
        }
    }

    public final void fireServerErrorOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Error error) {
        if (serverErrorListeners.size() > 0) {
            synchronized (serverErrorListeners) {
                // Unlike the exception variant, the connection ID lookup is outside any try, while
                // getContext is called per listener inside the try, so a failing lookup there only
                // skips that listener.
                String connID = (conn != null) ? conn.getConnectionId() : "[GENERAL]";
                for (int i = 0; i < serverErrorListeners.size(); i++) {
                    JCoServerErrorListener listener = serverErrorListeners.get(i);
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
     * Runs under stateMutex held by setState; the outer catch makes sure nothing thrown here
     * escapes into setState.
     */
    private final void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState) {
        try {
            if (serverStateChangedListeners.size() > 0) {
                synchronized (serverStateChangedListeners) {
                    for (int i = 0; i < serverStateChangedListeners.size(); i++) {
                        JCoServerStateChangedListener listener = serverStateChangedListeners.get(i);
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

    public final JCoServerCallHandlerFactory getCallHandlerFactory() {
        return callHandlerFactory;
    }

    public final JCoServerThreadStarter getServerThreadStarter() {
        return runnableStarter;
    }

    public final JCoServerSecurityHandler getSecurityHandler() {
        return securityHandler;
    }

    /**
     * Not restricted by state; the factory type is checked only in checkRuntimeConfiguration at
     * start.
     */
    public final void setCallHandlerFactory(JCoServerCallHandlerFactory aCallHandlerFactory) {
        this.callHandlerFactory = aCallHandlerFactory;
    }

    /**
     * Replaces the default reference; null clears the default, and when no box exists yet an empty
     * box is still created, which satisfies the start check.
     */
    public final void setRepository(JCoDestination destination) {
        if (jcoRepositoryBox == null) {
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox(destination);
        } else {
            jcoRepositoryBox.setRepository(destination);
        }
    }

    public final void setRepository(JCoRepository repository) {
        if (jcoRepositoryBox == null) {
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox(repository);
        } else {
            jcoRepositoryBox.setRepository(repository);
        }
    }

    /**
     * The SID is trimmed and must have exactly 3 characters, the client is trimmed and must be 3
     * digits or null; " ABC " with "001" gives key "ABC(001)", with a null client "ABC", which
     * matches every client.
     */
    public final void setRepository(String sid, String client, JCoDestination destination) throws JCoRuntimeException {
        if (sid != null) {
            sid = sid.trim();
        }
        if (sid == null || sid.length() != 3) {
            throw new JCoRuntimeException(101, "Illegal SID \"" + sid + "\" encountered in JCoServer.setRepository(sid, client, destination). SID must consist of exactly 3 characters.");
        }
        if (client != null) {
            client = client.trim();
            if (client.length() != 3 || !Character.isDigit(client.charAt(0)) || !Character.isDigit(client.charAt(1)) || !Character.isDigit(client.charAt(2))) {
                throw new JCoRuntimeException(101, "Illegal client \"" + client + "\" encountered in JCoServer.setRepository(sid, client, destination). Client must consist of exactly 3 digits.");
            }
        } // else: the rule applies to all clients of the system
        String key = (client == null) ? sid : new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
        // A null destination removes the rule, and the box throws group 101 if no rule with that
        // key exists.
        setRepositoryMappingRule(key, destination);
    }

    /**
     * Same checks and key format as the destination variant, mapping the key to a fixed
     * repository.
     */
    public final void setRepository(String sid, String client, JCoRepository repository) throws JCoRuntimeException {
        if (sid != null) {
            sid = sid.trim();
        }
        if (sid == null || sid.length() != 3) {
            throw new JCoRuntimeException(101, "Illegal SID \"" + sid + "\" encountered in JCoServer.setRepository(sid, client, repository). SID must consist of exactly 3 characters.");
        }
        if (client != null) {
            client = client.trim();
            if (client.length() != 3 || !Character.isDigit(client.charAt(0)) || !Character.isDigit(client.charAt(1)) || !Character.isDigit(client.charAt(2))) {
                throw new JCoRuntimeException(101, "Illegal client \"" + client + "\" encountered in JCoServer.setRepository(sid, client, repository). Client must consist of exactly 3 digits.");
            } // else: good clients are with three digits
        } // else: the rule applies to all clients of the system
        String key = (client == null) ? sid : new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
        setRepositoryMappingRule(key, repository);
    }

    /**
     * Creates an empty box on demand; keys from the setRepository(sid, client, ...) methods are
     * never null.
     */
    private final void setRepositoryMappingRule(String key, JCoDestination destination) {
        if (jcoRepositoryBox == null) {
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox();
        }
        jcoRepositoryBox.setRepository(key, destination);
    }

    private final void setRepositoryMappingRule(String key, JCoRepository repository) {
        if (jcoRepositoryBox == null) {
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox();
        }
        jcoRepositoryBox.setRepository(key, repository);
    }

    /**
     * Resolves a destination reference lazily; null when the box has no default.
     */
    public final JCoRepository getRepository() {
        return jcoRepositoryBox.getRepository();
    }

    public final JCoRepository getRepository(JCoServerContextInfo serverCtx) {
        // Picks the repository by the caller's system ID and client as described in the box's
        // getRepository(ctx).
        return jcoRepositoryBox.getRepository(serverCtx);
    }

    public final void setServerThreadStarter(JCoServerThreadStarter starter) {
        this.runnableStarter = starter;
    }

    public final void setSecurityHandler(JCoServerSecurityHandler handler) {
        // Checked before any field is changed, so a rejected call leaves the old handler and flags
        // in place.
        if (getState() != JCoServerState.STOPPED) {
            throw new IllegalStateException("The server's security handler must not be changed once the server is started");
        }
        this.securityHandler = handler;

        // Check for deprecated server security handler methods: if the method is
        // not overridden by the handler class, the deprecated method is used.
        usesDeprecatedAuthenticationMethod = false;
        usesDeprecatedAuthorizationMethod = false;

        if (securityHandler != null) {
            try {
                // getMethod also finds inherited public methods; a declaring class equal to
                // JCoServerSecurityHandler means the handler class does not provide the method
                // itself.
                Method method = securityHandler.getClass().getMethod("authenticate", JCoServerContextInfo.class, JCoServerAuthenticationData[].class);
                if (method.getDeclaringClass() == JCoServerSecurityHandler.class) {
                    usesDeprecatedAuthenticationMethod = true;
                }
            } catch (NoSuchMethodException ex) {
                // ignore
            }

            try {
                Method method = securityHandler.getClass().getMethod("checkAuthorization", JCoServerContextInfo.class, JCoServerUserContext.class, String.class);
                if (method.getDeclaringClass() == JCoServerSecurityHandler.class) {
                    usesDeprecatedAuthorizationMethod = true;
                }
            } catch (NoSuchMethodException ex) {
                // ignore
            }
        }
    }

    public final JCoServerTIDHandler getTIDHandler() {
        return tidHandler;
    }

    public final void setTIDHandler(JCoServerTIDHandler handler) {
        this.tidHandler = handler;
    }

    public final JCoServerUnitIDHandler getUnitIDHandler() {
        return unitIDHandler;
    }

    public final void setUnitIDHandler(JCoServerUnitIDHandler handler) {
        this.unitIDHandler = handler;
    }

    public final DefaultThroughput getThroughput() {
        return throughput;
    }

    /**
     * Equivalent to setThroughput(null).
     */
    public final void removeThroughput() {
        setThroughput(null);
    }

    public void setThroughput(JCoThroughput aThroughput) {
        if (aThroughput == null) {
            this.throughput = null;
        } else {
            // Only the runtime's own implementation is accepted; any other JCoThroughput raises
            // group 131.
            if (aThroughput instanceof DefaultThroughput) {
                this.throughput = (DefaultThroughput) aThroughput;
            } else {
                throw new JCoRuntimeException(131, "Illegal instance passed to setThroughput - use JCo.createThroughput()");
            }
        }
    }

    public boolean usesDeprecatedAuthenticationMethod() {
        return usesDeprecatedAuthenticationMethod;
    }

    public boolean usesDeprecatedAuthorizationMethod() {
        return usesDeprecatedAuthorizationMethod;
    }

    /**
     * Before initialize() has run, access control is left as it is.
     */
    private final void installAccessControl() throws JCoException {
        if (accessParams != null) {
            accessParams.installAccessControl(getProperties());
        }
    }

    /**
     * Reads the server's live values on each call; nothing is cached, so two calls may disagree.
     */
    private final class ServerMonitor implements JCoServerMonitor {

        ServerMonitor() {
        }

        public String getServerName() {
            return AbstractServer.this.getServerName();
        }

        public int getStatelessConnectionCount() {
            return AbstractServer.this.getCurrentConnectionCountStateless();
        }

        public int getCurrentConnectionCount() {
            return AbstractServer.this.getCurrentConnectionCount();
        }

        public int getUsedServerThreadCount() {
            // Threads currently between getRequest and requestFinished in the queue.
            return AbstractServer.this.getRequestQueue().getUsedThreadCount();
        }

        public int getServerThreadCount() {
            // Reports the configured maximum worker count.
            return AbstractServer.this.getServeRunnableCount();
        }

        public int getCurrentServerThreadCount() {
            // Counts listed workers, including those already marked as stopping.
            return AbstractServer.this.getCurrentServerRunnableCount();
        }

        public int getMaximumUsedServerThreadCount() {
            return AbstractServer.this.getMaxUsedServerRunnableCount();
        }

        public int getMaximumQueuedServerRequestsCount() {
            return AbstractServer.this.getMaxQueuedRequestsCount();
        }

        public List<? extends JCoConnectionData> getConnectionsData() {
            // A fresh list on every call, filled by the server's getMonitoredData.
            List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
            AbstractServer.this.getMonitoredData(monitoredData);
            return monitoredData;
        }

        public JCoServerState getState() {
            return AbstractServer.this.getState();
        }
    }

    /**
     * A FIFO of connections whose monitor guards the list and the counters; AbstractServer also
     * uses that monitor as its lifecycle lock, so notifyAll from stop or destroy reaches workers
     * waiting here.
     */
    private static final class DefaultRequestQueue implements ServerRequestQueue {

        private java.util.List<AbstractServerConnection> queue;
        /**
         * Peak queue length, raised in addRequest and never lowered.
         */
        private int maxQueuedRequests;
        /**
         * Peak of usedThreadCount, raised in getRequest and never lowered.
         */
        private int maxUsedThreadCount;
        /**
         * Raised in getRequest when a connection is handed out and lowered in requestFinished, so
         * each taken request needs one matching requestFinished call.
         */
        private int usedThreadCount;

        private int getMaxQueuedRequestsCount() {
            return maxQueuedRequests;
        }

        public boolean contains(AbstractServerConnection conn) {
            synchronized (this) {
                return this.queue.contains(conn);
            }
        }

        private int getMaxWorkingThreadsCount() {
            return maxUsedThreadCount;
        }

        private DefaultRequestQueue() {
            queue = new java.util.LinkedList<AbstractServerConnection>();
            maxQueuedRequests = 0;
            usedThreadCount = 0;
            maxUsedThreadCount = 0;
        }

        /**
         * Example: a queue of 2 grows to 3, and a peak of 2 becomes 3; one waiting worker is woken
         * per added request.
         */
        public void addRequest(AbstractServerConnection connRequest) {
            synchronized (this) {
                queue.add(connRequest);
                if (queue.size() > maxQueuedRequests) {
                    maxQueuedRequests = queue.size(); // update of derived and changed information for monitoring
                }
                notify();
            }
        }

        /**
         * One notify per queued request: with 3 queued, up to 3 waiting workers wake up.
         */
        private void processQueuedRequest() {
            synchronized (this) {
                int numRequests = queue.size();
                for (int i = 0; i < numRequests; i++) {
                    notify(); // wake up one waiting worker thread per queued request
                }
            }
        }

        /**
         * Takes the head of the queue and counts the calling thread as used.
         */
        public AbstractServerConnection getRequest() {
            synchronized (this) {
                if (queue.size() > 0) {
                    AbstractServerConnection connRequestHandle = queue.remove(0);
                    usedThreadCount++;
                    if (usedThreadCount > maxUsedThreadCount) {
                        maxUsedThreadCount = usedThreadCount; // update of derived and changed information for monitoring
                    }
                    return connRequestHandle;
                } else {
                    try {
                        // After waking, null is returned instead of checking the queue again, so
                        // the caller must call again to get a request that arrived meanwhile; an
                        // interrupt is swallowed and its flag stays cleared.
                        wait();
                    } catch (InterruptedException e) {
                        // ignored, the caller gets null
                    }
                    return null;
                }
            }
        }

        private AbstractServerConnection remove(int i) {
            synchronized (this) {
                return queue.remove(i);
            }
        }

        /**
         * Not synchronized itself; destroy() calls it while holding the queue's lock.
         */
        private int size() {
            return queue.size();
        }

        public void requestFinished() {
            synchronized (this) {
                usedThreadCount--;
            }
        }

        /**
         * Read without the lock, so the value may be slightly out of date.
         */
        public int getUsedThreadCount() {
            return usedThreadCount;
        }
    }

    /**
     * Holds an optional default reference and optional rules keyed by "SID" or "SID(client)"; the
     * map is null whenever it would be empty, and a null key always means the default.
     */
    private static final class DefaultJCoRepositoryMapBox implements JCoRepositoryMapBox {

        /**
         * Points either to a destination, whose repository is resolved and cached on demand, or
         * directly to a repository; set() keeps exactly one of them non-null.
         */
        private static final class JCoRepositoryReference {

            private JCoDestination dest;
            private JCoRepository repo;
            /**
             * Cached text of toString; cleared whenever dest or repo change.
             */
            private String tostring;

            private JCoRepositoryReference(JCoDestination destination) {
                this.dest = null;
                this.repo = null;
                this.tostring = null;
                set(destination);
            }

            private JCoRepositoryReference(JCoRepository repository) {
                this.dest = null;
                this.repo = null;
                this.tostring = null;
                set(repository);
            }

            private JCoDestination getDestination() {
                return dest;
            }

            /**
             * A direct repository is returned as it is; for a destination the cached repository is
             * used until the destination becomes invalid.
             */
            private JCoRepository getRepository() {
                if (dest != null) {
                    // An invalid destination drops the cached repository and is looked up again by
                    // name; a missing or failing lookup raises a runtime exception naming the
                    // reference.
                    if (!dest.isValid()) {
                        if (repo != null) {
                            repo = null;
                            tostring = null;
                        }
                        try {
                            JCoDestination newDest = JCoDestinationManager.getDestination(dest.getDestinationName());
                            if (newDest == null) {
                                throw new JCoRuntimeException(106, new StringBuilder(40 + this.toString().length()).append("Failed to refresh repository reference ").append(this.toString()).toString());
                            }
                            dest = newDest;
                        } catch (JCoException jex) {
                            throw new JCoRuntimeException(jex.getGroup(), jex.getKey(), new StringBuilder(40 + this.toString().length()).append("Failed to refresh repository reference ").append(this.toString()).toString(), jex);
                        }
                    }
                    if (repo != null) {
                        return repo;
                    }

                    try {
                        // Cached so later calls skip the lookup; a null repository raises group
                        // 106.
                        repo = dest.getRepository();
                        if (repo == null) {
                            throw new JCoRuntimeException(106, new StringBuilder(40 + this.toString().length()).append("Failed to resolve repository reference ").append(this.toString()).toString());
                        }
                        // The text changes from the '@' to the '>' form once a repository is
                        // resolved.
                        tostring = null;
                    } catch (JCoException jex) {
                        throw new JCoRuntimeException(jex.getGroup(), jex.getKey(), new StringBuilder(40 + this.toString().length()).append("Failed to resolve repository reference ").append(this.toString()).toString(), jex);
                    }
                }
                return repo;
            }

            private final void set(JCoDestination destination) {
                dest = destination;
                repo = null;
                tostring = null;
            }

            private final void set(JCoRepository repository) {
                dest = null;
                repo = repository;
                tostring = null;
            }

            public String toString() {
                if (tostring == null) {
                    if (dest != null) {
                        if (repo != null) {
                            String name = repo.getName();
                            tostring = (name != null) ? new StringBuilder(name.length() + 1).append('>').append(name).toString() : ">no-name";
                        } else {
                            String name = dest.getDestinationName();
                            tostring = (name != null) ? new StringBuilder(name.length() + 1).append('@').append(name).toString() : "@no-name";
                        }
                    } else if (repo != null) {
                        String name = repo.getName();
                        tostring = (name != null) ? new StringBuilder(name.length() + 1).append('=').append(name).toString() : "=no-name";
                    } else {
                        tostring = "null";
                    }
                }
                return tostring;
            }

        }

        /**
         * Null means there is no default.
         */
        private JCoRepositoryReference defaultRepoRef;
        /**
         * A Hashtable created on the first rule and set back to null when the last rule is
         * removed, so getRepository(ctx) can skip the rule lookup.
         */
        private Map<String, JCoRepositoryReference> map;

        /**
         * Starts with neither default nor rules, for mapping rules set before any default.
         */
        private DefaultJCoRepositoryMapBox() {
        }

        private DefaultJCoRepositoryMapBox(JCoDestination destination) {
            setRepository(destination);
        }

        private DefaultJCoRepositoryMapBox(JCoRepository repository) {
            setRepository(repository);
        }

        /**
         * @return map containing only the entries that reference a destination; the default entry has the key null.
         */
        public Map<String, JCoDestination> getDestinationMap() {
            // References to direct repositories are left out; HashMap allows the null key used for
            // the default, which Hashtable would not.
            Map<String, JCoDestination> destinations = new HashMap<String, JCoDestination>(this.size() * 4);
            JCoDestination dest = null;
            if (defaultRepoRef != null) {
                dest = defaultRepoRef.getDestination();
                if (dest != null) {
                    destinations.put(null, dest);
                }
            }
            if (map != null) {
                for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
                    String key = it.next();
                    dest = map.get(key).getDestination();
                    if (dest != null) {
                        destinations.put(key, dest);
                    }
                }
            }
            return destinations;
        }

        private JCoRepository getRepository() {
            // Without a default null is returned; the trace notes the missing reference.
            if (defaultRepoRef == null) {
                if (Trace.isOn(2)) {
                    Trace.fireTrace(2, "[JCoAPI] No default repository reference found in repository box", true);
                }
                return null;
            }
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef);
            }
            return defaultRepoRef.getRepository();
        }

        /**
         * A null context always uses the default reference.
         */
        private JCoRepository getRepository(JCoServerContextInfo ctx) {
            if (ctx == null) {
                return getRepository();
            }
            String sid = null;
            String client = null;
            if (map != null) {
                // A missing system ID becomes "EXTERN" and a missing client "***", so lookup keys
                // are never built from null.
                sid = ctx.getConnectionAttributes().getSystemID();
                if (sid == null) {
                    sid = "EXTERN";
                }

                client = ctx.getConnectionAttributes().getClient();
                if (client == null) {
                    client = "***";
                }

                // first look for a rule matching SID and client, then for one matching the SID only
                JCoRepositoryReference repoRef = map.get(new StringBuilder(11).append(sid).append('(').append(client).append(')').toString());
                if (repoRef != null) {
                    if (Trace.isOn(16)) {
                        String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
                        Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " and client " + client + " for the call from " + callFrom);
                    }
                    return repoRef.getRepository();
                }

                repoRef = map.get(sid);
                if (repoRef != null) {
                    if (Trace.isOn(16)) {
                        String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
                        Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " for the call from " + callFrom);
                    }
                    return repoRef.getRepository();
                }
            }

            // Without rules the attributes are read only for the trace line.
            if (defaultRepoRef != null) {
                if (Trace.isOn(16)) {
                    if (sid == null) {
                        sid = ctx.getConnectionAttributes().getSystemID();
                        if (sid == null) {
                            sid = "EXTERN";
                        }
                        client = ctx.getConnectionAttributes().getClient();
                        if (client == null) {
                            client = "***";
                        }
                    }
                    String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
                    Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef + " for the call from " + callFrom);
                }
                return defaultRepoRef.getRepository();
            }

            // neither a matching mapping rule nor a default repository reference
            if (sid == null) {
                sid = ctx.getConnectionAttributes().getSystemID();
                if (sid == null) {
                    sid = "EXTERN";
                }
                client = ctx.getConnectionAttributes().getClient();
                if (client == null) {
                    client = "***";
                }
            }
            String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
            String error = "No repository reference found for the call from " + callFrom + " in " + mapToString();
            if (Trace.isOn(2)) {
                Trace.fireTrace(2, new StringBuilder(error.length() + 9).append("[JCoAPI] ").append(error).toString());
            }
            throw new JCoRuntimeException(101, error);
        }

        /**
         * A null destination clears the default; otherwise the existing reference object is reused
         * and re-pointed.
         */
        private final void setRepository(JCoDestination destination) {
            if (destination == null) {
                defaultRepoRef = null;
            } else {
                if (defaultRepoRef == null) {
                    defaultRepoRef = new JCoRepositoryReference(destination);
                } else {
                    defaultRepoRef.set(destination);
                }
            }
        }

        private final void setRepository(JCoRepository repository) {
            if (repository == null) {
                defaultRepoRef = null;
            } else {
                if (defaultRepoRef == null) {
                    defaultRepoRef = new JCoRepositoryReference(repository);
                } else {
                    defaultRepoRef.set(repository);
                }
            }
        }

        /**
         * A null key addresses the default; a non-null destination replaces any rule with the same
         * key, and a null one removes the rule.
         */
        private void setRepository(String key, JCoDestination destination) throws JCoRuntimeException {
            if (key == null) {
                setRepository(destination);
            } else {
                if (destination != null) {
                    if (map == null) {
                        map = new Hashtable<String, JCoRepositoryReference>(11);
                    }
                    JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(destination));
                    if (removed != null && Trace.isOn(4)) {
                        Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed + " was replaced by destination " + destination.getDestinationName() + " for system " + key, true);
                    }
                } else {
                    // a null destination removes the mapping rule
                    JCoRepositoryReference removed = (map != null) ? map.remove(key) : null;
                    if (removed == null) {
                        // Removing a key that was never set fails with group 101 and lists the
                        // current mapping.
                        throw new JCoRuntimeException(101, "Removal of repository reference for key " + key + " failed because it was not defined before in " + mapToString());
                    }
                    // An emptied map goes back to null, keeping the rule that the map is never
                    // empty.
                    if (map.isEmpty()) {
                        map = null;
                    }
                }
            }
        }

        /**
         * Same rules as the destination variant, with a fixed repository as the target.
         */
        private void setRepository(String key, JCoRepository repository) throws JCoRuntimeException {
            if (key == null) {
                setRepository(repository);
            } else {
                if (repository != null) {
                    if (map == null) {
                        map = new Hashtable<String, JCoRepositoryReference>(11);
                    }
                    JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(repository));
                    if (removed != null && Trace.isOn(4)) {
                        Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed + " was replaced by repository " + repository.getName() + " for system " + key, true);
                    }
                } else {
                    JCoRepositoryReference removed = (map != null) ? map.remove(key) : null;
                    if (removed == null) {
                        throw new JCoRuntimeException(101, "Removal of repository reference for key " + key + " failed because it was not defined before in " + mapToString());
                    }
                    if (map.isEmpty()) {
                        map = null;
                    }
                }
            }
        }

        private int size() {
            // Counts the default as one entry plus each rule.
            return (defaultRepoRef == null ? 0 : 1) + (map == null ? 0 : map.size());
        }

        private String mapToString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append("mapped repositories: { ");
            boolean first = true;
            if (defaultRepoRef != null) {
                first = false;
                sb.append("%%DEFAULT=").append(defaultRepoRef);
            }
            if (map != null) {
                for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
                    String key = it.next();
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(key).append('=').append(map.get(key));
                }
            }
            sb.append(" }");
            return sb.toString();
        }

        public String toString() {
            return "JCoRepositoryMapBox for " + mapToString();
        }
    }

    /**
     * Reads mapping rules either from one property with rules separated by ';' and numbered from
     * 1, or from numbered jco.server.repository_map.<n> properties, never both; rules are kept
     * sorted by number, and nextRule must be called before the system methods of each rule.
     */
    public final static class MappingRuleParser {

        private String currentDestination;
        private String systems; // null or string containing one or more system ids, separated by comma
        /**
         * Sorted by rule number, so nextRule visits rules in ascending order whatever the property
         * order was.
         */
        private SortedMap<Integer, String> rules;
        private Iterator<Integer> keyIterator;
        private Integer currentRuleNumber;
        private String currentRule;

        private MappingRuleParser(SortedMap<Integer, String> rulesMap) {
            this.rules = rulesMap;
            this.keyIterator = rulesMap.keySet().iterator();
        }

        /**
         * Returns null when no key starts with the prefix; a one-line property with an empty value
         * still returns a parser with no rules.
         */
        public static MappingRuleParser parse(Properties properties) throws JCoException {
            SortedMap<Integer, String> rules = null;
            boolean oneLineRule = false;
            boolean multiLineRule = false;
            for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (key.startsWith("jco.server.repository_map")) {
                    if (rules == null) {
                        rules = new TreeMap<Integer, String>();
                    }
                    // A longer key must continue with '.' and a number;
                    // "jco.server.repository_mapX" is rejected as illegal,
                    // "jco.server.repository_map.x" fails to parse.
                    if ("jco.server.repository_map".length() < key.length()) {
                        // Whichever notation is met second causes the error, so mixing is rejected
                        // in any key order.
                        if (oneLineRule) {
                            // mixed rule notations are not allowed
                            throw new JCoException(101, new StringBuilder().append("Combination of repository mapping rules [").append(key).append("] and [").append("jco.server.repository_map").append("] is not allowed").toString());
                        }
                        multiLineRule = true;
                        // rules of the form jco.server.repository_map.<number>
                        if (key.charAt("jco.server.repository_map".length()) == '.') {
                            String ruleNumber = key.substring("jco.server.repository_map".length() + 1).trim();
                            try {
                                rules.put(Integer.valueOf(ruleNumber), properties.getProperty(key));
                            } catch (NumberFormatException nfe) {
                                throw new JCoException(101, "Unable to parse the repository rule [" + key + ']', nfe);
                            }
                        } else {
                            throw new JCoException(101, "Illegal property key " + key + ". Expected " + "jco.server.repository_map" + ".<number>.");
                        }
                    } else {
                        if (multiLineRule) {
                            // mixed rule notations are not allowed
                            throw new JCoException(101, new StringBuilder().append("Combination of repository mapping rules [").append(key).append("] and [").append("jco.server.repository_map").append(".x] is not allowed").toString());
                        }
                        oneLineRule = true;
                        // rules set in one line, separated by ';'
                        java.util.StringTokenizer stoken = new java.util.StringTokenizer(properties.getProperty(key), ";");
                        int ruleIdx = 1; // we start with rule number 1
                        while (stoken.hasMoreTokens()) {
                            rules.put(ruleIdx, stoken.nextToken());
                            ruleIdx++;
                        }
                    }
                }
            }
            if (rules != null) {
                return new MappingRuleParser(rules);
            } else {
                return null;
            }
        }

        public final boolean hasNextRule() {
            return keyIterator.hasNext();
        }

        public final void nextRule() throws JCoException {
            // Gaps are rejected: numbers 1, 2, 4 fail after 2 with "Missing repository rule with
            // number 3"; the first rule may have any number.
            Integer ruleNumber = keyIterator.next();
            currentRule = rules.get(ruleNumber).trim();
            if (currentRuleNumber != null && ruleNumber.intValue() - currentRuleNumber.intValue() > 1) {
                throw new JCoException(101, "Missing repository rule with number " + (currentRuleNumber.intValue() + 1));
            }
            // Recorded before parsing, so the gap check for the next rule still works after a rule
            // is parsed.
            currentRuleNumber = ruleNumber;
            try {
                // a rule has the form <systems>=<destination>
                int i = currentRule.indexOf('=');
                currentDestination = currentRule.substring(i + 1).trim();
                systems = currentRule.substring(0, i).trim();
            } catch (Exception ex) {
                throw new JCoException(101, "Unable to parse the repository rule " + currentRule, ex);
            }
        }

        public final boolean hasNextSystem() {
            // True while text of the current rule's systems is left; a trailing comma leaves an
            // empty string and ends the loop.
            return systems != null && systems.length() > 0;
        }

        public final String nextSystem() {
            String system;
            // Example: " ABC, DEF" yields "ABC", leaving " DEF", then "DEF" with an empty rest.
            int i = systems.indexOf(',');
            if (i < 0) {
                system = systems.trim();
                systems = "";
            } else {
                system = systems.substring(0, i).trim();
                systems = systems.substring(i + 1);
            }

            return system;
        }

        /**
         * Set by nextRule; null before the first rule.
         */
        public final String getCurrentDestination() {
            return currentDestination;
        }

        public final String getCurrentRule() {
            return currentRule;
        }
    }

}
