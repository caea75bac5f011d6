package com.sap.conn.idoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * The <code>IDocXMLProcessor</code> interface specifies a service for serializing and deserializing
 * IDoc documents in XML format.
 */
public interface IDocXMLProcessor {
    
    /**
     * Field values are checked while parsing.
     */
    public static final int PARSE_WITH_FIELD_VALUE_CHECKING = 0x00000001;
    /**
     * Same value as PARSE_IGNORE_UNKNOWN_FIELDS.
     */
    public static final int PARSE_WITH_IGNORE_UNKNOWN_FIELDS= 0x00000002;
    /**
     * Unknown fields are ignored, no exception is thrown.
     */
    public static final int PARSE_IGNORE_UNKNOWN_FIELDS     = 0x00000002;
    /**
     * Errors of invalid characters are ignored during parsing the XML document.
     */
    public static final int PARSE_IGNORE_INVALID_CHAR_ERRORS        = 0x00000004;
    /**
     * Documents with an unknown XML version are refused.
     */
    public static final int PARSE_REFUSE_UNKNOWN_XMLVERSION = 0x00000100;
    /**
     * Documents with XML version 1.0 are refused.
     */
    public static final int PARSE_REFUSE_XMLVERSION_10      = 0x00000200;
    /**
     * Documents with XML version 1.1 are refused.
     */
    public static final int PARSE_REFUSE_XMLVERSION_11      = 0x00000400;
    /**
     * Only XML version 1.0 is accepted.
     */
    public static final int PARSE_ACCEPT_ONLY_XMLVERSION_10 = 0x00000800 | 0x00000400 | PARSE_REFUSE_UNKNOWN_XMLVERSION;
    /**
     * Only XML version 1.1 is accepted.
     */
    public static final int PARSE_ACCEPT_ONLY_XMLVERSION_11 = 0x00000800 | 0x00000200 | PARSE_REFUSE_UNKNOWN_XMLVERSION;
    /**
     * Only XML versions 1.0 and 1.1 are accepted.
     */
    public static final int PARSE_ACCEPT_ONLY_XMLVERSIONS_10_TO_11 = 0x00000800 | PARSE_REFUSE_UNKNOWN_XMLVERSION;

    /**
     * Carriage return.
     */
    public static final int RENDER_WITH_CR             = 0x00000001;
    /**
     * Line feed.
     */
    public static final int RENDER_WITH_LF             = 0x00000002;
    /**
     * Carriage return and line feed.
     */
    public static final int RENDER_WITH_CRLF           = 0x00000003;
    /**
     * Tab characters and carriage return.
     */
    public static final int RENDER_WITH_TABS_AND_CR    = RENDER_WITH_CR | 0x00000004;
    /**
     * Tab characters and line feed.
     */
    public static final int RENDER_WITH_TABS_AND_LF    = RENDER_WITH_LF | 0x00000004;
    /**
     * Tab characters and carriage return and line feed.
     */
    public static final int RENDER_WITH_TABS_AND_CRLF  = RENDER_WITH_CRLF | 0x00000004;

    /**
     * XML version number 1.0 is used at the start of a rendered XML document.
     */
    public static final int RENDER_XMLVERSION_10       = 0x00000010;
    /**
     * XML version number 1.1 is used at the start of a rendered XML document.
     */
    public static final int RENDER_XMLVERSION_11       = 0x00000020;

    /**
     * Omit XML declaration in the result.
     */
    public static final int RENDER_OMIT_XMLDECLARATION = 0x00000100;
    
    /**
     * The encoding attribute of the XML declaration is optional.
     */
    public static final int RENDER_OPTIONAL_ENCODINGDECL = 0x00000200;

    /**
     * Empty XML tags <pre>&lt;TAG/&gt;</pre> occur for IDoc fields with empty content instead of omitting fields.
     */
    public static final int RENDER_EMPTY_TAGS          = 0x00010000;
    
    /**
     * Errors of escaping special characters are ignored during rendering.
     * Same value as RENDER_IGNORE_TAG_ESCAPE_ERRORS.
     * @see #RENDER_IGNORE_TAG_ESCAPE_ERRORS
     */
    public static final int RENDER_IGNORE_ESCAPE_ERRORS= 0x00020000;
    /**
     * Errors of escaping special characters are ignored during rendering.
     */
    public static final int RENDER_IGNORE_TAG_ESCAPE_ERRORS= 0x00020000;
    /**
     * Errors of invalid characters are ignored during rendering.
     */
    public static final int RENDER_IGNORE_INVALID_CHAR_ERRORS= 0x00040000;
    
