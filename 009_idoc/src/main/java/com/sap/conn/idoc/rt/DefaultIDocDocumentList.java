/*
 * Holds the documents of one IDoc type in insertion order. The constructor asks the repository
 * once for the root segment metadata and fails if there is none; the type, extension and release
 * getters then read that stored metadata. addNew builds each document through
 * createDefaultIDocDocument, ties it to this list, fills its control record and hangs a root
 * segment made by createDefaultIDocSegment below it.
 */
package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegmentMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Documents of one IDoc type. The root segment metadata is taken from the repository when the list
 * is created; type, extension and releases reported by the list are those of that metadata.
 * Subclasses choose the document and segment classes through createDefaultIDocDocument and
 * createDefaultIDocSegment.
 */
public class DefaultIDocDocumentList implements IDocDocumentList, Serializable {

    static final long serialVersionUID = 1000L;

    protected String m_controlStructName;
    protected IDocRepository m_repository;
    protected IDocSegmentMetaData m_rootSegmentMetaData;
    protected ArrayList<IDocDocument> m_documents = new ArrayList<IDocDocument>();

    protected DefaultIDocDocumentList(IDocRepository repository, String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException {
        this(DefaultIDocRuntime.CONTROL_STRUCTURE_NAME, repository, iDocType, iDocTypeExtension, systemRelease,
          applicationRelease);
    }

    /**
     * @throws IDocMetaDataUnavailableException if the repository has no metadata for the IDoc type
     */
    protected DefaultIDocDocumentList(String controlStructName, IDocRepository repository, String iDocType,
      String iDocTypeExtension, String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException {
        if (repository == null) {
            // A null repository fails with the same checked exception as missing metadata, so
            // callers handle both cases in one place.
            throw new IDocMetaDataUnavailableException("No IDoc repository is given for IDoc type " + iDocType);
        }
        // A null name falls back to the default structure. Any other name is checked only when
        // addNew creates a document: the default createDefaultIDocDocument then throws
        // IDocRuntimeException for anything but EDI_DC40.
        m_controlStructName = (controlStructName == null) ? DefaultIDocRuntime.CONTROL_STRUCTURE_NAME : controlStructName;
        m_repository = repository;
        m_rootSegmentMetaData = repository.getRootSegmentMetaData(iDocType, iDocTypeExtension, systemRelease,
          applicationRelease);
        if (m_rootSegmentMetaData == null) {
            StringBuilder sb = new StringBuilder(150).append("The metadata of IDoc type ").append(iDocType);
            if (iDocTypeExtension != null && iDocTypeExtension.length() > 0) {
                sb.append(" with extension ").append(iDocTypeExtension);
            }
            // The application release is reported only together with a system release. For
            // example, an empty system release with application release "700" leaves both out of
            // the message.
            if (systemRelease != null && systemRelease.length() > 0) {
                sb.append(" of release ").append(systemRelease);
                if (applicationRelease != null && applicationRelease.length() > 0) {
                    sb.append('|').append(applicationRelease);
                }
            }
            sb.append(" is not available in IDoc repository ").append(repository.getName());
            throw new IDocMetaDataUnavailableException(sb.toString());
        }
    }

    /**
     * Subclasses override this to supply their own document class; addNew is its only caller here.
     */
    protected DefaultIDocDocument createDefaultIDocDocument(String controlStructName) {
        return new DefaultIDocDocument(controlStructName);
    }

    protected DefaultIDocSegment createDefaultIDocSegment(IDocDocument document, IDocSegmentMetaData idocSegmentMetaData,
      boolean checkFieldValues) {
        return new DefaultIDocSegment(document, idocSegmentMetaData, checkFieldValues);
    }

    public String getIDocType() {
        return m_rootSegmentMetaData.getIDocType();
    }

    public String getIDocTypeExtension() {
        return m_rootSegmentMetaData.getIDocTypeExtension();
    }

    public String getSystemRelease() {
        return m_rootSegmentMetaData.getSystemRelease();
    }

    public String getApplicationRelease() {
        return m_rootSegmentMetaData.getApplicationRelease();
    }

    public int getNumDocuments() {
        return m_documents.size();
    }

    public IDocDocument get(int index) {
        return m_documents.get(index);
    }

    public IDocDocument first() {
        // Unlike get(0), an empty list yields null instead of throwing.
        return m_documents.isEmpty() ? null : m_documents.get(0);
    }

    /**
     * The new document's control record has TABNAM, IDOCTYP and CIMTYP set.
     */
    public IDocDocument addNew() {
        final DefaultIDocDocument document = createDefaultIDocDocument(m_controlStructName);
        // This link makes DefaultIDocDocument.createSegment route every later segment of the
        // document through this list's createDefaultIDocSegment. Without it, plain
        // DefaultIDocSegment objects would be made.
        document.m_documentList = this;
        document.setIDocType(getIDocType());
        document.setIDocTypeExtension(getIDocTypeExtension());
        // The compound type is asked from the repository anew for each added document; the list
        // keeps no copy of it.
        document.setIDocCompoundType(m_repository.getIDocCompoundType(getIDocType(), getIDocTypeExtension()));
        // The root segment starts with field checking off. The document's
        // enableFieldValueChecking(true) switches it on later.
        document.m_rootSegment = createDefaultIDocSegment(document, m_rootSegmentMetaData, false);
        m_documents.add(document);
        return document;
    }

    public IDocDocument[] toArray() {
        return m_documents.toArray(new IDocDocument[m_documents.size()]);
    }

    public IDocDocumentIterator iterator() {
        final Iterator<IDocDocument> it = m_documents.iterator();
        return new IDocDocumentIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public IDocDocument next() {
                if (!it.hasNext()) {
                    throw new NoSuchElementException();
                }
                return it.next();
            }

            public void remove() {
                // Removing through the iterator deletes from the backing list, so getNumDocuments
                // drops and the indexes used by get shift down.
                it.remove();
            }
        };
    }
}
