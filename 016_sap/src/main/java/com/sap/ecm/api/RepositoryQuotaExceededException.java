package com.sap.ecm.api;

/**
 * Raised when no further repository may be created.
 */
public class RepositoryQuotaExceededException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public RepositoryQuotaExceededException(String message) {
        super(message);
    }
}
