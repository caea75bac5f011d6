/*
 * Builds IDoc servers for the JCo runtime's server machinery: each createServer call returns a new
 * DefaultJCoIDocServer made from the given properties and server manager.
 */
package com.sap.conn.idoc.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.IServerManager;
import com.sap.conn.jco.rt.ServerFactory;

import java.util.Properties;

public class DefaultJCoIDocServerFactory implements ServerFactory {

    public DefaultJCoIDocServer createServer(Properties serverProperties, IServerManager serverManager) throws JCoException {
        return new DefaultJCoIDocServer(serverProperties, serverManager);
    }
}
