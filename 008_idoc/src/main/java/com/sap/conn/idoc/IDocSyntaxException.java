package com.sap.conn.idoc;

/**
 * An IDoc breaks the rules of its IDoc type: a mandatory segment is missing, a segment occurs more
 * often than allowed, segments are out of order, or (with field value checking on) a field value
 * does not suit the field's length or datatype. The message lists every error found, one per line.
 */
public class IDocSyntaxException extends IDocException {

    static final long serialVersionUID = 1000L;

    public IDocSyntaxException(String message) {
        super(4, message);
    }
}
