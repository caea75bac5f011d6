/*
 * Hosts the JCo runtime inside a J2EE engine. initialize builds the destination manager, RFC
 * runtime, middleware, connection and server managers and session reference provider, then
 * schedules a session time-out checker on the AutoJobRunner. Runtime contexts sit in one map,
 * keyed by session ID and kept in the static globalStorage under "Contexts", so every instance of
 * this class in the same class loader shares it. The lookup methods create contexts on demand and
 * stamp their last access for the time-out checker. Replacing the session reference provider hands
 * the old map to a finalizer job and starts a fresh one.
 */
package com.sap.conn.jco.rt;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DefaultSessionReferenceProvider;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.util.DefaultSharedStorage;
import com.sap.conn.jco.util.DefaultTrace;
import com.sap.conn.jco.util.SapLoggingTrace;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.engine.DefaultRfcRuntime;
import com.sap.conn.rfc.engine.Trc;
import com.sap.engine.system.ThreadWrapper;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.security.Security;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

final public class JCoJ2EERuntime extends JCoRuntime
{
  /**
   * Empty constructor; all setup happens in initialize, which creates the helpers that most other
   * methods dereference.
   */
  @SuppressWarnings("unchecked")
  protected JCoJ2EERuntime()
  {
  }

  /**
   * System property naming the directory for the file-based destination and server providers; "."
   * is used when it is unset.
   */
  private final static String PROPERTY_DESTINATION_DIRECTORY = "jco.destinations.dir";

  /**
   * Property key for the time-out of the thread scoped runtime context.
   */
  private final static String JCO_TIMEOUT_SCOPE_THREAD = "jco.timeout.scope:Thread";

  // ##### Shared data #####
  private static Hashtable<String, Object> globalStorage = new Hashtable<String, Object>();
  /**
   * Points at the map stored under "Contexts" in globalStorage; updateSessionRefProvider swaps
   * both together so they stay the same object.
   */
  private Map<String, ShareableContext> contexts = null;

  // ##### Helpers #####
  private DefaultDestinationManager destinationManager;
  private RfcRuntime rfcRuntimeInstance = null;
  private ConnectionMonitor connectionMonitor = null;
  private J2EEServerFactory serverFactory = null;
  private DefaultServerManager serverManager = null;
  private J2EESessionTimeoutChecker sessionTimeoutChecker = null;

  // ##### Handling session references and time-outs ######
  private AutoJobRunner autoJobRunner = null;
  /**
   * One-shot flag so the missing-provider warning in getSessionReferenceProvider is traced once
   * until updateSessionRefProvider re-arms it.
   */
  private boolean isSessionRefProviderNotStartedReported = false;

  //##### Simple logging #####
  private DefaultTrace defaultTrace = null;

  /**
   * Order matters here: serverManager must exist before createServerFactory, and
   * sessionRefProvider before any context lookup.
   */
  @SuppressWarnings("unchecked")
  protected void initialize()
  {
    SapLoggingTrace.initialize();

    // Reuses an existing "Contexts" map if another instance already stored one, so contexts
    // survive a second runtime instance instead of being lost.
    synchronized (globalStorage) {
      contexts = (Map<String, ShareableContext>) globalStorage.get("Contexts");
      if (contexts == null) {
        contexts = new Hashtable<String, ShareableContext>();
        globalStorage.put("Contexts", contexts);
      }
    }

    // create instances
    destinationManager = createDestinationManager();
    rfcRuntimeInstance = new DefaultRfcRuntime();

    middlewareInstance = new MiddlewareJavaRfc();
    createConnectionManager();
    connectionMonitor = new ConnectionMonitor();

    serverManager = new DefaultServerManager();
    serverFactory = createServerFactory();

    sessionRefProvider = new DefaultSessionReferenceProvider();
    RuntimeEnvironment.setDefaultSessionReferenceProvider(sessionRefProvider);

    SessionActionHandler.init();

    // The checker holds this map reference directly, which is why updateSessionRefProvider calls
    // reset when it swaps the map.
    sessionTimeoutChecker = new J2EESessionTimeoutChecker(contexts, true);
    // This first job also creates autoJobRunner, which setPropertyValue later calls refresh on.
    startAutoJob(sessionTimeoutChecker);
  }

