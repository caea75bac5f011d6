package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

/**
 * Queries of a message server: the application server of a logon group, the servers and logon
 * groups of a system and the system ID. The queries run in the native layer; a return code other
 * than 0 means failure, a negative one a failed query of the message server.
 */
public final class LG
{
	static
	{
		JCoRuntime.registerNatives(LG.class);
	}

	private LG()
	{
	}

	/**
	 * Asks the message server for the application server that takes the next logon of a group.
	 *
	 * @param group logon group
	 * @param mshost message server host, with a SAProuter string in front if needed
	 * @param msserv message server service
	 * @param ipAdr receives the host of the application server, NUL-terminated
	 * @param port receives the gateway port of the application server in port[0]
	 * @param cntl connection the query is made for, for the trace
	 * @return 0 on success
	 */
	public static int get_MS(String group, String mshost, String msserv, byte[] ipAdr, int[] port, RfcIoOpenCntl cntl)
	{
		if (cntl != null && cntl.trace)
			Trc.ab_rfctrc("LG: query logon group " + group + " at message server " + mshost + '/' + msserv + JCoRuntime.CRLF);
		int rc = nativeGetMS(group, mshost, msserv, ipAdr, port);
		if (cntl != null && cntl.trace)
			Trc.ab_rfctrc("LG: query returned " + rc + ", gateway port " + port[0] + JCoRuntime.CRLF);
		return rc;
	}

	/**
	 * As get_MS, and also gets the SNC name of the application server.
	 *
	 * @param sncNameApp receives the SNC name of the application server, UTF-8 and NUL-terminated
	 */
	public static int get_MS_SNC(String group, String mshost, String msserv, byte[] sncNameApp, byte[] ipAdr,
			int[] port, RfcIoOpenCntl cntl)
	{
		if (cntl != null && cntl.trace)
			Trc.ab_rfctrc("LG: query logon group " + group + " with SNC at message server " + mshost + '/' + msserv
					+ JCoRuntime.CRLF);
		int rc = nativeGetMSSNC(group, mshost, msserv, sncNameApp, ipAdr, port);
		if (cntl != null && cntl.trace)
			Trc.ab_rfctrc("LG: query returned " + rc + ", gateway port " + port[0] + JCoRuntime.CRLF);
		return rc;
	}

	/**
	 * Message for a failed query of the logon group of the options.
	 */
	public static String createErrorMessage(int rc, RfcOptions options)
	{
		return createErrorMessage(rc, options.getMshost(), options.getGroup());
	}

	/**
	 * Message for a failed query.
	 *
	 * @param group logon group of the query, or null for a query of the whole system
	 */
	public static String createErrorMessage(int rc, String mshost, String group)
	{
		StringBuilder sb = new StringBuilder(100).append("Request to message server on host ").append(mshost);
		if (group != null)
			sb.append(" for logon group \"").append(group).append('"');
		return sb.append(" failed with return code ").append(rc).toString();
	}

	private static native int nativeGetMS(String group, String mshost, String msserv, byte[] ipAdr, int[] port);

	private static native int nativeGetMSSNC(String group, String mshost, String msserv, byte[] sncNameApp,
			byte[] ipAdr, int[] port);

	/**
	 * Gets the logon groups and the application servers of a system. result[0] receives the logon
	 * groups, result[1] the application servers; each entry is a list of {key, value} rows.
	 */
	public static native int nativeLgApplSrvInfo_Host(String mshost, String msserv, String[][][][] result);

	/**
	 * Gets the system ID into sid[0].
	 */
	public static native int nativeGetSID(String mshost, String msserv, String[] sid);

	/**
	 * Gets the application servers of a logon group into result[0], each as a list of {key, value}
	 * rows.
	 */
	public static native int nativeGetAsForLG(String mshost, String msserv, String group, String[][][][] result);
}
