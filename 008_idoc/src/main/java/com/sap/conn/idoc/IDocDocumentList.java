package com.sap.conn.idoc;

/**
 * A list of IDoc documents of one IDoc type, extension and release.
 */
public interface IDocDocumentList {

    public String getIDocType();

    public String getIDocTypeExtension();

    public String getSystemRelease();

    public String getApplicationRelease();

    public int getNumDocuments();

    public IDocDocument get(int index);

    /**
     * @return the first document, or null if the list is empty
     */
    public IDocDocument first();

    /**
     * Appends a new document with an empty root segment and returns it.
     */
    public IDocDocument addNew();

    public IDocDocument[] toArray();

    public IDocDocumentIterator iterator();
}
