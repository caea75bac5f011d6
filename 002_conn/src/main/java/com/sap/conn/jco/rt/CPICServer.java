package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.MessageServerQueryException;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Implements server instances for CPIC communication (type R = registered and type B = broadcast).
 */
public class CPICServer extends AbstractServer
{
	/** One hour. */
	private static final String DEFAULT_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL = "3600000";
	
	/** five minutes. */
	private static final String DEFAULT_MESSAGE_SERVER_INTERVAL = "300000";
	
	/**
	 * Logon purpose, can be 'R' (registered) or 'B' (broadcast).
	 */
	private char server_type;

	/** Maximum startup delay; -255 means that no value has been set yet. */
	private int maxStartupDelay = -255;
	
	/** Whether to use SNC secured connections. */
	private boolean useSnc = false;
	
	
	/**
	 * RFC gateways that are used for the connections opened by this server. It is
	 * necessary for registered servers to only have one entry with key
	 * "" (empty string; HA = false). For broadcast servers the mapping of
	 * gateway identifiers to instances of {@link GatewayEntry} is kept (HA = true). A gateway
	 * identifier is a non-empty string built from host and port and is unique within the message server.
	 */
	private final HashMap<String, GatewayEntry> gateways = new HashMap<String, GatewayEntry>(10);
	
	/** When gateways were checked the last time by this server. */
	private long timeLastCheckGateways;
	
	/**
	 * Mapping of gateway identifiers that were unreachable while they were still being
	 * registered by the corresponding application server to the time of this unsuccessful connection.
	 * After a certain time has passed these unreachable gateways are checked again because they could
	 * have been reactivated meanwhile.
	 */
	private final HashMap<String, Long> unallowedGateways = new HashMap<String, Long>(0);

	/** Mutex used for synchronized access to the internal message server. */
	private final Object messageServerMutex = new Object();
	
	/**
	 * Provides information about the application servers that are already known to the
	 * message server and makes it possible to query about changes to and from the servers providing the
	 * same services as this server.
	 */
	private MessageServerInternal messageServer;
	
	/** The name of the system provided by the message server. */
	private String messageServerSID;
	
	// *****************************************************************************************
	// ****  Constructors and initialization                                                 ****
	// *****************************************************************************************
	
	/**
	 * Creates a new instance with the given properties.
	 * @param serverProperties properties of this server
	 * @param serverManager a reference to the ServerManager managing this server
	 * @throws JCoException if the server could not be set up with the given properties
	 */
	protected CPICServer(Properties serverProperties, IServerManager serverManager)
		throws JCoException
	{
		super(serverManager);
		// The properties are checked and applied through update during construction.
		super.update(serverProperties);
	}

