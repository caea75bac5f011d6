package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * The server manager a server factory works with. It finds or creates the server of a
 * configuration through the managers it holds.
 */
public interface IFactoryServerManager extends IServerManager
{
    /**
     * @param create whether a server that does not exist yet is created
     */
    ServerInternal getServer(Properties serverProperties, boolean create) throws JCoException;

    int getNumServerConnections(Properties serverProperties) throws JCoException;

    /**
     * Adds a manager, after removing the managers of the given classes or their subclasses.
     */
    void addManagerToMonitorAndReplace(IServerManager managerToAdd, Class<? extends IServerManager>... replaceManagers);
}