  protected void readSystemProperties()
  {
    super.readSystemProperties();
    try {
      int defaultTTL = 600;
      int defaultNegativeTTL = 600;
      setSystemProperty("jco.allow_non_abap_partner", "0");
      String str = getRuntimeParameter("INSTANCE_NAME");
      // An instance name whose first character is 'D', such as "D00", raises the limit to 808;
      // "J00", an empty name or null gives 404.
      boolean dualStack = str != null && str.length() > 0 && str.charAt(0) == 'D';
      setSystemProperty("jco.cpic_maxconv", dualStack ? "808" : "404");
      // Builds the program name "SAPJCo750".
      setSystemProperty("jco.program_name", new StringBuilder(9).append("SAPJCo").append("750").toString());
      
      try {
        // Resetting str before the call means a thrown lookup leaves it null, so the
        // security-property fallback below still runs.
        str = null;
        str = getRuntimeParameter("is/hostbuffer_timeout_valid_entry");
      } catch (RuntimeException ex) {
        Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the profile parameter is/hostbuffer_timeout_valid_entry:", ex);
      }
      if (str == null || str.length() == 0) {
        try {
          str = Security.getProperty("networkaddress.cache.ttl");
        } catch (RuntimeException ex) {
          Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the Java security property networkaddress.cache.ttl:", ex);
        }
      }

      if (str != null && str.length() > 0) {
        try {
          defaultTTL = Integer.parseInt(str);
          // Out-of-range values are clamped to 86400 seconds, so "-1" or "90000" both give 86400
          // while "30" stays 30; unparsable text keeps the default 600 and is only traced.
          if (defaultTTL < 0 || defaultTTL > 86400) {
            defaultTTL = 86400;
          }
        } catch (RuntimeException ex) {
          Trace.fireTrace(128,
              new StringBuilder().append("[JCoAPI] Default value \"").append(str).append("\" for property ").append(
              "jco.ni.dnscache.ttl").append(" is not an integer").toString());
        }
      }

      try {
        str = null;
        // Same lookup, fallback and clamping as above, now for the negative-entry time-to-live.
        str = getRuntimeParameter("is/hostbuffer_timeout_invalid_entry");
      } catch (RuntimeException ex) {
        Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the profile parameter is/hostbuffer_timeout_invalid_entry:", ex);
      }
      if (str == null || str.length() == 0) {
        try {
          str = Security.getProperty("networkaddress.cache.negative.ttl");
        } catch (RuntimeException ex) {
          Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the Java security property networkaddress.cache.negative.ttl:", ex);
        }
      }

      if (str != null && str.length() > 0) {
        try {
          defaultNegativeTTL = Integer.parseInt(str);
          if (defaultNegativeTTL < 0 || defaultNegativeTTL > 86400) {
            defaultNegativeTTL = 86400;
          }
        } catch (RuntimeException ex) {
          Trace.fireTrace(128,
              new StringBuilder().append("[JCoAPI] Default value \"").append(str).append("\" for property ").append(
                  "jco.ni.dnscache.negative.ttl").append(" is not an integer").toString());
        }
      }
      // Both values are always written, falling back to 600 when neither source yields a usable
      // number.
      setSystemProperty("jco.ni.dnscache.ttl", Integer.toString(defaultTTL));
      setSystemProperty("jco.ni.dnscache.negative.ttl", Integer.toString(defaultNegativeTTL));
    } catch (RuntimeException re) {
      Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties:", re);
    }
  }

