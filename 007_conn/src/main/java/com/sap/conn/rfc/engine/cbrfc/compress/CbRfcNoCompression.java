/*
 * Passes outgoing bytes straight to a CbRfcSendStream without changing them, so callers can use
 * the same compressor interface when no compression mode is selected. Every method, including the
 * byte counter and close, delegates to that one stream, which the constructor creates and this
 * object alone holds.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcSendStream;
import com.sap.conn.rfc.exceptions.RfcIoException;

final class CbRfcNoCompression implements CbRfcDataCompressionBase {

    private final CbRfcSendStream sendStream;

    CbRfcNoCompression(RfcIoOpenCntl act_cntl, Converter converter) {
        this.sendStream = new CbRfcSendStream(act_cntl, converter);
    }

    public void compressAndWrite(byte... data) throws RfcIoException {
        sendStream.compressAndWrite(data);
    }

    public void compressAndWrite(byte[] data, int offset, int length) throws RfcIoException {
        sendStream.compressAndWrite(data, offset, length);
    }

    public void flush() throws RfcIoException {
        sendStream.flush();
    }

    public void close() throws RfcIoException {
        sendStream.close();
    }

    @Override
    public void resetNumWrittenByteCounter() {
        sendStream.resetNumWrittenByteCounter();
    }

    @Override
    public int getCount() {
        return sendStream.getCount();
    }

}
