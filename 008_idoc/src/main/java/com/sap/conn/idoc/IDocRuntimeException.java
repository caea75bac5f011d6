package com.sap.conn.idoc;

/**
 * Unchecked exception of the IDoc library. It often wraps a checked IDocException where an API
 * method declares none.
 */
public class IDocRuntimeException extends RuntimeException {

    static final long serialVersionUID = 1000L;

    public IDocRuntimeException(String message) {
        super(message);
    }

    public IDocRuntimeException(Throwable cause) {
        super(cause);
    }

    public IDocRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
