package com.sap.conn.jco.rt;

/**
 * Hands server connections with pending requests to processing threads and reports how many
 * threads are busy.
 */
interface ServerRequestQueue {
    /**
     * Adds a connection to queue of pending requests
     * @param conn the connection
     */
    void addRequest(AbstractServerConnection conn);
    /**
     * Returns queued request (connection)
     */
    AbstractServerConnection getRequest();
    
    /**
     * Returns the number of threads currently in use
     * @return number of threads
     */
    int getUsedThreadCount();
    
    /**
     * Signals that a request has been finished.
     */
    void requestFinished();
}
