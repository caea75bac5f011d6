package com.sap.conn.idoc.jco.rt;

import com.sap.conn.jco.server.JCoServerContext;

/**
 * Holds the repository a server uses for every call. Once a repository is set for a system, the
 * box is replaced by a RepositoryMapBox, which setRepository(String, T) returns.
 */
class RepositoryBox<T> {

    protected final IdProvider<T> idProvider;
    protected T repository = null;

    RepositoryBox(IdProvider<T> idProvider) {
        this.idProvider = idProvider;
    }

    void setRepository(T repository) {
        this.repository = repository;
    }

    /**
     * @param key "SID" or "SID(client)" of the calling system
     * @return the box holding the repository from now on
     */
    RepositoryBox<T> setRepository(String key, T repository) {
        final RepositoryMapBox<T> box = new RepositoryMapBox<T>(idProvider);
        box.setRepository(this.repository);
        return box.setRepository(key, repository);
    }

    T getRepository() {
        return repository;
    }

    /**
     * @return the repository for the system calling in serverCtx
     */
    T getRepository(JCoServerContext serverCtx) {
        return repository;
    }

    boolean isEmpty() {
        return repository == null;
    }
}
