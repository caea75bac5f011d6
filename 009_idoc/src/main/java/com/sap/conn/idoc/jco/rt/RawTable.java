package com.sap.conn.idoc.jco.rt;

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

    public RawTable(JCoRecordMetaData metaData) {
        super(metaData);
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
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            setEdited(i);
        }
    }

    /**
     * @return a copy of the chars of field index in the current row, trailing blanks included
     */
    public char[] getRawChars(int index) {
        final int offset = metaData.boffset[index];
        return Arrays.copyOfRange(tableDataRows[row], offset, offset + metaData.blength[index]);
    }

    /**
     * Puts chars into field index of the current row: as many as the field holds, the rest of the
     * field is blank.
     */
    public void setRawChars(int index, char[] src, int srcOffset, int length) {
        final int offset = metaData.boffset[index];
        final int n = Math.min(length, metaData.blength[index]);
        final char[] buffer = tableDataRows[row];
        System.arraycopy(src, srcOffset, buffer, offset, n);
        Arrays.fill(buffer, offset + n, offset + metaData.blength[index], ' ');
        setEdited(index);
    }
}
