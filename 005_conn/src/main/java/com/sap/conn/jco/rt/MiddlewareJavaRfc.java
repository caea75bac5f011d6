/*
 * Connects the JCo runtime to the Java RFC engine. A static initializer publishes the middleware
 * properties and checks the native layer version. setProperty changes runtime-wide settings held
 * in one shared Properties table. The inner connection classes wrap an RfcIoOpenCntl handle:
 * JavaRfcClient.initialize turns connection properties into RfcOptions, and connect opens the
 * handle and derives attributes and a Converter through getAttributes. execute and ping then build
 * parameter wrappers, send them through the handle (a synchronous call, a queue insert or a bgRFC
 * unit recording, chosen by the CallContext) and map RfcException return codes onto JCo
 * exceptions, adding timings to the connection's throughput object.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Codepage;
import com.sap.conn.jco.util.ConnectionInfo;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.RfcChars;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.BgRfcRecorderInfo;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Class MiddlewareJavaRfc is the Java RFC based implementation of {@link JCoMiddleware}.
 */
public class MiddlewareJavaRfc extends JCoMiddleware {

	/**
	 * Version number of the JavaRfc middleware
	 */
	private final static String VERSION = "3.1.1.20";

	/**
	 * Minimum native layer version. The static initializer compares it with compareVersions: in
	 * standalone mode a lower version fails class initialization, and otherwise only a level-0
	 * trace is written.
	 */
	private final static String REQUIRED_NATIVE_VERSION = "721.913";

	/**
	 * Value published under jco.middleware.name when the class loads.
	 */
	private final static String NAME = "JavaRfc";

	/**
	 * Keeps this placeholder when RfcApi.RfcGetVersion throws outside standalone mode.
	 * compareVersions cannot parse the placeholder and returns 0 for it, so the too-old check
	 * below does not fire in that case.
	 */
	private static String nativeLayer_version = "not available";

	/**
	 * Published as jco.middleware.wait_for_request_time when the class loads. setProperty has no
	 * branch for that key, so setting the key only changes the properties table and leaves this
	 * field as it is.
	 */
	static int wait_for_request_time = 2;

	/**
	 * Changed only through setProperty for jco.middleware.monitoring. When true, ping and execute
	 * copy the last call's timings and byte counts onto the ClientConnection, and execute counts
	 * bytes even when the connection has no throughput object.
	 */
	static boolean monitorOn = false;

	// parameter flag bits that exclude a parameter from the call
	private final static int IGNORE_PARAMETER = 0x0e;

	/**
	 * Maximum startup delay time for JCoServers in seconds
	 */
	private static int mw_max_startup_delay = 3600;

	static final String[] rfc_return_codes = { "RFC_OK", "RFC_FAILURE", "RFC_EXCEPTION", "RFC_SYS_EXCEPTION",
			"RFC_CALL", "RFC_INTERNAL_COM", "RFC_CLOSED", "RFC_RETRY", "RFC_NO_TID", "RFC_EXECUTED",
			"RFC_SYNCHRONIZE", "RFC_MEMORY_INSUFFICIENT", "RFC_VERSION_MISMATCH", "RFC_NOT_FOUND",
			"RFC_CALL_NOT_SUPPORTED", "RFC_NOT_OWNER", "RFC_NOT_INITIALIZED", "RFC_SYSTEM_CALLED",
			"RFC_INVALID_HANDLE", "RFC_INVALID_PARAMETER", "RFC_CANCELLED", "RFC_CONVERSION",
			"RFC_INVALID_PROTOCOL", "RFC_IDLE_TIMEOUT", "RFC_UNKNOWN_EXCEPTION" };

	/**
	 * Property key for the middleware name. The key will always return the property value "JavaRfc"
	 */
	protected final static String JCO_NAME = "jco.middleware.name";

	/**
	 * Property key for the version of the JavaRfc middleware.
	 */
	protected final static String JCO_VERSION = "jco.middleware.version";

	/**
	 * Property key for the version of the native layer for JCoRfc. The key will return the version of the native layer that is currently in use
	 */
	private final static String JCO_NATIVE_LAYER_VERSION = "jco.middleware.native_layer_version";

	/**
	 * Property key for the SNC library to be used
	 */
	private final static String JCO_SNC_LIB = "jco.middleware.snc_lib";

	/**
	 * Property key for the listening time for incoming requests
	 */
	private final static String JCO_WAIT_FOR_REQUEST_TIME = "jco.middleware.wait_for_request_time";

	/**
	 * Property key for the maximum startup delay time in seconds
	 */
	private final static String JCO_MW_MAX_STARTUP_DELAY = "jco.middleware.max_startup_delay";

	/**
	 * Property key for the monitoring mode. If set to 1, call timings and byte counts are recorded on the connection
	 */
	private final static String JCO_MONITORING_MODE = "jco.middleware.monitoring";

	/**
	 * Property key for the trace level of the JavaRfc module.
	 */
	private final static String JRFC_TRACE = "jrfc.trace";

	/**
	 * Property key for the trace level of the CPIC module.
	 */
	private final static String CPIC_TRACE = "cpic.trace";

	/**
	 * Property key for the client connect timeout
	 */
	private final static String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";

	/**
	 * Property key for the delta management.
	 */
	private final static String JCO_DELTA_MANAGEMENT = "jco.delta_management";

	/**
	 * Property key to define if the JCoConnection is a JRA connection
	 */
	private final static String JCO_JRA_CONN = "jco.jra_conn";

	/**
	 * The properties with which the initialization of the middleware and its
	 * subcomponents have run.
	 */
	protected final static Properties properties = new Properties();

	static {
		// The defaults are stored before the native lookup, so the table holds a native-layer
		// entry even when the lookup below fails.
		properties.put(JCO_NAME, NAME);
		properties.put(JCO_VERSION, VERSION);
		properties.put(JCO_WAIT_FOR_REQUEST_TIME, String.valueOf(wait_for_request_time));
		properties.put(JCO_MW_MAX_STARTUP_DELAY, String.valueOf(mw_max_startup_delay));
		properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
		try {
			// May throw any Throwable, for example when the native library cannot be loaded. The
			// catch below takes all of them.
			nativeLayer_version = RfcApi.RfcGetVersion();
			properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
			if (Trace.isOn(4))
				Trace.fireTrace(4, "[JCoRFC] Java RFC native layer version: " + nativeLayer_version);
		} catch (Throwable t) {
			// A failed lookup aborts class initialization only in standalone mode, after the
			// runtime is flagged as having a native library failure. In every other environment
			// the placeholder version is kept and loading continues.
			if (Environment.inStandalone()) {
				JCoRuntime.nativeLibraryLoadFailure = true;
				throw new ExceptionInInitializerError("JCo initialization failed with " + t.toString());
			}
		}

		// Worked example: "721.912" against "721.913" compares the last segments 912 < 913,
		// returns -1 and enters this branch. "722.0" returns 1 and passes.
		if (compareVersions(nativeLayer_version, REQUIRED_NATIVE_VERSION) < 0) {
			if (Environment.inStandalone()) {
				JCoRuntime.nativeLibraryLoadFailure = true;
				// The message is stored in JCoRuntime.nativeLibraryVersionInfo and is also used
				// for the thrown error.
				JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is too old. Found library "
						+ JCoRuntime.nativeLibraryPath + " has version \"" + nativeLayer_version
						+ "\", but required is at least version \"" + REQUIRED_NATIVE_VERSION + "\".";
				throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
			} else {
				// Outside standalone mode an old native layer is only reported at trace level 0,
				// and initialization goes on.
				Trace.fireTrace(0,
						"Native layer for JCo is too old to guarantee correct behavior. " + "Found version \""
								+ nativeLayer_version + "\", but required is at least version \""
								+ REQUIRED_NATIVE_VERSION + "\".");
			}
		}
	}

	/**
	 * Compares two version strings.
	 * 
	 * Use this instead of the regular String.compareTo method which does a lexical
	 * comparison, so that for example "1.5.0.3" would be considered to be lower
	 * than "1.5.0.25".
	 * 
	 * @param s1 First version string.
	 * @param s2 Second version string.
	 * @return 0 if s1 and s2 are the same version, -1 if s1 is before s2, 1 if s1
	 *         is greater than s2.
	 */
	private static int compareVersions(String s1, String s2) {
		// Null and empty inputs are normalised first. Two nulls or two empties are equal, null
		// ranks below empty, and both rank below "0". Against any other string they are compared
		// as if they were "0", so null against "1.2" gives -1.
		try {
			if (s1 == null) {
				if (s2 == null)
					return 0;
				else if (s2.length() == 0)
					return -1;
				else if (s2.equals("0"))
					return -1;
				else
					s1 = "0";
			}
			if (s2 == null) {
				if (s1.length() == 0)
					return 1;
				else if (s1.equals("0"))
					return 1;
				else
					s2 = "0";
			}
			if (s1.length() == 0) {
				if (s2.length() == 0)
					return 0;
				else if (s2.equals("0"))
					return -1;
				else
					s1 = "0";
			}
			if (s2.length() == 0) {
				if (s1.equals("0"))
					return 1;
				else
					s2 = "0";
			}
			// e1 and e2 hold the index of the dot that ends the current segment. Starting them at
			// -1 makes the first segment begin at index 0.
			int e1 = -1, e2 = -1;
			int v1 = 0, v2 = 0;
			while (true) {
				int start1 = e1 + 1;
				int start2 = e2 + 1;
				e1 = s1.indexOf('.', start1);
				e2 = s2.indexOf('.', start2);
				if (e1 == -1)
					e1 = s1.length();
				if (e2 == -1)
					e2 = s2.length();
				// Each segment is parsed as a decimal int. A non-numeric segment throws
				// NumberFormatException, which the catch below turns into a result of 0.
				v1 = Integer.parseInt(s1.substring(start1, e1));
				v2 = Integer.parseInt(s2.substring(start2, e2));
				if (v1 > v2)
					return 1;
				else if (v1 < v2)
					return -1;
				if (e1 >= s1.length() || e2 >= s2.length())
					break;
			}
			// All shared segments were equal, so the string with more segments ranks higher. For
			// "1.5" against "1.5.0", only e1 reached its end, so the result is -1 even though the
			// values match numerically.
			if (e1 == s1.length() && e2 == s2.length())
				return 0;
			else if (e1 == s1.length())
				return -1;
			else
				return 1;
		} catch (NumberFormatException nfe) {
		}
		return 0;
	}

