package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;

/**
 * An IDoc handler that takes whole IDoc packages, which may hold several IDoc types (one list per
 * type), queued or not. The IDoc server calls this form.
 */
public interface JCoIDocQueueHandler extends JCoIDocHandler {

    public void handleRequest(JCoIDocServerContext serverCtx, IDocDocumentList[] idocLists);
}
