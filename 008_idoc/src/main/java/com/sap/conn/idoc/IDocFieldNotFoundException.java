package com.sap.conn.idoc;

/**
 * A record has no field of the given name. The record is null when the lookup was made on the
 * metadata alone.
 */
public class IDocFieldNotFoundException extends IDocException {

    static final long serialVersionUID = 1000L;

    private transient IDocRecord record;
    private String fieldName;

    public IDocFieldNotFoundException(IDocRecord record, String fieldName, String message) {
        super(3, message);
        this.record = record;
        this.fieldName = fieldName;
    }

    public IDocRecord getRecord() {
        return record;
    }

    public String getFieldName() {
        return fieldName;
    }
}
