package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * Calls a function back on the partner of the request a server worker is handling.
 */
interface CallbackHandler
{
    void execute(JCoFunction function) throws JCoException;
}
