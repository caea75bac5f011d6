package com.sap.conn.rfc.sysfunc;

import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * RFCPING: the call a client of this engine sends right after logon to check it (RfcApi.RfcOpen);
 * answered with an empty reply.
 */
final public class RfcJPing implements IRfcFunction {

    public String getName() {
        return "RFCPING";
    }

    public void execute(RfcIoOpenCntl ioContext) throws RfcException {
        ioContext.RfcGetData(null, null, null, null, null);
        ioContext.RfcSendData(null, null, null);
        ioContext.flushServerConnection();
    }

    public String[] getDocumentation() {
        return documentation;
    }

    static private final String[] documentation = {
        "Confirms the logon of a Java RFC client.",
        "Has no parameters."
    };
}
