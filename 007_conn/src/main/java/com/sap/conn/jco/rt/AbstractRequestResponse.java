/*
 * Presents the parameters of up to three parameter lists as one flat record whose fields are
 * numbered across the lists in slot order. The constructor builds the merged metadata through
 * createMetaData and then fills two parallel arrays that map each combined field number to a list
 * slot and to the field's index inside that list. Every value accessor checks the combined index,
 * picks the owning list through list(index) and calls the same method there with the inner index.
 * clear, clone, equals and hashCode work list by list, while copyFrom goes through the record's
 * own setters.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * One record over the parameters of up to three parameter lists of a function: the one-way list
 * (imports of a request, exports of a response), the changing and the table parameters, in this
 * order. The values stay in the lists; every field access is passed on to the list and index the
 * field maps to.
 */
abstract class AbstractRequestResponse extends AbstractRecord {

    static final long serialVersionUID = 3000120080918L;

    /**
     * Always three slots in the fixed order one-way, changing, tables; an absent list leaves its
     * slot null instead of shifting the others, because mappedList stores slot numbers.
     */
    AbstractRecord[] lists;
    /**
     * Per field of this record the number of its list in lists and its index in that list.
     */
    int[] mappedList;
    /**
     * Parallel to mappedList: entry i is the position of combined field i inside
     * lists[mappedList[i]].
     */
    int[] mappedIndex;
    AbapException[] exceptions;

    AbstractRequestResponse(String name, int recType, JCoParameterList oneway, JCoParameterList changing,
        JCoParameterList tables, AbapException[] exceptions) {
        // The merged metadata must exist before the mapping arrays can be sized, and its field
        // order is the same slot order as the loop below, so both walks must keep skipping null
        // lists in the same way.
        super(recType, createMetaData(name, new JCoParameterList[] { oneway, changing, tables }));
        this.lists = new AbstractRecord[] { (AbstractRecord) oneway, (AbstractRecord) changing, (AbstractRecord) tables };
        this.exceptions = exceptions;
        // Example: a one-way list with 2 fields, no changing list and a tables list with 1 field
        // give 3 fields, mappedList {0, 0, 2} and mappedIndex {0, 1, 0}.
        this.mappedList = new int[metaData.numFields];
        this.mappedIndex = new int[metaData.numFields];
        int index = 0;
        for (int l = 0; l < lists.length; l++) {
            // A null list uses up no combined index, but l still advances, so the tables list
            // keeps slot number 2 in mappedList.
            if (lists[l] != null) {
                for (int i = 0; i < lists[l].getFieldCount(); i++, index++) {
                    mappedList[index] = l;
                    mappedIndex[index] = i;
                }
            }
        }
    }

    /**
     * The parameters of all given lists, one after the other, with their list attributes.
     */
    private static DefaultListMetaData createMetaData(String name, JCoParameterList[] lists) {
        DefaultListMetaData meta = new DefaultListMetaData(name);
        for (JCoParameterList list : lists) {
            // Skipped here exactly as in the constructor, which keeps field numbering and mapping
            // in step.
            if (list == null) {
                continue;
            }
            JCoListMetaData md = list.getListMetaData();
            for (int i = 0; i < md.getFieldCount(); i++) {
                // The attributes are ORed together, so a parameter flagged as both import and
                // export keeps both bits in the merged metadata.
                int flags = (md.isOptional(i) ? DefaultListMetaData.OPTIONAL : 0)
                    | (md.isImport(i) ? DefaultListMetaData.IMPORT : 0)
                    | (md.isExport(i) ? DefaultListMetaData.EXPORT : 0)
                    | (md.isChanging(i) ? DefaultListMetaData.CHANGING : 0);
                // The record metadata is passed when the list has it; otherwise only the record
                // type name is handed on.
                JCoRecordMetaData recordMetaData = md.getRecordMetaData(i);
                meta.add(md.getName(i), md.getType(i), md.getByteLength(i), md.getUnicodeByteLength(i), md.getDecimals(i),
                    md.getDefault(i), md.getDescription(i), flags,
                    (recordMetaData != null) ? recordMetaData : md.getRecordTypeName(i), md.getRecordFieldName(i),
                    md.getExtendedFieldMetaData(i));
            }
        }
        // Locked only after the fields of every list have been added.
        meta.lock();
        return meta;
    }

