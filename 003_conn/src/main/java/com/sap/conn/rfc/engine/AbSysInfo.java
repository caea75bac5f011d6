/*
 * Works out, once when the class loads, a static picture of the local host and platform. It finds
 * the IPv4/IPv6 address and a short host name, the integer format and character set code, the
 * kernel release, the system ID, number and caller ID, and a shortened OS name. The static
 * initializer picks the local address from a JCo property in standalone mode, or from profile
 * parameters otherwise, and falls back to InetAddress.getLocalHost. Byte order and codepage come
 * from RfcApi.runtime, and each failing step falls back to a default. Fields that are not final,
 * such as intformat, charset, kernelRelease and callerID, can still be reassigned by other code
 * after initialization.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcApi;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 *
 * The class <code>AbSysInfo</code> contains information about the system and client in which
 * Java runs.
 */

public final class AbSysInfo {

	public static final byte SYSINT_LITTLE_ENDIAN = 1;
	public static final byte SYSINT_BIG_ENDIAN = 2;
	
	public static final byte SYSFLOAT_IEEE = 1;
	public static final byte SYSFLOAT_370 = 2;

	/**
	 * Integer format of the current client:
	 * 1 - little-endian
	 * 2 - big-endian
	 */
	public static byte intformat = 2;

	/**
	 * Float format of the current client:
	 * 1 - IEEE format
	 * 2 - 370 format
	 */
	public static final byte floatformat = 1;

	public static final boolean littleEndianPlatform;
	public static final boolean nonUnicodePlatform;

	/**
	 * Indexed by the SYSINT_ and SYSFLOAT_ constants (1 maps to "LIT"/"IEEE", 2 to "BIG"/"\370");
	 * index 0 is a placeholder for an unknown format.
	 */
	static final String[] intFormats = {"???", "LIT", "BIG"};
	static final String[] floatFormats = {"????", "IEEE", "\\370"};
	static final String[] compressionFormats = {"", "SPACE", "LZ", "(SPACE)", "(LZ)", "SPACE-U2", "SPACE-U4"};
	static final String[] conversionErrorBehavior = {"REJECT", "IGNORE"};

	/**
	 * Character set (CPIC code) of the current client: <i>"4103"</i> on little-endian,
	 * <i>"4102"</i> on big-endian platforms
	 */
	public static String charset = "4102";

	/**
	 * Version of the kernel.
	 */
	public static String kernelRelease;

	/**
	 * Default SAP release
	 */
	public static final String SapRelease = "750";

	public static String programName = "SAPJCo";
	public static final String ipAddress;
	public static final String ipv6Address;
	public static final String host;
	public static final String osName;
	public static String systemID;
	public static String systemNumber;
	public static String callerID;

