package com.sap.ecm.api.internal;

/**
 * Raised inside the library when a configured value cannot be used for a request.
 */
public class ServiceException extends com.sap.ecm.api.ServiceException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