	/**
	 * Updates the properties of this server object with new ones.
	 * @param serverProperties the new server properties
	 * @throws JCoException if any properties are invalid
	 */
	@Override
	public final void updateRunning(Properties serverProperties)
	throws JCoException
	{
		// A non-null update captures the previous properties here, before the super call replaces
		// them, so the message server settings can be compared below. A null update leaves
		// oldProps null, and then the message server is only created if none exists yet or mshost
		// is missing.
		Properties oldProps = (serverProperties != null) ? properties : null;
		super.updateRunning(serverProperties);

		String value = properties.getProperty("jco.server.type");
		if ("B".equals(value))
		{
			// Check if the message server settings changed
			String mshost = properties.getProperty("jco.server.mshost");
			String msserv = properties.getProperty("jco.server.msserv");
			String sysid = properties.getProperty("jco.server.system_id");
			String saprouter = properties.getProperty("jco.server.saprouter");
			synchronized (messageServerMutex) {
				// A new message server instance is created when there is none yet, when mshost is
				// absent, or when any of mshost, msserv, system_id or saprouter differs from the
				// previous properties. For the optional three, a key that is now missing but was
				// present before also counts as a change.
				if (messageServer == null || mshost == null  ||
					(oldProps != null &&
					 (!mshost.equals(oldProps.getProperty("jco.server.mshost")) ||
					  (msserv != null ? !msserv.equals(oldProps.getProperty("jco.server.msserv"))
							  		: oldProps.containsKey("jco.server.msserv")) ||
					  (sysid != null ? !sysid.equals(oldProps.getProperty("jco.server.system_id"))
							  		: oldProps.containsKey("jco.server.system_id")) ||
					  (saprouter != null ? !saprouter.equals(oldProps.getProperty("jco.server.saprouter"))
					  					 : oldProps.containsKey("jco.server.saprouter")))))
				{
					messageServer = StandaloneMessageServerFactory.get().getNewMessageServerInstance(mshost, msserv, sysid, saprouter);
					messageServerSID = messageServer.getSystemId();
				}
			}

			if (Trace.isOn(2)) {
				String group = properties.getProperty("jco.server.group");
				if (group != null && !messageServer.containsLogonGroup(group)) {
					Trace.fireTrace(2,
							new StringBuilder(165)
							.append("[JCoAPI] Provided server logon group \"").append(group).append("\" for system ").append(messageServerSID)
							.append(" is unknown to the specified message server on host ").append(mshost).toString());
				}	
			}
		}
		else if (!"R".equals(value) && Trace.isOn(2)) {
			Trace.fireTrace(2,
					value == null ?
						"[JCoAPI] Default server type \"R\" will be used because none was provided"
						:
						new StringBuilder(100)
							.append("[JCoAPI] Provided server type \"").append(value)
							.append("\" is invalid. Allowed values for CPIC servers are only \"B\" and \"R\".").toString());
		}
		// Only the first character of the configured type is kept, and 'R' is used when none is
		// given. initializeServer reports any character other than 'R' or 'B' as invalid.
		server_type = (value != null) ? value.charAt(0) : 'R';

		// maximum startup delay for broken registrations to ABAP system
		value = properties.getProperty("jco.server.max_startup_delay");
		if(value != null) {
			try {
				maxStartupDelay = Integer.parseInt(value);
			}
			catch(Exception ex) {
				if(Trace.isOn(2, true))
					Trace.fireTrace(2, "[JCoAPI] JCoServer.updateRunning(): Value of property "
							+	"jco.server.max_startup_delay" + " is not an integer: '"
							+ value + "'");

				// An unparsable value falls back to the -255 sentinel, so updateMaxStartupDelay
				// later takes the middleware's value instead.
				maxStartupDelay = -255;
			}
		}
			
		// useSnc
		useSnc = "1".equals(properties.getProperty("jco.server.snc_mode"));

		// The gateway entries are only built or refreshed when new properties were actually
		// supplied.
		if (serverProperties != null)
			initializeServer();
	}

	
	// *****************************************************************************************
	// ****  Methods for connection and gateway management                                   ****
	// *****************************************************************************************
	
