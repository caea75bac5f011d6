package com.sap.ecm.api;

/**
 * Raised when a repository with the requested unique name exists already.
 */
public class RepositoryAlreadyExistsException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public RepositoryAlreadyExistsException(String message) {
        super(message);
    }
}
