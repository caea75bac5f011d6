/*
 * Combines several server managers behind one interface and guards their list by synchronizing on
 * it. Lookups ask the managers in list order and return the first non-null answer, while the
 * monitoring methods collect from all of them. getServer first works out the server type from the
 * properties and writes it back. It then tries the externally added managers, and otherwise
 * creates the default manager for that type on first need before asking again.
 * addManagerToMonitorAndReplace lets a caller add a manager and drop existing managers of given
 * classes.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class GenericServerManager implements IFactoryServerManager
{
	/**
	 * Set once any manager has been added from outside. Until then getServer skips its first
	 * lookup and goes directly to the default manager for the type.
	 */
	private boolean addedExternalManager = false;
	private final List<IServerManager> serverManagers = new ArrayList<>(2);

	@Override
	@SafeVarargs
	public final void addManagerToMonitorAndReplace(IServerManager managerToAdd, Class<? extends IServerManager>... replaceManagers)
	{
		// An existing manager is removed when its class is one of the given classes or a subclass
		// of one. The new manager is then appended at the end, so managers already in the list are
		// still asked first. With null varargs nothing is removed.
		synchronized (serverManagers) {
			if (replaceManagers != null) {
				Iterator<IServerManager> iter = serverManagers.iterator();
				while (iter.hasNext()) {
					IServerManager manager = iter.next();
					for (Class<? extends IServerManager> replaceManager : replaceManagers) {
						if (replaceManager.isAssignableFrom(manager.getClass())) {
							iter.remove();
							break;
						}
					}
				}
			}
			serverManagers.add(managerToAdd);
			addedExternalManager = true;
		}
	}

	@Override
	public ServerInternal getServerForType(Properties serverConfig, boolean start, String serverType) throws JCoException {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				ServerInternal server = sm.getServerForType(serverConfig, start, serverType);
				if (server != null) {
					return server;
				}
			}
			return null;
		}
	}

	@Override
	public void addServer(ServerInternal server) {
		synchronized (serverManagers) {
			for (IServerManager manager : serverManagers) {
				// Managers that extend AbstractServerManager are skipped unless they are a
				// CPICServerManager, or a WebSocketServerManager and the server type is 'W'.
				// Managers outside that hierarchy always receive the server. For example, an 'R'
				// server reaches a CPICServerManager but not a WebSocketServerManager.
				if (manager instanceof AbstractServerManager
					&& !(manager instanceof WebSocketServerManager && server.getServerType() == 'W')
					&& !(manager instanceof CPICServerManager)) {
					continue;
				}
				manager.addServer(server);
			}
		}
	}

	@Override
	public void releaseServer(ServerInternal server) {
		synchronized (serverManagers) {
			for (IServerManager manager : serverManagers) {
				// Applies the same filter as addServer, so a release reaches the same kinds of
				// managers that were notified when the server was added.
				if (manager instanceof AbstractServerManager
					&& !(manager instanceof WebSocketServerManager && server.getServerType() == 'W')
					&& !(manager instanceof CPICServerManager)) {
					continue;
				}
				manager.releaseServer(server);
			}
		}
	}

	@Override
	public final ServerInternal getServer(Properties serverProperties, boolean start) throws JCoException
	{
		String serverType = determineServerType(serverProperties);
		if (addedExternalManager) {
			ServerInternal server = getServerForType(serverProperties, start, serverType);
			if (server != null) {
				return server;
			}
		}
		// Fallback:
		// Use the default server manager for the server type if not yet in the list of server managers 
		if ("W".equals(serverType)) {
			// A null type from null properties falls to the CPIC manager, because equals is called
			// on the literal.
			checkForTypeAndAdd(WebSocketServerManager.class);
		} else {
			checkForTypeAndAdd(CPICServerManager.class);
		}
		ServerInternal server = getServerForType(serverProperties, start, serverType);
		if (server != null) {
			return server;
		} else {
			// Reached when no manager, including the default one just ensured, returns a server.
			// The message names the group key computed from the properties.
			throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE",
					"Server group does not exist [key = " + IServerManager.computeGroupKey(serverProperties) + ']');
		}
	}

	/**
	 * Retrieve the server type from the given server properties. Put back the server type into the properties, in 
	 * case it was not set yet.
	 * 
	 * @param serverProperties The server properties
	 * @return The server type or null if server properties are null
	 */
	protected static String determineServerType(Properties serverProperties) {
		if (serverProperties == null) {
			return null;
		}
		// A non-blank explicit type wins. Otherwise a websocket port gives "W", a gateway host
		// gives "R", and neither gives "B". For example, properties with only jco.server.gwhost
		// set yield "R", which is also stored as jco.server.type so later calls read it directly.
		String serverType = serverProperties.getProperty("jco.server.type");
		if (serverType != null && serverType.trim().length() > 0) {
			return serverType;
		}
		String wsport = serverProperties.getProperty("jco.server.wsport");
		if (wsport != null && wsport.trim().length() > 0) {
			serverType = "W";
		} else {
			String gwHost = serverProperties.getProperty("jco.server.gwhost");
			if (gwHost != null && gwHost.trim().length() != 0) {
				serverType = "R";
			} else {
				serverType = "B";
			}
		}
		serverProperties.setProperty("jco.server.type", serverType);
		return serverType;
	}

	private void checkForTypeAndAdd(Class<? extends IServerManager> manager) throws JCoException {
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				// Only an exact class match counts, so a subclass of the default manager added
				// from outside does not stop a default instance from being created.
				if (sm.getClass() == manager) {
					return;
				}
			}
			try {
				// Created reflectively through its no-argument constructor; a creation failure is
				// reported as a JCoException with group 136 and the cause attached.
				serverManagers.add(manager.newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException ex) {
				throw new JCoException(136, "server manager cannot be created", ex);
			}
		}
	}

	@Override
	public final boolean isAvailable(String serverGroupKey)
	{
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				if (sm.isAvailable(serverGroupKey)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void getMonitoredData(List<MonitoredConnectionData> monitoredData)
	{
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				sm.getMonitoredData(monitoredData);
			}
		}
	}

	@Override
	public final List<String> getServerIDs(TenantContext tenantContext)
	{
		List<String> ids = new ArrayList<String>();
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				// IDs from all managers are concatenated in list order, and duplicates are kept.
				ids.addAll(sm.getServerIDs(tenantContext));
			}
		}
		return ids;
	}

	@Override
	public final JCoServerMonitor getServerMonitor(TenantContext tenantContext, String serverID)
	{
		synchronized (serverManagers) {
			for (IServerManager sm : serverManagers) {
				JCoServerMonitor monitor = sm.getServerMonitor(tenantContext, serverID);
				if (monitor != null) {
					return monitor;
				}
			}
		}
		// Thrown after the lock is released when no manager returns a monitor for the ID.
		throw new JCoRuntimeException(131,
												  "JCO_ERROR_ILLEGAL_ARGUMENT",
												  "JCoServer with ID " + serverID + " is not available");
	}

	@Override
	public int getNumServerConnections(Properties props) throws JCoException {
		String type = determineServerType(props);
		switch (type) {
		case "R":
			// For registered servers the count is computed from the properties without a server
			// instance. RFC errors are mapped to a JCoException that carries the error group code
			// and the return-code name.
			RfcRegisterInfo registerInfo = new RfcRegisterInfo();
			registerInfo.setProperties(props);
			try {
				return RfcTypeRegisterCpic.getNumServerConnections(registerInfo);
			} catch (RfcException rex) {
				throw new JCoException(rex.getErrorGroup().getCode(), rex.getRc().name(), rex.getMessage());
			}
		case "B":
			try {
				return getServer(props, false).getNumServerConnections();
			} catch (JCoRuntimeException jre) {
				// If no server can be obtained for type "B", the runtime failure becomes a checked
				// exception, because the count is not known before the server starts.
				throw new JCoException(101, "Number of connections in an HA setup cannot be determined prior to server start");
			}
		case "W":
			try {
				return getServer(props, false).getNumServerConnections();
			} catch (JCoRuntimeException jre) {
				return 0; // If server instance can't be created, connections count must be 0
			}
		default:
			// Any other explicit type goes through getServer, and its runtime exceptions propagate
			// unchanged.
			return getServer(props, false).getNumServerConnections();
		}
	}
}
