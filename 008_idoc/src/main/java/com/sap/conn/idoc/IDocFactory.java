package com.sap.conn.idoc;

/**
 * Creates IDoc documents and document lists from the metadata of an IDoc repository, and gives
 * the XML processor. Without an extension or releases, "" is used, and the repository then takes
 * the newest release it holds for the IDoc type.
 */
public interface IDocFactory {

    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType)
      throws IDocMetaDataUnavailableException;

    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType, String iDocTypeExtension)
      throws IDocMetaDataUnavailableException;

    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException;

    public IDocDocumentList createIDocDocumentList(IDocRepository repository, String iDocType)
      throws IDocMetaDataUnavailableException;

    public IDocDocumentList createIDocDocumentList(IDocRepository repository, String iDocType, String iDocTypeExtension)
      throws IDocMetaDataUnavailableException;

    public IDocDocumentList createIDocDocumentList(IDocRepository repository, String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException;

    /**
     * As the five-argument form, with the name of the control record structure (EDI_DC40).
     */
    public IDocDocumentList createIDocDocumentList(String controlStructName, IDocRepository repository, String iDocType,
      String iDocTypeExtension, String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException;

    public IDocXMLProcessor getIDocXMLProcessor();
}
