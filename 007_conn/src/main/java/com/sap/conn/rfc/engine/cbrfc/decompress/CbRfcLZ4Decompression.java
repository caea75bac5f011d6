/*
 * Decompresses LZ4 segments read from a CbRfcReceiveStream through native functions, then serves
 * the decoded bytes through the inherited buffer, position and maxPosition. Each segment is two
 * ints, the original length and the compressed length, followed by the compressed bytes. Two 1 MiB
 * buffers take turns as the current segment, so the previous segment stays intact beside it. The
 * native handle from createDecompressor is kept for the object's lifetime and freed only by
 * finish.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcReceiveStream;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.nio.ByteBuffer;

final class CbRfcLZ4Decompression extends CbRfcAbstractInputStream implements CbRfcDataDecompressionBase {

    private final boolean isBigEndian;
    private final CbRfcReceiveStream receiveStream;
    private final byte[] lz4CompBuffer;
    private final byte[][] ringBuffer;
    private ByteBuffer decompressorPointer;
    private int bufferIndex;

    static {
        // Binds the native methods declared below; this runs once, when the class loads.
        JCoRuntime.registerNatives(CbRfcLZ4Decompression.class);
    }

    CbRfcLZ4Decompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
        super(1024 * 1024);
        isBigEndian = act_cntl.intformat == 2;
        receiveStream = new CbRfcReceiveStream(act_cntl, rfcid, rfcleng);
        lz4CompBuffer = new byte[CbRfcUtilCompression.LZ4_COMP_BUFFER_SIZE];
        // two equally sized buffers that the native decompressor alternates between
        ringBuffer = new byte[][]{buffer, new byte[1024 * 1024]};
        decompressorPointer = createDecompressor(ringBuffer[0], ringBuffer[1], lz4CompBuffer);
    }

    @Override
    public void initialize() throws RfcGetException {
        receiveStream.initialize();

        // The stream must start with the LZ4 begin mark, before the first segment header.
        final short compFlag = (short) receiveStream.readByte();
        if(52 != compFlag) {
            throw new CbRfcException("CBRFC_LZ4-compression begin mark '52' missing, instead read " + compFlag);
        }
        // Starting at 1 makes the first segment land in ringBuffer[0], because getNextSegment
        // checks and then switches to index (bufferIndex + 1) % 2.
        bufferIndex = 1;
        getNextSegment();
    }

    @Override
    public void finish() {
        deleteDecompressor(decompressorPointer);
    }

    native private ByteBuffer createDecompressor(byte[] ringBuffer1, byte[] ringBuffer2, byte[] lz4CompBufferTmp);

    native private void deleteDecompressor(ByteBuffer decompressor);

    native private int LZ4_decompress_fast_usingDict(ByteBuffer decompressor, int origLength, int lz4CompLengthTmp);

    @Override
    protected int getNextSegment() throws RfcGetException {
        int origLength = readInt();
        int compLength = readInt();
        // origLength is checked against the buffer that becomes current after this segment, and
        // compLength against the compressed scratch buffer, before either size is handed to the
        // native call.
        if (origLength < 0 || origLength > ringBuffer[(bufferIndex + 1) % 2].length) {
            throw new CbRfcException("LZ4-decompress failed, invalid origLength=" + origLength);
        }
        if (compLength < 0 || compLength > lz4CompBuffer.length) {
            throw new CbRfcException("LZ4-decompress failed, invalid compLength=" + compLength);
        }
        receiveStream.readBytes(lz4CompBuffer, 0, compLength);
        int decompLength = LZ4_decompress_fast_usingDict(decompressorPointer, origLength, compLength);
        // A segment is accepted only if the native result equals compLength; any other count
        // raises an exception.
        if(compLength != decompLength) {
            throw new CbRfcException("LZ4-decompress failed, compLength=" + compLength + " decompLength=" + decompLength);
        }
        bufferIndex = (bufferIndex + 1) % 2;
        buffer = ringBuffer[bufferIndex];
        position = 0;
        maxPosition = origLength;
        return origLength;
    }

    private int readInt() throws RfcGetException {
        final byte [] tmpBuffer = new byte[4];
        receiveStream.readBytes(tmpBuffer, 0, tmpBuffer.length);
        // Segment header ints use the connection byte order, which is big-endian when intformat is
        // 2.
        return RfcUtilities.byteArrayToInt(tmpBuffer, 0, isBigEndian);
    }

}
