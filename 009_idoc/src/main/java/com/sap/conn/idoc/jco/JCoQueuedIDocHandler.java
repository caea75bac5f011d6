package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;

/**
 * An IDoc handler that also takes queued IDocs (qRFC). The IDoc server calls this form, whose
 * context tells the function, the IDoc version and the queue name.
 */
public interface JCoQueuedIDocHandler extends JCoIDocHandler {

    public void handleRequest(JCoIDocServerContext serverCtx, IDocDocumentList idocList);
}
