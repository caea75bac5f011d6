/*
 * Sends server lookup, registration and monitoring calls across an ordered list of server
 * managers. getServer first asks the externally added managers. If none yields a server, it lazily
 * appends the built-in manager for the server type, WebSocket for "W" and CPIC for all others, and
 * searches the list again. addServer and releaseServer forward only to managers that pass a type
 * filter. The monitoring queries either combine results from every manager or return the first
 * hit.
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
   * Becomes true once any manager is added through addManagerToMonitorAndReplace and is never
   * reset. It lets getServer skip the first lookup when only built-in managers are present.
   */
  private boolean addedExternalManager = false;
  /**
   * Order matters, because lookups return the first manager's non-null answer.
   */
  private final List<IServerManager> serverManagers = new ArrayList<>(2);

  /**
   * Drops every listed manager whose class is a replaced class or a subclass of one, then appends
   * the new manager. A null array removes nothing. Example: with [CPICServerManager] and
   * CPICServerManager.class as the replaced class, the list becomes just the new manager.
   */
  @Override
  @SafeVarargs
  public final void addManagerToMonitorAndReplace(IServerManager managerToAdd, Class<? extends IServerManager>... replaceManagers)
  {
    if (replaceManagers != null)
    {
      for (Iterator<IServerManager> iter = serverManagers.iterator(); iter.hasNext();)
      {
        IServerManager manager = iter.next();
        for (Class<? extends IServerManager> replaceManager : replaceManagers)
        {
          if (replaceManager.isAssignableFrom(manager.getClass()))
          {
            iter.remove();
            break;
          }
        }
      }
    }
    serverManagers.add(managerToAdd);
    addedExternalManager = true;
  }
  
  @Override
  public ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException
  {
    for (IServerManager sm : serverManagers)
    {
      ServerInternal s = sm.getServerForType(serverConfig, create, serverType);
      if (s != null)
      {
        return s;
      }
    }
    return null;
  }
  
  @Override
  public void addServer(ServerInternal server)
  {
    for (IServerManager manager : serverManagers)
    {
      // Managers outside AbstractServerManager always receive the server. A WebSocketServerManager
      // receives only type 'W', and a CPICServerManager receives every type. Other
      // AbstractServerManager subclasses are skipped.
      if (!(manager instanceof AbstractServerManager) || 
          (manager instanceof WebSocketServerManager && server.getServerType() == 'W') ||  
          manager instanceof CPICServerManager)
      {
        manager.addServer(server);
      }
    }
  }
  
  @Override
  public void releaseServer(ServerInternal server)
  {
    for (IServerManager manager : serverManagers)
    { 
      // Uses the same filter as addServer, so the managers that registered a server are the ones
      // that release it.
      if (!(manager instanceof AbstractServerManager) ||
          (manager instanceof WebSocketServerManager && server.getServerType() == 'W') ||
          manager instanceof CPICServerManager)
      {
        manager.releaseServer(server);
      }
    }
  }

  @Override
  public final ServerInternal getServer(Properties serverProperties, boolean create) throws JCoException
  {
    // When jco.server.type is absent, determineServerType derives it and also writes it into the
    // given properties.
    String serverType = serverProperties.getProperty("jco.server.type");
    if (serverType == null)
    {
      serverType = determineServerType(serverProperties);
    }
    ServerInternal server;
    // The first lookup runs only when external managers exist. Its result is assigned inside the
    // condition.
    if (addedExternalManager && (server = getServerForType(serverProperties, create, serverType)) != null)
    {
      return server;
    }
    // The built-in manager is added only if one of exactly that class is missing. The following
    // search covers the whole list, so external managers are asked again.
    if ("W".equals(serverType))
    {
      checkForTypeAndAdd(WebSocketServerManager.class);
    }
    else
    {
      checkForTypeAndAdd(CPICServerManager.class);
    }
    ServerInternal typeServer;
    if ((typeServer = getServerForType(serverProperties, create, serverType)) != null)
    {
      return typeServer;
    }
    // Reached when no manager returns a server, for example when create is false and no matching
    // group exists. The message carries the group key built from the properties.
    throw new JCoRuntimeException(106,
      "JCO_ERROR_RESOURCE", "Server group does not exist [key = " + IServerManager.computeGroupKey(serverProperties) + ']');
  }

  // determine the type of the server based on the provided properties and store it as jco.server.type:
  // "W" if a websocket port is set, "R" if a gateway host is set, "B" otherwise
  protected static String determineServerType(Properties serverProperties) throws JCoException
  {
    // Null properties yield a null type. A non-blank wsport takes precedence over gwhost. Example:
    // wsport " 3300 " gives "W"; a blank wsport with gwhost "host" gives "R"; neither gives "B".
    String serverType = null;
    if (serverProperties == null)
    {
      return serverType;
    }
    String wsport = serverProperties.getProperty("jco.server.wsport");
    if (wsport != null && wsport.trim().length() > 0)
    {
      serverType = "W";
      serverProperties.setProperty("jco.server.type", serverType);
      return serverType;
    }
    String gwHost = serverProperties.getProperty("jco.server.gwhost");
    if (gwHost == null || gwHost.trim().length() == 0)
    {
      serverType = "B";
    }
    else
    {
      serverType = "R";
    }
    serverProperties.setProperty("jco.server.type", serverType);
    return serverType;
  }
  
  /**
   * The match is on the exact class, so an instance of a subclass does not count and another
   * instance is added. newInstance needs an accessible no-argument constructor, and reflective
   * failures become JCoException 136.
   */
  private void checkForTypeAndAdd(Class<? extends IServerManager> manager) throws JCoException
  {
    for (IServerManager sm : serverManagers)
    {
      if (sm.getClass() == manager)
      {
        return;
      }
    }
    try
    {
      serverManagers.add(manager.newInstance());
    }
    catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException ex)
    {
      throw new JCoException(136, "server manager cannot be created", ex);
    }
  }
  
  @Override
  public final boolean isAvailable(String serverKey)
  {
    for (IServerManager sm : serverManagers)
    {
      if (sm.isAvailable(serverKey))
      {
        return true;
      }
    }
    return false;    
  }

  @Override
  public void getMonitoredData(List<MonitoredConnectionData> monitoredData)
  {
    for (IServerManager sm : serverManagers)
    {
      sm.getMonitoredData(monitoredData);
    }
  }

  @Override
  public final List<String> getServerIDs(TenantContext context)
  {
    // IDs are joined in manager order, and duplicates are not removed.
    ArrayList<String> ids = new ArrayList<>();
    for (IServerManager sm : serverManagers)
    {
      ids.addAll(sm.getServerIDs(context));
    }
    return ids;
  }

  @Override
  public final JCoServerMonitor getServerMonitor(TenantContext context, String serverID)
  {
    for (IServerManager sm : serverManagers)
    {
      JCoServerMonitor monitor = sm.getServerMonitor(context, serverID);
      if (monitor != null)
      {
        return monitor;
      }
    }
    // No manager returned a monitor for this ID.
    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "JCoServer with ID " + serverID + " is not available");
  }

  @Override
  public int getNumServerConnections(Properties props) throws JCoException
  {
    // Recomputes the type from wsport and gwhost even when jco.server.type is already set, and
    // overwrites that property.
    String type = determineServerType(props);
    switch (type)
    {
      case "R":
        // For "R", the count comes from the register driver without any server object. A driver
        // error is rethrown with its group, key and message.
        RfcRegisterInfo registerInfo = new RfcRegisterInfo();
        registerInfo.setProperties(props);
        try
        {
          return RfcTypeRegisterCpic.getNumServerConnections(registerInfo);
        }
        catch (RfcException rex)
        {
          throw new JCoException(rex.getErrorGroup(), rex.getKey(), rex.getMessage());
        }
      case "B":
        try
        {
          // For "B", getServer is called with create false, and the runtime error for a missing
          // group becomes a checked exception 101.
          return getServer(props, false).getNumServerConnections();
        }
        catch (JCoRuntimeException jre)
        {
          throw new JCoException(101, "Number of connections in an HA setup cannot be determined prior to server start");
        }
      case "W":
        try
        {
          // For "W", a missing server counts as zero connections.
          return getServer(props, false).getNumServerConnections();
        }
        catch (JCoRuntimeException jre)
        {
          return 0;
        }
      default:
        return getServer(props, false).getNumServerConnections();
    }
  }
}
