/*
 * Compresses outgoing data as a raw deflate stream and writes the result into a CbRfcSendStream.
 * The Deflater is created with nowrap, so no zlib header or checksum is written. Bytes collect in
 * the inherited buffer of 1 MiB. flush(false) deflates whatever is buffered. flush(true) appends
 * an end mark, finishes the deflater, sends the remainder and releases the deflater. A begin mark
 * goes to the send stream before any compressed data, so the two marks bracket the payload.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcSendStream;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.zip.Deflater;

final class CbRfcZLibCompression extends CbRfcAbstractOutputStream implements CbRfcDataCompressionBase {

    private final CbRfcSendStream sendStream;
    private final Deflater deflater;

    CbRfcZLibCompression(RfcIoOpenCntl act_cntl, Converter converter) {
        super(1024 * 1024);
        sendStream = new CbRfcSendStream(act_cntl, converter);
        // The CBRFC_COMP_FAST flag trades compression ratio for speed; without it the best
        // compression level is used.
        deflater = new Deflater(
            (act_cntl.serializationFormat & CbRfcUtilCompression.CbRfcCompMask.CBRFC_COMP_FAST.getValue()) != 0
                ? Deflater.BEST_SPEED
                : Deflater.BEST_COMPRESSION,
            true);
        try {
            // compression begin mark
            sendStream.compressAndWrite((byte) 71);
        } catch (RfcIoException e) {
            throw new CbRfcException("IO Error at ZLib compression", e);
        }
    }

    protected void flush(boolean isLastPacket) throws RfcIoException {
        //add CBRFC_LAST_COMPRESSION_SEGMENT mark at the end
        if (isLastPacket) {
            //if buffer full then first flush and afterwards write CBRFC_LAST_COMPRESSION_SEGMENT mark
            if (position == buffer.length) {
                // Flushing first empties the whole buffer, so the end mark always has a free slot.
                flush(false);
            }
            buffer[position] = 87;
            ++position;
        } else if (position == 0) {
            return;
        }
        deflater.setInput(buffer, 0, position);
        if(isLastPacket){
            deflater.finish();
        }
        position = 0;
        // Deflates until the deflater has taken all input, and on the last packet until it reports
        // finished, so the input buffer can be refilled once this returns. Each time the send
        // buffer fills, it is flushed, or closed when the final output has been produced.
        while(!deflater.needsInput() || (isLastPacket && !deflater.finished())){
            int length = deflater.deflate(
                sendStream.buffer,
                sendStream.position,
                sendStream.buffer.length - sendStream.position
            );
            sendStream.position += length;
            if(sendStream.position == sendStream.buffer.length){
                if(isLastPacket && deflater.finished()) {
                    sendStream.close();
                } else {
                    sendStream.flush();
                }
            } else if(isLastPacket) {
                sendStream.close();
            }
        }
        if(isLastPacket){
            // end() frees the deflater's native resources, so no writes are possible after the
            // last packet.
            deflater.end();
        }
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
