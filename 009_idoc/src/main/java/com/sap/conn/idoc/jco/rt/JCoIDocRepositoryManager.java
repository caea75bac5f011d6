package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import java.util.HashMap;

/**
 * Keeps one IDoc repository per destination, so the metadata read for a destination is read only
 * once.
 */
public final class JCoIDocRepositoryManager {

    private static final HashMap<String, IDocRepository> repositories = new HashMap<String, IDocRepository>();

    private JCoIDocRepositoryManager() {
    }

    /**
     * @return the IDoc repository of the destination, which reads its metadata over the destination
     */
    public static synchronized IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
        final String key = destination.getDestinationID();
        IDocRepository repository = repositories.get(key);
        if (repository == null) {
            repository = new SAPRepository(destination);
            repositories.put(key, repository);
        }
        return repository;
    }
}