  /**
   * The thread-scope time-out key is handled entirely here and never reaches the superclass; every
   * failure surfaces as JCO_ERROR_ILLEGAL_ARGUMENT.
   */
  protected void setPropertyValue(String key, String value)
  {
    if (JCO_TIMEOUT_SCOPE_THREAD.equals(key)) {
      try {
        int timeout = Integer.parseInt(value);
        // Zero is rejected along with negatives, so "0" and "-5" both throw while "300" is
        // applied.
        if (timeout <= 0) {
          throw new JCoRuntimeException(131,
              "JCO_ERROR_ILLEGAL_ARGUMENT",
              "A value less than or equal to zero for property " + key + " is not allowed.");
        }
        // Applies to the thread-scope context of the current session, creating it if needed;
        // without a current session reference this throws and is wrapped by the generic catch
        // below.
        getRuntimeContext("Thread").setTimeout(timeout);

        J2EESessionTimeoutChecker.enableExpirationTimeoutChecking(); // always activate checker when time-out is set

        return;
      } catch (JCoRuntimeException re) {
        throw re;
      } catch (NumberFormatException ex) {
        // Text such as "abc" ends here.
        throw new JCoRuntimeException(131,
            "JCO_ERROR_ILLEGAL_ARGUMENT",
            "Value for property " + key + " is not an integer.", ex);
      } catch (Exception ex) {
        // handle any other unexpected error
        throw new JCoRuntimeException(131,
            "JCO_ERROR_ILLEGAL_ARGUMENT",
            "Value for property " + key + " causes " + ex.getMessage(), ex);
      }
    } else {
      super.setPropertyValue(key, value);
      if ("jco.session_timeout".equals(key) || "jco.session_timeout.check_interval".equals(key)) {
        // The job runner rereads its settings only for these two keys; this relies on initialize
        // having created autoJobRunner.
        autoJobRunner.refresh();
      }
    }
  }

  protected JCoMiddleware getMiddlewareInstance()
  {
    return middlewareInstance;
  }

  protected void updateDestinationDataProvider(DestinationDataProvider provider)
  {
    destinationManager.updateDestinationDataProvider(provider);
  }

  protected void updateServerDataProvider(ServerDataProvider provider)
  {
    serverFactory.updateServerDataProvider(provider);
  }

  /**
   * Uses the registered ServerDataProvider when present; otherwise reads server data from files,
   * turning a missing directory into JCO_ERROR_RESOURCE.
   */
  J2EEServerFactory createServerFactory()
  {
    ServerDataProvider provider = RuntimeEnvironment.getServerDataProvider();
    if (provider == null) {
      // uses file based data provider for servers only if ServerDataProvider is null
      try {
        String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
        provider = new FileDestinationsDataProvider(directory);
      } catch (FileNotFoundException ex) {
        throw new JCoRuntimeException(106,
            "JCO_ERROR_RESOURCE",
            ex.toString());
      }
    }
    return new J2EEServerFactory(provider, serverManager);
  }

  void adjustServerFactory(J2EEServerFactory serverFactory)
  {
    this.serverFactory = serverFactory;
  }

  /**
   * Warns once that no provider is registered but still returns the current provider, which may be
   * the default one set in initialize.
   */
  final SessionReferenceProvider getSessionReferenceProvider()
  {
    if (!isSessionRefProviderNotStartedReported) {
      isSessionRefProviderNotStartedReported = true;
      if (!Environment.isSessionReferenceProviderRegistered()) {
        Trace.fireTraceCritical(
            "[JCoAPI] SessionReferenceProvider is not available. Start the 'sap.com/sessionmgmt~jco~applib' application.");
      }
    }
    return sessionRefProvider;
  }

  /**
   * A different provider invalidates every existing session context: the old map goes to a
   * finalizer job, a fresh empty map takes its place, and expiration checking stays off until a
   * thread time-out is set again.
   */
  final void updateSessionRefProvider(SessionReferenceProvider provider)
  {
    if (provider != sessionRefProvider) {
      synchronized (globalStorage) {
        // An empty map is kept as is, so no finalizer job is started for it.
        if (contexts.size() > 0) {
          startAutoJob(new J2EESessionFinalizer(autoJobRunner, contexts));
          contexts = new Hashtable<String, ShareableContext>();
          globalStorage.put("Contexts", contexts);
        }
        sessionTimeoutChecker.reset(contexts, true);
        J2EESessionTimeoutChecker.disableExpirationTimeoutChecking();
      }
    }

    sessionRefProvider = provider;
    // Passing null falls back to whatever provider RuntimeEnvironment currently reports.
    if (sessionRefProvider == null) {
      sessionRefProvider = RuntimeEnvironment.getSessionReferenceProvider();
    }

    if (!Environment.isSessionReferenceProviderRegistered()) {
      // Re-arms the one-shot warning so the next getSessionReferenceProvider call reports the
      // missing provider again.
      isSessionRefProviderNotStartedReported = false; // provider not running -> enable message
    }
  }

