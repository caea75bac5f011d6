package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.rt.DefaultIDocDocument;
import com.sap.conn.idoc.rt.DefaultIDocDocumentList;
import com.sap.conn.idoc.rt.DefaultIDocSegment;
import com.sap.conn.idoc.rt.trace.Trace;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoFunction;

/**
 * Implementation of the abstract methods from {@link DefaultIDocDocumentList} that are JCo specific.
 */
public class JCoIDocDocumentList extends DefaultIDocDocumentList {
  
  /**
   * Kept unchanged so serialized lists stay compatible.
   */
  static final long serialVersionUID = 1000L;  
 
  /**
   * Creates an <code>IDocDocumentList</code> for the specified IDoc structure. 
   * @param repository is the repository that is used for all segment instances that are created. 
   * @param iDocType specifies the general IDoc type. 
   * @param iDocTypeExtension specifies the IDoc type extension. 
   * @param systemRelease the system release identifier of the partner system.
   * @param applicationRelease the application release identifier of the partner system.
   * @throws IDocMetaDataUnavailableException indicates that the IDoc structure is not available in the 
   *                                          IDoc repository.
   */
  protected JCoIDocDocumentList(IDocRepository repository, String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease)
    throws IDocMetaDataUnavailableException {
    super(repository, iDocType, iDocTypeExtension, systemRelease, applicationRelease);
  }

  /**
   * Creates an <code>IDocDocumentList</code> for the specified IDoc structure whose control segment 
   * may have a name which is different from the IDoc type. 
   * @param controlStructName identifies the name of the control segment.
   * @param repository is the repository that is used for all segment instances that are created. 
   * @param iDocType specifies the general IDoc type. 
   * @param iDocTypeExtension specifies the IDoc type extension. 
   * @param systemRelease the system release identifier of the partner system.
   * @param applicationRelease the application release identifier of the partner system.
   * @throws IDocMetaDataUnavailableException indicates that the IDoc structure is not available in the 
   *                                          IDoc repository.
   */
  protected JCoIDocDocumentList(String controlStructName, IDocRepository repository, String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease)
    throws IDocMetaDataUnavailableException {
    super(controlStructName, repository, iDocType, iDocTypeExtension, systemRelease, applicationRelease);
  }
  
