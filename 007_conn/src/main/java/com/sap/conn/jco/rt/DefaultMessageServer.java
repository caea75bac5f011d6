/*
 * Holds the address of a message server (host, service, system id, optional router string) and,
 * through native LG queries, the logon groups and application servers registered there. The full
 * constructor and setProperties validate the address with checkProperties and derive a missing
 * service from a three-character system id. setProperties always calls refresh, and the
 * constructor calls it only with loadData. refresh runs the query, passes its return code through
 * checkRc and turns the returned key/value string arrays into group and server objects. Most
 * getters call checkState, so they work only while the state is VALID.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoLogonGroup;
import com.sap.conn.jco.ms.JCoMessageServer;
import com.sap.conn.jco.ms.MessageServerQueryException;
import com.sap.conn.rfc.driver.LG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class DefaultMessageServer implements MessageServerInternal
{
	private static final String mshostProp = "mshost";
	private static final String msservProp = "msserv";
	private static final String sysidProp  = "sysid";
	
	private String name;
	//pure MS data
	private String sid;
	private String mshost;
	private String msserv;
	private String saprouter;
	
	//AS and LG data
	private List<JCoLogonGroup> lgs;
	private List<JCoApplicationServer> ass;
	
	private MessageServerState state;
	
	private Properties props;
	
	/**
	 * Leaves the state CHANGED and all address fields unset, so every getter that calls checkState
	 * throws until valid or setProperties is called.
	 */
	DefaultMessageServer(String name)
	{
		this.name = name;
		state = MessageServerState.CHANGED;
	}
	
	DefaultMessageServer(String mshost, String msserv, String sysid, String saprouter, boolean loadData) throws JCoException
	{
		checkProperties(mshostProp, mshost, msservProp, msserv, sysidProp, sysid);
		name = mshost;
		this.mshost = mshost;
		this.msserv = msserv;
		// With no explicit service, sysid "ABC" gives "sapmsABC"; checkProperties has already
		// ensured this is not null.
		if(this.msserv == null)
		{
			this.msserv = computeMsServFromSid(sysid);
		}
		this.saprouter = saprouter;
		this.sid = sysid;
		props = new Properties();
		props.setProperty("jco.message_server.host", mshost);
		// Tests the parameter, not the derived field, so props hold only values that were actually
		// given and a derived service is not stored.
		if(msserv != null)
			props.setProperty("jco.message_server.service", msserv);
		if(sysid != null)
			props.setProperty("jco.message_server.system_id", sysid);
		if(saprouter != null)
			props.setProperty("jco.message_server.saprouter", saprouter);
		// Without loadData no query runs, so logon groups and application servers stay null while
		// the state still becomes VALID.
		if(loadData)
		{
			refresh();
		}
		
		state = MessageServerState.VALID;
	}
	
	public void setProperties(Properties props) throws JCoException
	{
		String mshost = (String) props.getProperty("jco.message_server.host");
		String msserv = (String) props.getProperty("jco.message_server.service");
		String sysid = (String) props.getProperty("jco.message_server.system_id");

		checkProperties("jco.message_server.host", mshost, "jco.message_server.service", msserv, "jco.message_server.system_id", sysid);

		this.mshost = mshost;
		// The system id from the properties only feeds the service derivation. sid itself is
		// cleared and refilled by refresh from the first application server name that yields one.
		this.sid = null;
		this.msserv = msserv;
		if(this.msserv == null)
		{
			this.msserv = computeMsServFromSid(sysid);
		}
		this.saprouter = (String) props.getProperty("jco.message_server.saprouter");
		this.props = props;
		
		// Runs before the state is set, so if the query throws, the state stays unchanged while
		// host, service, router and props already hold the new values.
		refresh();
		
		state = MessageServerState.VALID;
	}
	
	protected static void checkProperties(String mshostProp, String mshost, String msservProp, String msserv, String sysidProp, String sysid) throws JCoException
	{
		if(mshost == null)
		{
			throw new JCoException(101, "Mandatory property " + mshostProp + " is missing");
		}
		
		if(msserv == null)
		{
			// Assigns only the local copy, and callers derive the service again themselves. For
			// example, sysid "AB" yields null here and the exception below follows.
			msserv = computeMsServFromSid(sysid);
		}
		
		if(msserv == null)
		{
			throw new JCoException(101, "Either " + msservProp + " or " + sysidProp + " needs to be provided");
		}
	}

	public boolean matchesProperties(Properties check)
	{
		return
			isPropertyValueEqual("jco.message_server.host",      props, check) &&
			isPropertyValueEqual("jco.message_server.service",   props, check) &&
			isPropertyValueEqual("jco.message_server.saprouter", props, check) &&
			isPropertyValueEqual("jco.message_server.system_id", props, check);
	}
	
	private boolean isPropertyValueEqual(String key, Properties p1, Properties p2)
	{
		String v2 = p2.getProperty(key);
		String v1 = p1.getProperty(key);
		if(v1 == v2 || (v1 != null && v1.equals(v2)))
		{
			return true;
		}
		return false;
	}
	
	protected static String computeMsServFromSid(String sid)
	{
		String msserv = null;
		// Only a system id of exactly three characters is accepted; null or any other length
		// returns null.
		if(sid != null && sid.length() == 3)
		{
			msserv = "sapms" + sid;
		}
		
		return msserv;
	}
	
	public String getName()
	{
		return name;
	}

	public String getHostName()
	{
		checkState();
		return mshost;
	}

	public String getServiceName()
	{
		checkState();
		// sid comes from the constructor argument when given. Otherwise refresh() takes it over
		// from the first application server name that contains one.
		return "sapms" + sid;
	}

	public String getServicePort()
	{
		checkState();
		return msserv;
	}

	public String getSystemId()
	{
		checkState();
		return sid;
	}

	public String getSAPRouterString()
	{
		checkState();
		return saprouter;
	}
	
	public List<JCoLogonGroup> getLogonGroups()
	{
		checkState();
		return lgs;
	}

	/**
	 * Does not call checkState. Returns false while lgs has not been filled by refresh().
	 */
	public boolean containsLogonGroup(String name)
	{
		if(lgs == null)
			return false;
		Iterator<JCoLogonGroup> i = lgs.iterator();
		while(i.hasNext())
		{
			if(name.equals(i.next().getName()))
				return true;
		}
		return false;
	}
	
	private void checkState()
	{
		if(state != MessageServerState.VALID)
		{
			throw new JCoRuntimeException(182, "JCO_ERROR_MESSAGE_SERVER_DATA_INVALID",
							"Message Server " + state.describe() + ".");
		}
	}
	
	public List<JCoApplicationServer> getApplicationServers()
	{
		checkState();
		return ass;
	}

	/**
	 * Synchronized so concurrent refreshes do not interleave. checkRc runs before parsing, so the
	 * lists are replaced only after an accepted return code.
	 */
	public final synchronized void refresh() throws MessageServerQueryException
	{
		// The router string is prefixed directly to the host name so the query is routed through
		// it.
		String mshost = this.saprouter != null ? this.saprouter + this.mshost : this.mshost;

		// [0] receives the logon group data, [1] the application server data
		String[][][][] lgas = new String[2][][][];

		int rc = LG.nativeLgApplSrvInfo_Host(mshost, msserv, lgas);
		checkRc(rc);
		
		lgs = getLGInformation(lgas[0], this);
		ass = getASInformation(lgas[1], this);
	}
	
	
	protected static List<JCoLogonGroup> getLGInformation(String[][][] lg_result, JCoMessageServer messageServer) 
	{
		 // Each entry is a list of key/value pairs, and only the "group" key is read, as the group
		 // name. A null or empty result gives an immutable empty list.
		 if(lg_result == null || lg_result.length <= 0)
			 return Collections.emptyList();
		
		ArrayList<JCoLogonGroup> lgs = new ArrayList<JCoLogonGroup>(lg_result.length);
		for (String[][] lg_data : lg_result) {
			DefaultLogonGroup lg = new DefaultLogonGroup(messageServer);
			for (String[] lg_data_element : lg_data) {
				if("group".equals(lg_data_element[0]))
					lg.setName(lg_data_element[1]);
			}
			lgs.add(lg);
		}
		return lgs;
	}
	
	protected static List<JCoApplicationServer> getASInformation(String[][][] as_result, DefaultMessageServer messageServer) 
	{
		if(as_result == null || as_result.length <= 0)
			return Collections.emptyList();
		
		ArrayList<JCoApplicationServer> ass = new ArrayList<JCoApplicationServer>(as_result.length);
		// Each server entry is a list of key/value pairs. Unknown keys are ignored, and a later
		// "hostname" or "hadrstr" pair overwrites an earlier one.
		for (String[][] as_data : as_result) {
			DefaultApplicationServer as = new DefaultApplicationServer(messageServer);
			for(String[] as_data_element : as_data)
			{
				if ("asname".equals(as_data_element[0]))
				{
					as.setAppServerName(as_data_element[1]);
					String sid = stripSidFromAsName(as_data_element[1]);
					as.setSystemNumber(stripSysnrFromAsName(as_data_element[1]));
					//If the asName has the form hostName_SYSTEMID_instno, strip out the hostName (without domain).
					//The SYSTEMID is taken over into the MessageServer if not yet set.
					if(sid != null){
						as.setHostNameWithoutDomain(stripHostNameWODomainFromAsName(as_data_element[1], sid));
					}
					// Only fills a missing system id. The first parsed name whose pattern yields
					// one wins, and names without the pattern leave it null for the next entry.
					if(messageServer != null && messageServer.sid == null){
						messageServer.sid = sid;
					}
				}
				else if("hostname".equals(as_data_element[0]) || "hadrstr".equals(as_data_element[0]))
				{
					as.setFullHostName(as_data_element[1]);
				}
				else if ("sapserv".equals(as_data_element[0]))
				{
					as.setSapServices(as_data_element[1]);
				}
				else if("snc".equals(as_data_element[0]))
				{
					as.setSnc(as_data_element[1]);
				}
			}
			ass.add(as);
		}
		return ass;
	}
	
	/**
	 * Example: "host_ABC_00" (length 11) has '_' at 4 and 8, giving "host". The cut is made at
	 * the '_' in front of sid.
	 */
	private static String stripHostNameWODomainFromAsName(String asName, String sid)
	{
		int len = asName.length();
		if (len > 7 && asName.charAt(len - 7) == '_' && asName.charAt(len - 3) == '_')
		{
			return asName.substring(0, len - 7);
		}
		return null;
	}	
	
	/**
	 * Expects the name to end in _SID_NN: "host_ABC_00" (length 11) has '_' at 4 and 8 and gives
	 * "ABC". Names of length 7 or less, or without both underscores, give null.
	 */
	private static String stripSidFromAsName(String asName)
	{
		int len = asName.length();
		if (len > 7 && asName.charAt(len - 7) == '_' && asName.charAt(len - 3) == '_')
		{
			return asName.substring(len - 6, len - 3);
		}
		return null;
	}

	/**
	 * Only checks the '_' three from the end and two trailing digits. "host_ABC_00" gives "00",
	 * and "hostX_00" (length 8) also gives "00" although it has no system id.
	 */
	private static String stripSysnrFromAsName(String asName)
	{
		int len = asName.length();
		if (len > 7 && asName.charAt(len - 3) == '_' && Character.isDigit(asName.charAt(len -2)) && Character.isDigit(asName.charAt(len -1)))
		{
			return asName.substring(len - 2);
		}
		return null;
	}
	
	protected static void checkRc(int rc) throws MessageServerQueryException
	{
		// Return codes 0, -6 and -14 count as success. Any other negative code throws the checked
		// MessageServerQueryException, and a positive one throws a JCoRuntimeException with code
		// 108; both carry the text from LG.createErrorMessage.
		switch (rc)
		{
			 case 0 : 
			 case -6: 
			 case -14: {
				  return;
			 }
			 default: {
				 if(rc < 0){
					 throw new MessageServerQueryException("Message Server query failed with return code " + rc + ". Check message host and port. " + LG.createErrorMessage(rc, null));
				 }
				 throw new JCoRuntimeException(108, 
							"Message Server query returned " + rc + ": " + LG.createErrorMessage(rc, null));
			 }
		}
	}
	
	/**
	 * Runs a separate native query for one logon group and returns its servers without storing
	 * them in the server list. Because the parsing gets this object, it can still fill a missing
	 * system id, and the result is traced at level 16.
	 */
	public List<JCoApplicationServer> getApplicationServerForLgGroup(String lgName) throws MessageServerQueryException
	{
		checkState();
		String mshost = this.saprouter != null ? this.saprouter + this.mshost : this.mshost;
		String[][][][] lgas = new String[1][][][];
		int rc = LG.nativeGetAsForLG(mshost, msserv, lgName, lgas);
		checkRc(rc);
		List<JCoApplicationServer> ass = getASInformation(lgas[0], this); 
		if(Trace.isOn(16))
		{
			Trace.fireTrace(16, new StringBuilder(500).append("[JCoAPI] Got AS for LG ").append(lgName).append(" with rc ").append(rc).append(": ").append(ass).toString());
		}
		return ass;
	}
	
	public void deleted()
	{
		state = MessageServerState.DELETED;
	}

	public void updated()
	{
		state = MessageServerState.CHANGED;
	}

	public void valid()
	{
		state = MessageServerState.VALID;
	}
	
	@Override
	public int hashCode()
	{
		// Uses only the properties, while equals also compares the state; this stays consistent
		// since equal objects always have equal properties.
		return props.hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
		{
			return true;
		}
		else if(o instanceof DefaultMessageServer)
		{
			DefaultMessageServer oMs = (DefaultMessageServer)o;
			return this.props.equals(oMs.props) && this.state.equals(oMs.state);
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		return "state: " + state + ", props: " + props.toString();
	}
}
