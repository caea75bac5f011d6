package com.sap.conn.idoc;

import java.util.Iterator;

/**
 * Extends the raw Iterator type and narrows next to return IDocDocument, so callers need no cast.
 */
public interface IDocDocumentIterator extends Iterator {

    public com.sap.conn.idoc.IDocDocument next();
}
