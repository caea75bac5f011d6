package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServerContext;

/**
 * The handler factory of an IDoc server that was given none. It has no handler, so every IDoc
 * call goes to the server's call handler.
 */
class DefaultIDocHandlerFactory implements JCoIDocHandlerFactory {

    public JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx) {
        return null;
    }
}
