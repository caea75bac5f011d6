package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;
import com.sap.conn.jco.util.DefaultTrace;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.engine.DefaultRfcRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Map;

/**
 * The standalone runtime. Destinations, servers and message servers are read from the registered
 * providers or, by default, from property files in the directory of the system property
 * jco.destinations.dir (default: the working directory). The native layer is loaded from the file
 * named by the system property jco.library or, by default, from native/ next to the folder or
 * archive the runtime classes were loaded from.
 */
public final class DefaultJCoRuntime extends JCoRuntime
{
    private final static String PROPERTY_DESTINATION_DIRECTORY = "jco.destinations.dir";

    /**
     * Base name of the native layer library, e.g. libcpicstub.so on Linux.
     */
    private final static String NATIVE_LIBRARY_NAME = "cpicstub";

    private static boolean nativeLibraryLoadAttempted = false;
    private static boolean nativeLibraryLoaded = false;

    // ##### Helpers #####
    private Map<String, Context> contexts = new Hashtable<String, Context>();
    private DefaultDestinationManager destinationManager;
    private RfcRuntime rfcRuntimeInstance = null;
    private ConnectionManager connectionManager = null;
    private ConnectionMonitor connectionMonitor = null;
    private GenericServerManager serverManager = null;
    private StandaloneMessageServerFactory messageServerFactory = null;

    // ##### Handling of time-outs #####
    private volatile AutoJobRunner autoJobRunner = null;

    //##### Simple logging #####
    private DefaultTrace defaultTrace = null;

    DefaultJCoRuntime()
    {
    }

    @Override
    protected void initialize()
    {
        tenantManager = new TenantContextManager();

        // file based default providers, used as long as no provider is registered
        String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
        try {
            FileDestinationsDataProvider fileProvider = new FileDestinationsDataProvider(directory);
            RuntimeEnvironment.setDefaultDestinationDataProvider(fileProvider);
            RuntimeEnvironment.setDefaultServerDataProvider(fileProvider);
            RuntimeEnvironment.setDefaultMessageServerDataProvider(new PropertyFileMessageServerDataProvider(directory));
        } catch (FileNotFoundException ex) {
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", ex.toString());
        }

        // create instances
        destinationManager = createDestinationManager();
        rfcRuntimeInstance = new DefaultRfcRuntime();

        middlewareInstance = new MiddlewareJavaRfc();
        if (nativeLibraryPath != null)
            middlewareInstance.setProperty("jco.middleware.native_layer_path", nativeLibraryPath);
        connectionManager = createConnectionManager();
        connectionMonitor = new ConnectionMonitor();

        serverManager = new GenericServerManager();
        messageServerFactory = new StandaloneMessageServerFactory(RuntimeEnvironment.getMessageServerDataProvider());

        // creates the default SessionReferenceProvider; startAutoJob creates the job runner
        sessionManager = new DefaultSessionManager(contexts);
        sessionManager.startTimeoutChecker(this);
    }

    /**
     * Besides the properties of all runtimes, the partner, program name, conversation and DNS
     * settings are taken from the system properties when they are set there.
     */
    @Override
    protected void readSystemProperties()
    {
        super.readSystemProperties();
        try {
            setSystemProperty(JCO_ALLOW_NON_ABAP_PARTNER, null);
            setSystemProperty(JCO_PROGRAM_NAME, null);
            setSystemProperty(JCO_CPIC_MAX_CONV, null);
            setSystemProperty(JCO_NI_DNS_CACHE_TTL, null);
            setSystemProperty(JCO_NI_DNS_NEGATIVE_CACHE_TTL, null);
        } catch (RuntimeException re) {
            Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties:", re);
        }
    }

    @Override
    protected void setPropertyValue(String key, String value)
    {
        super.setPropertyValue(key, value);
        // The session time-out settings change the timing of the scheduled jobs.
        if ((JCO_SESSION_TIMEOUT.equals(key) || JCO_SESSION_TIMEOUT_CHECK_INTERVAL.equals(key)) && autoJobRunner != null) {
            autoJobRunner.refresh();
        }
    }

    // ---- destinations, sessions, tenants ------------------------------------

    @Override
    protected DefaultDestinationManager getDestinationManager()
    {
        if (destinationManager == null) {
            synchronized (this) {
                if (destinationManager == null) {
                    destinationManager = createDestinationManager();
                }
            }
        }
        return destinationManager;
    }

    private DefaultDestinationManager createDestinationManager()
    {
        return new DefaultDestinationManager(RuntimeEnvironment.getDestinationDataProvider());
    }

    @Override
    protected void updateDestinationDataProvider(DestinationDataProvider provider)
    {
        getDestinationManager().updateDestinationDataProvider(provider);
    }

    @Override
    AbstractSessionManager getSessionManager()
    {
        return sessionManager;
    }

    @Override
    void updateSessionRefProvider(SessionReferenceProvider provider)
    {
        sessionManager.updateSessionRefProvider(provider);
    }

