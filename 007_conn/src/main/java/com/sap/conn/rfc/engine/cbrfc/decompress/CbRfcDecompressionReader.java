/*
 * Reads typed values from an incoming compressed stream. initialize checks the length, reads and
 * validates a fixed 14-byte header and stores the header's format flags in act_cntl. Only then
 * does it ask the factory for a decompressor, because the factory chooses by those flags. All
 * later reads go through that decompressor, and multi-byte integers are decoded in the byte order
 * set by act_cntl.intformat. finish releases the decompressor. Packed fields and length-prefixed
 * binary fields each have a read method and a skip method that consume the same number of bytes.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcDecompressionReader {

    private final RfcIoOpenCntl act_cntl;
    private final boolean isBigEndian;
    private CbRfcDataDecompressionBase decompressor;

    public CbRfcDecompressionReader(RfcIoOpenCntl act_cntl) {
        this.act_cntl = act_cntl;
        isBigEndian = act_cntl.intformat == 2;
    }

    public void initialize(int rfcid, int rfcleng) throws RfcGetException {
        // Lengths outside 14..27994 are rejected before any bytes are read.
        if (rfcleng > 27994 || rfcleng < 14) {
            throw new CbRfcException("Wrong header field: rfcLength");
        }
        // Must run before createDecompressor, because it overwrites act_cntl.serializationFormat,
        // which selects the decompression mode.
        readHeader();
        decompressor = CbRfcDecompressionFactory.createDecompressor(act_cntl, rfcid, rfcleng);
        decompressor.initialize();
    }

    private void readHeader() throws RfcGetException {
        byte[] header = new byte[14];
        try {
            // The header is read directly from the connection, not through a decompressor.
            act_cntl.ab_rfcread(header, 14, 0);
        } catch (RfcIoException ioEx) {
            if (act_cntl.trace) {
                String msg = "initial read of parameter not successful";
                Trc.criticalTrace(msg + JCoRuntime.CRLF, ioEx);
            }
            throw new RfcGetException("initial read of parameter not successful", ioEx);
        }
        if (header[0] != 94 && header[0] != 36) {
            throw new CbRfcException("Wrong header field: CBRFC_SEGMENT_BEGIN or CBRFC_LAST_SEGMENT_BEGIN");
        }
        if(header[1] != 72) {
            throw new CbRfcException("Wrong header field: CBRFC_HEADER");
        }
        if(header[2] < 2) {
            throw new CbRfcException("Wrong header field: protocol_version " + header[2] + " is smaller as " + 2);
        }
        if(header[3] < 3) {
            throw new CbRfcException("Wrong header field: understand protocol_version " + header[3] + " is not bigger as " + 3);
        }
        // Bytes 10 and 11 of the header carry the format flags; bytes 4 to 9 and 12 to 13 are not
        // checked.
        act_cntl.serializationFormat = RfcUtilities.byteArrayToShort(header, 10, act_cntl.intformat == 2);
    }

    public short readShort() throws RfcGetException {
        final byte [] tmpBuffer = new byte[2];
        readBytes(tmpBuffer, 0, tmpBuffer.length);
        return RfcUtilities.byteArrayToShort(tmpBuffer, 0, isBigEndian);
    }

    public int readUnsignedShort() throws RfcGetException {
        // Masking turns a negative short into its unsigned value, e.g. -1 becomes 65535.
        return readShort() & 0xFFFF;
    }

    public int readInt() throws RfcGetException {
        final byte [] tmpBuffer = new byte[4];
        readBytes(tmpBuffer, 0, tmpBuffer.length);
        return RfcUtilities.byteArrayToInt(tmpBuffer, 0, isBigEndian);
    }

    public long readUnsignedInt() throws RfcGetException {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() throws RfcGetException {
        final byte [] tmpBuffer = new byte[8];
        readBytes(tmpBuffer, 0, tmpBuffer.length);
        return RfcUtilities.byteArrayToLong(tmpBuffer, isBigEndian);
    }

    public byte readByte() throws RfcGetException {
        return decompressor.readByte();
    }

    public short readUnsignedByte() throws RfcGetException {
        return (short) (readByte() & 0xff);
    }

    public void readBytes(byte[] bytes, int offset, final int length) throws RfcGetException {
        decompressor.readBytes(bytes, offset, length);
    }

    public void skipByte() throws RfcGetException {
        decompressor.skipByte();
    }

    public void skipBytes(int length) throws RfcGetException {
        decompressor.skipBytes(length);
    }

    /**
     * Reads a packed value right-aligned into a zero-filled array of lengthFromMetaData bytes. The
     * count byte chooses the form. 0x10 means 16 data bytes follow. A nonzero high nibble n means
     * n bytes in total, where the first is the low nibble itself, so n - 1 bytes follow. Otherwise
     * the count byte is the number of data bytes. Example with lengthFromMetaData 8 and count byte
     * 0x35: length 3, offset 5, buffer[5] = 5, then 2 bytes are read into positions 6 and 7.
     */
    public byte[] readPacked(int lengthFromMetaData) throws RfcGetException {
        byte[] buffer = new byte[lengthFromMetaData];
        short length;
        int offset;
        short countByte = readUnsignedByte();
        if (countByte == 0x10) {
            length = 0x10;
            offset = lengthFromMetaData - length;
        } else if ((countByte & 0xf0) != 0) {
            length = (byte) ((countByte & 0xf0) >> 4);
            offset = lengthFromMetaData - length;
            buffer[offset] = (byte) (countByte & 0x0f);
            ++offset;
            --length;
        } else {
            length = countByte;
            offset = lengthFromMetaData - length;
        }
        if (length > lengthFromMetaData) {
            throw new CbRfcException("CbRfcReceiveStream: Buffer to small while reading packed data.");
        }
        readBytes(buffer, offset, length);
        return buffer;
    }

    public void skipPacked() throws RfcGetException {
        short countByte = readUnsignedByte();
        // 0x10 stands for 16 full bytes, as in readPacked
        if (countByte != 0x10 && (countByte & 0xf0) != 0) {
            // Skips one byte fewer than the high nibble, since the count byte already held the
            // first packed byte; e.g. 0x35 skips 2.
            countByte = (byte) (((countByte & 0xf0) >> 4) - 1);
        }
        skipBytes(countByte);
    }

    /**
     * Reads a 2-byte unsigned length, then that many bytes into the start of a zero-filled array
     * of lengthFromMetaData bytes. For example, length 3 with metadata 5 yields three data bytes
     * followed by two zeros.
     */
    public byte[] readBinaryCompressed(int lengthFromMetaData) throws RfcGetException {
        byte[] buffer = new byte[lengthFromMetaData];
        final int length = readUnsignedShort();
        if (length > lengthFromMetaData) {
            throw new CbRfcException("CbRfcReceiveStream: Wrong buffer size for reading binary data: " + length);
        }
        readBytes(buffer, 0, length);
        return buffer;
    }

    public void skipBinaryCompressed() throws RfcGetException {
        final int length = readUnsignedShort();
        skipBytes(length);
    }

    public void finish() {
        decompressor.finish();
    }

}
