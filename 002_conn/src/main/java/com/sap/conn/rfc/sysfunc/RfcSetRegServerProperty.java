package com.sap.conn.rfc.sysfunc;

import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.RfcChar;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * RFC_SET_REG_SERVER_PROPERTY: the partner tells a registered server whether it keeps the
 * connection for itself (exclusive) or lets the server return it to the gateway after each call.
 */
final public class RfcSetRegServerProperty implements IRfcFunction {

    public String getName() {
        return "RFC_SET_REG_SERVER_PROPERTY";
    }

    public void execute(RfcIoOpenCntl ioContext) throws RfcException {
        RfcChar exclusiv = new RfcChar(ioContext, "EXCLUSIV");
        IRfcParameter[] importParams = { exclusiv };
        ioContext.RfcGetData(importParams, null, null, null, null);

        char value = exclusiv.getChar();
        ioContext.reg_exclusiv = value == 'Y' || value == 'X';

        ioContext.RfcSendData(null, null, null);
        ioContext.flushServerConnection();
    }

    public String[] getDocumentation() {
        return documentation;
    }

    static private final String[] documentation = {
        "Sets properties of a registered RFC server connection.",
        "",
        "IMPORTING",
        "  EXCLUSIV(1)  'Y': the partner keeps the connection exclusively,",
        "               'N': the connection is released after each call"
    };
}
