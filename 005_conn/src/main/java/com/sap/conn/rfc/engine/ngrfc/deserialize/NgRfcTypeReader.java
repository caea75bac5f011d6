/*
 * Reads primitive values from the decompressed byte stream: length-prefixed strings and byte
 * strings, fixed-width characters, nibble-packed digits, floats, decimal numbers, raw and packed
 * data, and bit-packed dates and times. Character bytes become text either as UTF-8 or through the
 * Converter, chosen by a flag bit in the length header. act_cntl supplies the bytes per character
 * (pcs) and the two codepages. Each read has a skip method that must consume exactly the same
 * header and data bytes, because the stream has no other way to find where the next value starts.
 */
package com.sap.conn.rfc.engine.ngrfc.deserialize;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.BitsReader;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;

import java.util.Arrays;

public final class NgRfcTypeReader {
    /**
     * Maps a 4-bit nibble value from 0 to 15 to the ASCII byte stored for that digit position.
     */
    private static final byte[] NUMBERS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '_', '-', ':', '.', '+'};

    private final RfcIoOpenCntl act_cntl;
    private final Converter converter;
    private final NgRfcDecompressionReader decompressorReader;

    protected NgRfcTypeReader(RfcIoOpenCntl act_cntl, Converter converter, NgRfcDecompressionReader decompressorReader) {
        this.act_cntl = act_cntl;
        this.converter = converter;
        this.decompressorReader = decompressorReader;
    }

    protected String readString() {
        // Bit 15 flags UTF-8, bit 14 flags the last block, and the low 14 bits hold the byte
        // count; for example 0x4010 means not UTF-8, last block, 16 bytes.
        int dataLength = decompressorReader.readUnsignedShort(); // length of data in RFC_BYTE
        if (dataLength == 0) {
            // An all-zero header means no string, and null is returned rather than an empty
            // string.
            return null;
        }
        boolean sentInUtf8 = (dataLength & 0x8000) != 0;
        boolean lastBlock = (dataLength & 0x4000) != 0;
        dataLength &= 0x3fff;

        // Without an explicit length the char count is derived from the byte count; with pcs 2, 16
        // bytes give 8 chars.
        long origLength = dataLength / act_cntl.pcs;
        if (sentInUtf8 || !lastBlock) {
            origLength = decompressorReader.readUnsignedShort();
            // 65535 is an escape value meaning the real length follows as a 4-byte unsigned int.
            if (origLength == 65535L) {
                origLength = decompressorReader.readUnsignedInt();
            }
        }

        byte[] tempBuffer = new byte[65535];
        // The capacity is capped by the first block's byte count, which is at most 0x3fff, so the
        // int cast cannot overflow.
        StringBuilder sb = new StringBuilder((int) Math.min(origLength, dataLength));

        while (dataLength > 0) { // read data blocks

            int bytesToRead = Math.min(dataLength, 65535);
            decompressorReader.readBytes(tempBuffer, 0, bytesToRead);

            if (sentInUtf8) {
                sb.append(new String(tempBuffer, 0, bytesToRead, Utf8ByteToCharConverter.UTF_8));
            } else {
                sb.append(converter.encodeCharArr(tempBuffer, 0, bytesToRead));
            }

            if (lastBlock) { // end of string
                dataLength = 0;
            } else { // wait for next block
                // A continuation header uses bit 15 as its last-block flag and the remaining 15
                // bits as its length, unlike the first header's 14 bits.
                dataLength = decompressorReader.readUnsignedShort();
                // "unsigned short" is converted automatically to integer by Java
                lastBlock = (dataLength & 0x8000) != 0;
                if (lastBlock) {
                    dataLength ^= 0x8000;
                }
            }
        } // while (dataLength > 0) {
        return sb.toString();
    }

    protected void skipString() {
        int dataLength = decompressorReader.readUnsignedShort(); // length of data in RFC_BYTE
        if (dataLength == 0) {
            return;
        }
        boolean sentInUtf8 = (dataLength & 0x8000) != 0;
        boolean lastBlock = (dataLength & 0x4000) != 0;
        dataLength &= 0x3fff;

        // The optional length field is still consumed even though its value is not needed, keeping
        // the stream position aligned with readString.
        if (sentInUtf8 || !lastBlock) {
            long uncompressedLength = decompressorReader.readUnsignedShort();
            if (uncompressedLength == 65535) {
                decompressorReader.skipBytes(4);
            }
        }

        while (dataLength > 0) { // read data blocks
            int bytesToRead = Math.min(dataLength, 65535);
            decompressorReader.skipBytes(bytesToRead);

            if (lastBlock) { // end of string
                dataLength = 0;
            } else { // wait for next block
                dataLength = decompressorReader.readUnsignedShort();
                // "unsigned short" is converted automatically to integer by Java
                lastBlock = (dataLength & 0x8000) != 0;
                if (lastBlock) {
                    dataLength ^= 0x8000;
                }
            }
        } // while (dataLength > 0) {
    }

    protected String readChars(int lengthFromReadMetaData, int lengthFromRecordMD, short compMode) {
        int lengthToRead = lengthFromReadMetaData;
        boolean sentInUTF8 = false;
        // Only mode 67 sends its own length header, where bit 15 flags UTF-8; for example 0x800A
        // with metadata length 20 reads 10 UTF-8 bytes.
        if (compMode == 67) {
            int dataLength = decompressorReader.readUnsignedShort(); // length of data in RFC_BYTE
            sentInUTF8 = (dataLength & 0x8000) != 0;
            if (sentInUTF8) {
                dataLength ^= 0x8000;
            }
            if (dataLength == 0) {
                return "";
            }
            lengthToRead = Math.min(lengthFromReadMetaData, dataLength);
        }
        // When the local and communication codepages differ, the read is also capped at the
        // record's own field length.
        if (!act_cntl.getCodepage().equals(act_cntl.getCommunicationCodepage())) {
            lengthToRead = Math.min(lengthToRead, lengthFromRecordMD);
        }
        byte[] tmpBuffer = new byte[lengthToRead];
        decompressorReader.readBytes(tmpBuffer, 0, lengthToRead);

        if (sentInUTF8) {
            String s = new String(tmpBuffer, Utf8ByteToCharConverter.UTF_8);
            return s;
        } else {
            String s = new String(converter.encodeCharArr(tmpBuffer, 0, tmpBuffer.length));
            return s;
        }
    }

    protected void skipChars(int lengthFromMetaData, short compMode) {
        int lengthToRead = lengthFromMetaData;
        boolean sentInUTF8 = false;
        if (compMode == 67) {
            int dataLength = decompressorReader.readUnsignedShort(); // length of data in RFC_BYTE
            sentInUTF8 = (dataLength & 0x8000) != 0;
            if (sentInUTF8) {
                dataLength ^= 0x8000;
            }
            if (dataLength == 0) {
                return;
            }
            lengthToRead = Math.min(lengthFromMetaData, dataLength);
        }
        decompressorReader.skipBytes(lengthToRead);
    }

    protected char[] readNum(int lengthFromMetaData, short compMode) {
        byte[] value = readNumByte(lengthFromMetaData, compMode);
        // The target holds one char per digit position, so its length is the metadata byte length
        // divided by pcs.
        char[] temp_data = new char[lengthFromMetaData / act_cntl.pcs];
        Converter.convertBytesToChars(value, temp_data, true);
        return temp_data;
    }

    private byte[] readNumByte(int lengthFromMetaData, short compMode) {
        int numDigits = lengthFromMetaData;
        if (compMode == 71) {
            // In mode 71 the digit count comes from a one-byte prefix; other modes derive it from
            // the metadata length.
            numDigits = decompressorReader.readUnsignedByte(); // length of number
        } else {
            numDigits /= act_cntl.pcs;
        }

        // Two digits share a byte, rounded up: 3 digits need 2 bytes.
        int numBytesToRead = numDigits / 2 + numDigits % 2;
        byte[] nibbleBuffer = new byte[numBytesToRead];
        decompressorReader.readBytes(nibbleBuffer, 0, numBytesToRead);

        // The check runs after the nibble bytes have been read, so when it throws the stream is
        // already past this value.
        if (lengthFromMetaData < numDigits) {
            throw new CbRfcException("Deserialization at encodeNum failed, length from meta data " + lengthFromMetaData + " is less than "
                    + numDigits);
        }

        numDigits *= 2;
        byte[] valueBuffer = new byte[numDigits];

        // Each digit takes two bytes in valueBuffer with the digit in the odd position; for 3
        // digits from bytes 0x12 and 0x3x, indices 1, 3 and 5 get '1', '2' and '3' while the even
        // indices stay zero.
        int j = 1; // i is index in array nibbleBuffer, j is index in valueBuffer
        for (int i = 0; i < numBytesToRead && j < numDigits; i++, j += 2) {
            byte currentByte = nibbleBuffer[i];
            // first digit = high nibble
            valueBuffer[j] = NUMBERS[(currentByte & 0xf0) >>> 4];
            j += 2;
            if (j < numDigits) {
                valueBuffer[j] = NUMBERS[currentByte & 0x0f]; // second digit = low nibble
            }
        }
        return valueBuffer;
    }

    protected void skipNumByte(int lengthFromMetaData, short compMode) {
        if (compMode == 71) {
            lengthFromMetaData = decompressorReader.readUnsignedByte(); // length of number
        } else {
            lengthFromMetaData /= act_cntl.pcs;
        }
        // Skips the same rounded-up nibble byte count as readNumByte, including the one-byte
        // length prefix in mode 71.
        decompressorReader.skipBytes(lengthFromMetaData / 2 + lengthFromMetaData % 2);
    }

    protected char[] readFloat(int lengthFromMetaData) {
        byte[] data = new byte[lengthFromMetaData];
        decompressorReader.readBytes(data, 0, lengthFromMetaData);
        return converter.getEncodedNumber(data, lengthFromMetaData);
    }

    protected byte[] readXString() {
        long receivedLength = decompressorReader.readUnsignedShort();
        // Same 65535 escape to a 4-byte length as in readString.
        if (receivedLength == 65535) {
            receivedLength = decompressorReader.readUnsignedInt();
        }
        if (receivedLength < 0 || receivedLength > Integer.MAX_VALUE) {
            throw new CbRfcException("readXString: invalid length " + receivedLength);
        }
        int length = (int) receivedLength;

        // The buffer starts at one chunk and doubles as needed, capped at the total; for 200000
        // bytes it grows 65535, 131070, then 200000 before the last 3395-byte chunk. A zero length
        // yields an empty array, not null.
        byte[] data = new byte[Math.min(length, 65535)];
        int read = 0;
        while (read < length) {
            int chunk = Math.min(length - read, 65535);
            if (read + chunk > data.length) {
                long newSize = Math.min((long) length, Math.max((long) data.length * 2, (long) read + chunk));
                data = Arrays.copyOf(data, (int) newSize);
            }
            decompressorReader.readBytes(data, read, chunk);
            read += chunk;
        }
        return data;
    }

    protected void skipXString() {
        long receivedLength = decompressorReader.readUnsignedShort();
        if (receivedLength == 65535) {
            receivedLength = decompressorReader.readUnsignedInt();
        }
        // Rejects any length beyond the int range before it is narrowed for skipBytes.
        if (receivedLength < 0 || receivedLength > Integer.MAX_VALUE) {
            throw new CbRfcException("skipXString: invalid length " + receivedLength);
        }
        int length = (int) receivedLength;
        decompressorReader.skipBytes(length);
    }

    protected char[] readDecNumber(int lengthFromMetaData) {
        byte[] data = new byte[lengthFromMetaData];
        decompressorReader.readBytes(data, 0, lengthFromMetaData);
        return converter.getEncodedDecNumber(data, lengthFromMetaData);
    }

    protected byte[] readRAW(int lengthFromMetaData, short compMode) {
        if (compMode != 76) {
            throw new CbRfcException("readRAW: wrong comp mode " + compMode);
        }
        return decompressorReader.readBinaryCompressed(lengthFromMetaData);
    }

    protected void skipRAW(short compMode) {
        if (compMode != 76) {
            throw new CbRfcException("skipRAW: wrong comp mode " + compMode);
        }
        decompressorReader.skipBinaryCompressed();
    }

    /**
     * Reads the minimum value and the bit count of the date differences, then
     * the bit-packed date differences.
     *
     * @param bitsReader  Resource holding read bits.
     * @param count       count of dates to deserialize
     * @return deserialized dates
     */
    protected char[][] readDate(BitsReader bitsReader, int count) {
        char[][] values = new char[count][];
        // Every date in the batch is stored as an offset from this 2-byte minimum, each using the
        // same bit width given by the next byte.
        int minValue = decompressorReader.readUnsignedShort();
        short bitCount = decompressorReader.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            values[i] = NgRfcUtil.convertBitsToDate(bitsReader.readLongLongBits(bitCount), minValue);
        }
        return values;
    }

    protected void skipDate(BitsReader bitsReader, int rowCount) {
        // The minimum is not needed when skipping, but its two bytes still have to be consumed
        // before the bit count.
        decompressorReader.skipBytes(2); // minValue
        short bitCount = decompressorReader.readUnsignedByte();
        bitsReader.skipLongLongBits(bitCount, rowCount);
    }

    // each time value is packed into 17 bits
    protected char[][] readTime(BitsReader bitsReader, int count) {
        char[][] values = new char[count][];
        for (int i = 0; i < count; i++) {
            // Times have no header; each value is a fixed 17 bits read from the shared bit stream.
            values[i] = NgRfcUtil.convertBitsToTime(bitsReader.readLongLongBits((short) 17));
        }
        return values;
    }

    protected void skipTime(BitsReader bitsReader, int rowCount) {
        // Skips rowCount values of 17 bits each, the same amount readTime consumes for rowCount
        // values.
        bitsReader.skipLongLongBits((short) 17, rowCount);
    }

    protected byte[] readPacked(int lengthFromMetaData, short compMode) {
        if (compMode != 66) {
            throw new CbRfcException("readPacked: wrong comp mode " + compMode);
        }
        return decompressorReader.readPacked(lengthFromMetaData);
    }

    protected void skipPacked(short compMode) {
        if (compMode != 66) {
            throw new CbRfcException("skipPacked: wrong comp mode " + compMode);
        }
        decompressorReader.skipPacked();
    }
}
