/*
 * Holds the process-wide middleware settings of the RFC layer as static state: a Properties table
 * seeded with name, version, server startup delay and native layer version, plus the monitoring
 * flag and the startup delay itself. The static initializer asks the native RFC library for its
 * version. In standalone mode, class initialization fails if the library cannot be called or is
 * older than required; elsewhere an old version is only traced. The initializer then fills and
 * locks the parameter lists for the attach-GUI calls. setProperty validates and normalizes some
 * keys, hands the trace and timeout keys to the runtime, and stores or removes each accepted value
 * in the table that getProperty reads.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.api.RfcApi;

import java.util.Properties;

public final class Middleware
{

   private static final String VERSION = "2.10.3"; //$JL-EXP_FIELD$

   /**
    * A native version that starts with this prefix must be at least REQUIRED_NATIVE_ADV_VERSION;
    * any other version must be at least REQUIRED_NATIVE_STD_VERSION.
    */
   private static final String ADVANCED_KERNEL_VERSION_STRING = "754."; //$JL-EXP_FIELD$
   private static final String REQUIRED_NATIVE_ADV_VERSION = "754.421"; //$JL-EXP_FIELD$
   private static final String REQUIRED_NATIVE_STD_VERSION = "753.1425"; //$JL-EXP_FIELD$

   private static final String NAME = "JavaRfc"; //$JL-EXP_FIELD$
   /**
    * Starts as a non-numeric placeholder and is replaced by the native library's answer; if the
    * native call fails outside standalone mode, the placeholder stays and is what the properties
    * report.
    */
   private static String nativeLayer_version = "not available"; //$JL-EXP_FIELD$

   /**
    * Changed only by setProperty for the monitoring key, which accepts nothing but 0 or 1.
    */
   private static boolean monitorOn = false;

   /**
    * Maximum server startup delay in seconds; setProperty keeps it at 60 or more, and falls back
    * to 3600 for negative or null input.
    */
   private static int mw_max_startup_delay = 60 * 60; // 1hour

   private static final String JCO_NAME = "jco.middleware.name";
   private static final String JCO_VERSION = "jco.middleware.version";
   private static final String JCO_NATIVE_LAYER_VERSION = "jco.middleware.native_layer_version";
   static final String JCO_SNC_LIB = "jco.middleware.snc_lib"; //$JL-EXP_FIELD$

   static final String JCO_MW_MAX_STARTUP_DELAY = "jco.middleware.max_startup_delay";

   private static final String JCO_MONITORING_MODE = "jco.middleware.monitoring";
   private static final String JRFC_TRACE = "jrfc.trace";
   private static final String CPIC_TRACE = "cpic.trace";
   private static final String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
   private static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
   static final String JCO_JRA_CONN = "jco.jra_conn";

   // jco middleware properties
   private static final Properties properties = new Properties();

   /**
    * These lists are filled and then locked once in the static initializer below, before any
    * method of this class can hand them out.
    */
   static final DefaultListMetaData systemPrepareAttachGuiImports = new DefaultListMetaData("IMPORTS", 3);

   static final DefaultListMetaData systemPrepareAttachGuiExports = new DefaultListMetaData("EXPORTS", 4);

   static final DefaultListMetaData systemFinishAttachGuiImports = new DefaultListMetaData("IMPORTS", 3);

   // init the native library and get the version of the RFC library
   static
   {
      properties.put(JCO_NAME, NAME);
      properties.put(JCO_VERSION, VERSION);
      properties.put(JCO_MW_MAX_STARTUP_DELAY, Integer.toString(mw_max_startup_delay));

      // Ready for LOADING native layer
      properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);

      try
      {
         nativeLayer_version = RfcApi.RfcGetVersion();
         properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);

         if (Trace.isOn(4))
            Trace.fireTrace(4, "[JCoRFC] Java RFC native layer version: " + nativeLayer_version);
      }
      catch (Throwable t)
      {
         // Catching Throwable also covers linkage errors from a missing native library; only
         // standalone mode treats this as fatal, and elsewhere initialization goes on with the
         // placeholder version.
         if (Environment.inStandalone())
         {
            JCoRuntime.nativeLibraryLoadFailure = true;
            throw new ExceptionInInitializerError("JCo initialization failed with " + t.toString());
         }
      }

      // check if the required native library is installed
      String requiredNativeLayer_version = nativeLayer_version!=null && nativeLayer_version.startsWith(ADVANCED_KERNEL_VERSION_STRING) ? REQUIRED_NATIVE_ADV_VERSION : REQUIRED_NATIVE_STD_VERSION;
      // Example: a native version "754.421" starts with "754." and is checked against the advanced
      // minimum, while "753.1425" is checked against the standard one; a non-numeric version such
      // as the placeholder compares as equal in compareVersions and passes.
      if (compareVersions(nativeLayer_version, requiredNativeLayer_version) < 0)
      {
         // Standalone mode treats a library that is too old like a load failure: it records the
         // message on JCoRuntime and aborts class initialization. Elsewhere only a level-1 trace
         // is written.
         if (Environment.inStandalone())
         {
            JCoRuntime.nativeLibraryLoadFailure = true;
            JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is too old. "
            + "Found library " + JCoRuntime.nativeLibraryPath
            + " has version \"" + nativeLayer_version
            + "\", but required is at least version \"" + requiredNativeLayer_version
            + "\".";
            throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
         }
         else
         {
            Trace.fireTrace(1, "Native layer for JCo is too old to guarantee correct behavior. "
            + "Found version \"" + nativeLayer_version
            + "\", but required is at least version \"" + requiredNativeLayer_version
            + "\".");
         }
      }

      /*
       * meta data initialisation for attachGui and releaseGui functions
       */
      systemPrepareAttachGuiImports.add("DEBUG", 8, 4, 4, 3);
      systemPrepareAttachGuiImports.add("GUI", 8, 4, 4, 3);
      systemPrepareAttachGuiImports.add("SNC", 8, 4, 4, 3);
      // Each list is locked right after its last entry is added.
      systemPrepareAttachGuiImports.lock();

      systemPrepareAttachGuiExports.add("SAPGUI_ID", 0, 32, 64, 5);
      systemPrepareAttachGuiExports.add("START_GUI_COMMAND", 0, 1024, 2048, 5);
      systemPrepareAttachGuiExports.add("SYSTEM_ID", 0, 32, 64, 5);
      systemPrepareAttachGuiExports.add("SYSTEM_NR", 8, 4, 4, 5);
      systemPrepareAttachGuiExports.lock();

      systemFinishAttachGuiImports.add("CONNECTSTRING", 0, 1024, 2048, 3);
      systemFinishAttachGuiImports.add("MESSAGE", 0, 128, 256, 3);
      systemFinishAttachGuiImports.add("SAPGUI_ID", 0, 32, 64, 2);
      systemFinishAttachGuiImports.lock();
   }

   /**
    * Compares dotted numeric versions and returns -1, 0 or +1. Null and empty are mapped first:
    * both null or both empty give 0, null sorts below empty or "0", empty sorts below "0", and
    * otherwise the missing side becomes "0". Segments are then compared as integers from left to
    * right, so "754.421" against "754.5" gives +1 because 421 > 5. When all common segments match,
    * the shorter string is lower: "753.1425" against "753.1425.1" gives -1, and "1.0" against "1"
    * gives +1. Any non-numeric segment makes the result 0.
    */
   private static int compareVersions(String version1, String version2)
   {
      try
      {
         // handle null values
         if (version1 == null)
         {
            if (version2 == null)
               return 0;
            else
               if (version2.length() == 0)
                  return -1;
               else if (version2.equals("0"))
                  return -1;
               else
                  version1 = "0";
         }
         if (version2 == null)
         {
            if (version1.length() == 0)
               return 1;
            else if (version1.equals("0"))
               return 1;
            else
               version2 = "0";
         }
         // handle empty or default values
         if (version1.length() == 0)
         {
            if (version2.length() == 0)
               return 0;
            else if (version2.equals("0"))
               return -1;
            else
               version1 = "0";
         }
         if (version2.length() == 0)
         {
            if (version1.equals("0"))
               return 1;
            else
               version2 = "0";
         }
         // single version digits are compared, returning -1 or +1
         // immediately. In a sequence of equal version digits the
         // lengths of the dotted version strings decide with shorter
         // one being lower
         int e1 = -1;
         int e2 = -1;
         int v1 = 0;
         int v2 = 0;
         do
         {
            int s1 = e1 + 1;
            int s2 = e2 + 1;
            e1 = version1.indexOf('.', s1);
            e2 = version2.indexOf('.', s2);
            // With no further dot, the segment runs to the end, and an end index equal to the
            // length marks that string as used up.
            if (e1 == -1)
               e1 = version1.length();
            if (e2 == -1)
               e2 = version2.length();
            v1 = Integer.parseInt(version1.substring(s1, e1));
            v2 = Integer.parseInt(version2.substring(s2, e2));
            if (v1 > v2)
               return +1;
            else if (v1 < v2)
               return -1;
         }
         while (e1 < version1.length() && e2 < version2.length());

         // The loop stops once either side runs out. If both ran out, the versions are equal;
         // otherwise the side that still has segments is higher.
         if (e1 == version1.length() && e2 == version2.length())
            return 0;
         else if (e1 == version1.length())
            return -1;
         else
            return 1;

      }
      catch (NumberFormatException nfe)
      {
         // no more comparison needed
         return 0;
      }
   }

   /**
    * private constructor to avoid instantiation
    */
   private Middleware()
   {
      // for avoiding instantiation
   }

   /**
    * Return the maximum start up delay time for JCoServers in seconds
    *
    * @return <code>mw_max_startup_delay</code> The maximum start up delay time
    *         for JCoServers in seconds.
    */
   static int getMaxStartupDelay()
   {
      return mw_max_startup_delay;
   }

   /**
    * Gets the property value for a property key value.
    *
    * @param key of <code>String</code> type.
    * @return property <code>String</code> value for the key.
    */
   static final String getProperty(String key)
   {
      // Returns null for a key that was never set or was removed by a null value.
      return properties.getProperty(key);
   }

   /**
    * Validates and applies one middleware property, then stores the resulting value, or removes
    * the key when the value is null. Keys not handled below are stored without checks. The trace,
    * timeout and delta-management keys are also passed to the runtime first, and if that call
    * throws, nothing is stored here.
    */
   static void setProperty(String key, String value)
   {
      // A null key is rejected with error 131; a null value is allowed and means removal, except
      // for the monitoring key.
      if (key == null)
         throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "key is null and not allowed in setProperty(String key, String value)");

      if (key.equals(JCO_MONITORING_MODE))
      {
         try
         {
            // parseInt(null) throws NumberFormatException, so a null value is rejected as well;
            // "01" is accepted and stored as "1".
            int iv = Integer.parseInt(value);
            if (iv == 0 || iv == 1)
            {
               monitorOn = (iv == 1);
               value = Integer.toString(iv);
            }
            else
            {
               throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " must be 1 or 0");
            }
         }
         catch(NumberFormatException ex)
         {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " is not an integer", ex);
         }
      }
      else if (key.equals(CPIC_TRACE))
      {
         // Passed under the same key to the runtime's setting, and still stored in the local table
         // at the end.
         JCoRuntimeFactory.getRuntime().setPropertyValue("cpic.trace", value);
      }
      else if (key.equals(JRFC_TRACE))
      {
         JCoRuntimeFactory.getRuntime().setPropertyValue("jrfc.trace", value);
      }
      else if (key.equals(JRFC_CLIENT_CONNECT_TIMEOUT))
      {
          JCoRuntimeFactory.getRuntime().setPropertyValue("jrfc.client_connect_timeout", value);
      }
      else if (key.equals(JCO_DELTA_MANAGEMENT))
      {
          JCoRuntimeFactory.getRuntime().setPropertyValue("jco.delta_management", value);
      }
      else if (key.equals(JCO_MW_MAX_STARTUP_DELAY))
      {
         if (Trace.isOn(8))
         {
            Trace.fireTrace(8,
               new StringBuilder(120).append("[JCoAPI] JCo.setMiddlewareProperty(")
                  .append(JCO_MW_MAX_STARTUP_DELAY)
                  .append(", ")
                  .append(value)
                  .append(')')
                  .toString(),
               Trace.isOn(16));
         }

         if (value != null)
         {
            try
            {
               int iv = Integer.parseInt(value);
               // Example: -5 gives 3600 (the standard default), 30 gives 60 (the minimum), and 90
               // is used as is.
               if (iv < 60)
               {
                  // set to one hour
                  if (iv < 0)
                     mw_max_startup_delay = 60 * 60;
                  else
                     // set to 60 seconds
                     mw_max_startup_delay = 60;
 
                  if (Trace.isOn(2))
                  {
                     Trace.fireTrace(2,
                        new StringBuilder(180)
                           .append("[JCoAPI] WARNING: The requested default maximum startup delay time of ")
                           .append(iv)
                           .append(" seconds for JCoServers is too small and the ")
                           .append(mw_max_startup_delay <= 60 ? "minimum" : "standard")
                           .append(" default of ")
                           .append(mw_max_startup_delay)
                           .append(" seconds will be used instead")
                           .toString(),
                        true);
                  }

               }
               else
                  mw_max_startup_delay = iv;
            }
            catch(Exception ex)
            {
               // Catching Exception covers NumberFormatException; the previous delay stays
               // unchanged and nothing is stored.
               throw new JCoRuntimeException(131,
                  "JCO_ERROR_ILLEGAL_ARGUMENT",
                  "Value of property " + JCO_MW_MAX_STARTUP_DELAY + " is not an integer", ex);
            }
         }
         else
         {
            // A null value resets the delay to one hour instead of removing the key.
            mw_max_startup_delay = 60 * 60;
         }

         // Replacing value with the effective delay keeps the stored property equal to
         // getMaxStartupDelay(); for example, "30" is stored as "60".
         value = Integer.toString(mw_max_startup_delay);
      }
      else if (key.equals(JCO_SNC_LIB))
      {
         if (Trace.isOn(8))
            Trace.fireTrace(8, new StringBuilder(120).append("[JCoAPI] JCo.setMiddlewareProperty(").append(JCO_SNC_LIB).append(", ")
                  .append(value).append(')').toString(), Trace.isOn(16));
      }

      // For the monitoring and delay keys, value can no longer be null at this point, so their
      // entries are never removed.
      if (value != null)
         properties.put(key, value);
      else
         properties.remove(key);
   }

  /**
   * Gets the runtime monitor-on-off setting for the JCo middleware.
   *
   * @return <code>boolean</code>
   */
   public static final boolean isMonitorOn()
   {
      // Reflects the last accepted value of the monitoring key; false until one is set.
      return monitorOn;
   }

}
