package com.sap.conn.idoc.jco;

/**
 * Gives the IDoc server the handler for an inbound IDoc call.
 */
public interface JCoIDocHandlerFactory {

    /**
     * @param serverCtx tells the IDoc function called and the IDoc version
     * @return the handler, or null to pass the call to the server's call handler instead
     */
    public JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx);
}
