/*
 * Configures the connector runtime from named keys and acts as a factory for its data objects.
 * Keys arrive at startup through readSystemProperties, which passes JVM system properties or
 * built-in defaults to setSystemProperty, or later through setPropertyValue.
 * processInternalProperty and processPublicProperty validate each value and push it into Trace,
 * the middleware instance, SessionTimeoutChecker or the RFC runtime, while the static properties
 * store keeps the last accepted values. The jcoMode mask records which monitoring features are on.
 * Subclasses supply the session, destination, connection and server managers, to which session
 * sequences, destination queries and tenant-scoped repository lookups delegate.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.GUID;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;


public abstract class JCoRuntime extends JCoInterface
{
    /* one day in seconds */
    static final int NI_MAX_EXPIRE_TIME = 86400; 
 
    /* JCO system parameters */
    static final String JCO_TRACE_LEVEL = "jco.trace_level";
    static final String JCO_TRACE_PATH = "jco.trace_path";
    static final String JCO_LIBRARY = "jco.library";   
    public static final String JCO_JARM = "jco.jarm";
    public static final String JCO_JDSR = "jco.jdsr";
    static final String JCO_JDSR_COMP_NAME = "jco.jdsr.comp_name";
    static final String JCO_SESSION_TIMEOUT = "jco.session_timeout";
    static final String JCO_SESSION_TIMEOUT_CHECK_INTERVAL = "jco.session_timeout.check_interval";
    static final String JCO_JDSR_PROVIDER = "jco.jdsr_provider";
    static final String JCO_IGNORE_JDSR_PROVIDER_ERROR = "jco.ignore_jdsr_error";
    static final String JCO_AUTHORIZATION_TRACING = "jco.authorization_tracing";
    static final String JCO_CPIC_MAX_CONV = "jco.cpic_maxconv";
    static final String JCO_NI_DNS_NEGATIVE_CACHE_TTL = "jco.ni.dnscache.negative.ttl";
    static final String JCO_NI_DNS_CACHE_TTL = "jco.ni.dnscache.ttl";
    static final String JCO_CPIC_KEEP_ALIVE_PERIOD = "jco.cpic_keep_alive_period";
    static final String JCO_CPIC_KEEP_ALIVE_TIMEOUT = "jco.cpic_keep_alive_timeout";

    /* the JCo extension parameters are defined to support in CPIC and JRFC layer*/
    static final String CPIC_TRACE = "cpic.trace";
    static final String JRFC_TRACE = "jrfc.trace";  
    static final String JRFC_TRACE_PATH = "jrfc.trace_path";  
    static final String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
    
    /* profile parameters */
    static final String JCO_ALLOW_NON_ABAP_PARTNER = "jco.allow_non_abap_partner";
    static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
    static final String JCO_PROGRAM_NAME = "jco.program_name";
    static final String JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION = "jco.use_repository_roundtrip_optimization";


    static final String JCO_TRACE_FORMAT = "jco.trace.format";

    static final String JCO_SOCKET_FACTORY = "jco.socket.factory";
    
    /* BitMask for the JCoMode 
     * 0x00000001   JCO_JARM                     enabled
     * 0x00000002   JCO_JDSR                     enabled
     * 0x00000004   JCO_JDSR_Provider            enabled
     * 0x00000010   JCO_IGNORE_JDSR_ERROR_ENABLE enabled
     */
    private int jcoMode = 0;

    String tracingMethod = "jco";

    /**
     * Bits of jcoMode. processPublicProperty sets or clears a bit only when the key's new value
     * differs from the one stored before, and getInternalMode exposes the combined mask.
     */
    static final int MONITOR_JARM = 0x00000001;
    static final int MONITOR_JDSR = 0x00000002;
    static final int MONITOR_JDSR_PROVIDER= 0x00000004;
    /**
     * MONITOR_ON is the union of the three monitoring bits (0x7) and does not include
     * JCO_IGNORE_JDSR_ERROR (0x10).
     */
    static final int MONITOR_ON = MONITOR_JARM | MONITOR_JDSR | MONITOR_JDSR_PROVIDER;
    static final int JCO_IGNORE_JDSR_ERROR = 0x00000010;

    /**
     * Static, so every runtime instance shares one store. It holds the last accepted value of each
     * key, and processPublicProperty reads earlier values from it to detect changes and to combine
     * related keys, such as trace level with trace path or keep-alive period with keep-alive
     * timeout.
     */
    protected static Properties properties = new Properties();
    
    /**
     * Holds the platform line separator, so it is not always a carriage return plus line feed.
     * setRuntimeTrace uses it between the listed stack frames.
     */
    public static final String CRLF = System.getProperty("line.separator");
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];
    public static final String[] EMPTY_STR_ARRAY = new String[0];
    public static final Serializable[] EMPTY_SER_ARRAY = new Serializable[0];
    public static final String EMPTY_STRING = "";
    /**
     * A zero encoded as a big-endian 16-digit decimal float (8 bytes) and as a 34-digit one (16
     * bytes), each built once by createZeroDecFloat.
     */
    public static final byte[] DECF16_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT16_BE);
    public static final byte[] DECF34_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT34_BE);
    static final String VERSION = "3.1.1.20 (2017-09-11) for HANA Cloud Platform";

    
    /**
     * Changed only by processInternalProperty from the 0/1 value of jco.allow_non_abap_partner.
     */
    private static boolean isNonAbapPartnerAllowed = false;
    
    static boolean authorizationTracingEnabled = true;

    /**
     * if the native library is not found, set this flag to true
     */
    static boolean nativeLibraryLoadFailure = false;
    static String nativeLibraryPath;
    static String nativeLibraryVersionInfo;
    
    
    static ThreadGroup jcoThreadGroup = new ThreadGroup("JCoThreads");

    /**
     * The default time zone of the JVM when the runtime class was loaded.
     */
    private static final TimeZone preservedTimeZone = (TimeZone) TimeZone.getDefault().clone();
    
    /**
     * Assigned by subclasses. beginSequence, endSequence and isStateful call it directly, so it
     * must be set before any of them is used.
     */
    AbstractSessionManager sessionManager = null;
  
    /**
     * Package-private, so only classes in this package can subclass the runtime.
     */
    JCoRuntime() {}
    
    public static boolean isNonAbapPartnerAllowed()
    {
        return isNonAbapPartnerAllowed;
    }
    
    protected abstract void initialize(); 
    
    @Override
    protected abstract DefaultDestinationManager getDestinationManager();
    
    abstract AbstractSessionManager getSessionManager();
    
    /**
     * Target of setMiddlewarePropertyValue. The monitoring switches and jco.delta_management are
     * written to it, so it must be assigned before those keys are processed; otherwise the call
     * fails and setSystemProperty only traces the failure.
     */
    JCoMiddleware middlewareInstance = null;
    
    protected JCoMiddleware getMiddlewareInstance()
    {
        return middlewareInstance;
    }
    
    public String getVersion()
    {
        // The version is traced only when trace level 4 is on; the return value is the same either
        // way.
        if (Trace.isOn(4, true))
            Trace.fireTrace(4, "JCo version " + VERSION);
        return VERSION;
    }
    
    public static String getRuntimeVersion() {
        return VERSION;
    }

    /**
     * Applies each known key once at startup. A JVM system property of that name wins over the
     * default given here, and keys with a null default are skipped unless the JVM sets them. Order
     * matters: the trace path comes before the level so the level call can pick up the stored
     * path, and the keep-alive timeout comes before the period so the period branch finds the
     * timeout already stored.
     */
    protected void readSystemProperties()
    {
        try {
            setSystemProperty(JCoRuntime.JCO_TRACE_PATH, null);
            setSystemProperty(JCoRuntime.JCO_TRACE_LEVEL, null);
            setSystemProperty(JCoRuntime.JCO_JARM, "0");
            setSystemProperty(JCoRuntime.JCO_JDSR, "0");
            setSystemProperty(JCoRuntime.JCO_JDSR_PROVIDER, "0");
            setSystemProperty(JCoRuntime.JCO_IGNORE_JDSR_PROVIDER_ERROR, "1");
            setSystemProperty(JRFC_TRACE_PATH, null);
            setSystemProperty(CPIC_TRACE, null);
            setSystemProperty(JRFC_TRACE, null);
            setSystemProperty(JRFC_CLIENT_CONNECT_TIMEOUT, "60");
            // With no JVM overrides, timeout "10" is processed while no period is stored yet, so
            // no keep-alive setup happens; period "300" then reads the stored "10" and calls
            // setupRegKeepAlive(true, false, 10, 300, 10000).
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT, "10");
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_PERIOD, "300");
            setSystemProperty(JCO_SESSION_TIMEOUT, null);
            setSystemProperty(JCO_SESSION_TIMEOUT_CHECK_INTERVAL, null);
            setSystemProperty(JCO_DELTA_MANAGEMENT, "1");
            setSystemProperty(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION, "0");
        }
        catch (RuntimeException ex) {
            // Critical traces are suppressed when the native library failed to load.
            if (!nativeLibraryLoadFailure)
                Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties: " , ex);
        } 
    }
    
    /**
     * Looks the key up among the JVM properties, with defValue as fallback; a null result means
     * there is nothing to apply. A key unknown to both handlers is traced as unknown but still
     * stored. Any failure, including a JCoRuntimeException from validation, is caught here, so one
     * bad key does not stop the remaining keys in readSystemProperties.
     */
    void setSystemProperty(String key, String defValue)
    {
        String propertyValue = null;
        try {
            // first read in the system property, priority should be higher if it is a system property.
            propertyValue = System.getProperty(key, defValue);
            if(propertyValue != null)
            {
                // Short-circuit evaluation means processPublicProperty runs only for keys that
                // processInternalProperty did not claim.
                if (!processInternalProperty(key, propertyValue) && !processPublicProperty(key, propertyValue)) {
                    Trace.fireTraceCritical("[JCoAPI] Encountered unknown system property: " + key + "=" + propertyValue);
                }
                // put the system property change into properties store, do not update the (external) trace level
                if (!JCO_TRACE_LEVEL.equals(key)) {
                    properties.setProperty(key, propertyValue);
                }
            }
        }
        catch (Throwable t) {
            // When tracing is off, it is switched on at level 1 with path "." before the critical
            // trace below is fired.
            if (!Trace.isOn(1, true))
                setRuntimeTrace(1, ".");
            
            if (!nativeLibraryLoadFailure)
                Trace.fireTraceCritical("[JCoAPI] Exception while setting system property to JCo property: " + key + '=' + propertyValue,
                                        t);
        } 
    }
    
    /**
     * Handles only jco.allow_non_abap_partner and jco.program_name and returns false for every
     * other key, so the caller can try processPublicProperty next. Invalid values raise
     * JCoRuntimeException 131 (JCO_ERROR_ILLEGAL_ARGUMENT); valid values are written straight into
     * static state.
     */
    boolean processInternalProperty(String key, String value)
    {
        boolean isInternalProperty = true;
        if (JCO_ALLOW_NON_ABAP_PARTNER.equals(key))
        {
            int valueInt = 0;
            try
            {
                // Only strings that Integer.parseInt reads are accepted, so words like "true" fail
                // here, and "2" parses but then fails the 0-or-1 check below.
                valueInt = Integer.parseInt(value);
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Value " + value + " for property " + JCO_ALLOW_NON_ABAP_PARTNER + " is not an integer", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Value " + value + " for property " + JCO_ALLOW_NON_ABAP_PARTNER + " caused " + ex.getMessage(), ex);
            }
            
            if (valueInt != 0 && valueInt != 1)
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                "Allowed values for property " + JCO_ALLOW_NON_ABAP_PARTNER + " are 0 or 1 only");

            isNonAbapPartnerAllowed = valueInt == 1;
        }
        else if (JCO_PROGRAM_NAME.equals(key))
        {
            if (value == null || value.length() == 0)
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Value for property " + JCO_PROGRAM_NAME + " is null or an empty string");
            // Writes the name into the static field of AbSysInfo; a null or empty name has already
            // been refused above.
            AbSysInfo.programName = value;
        }
        else {
            isInternalProperty = false;
        }
        return isInternalProperty;
    }

    /**
     * Dispatches on the key, validates the value and applies it at once, returning false only for
     * keys it does not know. Apart from the trace branches, which store through setRuntimeTrace or
     * directly, it never stores values itself; the callers do that afterwards, which is why
     * branches can compare the new value with properties to see whether it changed. Format and
     * range errors raise JCoRuntimeException 131, and failures of the lower layers raise 108
     * (JCO_ERROR_INTERNAL).
     */
    boolean processPublicProperty(String key, String value)
    {
        boolean isPropertyDefined = true;
        if(JCO_TRACE_LEVEL.equals(key))
        {
            try {
                // The stored trace path, possibly null, is passed along, so setting only the level
                // keeps the path that is already configured.
                setRuntimeTrace(Integer.parseInt(value), properties.getProperty(JCO_TRACE_PATH));
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                              "Value " + value + " for property " + JCO_TRACE_LEVEL + " is not an integer", ex);
            }
        }
        else if(JCO_TRACE_PATH.equals(key))
        {
            try {
                // If a level is already stored, the path is applied together with it; otherwise
                // the path is only remembered so that a later level setting can use it.
                String traceLevel = properties.getProperty(JCO_TRACE_LEVEL);
                if (traceLevel != null) {
                    setRuntimeTrace(Integer.parseInt(traceLevel), value);
                }
                else if (value != null) {
                    properties.setProperty(JCO_TRACE_PATH, value);
                }
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                              "Value \"" + value + "\" for property " + JCO_TRACE_PATH + " is not a valid path", ex);
            }
        }
        else if(JCO_JARM.equals(key))
        {   
            // Only the exact strings "0" and "1" pass. Words such as "true" are not converted
            // here, unlike in findProperty.
            if (!"0".equals(value) && !"1".equals(value))
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                "Allowed values for property " +  JCO_JARM + " are 0 or 1 only");

            // Acts only when the value differs from the stored one (default "0"), so repeating a
            // setting toggles nothing. For example, with "0" stored and "1" given, Jarm is
            // switched on, the middleware monitoring key is set to "1" and MONITOR_JARM is set.
            if (!properties.getProperty(JCO_JARM, "0").equals(value))
            {
                Jarm.setState(value);
                setMiddlewarePropertyValue("jco.middleware.monitoring", value);
                if ("0".equals(value))
                      jcoMode &= ~MONITOR_JARM;
                  else
                      jcoMode |= MONITOR_JARM;
            }
           
        }
        else if(JCO_JDSR.equals(key))
        {
            if (!"0".equals(value) && !"1".equals(value))
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                "Allowed values for property " +  JCO_JDSR + " are 0 or 1 only");
            
            // Same change detection as for JARM; both branches write the same middleware key,
            // jco.middleware.monitoring.
            if (!properties.getProperty(JCO_JDSR, "0").equals(value))
            {
                Dsr.setState(value);
                setMiddlewarePropertyValue("jco.middleware.monitoring", value);
                if ("0".equals(value))
                    jcoMode &= ~MONITOR_JDSR;
                else 
                    jcoMode |= MONITOR_JDSR;
            }
        }
        else if(JCO_JDSR_COMP_NAME.equals(key))
        {
            Dsr.setDsrComponentName(value);
        }
        else if(JCO_JDSR_PROVIDER.equals(key))
        {
            // A null value or "0" removes the provider, but only if "1" was stored before. Values
            // other than null, "0" and "1" change nothing here, yet the caller still stores them.
            if ((value == null) || value.equals("0"))
            {
                // JDSR provider needs to be removed
                if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("1"))
                 {
                     jcoMode &= ~MONITOR_JDSR_PROVIDER;
                     setMiddlewarePropertyValue("jco.middleware.monitoring", "0");
                 }
            }
            else if (value.equals("1"))
            {
                // JDSR provider needs to be added
                if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("0")) 
                {
                    jcoMode |= MONITOR_JDSR_PROVIDER;
                    setMiddlewarePropertyValue("jco.middleware.monitoring", "1");
                }
            }    
        }
        else if(JCO_IGNORE_JDSR_PROVIDER_ERROR.equals(key))
        {
              // Same pattern for ignoring provider errors. readSystemProperties defaults this key
              // to "1", so with no earlier stored value the JCO_IGNORE_JDSR_ERROR bit is set at
              // startup.
              if ((value == null) || value.equals("0"))
            {
                // ignore the JDSR provider error needs to be false
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("1"))
                 {
                     jcoMode &= ~ JCO_IGNORE_JDSR_ERROR;
                 }
            }
            else if (value.equals("1"))
            {
                // ignore the JDSR provider error needs to be true
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("0")) 
                {
                    jcoMode |= JCO_IGNORE_JDSR_ERROR;
                }
            } 
        }   
        else if(JCO_SESSION_TIMEOUT.equals(key))
        {
            try {
                // Bare numbers count as minutes here (factor 60000), so "30" gives 1800000 ms and
                // "45 s" gives 45000 ms. Zero is allowed for the timeout; only negative results
                // are refused.
                long valueLong = parseTimeValue(value, 60000);
                if (valueLong < 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                                  "A value less than zero for property " +  JCO_SESSION_TIMEOUT + " is not allowed");
                }
                SessionTimeoutChecker.setTimeout(valueLong);
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                              "Value " + value + " for property " + JCO_SESSION_TIMEOUT + " is not a valid value", ex);
            }            
        }
        else if(JCO_SESSION_TIMEOUT_CHECK_INTERVAL.equals(key))
        {
            try {
                // Parsed the same way as the timeout, but the interval must be positive, so "0"
                // and "0 min" are refused.
                long valueLong = parseTimeValue(value, 60000);
                if (valueLong <= 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                                  "A value less than or equal to zero for property " +  JCO_SESSION_TIMEOUT_CHECK_INTERVAL + " is not allowed");
                }
                SessionTimeoutChecker.setTimeoutCheckInterval(valueLong);
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                              "Value " + value + " for property " + JCO_SESSION_TIMEOUT_CHECK_INTERVAL + " is not a valid value", ex);
            }
        }
        else if(CPIC_TRACE.equals(key))
        {
            /*
             * set both JRfc and Cpic trace information
             * Sequence for the JRfc trace path:
             * - JRfc trace path 
             * - JCo trace path
             * - working directory
             */
            try
            {
                // A level of 0 switches CPIC tracing off with file name "NULL"; any other integer
                // is passed through as the level together with a newly built file name.
                int cpicTraceInt = Integer.parseInt(value);
                int rc;
                if (cpicTraceInt == 0) {
                    rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(0, "NULL");
                }
                else
                {
                    // The directory is looked up in order: jrfc.trace_path, then jco.trace_path.
                    // If neither names an existing directory, the bare file name is used, which
                    // resolves against the working directory.
                    String path = properties.getProperty(JRFC_TRACE_PATH);
                    if (path == null)
                        path = properties.getProperty(JCO_TRACE_PATH);
                    
                    StringBuilder filename;
                    if (path != null && path.length() > 0 && new File(path).isDirectory())
                    {
                        // The extra 25 characters of capacity cover a separator plus the
                        // 24-character name: "CPIC" (4), the 16-character yyMMdd_HHmmssSSS
                        // timestamp, and ".trc" (4).
                        filename = new StringBuilder(path.length() + 25);
                        filename.append(path);
                        // A separator is appended only when the path does not already end in a
                        // backslash or a slash.
                        char last = path.charAt(path.length() - 1);
                        if (last != '\\' && last != '/')
                            filename.append(System.getProperty("file.separator"));
                    }
                    else
                        filename = new StringBuilder(24);
                    
                    filename.append("CPIC");
                    filename.append(new SimpleDateFormat("yyMMdd'_'HHmmssSSS").format(new Date()));
                    filename.append(".trc");
                    
                    rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(cpicTraceInt, filename.toString());
                }
                
                // Any non-zero return code from the CPIC layer is turned into error 108.
                if (rc != 0)
                    throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
                                 "Value " + value + " for property " + CPIC_TRACE + 
                                 " caused an internal CPIC error (rc=" + rc + ")");
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                             "Value " + value + " for property " + CPIC_TRACE + " is not an integer", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
                             "Value " + value + " for property " + CPIC_TRACE + " causes " + ex.getMessage(), ex);
            }
        }
        else if (JCO_CPIC_MAX_CONV.equals(key))
        {
            try 
            {
                int valueInt = Integer.parseInt(value);
                // The maximum number of conversations must be positive; zero and negative values
                // raise 131.
                if (valueInt <= 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                                  "A value less than or equal to zero for property  " + JCO_CPIC_MAX_CONV + " is not allowed");
                }
                      
                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicMaxConv(valueInt);
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                             "Value " + value + " for property " + JCO_CPIC_MAX_CONV + " is not an integer", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
                             "Value " + value + " for property " + JCO_CPIC_MAX_CONV + " causes " + ex.getMessage(), ex);
            }
            
        }
        else if (JCO_CPIC_KEEP_ALIVE_PERIOD.equals(key))
        {
            try 
            {
                // A period of 0 is allowed and passes false as the first argument of
                // setupRegKeepAlive; negative periods are refused.
                int valueInt = Integer.parseInt(value);
                if (valueInt < 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                                  "A value for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " less than 0 is not allowed");
                }
                
                int keepAliveTimeout = 0;
                try
                {
                    // The timeout is read from the stored properties. If it was never stored,
                    // parseInt(null) throws and the key is rejected with 131.
                    keepAliveTimeout = Integer.parseInt(properties.getProperty(JCoRuntime.JCO_CPIC_KEEP_ALIVE_TIMEOUT));
                }
                catch (Exception e)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                            "Value " + value + " for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " caused " + e.getMessage(), e);
                }
                // The timeout is passed once in seconds and once multiplied by 1000: period 300
                // with timeout 10 gives setupRegKeepAlive(true, false, 10, 300, 10000). The second
                // argument is false here and true in the timeout branch.
                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(valueInt > 0, false, keepAliveTimeout, 
                                                                valueInt, keepAliveTimeout * 1000);
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                             "Value " + value + " for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " is not an integer", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
                             "Value " + value + " for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " caused " + ex.getMessage(), ex);
            }
        }
        else if (JCO_CPIC_KEEP_ALIVE_TIMEOUT.equals(key))
        {
            try 
            {
                int valueInt = Integer.parseInt(value);
                if (valueInt <= 0) {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                                  "A value less than or equal to zero for property " +  JCO_CPIC_KEEP_ALIVE_TIMEOUT + " is not allowed");
                }
                // If no period is stored yet, the new timeout is only validated here and then
                // stored by the caller, and the period branch picks it up later.
                String keepAlivePeriod = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);
                if (keepAlivePeriod != null)
                {
                    int keepAlivePeriodInt = Integer.parseInt(keepAlivePeriod);
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(keepAlivePeriodInt > 0, 
                                                                    true, valueInt, keepAlivePeriodInt, valueInt * 1000);
                }
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                              "Value " + value + " for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " is not an integer", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
                                              "Value " + value + " for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " caused " + ex.getMessage(), ex);
            }
        }
        else if (JRFC_TRACE.equals(key))
        {
            try
            {
                int jrfcTraceInt = Integer.parseInt(value);
                // Negative values are accepted but ignored, 0 turns RFC tracing off and positive
                // values turn it on. Only a parse failure is caught and reported here.
                if (jrfcTraceInt >= 0) {
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setRfcTrace(jrfcTraceInt > 0);
                }
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                 "Value " + value + " for property " + JRFC_TRACE + " is not an integer", ex);
            }
        }
        else if (JRFC_TRACE_PATH.equals(key))
        {
            // currently nothing set at runtime level
            ;
        }
        else if(JRFC_CLIENT_CONNECT_TIMEOUT.equals(key))
        {
            try
            {
                int valueInt = Integer.parseInt(value);
                // The accepted range is 1 to 3600 seconds. The RFC layer takes seconds and the
                // CPIC layer milliseconds, so 60 becomes 60000 for CPIC.
                if (valueInt >= 1 && valueInt <= 3600) {
                    RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
                    rfcRuntime.setRfcConnectTimeout(valueInt);
                    int rc = rfcRuntime.setCpicConnectTimeout(valueInt * 1000);
                    
                    if (rc != 0)
                        throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
                                     "Value " + valueInt + " for property " + JRFC_CLIENT_CONNECT_TIMEOUT + 
                                     " caused an internal CPIC error (rc=" + rc + ")");
                }
                else
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                 "Value " + value + " for property " + JRFC_CLIENT_CONNECT_TIMEOUT + 
                                 " is not in the allowed range of [1..3600]");
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                             "Value " + value + " for property " + JRFC_CLIENT_CONNECT_TIMEOUT + " is not an integer", ex);
            }
        }
        else if (JCO_DELTA_MANAGEMENT.equals(key))
        {
            // Passed to the middleware without any check; readSystemProperties sends "1" when the
            // JVM does not set this key.
            setMiddlewarePropertyValue(key, value);
        }
        else if (JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION.equals(key))
        {
            int iv = 0;
            try
            {
                iv = Integer.parseInt(value);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                              "Value " + value + " for property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION + 
                                              " is not an integer", ex);
            }
            
            // Only validated here; storing the value is left to the caller.
            if (iv != 0 && iv != 1)
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Allowed values for property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION + " are 0 or 1 only");
        }
        else if (JCO_TRACE_FORMAT.equals(key))
            ;   // ignore this property
        else if (JCO_NI_DNS_CACHE_TTL.equals(key) || (JCO_NI_DNS_NEGATIVE_CACHE_TTL.equals(key)))
        {
            try {
                int valueInt = Integer.parseInt(value);
                if((valueInt < 0) || (valueInt > NI_MAX_EXPIRE_TIME))
                    throw new JCoRuntimeException(131, "The value " + 
                    value + " for " + key + " is not in the allowed range of [0-" + NI_MAX_EXPIRE_TIME +  "]");
                
                int rc = 0;
                // The two keys differ in length (19 against 28 characters), so comparing lengths
                // separates the positive cache TTL from the negative one.
                if (JCO_NI_DNS_CACHE_TTL.length() == key.length())
                    rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDNSCacheTTL(valueInt);
                else
                    rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDNSNegativeCacheTTL(valueInt);
                
                // The NI layer reports errors as negative return codes; zero and positive results
                // count as success.
                if(rc < 0) {
                    throw new JCoRuntimeException(108, "Value " + 
                            valueInt + " for property " + key + " caused an internal NI error (rc=" + rc + ")");
                }
               
            }
            catch (JCoRuntimeException jre) {
                throw jre; // forward
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value " + value + 
                                                                " for property " + key + " is not an integer", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", "Value " + value + 
                                                       " for property " + key + " caused " + ex.getMessage(), ex);
            }
        }
        else {
            isPropertyDefined = false;
        }
        return isPropertyDefined;
    }
    
    /**
     * Entry point for property changes after startup. Unlike setSystemProperty it skips
     * processInternalProperty, so the two internal keys land in the else branch and are only
     * stored, as are unknown keys. Validation errors reach the caller instead of being traced.
     */
    protected void setPropertyValue(String key, String value)
    {
        if (processPublicProperty(key, value))
        {
            // do not update the (external) trace level
            if (!JCO_TRACE_LEVEL.equals(key) && !JCO_TRACE_PATH.equals(key))
            {
                if (Trace.isOn(32))
                    Trace.fireTrace(32, "[JCoAPI] JCo.setProperty(" + key + ", " + value + ')',
                                    Trace.isOn(64));
                properties.setProperty(key, value);
            }
        }
        else {
            // Keys that processPublicProperty does not know are kept, so getPropertyValue can
            // still return them.
            properties.setProperty(key, value);
        }
    }
    
    /**
     * A 16-digit decimal float takes 8 bytes and a 34-digit one 16 bytes in either byte order;
     * "0.0" is encoded into a new array of that size.
     */
    private static byte[] createZeroDecFloat(DecFloatType type)
    {
        int len = 0;
        if (type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE)
            len = 8;
        else if (type == DecFloatType.DECFLOAT34_BE || type == DecFloatType.DECFLOAT34_LE)
            len = 16;
        byte [] result = new byte[len];
        DecFloat.fromString(type, "0.0", result, 0, result.length);
        return result;
    }
    
    /**
     * Checks run in this order: null, then a destination that is not an InternalDestination, then
     * an invalid one. The first two raise IllegalArgumentException and the last raises
     * JCoRuntimeException 180 with the destination's state description; apiName appears only in
     * the null message.
     */
    private void throwExceptionIfDestinationInvalid(JCoDestination destination, String apiName) throws JCoRuntimeException
    {
        if (destination == null)
            throw new IllegalArgumentException("Destination " + destination + " is not allowed in " + apiName);
        if (!(destination instanceof InternalDestination))
            throw new IllegalArgumentException(destination.getClass().getName() + 
                            " is not allowed. Use the JCoDestinationManager to obtain a destination instance.");
        else if (!destination.isValid())
            throw new JCoRuntimeException(180, ((InternalDestination)destination).describeState());
    }
    
    /**
     * Starts a stateful session in which all function calls to the destination use the same connection.
     * @param destination the JCoDestination is needed to get the DestinationData of it
     */
    protected void beginSequence(JCoDestination destination)
    {
        throwExceptionIfDestinationInvalid(destination, "JCoContext.begin()");
        // The validity check must come first because it also rejects null before getType is
        // called. Destinations of type 'R' cannot be stateful (error 136).
        if(destination.getType() == 'R')
            throw new JCoRuntimeException(136, "Stateful communication to registered RFC server programs is not supported");
        sessionManager.beginSequence(destination);
    }

    /**
     * This terminates a session in which multiple function calls are guaranteed to go out over a single connection.
     * @param destination the JCoDestination is needed to get the DestinationData of it
     */
    protected void endSequence(JCoDestination destination) throws JCoException
    {
        throwExceptionIfDestinationInvalid(destination, "JCoContext.endSequence()");
        sessionManager.endSequence(destination);
    }
    
    /**
     * To find out if beginSequence was called first.
     * @param destination the JCoDestination is needed to get the DestinationData of it
     */
    protected boolean isStateful(JCoDestination destination)
    {
        throwExceptionIfDestinationInvalid(destination, "JCoContext.isStateful()");
        return sessionManager.isStateful(destination);
    }
    
    /**
     * Returns the bit mask kept by processPublicProperty; with JARM on and provider errors
     * ignored, for example, it is 0x11.
     */
    int getInternalMode()
    {
        return jcoMode;
    }
    
    abstract boolean startAutoJob(AutoJobRunner.AutoJob task);
    
    protected abstract ConnectionManager createConnectionManager();

    protected abstract void updateDestinationDataProvider(DestinationDataProvider provider);
    
    /**
     * This will set the ServerDataProvider instance to the ServerFactory.
     * @param provider a provider instance to provider server Data
     */  
    protected abstract void updateServerDataProvider(ServerDataProvider provider);
    
    protected abstract void updateMessageServerDataProvider(MessageServerDataProvider provider);
    
    /**
     * This sets an optional SessionReferenceProvider to JCo.
     * @param provider
     */
    abstract void updateSessionRefProvider(SessionReferenceProvider provider);
    
    
    /**
     * This sets an optional TenantProvider to JCo.
     * @param provider
     */
    abstract void updateTenantProvider(TenantProvider provider);
    
    /**
     * Start a new task monitor instance.
     * 
     */
    public abstract void startTask(String taskName);
    
    /**
     * End the current task. 
     */
    public abstract void endTask();
    
    /**
     * @return false
     */    
    public boolean isTaskMonitorOn()
    {
        return false;
    }

    protected void addTraceListener(JCoTraceListener listener)
    {
        Trace.addTracelistener(listener);
    }

    protected void removeTraceListener(JCoTraceListener listener)
    {
        Trace.removeTraceListener(listener);
    }

    /**
     * Trace.setJCoTrace may adjust the level, and the adjusted value is the one stored. A null
     * path removes the stored path. Properties.setProperty and remove both return the previous
     * value, which becomes previousPath for the change check below.
     */
    protected void setRuntimeTrace(int level, String path)
    {
        level = Trace.setJCoTrace(level);
        properties.setProperty(JCO_TRACE_LEVEL, String.valueOf(level));
        
        String previousPath = (String) (path != null ? properties.setProperty(JCO_TRACE_PATH, path) 
                                           : properties.remove(JCO_TRACE_PATH));
        
        // report a changed trace path, together with the caller stack, if tracing is on
        // and no trace entry has been written yet
        if (level > 0
            && null == Trace.firstTraceEntry
            && ((path != null && !path.equals(previousPath)) || (null == path && previousPath != null)))
        {
            StringBuilder sb = new StringBuilder(256);
            sb.append("[JCoAPI] INFO: JCo trace path is ");
            if (previousPath == null)
                sb.append("set to ");
            else
                sb.append("changed from ").append('"').append(previousPath).append("\" to ");
            
            if (path != null)
                sb.append('"').append(path).append('"');
            else
                sb.append("<null>");
            
            // Frame 0 is this method. The listing starts at the first frame of class
            // com.sap.conn.jco.JCo from index 1 on, so the public API call and all its callers are
            // shown. If no such frame exists, frame 0 is printed first and then every frame from
            // index 1.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            if (stack != null && stack.length > 1)
            {
                int i = 1;
                while (!stack[i].getClassName().equals("com.sap.conn.jco.JCo"))
                {
                    ++i;
                    if (i >= stack.length)
                        break;
                }
                if (i == stack.length) // No such entry
                {
                    sb.append(CRLF).append('\t').append(stack[0]);
                    i = 1;
                }
                do
                {
                    sb.append(CRLF).append("\tinvoked at ").append(stack[i]);
                } while (++i < stack.length);
                sb.append(CRLF);
            }
            Trace.fireTrace(1, sb.toString(), false);
        }
    }
    
    protected int getTraceLevel()
    {
        // Converts the internal log level to the external trace-level scale.
        return Trace.toExternalTraceLevel(Trace.internalLogLevel);
    }
    
    protected String getTracePath()
    {
        return properties.getProperty(JCO_TRACE_PATH);
    }

    /**
     * Tries three keys in turn: the full key, the part after the last dot, and that part in upper
     * case, e.g. "jco.trace_level", then "trace_level", then "TRACE_LEVEL". The value found is
     * trimmed, and "true"/"yes" become "1" and "false"/"no" become "0" regardless of case. An
     * empty or blank value gives null, the same as a missing key.
     */
    public static String findProperty(String key, Properties props)
    {
        String value = null;
        Object objValue = props.get(key);
        if (objValue == null) {
            // try relative
            key = key.substring(key.lastIndexOf('.')+1);
            objValue = props.get(key);
            if (objValue == null) {
                key = key.toUpperCase(Locale.ENGLISH);
                objValue = props.get(key);
            }
        }
        if (objValue != null) {
            value = objValue.toString().trim();
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
                value = "1";
            else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
                value = "0";
        }
        return value != null && value.length() > 0 ?
            value : null; 
    }
    
    /**
     * Removes only the first of the three key forms that exists, in the same order as
     * findProperty, so at most one entry is removed.
     */
    public static void removeProperty(String key, Properties props)
    {
        if (props.containsKey(key))
            props.remove(key);
        else {
            // try relative
            key = key.substring(key.lastIndexOf('.')+1);
            if (props.containsKey(key))
                props.remove(key);
            else {
                key = key.toUpperCase(Locale.ENGLISH);
                if (props.containsKey(key))
                    props.remove(key);
            }
        }
    }
    
    /*
     * checks whether given property name has a true value
     */
    public static boolean toBoolean(String arg)
    {
        // True only for "1", "true" or "yes" after trimming, ignoring case; null and anything
        // else, such as "on", give false.
        if (arg == null)
            return false;
        else {
            arg = arg.trim().toLowerCase(Locale.ENGLISH);
            return arg.equals("1") || arg.equals("true") || arg.equals("yes");
        }
    }

    protected JCoCustomRepository createCustomRepository(String name)
    {
        return new CustomRepository(name);
    }

    protected JCoStructure createStructure(JCoRecordMetaData metaData)
    {
        return new DefaultStructure(metaData);
    }

    /**
     * The table's current row is saved and restored around the copy, so the caller's row position
     * is unchanged. The new structure gets the table's record metadata and the values of the given
     * row.
     */
    protected JCoStructure createStructure(JCoTable table, int row)
    {
        int pos = table.getRow();
        DefaultStructure s = new DefaultStructure(table.getRecordMetaData());
        table.setRow(row);
        s.copyFrom(table);
        table.setRow(pos);
        return s;
    }

    protected JCoTable createTable(JCoRecordMetaData metaData)
    {
        return new DefaultTable(metaData);
    }

    /**
     * Only entries whose name is a field of the class metadata are set; other names in
     * initialValues are ignored without error. setInitialized is called after all values have been
     * set.
     */
    protected JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues)
    {
        DefaultAbapObject newInstance = new DefaultAbapObject(classMetaData);
        for(String attributeName : initialValues.keySet())
        {
            if(classMetaData.hasField(attributeName))
                newInstance.setValue(attributeName, initialValues.get(attributeName));
        }
        newInstance.setInitialized();
        return newInstance;
    }

    protected JCoListMetaData createListMetaData(JCoListMetaData metaData)
    {
        return new DefaultListMetaData(metaData);
    }

    protected JCoListMetaData createListMetaData(String name, int capacity)
    {
        return new DefaultListMetaData(name, capacity);
    }

    protected JCoListMetaData createListMetaData(String name)
    {
        return new DefaultListMetaData(name);
    }

    protected JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData)
    {
        return new DefaultRecordMetaData(metaData);
    }

    protected JCoRecordMetaData createRecordMetaData(String name)
    {
        return new DefaultRecordMetaData(name);
    }

    protected JCoRecordMetaData createRecordMetaData(String name, int capacity)
    {
        return new DefaultRecordMetaData(name, capacity);
    }

    @Override
    protected DefaultClassMetaData createClassMetaData(JCoClassMetaData metaData)
    {
        return new DefaultClassMetaData(metaData);
    }

    @Override
    protected DefaultClassMetaData createClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int capacity)
    {
        return new DefaultClassMetaData(name, parentClasses, implementedInterfaces, capacity);
    }

    protected JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, AbapExceptionModel[] exceptions, boolean supportsASXML)
    {
        // Each non-null parameter list must be locked, while null lists count as locked, so a
        // template with no parameter lists at all is allowed; otherwise IllegalArgumentException
        // is thrown.
        boolean isLocked =
            (imports == null || imports.isLocked())
            && (changing == null || changing.isLocked())
            && (exports == null || exports.isLocked())
            && (tables == null || tables.isLocked());

        if (isLocked)
            return new AbapFunctionTemplate(name, imports, exports, changing, tables, exceptions, supportsASXML);

        throw new IllegalArgumentException(
            "The metaData for the parameter list(s) is not locked. Only locked instances are allowed. " +
            "Use the JCoMetaData.lock() API.");
    }

    protected JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions, boolean supportsASXML)
    {
        // Each exception is converted into a model holding its key and message; a null array stays
        // null and is passed on unchanged.
        AbapExceptionModel[] exceptionList = null;
        if (exceptions != null)
        {
            exceptionList = new AbapExceptionModel[exceptions.length];
            for (int i = 0; i < exceptions.length; ++i)
                exceptionList[i] = new AbapExceptionModel(exceptions[i].getKey(), exceptions[i].getMessage());
        }

        boolean isLocked =
            (imports == null || imports.isLocked())
            && (changing == null || changing.isLocked())
            && (exports == null || exports.isLocked())
            && (tables == null || tables.isLocked());

        if (isLocked)
            return new AbapFunctionTemplate(name, imports, exports, changing, tables, exceptionList, supportsASXML);

        throw new IllegalArgumentException(
            "The metaData for the parameter list(s) is not locked. Only locked instances are allowed. " +
            "Use the JCoMetaData.lock() API.");
    }

    protected JCoFunctionUnit createFunctionUnit(String tid, JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
        // The unit ID is decoded from the hexadecimal string tid; the overloads without tid take a
        // new UUID from the RFC runtime instead.
        unit.setID(Codecs.Hex.decode(tid));
        return unit;
    }

    protected JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
        byte[] bID = getRfcRuntimeInstance().createUUID();
        unit.setID(bID);
        return unit;
    }

    protected JCoRequestUnit createRequestUnit(String tid, JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
        unit.setID(Codecs.Hex.decode(tid));
        return unit;
    }

    protected JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
        byte[] bID = getRfcRuntimeInstance().createUUID();
        unit.setID(bID);
        return unit;
    }

    protected JCoBackgroundUnitAttributes createBackgroundUnitAttributes()
    {
        return new AbapBackgroundUnitAttributes();
    }

    protected JCoUnitIdentifier createUnitIdentifier(String tid, JCoUnitIdentifier.Type unitType)
    {
        if (unitType == null)
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
             "Unit type equal to null is not allowed in createUnitIdentifier");

        // The tid must decode to exactly 16 bytes, which means 32 hexadecimal digits, and the unit
        // type must not be null.
        byte[] unitIdBytes = Codecs.Hex.decode(tid);
        if (unitIdBytes.length != 16)
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                "Unit ID is not allowed. Only unit IDs with 16 bytes are supported. [" + tid + "]");

        AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
        unitIdentifier.update(unitIdBytes, unitType);
        return unitIdentifier;
    }

    protected JCoThroughput createThroughput()
    {
        return new DefaultThroughput();
    }

    /**
     * Both middleware accessors delegate to getMiddlewareInstance and need middlewareInstance to
     * be assigned.
     */
    protected String getMiddlewarePropertyValue(String key)
    {
        return getMiddlewareInstance().getProperty(key);
    }

    protected void setMiddlewarePropertyValue(String key, String value)
    {
       getMiddlewareInstance().setProperty(key, value);
    }
    
    /**
     * For the two DNS TTL keys the value is read live from the RFC runtime; a negative return code
     * or any exception falls back to the stored value. All other keys are read from the stored
     * properties.
     */
    protected String getPropertyValue(String key)
    {
        if (JCO_NI_DNS_CACHE_TTL.equals(key) || (JCO_NI_DNS_NEGATIVE_CACHE_TTL.equals(key)))
        {
            try {
                boolean positive = key.equalsIgnoreCase(JCO_NI_DNS_CACHE_TTL);
                int ttl = 0;
                if (positive)
                    ttl = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSCacheTTL();
                else
                    ttl = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSNegativeCacheTTL();
                
                if (ttl < 0)
                {
                    if (Trace.isOn(2))
                            Trace.fireTrace(2, 
                                "[JCoAPI] Internal NI error occurred while retrieving the current value for property " + 
                                key + " (rc=" + ttl + ")");
                        return properties.getProperty(key);    
                }
                else
                    return Integer.toString(ttl);
            }
            catch(Exception ex) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2,
                                "[JCoAPI] Exception occurred while retrieving the current value for property " + 
                                key + ":", ex);
                // if something went wrong, return the property value from the table
                return properties.getProperty(key);    
            }
        }
        return properties.getProperty(key);
    }
    
    /*
     * Parses a string assuming one of the following formats for values used for time based configuration.
     * 1. A string consisting solely of a numeric integer value. This value will be multiplied by defaultMillisFactor.
     * 2. A string starting with a numeric integer value and ending with:
     *    ms , msec , millisecond(s)           for milliseconds        *1
     *    s , sec , second(s)                  for seconds             *1000
     *    m , min, minute(s)                   for minutes             *60000
     *    h, hr, hrs, hour(s)                  for hours               *3600000
     * Examples for valid strings:           
     *    "1473"
     *    "1473 ms"
     *    "1473 milliseconds"
     *    "1473sec"
     *    "1473 minutes"
     *    "1473min"
     *    "1473 m"
     *    "1473 h"
     *    "1473h"
     *    "1473 hours"
     *    "1473 hour"
     *    
     * If parsing fails for any reason the method throws a NumberFormatException.
     * 
     * @param timeValue          the string representing a time based configuration value to be parsed
     * @param defaultMillisFactor  the milliseconds factor to be applied to integer values without explicit unit of time
     * @return the time value in milliseconds
     */
    protected long parseTimeValue(String timeValue, int defaultMillisFactor) throws NumberFormatException
    {
        /* check, whether the string has the expected "dddd[whitespace]spec" form,
         * where spec starts with one of the lower case letters 'm', 's' or 'h' */
   
        if (timeValue != null)
        {
            // Scans from the end: if the last character is not a digit, all trailing non-digits
            // are skipped, and tokenIndex ends one past the last digit. For "5 min", index 4 ('n')
            // starts the loop, which stops at index 0 ('5'); tokenIndex becomes 1, the unit "min"
            // gives 60000, and "5" parses to 300000.
            int tokenIndex = timeValue.length() - 1;
            if ( tokenIndex >=0 && !Character.isDigit(timeValue.charAt(tokenIndex)) ) // last char is alpha (or white space)
            {
                // skip all alphas and white space at the end
                while ( --tokenIndex >=0 && !Character.isDigit(timeValue.charAt(tokenIndex)));
                // this is the transition to the final spec of the numeric value
                if (tokenIndex >=0)
                {
                    // get trimmed token string
                    tokenIndex++;
                    String unit = timeValue.substring(tokenIndex).trim();
                    if (unit.length() > 0)
                    {
                        int millisFactor = 0;
                        // Units are case-sensitive, so "5 MIN" matches nothing and the whole
                        // string reaches Long.parseLong, which throws. A lone "m" means minutes,
                        // not milliseconds.
                        switch (unit.charAt(0))
                        {
                            case 'h':
                                if (unit.length() == 1 || unit.equals("hr") || unit.equals("hrs")
                                    || unit.equals("hours") || unit.equals("hour"))
                                    millisFactor = 3600000;
                                break;

                            case 'm':
                                if (unit.length() == 1)
                                {
                                    millisFactor = 60000;
                                    break;
                                }
                                
                                if (unit.equals("ms") || unit.equals("msec")
                                    || unit.equals("milliseconds") || unit.equals("millisecond"))
                                    millisFactor = 1;
                                else if (unit.equals("min") || unit.equals("minutes") || unit.equals("minute"))
                                    millisFactor = 60000;
                                break;
                            
                            case 's':
                                if (unit.length() == 1 || unit.equals("sec")
                                    || unit.equals("seconds") || unit.equals("second"))
                                    millisFactor = 1000;
                                break;
                        }
                        
                        // A factor of zero means the suffix was not recognized, so the whole
                        // string goes to parseLong below and throws; "10x" is an example.
                        if (millisFactor > 0)
                        {
                            // it seems to be valid
                            timeValue = timeValue.substring(0, tokenIndex);
                            // Only the text before the unit is parsed, so a sign is kept: "-5 s"
                            // gives -5000, which the session timeout branches then reject.
                            return Long.parseLong(timeValue) * millisFactor;  // may throw a NumberFormatException
                        }
                    }
                }
            }
        }
        // Strings made only of digits use the default factor, e.g. "30" with 60000 gives 1800000;
        // a null or empty string makes parseLong throw NumberFormatException.
        return Long.parseLong(timeValue) * defaultMillisFactor; // may throw a NumberFormatException 
    }
    
    protected abstract String getRuntimeParameter(String paramName);

    /**
     * Static entry point that looks up the current runtime through JCoRuntimeFactory on each call
     * and delegates to it; registerNatives and getJCoServerManager below work the same way.
     */
    public static String getProfileParameter(String paramName)
    {
        return JCoRuntimeFactory.getRuntime().getRuntimeParameter(paramName);
    }
    
    protected abstract boolean registerNativeMethods(Class<?> cls);

    public static boolean registerNatives(Class<?> cls)
    {
        return JCoRuntimeFactory.getRuntime().registerNativeMethods(cls);
    }
    
    public abstract RfcRuntime getRfcRuntimeInstance();

    protected abstract IFactoryServerManager getJCoServerFactoryInstance();
    
    /** 
     * This is for the internal usage.
     *   
     * @return the server management factory instance.
     */
    public static IFactoryServerManager getJCoServerManager()
    {
        return JCoRuntimeFactory.getRuntime().getJCoServerFactoryInstance();
    }

    IServerManager getIServerManagerInstance()
    {
        // Returns the same instance as getJCoServerFactoryInstance, viewed through the
        // IServerManager type.
        return getJCoServerFactoryInstance();
    }

    /**
     * A copy of the default time zone the JVM had when the runtime was loaded, so later changes of
     * the default do not reach the runtime.
     */
    public static TimeZone getPreservedTimeZone()
    {
        // Cloning on each call keeps callers from changing the shared preserved instance.
        return (TimeZone) preservedTimeZone.clone();
    }
    
    /**
     * Walks the current call stack and grants access when some frame of className was called
     * directly from one of friendlyClasses, frame i+1 being the caller of frame i. Failing that,
     * access is also granted when a JUnit runner class appears anywhere on the stack.
     */
    protected static boolean checkAccess(Set<String> friendlyClasses, String className)
    {
        boolean isAllowed = false;
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i=0; i<stack.length-1; i++)
        {
            if (stack[i].getClassName().equals(className))
            {
                if (friendlyClasses.contains(stack[i+1].getClassName()))
                {
                    isAllowed = true;
                    break;
                }
            }
        }
        
        if (!isAllowed) {
            String junitInternalRunner = "org.junit.internal.runners.TestClassRunner";
            String junitRunner = "org.junit.runner.JUnitCore"; 

            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(junitRunner) || 
                    stack[i].getClassName().equals(junitInternalRunner)) {
                    isAllowed = true;
                    break;
                }
            }  
        }
        return isAllowed;
    }
    
    /**
     * Encrypts the string with Codecs.AES using the process ID from GUID and returns the result
     * Base64-encoded. A null input gives null, and any failure is traced and returns the literal
     * "encryption failed" instead of throwing.
     */
    static String createSecureString(String str)
    {
        if (str == null)
            return null;
        
        try {
            byte[] buffer = Codecs.AES.encrypt(str, GUID.getProcessID());
            str = null;
            // simple obfuscation: invert byte 6 of the ciphertext
            buffer[6] ^= 0xffffffff;
            return Codecs.Base64.encode(buffer);
        }
        catch (Throwable th) {
            Trace.fireTraceCritical("[JCoAPI] Exception occurred while creating a secure string:", th);
            return "encryption failed";
        }
    }

    static void setRuntimeInterface(JCoInterface runtimeInterface)
    {
        JCoInterface.setRuntime(runtimeInterface);
    }
    
    protected List<String> getDestinationIDs()
    {
        // The destination and repository queries below all resolve the current tenant context
        // through tenantManager, so it must be assigned first; they then delegate to the
        // destination manager or to that tenant's repository manager.
        return getDestinationManager().getDestinationIDs(tenantManager.getTenantContext());
    }
    
    protected List<String> getCustomDestinationIDs(String destinationID)
    {
        return getDestinationManager().getCustomDestinationIDs(tenantManager.getTenantContext(), destinationID);
    }
    
    protected String getRepositoryDestinationID(String destinationID)
    {
        return getDestinationManager().getRepositoryDestinationID(tenantManager.getTenantContext(), destinationID);
    }
    
    protected JCoDestinationMonitor getDestinationMonitor(String destID)
    {
        return getDestinationManager().getDestinationMonitor(tenantManager.getTenantContext(), destID);
    }
    
    protected JCoDestinationMonitor getRepositoryDestinationMonitor(String destID)
    {
        return getDestinationManager().getRepositoryDestinationMonitor(tenantManager.getTenantContext(), destID);
    }
    
    protected JCoRepository getRepository(String repositoryName)
    {
        return tenantManager.getTenantContext().getRepositoryManager().getRepository(repositoryName);
    }
    
    protected List<String> getRepositoryIDs()
    {
        return tenantManager.getTenantContext().getRepositoryManager().getRepositoryIDs();
    }

    @Override
    protected abstract ConnectionMonitor getConnectionMonitor();
    
    TenantContextManager tenantManager = null;
    
    protected TenantContextManager getTenantContextManager()
    {
    	return tenantManager;
    }
    
    protected JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> fmNames, List<String> dtNames, List<String> clNames) throws JCoException
    {
        // Only repositories created by this runtime (AbapRepository) can be queried; any other
        // implementation raises the checked JCoException 131.
        if (repository instanceof AbapRepository)
            return ((AbapRepository)repository).lookupMetadata(fmNames, dtNames, clNames);
        throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
            "Only Repositories created by JCo runtime are allowed in lookupMetadata. Encountered instance is " + repository.getClass().getName());
    }

}
