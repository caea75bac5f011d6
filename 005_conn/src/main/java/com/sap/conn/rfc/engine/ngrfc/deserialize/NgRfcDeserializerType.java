/*
 * Decodes single field values from the decompressed input stream and stores each one in an
 * AbstractRecord at the given field index. The byte-level reading is handed to the shared
 * NgRfcTypeReader, and the result goes to the record encode method that fits it: string, char,
 * digits, bytes or chars. Date and time fields pick their read path by compression mode, either as
 * characters or as packed digits or bits. The skip methods consume the same input without storing
 * it, so each read and its skip must stay in step or every later field is read from a shifted
 * position.
 */
package com.sap.conn.rfc.engine.ngrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.BitsReader;

/**
 * Performs deserialization of the data types of a received message.
 *
 */
public final class NgRfcDeserializerType {
    /**
     * Data resource for access to incoming Data of Decompressor
     */
    private final NgRfcDecompressionReader decompressorReader;
    /**
     * Data resource for access to incoming Data of type NGRFC_String and resource of convert method
     */
    private final NgRfcTypeReader typeReader;

    /**
     * decompressorReader is used only to build the BitsReader for bit-packed times; every other
     * read goes through typeReader.
     */
    protected NgRfcDeserializerType(NgRfcDecompressionReader decompressorReader, NgRfcTypeReader typeReader) {
        this.decompressorReader = decompressorReader;
        this.typeReader = typeReader;
    }

    protected void deserializeString(AbstractRecord record, int fieldIndex) {
        record.encodeSTRING(typeReader.readString(), fieldIndex);
    }

    protected void deserializeChars(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData, int lengthFromRecordMD,
                                    short compMode) {
        record.encodeCHAR(typeReader.readChars(lengthFromReadMetaData, lengthFromRecordMD, compMode), fieldIndex);
    }

    protected void deserializeDate(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData, int lengthFromRecordMD,
                                   short compMode) {
        // Modes 67, 78 and 79 carry the date as characters; any other mode is read as packed
        // digits, and when assertions are on it must be 77 or 71.
        switch (compMode) {
            case 67:
            case 78:
            case 79:
                deserializeChars(record, fieldIndex, lengthFromReadMetaData, lengthFromRecordMD, compMode);
                break;
            default:
                assert compMode == 77 || compMode == 71;
                deserializeNum(record, fieldIndex, lengthFromReadMetaData, compMode);
        }
    }

    /**
     * Follows the same mode split as deserializeDate, so the number of bytes skipped matches what
     * the read would have consumed.
     */
    protected void skipDate(int lengthFromMetaData, short compMode) {
        switch (compMode) {
            case 67:
            case 78:
            case 79:
                typeReader.skipChars(lengthFromMetaData, compMode);
                break;
            default:
                assert compMode == 77 || compMode == 71;
                typeReader.skipNumByte(lengthFromMetaData, compMode);
        }
    }

    protected void deserializeTime(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData, int lengthFromRecordMD,
                                   short compMode) {
        // In modes 67, 78 and 79 the time arrives as characters; otherwise a new BitsReader reads
        // a single 17-bit packed value and only the first entry of the returned array is used.
        switch (compMode) {
            case 67:
            case 78:
            case 79:
                deserializeChars(record, fieldIndex, lengthFromReadMetaData, lengthFromRecordMD, compMode);
                break;
            default:
                BitsReader bitsReader = new BitsReader(decompressorReader);
                char[] value = typeReader.readTime(bitsReader, 1)[0];
                record.encodeCHARS(value, fieldIndex);
        }
    }

    protected void skipTime(int lengthFromMetaData, short compMode) {
        switch (compMode) {
            case 67:
            case 78:
            case 79:
                typeReader.skipChars(lengthFromMetaData, compMode);
                break;
            default:
                // A single 17-bit value is skipped, the same amount deserializeTime reads for this
                // mode.
                BitsReader bitsReader = new BitsReader(decompressorReader);
                typeReader.skipTime(bitsReader, 1);
        }
    }

    protected void deserializeNum(AbstractRecord record, int fieldIndex, int lengthFromMetaData, short compMode) {
        char[] value = typeReader.readNum(lengthFromMetaData, compMode);
        // The whole array is stored, and its length is lengthFromMetaData divided by the bytes per
        // character, as sized in readNum.
        record.encodeNUM(value, 0, value.length, fieldIndex);
    }

    protected void deserializeFloat(AbstractRecord record, int fieldIndex, int lengthFromMetaData) {
        record.encodeCHARS(typeReader.readFloat(lengthFromMetaData), fieldIndex);
    }

    protected void deserializeBCD(AbstractRecord record, int fieldIndex, int lengthFromMetaData, short compMode) {
        // readPacked accepts only compression mode 66 and throws on any other mode.
        record.encodeBYTE(typeReader.readPacked(lengthFromMetaData, compMode), fieldIndex);
    }

    protected void deserializeRAW(AbstractRecord record, int fieldIndex, int lengthFromMetaData, short compMode) {
        // readRAW accepts only compression mode 76 and throws on any other mode.
        record.encodeBYTE(typeReader.readRAW(lengthFromMetaData, compMode), fieldIndex);
    }

    protected void deserializeXString(AbstractRecord record, int fieldIndex) {
        record.encodeXSTRING(typeReader.readXString(), fieldIndex);
    }

    protected void deserializeDecNumber(AbstractRecord record, int fieldIndex, int lengthFromMetaData) {
        record.encodeCHARS(typeReader.readDecNumber(lengthFromMetaData), fieldIndex);
    }
}
