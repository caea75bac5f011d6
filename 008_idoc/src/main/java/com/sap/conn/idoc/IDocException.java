package com.sap.conn.idoc;

/**
 * Base class of the checked exceptions of the IDoc library. The group classifies the failure:
 * 2 conversion, 3 field not found, 4 syntax, 5 metadata unavailable, 6 illegal type, 7 parse.
 * The IDoc server uses 8 for a handler that cannot take the received kind of call.
 */
public class IDocException extends Exception {

    static final long serialVersionUID = 1000L;

    protected int group;

    public IDocException(int group, String message) {
        super(message);
        this.group = group;
    }

    public IDocException(int group, String message, Throwable cause) {
        super(message, cause);
        this.group = group;
    }

    public int getGroup() {
        return group;
    }
}
