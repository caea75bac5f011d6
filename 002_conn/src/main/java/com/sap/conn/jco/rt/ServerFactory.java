package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * Creates the server instances of a server manager.
 */
public interface ServerFactory
{
    /**
     * @param serverProperties the configuration of the new server
     * @param serverManager the manager the new server registers with once it is started
     * @return the new server, never null
     */
    ServerInternal createServer(Properties serverProperties, IServerManager serverManager) throws JCoException;
}