  /**
   * Maps the provider's current session to a context, reusing one stored under the same session ID
   * or creating and storing a new one.
   */
  protected ShareableContext getRuntimeContext(String scopeType)
  {
    ShareableContext ctx = null;
    JCoSessionReference sessionRef = sessionRefProvider.getCurrentSessionReference(scopeType);
    if (sessionRef != null) {
      ctx = contexts.get(sessionRef.getID());
      if (ctx != null) {
        // The reference is set on every lookup so the context holds the scope type and reference
        // of the latest caller.
        ctx.setSessionReference(sessionRef, scopeType);
      } else {
        ctx = new ShareableContext();
        ctx.setSessionReference(sessionRef, scopeType);
        contexts.put(sessionRef.getID(), ctx);
      }
      // The last-access stamp is what the time-out checker compares against.
      ctx.setLastAccess(System.currentTimeMillis());
      return ctx;
    }

    // No session reference is fatal: the message is traced as critical and thrown as
    // JCO_ERROR_SESSION_REF_NOT_VALID.
    String msg = new StringBuilder(160).append("Session reference is null. SessionReferenceProvider: ")
        .append(sessionRefProvider.getClass().getName()).append(", scope type: ").append(scopeType).toString();
    Trace.fireTraceCritical(new StringBuilder(msg.length() + 9).append("[JCoAPI] ").append(msg).toString(), true);
    throw new JCoRuntimeException(153,
        "JCO_ERROR_SESSION_REF_NOT_VALID", msg);
  }

  /**
   * Lookup by explicit session ID; with create false, an unknown ID returns null instead of a new
   * context.
   */
  protected ShareableContext getRuntimeContext(String sessionId, boolean create)
  {
    ShareableContext ctx = contexts.get(sessionId);
    if (ctx == null) {
      if (create) {
        ctx = new ShareableContext();
        ctx.setSessionID(sessionId);
        contexts.put(sessionId, ctx);
      }
    } else {
      ctx.setLastAccess(System.currentTimeMillis());
    }
    return ctx;
  }

  /**
   * A null argument releases the current session's context, found via the provider; otherwise the
   * context's own session ID selects the entry.
   */
  protected void releaseRuntimeContext(Context ctx)
  {
    Context removed = null;
    if (ctx == null) {
      JCoSessionReference sessionRef = sessionRefProvider.getCurrentSessionReference(null);
      if (sessionRef != null) {
        String sessionID = sessionRef.getID();
        if (sessionID != null) {
          removed = contexts.remove(sessionID);
        }
      }
    } else {
      String sessionID = ctx.getSessionID();
      if (sessionID != null) {
        removed = contexts.remove(sessionID);
      }
      // If the passed context is not the one stored under its ID, or has no ID, it is cleared
      // itself as well, so both objects end up reset.
      if (ctx != removed) {
        ctx.removeSessionReference();
        ctx.reset();
      }
    }
    if (removed != null) {
      removed.removeSessionReference();
      removed.reset();
    }
  }

  /**
   * Double-checked lazy creation in case the manager is needed before or without initialize.
   */
  protected DefaultDestinationManager getDestinationManager()
  {
    if (destinationManager == null) {
      synchronized (this) {
        if (destinationManager == null) {
          DefaultDestinationManager defaultDestinationManager  = createDestinationManager();
          destinationManager = defaultDestinationManager;
        }
      }
    }
    return destinationManager;
  }

  /**
   * Same fallback as createServerFactory: the registered provider, else file-based data from the
   * configured directory.
   */
  private DefaultDestinationManager createDestinationManager()
  {
    DestinationDataProvider destinationProvider = RuntimeEnvironment.getDestinationDataProvider();
    if (destinationProvider == null) {
      try {
        String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
        destinationProvider = new FileDestinationsDataProvider(directory);
      } catch (FileNotFoundException fnfe) {
        throw new JCoRuntimeException(106,
            "JCO_ERROR_RESOURCE",
            fnfe.toString());
      }
    }
    return new DefaultDestinationManager(destinationProvider);
  }

  /**
   * Returns the single storage registered under this name, creating it under the globalStorage
   * lock so two concurrent callers get the same instance.
   */
  @SuppressWarnings("unchecked")
  protected <V extends Serializable> SharedStorage<String, V> createSharedStorage(String name)
  {
    DefaultSharedStorage<String, V> storage = (DefaultSharedStorage<String, V>) globalStorage.get(name);
    if (storage == null) {
      synchronized (globalStorage) {
        storage = (DefaultSharedStorage<String, V>) globalStorage.get(name);
        if (storage == null) {
          storage = new DefaultSharedStorage<String, V>(name);
          globalStorage.put(name, storage);
        }
      }
    }
    return storage;
  }

