package com.sap.conn.idoc.rt;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.rt.trace.Trace;
import com.sap.conn.idoc.rt.xml.DefaultIDocXMLProcessor;

/**
 * The IDoc factory of the library: creates document lists and documents from repository metadata
 * and gives the XML processor. Every createIDocDocumentList form ends in the six-argument one and
 * every createIDocDocument form in createIDocDocumentList(...).addNew(), so a subclass that
 * creates its own list class only overrides the six-argument createIDocDocumentList.
 * <p>
 * readSystemProperties reads the XML options that are added to every parse and render call:
 * <ul>
 * <li><code>idoc.xml.parse.options</code>: PARSE_ flags (decimal, or hexadecimal with 0x)</li>
 * <li><code>idoc.xml.render.options</code>: RENDER_ flags (decimal, or hexadecimal with 0x)</li>
 * <li><code>idoc.xml.render.version</code>: "1.0" or "1.1", the XML version rendered when a call
 * names none</li>
 * </ul>
 */
public class DefaultIDocRuntime implements IDocFactory {

    public static final String CRLF = "\r\n";

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];
    public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];
    public static final String[] EMPTY_STR_ARRAY = new String[0];

    /** Name of the control record structure of IDoc version 3 and later. */
    public static final String CONTROL_STRUCTURE_NAME = "EDI_DC40";

    /** Parse flags ORed into the flags of every parse call. */
    public static int xmlParseOptions_useAlways = 0;
    /** Render flags ORed into the flags of every render call. */
    public static int xmlRenderOptions_useAlways = 0;
    /** RENDER_XMLVERSION_10 or RENDER_XMLVERSION_11 for render calls that name no XML version, or 0. */
    public static int xmlRenderOption_defaultXMLVersion = 0;

    private transient IDocXMLProcessor xmlProcessor = null;

    public DefaultIDocRuntime() {
    }

    protected void readSystemProperties() {
        xmlParseOptions_useAlways = readIntProperty("idoc.xml.parse.options", xmlParseOptions_useAlways);
        xmlRenderOptions_useAlways = readIntProperty("idoc.xml.render.options", xmlRenderOptions_useAlways);
        String version = System.getProperty("idoc.xml.render.version");
        if (version != null) {
            version = version.trim();
            if (version.equals("1.0")) {
                xmlRenderOption_defaultXMLVersion = IDocXMLProcessor.RENDER_XMLVERSION_10;
            }
            else if (version.equals("1.1")) {
                xmlRenderOption_defaultXMLVersion = IDocXMLProcessor.RENDER_XMLVERSION_11;
            }
            else {
                Trace.fireTraceCritical("[IDocAPI] Ignoring the invalid value \"" + version
                    + "\" of the property idoc.xml.render.version; allowed are \"1.0\" and \"1.1\"");
            }
        }
    }

    private static int readIntProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.decode(value.trim()).intValue();
        }
        catch (NumberFormatException nfe) {
            Trace.fireTraceCritical("[IDocAPI] Ignoring the invalid value \"" + value + "\" of the property " + name);
            return defaultValue;
        }
    }

    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType)
      throws IDocMetaDataUnavailableException {
        return createIDocDocumentList(repository, iDocType).addNew();
    }

    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType, String iDocTypeExtension)
      throws IDocMetaDataUnavailableException {
        return createIDocDocumentList(repository, iDocType, iDocTypeExtension).addNew();
    }

    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException {
        return createIDocDocumentList(repository, iDocType, iDocTypeExtension, systemRelease, applicationRelease).addNew();
    }

    public IDocDocumentList createIDocDocumentList(IDocRepository repository, String iDocType)
      throws IDocMetaDataUnavailableException {
        return createIDocDocumentList(CONTROL_STRUCTURE_NAME, repository, iDocType, "", "", "");
    }

    public IDocDocumentList createIDocDocumentList(IDocRepository repository, String iDocType, String iDocTypeExtension)
      throws IDocMetaDataUnavailableException {
        return createIDocDocumentList(CONTROL_STRUCTURE_NAME, repository, iDocType, iDocTypeExtension, "", "");
    }

    public IDocDocumentList createIDocDocumentList(IDocRepository repository, String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException {
        return createIDocDocumentList(CONTROL_STRUCTURE_NAME, repository, iDocType, iDocTypeExtension, systemRelease,
          applicationRelease);
    }

    public IDocDocumentList createIDocDocumentList(String controlStructName, IDocRepository repository, String iDocType,
      String iDocTypeExtension, String systemRelease, String applicationRelease) throws IDocMetaDataUnavailableException {
        return new DefaultIDocDocumentList(controlStructName, repository, iDocType, iDocTypeExtension, systemRelease,
          applicationRelease);
    }

    /**
     * The processor keeps no state between calls, so one instance serves all threads.
     */
    public IDocXMLProcessor getIDocXMLProcessor() {
        if (xmlProcessor == null) {
            xmlProcessor = new DefaultIDocXMLProcessor(this);
        }
        return xmlProcessor;
    }
}
