/*
 * Records RFC blocks into a function payload and hands them back in order. State moves from
 * INITIAL to OPENED on open and to WRITING on the first write, and each write stores a copy of the
 * block. accept resets to the first block and allows reads; read returns one stored block per call
 * and then reports 10. setCurrentFunctionData swaps in another payload, e.g. one to replay. Writes
 * outside OPENED or WRITING are dropped, and reads before accept return no data, both with return
 * code 0.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

/**
 * Records the written blocks into a function payload and hands them out again on read.
 */
public final class RfcTypeRecorder extends RfcDriver {

    /**
     * Value reported by getPacketSize.
     */
    private static final int BUFFER_SIZE = 28560;
    private static final int INITIAL = 0;
    private static final int OPENED = 1;
    private static final int ACCEPTED = 2;
    private static final int WRITING = 3;
    private static final int READING = 4;

    private int state = INITIAL;
    /**
     * Index of the next block read returns; only accept resets it, setCurrentFunctionData does
     * not.
     */
    private int currBlock;
    private BgRfcUnit.FunctionPayload functionData = new BgRfcUnit.FunctionPayload();


    public RfcTypeRecorder(RfcIoOpenCntl handle) {
        super(handle);
    }


    public void setCurrentFunctionData(BgRfcUnit.FunctionPayload fData) {
        functionData = fData;
    }


    public int read(byte[] buffer, int buffersize, int[] bytes_read) {

        // While blocks remain but accept has not been called, 0 is returned and bytes_read is left
        // unchanged.
        if (currBlock < functionData.size()) {
            if ((state == ACCEPTED) || (state == READING)) {
                byte[] dataLine = functionData.get(currBlock);
                System.arraycopy(dataLine, 0, buffer, 0, dataLine.length);
                currBlock++;
                bytes_read[0] = dataLine.length;
                state = READING;
            }
            return 0;

        } else {
            if (act_cntl.trace)
                Trc.ab_rfctrc("read(RfcTypeRecorder) :: Finished after " + Integer.toString(currBlock) + " blocks" + JCoRuntime.CRLF);
            // 10 signals that every block has been read.
            return 10;
        }
    }


    public int write(byte[] buffer, int buffersize, boolean last) {

        if ((state == OPENED) || (state == WRITING)) {
            // Copies exactly buffersize bytes, so the stored block does not share the caller's
            // array.
            byte[] copy = new byte[buffersize];
            System.arraycopy(buffer, 0, copy, 0, buffersize);
            functionData.add(copy);
            state = WRITING;
        }

        return 0;
    }


    public void abort() {
    }


    public int accept(RfcAcceptInfo acceptInfo) {
        currBlock = 0;
        state = ACCEPTED;
        return 0;
    }


    public void close() {
    }


    public int getPacketSize() {
        return BUFFER_SIZE;
    }


    public RfcDriverState getRfcDriverState() {
        return null;
    }


    public void info(byte[] info) {
    }


    public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
        return 0;
    }


    public int open(RfcOptions options) {
        state = OPENED;
        return 0;
    }


    public boolean isPartnerReachable() {
        return true;
    }


    public int adjustProtocolVersion(int set_get_command, int protocolVersionMask) {
        return 0;
    }


    public void restoreState(RfcDriverState driverState) {
    }


    public int rflush() {
        return 0;
    }


    public int wflush() {
        return 0;
    }


    public byte[] getSncPartnerAclKey() {
        return act_cntl.htRFC.getSncPartnerAclKey();
    }


    public String getSncPartnerName() {
        return act_cntl.htRFC.getSncPartnerName();
    }


    public boolean isSncMode() {
        return act_cntl.htRFC.isSncMode();
    }
}
