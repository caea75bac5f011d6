/*
 * Contract for a component that finds or creates servers by type, tracks their registration, and
 * reports monitoring data. GenericServerManager combines several of them. computeGroupKey builds
 * the textual key that identifies a server group from its configuration.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.List;
import java.util.Properties;

public interface IServerManager {
  
  // for monitoring
  public void getMonitoredData(List<MonitoredConnectionData> monitoredData);
  
  public boolean isAvailable(String serverKey);

  public List<String> getServerIDs(TenantContext context);

  public JCoServerMonitor getServerMonitor(TenantContext context, String serverID);

  /**
   * A null result tells the caller to move on to the next manager.
   */
  public ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException;
  
  public void addServer(ServerInternal server);
  
  public void releaseServer(ServerInternal server);
  
  /**
   * Joins eight properties with '|' in a fixed order, and an absent property appears as "null".
   * Example: with only gwhost "h" and progid "p" set, the key is
   * "h|null|null|null|null|null|null|p".
   */
  static String computeGroupKey(Properties serverProperties)
  {
    // construct key
    return new StringBuilder(100)
        .append(serverProperties.getProperty("jco.server.gwhost")).append('|')
        .append(serverProperties.getProperty("jco.server.gwserv")).append('|')
        .append(serverProperties.getProperty("jco.server.mshost")).append('|')
        .append(serverProperties.getProperty("jco.server.msserv")).append('|')
        .append(serverProperties.getProperty("jco.server.system_id")).append('|')
        .append(serverProperties.getProperty("jco.server.wsport")).append('|')
        .append(serverProperties.getProperty("jco.server.group")).append('|')
        .append(serverProperties.getProperty("jco.server.progid")).toString();        
  }
}
