/*
 * Walks a record's fields with a cursor that starts at 0 and stops at getFieldCount, taking each
 * field from getField; hasNext and next delegate to the field methods, so it works both as a JCo
 * field iterator and as a java.util.Iterator.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoRecordFieldIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the fields of a record in index order; the fields come from the record's getField.
 */
class DefaultRecordFieldIterator implements JCoRecordFieldIterator, Iterator<JCoField>
{
    final AbstractRecord record;
    int index = 0;

    DefaultRecordFieldIterator(AbstractRecord record)
    {
        this.record = record;
    }

    public boolean hasNextField()
    {
        return index < record.getFieldCount();
    }

    public JCoField nextField()
    {
        if (!hasNextField())
            throw new NoSuchElementException("No more fields in " + record.getMetaData().getName());
        // Post-increment hands out the current index, then advances: with three fields, calls
        // return fields 0, 1 and 2, after which the fourth call throws NoSuchElementException.
        return record.getField(index++);
    }

    public boolean hasNext()
    {
        return hasNextField();
    }

    public JCoField next()
    {
        return nextField();
    }
}
