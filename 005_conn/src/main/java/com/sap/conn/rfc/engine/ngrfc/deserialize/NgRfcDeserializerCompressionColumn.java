/*
 * Fills one column of a row-based table from a value-compressed stream, or skips over that column
 * in the stream. Each column starts with a value count byte and a mode byte, followed by a
 * dictionary of distinct values whose layout depends on the column type, and then one bit-packed
 * dictionary index per row. deserializeColumnWithValueCompression stores the column's settings in
 * fields and then dispatches to a type-specific reader. That reader decodes the dictionary and
 * walks the rows from the first one, writing the chosen value into each row's record and marking
 * it as set. skipColumnWithValueCompression reads the same layout but writes nothing to any table.
 */
package com.sap.conn.rfc.engine.ngrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.BitsReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.NgRfcMetaData;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcType;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;

import java.util.ArrayList;

/**
 * <h1>Deserialize value compressed tables.</h1>
 *<p />
 * Value compression only exists for column based tables. For each column a distribution table is sent.
 * The count of the different values and the values themselves are read first, followed by
 * the index of the value for each row. The values are encoded into the table according to the column type.
 * A column in which all rows have the same value is flagged at the table.
 */
public final class NgRfcDeserializerCompressionColumn {

    /**
     * Shared source of all bytes and bits for every column, so each read here moves the position
     * that the next column starts from.
     */
    private final NgRfcDecompressionReader decompressorReader;
    private final NgRfcTypeReader typeReader;
    /**
     * The fields from here down are per-column state, overwritten by each deserialize or skip
     * call, so one instance handles one column at a time.
     */
    private DefaultTable table;
    private NgRfcType columnType;
    private int lengthFromReadMetaData;
    private int lengthFromRecordMD;
    private int rowCount;
    /**
     * Field position inside the row record used by every encode call and by setEdited, taken from
     * actualIndex rather than from the metadata column index.
     */
    private int index;
    /**
     * Number of dictionary entries, read as an unsigned byte and so in the range 0 to 255; it
     * sizes every values array and bounds every row index.
     */
    private short valueCount;
    /**
     * Per-column mode byte that picks between the bit-packed and the character layout for dates,
     * times and NUM values, and is passed on to the type reader for the rest.
     */
    private byte compMode;
    /**
     * Path of structure positions handed to getNestedFieldRecord, so that values land inside
     * embedded structures of the current row.
     */
    private ArrayList<Integer> indices;


    /**
     * Keeps both readers; they must read from the same stream so that dictionary values and row
     * indices stay in step.
     */
    public NgRfcDeserializerCompressionColumn(NgRfcDecompressionReader decompressorReader, NgRfcTypeReader typeReader) {
        this.decompressorReader = decompressorReader;
        this.typeReader = typeReader;
    }