  /**
   * Removes whatever entry has the storage's name; returns false for a null argument or when
   * nothing was registered under that name.
   */
  protected <V extends Serializable> boolean removeSharedStorage(SharedStorage<String, V> sharedStorage)
  {
    boolean removed = false;
    if (sharedStorage != null) {
      synchronized (globalStorage) {
        removed = globalStorage.remove(sharedStorage.getName()) != null;
      }
    }
    return removed;
  }

  protected ConnectionManager createConnectionManager()
  {
    return new DefaultConnectionManager();
  }

  protected String getRuntimeParameter(String parameter)
  {
    return JStartupFramework.getParam(parameter);
  }

  /**
   * Errors are caught as well as exceptions, so a failed native link is traced and reported as
   * false instead of propagating.
   */
  protected boolean registerNativeMethods(Class<?> clazz)
  {
    try {
      JStartupNatives.registerNatives(clazz);
      return true;
    } catch (Exception ex) {
      Trc.criticalTrace("Native method initialization failed for " + clazz.getName(), ex);
      return false;
    } catch (Error er) {
      Trc.criticalTrace("Native method initialization failed for " + clazz.getName(), er);
      return false;
    }
  }

  public RfcRuntime getRfcRuntimeInstance()
  {
    return rfcRuntimeInstance;
  }

  protected DefaultServerManager getJCoServerFactoryInstance()
  {
    return serverManager;
  }

  /**
   * Once a caller adds its own listener, a default trace that writes to standard output is removed
   * so output is not duplicated.
   */
  protected void addTraceListener(JCoTraceListener tracer)
  {
    super.addTraceListener(tracer);
    if (defaultTrace != null && defaultTrace.isStandardOutputOn()) {
      Trace.removeTraceListener(defaultTrace);
      defaultTrace = null;
    }
  }

  protected void removeTraceListener(JCoTraceListener tracer)
  {
    super.removeTraceListener(tracer);
  }

  /**
   * Level 0 drops the default trace; a non-zero level installs it only when no other listener is
   * registered, or just moves its output path if it already exists.
   */
  protected void setRuntimeTrace(int level, String path)
  {
    super.setRuntimeTrace(level, path);
    if (getTraceLevel() == 0) {
      if (defaultTrace != null) {
        Trace.removeTraceListener(defaultTrace);
        defaultTrace = null;
      }
    } else {
      if (defaultTrace == null) {
        if (Trace.getTraceListenerCount() == 0) {
          defaultTrace = (DefaultTrace) DefaultTrace.getListener();
          Trace.addTraceListener(defaultTrace);
          defaultTrace.setTracePath(getTracePath());
        }
      } else {
        defaultTrace.setTracePath(getTracePath());
      }
    }
  }

  /**
   * Pops the subtask pushed by startTask, so calls must be paired.
   */
  public void endTask()
  {
    ThreadWrapper.popSubtask();
  }

  public void startTask(String monitorEntry)
  {
    ThreadWrapper.pushSubtask(monitorEntry, 4);
  }

  public boolean isTaskMonitorOn()
  {
    return true;
  }

  /**
   * Creates and initializes the runner under the lock before publishing it, so other threads never
   * see an uninitialized runner; returns addJob's result.
   */
  boolean startAutoJob(AutoJobRunner.AutoJob job)
  {
    if (autoJobRunner == null) {
      synchronized (this) {
        if (autoJobRunner == null) {
          AutoJobRunner newAutoJobRunner = new AutoJobRunner();
          newAutoJobRunner.initialize();
          autoJobRunner = newAutoJobRunner;
        }
      }
    }
    return autoJobRunner.addJob(job);
  }

  J2EEServerFactory getServerFactory()
  {
    return serverFactory;
  }

  /**
   * Both server queries delegate to the server manager created in initialize.
   */
  protected List<String> getServerIDs()
  {
    return getJCoServerFactoryInstance().getServerIDs();
  }

  protected JCoServerMonitor getServerMonitor(String serverID)
  {
    return getJCoServerFactoryInstance().getServerMonitor(serverID);
  }

  protected ConnectionMonitor getConnectionMonitor()
  {
    return connectionMonitor;
  }

}
