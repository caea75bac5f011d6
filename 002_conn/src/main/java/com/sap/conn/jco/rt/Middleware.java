/*
 * Holds process-wide middleware settings in one static Properties table and checks the native RFC
 * layer when the class is first loaded. The static initializer records the name, version and
 * default startup delay, asks RfcApi for the native version and, in standalone mode, aborts class
 * loading with ExceptionInInitializerError if that call fails or the version is outside the
 * minimum and maximum bounds. Outside standalone mode a version below the minimum is only traced.
 * setProperty validates and normalizes a few known keys, forwards the trace, timeout and delta
 * keys to the runtime, and then stores or removes the value that getProperty reads back.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.api.RfcApi;

import java.util.Properties;

public final class Middleware
{
    private static final String VERSION = "2.13.0";
    private static final String MIN_NATIVE_STD_VERSION = "754.623";
    private static final String MAX_NATIVE_STD_VERSION = "754.800";
    private static final String NAME = "JavaRfc";
    /**
     * Stays at this text when RfcGetVersion throws outside standalone mode; the text is not made
     * of dotted integers, so compareVersions returns 0 for it and neither version check below
     * fires.
     */
    private static String native_layer_version = "not available";

    /**
     * Changed only by setProperty for the monitoring key and read through isMonitorOn.
     */
    private static boolean monitorOn = false;
    /**
     * Maximum startup delay in seconds; setProperty never lets it fall below 60, and negative or
     * null input resets it to 3600.
     */
    private static int mw_max_startup_delay = 60 * 60; // 1 hour

    private static final String JCO_NAME = "jco.middleware.name";
    private static final String JCO_VERSION = "jco.middleware.version";
    private static final String JCO_NATIVE_LAYER_VERSION = "jco.middleware.native_layer_version";
    static final String JCO_SNC_LIB = "jco.middleware.snc_lib";
    static final String JCO_MW_MAX_STARTUP_DELAY = "jco.middleware.max_startup_delay";
    private static final String JCO_MONITORING_MODE = "jco.middleware.monitoring";
    private static final String JRFC_TRACE = "jrfc.trace";
    private static final String CPIC_TRACE = "cpic.trace";
    private static final String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
    private static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
    static final String JCO_JRA_CONN = "jco.jra_conn";
    /**
     * The single table behind getProperty and setProperty; Properties is a Hashtable, so each
     * individual put, get and remove is synchronized.
     */
    private static final Properties properties = new Properties();

    /**
     * The three lists are declared here but filled only in the static block, which locks each one
     * after adding its entries.
     */
    static final DefaultListMetaData systemPrepareAttachGuiImports
        = new DefaultListMetaData("IMPORTS", 3);

    static final DefaultListMetaData systemPrepareAttachGuiExports
        = new DefaultListMetaData("EXPORTS", 4);

    static final DefaultListMetaData systemFinishAttachGuiImports
        = new DefaultListMetaData("IMPORTS", 3);

    static
    {
        // The defaults are stored before the native call, so every key exists even if
        // RfcGetVersion throws; the version entry is overwritten only when the call succeeds.
        properties.put(JCO_NAME, NAME);
        properties.put(JCO_VERSION, VERSION);
        properties.put(JCO_MW_MAX_STARTUP_DELAY, Integer.toString(mw_max_startup_delay));
        properties.put(JCO_NATIVE_LAYER_VERSION, native_layer_version);
        try {
            native_layer_version = com.sap.conn.rfc.api.RfcApi.RfcGetVersion();
            properties.put(JCO_NATIVE_LAYER_VERSION, native_layer_version);

            if (Trace.isOn(4)) {
                Trace.fireTrace(4,"[JCoRFC] Java RFC native layer version: " + native_layer_version);
            }
        } catch (Throwable t) {
            if (Environment.inStandalone()) {
                JCoRuntime.nativeLibraryLoadFailure = true;
                throw new ExceptionInInitializerError("JCo initialization failed with " + t.toString());
            }
        }

        // let's check if the native platform layer of JCo has the correct version...
        final String min_native_layer_version = MIN_NATIVE_STD_VERSION;
        // A null version compares as -1 here, so it counts as too old.
        if (compareVersions(native_layer_version, min_native_layer_version) < 0)
        {
            if (Environment.inStandalone()) {
                JCoRuntime.nativeLibraryLoadFailure = true;
                JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is too old. " +
                      "Found library " + JCoRuntime.nativeLibraryPath + " " +
                      "has version \"" + native_layer_version +
                      "\", but required is at least version \"" + min_native_layer_version + "\".";
                throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
            } else {
                Trace.fireTrace(1, "Native layer for JCo is too old to guarantee correct behavior. " +
                          "Found version \"" + native_layer_version +
                          "\", but required is at least version \"" + min_native_layer_version + "\".");
            }
        }
        // only in standalone mode: check if the native platform layer of JCo is not too new...
        if (native_layer_version != null && Environment.inStandalone() && compareVersions(native_layer_version, MAX_NATIVE_STD_VERSION) > 0)
        {
                JCoRuntime.nativeLibraryLoadFailure = true;
                JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is not suitable to be used with Java archive version \"" +
                                                          "3.1.13 (2025-10-31)" +
                                                          "\". Found library " + JCoRuntime.nativeLibraryPath + 
                                                          " with version \"" + native_layer_version +
                                                          "\" does not stem from the same distribution package as the JCo JAR file.";
                throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
        }
        // Entries must all be added before lock(); each list is locked once it is complete.
        systemPrepareAttachGuiImports.add("DEBUG",    8,   4,    4, 3);
        systemPrepareAttachGuiImports.add("GUI",      8,   4,    4, 3);
        systemPrepareAttachGuiImports.add("SNC",      8,   4,    4, 3);
        systemPrepareAttachGuiImports.lock();

        systemPrepareAttachGuiExports.add("SAPGUI_ID",          0,  32,   64, 5);
        systemPrepareAttachGuiExports.add("START_GUI_COMMAND",  0, 1024, 2048, 5);
        systemPrepareAttachGuiExports.add("SYSTEM_ID",          0,  32,   64, 5);
        systemPrepareAttachGuiExports.add("SYSTEM_NR",          8,   4,    4, 5);
        systemPrepareAttachGuiExports.lock();

        systemFinishAttachGuiImports.add("CONNECTSTRING",       0, 1024, 2048, 3);
        systemFinishAttachGuiImports.add("MESSAGE",             0,  128,  256, 3);
        systemFinishAttachGuiImports.add("SAPGUI_ID",           0,   32,   64, 2);
        systemFinishAttachGuiImports.lock();
    }

    /**
     * Compares dotted integer versions segment by segment and returns -1, 0 or 1. Null and empty
     * strings rank below any non-empty version, and two nulls or two empty strings are equal. Any
     * segment that is not an integer makes the whole result 0.
     */
    private static int compareVersions(String v1, String v2) {
        try {
            if (v1 == null) {
                if (v2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            }
            if (v2 == null) {
                return 1;
            }

            int l1 = v1.length();
            int l2 = v2.length();
            if (l1 == 0) {
                if (l2 == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
            if (l2 == 0) {
                return 1;
            }

            // Identical strings are equal without parsing.
            if (l1 == l2 && v1.equals(v2)) {
                return 0;
            }

            int i1 = -1;
            int i2 = -1;
            int k1 = 0;
            int k2 = 0;
            // Each pass parses the next dot-separated segment of both strings. For example,
            // "754.700" against "754.623": 754 equals 754, then 700 is greater than 623, so the
            // result is 1. The loop stops at the first unequal segment or once either string has
            // no more segments.
            while (true) {
                int h1 = i1 + 1;
                int h2 = i2 + 1;
                i1 = v1.indexOf('.', h1);
                i2 = v2.indexOf('.', h2);
                if (i1 == -1) {
                    i1 = l1;
                }
                if (i2 == -1) {
                    i2 = l2;
                }
                k1 = Integer.parseInt(v1.substring(h1, i1));
                k2 = Integer.parseInt(v2.substring(h2, i2));
                if (k1 > k2) {
                    return 1;
                }
                if (k1 < k2) {
                    return -1;
                }
                if (i1 >= l1 || i2 >= l2) {
                    break;
                }
            }
            // All compared segments were equal, so the string with more segments ranks higher. For
            // example, "754.623" against "754.623.1": v1 ends first while v2 still has a segment,
            // so the result is -1.
            if (i1 == l1) {
                if (i2 == l2) {
                    return 0;
                } else {
                    return -1;
                }
            }
            return 1;
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private Middleware()
    {
    }

    static int getMaxStartupDelay()
    {
        return mw_max_startup_delay;
    }

    static final String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    /**
     * Validates and normalizes the value for the known keys, then stores it in the shared table,
     * or removes the key when the value is null. A key that is not special-cased is stored as
     * given.
     */
    static void setProperty(String key, String value)
    {
        if (key == null)
        {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "key is null and not allowed in setProperty(String key, String value)");//$JL-EXC$//$JL-RESOURCE$
        }

        // The value must parse to 0 or 1 and is stored in canonical form: "01" sets monitorOn to
        // true and is saved as "1". A null or non-numeric value throws JCoRuntimeException 131,
        // and nothing is stored.
        if (key.equals(JCO_MONITORING_MODE))
        {
            try
            {
                int iv = Integer.parseInt(value);
                if (iv != 0 && iv != 1)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " must be 1 or 0");//$JL-EXC$//$JL-RESOURCE$
                }
                monitorOn = iv == 1;
                value = Integer.toString(iv);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " is not an integer", ex);//$JL-EXC$//$JL-RESOURCE$
            }
        }
        else if (key.equals(CPIC_TRACE))
        {
            JCoRuntimeFactory.getRuntime().setPropertyValue(CPIC_TRACE, value);
        }
        else if (key.equals(JRFC_TRACE))
        {
            JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_TRACE, value);
        }
        else if (key.equals(JRFC_CLIENT_CONNECT_TIMEOUT))
        {
            JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_CLIENT_CONNECT_TIMEOUT, value);
        }
        else if (key.equals(JCO_DELTA_MANAGEMENT))
        {
            JCoRuntimeFactory.getRuntime().setPropertyValue(JCO_DELTA_MANAGEMENT, value);
        }
        else if (key.equals(JCO_MW_MAX_STARTUP_DELAY))
        {
            if (Trace.isOn(8)) {
                Trace.fireTrace( 8 , new StringBuilder(120)//$JL-RESOURCE$
                                                     .append("[JCoAPI] JCo.setMiddlewareProperty(")//$JL-STR_CONCAT$ //$JL-RESOURCE$
                                                     .append(JCO_MW_MAX_STARTUP_DELAY)
                                                     .append(", ").append(value).append(')').toString(), Trace.isOn(16) );
            }

            // Example: "-5" becomes 3600, "30" becomes 60 with a warning, "120" is kept, and null
            // becomes 3600. Non-numeric text throws, and both the field and the table stay
            // unchanged.
            if (value != null)
            {
                try
                {
                    int iv = Integer.parseInt(value);
                    if (iv < 60)
                    {
                        if (iv < 0)
                        {
                            mw_max_startup_delay = 60*60; // 1 hour
                        }
                        else
                        {
                            mw_max_startup_delay = 60; // minimum
                        }
                        if (Trace.isOn(2)) {
                            Trace.fireTrace(2, new StringBuilder(180)//$JL-RESOURCE$
                                                               .append("[JCoAPI] WARNING: The requested default maximum startup delay time of ").append(iv)//$JL-STR_CONCAT$  //$JL-RESOURCE$
                                                               .append(" seconds for JCoServers is too small and the ")//$JL-STR_CONCAT$  //$JL-RESOURCE$
                                                               .append((mw_max_startup_delay <= 60 ? "minimum" : "standard"))
                                                               .append(" default of ")//$JL-STR_CONCAT$  //$JL-RESOURCE$
                                                               .append(mw_max_startup_delay).append(" seconds will be used instead").toString(), true);
                        }
                    }
                    else
                    {
                        mw_max_startup_delay = iv;
                    }
                }
                catch (Exception ex)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MW_MAX_STARTUP_DELAY + " is not an integer", ex);//$JL-EXC$//$JL-RESOURCE$
                }
            }
            else
            {
                mw_max_startup_delay = 60*60; // 1 hour
            }
            // The table stores the effective delay rather than the input, so getProperty matches
            // getMaxStartupDelay.
            value = Integer.toString(mw_max_startup_delay);
        }
        else if (key.equals(JCO_SNC_LIB))
        {
            if (Trace.isOn(8)) {
                Trace.fireTrace( 8 , new StringBuilder(120)//$JL-RESOURCE$
                                                     .append("[JCoAPI] JCo.setMiddlewareProperty(")//$JL-STR_CONCAT$ //$JL-RESOURCE$
                                                     .append(JCO_SNC_LIB)
                                                     .append(", ")
                                                     .append(value)
                                                     .append(')')
                                                     .toString(), Trace.isOn(16) );
            }
        }

        // For the startup delay key the value is never null at this point, so that key is always
        // stored rather than removed.
        if (value != null)
        {
            properties.put(key, value);
        }
        else
        {
            properties.remove(key);
        }
  }

  /**
   * Reflects the last monitoring value that setProperty accepted, and is false until then.
   */
  public static final boolean isMonitorOn()
  {
            return monitorOn;
        }
}
