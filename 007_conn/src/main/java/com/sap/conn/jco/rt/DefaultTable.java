/*
 * Holds the rows of a table record: each row has a fixed-width char array in tableDataRows for its
 * flat fields and a block of numOdata slots in odata for object values (strings, byte arrays,
 * nested records), and a cursor row picks the row that operations such as JSON writing work on.
 * Storage grows in ensureBufferCapacity, which fills new rows by cloning a prototype taken from
 * the first initialized row. The append, insert and delete methods keep tableDataRows, odata,
 * numRows and num_init_rows in step and then call setModified. Per-field flag bytes carry a
 * same-value-in-column bit used only by flat tables. The comparison helpers test whether a column
 * holds one value throughout, or search a list of row indices for a matching row.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.json.JSonParser;
import com.sap.conn.rfc.engine.RfcUtilities;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class DefaultTable extends AbstractStructuredRecord implements JCoTable {

    static final long serialVersionUID = 310320200316L;

    //extra flag for table:
    //if the table member is FLAT table, flag can be 0 or 0x10 by it's field
    protected static final int SAME_VALUE_IN_COLUMN = 16;  //0x10

    /**
     * This field true if some of table fields were modified or a new table rows were added
     */
    protected boolean modified = false;

    /**
     * True if the table was only modified in a callback RFC. It is reset by any
     * later modification of the table and only evaluated for flat tables.
     */
    protected boolean isOnlyModifiedInCbRfc = false;

    /**
     * If this table is flat table
     */
    private boolean isFlatTable;

    /**
     * Extra rows added on each growth beyond the current capacity; zero or negative selects growth
     * by 20 percent plus 10 rows instead.
     */
    private int row_capacity_increment = 0;
    /**
     * Number of rows that tableDataRows and odata currently have room for; odata then holds
     * row_capacity * numOdata slots.
     */
    private int row_capacity = 0;
    /**
     * Count of leading rows already filled by initializeRow; it can exceed numRows when
     * ensureBufferCapacity was called ahead of appending, and deleteRow shifts those spare rows
     * too.
     */
    private int num_init_rows = 0;
    /**
     * Char prototype of a freshly initialized row, captured on the first initializeRow call and
     * cloned for every later row; null until then.
     */
    private char[] template_data = null;
    /**
     * Object-slot prototype matching template_data; only string, byte-array and nested-record
     * values are kept, and the mutable ones are cloned again for each new row.
     */
    private Object[] template_odata = null;

    protected DefaultTable(JCoRecordMetaData metaData) {
        super(4, metaData);
        // Flatness is read once from the metadata and decides which logic isInitialized,
        // isSameValue and changeSameValueFlag use.
        this.isFlatTable = ((DefaultRecordMetaData) metaData).isFlat();
        for (int i = 0; i < this.metaData.numFields; ++i) {
            flags[i] |= 1;
        }
    }

    @Override
    public DefaultRecordMetaData getRecordMetaData() {
        return (DefaultRecordMetaData) metaData;
    }

    /**
     * Makes rows 0 to required_rows-1 usable: grows the arrays when capacity is short, then runs
     * initializeRow on each row from num_init_rows upward, so rows already initialized are left
     * untouched. Example: capacity 100, increment 0 and 101 rows required gives (int)(100*1.2+10)
     * = 130 rows; from capacity 0, a request for 1 row gives 2.
     */
    @Override
    public void ensureBufferCapacity(int required_rows) {
        if (required_rows <= 0) {
            return;
        }
        // Enough initialized rows also means enough capacity, so nothing is allocated.
        if (num_init_rows >= required_rows) {
            return;
        }
        int old_row_capacity = row_capacity;
        if (row_capacity < required_rows) {
            if (row_capacity == 0) {
                row_capacity = Math.max(required_rows, 2);
            } else {
                if (row_capacity_increment <= 0) {
                    row_capacity = (int) (row_capacity * 1.2 + 10);
                } else {
                    row_capacity = row_capacity_increment + row_capacity + 1;
                }
                row_capacity = Math.max(required_rows, row_capacity);
            }
            Object[] old_odata = odata;
            char[][] old_tableDataRows = tableDataRows;
            // recalculate rowLength
            if (metaData.numFields > 0) {
                // Row width in chars is the end of the last field, which assumes the last field
                // ends furthest.
                rowLength = metaData.boffset[metaData.numFields - 1] + metaData.blength[metaData.numFields - 1];
            }
            try {
                int capacity = row_capacity * metaData.numOdata;
                if (odata == null || odata.length < capacity) {
                    odata = new Object[capacity];
                    if (old_odata != null && old_odata.length > 0) {
                        // Only references are copied, so existing rows and their object values
                        // keep their identity.
                        System.arraycopy(old_odata, 0, odata, 0, old_odata.length);
                    }
                }
                // A table with no char data (rowLength 0) never allocates tableDataRows.
                if (rowLength > 0) {
                    if (tableDataRows == null || tableDataRows.length < row_capacity) {
                        tableDataRows = new char[row_capacity][];
                        if (old_tableDataRows != null && old_tableDataRows.length > 0) {
                            System.arraycopy(old_tableDataRows, 0, tableDataRows, 0, old_tableDataRows.length);
                        }
                    }
                }
            } catch (Error error) {
                // An allocation failure such as running out of memory puts back the old arrays and
                // capacity before rethrowing, so the table keeps its old size.
                if (old_odata != null) {
                    odata = old_odata;
                }
                if (old_tableDataRows != null) {
                    tableDataRows = old_tableDataRows;
                }
                row_capacity = old_row_capacity;
                throw error;
            }
        }
        // Rows are initialized in ascending order, so on a new table row 0 builds the prototype
        // before later rows copy it.
        for (int irow = num_init_rows; irow < required_rows; irow++) {
            initializeRow(irow);
        }
        num_init_rows = required_rows;
    }

    /**
     * Makes all numRows rows usable, then widens flags with zeroed bytes when the metadata
     * declares more fields than flags covers, keeping the existing flag bits.
     */
    @Override
    protected void ensureBufferCapacity() {
        ensureBufferCapacity(numRows);
        // grow the flags if the metadata has more fields than flags
        if (flags.length < metaData.numFields) {
            byte[] newFlags = new byte[metaData.numFields];
            if (flags.length > 0) {
                System.arraycopy(flags, 0, newFlags, 0, flags.length);
            }
            flags = newFlags;
        }
    }

    /**
     * Fills row irow with default values. The first call lets the superclass initialize a new char
     * row, then snapshots it and its object slots as the prototype; later calls copy the prototype
     * instead. Object slots sit at irow * numOdata + oindex[field], e.g. row 2 with numOdata 3 and
     * oindex 1 is slot 7; oindex -1 marks a field without an object slot.
     */
    @Override
    protected void initializeRow(int irow) {
        if (template_data == null) {
            // first row: initialize it and build the row prototype from it
            if (rowLength > 0) {
                tableDataRows[irow] = new char[rowLength];
            }
            super.initializeRow(irow, null);
            // row prototype is created after the fields are initialized first time
            template_data = (rowLength > 0) ?
                tableDataRows[irow].clone() : JCoRuntime.EMPTY_CHAR_ARRAY;
            if (metaData.numOdata > 0) {
                template_odata = new Object[metaData.numOdata];
                for (int ifield = 0; ifield < metaData.numFields; ++ifield) {
                    int itype = metaData.type[ifield];
                    int idx = metaData.oindex[ifield];
                    if (idx > -1) {
                        Object template = odata[irow * metaData.numOdata + metaData.oindex[ifield]];
                        if (template != null) {
                            // Nested records and byte arrays are mutable, so the prototype takes
                            // private copies that later edits of row irow cannot alter.
                            if ((itype == JCoMetaData.TYPE_STRUCTURE || itype == JCoMetaData.TYPE_TABLE)
                                && (template instanceof JCoRecord)) {
                                template_odata[metaData.oindex[ifield]] = ((AbstractRecord) template).clone();
                            }
                            else if (itype == JCoMetaData.TYPE_XSTRING && (template instanceof byte[])) {
                                template_odata[metaData.oindex[ifield]] = ((byte[]) template).clone();
                            }
                            else if (itype == JCoMetaData.TYPE_STRING) {
                                // only Strings are immutable, discarded data of other types will be re-used
                                template_odata[metaData.oindex[ifield]] = template;
                            }
                        }
                    }
                }
            }
        } else {
            // other rows are initialized from row prototype
            if (rowLength > 0) {
                // Each row gets its own char array, so rows never share flat field data.
                tableDataRows[irow] = template_data.clone();
            }
            if (metaData.numOdata > 0) {
                for (int ifield = 0; ifield < metaData.numFields; ++ifield) {
                    int itype = metaData.type[ifield];
                    int idx = metaData.oindex[ifield];
                    if (idx > -1) {
                        Object template = template_odata[metaData.oindex[ifield]];
                        if (template != null) {
                            // Mutable values are cloned per row so that rows don't share nested
                            // records or byte arrays.
                            if ((itype == JCoMetaData.TYPE_STRUCTURE || itype == JCoMetaData.TYPE_TABLE)
                                && (template instanceof JCoRecord)) {
                                odata[irow * metaData.numOdata + metaData.oindex[ifield]] =
                                    ((AbstractRecord) template).clone();
                            }
                            else if (itype == JCoMetaData.TYPE_XSTRING && template instanceof byte[]) {
                                odata[irow * metaData.numOdata + metaData.oindex[ifield]] =
                                    ((byte[]) template).clone();
                            }
                            else if (itype == JCoMetaData.TYPE_STRING) {
                                // only Strings are immutable, discarded data of other types will be re-used
                                odata[irow * metaData.numOdata + metaData.oindex[ifield]] = template;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shrinks tableDataRows and odata to exactly numRows rows (numRows * numOdata slots) and
     * lowers row_capacity to match; arrays already that small are kept. On an allocation Error the
     * old arrays are restored and the error rethrown. The next growth then starts from capacity
     * numRows.
     */
    @Override
    public void trimToRows() {
        char[][] old_tableDataRows = null;
        Object[] old_odata = null;
        int capacity = numRows * metaData.numOdata;
        if (tableDataRows != null && tableDataRows.length > numRows) {
            old_tableDataRows = tableDataRows;
        }
        if (odata != null && odata.length > capacity) {
            old_odata = odata;
        }
        try {
            if (old_tableDataRows != null) {
                tableDataRows = new char[numRows][];
                System.arraycopy(old_tableDataRows, 0, tableDataRows, 0, numRows);
            }
            if (old_odata != null) {
                odata = new Object[capacity];
                System.arraycopy(old_odata, 0, odata, 0, capacity);
            }
            row_capacity = numRows;
        } catch (Error error) {
            if (old_tableDataRows != null) {
                tableDataRows = old_tableDataRows;
            }
            if (old_odata != null) {
                odata = old_odata;
            }
            throw error;
        }
    }

    /**
     * Flat tables answer per field from the flag bits; other tables answer for every index with
     * the table-wide modified flag.
     */
    @Override
    public boolean isInitialized(int index) {
        if(isFlatTable){
            return super.isInitialized(index);
        }
        return modified;
    }

    /**
     * Returns true only for a flat table that was modified in a callback RFC only.
     * Always false for nested tables.
    */
    public boolean isOnlyModifiedInCbRfc() {
        return isOnlyModifiedInCbRfc && isFlatTable;
    }

    /**
     * Reads bit 0x10 of the field's flag byte; false for non-flat tables whatever the flags hold.
     */
    public boolean isSameValue(int index){
        if(isFlatTable){
            return (flags[index] & SAME_VALUE_IN_COLUMN) != 0;
        }
        return false;
    }

    /**
     * Marks the field as initialized and the table as modified.
     */
    @Override
    public void setEdited(int index){
        setInitialized(index);
        // If a table field is changed, it is always not same value in column
        // Note, this flag is only valid for flat tables
        setModified();
        changeSameValueFlag(index, false);
    }

    /**
     * Sets or clears bit 0x10 in the field's flag byte; non-flat tables ignore the call.
     */
    public void changeSameValueFlag(int index, boolean isSameValue){
        if(isFlatTable){
            if(isSameValue){
                flags[index] |= SAME_VALUE_IN_COLUMN;
            }else{
                flags[index] &= ~SAME_VALUE_IN_COLUMN;
            }
        }
    }

    /**
     * SetModified directly. caller must make sure opcode on fields
     */
    public void setModifiedWithoutOpcode(){
        // Unlike setModified, this leaves isOnlyModifiedInCbRfc unchanged.
        this.modified = true;
    }

    /**
     * Marks the table as modified only in a callback RFC. Any later
     * modification of the table resets this flag.
     */
    public void setOnlyModifiedInCbRfc(){
        this.isOnlyModifiedInCbRfc = true;
    }

    /**
     * This method and setOnlyModifiedInNgrfc delegate to the callback-RFC flag methods, so both
     * names read and set the same state.
     */
    public boolean isOnlyModifiedInNgRfc() {
        return isOnlyModifiedInCbRfc();
    }

    public void setOnlyModifiedInNgrfc() {
        setOnlyModifiedInCbRfc();
    }

    private void setModified() {
        this.modified = true;
        // Any modification resets the "only modified in callback RFC" flag
        this.isOnlyModifiedInCbRfc = false;
    }

    @Override
    public int copyFrom(JCoRecord source) {
        // the fields are copied into the current row, so a table without rows gets one first
        if (numRows == 0 && source != null) {
            appendRow();
        }
        int n = super.copyFrom(source);
        // The table is marked modified whatever count super.copyFrom returns; a null source on an
        // empty table appends no row.
        setModified();
        return n;
    }

    @Override
    public final boolean isEmpty() {
        return (numRows == 0);
    }

    /**
     * Both this and isLastRow are false on an empty table regardless of the cursor.
     */
    @Override
    public final boolean isFirstRow() {
        return (numRows > 0 && row == 0);
    }

    @Override
    public final boolean isLastRow() {
        return (numRows > 0 && row == (numRows - 1));
    }

    @Override
    public final int getNumRows() {
        return numRows;
    }

    @Override
    public final int getNumColumns() {
        return metaData.numFields;
    }

    /**
     * Drops all rows and their object values but keeps the arrays and row_capacity, so refilling
     * needs no reallocation. Resetting num_init_rows makes later rows get initialized again from
     * the kept prototype. An already empty table returns early and is not marked modified.
     */
    @Override
    public void clear() {
        if (numRows == 0) {
            return;
        }
        if (tableDataRows != null) {
            Arrays.fill(tableDataRows, null);
        }
        Arrays.fill(odata, null);
        num_init_rows = 0;
        numRows = 0;
        row = 0;
        setModified();
    }

    @Override
    public void deleteAllRows() {
        //let clear do the work
        clear();
    }

    @Override
    public final void firstRow() {
        row = 0;
    }

    @Override
    public final void lastRow() {
        row = (numRows <= 0) ? 0 : (numRows - 1);
    }

    /**
     * Advances the cursor and reports whether it landed on a row; at the end the cursor stays on
     * the last row. Example: 3 rows with cursor 2 returns false and leaves the cursor at 2, so a
     * while(nextRow()) loop visits the rows after the current one.
     */
    @Override
    public final boolean nextRow() {
        boolean eor = (++row < numRows);
        if (row >= numRows) {
            row = numRows - 1;
        }
        return eor;
    }

    /**
     * At row 0 this returns false and the cursor stays at 0.
     */
    @Override
    public final boolean previousRow() {
        boolean bor = (--row >= 0);
        if (row < 0) {
            row = 0;
        }
        return bor;
    }

    @Override
    public final int getRow() {
        return row;
    }

    /**
     * Clamps to 0..numRows-1 and to 0 on an empty table. Example: with 5 rows, setRow(9) gives 4
     * and setRow(-2) gives 0.
     */
    @Override
    public void setRow(int pos) {
        row = pos;
        if (row < 0) {
            row = 0;
        } else if (row >= numRows) {
            row = (numRows > 0) ? (numRows - 1) : 0;
        }
    }

    @Override
    public void appendRow() {
        appendRows(1);
    }

    /**
     * Rows are initialized before numRows grows, so the new rows hold defaults. The cursor moves
     * to the first new row: 5 rows plus appendRows(3) leaves row 5 and numRows 8. A count below 1
     * changes nothing, not even the modified flag.
     */
    @Override
    public void appendRows(int rowCount) {
        if (rowCount < 1) {
            return;
        }
        row = numRows;
        ensureBufferCapacity(numRows + rowCount);
        //row stays at the first appended record
        numRows += rowCount;
        setModified();
    }

    /**
     * pos is clamped to 0..numRows and the cursor ends on the inserted row.
     * ensureBufferCapacity(numRows + 1) makes index numRows hold an initialized spare row; for a
     * middle insert that spare row is lifted out, rows pos..numRows-1 shift up by one, and it is
     * placed at pos. Example: 3 rows and insertRow(1): the spare at 3 is saved, row 2 moves to 3,
     * row 1 to 2, the spare goes to 1.
     */
    @Override
    public void insertRow(int pos) {
        pos = Math.min(Math.max(pos, 0), numRows);
        ensureBufferCapacity(numRows + 1);
        row = pos;
        if (pos < numRows) {
            char[] initial_row_data = null;
            Object[] initial_row_odata = null;
            if (rowLength > 0) {
                // to avoid that the newly initialized row is overwritten 
                initial_row_data = tableDataRows[numRows];
            }
            if (metaData.numOdata > 0) {
                // The spare row's object slots are copied aside because the shift below overwrites
                // its odata block.
                initial_row_odata = new Object[metaData.numOdata];
                System.arraycopy(odata, numRows * metaData.numOdata, initial_row_odata, 0, metaData.numOdata);
            }
            // Shifting runs from the top down so no row is overwritten before it has moved; char
            // rows move by reference.
            for (int irow = numRows; irow > pos; --irow) {
                if (rowLength > 0) {
                    tableDataRows[irow] = tableDataRows[irow - 1];
                }
                if (metaData.numOdata > 0) {
                    System.arraycopy(
                        odata, (irow - 1) * metaData.numOdata,
                        odata, irow * metaData.numOdata,
                        metaData.numOdata);
                }
            }
            if (rowLength > 0) {
                tableDataRows[pos] = initial_row_data;
            }
            if (metaData.numOdata > 0) {
                System.arraycopy(initial_row_odata, 0, odata, pos * metaData.numOdata, metaData.numOdata);
            }
        }
        numRows++;
        setModified();
    }

    @Override
    public void deleteRow() {
        deleteRow(row);
    }

    /**
     * Out-of-range positions are ignored. Rows after pos, including initialized spare rows beyond
     * numRows, shift down by one; the last initialized slot is then nulled so initializeRow
     * rebuilds it when reused. Example: num_init_rows 4 and deleteRow(1): rows 2 and 3 move to 1
     * and 2, slot 3 is cleared. The cursor keeps its index when still in range, so deleting a row
     * before it makes it address the following record.
     */
    @Override
    public void deleteRow(int pos) {
        if (pos < 0 || pos >= numRows) {
            return;
        }
        for (int i = pos + 1; i < num_init_rows; ++i) {
            if (rowLength > 0) {
                tableDataRows[i - 1] = tableDataRows[i];
            }
            if (metaData.numOdata > 0) {
                System.arraycopy(
                    odata, i * metaData.numOdata,
                    odata, (i - 1) * metaData.numOdata,
                    metaData.numOdata);
            }
        }
        setModified();
        num_init_rows--;
        numRows--;
        row = Math.min(Math.max(row, 0), numRows - 1);
        if (rowLength > 0) {
            tableDataRows[num_init_rows] = null;
        }
        if (metaData.numOdata > 0) {
            // free the structure/table fields for garbage collection
            for (int i = 0; i < metaData.numOdata; ++i) {
                odata[i + num_init_rows * metaData.numOdata] = null;
            }
        }
    }

    /**
     * Walks the rows after the current cursor row and checks that the nested record reached
     * through indices holds the same primitive value in columnIndex as actualRec; the cursor ends
     * on the last row. Returns true when no later row exists.
     */
    public final boolean equalValuesInPrimitiveColumnNested(int columnIndex, List<Integer> indices, AbstractRecord actualRec) {
        while (nextRow()) {
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            assert(indices.size() > 0);
            if (!tempRec.equalsValuesInPrimitiveField(columnIndex, actualRec)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the column's char range in each row against row 0 and stops at the first
     * difference. Expects at least one row with char data, since it reads tableDataRows[0]; a
     * single row gives true.
     */
    public final boolean equalValuesInPrimitiveColumn(int columnIndex) {
        int ioffset = metaData.boffset[columnIndex];
        int ilength = metaData.blength[columnIndex];
        char[] fixValue = tableDataRows[0];
        for (int i = 1; i < numRows; i++) {
            char[] changingValue = tableDataRows[i];
            if (!RfcUtilities.charArraySequenceEquals(fixValue, ioffset, changingValue, ioffset, ilength)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decoded strings compared as in the primitive variant: two nulls count as equal, null against
     * non-null does not, otherwise equals decides.
     */
    public final boolean equalValuesInStringColumnNested(int columnIndex, List<Integer> indices, String fixValue) {
        while (nextRow()) {
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            String tempValue = tempRec.decodeSTRING(columnIndex);
            if ((fixValue == null) ^ (tempValue == null)) {
                return false;
            }
            if ((fixValue != null) && !fixValue.equals(tempValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Row 0's string sits at odata[oindex[columnIndex]] and row i's at i * numOdata + oindex; e.g.
     * numOdata 2, oindex 1, row 3 reads slot 7. Null matches only null.
     */
    public final boolean equalValuesInStringColumn(int columnIndex) {
        String s_fixValue = (String) odata[metaData.oindex[columnIndex]];
        for (int i = 1; i < numRows; i++) {
            String s_changingValue = (String) odata[i * metaData.numOdata + metaData.oindex[columnIndex]];
            if ((s_fixValue == null) ^ (s_changingValue == null)) {
                return false;
            }
            if ((s_fixValue != null) && !s_fixValue.equals(s_changingValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arrays.equals treats two nulls as equal and otherwise compares contents byte by byte.
     */
    public final boolean equalValuesInXStringColumnNested(int columnIndex, List<Integer> indices, byte[] fixValue) {
        while (nextRow()) {
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            byte[] tempValue = tempRec.decodeXSTRING(columnIndex);
            if (!Arrays.equals(fixValue, tempValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same slot layout as equalValuesInStringColumn, with byte arrays compared by content.
     */
    public final boolean equalValuesInXStringColumn(int columnIndex) {
        byte[] xs_fixValue = (byte[]) odata[metaData.oindex[columnIndex]];
        for (int i = 1; i < numRows; i++) {
            byte[] xs_changingValue = (byte[]) odata[i * metaData.numOdata + metaData.oindex[columnIndex]];
            if (!Arrays.equals(xs_fixValue, xs_changingValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the first numRowsToCheck entries of tableDataRowIndices for a row whose nested
     * record matches, in columnIndex, the nested record at the current cursor row. Returns the
     * position in that index list, not the row number, or -1. The cursor is moved with setRow for
     * each candidate and restored before every return.
     */
    public final short posInPrimitiveValueListNested(int rowIndexSavedRec,
                                                     int numRowsToCheck,
                                                     int columnIndex,
                                                     List<Integer> indices,
                                                     int[] tableDataRowIndices) {
        int rowSave = row;
        AbstractRecord savedRec = getNestedFieldRecord(indices, false);
        for (short i = 0; i < numRowsToCheck; i++) {
            setRow(tableDataRowIndices[i]);
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            assert(indices.size() > 0);
            if (tempRec.equalsValuesInPrimitiveField(columnIndex, savedRec)) {
                setRow(rowSave);
                return i;
            }
        }
        setRow(rowSave);
        return -1;
    }

    /**
     * Compares the char range of columnIndex in row rowIndexSavedRec with the rows listed in
     * tableDataRowIndices. Example: indices {4, 7, 9}, numRowsToCheck 3 and only row 7 matching
     * returns 1.
     */
    public final short posInPrimitiveValueList(int rowIndexSavedRec,
                                               int numRowsToCheck,
                                               int columnIndex,
                                               int[] tableDataRowIndices) {
        int ioffset = metaData.boffset[columnIndex];
        int ilength = metaData.blength[columnIndex];
        char[] fixValue = tableDataRows[rowIndexSavedRec];
        for (short i = 0; i < numRowsToCheck; i++) {
            char[] changingValue = tableDataRows[tableDataRowIndices[i]];
            if (RfcUtilities.charArraySequenceEquals(fixValue, ioffset, changingValue, ioffset, ilength)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as posInPrimitiveValueListNested with decoded strings; null matches only null.
     */
    public final short posInStringValueListNested(int rowIndexSavedRec,
                                                  int numRowsToCheck,
                                                  int columnIndex,
                                                  List<Integer> indices,
                                                  int[] tableDataRowIndices) {
        int rowSave = row;
        AbstractRecord savedRec = getNestedFieldRecord(indices, false);
        String fixValue = savedRec.decodeSTRING(columnIndex);
        for (short i = 0; i < numRowsToCheck; i++) {
            setRow(tableDataRowIndices[i]);
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            String tempValue = tempRec.decodeSTRING(columnIndex);
            if ((fixValue == null && tempValue == null)
                || (fixValue != null && fixValue.equals(tempValue))) {
                setRow(rowSave);
                return i;
            }
        }
        setRow(rowSave);
        return -1;
    }

    /**
     * Reads strings straight from odata at row * numOdata + oindex[columnIndex]; null matches only
     * null and the first match wins.
     */
    public final short posInStringValueList(int rowIndexSavedRec,
                                            int numRowsToCheck,
                                            int columnIndex,
                                            int[] tableDataRowIndices) {
        String s_fixValue = (String) odata[rowIndexSavedRec * metaData.numOdata + metaData.oindex[columnIndex]];
        for (short i = 0; i < numRowsToCheck; i++) {
            String s_changingValue = (String) odata[tableDataRowIndices[i] * metaData.numOdata + metaData.oindex[columnIndex]];
            if ((s_fixValue == null && s_changingValue == null)
                || (s_fixValue != null && s_fixValue.equals(s_changingValue))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as the nested string search, with byte arrays compared by Arrays.equals.
     */
    public final short posInXStringValueListNested(int rowIndexSavedRec,
                                                   int numRowsToCheck,
                                                   int columnIndex,
                                                   List<Integer> indices,
                                                   int[] tableDataRowIndices) {
        int rowSave = row;
        AbstractRecord savedRec = getNestedFieldRecord(indices, false);
        byte[] fixValue = savedRec.decodeXSTRING(columnIndex);
        for (short i = 0; i < numRowsToCheck; i++) {
            setRow(tableDataRowIndices[i]);
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            byte[] tempValue = tempRec.decodeXSTRING(columnIndex);
            if (Arrays.equals(fixValue, tempValue)) {
                setRow(rowSave);
                return i;
            }
        }
        setRow(rowSave);
        return -1;
    }

    /**
     * Byte-array counterpart of posInStringValueList, compared by content.
     */
    public final short posInXStringValueList(int rowIndexSavedRec,
                                             int numRowsToCheck,
                                             int columnIndex,
                                             int[] tableDataRowIndices) {
        byte[] xs_fixValue = (byte[]) odata[rowIndexSavedRec * metaData.numOdata + metaData.oindex[columnIndex]];
        for (short i = 0; i < numRowsToCheck; i++) {
            byte[] xs_changingValue = (byte[]) odata[tableDataRowIndices[i] * metaData.numOdata + metaData.oindex[columnIndex]];
            if (Arrays.equals(xs_fixValue, xs_changingValue)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public JCoRecordFieldIterator getRecordFieldIterator() {
        return new DefaultRecordFieldIterator(this);
    }

    // indices must not be empty; the last index is the one of the table field
    public static int getNestedTableFieldIndex(List<Integer> indices) {
        return indices.get(indices.size() - 1).intValue();
    }

    /**
     * Writes a JSON array with one element per row, produced by the superclass while the cursor
     * points at that row, e.g. two rows give [r0,r1] and an empty table gives []. The finally
     * block puts the cursor back even when the writer throws.
     */
    @Override
    void toJSONDocument(Writer writer) throws IOException {
        int saveRow = row;
        try {
            writer.write('[');
            for (int i = 0; i < numRows; i++) {
                row = i;
                if (i > 0) {
                    writer.write(',');
                }
                super.toJSONDocument(writer);
            }
            writer.write(']');
        } finally {
            row = saveRow;
        }
    }

    @Override
    protected void readValuesFromJSON(JSonParser parser) {
        // Replaces the contents. Clearing drops the old rows, so the first appended row is index 0
        // and is built anew.
        clear();
        try {
            parser.assertChar('[');
            row = 0;
            // Peeks the next non-blank char; anything other than ']' is pushed back and starts a
            // row. appendRow puts the cursor on the new row, so row > 0 holds exactly for the
            // second and later elements, which must be preceded by a comma.
            while ((parser.nextNonBlankChar()) != ']') {
                parser.undo();
                appendRow();
                if (row > 0) {
                    parser.assertChar(',');
                }
                // The superclass parses the element into the newly appended row.
                super.readValuesFromJSON(parser);
            }
        } catch (IOException ioex) {
            // A read failure is traced and rethrown unchecked with the cause attached; rows parsed
            // before the failure stay in the table.
            Trace.fireTraceCritical("[JCoAPI] JCoRecord(DefaultTable).readValuesFromJSON(" + metaData.getName()
                + ") throws " + ioex.toString());
            throw new RuntimeException("Reading table " + metaData.getName() + " from JSON failed", ioex);
        }
    }
}
