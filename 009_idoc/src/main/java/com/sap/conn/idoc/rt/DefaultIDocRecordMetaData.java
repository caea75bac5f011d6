package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.rt.record.impl.AbstractMetaData;

/**
 * Field layout of an IDoc segment or control record. All fields are character fields (type 0)
 * that lie one after the other in the record's data; each carries a DefaultIDocFieldMetaData with
 * its datatype. Fields are added with addField, then lock() freezes the layout (segment metadata
 * locks it when it is created).
 */
public class DefaultIDocRecordMetaData extends AbstractMetaData implements IDocRecordMetaData {

    static final long serialVersionUID = 1000L;

    public DefaultIDocRecordMetaData(String name) {
        super(name);
    }

    /**
     * Adds a field right after the last one.
     *
     * @param length number of characters
     */
    public void addField(String name, String description, IDocDatatype datatype, int length) {
        addField(name, description, datatype, length, (numFields > 0) ? boffset[numFields - 1] + blength[numFields - 1] : 0);
    }

    /**
     * Adds a field at the given character offset, which must not lie before the end of the last
     * field.
     */
    public void addField(String name, String description, IDocDatatype datatype, int length, int offset) {
        add(name, 0, length, offset, 0, description, new DefaultIDocFieldMetaData(name, description, datatype, length));
    }
}
