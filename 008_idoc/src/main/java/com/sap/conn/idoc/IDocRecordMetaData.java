package com.sap.conn.idoc;

import java.io.Serializable;

/**
 * The field layout of an IDoc record (a segment or the control record). Fields are numbered from
 * 0; a field's characters lie at its byte offset with its byte length inside the record's data.
 */
public interface IDocRecordMetaData extends Serializable {

    public String getName();

    public int getNumFields();

    public String getName(int index);

    public int getByteLength(int index);

    public int getByteOffset(int index);
}
