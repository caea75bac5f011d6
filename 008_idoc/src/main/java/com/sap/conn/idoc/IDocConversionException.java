package com.sap.conn.idoc;

/**
 * A value could not be converted to or from the type of a record field.
 */
public class IDocConversionException extends IDocException {

    static final long serialVersionUID = 1000L;

    /** Not serialized: a segment would drag its whole document along. */
    private transient IDocRecord record;
    private String fieldName;

    public IDocConversionException(IDocRecord record, String fieldName, String message) {
        super(2, message);
        this.record = record;
        this.fieldName = fieldName;
    }

    public IDocConversionException(IDocRecord record, String fieldName, String message, Throwable cause) {
        super(2, message, cause);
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
