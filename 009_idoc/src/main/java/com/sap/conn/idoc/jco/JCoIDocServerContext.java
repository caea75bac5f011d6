package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.server.JCoServerContext;

/**
 * The context of an inbound IDoc call.
 */
public interface JCoIDocServerContext {

    /**
     * @return the name of the called IDoc function, e.g. IDOC_INBOUND_ASYNCHRONOUS
     */
    public String getFunctionName();

    /**
     * @return 'Q' for IDOC_INBOUND_IN_QUEUE, '3' for IDOC_INBOUND_ASYNCHRONOUS, '2' for
     *         INBOUND_IDOC_PROCESS, '0' otherwise
     */
    public char getIDocVersion();

    /**
     * @return the queue name of a queued call, else null
     */
    public String getIDocQueueName();

    public JCoServerContext getJCoServerContext();

    /**
     * @return the IDoc repository the server uses for the calling system
     */
    public IDocRepository getRepository();
}
