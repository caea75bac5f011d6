package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;

import java.io.Serializable;

/**
 * Structure over record metadata. All fields start not initialized. A structure whose metadata is
 * marked as nested type1 structure also keeps a flat copy of all its leaf fields (type1Record),
 * which the classic RFC protocol sends and receives in one piece.
 */
public class DefaultStructure extends AbstractStructuredRecord implements JCoStructure {

    static final long serialVersionUID = 310320200316L;

    Type1Record type1Record;

    protected DefaultStructure(JCoRecordMetaData metaData) {
        super(2, metaData);
        for (int i = 0; i < this.metaData.numFields; ++i) {
            flags[i] |= 1;
        }
        if (getRecordMetaData().isNestedType1Structure()) {
            type1Record = new Type1Record(this);
        }
    }

    @Override
    public DefaultRecordMetaData getRecordMetaData() {
        return (DefaultRecordMetaData) metaData;
    }

    @Override
    public JCoRecordFieldIterator getRecordFieldIterator() {
        return new DefaultRecordFieldIterator(this);
    }

    /**
     * The flat copy belongs to the clone.
     */
    @Override
    public Object clone() {
        DefaultStructure obj = (DefaultStructure) super.clone();
        if (type1Record != null) {
            obj.type1Record = new Type1Record(obj);
        }
        return obj;
    }

    /**
     * Flat image of a nested type1 structure: the leaf fields of the structure and of all its
     * substructures, one after the other as the type1 metadata lays them out (type1BOffset,
     * type1BLength in chars).
     */
    static final class Type1Record implements Serializable {

        static final long serialVersionUID = 310320200316L;

        final DefaultStructure structure;
        final DefaultRecordMetaData.Type1MetaData type1MetaData;
        char[] type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;

        Type1Record(DefaultStructure structure) {
            this.structure = structure;
            this.type1MetaData = structure.getRecordMetaData().getType1MetaData();
        }

        void ensureBufferCapacity() {
            int n = type1MetaData.type1NumFields;
            int length = (n > 0) ? type1MetaData.type1BOffset[n - 1] + type1MetaData.type1BLength[n - 1] : 0;
            if (type1Data.length < length) {
                type1Data = new char[length];
            }
        }

        /**
         * Copies the leaf fields of the structure into the flat image.
         */
        void nested2Flat() {
            ensureBufferCapacity();
            copy(structure, 0, true);
        }

        /**
         * Copies the flat image back into the leaf fields and marks them initialized.
         */
        void flat2Nested() {
            ensureBufferCapacity();
            copy(structure, 0, false);
        }

        /**
         * Walks the fields depth first, as the type1 metadata counts them, and returns the next
         * leaf position.
         */
        private int copy(AbstractRecord record, int pos, boolean toFlat) {
            AbstractMetaData meta = record.metaData;
            for (int i = 0; i < meta.numFields; i++) {
                if (meta.type[i] == JCoMetaData.TYPE_STRUCTURE) {
                    pos = copy(record.decodeSTRUCTURE(i), pos, toFlat);
                    if (!toFlat) {
                        record.setInitialized(i);
                    }
                    continue;
                }
                int length = Math.min(meta.blength[i], type1MetaData.type1BLength[pos]);
                if (length > 0) {
                    if (toFlat) {
                        System.arraycopy(record.data, meta.boffset[i], type1Data, type1MetaData.type1BOffset[pos], length);
                    }
                    else {
                        System.arraycopy(type1Data, type1MetaData.type1BOffset[pos], record.data, meta.boffset[i], length);
                    }
                }
                if (!toFlat) {
                    record.setInitialized(i);
                }
                pos++;
            }
            return pos;
        }
    }
}
