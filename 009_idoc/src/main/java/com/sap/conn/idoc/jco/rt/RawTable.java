package com.sap.conn.idoc.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;

import java.util.Arrays;

/**
 * Table parameter of the IDoc functions. Besides the usual field access it reads and writes the
 * characters of a row as they are held, so an IDoc control record or the data of a segment is
 * moved into or out of a row without a conversion per field. The char positions are those of the
 * table's row buffer: character fields lie one after the other, one char per character.
 */
public class RawTable extends DefaultTable {

    static final long serialVersionUID = 1000L;

    /** Start of each field in the row buffer, in chars. */
    private final int[] rawOffset;
    /** Chars of each field in the row buffer. */
    private final int[] rawLength;

    public RawTable(JCoRecordMetaData metaData) {
        super(metaData);
        final int n = metaData.getFieldCount();
        rawOffset = new int[n];
        rawLength = new int[n];
        for (int i = 0; i < n; i++) {
            rawOffset[i] = (i == 0) ? 0 : rawOffset[i - 1] + rawLength[i - 1];
            rawLength[i] = getBufferLength(metaData, i);
        }
    }

    /**
     * The chars a field takes in the row buffer: one per character for CHAR, NUM, DATE and TIME,
     * one per two bytes for the other flat types, none for the types held as objects.
     */
    private static int getBufferLength(JCoRecordMetaData metaData, int index) {
        switch (metaData.getType(index)) {
            case JCoMetaData.TYPE_CHAR:
            case JCoMetaData.TYPE_NUM:
            case JCoMetaData.TYPE_DATE:
            case JCoMetaData.TYPE_TIME:
                return metaData.getLength(index);
            case JCoMetaData.TYPE_STRING:
            case JCoMetaData.TYPE_XSTRING:
            case JCoMetaData.TYPE_STRUCTURE:
            case JCoMetaData.TYPE_TABLE:
            case JCoMetaData.TYPE_ABAPOBJECT:
            case JCoMetaData.TYPE_EXCEPTION:
                return 0;
            default:
                return (Math.max(metaData.getByteLength(index), metaData.getUnicodeByteLength(index)) + 1) / 2;
        }
    }

    /**
     * @return the number of chars of a row
     */
    public int getRawRowLength() {
        return rowLength;
    }

    /**
     * @return a copy of the chars of the current row
     */
    public char[] getRawRow() {
        return (rowLength > 0) ? Arrays.copyOf(tableDataRows[row], rowLength) : new char[0];
    }

    /**
     * Copies chars to the start of the current row, as many as the row holds; chars of the row
     * behind them stay as they are. Every field counts as set.
     */
    public void setRawRow(char[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, tableDataRows[row], 0, Math.min(length, rowLength));
        for (int i = 0; i < rawLength.length; i++) {
            setEdited(i);
        }
    }

    /**
     * @return a copy of the chars of field index in the current row, trailing blanks included
     */
    public char[] getRawChars(int index) {
        return Arrays.copyOfRange(tableDataRows[row], rawOffset[index], rawOffset[index] + rawLength[index]);
    }

    /**
     * Puts chars into field index of the current row: as many as the field holds, the rest of the
     * field is blank.
     */
    public void setRawChars(int index, char[] src, int srcOffset, int length) {
        final int offset = rawOffset[index];
        final int n = Math.min(length, rawLength[index]);
        final char[] buffer = tableDataRows[row];
        System.arraycopy(src, srcOffset, buffer, offset, n);
        Arrays.fill(buffer, offset + n, offset + rawLength[index], ' ');
        setEdited(index);
    }
}