    /**
     * Deserialize one column.
     *
     * @param table Table where the value has to be encoded in.
     * @param index Column index
     * @param metaData current meta data
     * @param lengthFromRecordMD Length from inner structure metaData, actual column stored in table
     * @param actualIndex Actual index for value encoding in table.
     * @param indices List of the structure paths for embedded structures.
     */
    protected void deserializeColumnWithValueCompression(DefaultTable table, int index, NgRfcMetaData metaData,
                                                         int lengthFromRecordMD, int actualIndex,
                                                         ArrayList<Integer> indices) {
        // State is stored before anything is read, because the private readers below rely on these
        // fields rather than on parameters.
        this.table = table;
        // The row count from the metadata is narrowed to int and decides how many row indices are
        // read and how many rows are filled.
        this.rowCount = (int) metaData.getRowCount();
        this.columnType = metaData.getColumnType(index);
        this.lengthFromReadMetaData = metaData.getColumnLength(index);
        this.lengthFromRecordMD = lengthFromRecordMD;
        // The record position is actualIndex, while the same-value flag further down uses the
        // metadata column index.
        this.index = actualIndex;
        this.indices = indices;
        // The header must be read in this order: the value count first, then the mode byte.
        this.valueCount = decompressorReader.readUnsignedByte();
        // A single dictionary entry means every row holds that value, and the table is told so for
        // this column; the flag is reset in the other case so an earlier setting does not carry
        // over.
        if (valueCount == 1) { //Special handling: same values for complete column
            table.changeSameValueFlag(index, true);
        } else {
            table.changeSameValueFlag(index, false);
        }
        this.compMode = decompressorReader.readByte();

        // Each branch reads the dictionary with its own layout and then fills all rows; an
        // unsupported type ends with a CbRfcException before any row is touched.
        switch (columnType) {
            case NGRFC_INT1:
                // These checks only run when Java assertions are enabled; with them off, the
                // integer path is taken whatever the mode byte is.
                assert(compMode != 78);
                deserializeInt1Values();
                break;
            case NGRFC_INT2:
                assert(compMode != 78);
                deserializeInt2Values();
                break;
            case NGRFC_INT4:
                assert(compMode != 78);
                deserializeInt4Values();
                break;
            case NGRFC_INT8:
            case NGRFC_UTCLONG:
                assert(compMode != 78);
                deserializeInt8Values();
                break;
            case NGRFC_CHAR1:
            case NGRFC_CHAR2:
                deserializeCharValues();
                break;
            case NGRFC_NUM1:
            case NGRFC_NUM2:
                deserializeNumValues();
                break;
            case NGRFC_DATE1:
            case NGRFC_DATE2:
                // Mode 74 selects the bit-packed date layout; any other mode reads the dates as
                // fixed-length characters.
                if (compMode == 74) {
                    deserializeDateValues();
                } else { // char compression
                    deserializeCharValues();
                }
                break;
            case NGRFC_TIME1:
            case NGRFC_TIME2:
                if (compMode == 72) {
                    deserializeTimeValues();
                } else {  // char compression
                    deserializeCharValues();
                }
                break;
            case NGRFC_BIN_FLOAT64:
                deserializeFloatValues();
                break;
            case NGRFC_PBCD:
                deserializePackedValues();
                break;
            case NGRFC_RAW:
                deserializeBinaryValues();
                break;
            case NGRFC_DEC_FLOAT64:
            case NGRFC_DEC_FLOAT128:
                deserializeDecFloatValues();
                break;
            case NGRFC_STRING:
                deserializeStringValues();
                break;
            case NGRFC_XSTRING:
                deserializeXStringValues();
                break;
            default:
                throw new CbRfcException("Wrong type at deserializeColumnWithValueCompression");
        }
    }

    /**
     * Reads exactly as many bytes and bits as deserializeColumnWithValueCompression would for the
     * same column, so that the next column starts at the right position; no table is changed here.
     */
    protected void skipColumnWithValueCompression(NgRfcMetaData metaData, int index) {
        columnType = metaData.getColumnType(index);
        this.lengthFromReadMetaData = metaData.getColumnLength(index);
        this.rowCount = (int) metaData.getRowCount();
        // The same two header bytes are consumed as in the deserialize path, but the same-value
        // flag is not touched.
        this.valueCount = decompressorReader.readUnsignedByte();
        this.compMode = decompressorReader.readByte();

        switch (columnType) {
            case NGRFC_INT1:
                assert(compMode != 78);
                // Skips the minimum value, whose width matches the integer type (1, 2, 4 or 8
                // bytes), before the bit width byte and the packed offsets.
                decompressorReader.skipBytes(1);
                skipIntBits();
                break;
            case NGRFC_INT2:
                assert(compMode != 78);
                decompressorReader.skipBytes(2);
                skipIntBits();
                break;
            case NGRFC_INT4:
                assert(compMode != 78);
                decompressorReader.skipBytes(4);
                skipIntBits();
                break;
            case NGRFC_INT8:
            case NGRFC_UTCLONG:
                assert(compMode != 78);
                decompressorReader.skipBytes(8);
                skipIntBits();
                break;
            case NGRFC_CHAR1:
            case NGRFC_CHAR2:
                for (int i = 0; i < valueCount; i++) {
                    typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
                }
                break;
            case NGRFC_NUM1:
            case NGRFC_NUM2:
                // Modes 79 and 67 store NUM values as characters, and the skip must match the
                // layout used by deserializeNumValues.
                if ((compMode == 79) || (compMode == 67)) {
                    for (int i = 0; i < valueCount; i++) {
                        typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
                    }
                } else {
                    for (int i = 0; i < valueCount; i++) {
                        typeReader.skipNumByte(lengthFromReadMetaData, (short) compMode);
                    }
                }
                break;
            case NGRFC_DATE1:
            case NGRFC_DATE2:
                if (compMode == 74) {
                    skipDateValues();
                } else { // char compression
                    for (int i = 0; i < valueCount; i++) {
                        typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
                    }
                }
                break;
            case NGRFC_TIME1:
            case NGRFC_TIME2:
                if (compMode == 72) {
                    skipTimeValues();
                } else {  // char compression
                    for (int i = 0; i < valueCount; i++) {
                        typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
                    }
                }
                break;
            case NGRFC_BIN_FLOAT64:
            case NGRFC_DEC_FLOAT64:
            case NGRFC_DEC_FLOAT128:
                skipFloatAndDecFloatValues();
                break;
            case NGRFC_PBCD:
                skipPackedValues();
                break;
            case NGRFC_RAW:
                skipBinaryValues();
                break;
            case NGRFC_STRING:
                skipStringValues();
                break;
            case NGRFC_XSTRING:
                skipXStringValues();
                break;
            default:
                throw new CbRfcException("Wrong type at skipColumnWithValueCompression: " + columnType);
        }

        // skip rawbits
        BitsReader bitsReader = new BitsReader(decompressorReader);
        // After the dictionary, one index per row follows, each as wide as the bit count derived
        // from the number of values, so all rowCount indices are passed over at once.
        short bitCount = (short) NgRfcUtil.getBitCountFromValues(valueCount);
        bitsReader.skipRawBits(bitCount, rowCount);
    }

