/*
 * Encodes a table column as a dictionary. It scans the rows to collect the distinct values and
 * records, for each row, the position of its value in that list. It then writes a header, each
 * distinct value once, and the per-row positions as fixed-width bit fields. The counting helpers
 * fill two shared arrays: tableDataRowIndices maps a list position to the first row holding that
 * value, and posInValueList maps each row to its list position, so counting must run before any
 * value or position is written for a column. A column with 255 or more distinct values is rejected
 * by returning false before anything is written. Integer columns hand value writing to the base
 * class, while the min/max and bit-writing overrides here read only the distinct rows.
 */
package com.sap.conn.rfc.engine.ngrfc.serialize;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.engine.ngrfc.sendStream.BitsWriter;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

/**
 * Column serializer that writes the distinct values of a column followed by each row's position in that value list
 */
public final class NgRfcSerializerCompressionColumn extends NgRfcSerializerColumnBase {
    /**
     * Entry i is the row whose value sits at list position i; entry 0 is never written and stays
     * 0, so the first row always defines position 0, and 256 slots cover the highest position
     * (255) the counting loops can record.
     */
    private final int[] tableDataRowIndices = new int[256];
    /**
     * Indexed by row number and supplied through setPosInValueList; it must have an element for
     * every row, and writeValueListPositions emits its whole length.
     */
    private short[] posInValueList;

    public NgRfcSerializerCompressionColumn(Converter converter, NgRfcDataCompressionBase compressor, NgRfcSerializerType typeSerializer) {
        super(compressor, typeSerializer);
    }

    protected void setPosInValueList(short[] posInValueList) {
        this.posInValueList = posInValueList;
    }

    @Override
    protected boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Counting also fills tableDataRowIndices and posInValueList, which the value loop and
        // writeValueListPositions below depend on.
        short numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        // The check comes before any write, so a rejected column leaves the stream untouched; a
        // count from 1 to 254 fits the single count byte, e.g. 200 is written as 0xC8.
        if (numDiffValues >= 255)
            return false;

