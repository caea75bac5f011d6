/*
 * Encodes a table column as a single value when every row holds the same one, and returns false
 * without writing anything when the rows differ. For a top-level column that is not initialized,
 * the single byte 73 is written and the column counts as done. Otherwise the table's cached
 * same-value flag or a full column comparison decides, and success sets that flag so later calls
 * skip the scan. Nested columns are compared against the first row's record through the indices
 * path on every call, with no caching. A qualifying column gets the marker, the count 1 and a mode
 * byte, followed by the first row's value; the min/max and bit-writing hooks throw CbRfcException
 * if called.
 */
package com.sap.conn.rfc.engine.ngrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

/**
 * Column serializer for columns whose rows all hold the same value
 */
public final class NgRfcSerializerSimpleColumn extends NgRfcSerializerColumnBase {
    public NgRfcSerializerSimpleColumn(NgRfcDataCompressionBase compressor, NgRfcSerializerType typeSerializer) {
        super(compressor, typeSerializer);
    }

    @Override
    protected boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        AbstractRecord actualRec;
        char[] value;

        // Top-level columns use the table's own flags and checks; the nested branch reaches the
        // field through indices.
        if (!isNestedFlat) {
            // An uninitialized column gets only this one byte, with no header, and is reported as
            // handled.
            if (!table.isInitialized(index)) {
                compressor.compressAndWrite((byte) 73);
                return true;
            }

            // If the cached flag is already set, the column scan is skipped.
            if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index))
                return false;

            // Caching the result means the next call for this column skips
            // equalValuesInPrimitiveColumn.
            table.changeSameValueFlag(index, true);
            // The cursor goes to the first row so the decoded value is row 0's, which stands for
            // every row.
            table.firstRow();
            actualRec = table;
            value = actualRec.decodeCHARARRAY(index);
        } else {
            table.firstRow();
            // The first row's nested record is both the comparison reference and the source of the
            // written value.
            actualRec = table.getNestedFieldRecord(indices, false);
            if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec))
                return false;
            value = actualRec.decodeCHARARRAY(index);
        }

        compressor.compressAndWrite((byte) 0x56);
        // The count byte is always 1, since exactly one value follows.
        compressor.compressAndWrite((byte) 0x1);
        compressor.compressAndWrite(compMode);

        // The char value is passed already decoded rather than as a record and index.
        typeSerializer.serializeCharData(value, compMode);

        return true;
    }

    @Override
    protected boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        AbstractRecord actualRec;

        if (!isNestedFlat) {
            if (!table.isInitialized(index)) {
                compressor.compressAndWrite((byte) 73);
                return true;
            }

            // Same cached-flag and full-scan test as the char path.
            if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index))
                return false;

            table.changeSameValueFlag(index, true);
            table.firstRow();
            actualRec = table;
        } else {
            table.firstRow();
            actualRec = table.getNestedFieldRecord(indices, false);
            if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec))
                return false;
        }

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) 0x1);
        compressor.compressAndWrite(compMode);

        // Binary data is read from the first row's record using the field's length and mode.
        typeSerializer.serializeBinaryData(actualRec, index, length, compMode);

        return true;
    }

    @Override
    protected boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        AbstractRecord actualRec;

        if (!isNestedFlat) {
            if (!table.isInitialized(index)) {
                compressor.compressAndWrite((byte) 73);
                return true;
            }

            // Same cached-flag and full-scan test as the char path.
            if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index))
                return false;

            table.changeSameValueFlag(index, true);
            table.firstRow();
            actualRec = table;
        } else {
            table.firstRow();
            actualRec = table.getNestedFieldRecord(indices, false);
            if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec))
                return false;
        }

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) 0x1);
        compressor.compressAndWrite(compMode);
        // The numeric value is read from the first row's record, with the field's length and mode.
        typeSerializer.serializeNumcData(actualRec, index, length, compMode);

        return true;
    }

    @Override
    protected boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        AbstractRecord actualRec;
        String value;

        if (!isNestedFlat) {
            if (!table.isInitialized(index)) {
                compressor.compressAndWrite((byte) 73);
                return true;
            }

            // Equality here uses the table's string comparison.
            if (!table.isSameValue(index) && !table.equalValuesInStringColumn(index))
                return false;

            table.changeSameValueFlag(index, true);
            table.firstRow();
            actualRec = table;
            value = actualRec.decodeSTRING(index);
        } else {
            table.firstRow();
            actualRec = table.getNestedFieldRecord(indices, false);
            // In the nested case the value is decoded first because the string comparison takes
            // the value itself.
            value = actualRec.decodeSTRING(index);
            if (!table.equalValuesInStringColumnNested(index, indices, value))
                return false;
        }

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) 0x1);
        compressor.compressAndWrite(compMode);
        // compMode is written in the header but not passed to the string writer.
        typeSerializer.serializeStringData(value);

        return true;
    }

    @Override
    protected boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        AbstractRecord actualRec;
        byte[] value;

        if (!isNestedFlat) {
            if (!table.isInitialized(index)) {
                compressor.compressAndWrite((byte) 73);
                return true;
            }

            if (!table.isSameValue(index) && !table.equalValuesInXStringColumn(index))
                return false;

            table.changeSameValueFlag(index, true);
            table.firstRow();
            actualRec = table;
            value = actualRec.decodeXSTRING(index);
        } else {
            table.firstRow();
            actualRec = table.getNestedFieldRecord(indices, false);
            // As with strings, the nested xstring value is decoded before the comparison that
            // needs it.
            value = actualRec.decodeXSTRING(index);
            if (!table.equalValuesInXStringColumnNested(index, indices, value))
                return false;
        }

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) 0x1);
        compressor.compressAndWrite(compMode);
        typeSerializer.serializeXStringData(value);

        return true;
    }

    @Override
    protected boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Date columns reuse the char path with the fixed mode 67.
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Time columns reuse the same char path and mode as date columns.
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeInt1Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        // All four integer widths share serializeSimpleIntColumn; the numDiffValues argument is
        // not used.
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeInt2Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeInt4Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeInt8Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices);
    }

    private boolean serializeSimpleIntColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        AbstractRecord actualRec;

        if (!isNestedFlat) {
            if (!table.isInitialized(index)) {
                compressor.compressAndWrite((byte) 73);
                return true;
            }

            if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index))
                return false;

            table.changeSameValueFlag(index, true);
            table.firstRow();
            actualRec = table;
        } else {
            table.firstRow();
            actualRec = table.getNestedFieldRecord(indices, false);
            if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec))
                return false;
        }

        // Integer headers put the byte 'N' in the mode slot instead of a passed compMode.
        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) 0x1);

        // The length comes from entry [1][index] of the record's metadata lengths and is handed to
        // serializeNumber.
        int length = actualRec.getMetaData().getLengths()[1][index];

        compressor.compressAndWrite((byte) 'N');
        typeSerializer.serializeNumber(actualRec, index, length);

        return true;
    }

    @Override
    protected long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        // This serializer computes no value range, so this hook throws CbRfcException on any call.
        throw new CbRfcException("Wrong call");
    }

    @Override
    protected int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        // Same as the long variant; int ranges are not computed here either.
        throw new CbRfcException("Wrong call");
    }

    @Override
    protected void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
        // Values are never bit-packed here, so this hook always throws.
        throw new CbRfcException("Wrong call");
    }

    @Override
    protected void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
        // Same as serializeLongBits; this hook also always throws.
        throw new CbRfcException("Wrong call");
    }
}