    /**
     * The values are held by the lists; this record keeps no buffers of its own.
     */
    @Override
    protected void ensureBufferCapacity() {
    }

    /**
     * @return the parameter list holding the field
     */
    public JCoParameterList getMappedList(int index) {
        // The index is checked against the merged metadata before either mapping array is read.
        metaData.checkIndex(index);
        return (JCoParameterList) lists[mappedList[index]];
    }

    /**
     * @return the index of the field in its parameter list
     */
    public int getMappedIndex(int index) {
        metaData.checkIndex(index);
        return mappedIndex[index];
    }

    /**
     * Shared by every delegating accessor. In a call such as
     * list(index).getInt(mappedIndex[index]), Java evaluates the target before the argument, so
     * checkIndex runs before mappedIndex is read.
     */
    private AbstractRecord list(int index) {
        metaData.checkIndex(index);
        return lists[mappedList[index]];
    }

    /*
     * field access, passed on to the lists
     */

    @Override
    public JCoField getField(int index) {
        // A new field object bound to this record is made on each call; reading or writing through
        // it comes back to the delegating methods here.
        metaData.checkIndex(index);
        return new DefaultParameterField(this, index);
    }

    @Override
    public boolean isInitialized(int index) {
        // Example with the mapping above: combined field 2 becomes isInitialized(0) on the tables
        // list.
        return list(index).isInitialized(mappedIndex[index]);
    }

    @Override
    public void setInitialized(int index) {
        list(index).setInitialized(mappedIndex[index]);
    }

    @Override
    public void setEdited(int index) {
        list(index).setEdited(mappedIndex[index]);
    }

    @Override
    void setValueInternal(int index, String text) {
        list(index).setValueInternal(mappedIndex[index], text);
    }

    @Override
    public Object getValue(int index) {
        return list(index).getValue(mappedIndex[index]);
    }

    @Override
    public String getString(int index) {
        return list(index).getString(mappedIndex[index]);
    }

    @Override
    public char getChar(int index) {
        return list(index).getChar(mappedIndex[index]);
    }

    @Override
    public char[] getCharArray(int index) {
        return list(index).getCharArray(mappedIndex[index]);
    }

    @Override
    public byte getByte(int index) {
        return list(index).getByte(mappedIndex[index]);
    }

    @Override
    public byte[] getByteArray(int index) {
        return list(index).getByteArray(mappedIndex[index]);
    }

    @Override
    public short getShort(int index) {
        return list(index).getShort(mappedIndex[index]);
    }

    @Override
    public int getInt(int index) {
        return list(index).getInt(mappedIndex[index]);
    }

    @Override
    public long getLong(int index) {
        return list(index).getLong(mappedIndex[index]);
    }

    @Override
    public float getFloat(int index) {
        return list(index).getFloat(mappedIndex[index]);
    }

    @Override
    public double getDouble(int index) {
        return list(index).getDouble(mappedIndex[index]);
    }

    @Override
    public BigInteger getBigInteger(int index) {
        return list(index).getBigInteger(mappedIndex[index]);
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return list(index).getBigDecimal(mappedIndex[index]);
    }

    @Override
    public Date getDate(int index) {
        return list(index).getDate(mappedIndex[index]);
    }

    @Override
    public Date getTime(int index) {
        return list(index).getTime(mappedIndex[index]);
    }

    @Override
    public InputStream getBinaryStream(int index) {
        return list(index).getBinaryStream(mappedIndex[index]);
    }

    @Override
    public Reader getCharacterStream(int index) {
        return list(index).getCharacterStream(mappedIndex[index]);
    }

    @Override
    public JCoStructure getStructure(int index) {
        return list(index).getStructure(mappedIndex[index]);
    }

