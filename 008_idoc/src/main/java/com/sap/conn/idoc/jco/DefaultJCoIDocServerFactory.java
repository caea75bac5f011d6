package com.sap.conn.idoc.jco;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.ServerFactory;

import java.util.Properties;

/**
 * Creates IDoc servers. Constructor failures, such as a bad property value, propagate as
 * JCoException.
 */
class DefaultJCoIDocServerFactory implements ServerFactory {

    public DefaultJCoIDocServer createServer(Properties serverProperties) throws JCoException {
        return new DefaultJCoIDocServer(serverProperties);
    }
}