    /**
     * Invalid characters are substituted during rendering.
     */
    public static final int RENDER_SUBSTITUTE_INVALID_CHARS= 0x00080000;

     /**
     * Parses an IDoc XML document into an IDoc list using the IDoc metadata of the given repository.
     * @param repository  <code>IDocRepository</code> object to retrieve the IDoc meta data
     * @param xmlData     IDoc xml document string to parse
     * @return the parsed documents as an {@code IDocDocumentList}
     * @throws IDocParseException A problem occurred parsing the document.
     * @see IDocDocumentList
     */
    public IDocDocumentList parse(IDocRepository repository, String xmlData) throws IDocParseException;

    /**
     * Same as the two-argument parse, but with an explicit XML format for reading the document.
     */
    public IDocDocumentList parse(IDocRepository repository, String xmlData, IDocXMLFormat format) throws IDocParseException;
    
    /**
     * parseFlags is a bit mask built by OR-ing the PARSE_ constants.
     * PARSE_WITH_IGNORE_UNKNOWN_FIELDS and PARSE_IGNORE_UNKNOWN_FIELDS are both 0x2, so setting
     * both has the same effect as setting one. The ACCEPT_ONLY masks already contain other bits:
     * PARSE_ACCEPT_ONLY_XMLVERSION_10 is 0x800|0x400|0x100 = 0xD00, so it includes
     * PARSE_REFUSE_XMLVERSION_11 and PARSE_REFUSE_UNKNOWN_XMLVERSION.
     */
    public IDocDocumentList parse(IDocRepository repository, String xmlData, int parseFlags) throws IDocParseException;
    
    /**
     * systemRelease and applicationRelease select the release of the IDoc metadata taken from the
     * repository (null: the newest it holds). Read the format and flag rules from the overloads above.
     */
    public IDocDocumentList parse(IDocRepository repository, String xmlData, int parseFlags, String systemRelease, String applicationRelease) throws IDocParseException;
    
    /**
     * Combines an explicit format with a parse flag mask. 0 sets no PARSE_ bit.
     */
    public IDocDocumentList parse(IDocRepository repository, String xmlData, IDocXMLFormat format, int parseFlags) throws IDocParseException;
 
    public IDocDocumentList parse(IDocRepository repository, String xmlData, IDocXMLFormat format, int parseFlags, String systemRelease, String applicationRelease) throws IDocParseException;
  

    /**
     * Stream variants can also fail with IOException while the input is read, in addition to
     * IDocParseException for the content.
     */
    public IDocDocumentList parse(IDocRepository repository, InputStream input) throws IOException, IDocParseException;

    public IDocDocumentList parse(IDocRepository repository, InputStream input, IDocXMLFormat format) throws IOException, IDocParseException;
    
    public IDocDocumentList parse(IDocRepository repository, InputStream input, int parseFlags) throws IOException, IDocParseException;
    
    /**
     * Stream input with a flag mask and an IDoc type and extension. Flag values follow the same
     * rules as the String variants.
     */
    public IDocDocumentList parse(IDocRepository repository, InputStream input, int parseFlags, String systemRelease, String applicationRelease) throws IOException, IDocParseException;

    public IDocDocumentList parse(IDocRepository repository, InputStream input, IDocXMLFormat format, int parseFlags) throws IOException, IDocParseException;

    public IDocDocumentList parse(IDocRepository repository, InputStream input, IDocXMLFormat format, int parseFlags, String systemRelease, String applicationRelease) throws IOException, IDocParseException;
  
    
    /**
     * Reader variants take characters that are already decoded. Like the stream variants, they
     * throw IOException on read failures.
     */
    public IDocDocumentList parse(IDocRepository repository, Reader reader) throws IOException, IDocParseException;

    public IDocDocumentList parse(IDocRepository repository, Reader reader, IDocXMLFormat format) throws IOException, IDocParseException;
    
    public IDocDocumentList parse(IDocRepository repository, Reader reader, int parseFlags) throws IOException, IDocParseException;
    
    public IDocDocumentList parse(IDocRepository repository, Reader reader, int parseFlags, String systemRelease, String applicationRelease) throws IOException, IDocParseException;

