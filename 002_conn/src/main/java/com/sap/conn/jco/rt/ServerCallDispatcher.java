package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;

/**
 * Hands an incoming call to the handler the server's call handler factory gives for it.
 */
public interface ServerCallDispatcher
{
    /**
     * @return the function object the incoming call named by functionName is read into
     */
    JCoFunction getFunction(JCoServerContext serverCtx, String functionName) throws JCoException;

    void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
}
