package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.rt.DefaultIDocRuntime;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

/**
 * The IDoc runtime on top of the connector: document lists are JCoIDocDocumentLists, repositories
 * read their metadata from the backend, and documents are turned into calls of the IDoc functions
 * and back.
 */
public abstract class JCoIDocRuntime extends DefaultIDocRuntime {

    /**
     * @return the version of the IDoc library
     */
    public abstract String getVersion();

    /**
     * @return the IDoc repository of the destination's system, shared by all callers
     */
    protected IDocRepository createRepository(JCoDestination destination) throws JCoException {
        return JCoIDocRepositoryManager.getIDocRepository(destination);
    }

    @Override
    public JCoIDocDocumentList createIDocDocumentList(String controlStructName, IDocRepository repository,
      String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease)
      throws IDocMetaDataUnavailableException {
        return new JCoIDocDocumentList(controlStructName, repository, iDocType, iDocTypeExtension, systemRelease,
          applicationRelease);
    }

    protected JCoFunction createJCoFunction(IDocDocument document, char iDocVersion, int options,
      JCoAttributes attributes, String queueName) {
        return createJCoFunction(new IDocDocument[] { document }, iDocVersion, options, attributes, queueName);
    }

    protected JCoFunction createJCoFunction(IDocDocument[] documents, char iDocVersion, int options,
      JCoAttributes attributes, String queueName) {
        return createJCoFunction(new DocumentArray(documents), iDocVersion, options, attributes, queueName);
    }

    protected JCoFunction createJCoFunction(IDocDocumentList documents, char iDocVersion, int options,
      JCoAttributes attributes, String queueName) {
        return JCoIDocDocumentList.createJCoFunction(documents, iDocVersion, options, attributes, queueName);
    }

    /**
     * @return an IDoc function of the static repository, for the partner's release
     */
    public JCoFunction getJCoFunction(String functionName, JCoAttributes attributes) {
        return JCoStaticRepositories.getJCoStaticRepository((attributes == null) ? null : attributes.getPartnerRelease())
          .getFunction(functionName);
    }