    // 1 Byte ints
    private void deserializeInt1Values() {
        // The 1-byte minimum is read unsigned, so it lies between 0 and 255 before being widened
        // to int.
        short minValue = decompressorReader.readUnsignedByte();
        deserializeInts(minValue);
    }

    // 2 Byte ints
    private void deserializeInt2Values() {
        // The 2-byte and 4-byte minimums are read signed, unlike the 1-byte case.
        short minValue = decompressorReader.readShort();
        deserializeInts(minValue);
    }
    // 4 Byte ints
    private void deserializeInt4Values() {
        int minValue = decompressorReader.readInt();
        deserializeInts(minValue);
    }

    // compressed ints
    private void deserializeInts(int minValue) {

        // Integer dictionaries are stored as offsets from the minimum value, each bitCount bits
        // wide.
        long[] values = new long[valueCount];
        // This first bit width applies only to the dictionary offsets; the row indices use a width
        // derived from valueCount instead.
        short  bitCount = decompressorReader.readUnsignedByte();
        BitsReader bitsReader = new BitsReader(decompressorReader);

        for (int i = 0; i < valueCount; i++) { // read values
            // Example: with minValue 100 and 3-bit offsets, a raw offset of 5 gives the dictionary
            // value 105.
            values[i] = bitsReader.readLongLongBits(bitCount) + minValue;
        }

        // get bitCount of values
        bitCount = (short) NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        // Rows are filled from the first row onward in stream order; each row takes the next index
        // in the bit sequence.
        for (int i = 0; i < rowCount; i++) {
            // Passing true lets the call yield a record for the nested path of the current row, so
            // that values can be written there.
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            // The index selects a dictionary entry; with valueCount 3, the indices 0, 1 and 2 are
            // accepted and anything else throws.
            short pos = readValueIndex(bitsReader, bitCount);

            // Values are held as long but written as int, so only the low 32 bits reach the
            // record.
            actualRec.encodeINT((int)values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    /**
     * Same scheme as deserializeInts, but with an 8-byte minimum and the full long written to the
     * record, which is also used for UTCLONG columns.
     */
    private void deserializeInt8Values() {

        // The minimum is read as a full long, so offset plus minimum keeps 64 bits.
        long minValue = decompressorReader.readLong();
        long[] values = new long[valueCount];
        short bitCount = decompressorReader.readUnsignedByte();
        BitsReader bitsReader = new BitsReader(decompressorReader);

        for (int i = 0; i < valueCount; i++) { // read values
            values[i] = bitsReader.readLongLongBits(bitCount) + minValue;
        }

        // get bitCount of values
        bitCount = (short) NgRfcUtil.getBitCountFromValues(valueCount);
        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, bitCount);

            actualRec.encodeLONG(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    // compressed ints
    private void skipIntBits() {

        // Reads the offset width and then passes over valueCount offsets of that width, leaving
        // the stream at the row indices.
        short bitCount = decompressorReader.readUnsignedByte();
        BitsReader bitsReader = new BitsReader(decompressorReader);
        bitsReader.skipLongLongBits(bitCount, valueCount);
    }

    // date values
    private void deserializeDateValues() {
        // read values
        BitsReader bitsReader = new BitsReader(decompressorReader);
        // The type reader decodes all valueCount dates from this BitsReader, and the same reader
        // then carries on into the row indices.
        char[][] values = typeReader.readDate(bitsReader, valueCount);

        deserializeBits(bitsReader, values);
    }

    // time values
    private void deserializeTimeValues() {
        // read values
        BitsReader bitsReader = new BitsReader(decompressorReader);
        char[][] values = typeReader.readTime(bitsReader, valueCount);
        deserializeBits(bitsReader, values);
    }

    private void deserializeBits(BitsReader bitsReader, char[][] values) {

        // Shared row loop for bit-packed dates and times, each dictionary entry already turned
        // into characters.
        short bitCount = (short) NgRfcUtil.getBitCountFromValues(valueCount);
        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            // Here the index is read before the record is fetched, which is the reverse of the
            // other loops; the order of stream reads per row stays the same.
            short pos = readValueIndex(bitsReader, bitCount);

            AbstractRecord actualRecord =  table.getNestedFieldRecord(indices, true);
            actualRecord.encodeCHARS(values[pos], index);
            setEdited(actualRecord);
            table.nextRow();
        }
    }
    
    // date values
    private void skipDateValues() {
        BitsReader bitsReader = new BitsReader(decompressorReader);
        typeReader.skipDate(bitsReader, valueCount);
    }

    // time values
    private void skipTimeValues() {
        BitsReader bitsReader = new BitsReader(decompressorReader);
        typeReader.skipTime(bitsReader, valueCount);
    }

    // char values
    private void deserializeCharValues() {

        // Character dictionary entries are read whole through the type reader before any bit
        // reading starts.
        String[] values = new String[valueCount];
        for (int i = 0; i < valueCount; i++) { // read values
            // Uses both the length sent in the stream and the length of the field in the record,
            // together with the mode byte.
            values[i] = typeReader.readChars(lengthFromReadMetaData, lengthFromRecordMD, (short) compMode);
        }

        BitsReader bitsReader = new BitsReader(decompressorReader);
        // A new BitsReader is started after the byte-wise dictionary, so the row indices begin at
        // the next byte boundary.
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            actualRec.encodeCHAR(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    // num values
    private void deserializeNumValues() {
        // Entries are kept as Object because modes 79 and 67 yield Strings, while the other modes
        // yield character arrays.
        Object[] values = new Object[valueCount];
        for (int i = 0; i < valueCount; i++) { // read values
            if ((compMode == 79) || (compMode == 67)) {
                values[i] = typeReader.readChars(lengthFromReadMetaData, lengthFromRecordMD, (short) compMode);
            } else {
                values[i] = typeReader.readNum(lengthFromReadMetaData, (short) compMode);
            }
        }

        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);
        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            // The type of each entry decides which encodeNUM overload is used; the char array case
            // writes the whole array from offset 0.
            if (values[pos] instanceof String) {
                actualRec.encodeNUM((String) values[pos], index);
            } else {
                actualRec.encodeNUM((char [])values[pos], 0, ((char [])values[pos]).length, index);
            }

            setEdited(actualRec);
            table.nextRow();
        }
    }

    // float values
    private void deserializeFloatValues() {
        // Float entries come back as characters and are written with encodeCHARS, not as binary
        // numbers.
        char[][] values = new char[valueCount][];
        for (int i = 0; i < valueCount; i++) { // read values
            values[i] = typeReader.readFloat(lengthFromReadMetaData);
        }
        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            actualRec.encodeCHARS(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    private void skipFloatAndDecFloatValues() {

        for (int i = 0; i < valueCount; i++) { // skip values
            // Each float or decimal float entry takes exactly the column length from the metadata,
            // so skipping moves by valueCount times that length.
            decompressorReader.skipBytes(lengthFromReadMetaData);
        }
    }

    // packed values
    private void deserializePackedValues() {
        // Packed entries are read as bytes with a length that can differ per entry; each row's
        // written length is taken from its own entry.
        byte[][] values = new byte[valueCount][];
        for (int i = 0; i < valueCount; i++) { // read values
            values[i] = typeReader.readPacked(lengthFromReadMetaData, (short) compMode);
        }
        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);
            int lengthFromMetaData = values[pos].length;
            char chars[] = new char[lengthFromMetaData];
            // Each byte becomes one char of the same length, so encodeCHARS receives exactly as
            // many chars as the packed value had bytes.
            Converter.convertBytesToChars(values[pos], chars,false);
            actualRec.encodeCHARS(chars, 0, lengthFromMetaData, index);

            setEdited(actualRec);
            table.nextRow();
        }
    }

    private void skipPackedValues() {
        for (int i = 0; i < valueCount; i++) { // skip values
            typeReader.skipPacked((short) compMode);
        }
    }

    // raw values
    private void deserializeBinaryValues() {
        // Raw entries stay as bytes and are written to the record with encodeBYTE.
        byte[][] values = new byte[valueCount][];
        for (int i = 0; i < valueCount; i++) { // read values
            values[i] = typeReader.readRAW(lengthFromReadMetaData, (short) compMode);
        }
        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            actualRec.encodeBYTE(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    private void skipBinaryValues() {
        for (int i = 0; i < valueCount; i++) { // skip values
            typeReader.skipRAW((short) compMode);
        }
    }

    private void deserializeDecFloatValues() {
        char[][] values = new char[valueCount][];
        for (int i = 0; i < valueCount; i++) { // read values
            // Decimal floats are read as characters with the column length and written through
            // encodeCHARS, as floats are.
            values[i] = typeReader.readDecNumber(lengthFromReadMetaData);
        }
        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);
        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            actualRec.encodeCHARS(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }

    }

    private void deserializeStringValues() {
        String[] values = new String[valueCount];
        for (int i = 0; i < valueCount; i++) { // read values
            // Strings carry their own length in the stream, so no metadata length is passed.
            values[i] = typeReader.readString();
        }
        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            actualRec.encodeSTRING(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    private void skipStringValues() {
        for (int i = 0; i < valueCount; i++) { // skip values
            typeReader.skipString();
        }
    }

    // xstring values
    private void deserializeXStringValues() {
        byte[][] values = new byte[valueCount][];
        for (int i = 0; i < valueCount; i++) { // read values
            // Byte strings also carry their own length and are written with encodeXSTRING.
            values[i] = typeReader.readXString();
        }
        BitsReader bitsReader = new BitsReader(decompressorReader);
        byte bitCount = NgRfcUtil.getBitCountFromValues(valueCount);

        // write values in table at their rows
        table.firstRow();
        for (int i = 0; i < rowCount; i++) {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            short pos = readValueIndex(bitsReader, (short) bitCount);

            actualRec.encodeXSTRING(values[pos], index);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    private void skipXStringValues() {
        for (int i = 0; i < valueCount; i++) { // skip values
            typeReader.skipXString();
        }
    }

    /**
     * Reads one row's dictionary index from the bit stream and checks it against valueCount before
     * any array access.
     */
    private short readValueIndex(BitsReader bitsReader, short bitCount) {
        short pos = bitsReader.readRawBits(bitCount);
        // Example: with bitCount 2, a raw value of 3 is possible, but with valueCount 3 it is
        // rejected with a CbRfcException instead of an array index error; with valueCount 0, every
        // row fails this check.
        if (pos < 0 || pos >= valueCount) {
            throw new CbRfcException("Value index " + pos + " out of range for " + valueCount + " values");
        }
        return pos;
    }

    /**
     * Marks the field at the record position as set and flags the table as changed, which every
     * row loop does after each write.
     */
    private void setEdited(AbstractRecord record) {
        record.setInitialized(index);
        table.setModifiedWithoutOpcode();
    }
}
