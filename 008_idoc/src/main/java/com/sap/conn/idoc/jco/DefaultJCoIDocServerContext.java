/*
 * Wraps a JCoServerContext for IDoc handlers and records which inbound function is being called,
 * deriving a version character from that name.
 */
package com.sap.conn.idoc.jco;

import com.sap.conn.jco.server.JCoServerContext;

class DefaultJCoIDocServerContext implements JCoIDocServerContext {
    
    JCoServerContext context;
    String iDocFunction;
    char iDocVersion;
    
    DefaultJCoIDocServerContext(JCoServerContext context) {
        this.context = context;
    }

    public java.lang.String getFunctionName() {
        return iDocFunction;
    }

    public void setFunctionName(String functionName) {
        this.iDocFunction = functionName;
        if ("IDOC_INBOUND_ASYNCHRONOUS".equals(functionName)) {
            this.iDocVersion = '3';
        } else if ("INBOUND_IDOC_PROCESS".equals(functionName)) {
            this.iDocVersion = '2';
        }
    }

    public char getIDocVersion() {
        return iDocVersion;
    }

    public JCoServerContext getJCoServerContext() {
        return context;
    }

}
