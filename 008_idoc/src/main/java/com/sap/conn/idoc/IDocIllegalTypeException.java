package com.sap.conn.idoc;

/**
 * A segment of the given type is not allowed at the requested place of the IDoc.
 */
public class IDocIllegalTypeException extends IDocException {

    static final long serialVersionUID = 1000L;

    public IDocIllegalTypeException(String message) {
        super(6, message);
    }
}