    public IDocDocumentList parse(IDocRepository repository, Reader reader, IDocXMLFormat format, int parseFlags) throws IOException, IDocParseException;

    public IDocDocumentList parse(IDocRepository repository, Reader reader, IDocXMLFormat format, int parseFlags, String systemRelease, String applicationRelease) throws IOException, IDocParseException;


    /**
     * Render an XML document from the given IDoc
     * @param doc the IDoc to render
     * @return String representation in XML format 
     */
    public String render(IDocDocument doc);
    
    /**
     * Renders with an explicit XML format instead of the default.
     */
    public String render(IDocDocument doc, IDocXMLFormat format);
    
    /**
     * xmlEncoding names the encoding for the rendered document. RENDER_OPTIONAL_ENCODINGDECL and
     * RENDER_OMIT_XMLDECLARATION change how the declaration appears.
     */
    public String render(IDocDocument doc, String xmlEncoding);
    
    /**
     * renderFlags is a separate int mask from parseFlags, and the values overlap. 0x1 means
     * field-value checking for parse but carriage return for render, so parse constants must not
     * be passed here. Example: RENDER_WITH_TABS_AND_LF | RENDER_XMLVERSION_10 | RENDER_EMPTY_TAGS
     * = 0x6 | 0x10 | 0x10000 = 0x10016.
     */
    public String render(IDocDocument doc, int renderFlags);
    
    public String render(IDocDocument doc, IDocXMLFormat format, String xmlEncoding);
    
    /**
     * RENDER_WITH_CRLF is 0x3, which is CR|LF. The TABS variants add 0x4, so
     * RENDER_WITH_TABS_AND_CRLF is 0x7.
     */
    public String render(IDocDocument doc, IDocXMLFormat format, int renderFlags);

    public String render(IDocDocument doc, String xmlEncoding, int renderFlags);

    public String render(IDocDocument doc, IDocXMLFormat format, String xmlEncoding, int renderFlags);

    
    /**
     * Writer variants write to the caller's writer instead of returning a String. IOException
     * comes from writing.
     */
    public void render(IDocDocument doc, Writer writer) throws IOException;

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format) throws IOException;
    
    public void render(IDocDocument doc, Writer writer, String xmlEncoding) throws IOException;
    
    /**
     * Flag rules are the same as for the String-returning render with renderFlags.
     * RENDER_IGNORE_ESCAPE_ERRORS and RENDER_IGNORE_TAG_ESCAPE_ERRORS are the same bit, 0x20000.
     */
    public void render(IDocDocument doc, Writer writer, int renderFlags) throws IOException;

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format, String xmlEncoding) throws IOException;

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format, int renderFlags) throws IOException;
   
    public void render(IDocDocument doc, Writer writer, String xmlEncoding, int renderFlags) throws IOException;

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format, String xmlEncoding, int renderFlags) throws IOException;
    
    
    /**
     * Render an XML document from the given IDocList
     * @param idocList the IDoc list to render
     * @return String representation in XML format 
     */
    public String render(IDocDocumentList idocList);

    /**
     * List variants mirror the single-document render overloads, with the same format, encoding
     * and flag rules.
     */
    public String render(IDocDocumentList idocList, IDocXMLFormat format);
    
    public String render(IDocDocumentList idocList, String xmlEncoding);
    
    public String render(IDocDocumentList idocList, int renderFlags);
    
    public String render(IDocDocumentList idocList, IDocXMLFormat format, String xmlEncoding);
    
    public String render(IDocDocumentList idocList, IDocXMLFormat format, int renderFlags);

    public String render(IDocDocumentList idocList, String xmlEncoding, int renderFlags);

    public String render(IDocDocumentList idocList, IDocXMLFormat format, String xmlEncoding, int renderFlags);

    
    /**
     * Writes the whole list to the given writer.
     */
    public void render(IDocDocumentList idocList, Writer writer) throws IOException;

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format) throws IOException;
    
    public void render(IDocDocumentList idocList, Writer writer, String xmlEncoding) throws IOException;
    
    public void render(IDocDocumentList idocList, Writer writer, int renderFlags) throws IOException;

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format, String xmlEncoding) throws IOException;

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format, int renderFlags) throws IOException;
   
    public void render(IDocDocumentList idocList, Writer writer, String xmlEncoding, int renderFlags) throws IOException;

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format, String xmlEncoding, int renderFlags) throws IOException;
}
