/*
 * Abstract base for an RFC transport driver: it keeps the open-control object passed to its
 * constructor, a last-message string and two fixed communication headers picked by a trace flag.
 * Subclasses supply the connection life cycle (open, accept or listen, read and write with
 * flushes, close or abort), SNC details and saving and restoring of driver state. setMessageTRC
 * records a message and also writes it to the RFC trace when the control object has tracing
 * enabled.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;

public abstract class RfcDriver {
    /**
     * Most recent message text; null means none, both initially and after clearMessage.
     */
    private String message = null;
    RfcIoOpenCntl act_cntl;
    // Communication headers; the trace variant differs only in the last byte.
    private static final byte[] com_head = new byte[] { (byte) 0xd9, (byte) 0xc6, (byte) 0xc3, (byte) 0xf0, 
            (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0 };
    private static final byte[] trace_com_head = new byte[] { (byte) 0xd9, (byte) 0xc6, (byte) 0xc3, (byte) 0xf0, 
            (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xe3 };

    /**
     * Hands out the shared static arrays themselves, so callers must not write into the result or
     * every driver's header changes.
     */
    byte[] get_com_head(boolean trace) {
        return (trace) ? trace_com_head : com_head;
    }

    /**
     * The control object may be null; setMessageTRC checks for that before reading its trace flag.
     */
    RfcDriver(RfcIoOpenCntl iocntl) {
        act_cntl = iocntl;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String msg) {
        message = msg;
    }

    void setMessageTRC(String msg) {
        message = msg;
        // The message is stored whether or not tracing is on; only the trace line gets CRLF
        // appended.
        if (act_cntl != null && act_cntl.trace) {
            Trc.ab_rfctrc(msg + JCoRuntime.CRLF);
        }
    }

    void clearMessage() {
        message = null;
    }

    abstract public RfcIoRc open(RfcOptions options) throws RfcException;

    abstract public RfcIoRc accept(RfcAcceptInfo acceptInfo);

    abstract public RfcIoRc write(byte[] buffer, int length, boolean flush);

    abstract public RfcIoRc read(byte[] buffer, int minLength, int[] maxLength);

    abstract public RfcIoRc rflush();

    abstract public RfcIoRc wflush();

    abstract public void close();

    abstract public boolean isPartnerReachable();

    abstract public void abort();

    abstract public int getPacketSize();

    abstract public RfcIoRc listen(byte[] buffer, int acceptTimeout, int[] rfctyp, int regrettime);

    abstract public void info(byte[] infoBuffer);

    abstract public boolean isSncMode();

    abstract public byte[] getSncPartnerAclKey();

    abstract public String getSncPartnerName();

    abstract public int adjustProtocolVersion(int major, int minor);

    /**
     * Pairs with restoreState, which takes a state object obtained here and puts the driver back
     * into it.
     */
    abstract public RfcDriverState getRfcDriverState();

    abstract public void restoreState(RfcDriverState driverState);
}