	/**
	 * Starts at 3600. setProperty changes it, resetting negative values to 3600 and raising values
	 * below 60 to 60.
	 */
	@Override
	protected int getMaxStartupDelay() {
		return mw_max_startup_delay;
	}

	/**
	 * Returns the middleware property value for a key.
	 * 
	 * @param key Lookup key for a specified property.
	 * @return The value for the lookup key. <code>null</code> if the key is not
	 *         available.
	 */
	public final String getProperty(String key) {
		// Reads the static table, so every instance of this middleware sees the same values.
		return properties.getProperty(key);
	}

	/**
	 * Set a new value to a key for a property. The key and the appropriate property
	 * may be available in the MiddlewareProperty object or can be defined through a
	 * free property key.
	 * 
	 * @param key   Free property key.
	 * @param value value for this key.
	 */
	public void setProperty(String key, String value) {
		// A null key is rejected. A null value is allowed for most keys and removes the key from
		// the table at the end.
		if (key == null) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Key is null, which is not allowed in setProperty(String key, String value)");
		}
		// The monitoring value must parse to 0 or 1. A null value fails parsing here, so this key
		// cannot be removed through a null value.
		if (key.equals(JCO_MONITORING_MODE)) {
			try {
				int iv = Integer.parseInt(value);
				if (iv != 0 && iv != 1) {
					// only accept 0 and 1
					throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
							"Value of property " + JCO_MONITORING_MODE + " must be 1 or 0.");
				}
				monitorOn = (iv == 1);
				// Stores the parsed form: "+1" or "01" is kept as "1".
				value = String.valueOf(iv);
			} catch (Exception ex) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "
						+ JCO_MONITORING_MODE + " not an integer.", ex);
			}
		} else if (key.equals(CPIC_TRACE)) {
			// The trace and connect-timeout keys are passed on to the runtime and are then also
			// stored in the local table below.
			JCoRuntimeFactory.getRuntime().setPropertyValue(CPIC_TRACE, value);
		} else if (key.equals(JRFC_TRACE)) {
			JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_TRACE, value);
		} else if (key.equals(JRFC_CLIENT_CONNECT_TIMEOUT)) {
			JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_CLIENT_CONNECT_TIMEOUT, value);
		} else if (key.equals(JCO_DELTA_MANAGEMENT)) {
			// Same 0-or-1 rule as monitoring. The flag goes to RfcApi.setDeltaManagementState, but
			// the table keeps the value as it was given, not a normalised form.
			try {
				int iv = Integer.parseInt(value);
				if (iv != 0 && iv != 1) {
					// only accept 0 and 1
					throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
							"Value of property " + JCO_DELTA_MANAGEMENT + " must be 1 or 0.");
				}
				boolean enabled = (iv == 1);
				RfcApi.setDeltaManagementState(enabled);
			} catch (Exception ex) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
						"Value of property " + JCO_DELTA_MANAGEMENT + " not an integer.", ex);
			}
		} else if (key.equals(JCO_MW_MAX_STARTUP_DELAY)) {
			// The field is clamped while the table keeps the raw text: "30" sets the field to 60
			// (with a level-2 warning) but stores "30". A negative value or a null value resets
			// the field to 3600, and null also removes the key.
			if (value != null) {
				try {
					mw_max_startup_delay = Integer.parseInt(value);

					if (mw_max_startup_delay < 0) {
						mw_max_startup_delay = 3600;
					} else if (mw_max_startup_delay < 60) {
						if (Trace.isOn(2))
							Trace.fireTrace(2,
									"[JCoCallStack] WARNING: The environmment tries to set the default maximum startup delay time for JCoServer to a value smaller than 60 seconds.",
									true);
						mw_max_startup_delay = 60;
					}
				} catch (Exception ex) {
					throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "
							+ JCO_MW_MAX_STARTUP_DELAY + " is not an integer.", ex);
				}
			} else {
				mw_max_startup_delay = 3600;
			}
		}
		// Keys with no branch above only land in the table. Any key given a null value is removed.
		if (value != null) {
			properties.put(key, value);
		} else {
			properties.remove(key);
		}
	}

	/**
	 * Return the information for the established connections.
	 */
	public static ConnectionInfo[] getConnectionsInfo() {
		// Static delegation to RfcIoControl. It needs no middleware instance.
		return RfcIoControl.getConnectionsInfo();
	}

	public JCoMiddleware.Client getClientInterface() {
		// Each call returns a new client with its own CallContext. It has no logon parameters
		// until initialize or connect runs.
		return new JavaRfcClient();
	}

	/**
	 * Creates the RfcAcceptInfo depending on the connection properties
	 * given in <code>props</code>.
	 */
	static RfcAcceptInfo createRfcAcceptInfo(Properties props) {
		// Server-side counterpart of the router and host handling in JavaRfcClient.initialize. The
		// passed props are changed in place.
		String routerString = JCoRuntime.findProperty("jco.server.saprouter", props);
		String gwhost = JCoRuntime.findProperty("jco.server.gwhost", props);

		if (routerString == null) {
			// With no explicit router, a router prefix inside gwhost is split off.
			// "/H/r1/H/gw1/S/3300" yields the router "/H/r1". getPlainHost then starts at offset 5
			// + 3 = 8 and stops at "/S/", so gwhost becomes "gw1".
			routerString = extractRouterString(gwhost);
			if (routerString != null) {
				JCoRuntime.removeProperty("jco.server.gwhost", props);
				props.put("jco.server.gwhost", getPlainHost(gwhost, routerString.length() + 3));
				props.put("jco.server.saprouter", routerString);
			}
		}

		// When snc_mode is true and no snc_lib is given, the middleware-level
		// jco.middleware.snc_lib is used if it is set.
		if (JCoRuntime.toBoolean(JCoRuntime.findProperty("jco.server.snc_mode", props))
				&& JCoRuntime.findProperty("jco.server.snc_lib", props) == null) {
			String pathToSncLib = properties.getProperty(JCO_SNC_LIB);
			if (pathToSncLib != null) {
				props.put("jco.server.snc_lib", pathToSncLib);
			}
		}

		// The accept info gets the full props and an allocation type of byte 1 when jco.jra_conn
		// is true, or 3 otherwise. initialize applies the same rule to clients.
		RfcAcceptInfo acceptParams = RfcApi.runtime.createAcceptInfo(props);
		acceptParams.setProperties(props);
		acceptParams
				.setAllocationType(JCoRuntime.toBoolean(JCoRuntime.findProperty(JCO_JRA_CONN, props)) ? (byte) 1
						: (byte) 3);
		return acceptParams;
	}

	@Override
	protected JCoException generateJCoException(RfcException rex) {
		// Builds a JCoException from the RfcException return code. For rc 3 the error group and
		// all message details are kept. For rc 23 the group is forced to 135 with the details
		// kept. Every other code keeps the group and message but drops the message class, type,
		// number and parameters. The result is traced at level 8.
		JCoException jex = null;

		switch (rex.getRc()) {

		case 3:
			jex = new JCoException(rex.getErrorGroup(), rex.getMessage(),
					rex.getMessageClass(), rex.getMessageType(), rex.getMessageNumber(), rex.getMessageParameters(),
					rex, rex.remoteSystemInfo());
			break;

		case 23:
			jex = new JCoException(135, rex.getMessage(), rex.getMessageClass(),
					rex.getMessageType(), rex.getMessageNumber(), rex.getMessageParameters(), rex,
					rex.remoteSystemInfo());
			break;
		default:
			jex = new JCoException(rex.getErrorGroup(), rex.getMessage(),
					null, (char) 0, null, null, rex, rex.remoteSystemInfo());
		}
		if (Trace.isOn(8)) {
			Trace.fireTrace(8, jex);
		}
		return jex;
	}

	/**
	 * Configuration errors always become group 101, with the configuration exception as the cause.
	 */
	protected JCoException generateJCoException(RfcInvalidConfigurationException ce) {
		JCoException jex = new JCoException(101, ce.getMessage(), ce);
		if (Trace.isOn(8)) {
			Trace.fireTrace(8, ce);
		}
		return jex;
	}

	/**
	 * If the given <code>host</code> contains a router string, the router string (up
	 * to but excluding the last "/H/") is returned, otherwise null.
	 */
	protected static String extractRouterString(String host) {
		// A match at index 0 does not count, so "/H/host" by itself yields null and has no router
		// part.
		if (host == null) {
			return null;
		}
		String routerString = null;
		int where = host.lastIndexOf("/H/");
		if (where > 0) {
			routerString = host.substring(0, where);
		}
		return routerString;
	}

	/**
	 * Returns the plain host name starting at <code>hostNameOffset</code>, without
	 * a trailing "/S/" service part.
	 */
	protected static String getPlainHost(String host, int hostNameOffset) {
		// hostNameOffset is the router length plus 3, which skips the "/H/" that follows the
		// router. A "/S/" after that offset cuts the service off, for example "gw1/S/3300" becomes
		// "gw1". Without one, the rest of the string is returned.
		if (host == null) {
			return null;
		}
		String realHost = null;
		int where = host.indexOf("/S/", hostNameOffset);
		if (where > 0) {
			realHost = host.substring(hostNameOffset, where);
		} else {
			realHost = host.substring(hostNameOffset);
		}
		return realHost;
	}

	/** Retrieves CPMap by given codepage or logon language */
	protected Codepage.CPMap getCodepage(String partner_codepage, int partner_pcs, String isoLanguage) {
		// Fallback order: first the partner codepage, then the ISO logon language (only when
		// partner_pcs is 1), then AbSysInfo.charset, and finally the fixed codepage "4102".
		if (Trace.isOn(64)) {
			Trace.fireTrace(64, "[JCoRFC] getCodepage trying codepage " + partner_codepage);
		}
		Codepage.CPMap cpmap = Codepage.getCPMap(partner_codepage);
		if (cpmap == null) {
			if (partner_pcs == 1) {
				if (Trace.isOn(2)) {
					Trace.fireTrace(2, "[JCoRFC] getCodepage trying logon language " + isoLanguage);
				}
				cpmap = Codepage.getCPMap(isoLanguage);
			}
		}
		if (cpmap == null) {
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoRFC] getCodepage using default codepage " + AbSysInfo.charset);
			}
			cpmap = Codepage.getCPMap(AbSysInfo.charset);
			if (cpmap == null) {
				cpmap = Codepage.getCPMap("4102");
			}
		}
		if (Trace.isOn(64)) {
			Trace.fireTrace(64, "[JCoRFC] getCodepage returns partner codepage " + cpmap.codepage);
		}
		return cpmap;
	}

	/**
	 * Sums getNumBytes over both parameter arrays, and rows times row length over the tables. For
	 * example, 10 rows of length 200 add 2000. Null arrays contribute 0.
	 */
	protected long countBytes(IRfcParameter[] paramList, IRfcParameter[] changings, IRfcTable[] tables) {
		long numBytes = 0;
		if (paramList != null) {
			for (int i = 0; i < paramList.length; i++) {
				numBytes += paramList[i].getNumBytes();
			}
		}
		if (changings != null) {
			for (int i = 0; i < changings.length; i++) {
				numBytes += changings[i].getNumBytes();
			}
		}
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				numBytes += tables[i].getNumRows() * tables[i].getRowLength();
			}
		}
		return numBytes;
	}

	/**
	 * Per-connection middleware state: the Converter built by getAttributes, and the
	 * changeAttributes flag. createCopy resets both, so a copy rebuilds them on first use.
	 */
	class JavaRfcConnection implements JCoMiddleware.Connection, Cloneable {
		/**
		 * Null until the first getAttributes call. execute and ping call getAttributes when it is
		 * still null.
		 */
		Converter converter;
		/**
		 * Set by getAttributes when attributes may be out of date. ping and execute then re-run
		 * getAttributes after their receive step.
		 */
		boolean changeAttributes = false;

		public boolean isAlive(AbstractConnection conn) {
			// RfcIsValidHandle signals an invalid handle by throwing. For rc 6 the handle is also
			// closed and released, which sets conn.rfcHandle to null. For other codes only false
			// is returned and the handle stays.
			if (conn.rfcHandle != null) {
				try {
					conn.rfcHandle.RfcIsValidHandle();
					return true;
				} catch (RfcException re) {
					int exrc = re.getRc();
					if (exrc == 6) {
						conn.rfcHandle.RfcClose();
						releaseHandle(conn);
					}
					return false;
				}
			}
			return false;
		}

		public void cancel(AbstractConnection conn) throws JCoException {
			// Unlike abort and disconnect, a missing handle is an error here (group 121).
			if (conn.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
			}
			conn.rfcHandle.RfcCancel();
		}

		public void abort(AbstractConnection conn, String message) throws JCoException {
			// Does nothing without a handle. The finally block releases the handle even when
			// RfcAbort fails and the failure is rethrown as a JCoException.
			if (conn.rfcHandle != null) {
				try {
					if (Trace.isOn(64)) {
						Trace.fireTrace(64,
								"[JCoRFC] Abort before RfcAbort(" + conn.getConnectionHandle() + ", " + message + ')');
					}
					conn.rfcHandle.RfcAbort(message);
					if (Trace.isOn(64)) {
						Trace.fireTrace(64,
								"[JCoRFC] Abort after RfcAbort(" + conn.getConnectionHandle() + ", " + message + ')');
					}
				} catch (RfcException e) {
					throw generateJCoException(e);
				} finally {
					releaseHandle(conn);
				}
			}
		}

		/**
		 * tmiddleware covers only RfcClose, while ttotal covers the whole method. An exception
		 * from RfcClose propagates after the release and skips the throughput update.
		 */
		public void disconnect(AbstractConnection conn) {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;
			ttotal = System.currentTimeMillis();
			if (conn.rfcHandle != null) {
				try {
					if (Trace.isOn(64)) {
						Trace.fireTrace(64, "[JCoRFC] Disconnect before RfcClose(" + conn.getConnectionHandle() + ')');
					}
					tstart = System.currentTimeMillis();
					conn.rfcHandle.RfcClose();
					tmiddleware = System.currentTimeMillis() - tstart;
					if (Trace.isOn(64)) {
						Trace.fireTrace(64, "[JCoRFC] Disconnect after RfcClose(" + conn.getConnectionHandle() + ')');
					}
				} finally {
					releaseHandle(conn);
				}
			}
			ttotal = System.currentTimeMillis() - ttotal;
			if (conn.throughput != null) {
				// The throughput object is locked because several connections may add to it at
				// once.
				synchronized (conn.throughput) {
					conn.throughput.time_middleware += tmiddleware;
					conn.throughput.time_total += ttotal;
				}
			}
		}

		protected IRfcParameter getParameter(DefaultParameterList parameterList, int index) {
			// Returns null for an excluded parameter, so callers drop it. For example, flags 0x04
			// & 0x0e is non-zero.
			if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
				return null;
			}
			// Type 17 becomes a NestedStructure for nested type-1 records, or a FlatStructure when
			// the structure has no object fields, and otherwise falls through like types 5, 42 and
			// 99. Every other type becomes a Parameter that reads from the list itself.
			switch (parameterList.metaData.type[index]) {
			case 5:
			case 42:
			case 99:
				break;
			case 17: {
				DefaultStructure struct = (DefaultStructure) parameterList.odata[parameterList.metaData.oindex[index]];
				if (struct.getRecordMetaData().isNestedType1Structure()) {
					return new NestedStructure(struct, parameterList.metaData.name[index], converter, index,
							parameterList.flags);
				}
				if (struct.odata.length == 0) {
					return new FlatStructure(struct, parameterList.metaData.name[index], converter, index,
							parameterList.flags);
				}
				break;
			}
			default:
				return new Parameter(parameterList, index, converter);
			}
			// Of the fall-through types, only 99 becomes a table wrapper. 5, 42 and complex 17
			// structures become ComplexStructureParameter, bound to the record at the field's
			// oindex.
			if (parameterList.metaData.type[index] == 99)
				return new ComplexTableParameter((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]],
					parameterList.metaData.name[index], index, parameterList.flags);
			return new ComplexStructureParameter((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]],
					parameterList.metaData.name[index], index, parameterList.flags);
		}

		/**
		 * Rebinds an existing wrapper to the record now stored in the list, instead of building a
		 * new one. The same exclusion check as getParameter applies.
		 */
		protected IRfcParameter refetchParameter(DefaultParameterList parameterList, IRfcParameter parameter) {
			int index = parameter.getIndex();
			if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
				return null;
			}
			switch (parameterList.metaData.type[index]) {
			case 5:
			case 42:
			case 99:
				break;
			case 17:
				if (parameter instanceof FlatStructure) {
					((FlatStructure) parameter)
							.setStructure((DefaultStructure) parameterList.odata[parameterList.metaData.oindex[index]]);
					return parameter;
				}
				break;
			default:
				// Plain Parameter wrappers read from the list directly, so they need no rebinding.
				return parameter;
			}
			((ComplexParameter) parameter)
					.setRecord((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]]);
			return parameter;
		}

		/**
		 * Copies identity data from the handle into conn.attributes, fills in missing release
		 * data, picks the send and receive codepages, and builds or updates the Converter. connect
		 * calls it right after opening. execute and ping call it when no converter exists yet or
		 * when changeAttributes is set.
		 */
		protected void getAttributes(AbstractConnection conn) throws JCoException {
			if (conn.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
			}
			RfcIoOpenCntl handleAttributes = conn.rfcHandle;
			conn.attributes.sso_ticket = handleAttributes.mysapsso2;
			if (handleAttributes.htRFC != null) {
				// When htRFC is set, the destination is taken from htRFC rather than from the
				// handle itself.
				conn.attributes.dest = handleAttributes.htRFC.destination;
			} else {
				conn.attributes.dest = handleAttributes.destination;
			}
			conn.attributes.own_host = AbSysInfo.host;
			conn.attributes.partner_host = handleAttributes.target == null ? "UNKNOWN" : handleAttributes.target;
			conn.attributes.partner_inetAddress = handleAttributes.inetAddress;
			conn.attributes.systnr = handleAttributes.systnr;
			// A null sysid is copied only for role 'S'. For other roles a null from the handle
			// keeps the previous value.
			if (handleAttributes.sysid != null || handleAttributes.rfc_role == 'S') {
				conn.attributes.sysid = handleAttributes.sysid;
			}
			conn.attributes.client = handleAttributes.mandt;
			conn.attributes.user = handleAttributes.userid != null ? handleAttributes.userid : "";
			// A null or empty language becomes a single blank. When the ISO lookup fails, a
			// one-letter code, say X, is padded to "X " and longer codes are kept as they are.
			conn.attributes.language = handleAttributes.lang != null && handleAttributes.lang.length() > 0
					? handleAttributes.lang : " ";
			conn.attributes.iso_language = Language.getISOLanguage(conn.attributes.language);
			if (conn.attributes.iso_language == null) {
				conn.attributes.iso_language = conn.attributes.language.length() == 1 ? conn.attributes.language + ' '
						: conn.attributes.language;
			}
			conn.attributes.own_rel = handleAttributes.own_rel;
			boolean updateAttributes = false;
			if (handleAttributes.partner_rel == null) {
				// Release data is queried only when the partner type is '3' and either
				// changeAttributes is set or the role is 'C'. In all other cases updateAttributes
				// is raised instead, so changeAttributes is set below and a later call tries
				// again.
				if (!changeAttributes && handleAttributes.rfc_role != 'C' || handleAttributes.partner_type != '3') {
					updateAttributes = true;
				} else {
					// query the missing release information from the partner
					RfcIoOpenCntl communicationHandle = handleAttributes;
					// The query runs over htRFC when it exists. Results are written to both
					// handles so they agree.
					if (handleAttributes.htRFC != null) {
						communicationHandle = handleAttributes.htRFC;
					}
					try {
						// partner_type becomes 'E' when RFCDATABS is empty and '3' otherwise. A
						// failure is only traced, and partner_rel stays null.
						DefaultStructure rfcsi = new RfcSystemInfo().clientExecute(communicationHandle);
						communicationHandle.kernel_rel = rfcsi.getString("RFCKERNRL");
						communicationHandle.partner_rel = rfcsi.getString("RFCSAPRL");
						communicationHandle.partner_type = rfcsi.getString("RFCDATABS").length() == 0 ? 'E' : '3';
						handleAttributes.kernel_rel = communicationHandle.kernel_rel;
						handleAttributes.partner_rel = communicationHandle.partner_rel;
						handleAttributes.partner_type = communicationHandle.partner_type;
					} catch (RfcException re) {
						Trc.criticalTrace("RfcException while querying missing attributes on [" + handleAttributes.hrfc
								+ "]", re);
					}
				}
			}
			conn.attributes.partner_rel = handleAttributes.partner_rel;
			conn.attributes.kernel_rel = handleAttributes.kernel_rel;
			// Cleared here and raised again below only when this pass found something that needs
			// refreshing.
			changeAttributes = false;
			// A '\0' partner type means the handle could not tell. The attributes default to 'E'
			// and are marked for update.
			if (handleAttributes.partner_type == '\0') {
				conn.attributes.partner_type = 'E';
				// Client connections without a known charset take the attributes the pool already
				// learned. The catch swallows any failure, including a failed cast when conn is
				// not a ClientConnection.
				if (handleAttributes.charset == null && handleAttributes.rfc_role == 'C') {
					try {
						// take over the attributes known by the pool of the client connection
						ClientConnection client = (ClientConnection) conn;
						// Only dest, partner host and address, systnr, sysid, partner_rel, its
						// number and partner_type survive from the pool values. The codepage,
						// charset, encoding, byte-width, trace, role and own_type fields are
						// recomputed further down from the handle, whose charset and communication
						// codepage were just set from the pool.
						if (client.pool.getAttributes() != null) {
							handleAttributes.charset = client.pool.attributes.partner_codepage;
							if (handleAttributes.getCommunicationCodepage() == null) {
								handleAttributes.setCommunicationCodepage(client.pool.attributes.partner_codepage);
							}
							conn.attributes.dest = client.pool.attributes.dest;
							conn.attributes.partner_host = client.pool.attributes.partner_host;
							conn.attributes.partner_inetAddress = client.pool.attributes.partner_inetAddress;
							conn.attributes.systnr = client.pool.attributes.systnr;
							conn.attributes.sysid = "EXTERN";
							conn.attributes.own_codepage = client.pool.attributes.own_codepage;
							conn.attributes.own_charset = client.pool.attributes.own_charset;
							conn.attributes.own_encoding = client.pool.attributes.own_encoding;
							conn.attributes.own_bytes_per_char = client.pool.attributes.own_bytes_per_char;
							conn.attributes.partner_codepage = client.pool.attributes.partner_codepage;
							conn.attributes.partner_charset = client.pool.attributes.partner_charset;
							conn.attributes.partner_encoding = client.pool.attributes.partner_encoding;
							conn.attributes.partner_bytes_per_char = client.pool.attributes.partner_bytes_per_char;
							conn.attributes.partner_rel = client.pool.attributes.partner_rel;
							conn.attributes.partner_rel_number = client.pool.attributes.partner_rel_number;
							conn.attributes.partner_type = client.pool.attributes.partner_type;
							conn.attributes.trace = client.pool.attributes.trace;
							conn.attributes.rfc_role = client.pool.attributes.rfc_role;
							conn.attributes.own_type = client.pool.attributes.own_type;
						} else {
							conn.attributes.sysid = "EXTERN";
						}
					} catch (Exception e) {
					}
				}
				updateAttributes = true;
			} else {
				conn.attributes.partner_type = handleAttributes.partner_type;
			}
			// With pcs 2 the handle's own codepage is used for sending. Otherwise the
			// communication codepage serves both directions.
			conn.attributes.own_codepage = handleAttributes.pcs == 2 ? handleAttributes.getCodepage()
					: handleAttributes.getCommunicationCodepage();
			conn.attributes.partner_codepage = handleAttributes.getCommunicationCodepage();
			conn.attributes.trace = handleAttributes.trace ? 'X' : ' ';
			conn.attributes.rfc_role = handleAttributes.rfc_role;
			conn.attributes.own_type = handleAttributes.own_type;
			// Any of these three conditions makes the next execute or ping re-read the attributes
			// after receiving.
			if (handleAttributes.changeComm_cp || handleAttributes.unicodeHeader != null || updateAttributes) {
				changeAttributes = true;
			}
			// The receive map comes through the getCodepage fallback chain. The send map falls
			// back to the receive map when the own codepage is unknown. A map flagged is2byte
			// gives 2 bytes per char, otherwise 1.
			Codepage.CPMap receiveCodepage = getCodepage(conn.attributes.partner_codepage, handleAttributes.pcs,
					conn.attributes.iso_language);
			Codepage.CPMap sendCodepage = Codepage.getCPMap(conn.attributes.own_codepage);
			if (sendCodepage == null) {
				sendCodepage = receiveCodepage;
			}
			conn.attributes.own_charset = sendCodepage.encoding;
			conn.attributes.own_encoding = sendCodepage.mimeCharset;
			conn.attributes.own_bytes_per_char = (byte) (sendCodepage.is2byte ? 2 : 1);
			conn.attributes.partner_charset = receiveCodepage.encoding;
			conn.attributes.partner_encoding = receiveCodepage.mimeCharset;
			conn.attributes.partner_bytes_per_char = (byte) (receiveCodepage.is2byte ? 2 : 1);
			// A partner codepage the handle did not report is filled from the resolved map.
			if (conn.attributes.partner_codepage == null) {
				conn.attributes.partner_codepage = receiveCodepage.codepage;
			}
			// An existing Converter is updated in place instead of replaced. An intformat of 1 is
			// passed as true.
			if (converter != null) {
				converter.update(receiveCodepage.codepage, sendCodepage.codepage, 1 == handleAttributes.intformat);
			} else {
				converter = new Converter(receiveCodepage.codepage, sendCodepage.codepage,
						1 == handleAttributes.intformat);
			}
			if (Trace.isOn(16)) {
				String strAttributes = conn.attributes.toString();
				Trace.fireTrace(16, new StringBuilder(33 + strAttributes.length())
						.append("[JCoRFC] Connection attributes:").append(JCoRuntime.CRLF).append(strAttributes)
						.toString());
			}
		}

		/**
		 * The returned object is what restoreConnection expects back later.
		 */
		public Object getConnectionState(AbstractConnection conn) throws JCoException {
			if (conn.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "rfcHandle==null in getConnectionState");
			}
			return conn.rfcHandle.getRfcConnectionState();
		}

		/**
		 * Replaces conn.rfcHandle with the handle rebuilt from the saved state. A state of the
		 * wrong type is reported as group 131 rather than as a raw ClassCastException.
		 */
		public void restoreConnection(AbstractConnection conn, Object connectionState) throws JCoException {
			try {
				conn.rfcHandle = RfcIoControl.restoreConnection((RfcConnectionState) connectionState, conn);
			} catch (RfcException e) {
				throw new JCoException(e.getErrorGroup(), e.getKey(), e.getMessage(), e);
			} catch (ClassCastException e) {
				throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
						"stored state of the middleware connection is not instance of RfcConnectionState", e);
			}
		}

		/**
		 * The handle is released in finally, even when clearRfcConnection throws.
		 */
		public void free(AbstractConnection conn) {
			try {
				conn.rfcHandle.clearRfcConnection();
			} finally {
				releaseHandle(conn);
			}
		}

		/**
		 * Safe to call twice: without a handle it does nothing, and the field is set to null even
		 * when RfcIoControl.release throws. The trace line shows the releasing thread next to the
		 * thread recorded on the connection.
		 */
		public final void releaseHandle(AbstractConnection conn) {
			if (conn.rfcHandle != null) {
				if (Trace.isOn(64)) {
					Thread currentThread = Thread.currentThread();
					Trace.fireTrace(64, new StringBuilder(120).append("[JCoRFC] Release RFC handle [")
							.append(conn.rfcHandle.hrfc).append('/').append(conn.rfcHandle.getCPICConversationID())
							.append("] in thread ").append(currentThread.getId()).append(": ")
							.append(currentThread.getName()).append(" (").append(conn.threadId).append(": ")
							.append(conn.threadName).append(')').toString());
				}
				try {
					RfcIoControl.release(conn.rfcHandle);
				} finally {
					conn.rfcHandle = null;
				}
			}
		}

		/**
		 * Shallow Object.clone. converter and changeAttributes are reset so the copy builds its
		 * own converter on first use. The class implements Cloneable, so the null return path is
		 * only a fallback.
		 */
		public JCoMiddleware.Connection createCopy() {
			try {
				JavaRfcConnection copy = (JavaRfcConnection) super.clone();
				copy.converter = null;
				copy.changeAttributes = false;
				return copy;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Adds client logon handling. logonParams is built once by initialize and reused by connect.
	 * invokeInvisibleGui is set by startSAPGui, and ctx is one CallContext per client object.
	 */
	class JavaRfcClient extends JavaRfcConnection implements JCoMiddleware.Client {
		RfcOptions logonParams;
		private boolean invokeInvisibleGui = false;
		private JCoMiddleware.CallContext ctx;

		JavaRfcClient() {
			super();
			// CallContext is an inner class of the enclosing middleware, so it is created through
			// MiddlewareJavaRfc.this.
			ctx = MiddlewareJavaRfc.this.new CallContext();
		}

		public void initialize(Properties params, SSLContext sslContext) throws JCoException {
			// A null params value is only traced. logonParams keeps its earlier value, and connect
			// runs initialize again when that value is null.
			if (params == null) {
				Trace.fireTraceCritical("[JCoRFC] Client.initialize() was invoked with params==null");
				return;
			}
			if (Trace.isOn(64)) {
				Trace.fireTrace(64, new StringBuilder(200).append("[JCoRFC] Initialize client with parameters: ")
						.append(Trace.bufferForConnectionProperties(params)).toString());
			}
			char connType = '?';
			String connTypeString = JCoRuntime.findProperty("jco.client.type", params);
			// Without jco.client.type the type is inferred in this order: mshost 'B', ashost 'A',
			// tphost 'E', tpname 'R', wshost 'W', else 'A'. The result is written back to params.
			if (connTypeString == null) {
				if (JCoRuntime.findProperty("jco.client.mshost", params) != null) {
					connType = 'B';
				} else if (JCoRuntime.findProperty("jco.client.ashost", params) != null) {
					connType = 'A';
				} else if (JCoRuntime.findProperty("jco.client.tphost", params) != null) {
					connType = 'E';
				} else if (JCoRuntime.findProperty("jco.client.tpname", params) != null) {
					connType = 'R';
				} else if (JCoRuntime.findProperty("jco.client.wshost", params) != null) {
					connType = 'W';
				} else {
					connType = 'A';
				}
				params.setProperty("jco.client.type", String.valueOf(connType));
			} else {
				// Only the first character counts. '3' becomes 'B' with mshost, or 'A' otherwise.
				// 'N' becomes 'b' or 'a' by the same rule. 'E' without tphost but with gwhost or
				// gwserv becomes 'R'. Any other value is kept, but shortened to one character when
				// longer, so "AB" is stored as "A".
				char passedConnType = connTypeString.charAt(0);
				switch (passedConnType) {
				case '3':
					if (JCoRuntime.findProperty("jco.client.mshost", params) != null) {
						connType = 'B';
					} else {
						connType = 'A';
					}
					// The remove and the set run under the params monitor, so other code locking
					// params sees no gap between them.
					synchronized (params) {
						JCoRuntime.removeProperty("jco.client.type", params);
						params.setProperty("jco.client.type", String.valueOf(connType));
					}
					break;
				case 'E':
					if (JCoRuntime.findProperty("jco.client.tphost", params) == null
							&& (JCoRuntime.findProperty("jco.client.gwhost", params) != null
									|| JCoRuntime.findProperty("jco.client.gwserv", params) != null)) {
						connType = 'R';
						synchronized (params) {
							JCoRuntime.removeProperty("jco.client.type", params);
							params.setProperty("jco.client.type", "R");
						}
					} else if (connTypeString.length() > 1) {
						connType = passedConnType;
						synchronized (params) {
							JCoRuntime.removeProperty("jco.client.type", params);
							params.setProperty("jco.client.type", "E");
						}
					}
					if (connType != 'R') {
						connType = passedConnType;
					}
					break;
				case 'N':
					if (JCoRuntime.findProperty("jco.client.mshost", params) != null) {
						connType = 'b';
					} else {
						connType = 'a';
					}
					synchronized (params) {
						JCoRuntime.removeProperty("jco.client.type", params);
						params.setProperty("jco.client.type", String.valueOf(connType));
					}
					break;
				default:
					connType = passedConnType;
					if (connTypeString.length() > 1) {
						synchronized (params) {
							JCoRuntime.removeProperty("jco.client.type", params);
							params.put("jco.client.type", String.valueOf(connType));
						}
					}
					break;
				}
			}
			// Without an explicit saprouter, the router is split off the host key that matches the
			// type: ashost for 'A'/'a', mshost for 'B'/'b', tphost for 'E', and gwhost for
			// everything else, including 'R' and 'W'. For example, ashost "/H/rt/H/app1/S/3299"
			// gives saprouter "/H/rt" and ashost "app1".
			String routerString = JCoRuntime.findProperty("jco.client.saprouter", params);
			if (routerString == null) {
				String hostType = null;
				switch (connType) {
				case 'A':
				case 'a':
					hostType = "jco.client.ashost";
					break;
				case 'B':
				case 'b':
					hostType = "jco.client.mshost";
					break;
				case 'E':
					hostType = "jco.client.tphost";
					break;
				default:
					hostType = "jco.client.gwhost";
					break;
				}
				String hostWithRouterString = JCoRuntime.findProperty(hostType, params);
				if (hostWithRouterString != null) {
					routerString = extractRouterString(hostWithRouterString);
					if (routerString != null) {
						synchronized (params) {
							JCoRuntime.removeProperty(hostType, params);
							params.setProperty(hostType,
									getPlainHost(hostWithRouterString, routerString.length() + 3));
							params.setProperty("jco.client.saprouter", routerString);
						}
					}
				}
			}
			String snc_mode = JCoRuntime.findProperty("jco.client.snc_mode", params);
			// Only the exact string "1" turns on these defaults: snc_qop becomes "8", and snc_lib
			// is taken from the middleware property when it is set. The server side uses toBoolean
			// instead.
			if ("1".equals(snc_mode)) {
				if (JCoRuntime.findProperty("jco.client.snc_qop", params) == null) {
					params.setProperty("jco.client.snc_qop", "8");
				}
				if (JCoRuntime.findProperty("jco.client.snc_lib", params) == null) {
					String middlewareValue = getProperty(JCO_SNC_LIB);
					if (middlewareValue != null) {
						params.put("jco.client.snc_lib", middlewareValue);
					}
				}
			}
			try {
				// checkParameters throws RfcInvalidConfigurationException, which becomes a
				// group-101 JCoException. The SSL context is attached only after the check passes.
				logonParams = new RfcOptions(connType);
				logonParams.setProperties(params, "jco.client.");
				logonParams.setAllocationType(JCoRuntime.toBoolean(JCoRuntime.findProperty(JCO_JRA_CONN, params))
						? (byte) 1 : (byte) 3);
				logonParams.checkParameters();
				logonParams.setSSLContext(sslContext);
			} catch (RfcInvalidConfigurationException rice) {
				throw generateJCoException(rice);
			}
		}

		public void connect(ClientConnection client) throws JCoException {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;
			ttotal = System.currentTimeMillis();
			if (Trace.isOn(64)) {
				Trace.fireTrace(64, "[JCoRFC] Connect before RfcOpen(" + logonParams + ')');
			}
			tstart = System.currentTimeMillis();
			try {
				// Lazy setup from the client's own properties when initialize was not called
				// first.
				if (logonParams == null) {
					initialize(client.properties, null);
				}
				client.logonParams = logonParams;
				client.rfcHandle = RfcApi.RfcOpen(logonParams);
			} catch (RfcException re) {
				// Only group 103 gets this logon trace. 103 is also the group this method uses
				// below when no handle comes back.
				if (Trace.isOn(2, true) && re.getErrorGroup() == 103) {
					Trace.fireTrace(2, "[JCoRFC] Connect failed during logon in RfcOpen(" + logonParams + ")");
				}
				// For rc 19 the message names the destination, or says "JRA instance" when the
				// name is "JRA" followed only by digits. "JRA12" matches, while "JRA" or "JRA1x"
				// do not. Message class and parameters are dropped in this case.
				if (re.getRc() == 19) {
					String destinationName = client.getProperty("jco.client.destination");
					boolean isJRAConfiguration = false;
					if (destinationName.startsWith("JRA") && destinationName.length() > 3) {
						isJRAConfiguration = true;
						for (int i = 3; i < destinationName.length(); i++) {
							if (!Character.isDigit(destinationName.charAt(i))) {
								isJRAConfiguration = false;
								break;
							}
						}
					}
					String msg;
					if (isJRAConfiguration) {
						msg = "Configuration of JRA instance used is incomplete: ";
					} else {
						msg = "Configuration of destination " + destinationName + " is incomplete: ";
					}
					msg = msg + re.getMessage();
					throw new JCoException(re.getErrorGroup(), re.getKey(), msg, null, '\0', null, null, re,
							re.remoteSystemInfo());
				}
				throw generateJCoException(re);
			} catch (RfcInvalidConfigurationException rice) {
				throw generateJCoException(rice);
			}
			if (Trace.isOn(64)) {
				Trace.fireTrace(64,
						"[JCoRFC] Connect after RfcOpen(" + logonParams + ")=" + client.getConnectionHandle());
			}
			tmiddleware = System.currentTimeMillis() - tstart;
			// Guards against RfcOpen returning without a handle and without throwing.
			if (client.rfcHandle == null) {
				throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE", "Could not get a connection handle");
			}
			// Attributes are read right away, so the converter exists before the first call. The
			// GUI start below also sends calls over this handle.
			getAttributes(client);
			if (logonParams.isSticky() && Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoRFC] Sticky destination " + logonParams.getDestination()
						+ " connected to application server " + client.getPartnerHost() + " with system number ="
						+ client.getAttributes().getSystemNumber());
			}
			if (logonParams.getUseSAPGui() > 0) {
				startSAPGui(client);
			}
			// Throughput is added only on success, because every failure above throws before this
			// point.
			ttotal = System.currentTimeMillis() - ttotal;
			if (client.throughput != null) {
				synchronized (client.throughput) {
					client.throughput.time_middleware += tmiddleware;
					client.throughput.time_total += ttotal;
				}
			}
		}

		public void abort(ClientConnection client, String message) {
			try {
				// Failures are swallowed, but the base abort still releases the handle in its
				// finally block.
				super.abort(client, message);
			} catch (JCoException je) {
			}
		}

		public void reset(ClientConnection client) throws JCoException {
			if (client.rfcHandle == null) {
				return;
			}
			// A close already pending on the handle turns the reset into a disconnect.
			if (client.rfcHandle.close_pending) {
				super.disconnect(client);
				return;
			}
			if (client.rfcHandle.needsReset()) {
				char partnerType = client.rfcHandle.partner_type;
				int kernelRel = client.attributes.getKernelReleaseNumber();
				// In-place reset needs partner type '3' and either pcs 2 or a kernel release of at
				// least 463. Otherwise, for example with kernel 462 and pcs 1, the connection is
				// dropped and reopened.
				if (partnerType == '3' && (client.rfcHandle.pcs == 2 || kernelRel >= 463)) {
					client.rfcHandle.ab_rfcreset_send();
					boolean isStateful = client.rfcHandle.isStateful();
					try {
						// The handle is forced stateful for the reset call and restored in
						// finally, but only if a handle still exists. The rc 6 path disconnects
						// and leaves none.
						client.rfcHandle.setStateful(true);
						if (Trace.isOn(64)) {
							Trace.fireTrace(64,
									"[JCoRFC] Reset before RfcCleanupContext(" + client.getConnectionHandle() + ')');
						}
						client.rfcHandle.RfcCallReceive("SYSTEM_RESET_RFC_SERVER", null, null, null, null);
						if (Trace.isOn(64)) {
							Trace.fireTrace(64,
									"[JCoRFC] Reset after RfcCleanupContext(" + client.getConnectionHandle() + ')');
						}
						client.rfcHandle.identified = false;
						client.rfcHandle.th_client_id = null;
					} catch (RfcException re) {
						// For rc 6 the connection is disconnected without throwing, so the caller
						// is left without a handle.
						if (re.getRc() == 6) {
							super.disconnect(client);
						} else {
							throw generateJCoException(re);
						}
					} finally {
						if (client.rfcHandle != null) {
							client.rfcHandle.setStateful(isStateful);
						}
					}
				} else {
					super.disconnect(client);
					connect(client);
				}
			} else if (Trace.isOn(64)) {
				Trace.fireTrace(64,
						"[JCoRFC] Reset implicitely done by kernel of partner [" + client.getConnectionHandle() + ']');
			}
		}

		public void getAttributes(ClientConnection client) throws JCoException {
			super.getAttributes(client);
		}

		public void ping(ClientConnection client) throws JCoException {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;
			boolean isTraceOn = Trace.isOn(32);
			if (isTraceOn && Trace.isOn(32)) {
				Trace.fireTrace(32, new StringBuilder(65).append("[JCoRFC] Executing function RFC_PING on handle [")
						.append(client.getConnectionHandle()).append('/').append(client.getConversationID())
						.append(']').toString());
			}
			ttotal = System.currentTimeMillis();
			if (client.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
			}
			try {
				// Lazy attribute read for handles that were restored or never initialized.
				if (converter == null) {
					getAttributes(client);
				}
				tstart = System.currentTimeMillis();
				// When passport bytes are set, they are sent before the call, as in execute.
				if (client.passport_bytes != null) {
					if (isTraceOn && Trace.isOn(64)) {
						Trace.fireTrace(64, "[JCoRFC] Ping before RfcSetClientId(" + client.getConnectionHandle()
								+ ", " + client.passport_bytes.length + ')');
					}
					client.rfcHandle.RfcSetClientId(client.passport_bytes);
					if (isTraceOn && Trace.isOn(64)) {
						Trace.fireTrace(64, "[JCoRFC] Ping after RfcSetClientId(" + client.getConnectionHandle()
								+ ", " + client.passport_bytes.length + ')');
					}
				}
				if (isTraceOn && Trace.isOn(64)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Ping before RfcCall(").append(client.getConnectionHandle());
					buf.append(", RFC_PING, null, null, null)");
					Trace.fireTrace(64, buf.toString());
				}
				client.rfcHandle.RfcCall("RFC_PING", null, null, null, null, false, AbapClassException.Mode.OFF);
				// Client connect timeout in seconds turned into milliseconds: 10 s gives 10000 ms.
				int timeout = RfcIoOpenCntl.getClientConnectTimeout() * 1000;
				if (isTraceOn && Trace.isOn(64)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Ping after RfcCall(").append(client.getConnectionHandle());
					buf.append(", RFC_PING, null, null, null)");
					Trace.fireTrace(64, buf.toString());
					buf.reset();
					buf.append("[JCoRFC] Ping before RfcListen(").append(client.getConnectionHandle()).append(", ");
					buf.append(timeout).append(')');
					Trace.fireTrace(64, buf.toString());
				}
				try {
					int iorc = client.rfcHandle.ab_rfclisten(timeout);
					// I/O code 17 becomes RfcException rc 23. generateJCoException then maps it to
					// group 135 with the timeout message.
					if (iorc == 17) {
						throw new RfcException(23, new StringBuilder(230)
								.append("Timeout occurred while pinging the destination ")
								.append(client.rfcHandle.destination).append(". Remote system [")
								.append(client.rfcHandle.sysid == null ? "<noSID>" : client.rfcHandle.sysid)
								.append('|').append(client.rfcHandle.target).append('|')
								.append(client.rfcHandle.systnr).append("] did not reply within ")
								.append(timeout / 1000).append(" seconds on handle [").append(client.rfcHandle.hrfc)
								.append('/').append(client.rfcHandle.getCPICConversationID()).append("].")
								.toString(), 102, 0L, false);
					}
				} catch (RfcIoException ioEx) {
					// Wrapped so that I/O errors take the same mapping path as RFC errors.
					throw new RfcException(ioEx);
				}
				if (isTraceOn && Trace.isOn(64)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Ping after RfcListen(").append(client.getConnectionHandle()).append(", ");
					buf.append(RfcIoOpenCntl.getClientConnectTimeout() * 1000).append(')');
					Trace.fireTrace(64, buf.toString());
					buf.reset();
					buf.append("[JCoRFC] Ping before RfcReceive(").append(client.getConnectionHandle());
					buf.append(", RFC_PING, null, null, null)");
					Trace.fireTrace(64, buf.toString());
				}
				client.rfcHandle.RfcReceive(null, null, null, null);
				// Attributes flagged as out of date by getAttributes are refreshed after each
				// round trip.
				if (changeAttributes) {
					getAttributes(client);
				}
				if (Trace.isOn(64)) {
					FastStringBuffer buf = new FastStringBuffer();
					buf.append("[JCoRFC] Ping after RfcReceive(").append(client.getConnectionHandle());
					buf.append(", RFC_PING, null, null, null)");
					Trace.fireTrace(64, buf.toString());
				}
				// In invisible-GUI mode the GUI is hidden again after each round trip.
				if (invokeInvisibleGui) {
					if (Trace.isOn(64)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Ping before hiding SAPGui(").append(client.getConnectionHandle())
								.append(')');
						Trace.fireTrace(64, buf.toString());
					}
					client.rfcHandle.RfcCallReceive("SYSTEM_INVISIBLE_GUI", null, null, null, null);
					if (Trace.isOn(64)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Ping after hiding SAPGui(").append(client.getConnectionHandle())
								.append(')');
						Trace.fireTrace(64, buf.toString());
					}
				}
				tmiddleware = System.currentTimeMillis() - tstart;
			} catch (RfcException re) {
				switch (re.getRc()) {
				// rc 2 becomes an AbapException with message details. All other codes go through
				// generateJCoException.
				case 2:
					throw new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(),
							re.getMessageNumber(), re.getMessageParameters());
				default:
					throw generateJCoException(re);
				}
			} finally {
				// Runs on failure too: num_calls is counted, while tmiddleware stays 0 because its
				// assignment was skipped.
				ttotal = System.currentTimeMillis() - ttotal;
				if (client.throughput != null) {
					synchronized (client.throughput) {
						client.throughput.num_calls++;
						client.throughput.time_middleware += tmiddleware;
						client.throughput.time_total += ttotal;
					}
				}
				if (monitorOn) {
					client.time_middleware = tmiddleware;
					client.time_total = ttotal;
				}
			}
		}

		/**
		 * Wraps the parameter lists, then either sends a synchronous call and receives the
		 * results, or, when the call context is transactional, hands the call to a queue insert or
		 * a bgRFC unit with no receive. Exceptions are mapped by return code, and timings and byte
		 * counts are recorded in finally.
		 */
		public void execute(ClientConnection client, String name, DefaultParameterList imp, DefaultParameterList imptab,
				DefaultParameterList chn, DefaultParameterList exp, boolean supportsASXML,
				AbapClassException.Mode classExceptionMode) throws JCoException {
			long tstart = 0;
			long ttotal = 0;
			long tmiddleware = 0;
			long tmarshall = 0;
			long tunmarshall = 0;
			long temp = 0;
			long receivedBytes = 0;
			long sentBytes = 0;
			// A null context counts as non-transactional.
			boolean isTransactional = ctx != null && ctx.isTransactional();
			boolean isTraceOn = Trace.isOn(32);
			if (isTraceOn && Trace.isOn(32)) {
				Trace.fireTrace(32, new StringBuilder(85).append("[JCoRFC] Executing function ").append(name)
						.append(" on handle [").append(client.getConnectionHandle()).append('/')
						.append(client.getConversationID()).append(']').toString());
			}
			ttotal = System.currentTimeMillis();
			if (client.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
			}
			try {
				if (converter == null) {
					getAttributes(client);
				}
				tstart = System.currentTimeMillis();
				IRfcParameter[] imports_rfc = null;
				IRfcParameter[] changings_rfc = null;
				IRfcParameter[] exports_rfc = null;
				TableParameter[] tables_rfc = null;

				if (imp != null) {
					ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
					// Excluded parameters come back as null and are skipped. When all are
					// excluded, the array stays null and null is passed on.
					for (int i = 0; i < imp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(imp, i);
						if (param != null)
							imports.add(param);
					}
					if (imports.size() > 0) {
						imports_rfc = new IRfcParameter[imports.size()];
						imports_rfc = imports.toArray(imports_rfc);
					}
				}

				if (chn != null) {
					ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
					for (int i = 0; i < chn.metaData.numFields; i++) {
						IRfcParameter param = getParameter(chn, i);
						if (param != null)
							changings.add(param);
					}
					if (changings.size() > 0) {
						changings_rfc = new IRfcParameter[changings.size()];
						changings_rfc = changings.toArray(changings_rfc);
					}
				}

				if (imptab != null) {
					ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
					for (int i = 0; i < imptab.metaData.numFields; i++) {
						// Tables skip getParameter and are wrapped directly as TableParameter
						// unless flag bit 8 or 2 is set.
						if (((imptab.flags[i] & 8) == 0) && ((imptab.flags[i] & 2) == 0)) {
							importTables.add(new TableParameter((DefaultTable) imptab.odata[imptab.metaData.oindex[i]],
									imptab.metaData.name[i], converter));
						}
					}
					if (importTables.size() > 0) {
						tables_rfc = new TableParameter[importTables.size()];
						tables_rfc = importTables.toArray(tables_rfc);
					}
				}

				// transactional calls do not return exports
				if (!isTransactional && exp != null) {
					ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
					for (int i = 0; i < exp.metaData.numFields; i++) {
						IRfcParameter param = getParameter(exp, i);
						if (param != null)
							exports.add(param);
					}
					if (exports.size() > 0) {
						exports_rfc = new IRfcParameter[exports.size()];
						exports_rfc = exports.toArray(exports_rfc);
					}
				}
				// tmarshall covers wrapper building. tstart is reset here so that tmiddleware
				// measures only the send and receive part.
				temp = System.currentTimeMillis();
				tmarshall = temp - tstart;
				tstart = temp;

				if (client.passport_bytes != null) {
					if (isTraceOn && Trace.isOn(64)) {
						Trace.fireTrace(64, "[JCoRFC] Execute before RfcSetClientId(" + client.getConnectionHandle()
								+ ", " + client.passport_bytes.length + ')');
					}
					client.rfcHandle.RfcSetClientId(client.passport_bytes);
					if (isTraceOn && Trace.isOn(64)) {
						Trace.fireTrace(64, "[JCoRFC] Execute after RfcSetClientId(" + client.getConnectionHandle()
								+ ", " + client.passport_bytes.length + ')');
					}
				}

				if (isTransactional) {
					// queue and TID calls both use RfcQueueInsert: the queue variant passes
					// ctx.queueName, the TID variant passes null. Both send imports and tables but
					// no changings.
					if (ctx.isQRfc()) {
						if (isTraceOn && Trace.isOn(64)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append("[JCoRFC] Execute before RfcQueueInsert(").append(client.getConnectionHandle())
									.append(", ");
							buf.append(name).append(", ")
									.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
							buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
							buf.append(", ").append(ctx.queueName).append(", ").append(ctx.tid24).append(')');
							Trace.fireTrace(64, buf.toString());
							if (imports_rfc != null && Trace.isOn(8)) {
								for (int i = 0; i < imports_rfc.length; i++) {
									Trace.fireTrace(8, "[JCoRFC] Sent Parameter " + imports_rfc[i].getName());
								}
							}
							if (tables_rfc != null && Trace.isOn(8)) {
								for (int i = 0; i < tables_rfc.length; i++) {
									Trace.fireTrace(8, "[JCoRFC] Sent Table " + tables_rfc[i].getName());
								}
							}
						}
						client.rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, ctx.queueName, ctx.tid24,
								supportsASXML, classExceptionMode);
						// Bytes are counted only when someone will read them: the throughput
						// object or monitoring.
						if (client.throughput != null || monitorOn) {
							sentBytes = countBytes(imports_rfc, null, tables_rfc);
						}
						if (isTraceOn && Trace.isOn(64)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append("[JCoRFC] Execute after RfcQueueInsert(").append(client.getConnectionHandle())
									.append(", ");
							buf.append(name).append(", ")
									.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
							buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
							buf.append(", ").append(ctx.queueName).append(", ").append(ctx.tid24).append(')');
							Trace.fireTrace(64, buf.toString());
						}
					} else if (ctx.isTRfc()) {
						if (isTraceOn && Trace.isOn(64)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append("[JCoRFC] Execute before RfcIndirectCall(").append(client.getConnectionHandle())
									.append(", ");
							buf.append(name).append(", ")
									.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
							buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
							buf.append(", ").append(ctx.tid24).append(')');
							Trace.fireTrace(64, buf.toString());
							if (imports_rfc != null && Trace.isOn(8)) {
								for (int i = 0; i < imports_rfc.length; i++) {
									Trace.fireTrace(8, "[JCoRFC] Sent Parameter " + imports_rfc[i].getName());
								}
							}
							if (tables_rfc != null && Trace.isOn(8)) {
								for (int i = 0; i < tables_rfc.length; i++) {
									Trace.fireTrace(8, "[JCoRFC] Sent Table " + tables_rfc[i].getName());
								}
							}
						}
						client.rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, null, ctx.tid24, supportsASXML,
								classExceptionMode);
						if (client.throughput != null || monitorOn) {
							sentBytes = countBytes(imports_rfc, null, tables_rfc);
						}
						if (isTraceOn && Trace.isOn(64)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append("[JCoRFC] Execute after RfcIndirectCall(").append(client.getConnectionHandle())
									.append(", ");
							buf.append(name).append(", ")
									.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
							buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
							buf.append(", ").append(ctx.tid24).append(')');
							Trace.fireTrace(64, buf.toString());
						}
					} else if (ctx.isBgRfc()) {
						if (isTraceOn && Trace.isOn(64)) {
							StringBuilder buf = new StringBuilder(200);
							buf.append("[JCoRFC] Execute before BgRfcUnit.recordCall(")
									.append(client.getConnectionHandle()).append(", ");
							buf.append(name).append(", ")
									.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
							buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
							buf.append(", ").append(Codecs.Hex.encode(ctx.unitIdBytes)).append(')');
							Trace.fireTrace(64, buf.toString());
							if (imports_rfc != null && Trace.isOn(8)) {
								for (int i = 0; i < imports_rfc.length; i++) {
									Trace.fireTrace(8, "[JCoRFC] Sent Parameter " + imports_rfc[i].getName());
								}
							}
							if (tables_rfc != null && Trace.isOn(8)) {
								for (int i = 0; i < tables_rfc.length; i++) {
									Trace.fireTrace(8, "[JCoRFC] Sent Table " + tables_rfc[i].getName());
								}
							}
						}
						// The bgRFC unit only records the call, including changings. Nothing is
						// received, so receivedBytes stays 0.
						ctx.bgRfcUnit.recordCall(name, imports_rfc, changings_rfc, tables_rfc, supportsASXML,
								classExceptionMode);
						if (client.throughput != null || monitorOn) {
							sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
						}
						if (isTraceOn && Trace.isOn(64)) {
							StringBuilder buf = new StringBuilder(200);
							buf.append("[JCoRFC] Execute after BgRfcUnit.recordCall(")
									.append(client.getConnectionHandle()).append(", ");
							buf.append(name).append(", ")
									.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
							buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
							buf.append(", ").append(Codecs.Hex.encode(ctx.unitIdBytes)).append(')');
							Trace.fireTrace(64, buf.toString());
						}
					}
				} else {
					if (isTraceOn && Trace.isOn(64)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Execute before RfcCall(").append(client.getConnectionHandle()).append(", ");
						buf.append(name).append(", ")
								.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
						buf.append(", ")
								.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
						buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(64, buf.toString());
						if (imports_rfc != null && Trace.isOn(8)) {
							for (int i = 0; i < imports_rfc.length; i++) {
								Trace.fireTrace(8, "[JCoRFC] Sent Parameter " + imports_rfc[i].getName());
							}
						}
						if (tables_rfc != null && Trace.isOn(8)) {
							for (int i = 0; i < tables_rfc.length; i++) {
								Trace.fireTrace(8, "[JCoRFC] Sent Table " + tables_rfc[i].getName());
							}
						}
					}
					// Synchronous path: RfcCall sends, then RfcReceive fills exports, changings
					// and tables, using the context's repository provider when a context exists.
					client.rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML,
							classExceptionMode);
					if (client.throughput != null || monitorOn) {
						sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
					}
					if (isTraceOn && Trace.isOn(64)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Execute after RfcCall(").append(client.getConnectionHandle()).append(", ");
						buf.append(name).append(", ")
								.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
						buf.append(", ")
								.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
						buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(64, buf.toString());
						buf.reset();
						buf.append("[JCoRFC] Execute before RfcReceive(").append(client.getConnectionHandle())
								.append(", ");
						buf.append(name).append(", ")
								.append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
						buf.append(", ")
								.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
						buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(64, buf.toString());
						if (exports_rfc != null && Trace.isOn(8)) {
							for (int i = 0; i < exports_rfc.length; i++) {
								Trace.fireTrace(8, "[JCoRFC] Expecting Parameter " + exports_rfc[i].getName());
							}
						}
						if (tables_rfc != null && Trace.isOn(8)) {
							for (int i = 0; i < tables_rfc.length; i++) {
								Trace.fireTrace(8, "[JCoRFC] Expecting Table " + tables_rfc[i].getName());
							}
						}
					}
					client.rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc,
							ctx != null ? ctx.repositoryProvider : null);
					if (changeAttributes) {
						getAttributes(client);
					}
					if (client.throughput != null || monitorOn) {
						receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
					}
					if (Trace.isOn(64)) {
						FastStringBuffer buf = new FastStringBuffer();
						buf.append("[JCoRFC] Execute after RfcReceive(").append(client.getConnectionHandle())
								.append(", ");
						buf.append(name).append(", ")
								.append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
						buf.append(", ")
								.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
						buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
								.append(')');
						Trace.fireTrace(64, buf.toString());
					}
					// Reset all tables to row 0
					if (tables_rfc != null) {
						for (int i = 0; i < tables_rfc.length; i++) {
							tables_rfc[i].table.row = 0;
						}
					}
					// Hides the GUI after the call, as ping does.
					if (invokeInvisibleGui) {
						if (Trace.isOn(64)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append("[JCoRFC] Execute before hiding SAPGui(").append(client.getConnectionHandle())
									.append(')');
							Trace.fireTrace(64, buf.toString());
						}
						client.rfcHandle.RfcCallReceive("SYSTEM_INVISIBLE_GUI", null, null, null, null);
						if (Trace.isOn(64)) {
							FastStringBuffer buf = new FastStringBuffer();
							buf.append("[JCoRFC] Execute after hiding SAPGui(").append(client.getConnectionHandle())
									.append(')');
							Trace.fireTrace(64, buf.toString());
						}
					}
				}
				tmiddleware = System.currentTimeMillis() - tstart;
			} catch (RfcException re) {
				switch (re.getRc()) {
				case 2:
					throw new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(),
							re.getMessageNumber(), re.getMessageParameters());
				// rc 24 becomes an AbapClassException. Without a name it uses the exception
				// instance's class metadata name.
				case 24: {
					AbapClassExceptionInfo exceptionInfo = re.getClassExceptionInfo();
					throw new AbapClassException(exceptionInfo.getMessage(),
							exceptionInfo.getName() == null
									? exceptionInfo.getExceptionInstance().getClassMetaData().getName()
									: exceptionInfo.getName(),
							exceptionInfo.getExceptionInstance(), exceptionInfo.getRemoteContext());
				}
				default:
					throw generateJCoException(re);
				}
			} catch (RfcInvalidConfigurationException rice) {
				throw generateJCoException(rice);
			} finally {
				// Runs on both success and failure. The throughput object is locked because it may
				// be shared.
				ttotal = System.currentTimeMillis() - ttotal;
				if (client.throughput != null) {
					synchronized (client.throughput) {
						client.throughput.num_calls++;
						client.throughput.time_marshall += tmarshall;
						client.throughput.time_middleware += tmiddleware;
						client.throughput.time_unmarshall += tunmarshall;
						client.throughput.time_total += ttotal;
						client.throughput.num_sent_bytes += sentBytes;
						client.throughput.num_received_bytes += receivedBytes;
					}
				}
				if (monitorOn) {
					client.time_middleware = tmiddleware;
					client.time_total = ttotal;
					client.num_sent_bytes = sentBytes;
					client.num_received_bytes = receivedBytes;
				}
			}
		}

		public void confirmUnitID(ClientConnection client, JCoUnitIdentifier unitIdentifier) throws JCoException {
			// Confirms a unit by executing BGRFC_DEST_CONFIRM from a static template over this
			// client. TYPE_T identifiers use the second unit-kind constant, and all other types
			// use the first.
			AbapFunction confirm = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
			DefaultParameterList imports = confirm.getImportParameterList();
			imports.setValue("UNIT_ID", unitIdentifier.getIDAsBytes());
			int unitKind = 1409196103;
			if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T) {
				unitKind = 1409196105;
			}
			imports.setValue("UNIT_KIND", unitKind);
			execute(client, confirm.getName(), imports, null, null, null, confirm.supportsASXML(),
					confirm.getAbapClassExceptionMode());
		}

		public void confirmTID(ClientConnection client, String tid) throws JCoException {
			// Same null-handle guard as execute.
			if (client.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
			}
			try {
				if (Trace.isOn(64)) {
					Trace.fireTrace(64, new StringBuilder(76).append("[JCoRFC] ConfirmTID before RfcConfirmTransId(")
							.append(client.getConnectionHandle()).append(", ").append(tid).append(')').toString());
				}
				client.rfcHandle.RfcConfirmTransId(tid);
				if (Trace.isOn(64)) {
					Trace.fireTrace(64, new StringBuilder(75).append("[JCoRFC] ConfirmTID after RfcConfirmTransId(")
							.append(client.getConnectionHandle()).append(", ").append(tid).append(')').toString());
				}
			} catch (RfcException re) {
				throw generateJCoException(re);
			}
		}

		public String createTID(ClientConnection client) throws JCoException {
			if (client.rfcHandle == null) {
				throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
			}
			try {
				if (Trace.isOn(64)) {
					Trace.fireTrace(64, new StringBuilder(48).append("[JCoRFC] CreateTID before RfcCreateTransId(")
							.append(client.getConnectionHandle()).append(')').toString());
				}
				String tid = client.rfcHandle.RfcCreateTransID();
				if (Trace.isOn(64)) {
					Trace.fireTrace(64, new StringBuilder(72).append("[JCoRFC] CreateTID after RfcCreateTransId(")
							.append(client.getConnectionHandle()).append(")=").append(tid).toString());
				}
				return tid;
			} catch (RfcException re) {
				throw generateJCoException(re);
			}
		}

		public Object getConnectionState(ClientConnection client) throws JCoException {
			return super.getConnectionState(client);
		}

		public void restoreConnection(ClientConnection client, Object connectionState) throws JCoException {
			super.restoreConnection(client, connectionState);
		}

		public void free(ClientConnection client) {
			super.free(client);
		}

		@Override
		public JCoMiddleware.Client createCopy() {
			// The copy shares the same logonParams object but gets a fresh CallContext. The
			// converter was already reset by the base createCopy.
			JavaRfcClient copy = (JavaRfcClient) super.createCopy();
			copy.logonParams = logonParams;
			copy.ctx = MiddlewareJavaRfc.this.new CallContext();
			return copy;
		}

		public JCoMiddleware.CallContext getCallContext(ClientConnection client) {
			// One context per client object, rebound to whichever connection asks last.
			ctx.conn = client;
			return ctx;
		}

		private void startSAPGui(ClientConnection client) throws JCoException {
			// Cleared first so the execute calls below do not try to hide a GUI that is not
			// running yet.
			invokeInvisibleGui = false;
			// Field order in the metadata gives the indexes: imports 0 DEBUG, 1 GUI, 2 SNC.
			// Exports 0 SAPGUI_ID, 1 START_GUI_COMMAND, 2 SYSTEM_ID, 3 SYSTEM_NR.
			DefaultParameterList importsPrepare = new DefaultParameterList(systemPrepareAttachGuiImports);
			if (logonParams.usesAbapDebug()) {
				importsPrepare.setValue(0, 1);
			}
			int useSAPGui = logonParams.getUseSAPGui();
			importsPrepare.setValue(1, useSAPGui);
			boolean useSnc = logonParams.getSncMode() > 0;
			if (useSnc) {
				importsPrepare.setValue(2, 1);
			}
			DefaultParameterList exportsPrepare = new DefaultParameterList(systemPrepareAttachGuiExports);
			execute(client, "SYSTEM_PREPARE_ATTACH_GUI", importsPrepare, null, null, exportsPrepare, false,
					AbapClassException.Mode.OFF);
			String sapGuiId = exportsPrepare.getString(0);
			String systemHost = logonParams.getAshost();
			String systemID;
			int systemNr;
			String startCommand;
			// With an ashost, the start command is built locally. Host app1 with systnr "00" and
			// no router gives "/H/app1/S/3200". A systnr that cannot be parsed counts as 0.
			if (systemHost != null) {
				systemID = client.rfcHandle.sysid;
				try {
					systemNr = Integer.parseInt(client.rfcHandle.systnr);
				} catch (Exception exc) {
					systemNr = 0;
				}
				StringBuilder cmdOptions = null;
				if (useSnc) {
					int sncQop = logonParams.getSnc_qop();
					// SNC QOP values outside 1..9 fall back to 8. The SNC options are added only
					// when a partner name is known.
					if (sncQop < 1 || sncQop > 9) {
						sncQop = 8;
					}
					String sncPartnerName = logonParams.getSncPartnerName();
					if (sncPartnerName != null) {
						cmdOptions = new StringBuilder(sncPartnerName.length() + 29).append(" SNC_PARTNERNAME=\"")
								.append(sncPartnerName).append("\" SNC_QOP=").append(sncQop);
					}
				}
				String sapRouter = logonParams.getSaprouter();
				StringBuilder cmdBuilder;
				if (sapRouter == null) {
					// The 10 extra characters cover "/H/" and "/S/" plus a four-digit port. A
					// router that already ends in "/H/" needs only 7, so "/H/rt/H/" and "/H/rt"
					// give the same command.
					cmdBuilder = new StringBuilder(systemHost.length()
							+ (cmdOptions == null ? 10 : cmdOptions.length() + 10)).append("/H/");
				} else if (sapRouter.endsWith("/H/")) {
					cmdBuilder = new StringBuilder(sapRouter.length() + systemHost.length()
							+ (cmdOptions == null ? 7 : cmdOptions.length() + 7)).append(sapRouter);
				} else {
					cmdBuilder = new StringBuilder(sapRouter.length() + systemHost.length()
							+ (cmdOptions == null ? 10 : cmdOptions.length() + 10)).append(sapRouter).append("/H/");
				}
				cmdBuilder.append(systemHost).append("/S/").append(3200 + systemNr);
				if (cmdOptions != null) {
					cmdBuilder.append(cmdOptions);
				}
				startCommand = cmdBuilder.toString();
			} else {
				// Without an ashost, the partner-supplied command, system ID and number are used.
				// A router's trailing "/H/" is cut before prefixing, so "/H/rt/H/" becomes
				// "/H/rt".
				startCommand = exportsPrepare.getString(1);
				systemID = exportsPrepare.getString(2);
				systemNr = exportsPrepare.getInt(3);
				String sapRouter = logonParams.getSaprouter();
				if (sapRouter != null) {
					if (sapRouter.endsWith("/H/")) {
						sapRouter = sapRouter.substring(0, sapRouter.length() - 3);
					}
					startCommand = sapRouter + startCommand;
				}
			}
			String[] connectStringAndMessage = RfcApi.runtime.launchSapGui(client.rfcHandle, startCommand, sapGuiId,
					systemID, systemNr);
			// A null result from launchSapGui becomes group 108.
			if (connectStringAndMessage == null) {
				throw new JCoException(108, "JCO_ERROR_INTERNAL",
						"Critical error in native layer when trying to start SAP GUI: Check native traces");
			}
			DefaultParameterList importsFinish = new DefaultParameterList(systemFinishAttachGuiImports);
			// The connect string is passed when present. Otherwise the launch message goes into
			// MESSAGE.
			if (connectStringAndMessage[0] != null) {
				importsFinish.setValue(0, connectStringAndMessage[0]);
			} else {
				importsFinish.setValue(1, connectStringAndMessage[1]);
			}
			importsFinish.setValue(2, sapGuiId);
			try {
				execute(client, "SYSTEM_FINISH_ATTACH_GUI", importsFinish, null, null, null, false,
						AbapClassException.Mode.OFF);
			} catch (JCoException je) {
				// When the launch had already failed, a failing finish call is reported as group
				// 136 with the launch message, with the finish error as cause.
				if (connectStringAndMessage[0] == null) {
					throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE",
							"Launching SAP GUI failed with error message: " + connectStringAndMessage[1], je);
				}
				throw je;
			}
			// The launch failure is reported even though the finish call went through.
			if (connectStringAndMessage[0] == null) {
				throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE",
						"Launching SAP GUI failed with error message: " + connectStringAndMessage[1]);
			}
			// Only GUI mode 2 turns on hiding after each execute and ping.
			invokeInvisibleGui = useSAPGui == 2;
		}

		public boolean isPartnerReachable(ClientConnection client) {
			// False when the connection has no handle.
			return client.rfcHandle != null ? client.rfcHandle.isPartnerReachable() : false;
		}
	}

	// the meta data for
	// SYSTEM_(PREPARE|FINISH)_ATTACH_GUI
	static DefaultListMetaData systemPrepareAttachGuiImports, systemPrepareAttachGuiExports,
			systemFinishAttachGuiImports;

	static {
		// Builds the metadata for the GUI attach calls. Each list is locked once its fields are
		// added, and startSAPGui addresses these fields by position.
		systemPrepareAttachGuiImports = new DefaultListMetaData("IMPORTS", 3);
		systemPrepareAttachGuiExports = new DefaultListMetaData("EXPORTS", 4);
		systemFinishAttachGuiImports = new DefaultListMetaData("IMPORTS", 3);
		// IMPORTING DEBUG, GUI, SNC
		// EXPORTING SAPGUI_ID, START_GUI_COMMAND, SYSTEM_ID, SYSTEM_NR
		systemPrepareAttachGuiImports.add("DEBUG", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.add("GUI", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.add("SNC", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.lock();
		systemPrepareAttachGuiExports.add("SAPGUI_ID", 0, 32, 64, 5);
		systemPrepareAttachGuiExports.add("START_GUI_COMMAND", 0, 1024, 2048, 5);
		systemPrepareAttachGuiExports.add("SYSTEM_ID", 0, 32, 64, 5);
		systemPrepareAttachGuiExports.add("SYSTEM_NR", 8, 4, 4, 5);
		systemPrepareAttachGuiExports.lock();
		// IMPORTING CONNECTSTRING, MESSAGE, SAPGUI_ID
		systemFinishAttachGuiImports.add("CONNECTSTRING", 0, 1024, 2048, 3);
		systemFinishAttachGuiImports.add("MESSAGE", 0, 128, 256, 3);
		systemFinishAttachGuiImports.add("SAPGUI_ID", 0, 32, 64, 2);
		systemFinishAttachGuiImports.lock();
	}
}