  /**
   * Creates a new JCoFunction and copies all the information from the given IDoc document list into 
   * its control and data tables.
   * @param docList the IDoc documents to copy.
   * @param iDocVersion version of SAP's IDoc machinery to be used. This value selects the used 
   *                    RFC function module of the IDoc library.
   * @param options currently not evaluated.
   * @param attributes if <code>null</code> uses default settings for determining the underlying JCo function 
   *                   and creating content. <code>attributes</code> otherwise is used in determining the underlying 
   *                   JCo function and fill in values.
   * @param queueName if <code>null</code> or empty uses no queueing. Queueing with an ABAP partner requires 
   *                  a backend system of at least release 6.40.
   * @return the newly created JCoFunction.
   */
  protected static JCoFunction createJCoFunction(IDocDocumentList docList, char iDocVersion, int options, JCoAttributes attributes, String queueName) { 
    // Set by attributes (default if attributes == null)
    JCoFunction function = null;
    String systemRelease = null;
    String codepage = null;
    boolean isUnicode = false;
    boolean isNonAbapPartner = true;
    if (attributes != null) { 
      systemRelease = attributes.getPartnerRelease();
      codepage = attributes.getPartnerCodepage();
      isUnicode = JCoStaticRepositories.isPartnerSystemUnicode(attributes);
      char partnerType = attributes.getPartnerType();
      // Partner types '2' and '3' count as ABAP. Any other type, or no attributes at all, is
      // treated as non-ABAP.
      isNonAbapPartner = partnerType != '2' && partnerType != '3';
    }

    // Check if iDocVersion is valid
    if (iDocVersion != '0' && iDocVersion != '2' &&
        iDocVersion != '3' && iDocVersion != 'Q' &&
        iDocVersion != 'I' && iDocVersion != '8') {
      // Set to default
      iDocVersion = '0';
    }
    // Queueing needs a non-empty queue name and version 'Q', 'I' or '8'. Otherwise the
    // asynchronous function is used, without error.
    boolean useInQueue = false;
    if (queueName != null && queueName.length() > 0 && (iDocVersion == 'Q' || iDocVersion == 'I' || iDocVersion == '8')) {
      // Release strings compare lexicographically: "700" and "64" pass, "620" and "46C" fail.
      // Non-ABAP partners, and calls without attributes, skip the release check.
      if ( (systemRelease != null && systemRelease.length() > 0 && systemRelease.compareTo("64") >= 0) || isNonAbapPartner) {
        useInQueue = true;
      } else {
        throw new IDocRuntimeException("Queueing of IDocs at application layer requires an SAP AS ABAP backend system of at least release 6.40 (SAP_BASIS)." + (attributes != null ? " The release of system "+attributes.getSystemID()+" is only " + systemRelease : ""));
      }
    }

    // The static repository is chosen by partner release, which is null when no attributes are
    // given.
    JCoStaticRepository jcoStaticRepository = JCoStaticRepositories.getJCoStaticRepository(systemRelease);
    RawTable controlTable = null;
    RawTable dataTable = null;

    // Example: release "31I" is below "4", while "46C" is not. A non-ABAP partner takes this path
    // only when version '2' is requested.
    if (iDocVersion == '2' || (systemRelease != null && systemRelease.length() > 0 && systemRelease.compareTo("4") < 0 && !isNonAbapPartner)) {
      // Version 2 and ABAP partners below release 4 use INBOUND_IDOC_PROCESS
      if (!isUnicode && attributes != null && attributes.getOwnBytesPerChar() > 1) {
        // A non-Unicode partner with a multi-byte local side gets the binary-data variant. The
        // partner codepage is later handed to the data-row conversion.
        if (Trace.isOn(16)) {
          String text = "[IDocRFC] Faking binary meta data for client. Will do conversion for codepage "+codepage+" in IDocLibrary";
          Trace.fireTrace(16, new StringBuilder(100).append(text).toString());
        }
        function = jcoStaticRepository.getFunction("INBOUND_IDOC_PROCESS_WITH_BINARY_DATA");
      } else {
        function = jcoStaticRepository.getFunction("INBOUND_IDOC_PROCESS");
      }
      controlTable = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL");
      dataTable = (RawTable)function.getTableParameterList().getTable("IDOC_DATA");
    } else {
      // Default: asynchronous or queued inbound function
      if (!isUnicode && attributes != null && attributes.getOwnBytesPerChar() > 1) {
        if (Trace.isOn(16)) {
          String text = "[IDocRFC] Faking binary meta data for client. Will do conversion for codepage "+codepage+" in IDocLibrary";
          Trace.fireTrace(16, new StringBuilder(100).append(text).toString());
        }
        function = jcoStaticRepository.getFunction(useInQueue ? "IDOC_INBOUND_IN_QUEUE_WITH_BINARY_DATA" : "IDOC_INBOUND_ASYNCHRONOUS_WITH_BINARY_DATA");
      } else {
        function = jcoStaticRepository.getFunction(useInQueue ? "IDOC_INBOUND_IN_QUEUE" : "IDOC_INBOUND_ASYNCHRONOUS");
      }
      controlTable = (RawTable)function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
      if (useInQueue) {
        dataTable = (RawTable)function.getTableParameterList().getTable("IDOC_DATA_QUEUE");
        // set queue name, given as first parameter of the function module
        function.getImportParameterList().setValue(0, queueName);
      } else {
        dataTable = (RawTable)function.getTableParameterList().getTable("IDOC_DATA_REC_40");
      }
    }

    // Pre-size the tables: one control row per document, one data row per non-root segment
    int numSegments = 0;
    
    IDocDocument[] documents = docList.toArray();
    for(int i=0; i<documents.length; i++) {
      numSegments += documents[i].getNumSegments() -1;      // do not count root
    }
    
    // Example: three documents of five segments each reserve 3 control rows and 12 data rows.
    controlTable.ensureBufferCapacity(documents.length );
    dataTable.ensureBufferCapacity(numSegments);

    // iterate over documents and convert them into rows
    String iDocNumber = null;
    for(int i=0; i<documents.length; i++) {
      // A document whose root has no child segment adds no rows at all, although it was counted
      // when reserving control capacity.
      if (documents[i].getRootSegment().isParent()) {
        // The same number links a document's control row to its data rows.
        iDocNumber = JCoIDocDocument.createJCoIDocNumber(documents[i]);
        // create control record in one row
        if (documents[i] instanceof JCoIDocDocument) {
          // JCoIDocDocument instances append their control row directly. Other IDocDocument
          // implementations have their control data copied.
          JCoIDocDocument.appendRowToJCoControlTable(controlTable, (JCoIDocDocument)documents[i], iDocNumber);
        } else {
          JCoIDocDocument.copyControlDataToJCoControlTable(controlTable, documents[i], iDocNumber);
        }
        JCoIDocDocument.appendRowsToJCoDataTable(dataTable, useInQueue, documents[i], iDocNumber, codepage);
      }
    }

    return function;
  }
  
  /**
   * Creates an instance of class {@link JCoIDocDocument} using the control segment name of this list.
   * @param controlStructName name of the control segment.
   */
  @Override
  protected DefaultIDocDocument createDefaultIDocDocument(String controlStructName) {
    return new JCoIDocDocument(m_controlStructName);
  }
 
  /**
   * Creates an instance of class {@link JCoIDocSegment}.
   * @param document is the document to which the created segment belongs.
   * @param idocSegmentMetaData specifies the structure of this segment.
   * @param checkFieldValues true if and only if field values should be always checked for validity.
   */
  @Override
  protected DefaultIDocSegment createDefaultIDocSegment(IDocDocument document, IDocSegmentMetaData idocSegmentMetaData, boolean checkFieldValues) {
    return new JCoIDocSegment(document, idocSegmentMetaData, checkFieldValues);
  }
}
