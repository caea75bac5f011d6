package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;

/**
 * A trace listener that also decides which trace levels it wants: the runtime ORs the masks of
 * all registered writers into its own trace mask and hands each message on through
 * trace(int, String).
 */
public interface JCoTraceWriter extends JCoTraceListener
{
    /**
     * Writes one trace message of the given level.
     */
    void trace(int level, String message);

    /**
     * @return the bit mask of the trace levels this writer wants, 0 for none
     */
    int getTraceLevel();
}