	/**
	 * Counts and returns the number of connections this server has currently opened to all gateways.
	 * @return the number of connections this server has currently opened
	 */
	@Override
	protected int getCurrentConnectionCount()
	{
		int connectionCount = 0;
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext())
				connectionCount += iterator.next().getValue().size();
		}
		
		return connectionCount;
	}
	
	/**
	 * Counts and returns the number of stateless free connections this server has currently opened to all gateways.
	 * @return the number of connections this server has currently not taken by any worker
	 */
	@Override
	protected int getCurrentConnectionCountStateless()
	{
		int connectionCount = 0;
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext())
				connectionCount += iterator.next().getValue().sizeStatelessOnly();
		}
		
		return connectionCount;
	}
	
	@Override
	public char getServerType()
	{
		return server_type;
	}

	/**
	 * Removes a connection from those that are currently managed.
	 * @param conn the connection to remove
	 */
	@Override
	public void removeConnection(AbstractServerConnection conn)
	{
		// Remove the connection from the gateway entry it was created from
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				// The search stops at the first entry that held the connection.
				if (iterator.next().getValue().remove(conn))
					return;
			}
		}
	}
	
	/**
	 * Destroys the server
	 */
	@Override
	public void destroy()
	{
		// The base class is destroyed first. Then every gateway entry is destroyed, and the map is
		// cleared so no entry is reused.
		super.destroy();
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext())
				iterator.next().getValue().destroy();
		
			gateways.clear();
		}
	}

	/**
	 * Checks if all the properties needed for this Server are set correct.
	 * There must at least be the following properties (or their appropriate aliases) set:
	 * jco.server.type, jco.server.progid and the gateway or message server properties
	 * @throws JCoException if there are any properties missing or invalid.
	 */
	@Override
	protected void checkProperties(Properties serverProperties)
	throws JCoException
	{
		super.checkProperties(serverProperties);
		
		String value = serverProperties.getProperty("jco.server.type");
		if("B".equals(value))
			checkLBProperties(serverProperties, value);
		else if("R".equals(value))
			checkSingleGatewayProperties(serverProperties);
		else {
			throw new JCoException(101, "Wrong server type: " + value);
		}
		
		value = serverProperties.getProperty("jco.server.progid");
		// A progid consisting only of whitespace is rejected like an empty one.
		if(value == null || value.trim().length() == 0) {
			throw new JCoException(101,
				"jco.server.progid"	+ " is " + (value == null ? "<null>" : "<empty>"));
		}
		
		value = serverProperties.getProperty("jco.server.max_startup_delay");
		if(value != null) {
			try {
				int maxDelay = Integer.parseInt(value);
				// A negative value is thrown as a NumberFormatException so it is reported with the
				// same message as an unparsable one.
				if(maxDelay < 0)
					throw new NumberFormatException("Negative maximum startup delay is not allowed");
			}
			catch (NumberFormatException nfe) {
				throw new JCoException(101,
					"Maximum startup delay (" + "jco.server.max_startup_delay"
					+ ") is not a number [" + value + ']');
			}
		}
		
		value = serverProperties.getProperty("jco.server.snc_mode");
		if("1".equals(value)) {
			value = serverProperties.getProperty("jco.server.snc_qop");
			if(value != null) {
				int qop = 0;
				try {
					qop = Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					throw new JCoException(101,
						"jco.server.snc_qop"
						+ " is not a number [" + value + "]");
				}
				
				// snc_qop is only validated when snc_mode is "1". An absent snc_qop is accepted.
				if((qop < 1) || (qop > 9)) {
					throw new JCoException(101,
						"jco.server.snc_qop"
						+ " = " + qop + " is not in the valid range [1..9]");
				}
			}
		}
	}

	/**
	 * Checks if the message server properties needed for a broadcast server are set correct:
	 * jco.server.mshost and either jco.server.msserv or jco.server.system_id.
	 * @throws JCoException if there are any properties missing or invalid.
	 */
	private static void checkLBProperties(Properties serverProperties, String gwhost_value)
	throws JCoException
	{
		String mshost_value = serverProperties.getProperty("jco.server.mshost");
		if(mshost_value ==null || mshost_value.trim().length() == 0) {
			throw new JCoException(101,
				"jco.server.gwhost"
				+ " is " + (gwhost_value == null ? "<null>" : "<empty>")
				+ " and "
				+ "jco.server.mshost"
				+ " is " + (mshost_value == null ? "<null>" : "<empty>"));
		}
		String value = serverProperties.getProperty("jco.server.msserv");
		// When a message server service is given, system_id is not examined further.
		if (value == null || value.trim().length() == 0) {
			String sysid = serverProperties.getProperty("jco.server.system_id");
			if(sysid ==null || sysid.trim().length() == 0) {
				throw new JCoException(101,
					"jco.server.msserv"
					+ " is " + (value == null ? "<null>" : "<empty>")
					+ " and "
					+ "jco.server.system_id"
					+ " is " + (sysid == null ? "<null>" : "<empty>"));
			}
		}
		
		value = serverProperties.getProperty("jco.server.update_interval");
		if(value != null) {
			try {
				long interval = Long.parseLong(value);
				// Zero or negative intervals are removed, so the default 300000 ms applies.
				if(interval <= 0) {
					serverProperties.remove("jco.server.update_interval");
					if (Trace.isOn(2)) {
						Trace.fireTrace(2,
								new StringBuilder(100)
								.append("[JCoAPI] Provided ").append("jco.server.update_interval").append(' ').append(value)
								.append(" is negative; default value is used instead").toString());
					}
				}
			}
			catch (NumberFormatException nfe)
			{	// Remove the invalid property so that the default interval is used
				// Removing the property makes updateLBGateways fall back to the default interval
				// instead of failing to parse it.
				serverProperties.remove("jco.server.update_interval");
				if (Trace.isOn(2)) {
					Trace.fireTrace(2,
							new StringBuilder(100)
							.append("[JCoAPI] Provided ").append("jco.server.update_interval").append(' ').append(value)
							.append(" is not a number; default value is used instead").toString(),
								nfe);
				}
			}
		}
	}
	
	/**
	 * Checks if the gateway properties needed for a registered server are set correct:
	 * jco.server.gwhost and jco.server.gwserv
	 * @throws JCoException if there are any properties missing or invalid.
	 */
	private static void checkSingleGatewayProperties(Properties serverProperties)
	throws JCoException
	{
		String value = serverProperties.getProperty("jco.server.gwserv");
		if(value == null || value.trim().length() == 0) {
			throw new JCoException(101,
				"jco.server.gwserv"	+ " is " + (value == null ? "<null>" : "<empty>"));
		}
		
		value = serverProperties.getProperty("jco.server.gwhost");
		if(value ==null || value.trim().length() == 0) {
			throw new JCoException(101,
				"jco.server.gwhost"	+ " is " + (value == null ? "<null>" : "<empty>"));
		}
	}

	/**
	 * Checks if the connection count is correct.
	 * @param error StringBuilder for storage of log events
	 * @return the overall connection count or 0
	 */
	@Override
	protected int checkConnectionCount(StringBuilder error)
	{	
		int connectionCount = 0;
		// No entry after initialization means no gateway could be reached, so it is reported as an
		// error.
		if (gateways.isEmpty()) {	// Gateway list updated during creation of server
			if (error.length() > 0)
				error.append(", ");

			// Build descriptive error message
			error.append("no successful connection to any gateway could be established");
		}
		else {
			connectionCount = getConnectionCount();
			// The range 1..100 applies to the count per gateway, not to the sum over all gateways.
			if(connectionCount < 1 || connectionCount > 100) {
				if (error.length() > 0)
					error.append(", ");

				// Build descriptive error message
				error.append("connection count [").append(connectionCount)
					.append("] is invalid (allowed range is [1..100])");
			}
		}

		return connectionCount;
	}
	
	/**
	 * Sets the number of connections (for each gateway) that will be started using the given properties.
	 * If connections are currently opened, then only additional connections are opened
	 * (the old ones will remain opened). If too many connections has been opened,
	 * then the redundant connections will be closed when they finish their work.
	 * @param count the documented number of started threads for this server
	 */
	@Override
	public void setConnectionCount(int count)
	{
		super.setConnectionCount(count);
		
		// Set connection count for all gateways
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext())
				iterator.next().getValue().setConnectionCount(count);
		}
	}
	
	/**
	 * This method adjusts the actual amount of connected gateway connections.
	 * If less connections are opened than it was documented by setting the connection_count property,
	 * then adjustConnectionCount() establishes as much connections as needed for re-synchronizing
	 * actual connected threads with the desired connection count.
	 *
	 * @throws	JCoException	if a broken connection has occurred
	 */
	void adjustConnectionCount()
	throws JCoException
	{
		// If we're in the progress of being stopped, then we do the stopping-stuff 
		// and we skip the remaining checks
		if (getState() == JCoServerState.STOPPING)
		{
			// A stopping server only completes the stop and skips gateway and worker adjustment.
			releaseAndSetToStopped();
			return;
		}

		// Broadcast servers refresh their gateway list first, which is subject to the update
		// interval.
		if (server_type == 'B') {
			updateLBGateways();
		}

		boolean gatewayBroken = false;
		boolean gatewaysIsEmpty;
		synchronized (gateways) {
			// Try to sync number of connected threads with number of desired threads for all gateways
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, GatewayEntry> eEntry = iterator.next();
				GatewayEntry entry = eEntry.getValue();
				// Adjust connection count that was set for the gateway
				entry.adjustConnectionCount();
				// Check if a logical gateway can be removed from the list of gateways
				if (entry.canBeRemoved()) {
					// iterator.remove is the only way to drop entries while iterating without a
					// ConcurrentModificationException.
					iterator.remove();
				}
				else if (!gatewayBroken && entry.isBroken()) {
					gatewayBroken = true;
				}
			}
			
			gatewaysIsEmpty = gateways.isEmpty();
		}

		JCoServerState currentState = getState();
		if(currentState != JCoServerState.STOPPING && currentState != JCoServerState.STOPPED) {
			if(!gatewayBroken) {
				// A broadcast server only becomes ALIVE when no unallowed gateway is waiting for a
				// retry. Otherwise it keeps the state read above.
				if(server_type == 'B') {
					synchronized (unallowedGateways) {
						if (unallowedGateways.isEmpty())
							currentState = JCoServerState.ALIVE;
					}
				}
				else
					currentState = JCoServerState.ALIVE;
			}
			else if(server_type == 'B') {
				// A broadcast server with broken gateways is DEAD only when none is left, and
				// HA_BROKEN otherwise.
				currentState = getBrokenState(gatewaysIsEmpty);
			}
			else {
				currentState = JCoServerState.DEAD;
			}

			// getState() still returns the previous state here, because the new one is applied
			// only below.
			if(Trace.isOn(2) && currentState == JCoServerState.ALIVE) {			
				if(getState() == JCoServerState.DEAD)
					Trace.fireTrace(2, "[JCoAPI] Server is up and running after more than one failed startup attempt");
				else if(getState() == JCoServerState.HA_BROKEN)
				{
					Trace.fireTrace(2,
						"[JCoAPI] Server is up and running after more than one failed startup attempt or a failed RFC gateway registration");
				}
			}

			// The state is rechecked under stateMutex, because stopping may have begun since the
			// check above.
			setNonStoppingState(currentState);
		}
		
		adjustWorkers();
	}
	
	/**
	 * Initializes the server (the minimum number of connections to this server)
	 */
	@Override
	protected void initializeServer()
	{
		if (server_type == 'R')
		{
			synchronized (gateways) {
				// A registered server uses exactly one entry under the key "". It is created only
				// once, so later updates keep the existing entry and its connections.
				if (!gateways.containsKey("")) {
					GatewayEntry entryToAdd = new GatewayEntry(this);
					entryToAdd.setConnectionCount(getConnectionCount());
					gateways.put("", entryToAdd);
				}
			}
		}
		else if (server_type == 'B') {
			updateLBGateways();
		}
		else {
			Trace.fireTraceCritical("[JCoAPI] Invalid server type: '" + server_type + '\'', true);
		}
	}
	
	/**
	 * Searches for the reachable RFC gateways which are currently using the provided
	 * system ID and sets the corresponding gateway information for this server and its pooled connections.
	 */
	private void updateLBGateways()
	{
		long currentTime = System.currentTimeMillis();
		// Gateway discovery is rate limited. For example, with the last check at 1,000,000 ms and
		// the default 300000 ms interval, nothing happens before 1,300,000 ms.
		// timeLastCheckGateways starts at 0, so the first call always queries.
		if(currentTime < timeLastCheckGateways + Long.parseLong(
			properties.getProperty("jco.server.update_interval", DEFAULT_MESSAGE_SERVER_INTERVAL))) {
			if(Trace.isOn(64))
				Trace.fireTrace(64,
					new StringBuilder(78)
						.append("[JCoAPI] Time interval for updating RFC gateways of system ").append(messageServerSID)
						.append(" is not over yet").toString());
			return;
		}
		
		// Current instance identifiers of all reachable connectable application servers
		HashSet<String> currentASHosts = new HashSet<String>(10);

		// Update and get application server list of the given message server or logon group.
		String logonGroup = properties.getProperty("jco.server.group", null);

		List<JCoApplicationServer> appServers;
		try {
			if(logonGroup == null) {
				if(Trace.isOn(4))
					Trace.fireTrace(4,
						new StringBuilder(80)
							.append("[JCoAPI] Updating RFC gateways for HA setup to system ").append(messageServerSID)
							.append(" without logon group").toString());

				// The refresh and the read happen under one lock, so the list matches that refresh
				// and updateRunning cannot swap the instance in between.
				synchronized (messageServerMutex) {
					// Rescan for application servers that were not available before
					messageServer.refresh();
					appServers = messageServer.getApplicationServers();
				}
			}
			else
			{	if(Trace.isOn(4))
					Trace.fireTrace(4,
						new StringBuilder(100)
							.append("[JCoAPI] Updating RFC gateways for HA setup to system ").append(messageServerSID)
							.append(" with logon group \"").append(logonGroup).append('"').toString());

				synchronized (messageServerMutex) {
					appServers = messageServer.getApplicationServerForLgGroup(logonGroup);
				}
			}

			Iterator<JCoApplicationServer> iterator = appServers.iterator();
			while (iterator.hasNext())
			{
				DefaultApplicationServer appServer = (DefaultApplicationServer) iterator.next();
				// Servers without a host or instance number, or without an SNC name while SNC is
				// on, are skipped. They are also left out of currentASHosts, so an existing
				// gateway for them is wound down below.
				if(appServer.getTargetHost() == null || appServer.getInstanceNumber() == null
						|| (useSnc && (appServer.getSncName() == null)))
				{
					if(Trace.isOn(2))
					{	Trace.fireTrace(2,
							new StringBuilder(300)
									.append("[JCoAPI] Message server did not provide ")
									.append(appServer.getTargetHost() == null ? "a target host"
										: (appServer.getInstanceNumber() == null ? "a service port" : "an SNC name"))
									.append(" for ").append(appServer).toString());
					}
					continue;
				}
				
				String instanceIdentifier = appServer.getInstanceIdentifier();
				// The identifier is recorded before the gateway checks, so already known and
				// currently unallowed gateways still count as present and are not wound down.
				currentASHosts.add(instanceIdentifier);
				
				synchronized (gateways) {
					if (!gateways.containsKey(instanceIdentifier))
					{	synchronized (unallowedGateways) {
							if (!unallowedGateways.containsKey(instanceIdentifier)) {
								// New and reachable RFC gateway
								if (Trace.isOn(4)) {
									Trace.fireTrace(4,
											new StringBuilder(instanceIdentifier.length() + 55)
											.append("[JCoAPI] Added RFC gateway ").append(instanceIdentifier)
											.append(" for HA server registrations").toString());
								}
								
								// Create an entry for the gateway
								addGatewayEntry(appServer);
							}
							else if (unallowedGateways.get(instanceIdentifier).longValue() + Long.parseLong(
										properties.getProperty("jco.server.check_unallowed_interval", DEFAULT_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL)) <= currentTime) {
								// Previously unreachable RFC gateway
								if (Trace.isOn(4)) {
									Trace.fireTrace(4,
											new StringBuilder(instanceIdentifier.length() + 75)
											.append("[JCoAPI] Re-Added failed RFC gateway ").append(instanceIdentifier)
											.append(" for HA server registrations again").toString());
								}
								
								// Create an entry for the gateway
								addGatewayEntry(appServer);
								unallowedGateways.remove(instanceIdentifier);
							}
						}
					}
				}
			}
			
			
			// Check if a previously found gateway is not pointed to the same instance anymore
			synchronized (gateways) {
				Iterator<Map.Entry<String, GatewayEntry>> iterator1 = gateways.entrySet().iterator();
				while (iterator1.hasNext())
				{
					Map.Entry<String, GatewayEntry> entry = iterator1.next();
					String instanceIdentifier = entry.getKey();
					if (!currentASHosts.contains(instanceIdentifier)) {
						// Former RFC gateway does not belong to this HA setup anymore
						if (Trace.isOn(4)) {
							Trace.fireTrace(4,
									new StringBuilder(instanceIdentifier.length() + 60)
									.append("[JCoAPI] Removed RFC gateway ").append(instanceIdentifier)
									.append(" from HA server registrations").toString());
						}
						// The entry is not removed here. With a count of 0 its connections can
						// wind down, and adjustConnectionCount removes it once canBeRemoved
						// reports true.
						entry.getValue().setConnectionCount(0);
					}
				}
			}
			// Unallowed gateways that the message server no longer lists are forgotten, so they no
			// longer keep a broadcast server from becoming ALIVE.
			synchronized (unallowedGateways) {
				Iterator<Map.Entry<String, Long>> iterator1 = unallowedGateways.entrySet().iterator();
				while(iterator1.hasNext()) {
					Map.Entry<String, Long> entry = iterator1.next();
					if(!currentASHosts.contains(entry.getKey()))
						iterator1.remove();
				}
			}
		}
		catch (MessageServerQueryException msqe)
		{
			if (Trace.isOn(2))
				Trace.fireTrace(2, "[JCoAPI] Message server query data could not be refreshed", msqe);
		}
		finally {
			// The timestamp is also set when the query fails, so a failing message server is
			// retried only after the full interval.
			timeLastCheckGateways = currentTime;
		}
	}
	
	/**
	 * Adds a new gateway definition to the list of gateways that support the service provided by
	 * this server instance.
	 * @param appServer the application server that is supposed to be added as new gateway
	 */
	private void addGatewayEntry(DefaultApplicationServer appServer) {
		// Create an entry for the gateway
		GatewayEntry entryToAdd = new GatewayEntry(this,
				appServer.getTargetHost(), useSnc ? appServer.getGatewaySncServicePort() : appServer.getGatewayServicePort());
		entryToAdd.setConnectionCount(getConnectionCount());
		synchronized (gateways) {
			gateways.put(appServer.getInstanceIdentifier(), entryToAdd);
		}
	}

	/**
	 * Removes the provided connection from the active gateways. If it is the last
	 * active gateway the server state switches to {@link JCoServerState#DEAD}.
	 * @param conn the connection to forget
	 */
	protected void deleteGateway(AbstractServerConnection conn) {
		// The key joins partner host and system number with '|'. An entry is only removed when
		// this equals the key that addGatewayEntry stored via getInstanceIdentifier.
		String instanceIdentifier = new StringBuilder(conn.attributes.getPartnerHost()).append('|').append(conn.attributes.getSystemNumber()).toString();
		boolean gatewaysIsEmpty;
		synchronized (gateways) {
			GatewayEntry gatewayEntry = gateways.remove(instanceIdentifier);
			gatewaysIsEmpty = gateways.isEmpty();

			if (gatewayEntry != null) {
				if (Trace.isOn(4)) {
					Trace.fireTrace(4,
							new StringBuilder(instanceIdentifier.length() + 65)
							.append("[JCoAPI] Removed failed RFC gateway ").append(instanceIdentifier)
							.append(" from HA server registrations").toString());
				}
	
				gatewayEntry.destroy();
			}
			synchronized (unallowedGateways) {
				// The time is recorded even when no entry was found, and it starts the wait before
				// updateLBGateways re-adds the gateway.
				unallowedGateways.put(instanceIdentifier, System.currentTimeMillis());
			}
		}
		// The state uses the emptiness captured inside the lock, not a later reading.
		setNonStoppingState(getBrokenState(gatewaysIsEmpty));
	}
	
	/**
	 * Tells the state that is to be assumed when a broken connection has
	 * been encountered.
	 * @param gatewaysIsEmpty true if no gateway is left
	 * @return the state that is to be assumed
	 */
	private JCoServerState getBrokenState(boolean gatewaysIsEmpty) {
		JCoServerState currentState = gatewaysIsEmpty ? JCoServerState.DEAD : JCoServerState.HA_BROKEN;
		if(Trace.isOn(2) && currentState == JCoServerState.HA_BROKEN && getState() == JCoServerState.DEAD)
		{
			Trace.fireTrace(2,
					"[JCoAPI] Server is partially up and running but not all RFC gateways are reachable");
		}
		return currentState;
	}

	/**
	 * Changes the server state only if it is no terminating state, i.e. if the
	 * server is not already in the process of being stopped.
	 * @param newState the new state
	 */
	private void setNonStoppingState(JCoServerState newState) {
		synchronized (stateMutex) {
			if (getState() != JCoServerState.STOPPING && getState() != JCoServerState.STOPPED)
				setState(newState);
		}
	}
	
	/**
	 * Returns the number of opened connections to the gateway(s).
	 */
	@Override
	public int getNumServerConnections()
	throws JCoException
	{
		int numConnections = 0;
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				try {
					// An RfcException from any gateway aborts the count and is rethrown as a
					// JCoException with the same group code, key and message.
					numConnections += RfcTypeRegisterCpic.getNumServerConnections(iterator.next().getValue().getRegisterInfo());
				}
				catch (RfcException re) {
					throw new JCoException(re.getErrorGroup(), re.getKey(), re.getMessage());
				}
			}
		}
		
		return numConnections;
	}

	/**
	 * Enumerates all connections this server currently manages and adds their monitoring data
	 * to the given list.
	 */
	@Override
	public void getMonitoredData(List<MonitoredConnectionData> monitoredData)
	{
		ArrayList<CPICServerConnection> conns;
		
		// create copy to not block gateways for a longer time than necessary
		synchronized (gateways) {
			// The initial capacity is an estimate, for example 3 gateways with 5 connections each
			// gives 15. The copy lets getMonitoredData be called outside the gateways lock.
			conns = new ArrayList<CPICServerConnection>(gateways.size() * getConnectionCount());
			
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext())
				conns.addAll(iterator.next().getValue().getConnectionsCopy());
		}
		
		Iterator<CPICServerConnection> iterator = conns.iterator();
		while (iterator.hasNext()) {
			CPICServerConnection conn = iterator.next();
			monitoredData.add(conn.getMonitoredData());
		}
	}


	// *****************************************************************************************
	// ****  Methods for worker creation and adjustment                                      ****
	// *****************************************************************************************
	
	/**
	 * Creates a new worker for this server.
	 */
	@Override
	protected AbstractServerWorker createServerWorkerInstance()
	{
		return new CPICServerWorker(this);
	}

	/**
	 * Sets the throughput object onto all gateways.
	 */
	@Override
	public void setThroughput(JCoThroughput aThroughput)
	{
		super.setThroughput(aThroughput);
		
		// Set throughput for all gateways
		synchronized (gateways) {
			Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator();
			while (iterator.hasNext())
				iterator.next().getValue().setThroughput(throughput);
		}
	}

	/**
	 * Handles a broken connection. A registered server is stopped unless it is
	 * already stopping or stopped. For a broadcast server the gateway affected by the
	 * broken connection is removed from the list of known gateways.
	 * @param conn The connection that was found broken
	 */
	@Override
	public void handleBrokenConnection(AbstractServerConnection conn)
	{
		if (server_type == 'R') {
			// The state check and stop run under the request queue lock, so concurrent broken
			// connections stop the server only once.
			synchronized(getRequestQueue()) {
				if (getState() != JCoServerState.STOPPING && getState() != JCoServerState.STOPPED)
					stop();
			}
		}
		else {
			deleteGateway(conn);
		}
	}
	
	/**
	 * Not used for CPIC servers.
	 */
	@Override
	public void setSSLServerContext(SSLContext sslServerContext) {
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getGatewayHost()
	{
		return properties.getProperty("jco.server.gwhost");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getGatewayService()
	{
		return properties.getProperty("jco.server.gwserv");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getMessageServerHost()
	{
		return properties.getProperty("jco.server.mshost");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getMessageServerService()
	{
		return properties.getProperty("jco.server.msserv");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getSystemId()
	{
		return properties.getProperty("jco.server.system_id");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getGroup()
	{
		return properties.getProperty("jco.server.group");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getUpdateInterval()
	{
		return properties.getProperty("jco.server.update_interval");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getMySncName()
	{
		return properties.getProperty("jco.server.snc_myname");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getProgramID()
	{
		return properties.getProperty("jco.server.progid");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getSAPRouterString()	{
		return properties.getProperty("jco.server.saprouter");
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public final String getSncLibrary()
	{
		return properties.getProperty("jco.server.snc_lib");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean getSncMode()
	{
		return useSnc;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getSncQOP()
	{
		// -1 is returned when no QOP is configured.
		return Integer.parseInt(properties.getProperty("jco.server.snc_qop",  "-1"));
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public int getWebSocketPort() {
		return -1;
	}

	/**
	 * Returns the maximum connecting delay for gateway connections or SAP system outage
	 * @return max delay value
	 */
	final int getMaxStartupDelay()
	{
		return maxStartupDelay;
	}

	/**
	 * Assures that a value is set for the maximum startup delay by taking
	 * the middleware's value if none has been configured.
	 */
	final void updateMaxStartupDelay()
	{
		// -255 marks an unset or unparsable value.
		if(maxStartupDelay == -255)
			maxStartupDelay = Middleware.getMaxStartupDelay();
	}
}
