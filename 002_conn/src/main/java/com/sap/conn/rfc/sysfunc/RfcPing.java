/*
 * Answers RFC_PING with an empty reply, so the caller learns that the server is reachable.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * RFC_PING: answers with an empty reply, so the caller sees that the server is reachable.
 */
final public class RfcPing implements IRfcFunction {

    public String getName() {
        return "RFC_PING";
    }

    public void execute(RfcIoOpenCntl ioContext) throws RfcException {
        // The request is read before the reply is sent; null everywhere because the function
        // imports and exports nothing.
        ioContext.RfcGetData(null, null, null, null, null);
        ioContext.RfcSendData(null, null, null);
        ioContext.flushServerConnection();
    }

    public String[] getDocumentation() {
        return documentation;
    }

    static private final String[] documentation = {
        "Checks that the RFC server can be reached.",
        "Has no parameters."
    };
}
