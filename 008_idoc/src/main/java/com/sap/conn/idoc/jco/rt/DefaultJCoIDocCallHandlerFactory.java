/*
 * Supplies no function handlers: getCallHandler returns null for every context and function name.
 */
package com.sap.conn.idoc.jco.rt;

import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

class DefaultJCoIDocCallHandlerFactory extends DefaultServerHandlerFactory.FunctionHandlerFactory {

    public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functioName) {

        return null;
    }

}