    @Override
    public JCoTable getTable(int index) {
        return list(index).getTable(mappedIndex[index]);
    }

    @Override
    public JCoAbapObject getAbapObject(int index) {
        return list(index).getAbapObject(mappedIndex[index]);
    }

    @Override
    public String getClassNameOfValue(int index) {
        return list(index).getClassNameOfValue(mappedIndex[index]);
    }

    @Override
    public void setValue(int index, String value) {
        // Conversion and validation of the value are left to the owning list, which is handed the
        // inner index.
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, char value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, char[] value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, char[] value, int offset, int length) {
        list(index).setValue(mappedIndex[index], value, offset, length);
    }

    @Override
    public void setValue(int index, short value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, int value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, long value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, float value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, double value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, byte value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, byte[] value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, BigInteger value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, BigDecimal value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, Date value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, JCoStructure value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, JCoTable value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, JCoAbapObject value) {
        list(index).setValue(mappedIndex[index], value);
    }

    @Override
    public void setValue(int index, Object value) {
        // Also the path copyFrom uses, so copied values reach the owning list through this
        // delegation.
        list(index).setValue(mappedIndex[index], value);
    }

    /*
     * record operations on all lists
     */

    @Override
    public void clear() {
        // Only the lists hold values, so clearing each present list clears the whole record; null
        // slots are skipped.
        for (AbstractRecord list : lists) {
            if (list != null) {
                list.clear();
            }
        }
    }

    /**
     * Copies the fields with the same name and type through the setters.
     */
    @Override
    public int copyFrom(JCoRecord source) {
        // A null source is rejected before any field is touched.
        if (source == null) {
            throw new IllegalArgumentException("The source record to copy from is null");
        }
        int n = 0;
        // Fields are matched by name and then by type against the merged metadata. Example: a
        // source with A (initialized, same type), B (uninitialized, same type) and C (other type)
        // returns 2 but writes only A.
        for (int i = 0, count = source.getMetaData().getFieldCount(); i < count; i++) {
            String name = source.getMetaData().getName(i);
            // hasField guards indexOf, so a name missing from this record is never looked up.
            if (metaData.hasField(name) && source.getMetaData().getType(i) == metaData.type[metaData.indexOf(name)]) {
                n++;
                // An uninitialized source field still counts toward the result but leaves the
                // target value as it is.
                if (source.isInitialized(i)) {
                    setValue(metaData.indexOf(name), source.getValue(i));
                }
            }
        }
        return n;
    }

    /**
     * The lists are cloned with the record.
     */
    @Override
    public Object clone() {
        // A new array of cloned lists replaces the one taken from super.clone, so writes through
        // the clone go to its own lists. The mapping arrays are not replaced; they are only read
        // after construction.
        AbstractRequestResponse obj = (AbstractRequestResponse) super.clone();
        obj.lists = new AbstractRecord[lists.length];
        for (int l = 0; l < lists.length; l++) {
            // Null slots stay null, so every slot number in mappedList still points to a list of
            // the same kind.
            obj.lists[l] = (lists[l] == null) ? null : (AbstractRecord) lists[l].clone();
        }
        return obj;
    }

    /**
     * Same kind, equal metadata and equal lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AbstractRequestResponse)) {
            return false;
        }
        AbstractRequestResponse rr = (AbstractRequestResponse) obj;
        // Kind and merged metadata are compared first, which also makes the field layouts of both
        // records agree before the lists are compared.
        if (recType != rr.recType || !metaData.equals(rr.metaData)) {
            return false;
        }
        for (int l = 0; l < lists.length; l++) {
            // A null slot matches only a null slot; otherwise the lists decide equality slot by
            // slot.
            if (lists[l] == null ? rr.lists[l] != null : !lists[l].equals(rr.lists[l])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the metadata and the lists in slot order, with 0 for a null slot, which are
        // the same parts equals compares.
        int hash = metaData.hashCode();
        for (AbstractRecord list : lists) {
            hash = 31 * hash + ((list == null) ? 0 : list.hashCode());
        }
        return hash;
    }
}