        // Header is the marker, the distinct count and the compression mode; the values follow in
        // list order, then one position per row.
        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);

        for (int i = 0; i < numDiffValues; i++) {
            // Moving the cursor to the representative row lets getFieldRecord read that value;
            // e.g. rows A,B,A,C give the list A,B,C taken from rows 0,1,3.
            table.setRow(tableDataRowIndices[i]);
            typeSerializer.serializeCharData(table.getFieldRecord(isNestedFlat, indices, false), index, compMode);
        }

        // For the A,B,A,C example the positions written are 0,1,0,2.
        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Same flow as serializeCharColumn, but each distinct value is written as binary data of
        // the given length.
        short numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeSerializer.serializeBinaryData(table.getFieldRecord(isNestedFlat, indices, false), index, length, compMode);
        }

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Same flow as serializeCharColumn, with each distinct value written through
        // serializeNumcData using the given length.
        short numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeSerializer.serializeNumcData(table.getFieldRecord(isNestedFlat, indices, false), index, length, compMode);
        }

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Distinctness is judged with the table's string comparisons rather than the primitive
        // ones.
        short numDiffValues = getNumberOfDifferentStringValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            // compMode goes into the header but is not passed to the string writer.
            typeSerializer.serializeStringData(table.getFieldRecord(isNestedFlat, indices, false), index);
        }

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Distinctness is judged with the table's xstring comparisons.
        short numDiffValues = getNumberOfDifferentXStringValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeSerializer.serializeXStringData(table.getFieldRecord(isNestedFlat, indices, false), index);
        }

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Date columns are encoded exactly as char columns with the fixed mode 67.
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        // Time columns take the same char path and mode as date columns.
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    @Override
    protected boolean serializeInt1Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        // The incoming numDiffValues is ignored and replaced by a fresh count, which also refills
        // the shared arrays the min/max and bit overrides read.
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        // Integer headers carry no compMode byte, only the marker and the count.
        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);

        // The fresh count is passed on so the base-class step works over the same distinct rows
        // recorded in tableDataRowIndices.
        super.serializeInt1Column(table, index, isNestedFlat, indices, numDiffValues);

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeInt2Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        // Same steps as serializeInt1Column, for 2-byte integers.
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);

        super.serializeInt2Column(table, index, isNestedFlat, indices, numDiffValues);

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeInt4Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        // Same steps as serializeInt1Column, for 4-byte integers.
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);

        super.serializeInt4Column(table, index, isNestedFlat, indices, numDiffValues);

        writeValueListPositions(numDiffValues);

        return true;
    }

    @Override
    protected boolean serializeInt8Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
        // Same steps as serializeInt1Column, for 8-byte integers.
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);

        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 0x56);
        compressor.compressAndWrite((byte) numDiffValues);

        super.serializeInt8Column(table, index, isNestedFlat, indices, numDiffValues);

        writeValueListPositions(numDiffValues);

        return true;
    }

    private void writeValueListPositions(short numDiffValues) throws RfcIoException {
        // The bit width per position is derived from the distinct count by NgRfcUtil, so every
        // position uses the same width.
        short bitCount = (short)NgRfcUtil.getBitCountFromValues(numDiffValues);
        BitsWriter bitsWriter = new BitsWriter(compressor);

        // Row 0's entry is not written by the counting helpers and is emitted as whatever the
        // array holds there.
        for (int i = 0; i < posInValueList.length; i++)
            bitsWriter.writeRawBits(posInValueList[i], bitCount);

        // flushRawBits ends the run after the last position, before anything else goes to the
        // compressor.
        bitsWriter.flushRawBits();
    }

    /**
     * Starts at 1 because row 0 is list position 0 through tableDataRowIndices[0]; each later row
     * either matches one of the first numDiffValues entries, receiving its position, or gets -1
     * and becomes a new entry, and the table must have more than one row.
     */
    private short getNumberOfDifferentPrimitiveValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) {
        short numDiffValues = 1;
        short posInValList;

        table.firstRow();
        assert table.getNumRows() > 1;

        if (isNestedFlat) {
            // nextRow runs before the bound test, so after the 256th distinct value the loop
            // advances once more and stops; the count can reach 256 but no index past 255 is
            // written. Trace for A,B,A: row 1 finds no match in [A] and gets position 1, row 2
            // matches position 0.
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInPrimitiveValueListNested(table.getRow(), numDiffValues, index, indices, tableDataRowIndices);

                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        } else {
            // Top-level columns are looked up directly by column index, without the indices path.
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInPrimitiveValueList(table.getRow(), numDiffValues, index, tableDataRowIndices);

                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        }

        return numDiffValues;
    }

    /**
     * Same scheme as getNumberOfDifferentPrimitiveValues, using the table's string lookups.
     */
    private short getNumberOfDifferentStringValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) {
        short numDiffValues = 1;
        short posInValList;

        table.firstRow();
        assert table.getNumRows() > 1;

        if (isNestedFlat) {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInStringValueListNested(table.getRow(), numDiffValues, index, indices, tableDataRowIndices);

                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        } else {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInStringValueList(table.getRow(), numDiffValues, index, tableDataRowIndices);

                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        }

        return numDiffValues;
    }

    /**
     * Same scheme as getNumberOfDifferentPrimitiveValues, using the table's xstring lookups.
     */
    private short getNumberOfDifferentXStringValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) {
        short numDiffValues = 1;
        short posInValList;

        table.firstRow();
        assert table.getNumRows() > 1;

        if (isNestedFlat) {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInXStringValueListNested(table.getRow(), numDiffValues, index, indices, tableDataRowIndices);

                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        } else {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInXStringValueList(table.getRow(), numDiffValues, index, tableDataRowIndices);

                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        }

        return numDiffValues;
    }

    @Override
    protected long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        // The bounds start inverted so the first value read replaces both.
        long maxValue = Long.MIN_VALUE;
        long minValue = Long.MAX_VALUE;

        // Only the distinct rows are visited, which gives the same min and max as all rows; e.g.
        // rows 5,9,5,2 yield the list 5,9,2 with min 2 and max 9.
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            long value = table.getFieldRecord(isNestedFlat, indices, false).decodeLONG(index);
            minValue = Math.min(value, minValue);
            maxValue = Math.max(value, maxValue);
        }

        return new long[]{minValue, maxValue};
    }

    @Override
    protected int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        int maxValue = Integer.MIN_VALUE;
        int minValue = Integer.MAX_VALUE;

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            int value = table.getFieldRecord(isNestedFlat, indices, false).decodeINT(index);
            minValue = Math.min(value, minValue);
            maxValue = Math.max(value, maxValue);
        }

        return new int[]{minValue, maxValue};
    }

    @Override
    protected void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices,
                                     long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
        BitsWriter bitsWriter = new BitsWriter(compressor);
        // The width byte precedes the packed values.
        compressor.compressAndWrite(bitCount);

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            long ll = table.getFieldRecord(isNestedFlat, indices, false).decodeLONG(index);
            // Each distinct value is stored as its offset from the minimum; with min 2 the list
            // 5,9,2 becomes 3,7,0.
            bitsWriter.writeLongBits(ll - minValue, (short)bitCount);
        }

        bitsWriter.flushLLBits();
    }

    @Override
    protected void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices,
                                    long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
        BitsWriter bitsWriter = new BitsWriter(compressor);
        compressor.compressAndWrite(bitCount);

        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            int ll = table.getFieldRecord(isNestedFlat, indices, false).decodeINT(index);
            // The int minus the long minimum is computed as a long, so e.g. Integer.MAX_VALUE
            // minus Integer.MIN_VALUE gives 4294967295 without overflow.
            bitsWriter.writeLongBits(ll - minValue, (short)bitCount);
        }

        bitsWriter.flushLLBits();
    }
}
