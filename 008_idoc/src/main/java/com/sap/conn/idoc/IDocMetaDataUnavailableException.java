package com.sap.conn.idoc;

/**
 * The IDoc repository has no metadata for the requested IDoc type or segment.
 */
public class IDocMetaDataUnavailableException extends IDocException {

    static final long serialVersionUID = 1000L;

    public IDocMetaDataUnavailableException(String message) {
        super(5, message);
    }
}