	/**
	 * The static initializer of <code>AbSysInfo</code> initializes all
	 * the attributes such as the host, the ip address, the os name,
	 * the codepage, the kernel version, the callerID, etc.
	 */
	static {

		String ipv4 = null;
		String ipv6 = null;
		String name = null;
		try {
			InetAddress ia = null;
			try {
				String localAddr = null;
				if (Environment.inStandalone())
					localAddr = JCo.getProperty("jco.ni.local_address");
				else {
					if (Environment.inSAPJ2EE() || Environment.inJStartup())
						localAddr = JCoRuntime.getProfileParameter("jstartup/local_addr");
					else if (Environment.inDW())
						localAddr = JCoRuntime.getProfileParameter("gw/local_addr");
					// An empty parameter counts as absent, so the chain falls through to
					// is/local_addr and then SAPLOCALHOST; outside J2EE, JStartup and DW it starts
					// directly at is/local_addr.
					if(localAddr == null || localAddr.length() == 0) {
						localAddr = JCoRuntime.getProfileParameter("is/local_addr");
						if(localAddr == null || localAddr.length() == 0) {
							localAddr = JCoRuntime.getProfileParameter("SAPLOCALHOST");
						}
					}
				}
				// A failed lookup is swallowed and leaves ia null, so an unresolvable configured
				// address silently becomes the default local host.
				if(localAddr != null && localAddr.length() > 0)
					ia = InetAddress.getByName(localAddr);
			} catch(Exception local_err) {
			}
			if(ia == null)
				ia = InetAddress.getLocalHost();
			// For an IPv6 address, ipv4 is set only when the address is IPv4-compatible; otherwise
			// ipAddress stays null while ipv6Address holds the text form.
			if(ia instanceof Inet6Address) {
				Inet6Address iav6 = (Inet6Address)ia;
				if(iav6.isIPv4CompatibleAddress()) {
					ipv4 = getIPv4Address(iav6);
				}
				ipv6 = iav6.getHostAddress();
			}
			else {
				ipv4 = ia.getHostAddress();
				ipv6 = null;
			}
			name = ia.getHostName();
			if(name != null && name.length() > 0 ) {
				// Keeps only the first label of a qualified name, e.g. "host1.dom.local" becomes
				// "host1"; the search starts at index 1 so a leading dot is not treated as a
				// separator.
				int idx = name.indexOf('.', 1);
				if(idx > 0)
					name = name.substring(0,idx);
			}
			else {
				name = "localhost";
			}
		} catch(Exception exc) {
			ipv4 = "127.0.0.1";
			ipv6 = null;
			name = "localhost";
		}
		ipAddress = ipv4;
		ipv6Address = ipv6;
		host = name;

		// platform specific initialization
		String ownCodepage = null;
		boolean littleEndian = false;
		// If the runtime throws, the codepage stays null and the platform is treated as
		// big-endian, with nonUnicodePlatform false.
		try {
			ownCodepage = RfcApi.runtime.getOwnCodepage();
			littleEndian = RfcApi.runtime.isLittleEndian();
		}
		catch(Exception ex) {
		}
		
		// Codepages starting with "410", such as the 4102/4103 values used for charset, count as
		// Unicode.
		nonUnicodePlatform = ownCodepage != null && ! ownCodepage.startsWith("410");
		littleEndianPlatform = littleEndian;


		if (littleEndian) {
			intformat = SYSINT_LITTLE_ENDIAN;
			charset = "4103";
		}
		else {
			intformat = SYSINT_BIG_ENDIAN;
			charset = "4102";
		}
		
		String nativeLayerVersion = RfcApi.RfcGetVersion();
		if(nativeLayerVersion != null) {
			int idx = nativeLayerVersion.indexOf('.');
			// The release is the text before the first dot only if that dot is at index 1 to 4,
			// e.g. "753.0" gives "753"; no dot, or a dot at index 0 or beyond 4, falls back to
			// SapRelease "750".
			if(idx > 0 && idx < 5)
				kernelRelease = nativeLayerVersion.substring(0,idx);
			else
				kernelRelease = SapRelease;
		}
		else
			kernelRelease = SapRelease;

		if(Environment.inStandalone()) {
			systemID = "";
			systemNumber = "";
			callerID = host;
		}
		else {
			String param = JCoRuntime.getProfileParameter("SAPSYSTEMNAME");
			systemID = (param != null) ? param : ""; 
			param = JCoRuntime.getProfileParameter("SAPSYSTEM");
			systemNumber = (param != null) ? param : "";
			if (Environment.inJTS()) {
				// The caller ID is host_SID_NR only in JTS and only with both parameters
				// non-empty, e.g. "app01", "ABC", "00" gives "app01_ABC_00"; the +7 capacity
				// covers a three-character SID, a two-digit number and two underscores.
				if (host != null && systemID.length() > 0 && systemNumber.length() > 0)
					callerID = new StringBuilder(host.length()+7).append(host)
					.append('_').append(systemID).append('_').append(systemNumber).toString();
				else
					callerID = host;
			} else
				callerID = host;
		}

		try {
			// Runs the property read with this class's own permissions, so a caller with fewer
			// permissions under a security manager does not cause a failure here.
			name = AccessController.doPrivileged(new PrivilegedAction<String>() {

				@Override
				public String run() {
					String str = System.getProperty("os.name");
					// Shortens Windows names longer than 10 characters: "Windows 8.1" keeps
					// "Windows 8"; "Windows Server 2019" becomes "Win 2019"; "Windows Server 2008
					// R2" becomes "Win 2008 R2", and then "Win 2008R2" after the space before "R"
					// and a digit is deleted.
					if(str != null && str.length() > 10 && str.startsWith("Windows ")) {
						if(str.charAt(9) == '.')
							str = str.substring(0,9);
						else if(str.charAt(10) == '.')
							str = str.substring(0,10);
						else {
							str = str.substring(8);
							if(str.startsWith("Server "))
								str = str.substring(7);
							StringBuilder sb = new StringBuilder(str.length()+4);
							sb.append("Win ").append(str);
							if(sb.length() > 10 && sb.charAt(8) == ' ' && sb.charAt(9) == 'R' && sb.charAt(10) <= '9')
								sb.deleteCharAt(8);
							str = sb.toString();
						}
					}					
					return str;
				}				
			});
		}catch (Exception e) {
			// Any failure reading the property leaves osName empty rather than failing class
			// initialization.
			name = "";
		}
		osName = name;

	}
    
	public static String getProgramName() {
		return programName;
	}

	/**
	 * Builds dotted decimal text from the last four of the sixteen address bytes; the 0xFF mask
	 * prints signed bytes as 0..255, so byte -64 prints as 192.
	 */
	public static String getIPv4Address(Inet6Address ipv6Address) {
		byte[] address = ipv6Address.getAddress();
		return new StringBuilder(15)
		.append(address[12] & 0xFF)
		.append('.').append(address[13] & 0xFF)
		.append('.').append(address[14] & 0xFF)
		.append('.').append(address[15] & 0xFF)
		.toString();
	}
}