    /**
     * Reads the documents of an IDoc call: each control row becomes a document, which gets the data
     * rows with its IDoc number (DOCNUM), each below the segment that PSGNUM names, or below the
     * root for PSGNUM 000000. The documents go into one list per IDoc type, extension and release,
     * in the order in which the types first occur.
     *
     * @param dataTableContainsTypes the data rows also name the IDoc type and extension (queued
     *        calls); the documents take them from their control rows
     * @param binaryDataCharset for a data table whose SDATA is a byte field: the partner's code page
     * @param usePartnerProfileRelease the metadata is looked up for the release in the control
     *        record (DOCREL), else for the latest release in the repository
     */
    protected JCoIDocDocumentList[] createIDocDocumentListArray(IDocRepository repository, RawTable controlTable,
      RawTable dataTable, boolean dataTableContainsTypes, String binaryDataCharset, boolean usePartnerProfileRelease)
      throws IDocMetaDataUnavailableException {
        final LinkedHashMap<String, JCoIDocDocumentList> lists = new LinkedHashMap<String, JCoIDocDocumentList>();
        final HashMap<String, JCoIDocDocument> documents = new HashMap<String, JCoIDocDocument>();
        for (int i = 0, n = controlTable.getNumRows(); i < n; i++) {
            controlTable.setRow(i);
            final String iDocType = controlTable.getString("IDOCTYP");
            final String iDocTypeExtension = controlTable.getString("CIMTYP");
            final String release = usePartnerProfileRelease ? controlTable.getString("DOCREL") : "";
            final String key = iDocType + '|' + iDocTypeExtension + '|' + release;
            JCoIDocDocumentList list = lists.get(key);
            if (list == null) {
                list = createIDocDocumentList(CONTROL_STRUCTURE_NAME, repository, iDocType, iDocTypeExtension, release, "");
                lists.put(key, list);
            }
            final JCoIDocDocument document = (JCoIDocDocument) list.addNew();
            document.setRawControlData(controlTable.getRawRow());
            documents.put(controlTable.getString("DOCNUM"), document);
        }

        final int sdata = dataTable.getMetaData().indexOf("SDATA");
        final Charset charset = (dataTable.getMetaData().getType(sdata) == JCoMetaData.TYPE_BYTE)
          ? JCoIDocDocument.getCharset(binaryDataCharset) : null;
        String iDocNumber = null;
        final HashMap<Integer, IDocSegment> segments = new HashMap<Integer, IDocSegment>();
        for (int i = 0, n = dataTable.getNumRows(); i < n; i++) {
            dataTable.setRow(i);
            if (!dataTable.getString("DOCNUM").equals(iDocNumber)) {
                iDocNumber = dataTable.getString("DOCNUM");
                final JCoIDocDocument document = documents.get(iDocNumber);
                if (document == null) {
                    throw new IDocRuntimeException("Data record " + (i + 1) + " belongs to IDoc " + iDocNumber
                      + ", which has no control record");
                }
                segments.clear();
                segments.put(Integer.valueOf(0), document.getRootSegment());
            }
            final IDocSegment parent = segments.get(Integer.valueOf(parseNumber(dataTable.getString("PSGNUM"))));
            if (parent == null) {
                throw new IDocRuntimeException("Data record " + (i + 1) + " of IDoc " + iDocNumber
                  + " names the parent segment " + dataTable.getString("PSGNUM") + ", which does not precede it");
            }
            final JCoIDocSegment segment;
            try {
                segment = (JCoIDocSegment) parent.addChild(dataTable.getString("SEGNAM"));
            }
            catch (IDocIllegalTypeException ex) {
                throw new IDocRuntimeException("Data record " + (i + 1) + " of IDoc " + iDocNumber + ": " + ex.getMessage(), ex);
            }
            final char[] chars = (charset == null) ? dataTable.getRawChars(sdata)
              : new String(dataTable.getByteArray(sdata), charset).toCharArray();
            segment.setRawData(chars, 0, chars.length);
            segments.put(Integer.valueOf(parseNumber(dataTable.getString("SEGNUM"))), segment);
        }
        return lists.values().toArray(new JCoIDocDocumentList[lists.size()]);
    }

    /**
     * @return the value of a NUMC field, 0 if blank
     */
    private static int parseNumber(String value) {
        final String s = value.trim();
        return (s.length() == 0) ? 0 : Integer.parseInt(s);
    }

    /**
     * Documents of an array as a document list, for sending them in one call.
     */
    private static final class DocumentArray implements IDocDocumentList {
        private final IDocDocument[] documents;

        DocumentArray(IDocDocument[] documents) {
            this.documents = documents;
        }

        public String getIDocType() {
            return (documents.length > 0) ? documents[0].getIDocType() : "";
        }

        public String getIDocTypeExtension() {
            return (documents.length > 0) ? documents[0].getIDocTypeExtension() : "";
        }

        public String getSystemRelease() {
            return (documents.length > 0) ? documents[0].getRootSegment().getSegmentMetaData().getSystemRelease() : "";
        }

        public String getApplicationRelease() {
            return (documents.length > 0) ? documents[0].getRootSegment().getSegmentMetaData().getApplicationRelease() : "";
        }

        public int getNumDocuments() {
            return documents.length;
        }

        public IDocDocument get(int index) {
            return documents[index];
        }

        public IDocDocument first() {
            return (documents.length > 0) ? documents[0] : null;
        }

        public IDocDocument addNew() {
            throw new UnsupportedOperationException("Documents cannot be added to an array");
        }

        public IDocDocument[] toArray() {
            return Arrays.copyOf(documents, documents.length);
        }

        public IDocDocumentIterator iterator() {
            return new IDocDocumentIterator() {
                private int next = 0;

                public boolean hasNext() {
                    return next < documents.length;
                }

                public IDocDocument next() {
                    if (next >= documents.length) {
                        throw new NoSuchElementException();
                    }
                    return documents[next++];
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
