package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServerContext;

/**
 * Receives the IDocs that an IDoc server gets from a partner system. A handler comes from the
 * server's JCoIDocHandlerFactory for each call; an exception thrown here makes the call fail.
 */
public interface JCoIDocHandler {

    /**
     * @param serverCtx the context of the server call
     * @param idocList the received IDocs, all of one IDoc type
     */
    public void handleRequest(JCoServerContext serverCtx, IDocDocumentList idocList);
}
