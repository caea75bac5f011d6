package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.rt.trace.Trace;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.server.JCoServerContext;

import java.util.HashMap;

/**
 * Holds a repository per calling system, besides the default repository. A call takes the
 * repository set for "SID(client)" of the calling system, else the one set for "SID", else the
 * default one. A caller without a system ID counts as "EXTERN", one without a client as "***".
 */
class RepositoryMapBox<T> extends RepositoryBox<T> {

    private final HashMap<String, T> map = new HashMap<String, T>();

    RepositoryMapBox(IdProvider<T> idProvider) {
        super(idProvider);
    }

    @Override
    RepositoryBox<T> setRepository(String key, T repository) {
        if (repository == null) {
            map.remove(key);
        }
        else {
            map.put(key, repository);
        }
        return this;
    }

    /**
     * @throws IDocRuntimeException if neither a repository for the calling system nor a default
     *         one is set
     */
    @Override
    T getRepository(JCoServerContext serverCtx) {
        if (serverCtx == null) {
            return repository;
        }
        final JCoAttributes attributes = serverCtx.getConnectionAttributes();
        final String sid = (attributes.getSystemID() == null) ? "EXTERN" : attributes.getSystemID();
        final String client = (attributes.getClient() == null) ? "***" : attributes.getClient();
        String key = sid + '(' + client + ')';
        T found = map.get(key);
        if (found == null) {
            key = sid;
            found = map.get(key);
        }
        if (found == null) {
            key = null;
            found = repository;
        }
        if (found == null) {
            throw new IDocRuntimeException("No IDoc repository is set for the call from " + sid + '(' + client
              + ") and there is no default IDoc repository");
        }
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[IDocRFC] Using IDoc repository " + idProvider.getID(found) + " for the call from "
              + sid + '(' + client + ')' + ((key == null) ? " as default" : " matching " + key));
        }
        return found;
    }

    @Override
    boolean isEmpty() {
        return repository == null && map.isEmpty();
    }
}
