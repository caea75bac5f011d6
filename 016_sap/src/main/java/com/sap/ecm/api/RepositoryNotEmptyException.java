package com.sap.ecm.api;

/**
 * Raised when a repository to be deleted still holds content.
 */
public class RepositoryNotEmptyException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public RepositoryNotEmptyException(String message) {
        super(message);
    }
}
