package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoField;

/**
 * A field of a record, addressed by its index. Values are read from and written to the record,
 * for a table from the row under its cursor at the time of the access.
 */
class DefaultRecordField implements JCoField
{
    final AbstractRecord record;
    final int index;

    DefaultRecordField(AbstractRecord record, int index)
    {
        this.record = record;
        this.index = index;
    }

    public String getName()
    {
        return record.getMetaData().getName(index);
    }

    public int getType()
    {
        return record.getMetaData().getType(index);
    }

    public String getTypeAsString()
    {
        return record.getMetaData().getTypeAsString(index);
    }

    public String getDescription()
    {
        return record.getMetaData().getDescription(index);
    }

    public Object getValue()
    {
        return record.getValue(index);
    }

    public String getString()
    {
        return record.getString(index);
    }

    public void setValue(Object value)
    {
        record.setValue(index, value);
    }

    public boolean isInitialized()
    {
        return record.isInitialized(index);
    }

    @Override
    public String toString()
    {
        return getName() + '=' + getString();
    }
}