    @Override
    void updateTenantProvider(TenantProvider provider)
    {
        tenantManager.updateTenantProvider(provider);
    }

    // ---- connections --------------------------------------------------------

    @Override
    protected ConnectionManager createConnectionManager()
    {
        return new DefaultConnectionManager();
    }

    @Override
    protected ConnectionMonitor getConnectionMonitor()
    {
        return connectionMonitor;
    }

    @Override
    public RfcRuntime getRfcRuntimeInstance()
    {
        return rfcRuntimeInstance;
    }

    // ---- servers and message servers ----------------------------------------

    @Override
    protected IFactoryServerManager getJCoServerFactoryInstance()
    {
        return serverManager;
    }

    @Override
    protected void updateServerDataProvider(ServerDataProvider provider)
    {
        StandaloneServerFactory.get().updateServerDataProvider(provider);
    }

    StandaloneMessageServerFactory getMessageServerFactory()
    {
        return messageServerFactory;
    }

    @Override
    protected void updateMessageServerDataProvider(MessageServerDataProvider provider)
    {
        messageServerFactory.updateMessageServerDataProvider(provider);
    }

    // ---- auto jobs and tasks ------------------------------------------------

    @Override
    boolean startAutoJob(AutoJobRunner.AutoJob job)
    {
        // The runner is initialized before it is published to the field, so callers passing the
        // null check get a ready runner.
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

    /**
     * The standalone runtime has no task monitor.
     */
    @Override
    public void startTask(String taskName)
    {
    }

    @Override
    public void endTask()
    {
    }

    // ---- parameters and native layer ----------------------------------------

    /**
     * A standalone runtime has no profile parameters.
     */
    @Override
    protected String getRuntimeParameter(String paramName)
    {
        return null;
    }

    /**
     * Loads the native layer on the first call. Its methods follow the JNI naming, so they link
     * to the classes as soon as the library is loaded; the result tells whether it is.
     */
    @Override
    protected boolean registerNativeMethods(Class<?> cls)
    {
        synchronized (DefaultJCoRuntime.class) {
            if (!nativeLibraryLoadAttempted) {
                nativeLibraryLoadAttempted = true;
                loadNativeLibrary();
            }
        }
        if (!nativeLibraryLoaded && Trace.isOn(2))
            Trace.fireTrace(2, "[JCoAPI] Native methods of " + cls.getName() + " are not available");
        return nativeLibraryLoaded;
    }

    private static void loadNativeLibrary()
    {
        File library = findNativeLibrary();
        if (library == null) {
            nativeLibraryLoadFailure = true;
            Trace.fireTraceCritical("[JCoAPI] Native library " + System.mapLibraryName(NATIVE_LIBRARY_NAME)
                + " not found: neither the system property " + JCO_LIBRARY + " nor the location of the runtime classes name it");
            return;
        }
        try {
            System.load(library.getAbsolutePath());
            nativeLibraryPath = library.getAbsolutePath();
            nativeLibraryLoaded = true;
            if (Trace.isOn(4))
                Trace.fireTrace(4, "[JCoAPI] Loaded native library " + nativeLibraryPath);
        } catch (UnsatisfiedLinkError | SecurityException ex) {
            nativeLibraryLoadFailure = true;
            Trace.fireTraceCritical("[JCoAPI] Loading the native library " + library.getAbsolutePath() + " failed:", ex);
        }
    }

    /**
     * The file named by jco.library (a directory there means the library in it), else
     * native/&lt;library&gt; in the parent of the folder or archive holding the runtime classes, e.g.
     * target/native/libcpicstub.so for classes in target/classes.
     */
    private static File findNativeLibrary()
    {
        String libraryName = System.mapLibraryName(NATIVE_LIBRARY_NAME);
        String configured = System.getProperty(JCO_LIBRARY);
        if (configured != null && configured.length() > 0) {
            File file = new File(configured);
            return file.isDirectory() ? new File(file, libraryName) : file;
        }
        String classesPath = Trace.getFilePathToClass(DefaultJCoRuntime.class);
        if (classesPath == null)
            return null;
        File parent = new File(classesPath).getParentFile();
        return parent == null ? null : new File(new File(parent, "native"), libraryName);
    }

    // ---- trace --------------------------------------------------------------

    /**
     * Once another listener is added, a default listener writing to standard output is dropped.
     */
    @Override
    protected void addTraceListener(JCoTraceListener tracer)
    {
        super.addTraceListener(tracer);
        if (defaultTrace != null && defaultTrace.isStandardOutputOn()) {
            Trace.removeTraceListener(defaultTrace);
            defaultTrace = null;
        }
    }

    /**
     * Level 0 removes the default listener. Otherwise it is installed when no other listener is
     * registered and writes trace files to the trace path.
     */
    @Override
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
                    defaultTrace.setTracePath(getTracePath());
                    Trace.addTracelistener(defaultTrace);
                }
            } else {
                defaultTrace.setTracePath(getTracePath());
            }
        }
    }
}
