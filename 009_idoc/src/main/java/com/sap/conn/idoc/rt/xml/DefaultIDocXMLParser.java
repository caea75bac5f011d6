/*
 * Parses IDocXML text from a byte stream or a character reader into an IDocDocumentList, using a
 * hand-written state machine that reads one character at a time. parse() primes the buffer and
 * runs parseProlog() over everything before the root element: the XML declaration, processing
 * instructions, comments and a skipped DOCTYPE. It then runs parseElements() over the root
 * element, its IDOC elements, each IDOC's EDI_DC40 control record, the segments and the fields,
 * and afterwards accepts only whitespace. Both parsers share one CharBuffer, the token start index
 * tokenPos, the state fields and the stack of open tags. They pull characters through read() and
 * cut tokens with storeToken(), which decodes escaped tag names and character or entity
 * references. For a byte stream, read() feeds single characters through a reader whose charset is
 * guessed from the first four bytes, until createReader() has settled the declared or guessed
 * encoding and bulk reading starts.
 */
package com.sap.conn.idoc.rt.xml;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocXMLFormat;
import com.sap.conn.idoc.rt.DefaultIDocDocument;
import com.sap.conn.idoc.rt.DefaultIDocRuntime;
import com.sap.conn.idoc.rt.record.impl.AbstractRecord;
import com.sap.conn.idoc.rt.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * An instance keeps all of its parsing state in fields that only the constructors set up and that
 * parse() does not reset, so one instance serves one document. The static tables below are filled
 * during class initialisation and only read afterwards.
 */
public class DefaultIDocXMLParser {

    /**
     * States of the character machine. parseProlog() handles INITIAL, the prolog, declaration,
     * processing-instruction, markup, comment and attribute-value states, and stops as soon as
     * READING_IDOCTYPE is entered. parseElements() continues from READING_IDOCTYPE and stops at
     * READING_MISCELLANEOUS. SKIPPING_DTD is only the current state while parseDTD() runs, and
     * EXPECTING_IMMEDIATE_TAG_END accepts nothing but '>'.
     */
    private enum State {
        INITIAL,
        READING_IDOCTYPE,
        READING_IDOC,
        READING_IDOC_STARTTAG,
        READING_CONTROLRECORD,
        READING_CONTROLRECORD_STARTTAG,
        READING_SEGMENT,
        READING_SEGMENT_STARTTAG,
        READING_FIELD,
        READING_FIELD_STARTTAG,
        READING_ATTRIBUTE,
        READING_ATTRIBUTE_VALUE,
        READING_FIELD_VALUE,
        READING_FIELD_VALUE_TAG,
        READING_FIELD_CDATA_START,
        READING_FIELD_CDATA_VALUE,
        READING_ENDTAG,
        EXPECTING_TAG_END,
        EXPECTING_IMMEDIATE_TAG_END,
        READING_PROLOG,
        READING_MISCELLANEOUS,
        OPENED_FIRST_TAG,
        OPENED_PROLOG_TAG,
        READING_FIRST_TARGETNAME,
        READING_PI_TARGETNAME,
        READING_XMLDECLARATION,
        READING_ENCODING_VALUE,
        READING_PROCESSINGINSTRUCTION,
        READING_MARKUPDECLARATION,
        READING_COMMENT,
        EXPECTING_PROLOG_END,
        SKIPPING_DTD
    }

    /** Holds the EDI_DC40 control record until the IDoc document list can be created */
    private static final class IDocControlRecord extends DefaultIDocDocument {
        static final long serialVersionUID = 1000L;

        /**
         * Passes the EDI_DC40 name to the base document, so the fields of the first control record
         * can be set and read before the IDoc type is known. The document list can only be created
         * after that, because the list factory needs the type and extension read from this record.
         */
        IDocControlRecord() {
            super(CONTROL_RECORD_TYPE);
        }
    }

    /**
     * Characters that must follow "<![" to open a CDATA section. READING_FIELD_CDATA_START
     * compares the k-th character after the '[' with element k-1, finding k from the distance to
     * tokenPos.
     */
    private static final char[] CA_CDATA_START = {'C', 'D', 'A', 'T', 'A', '['};

    /**
     * Name of the element that wraps each IDoc inside the root element; the tag must carry
     * BEGIN="1".
     */
    private static final String IDOC_TAG = "IDOC";
    private static final String BEGIN_ATTRIBUTE = "BEGIN";
    private static final String SEGMENT_ATTRIBUTE = "SEGMENT";
    private static final String ATTRIBUTE_VALUE_ONE = "1";
    /**
     * Tag name of the control record segment. segmentType is compared with this constant using ==,
     * which holds because READING_CONTROLRECORD_STARTTAG assigns this constant itself rather than
     * a copy of the token.
     */
    private static final String CONTROL_RECORD_TYPE = "EDI_DC40";
    /**
     * Target name of the XML declaration, matched ignoring case. The same name on a later
     * processing instruction is rejected.
     */
    private static final String XML_DECLARATION_NAME = "xml";
    /**
     * These three attribute constants are compared by reference in parseProlog(). That works
     * because attribName is taken from xmlDeclAttribNames, which holds these same objects.
     */
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String ENCODING_ATTRIBUTE = "encoding";
    private static final String STANDALONE_ATTRIBUTE = "standalone";
    /**
     * Keyword after "<!" that starts a document type declaration, which parseDTD() skips; any
     * other keyword there is an error.
     */
    private static final String DOCTYPE_KEYWORD = "DOCTYPE";

    /**
     * Charset names handed to InputStreamReader. createReader() picks one of them from the first
     * four bytes while no encoding has been declared.
     */
    private static final String ENCODING_EBCDIC = "EBCDIC";
    private static final String ENCODING_UCS4 = "ISO-10646-UCS-4";
    private static final String ENCODING_UTF8 = "UTF-8";
    private static final String ENCODING_UTF16BE = "UTF-16BE";
    private static final String ENCODING_UTF16LE = "UTF-16LE";
    private static final String ENCODING_UTF32BE = "UTF-32BE";
    private static final String ENCODING_UTF32LE = "UTF-32LE";

    /**
     * Capacity of the character buffer and of the BufferedInputStream wrapper. The buffer is
     * allocated once and never grown; read() makes room by discarding the characters in front of
     * tokenPos.
     */
    private static final int DEFAULT_BUFFERSIZE = 8192;
    /**
     * Added to the column counter for a tab, on top of the regular increment that every character
     * gets.
     */
    private static final int TAB_ADD_COLUMNS = 3;

    /**
     * Attributes an IDOC tag must carry, in order, each mapped to its allowed values.
     * READING_ATTRIBUTE walks the entry iterator, so attributes must appear in this order, and
     * READING_ATTRIBUTE_VALUE rejects a value that is not in the list. The LinkedHashMap keeps the
     * insertion order.
     */
    private static final LinkedHashMap<String, ArrayList<String>> iDocAttributes = new LinkedHashMap<String, ArrayList<String>>(3);
    /**
     * The same contract for segment tags, including EDI_DC40: they carry exactly the SEGMENT
     * attribute, with value "1".
     */
    private static final LinkedHashMap<String, ArrayList<String>> segmentAttributes;
    /**
     * Pseudo-attribute names of the XML declaration in their required order. parseProlog() walks
     * one iterator over this list, so a name may be left out (except version) but not repeated or
     * reordered.
     */
    private static final ArrayList<String> xmlDeclAttribNames;
    /**
     * The five predefined XML entities, keyed by name. storeToken() rejects a reference to any
     * other entity.
     */
    private static final HashMap<String, String> defaultEntities;

    static {
        // Each map gets its own single-element list of allowed values.
        ArrayList<String> attribValues = new ArrayList<String>(1);
        attribValues.add(ATTRIBUTE_VALUE_ONE);
        iDocAttributes.put(BEGIN_ATTRIBUTE, attribValues);

        segmentAttributes = new LinkedHashMap<String, ArrayList<String>>(3);
        attribValues = new ArrayList<String>(1);
        attribValues.add(ATTRIBUTE_VALUE_ONE);
        segmentAttributes.put(SEGMENT_ATTRIBUTE, attribValues);

        xmlDeclAttribNames = new ArrayList<String>(3);
        xmlDeclAttribNames.add(VERSION_ATTRIBUTE);
        xmlDeclAttribNames.add(ENCODING_ATTRIBUTE);
        xmlDeclAttribNames.add(STANDALONE_ATTRIBUTE);

        defaultEntities = new HashMap<String, String>(11);
        defaultEntities.put("amp", "&");
        defaultEntities.put("lt", "<");
        defaultEntities.put("gt", ">");
        defaultEntities.put("apos", "'");
        defaultEntities.put("quot", "\"");
    }

    /** A list of the parsed IDoc documents */
    private IDocDocumentList iDocList = null;

    /**
     * Used once, to build the document list when the first EDI_DC40 control record closes. The
     * repository and the two release strings are passed along at that moment.
     */
    private IDocFactory iDocFactory = null;
    private IDocRepository repository = null;

    /** XML document stream and reader */
    private InputStream stream = null;
    /**
     * Character source for the buffer. With the stream constructor it stays null until read()
     * calls createReader(). It becomes null at the end of input, after which read() returns 0.
     */
    private Reader reader = null;

    /**
     * Tag escaping style; null means it is not known yet. storeToken() sets it to SAP_RELEASE_610
     * or SAP_RELEASE_46 the first time an escape reveals the style. The tag-name states read it to
     * decide whether a '_' or '-' starts an escape.
     */
    private IDocXMLFormat format = null;
    /**
     * Encoding name chosen by the four-byte guess. createReader() compares a declared encoding
     * with it, ignoring case, to decide whether a new reader is needed.
     */
    private String encoding = null;
    /**
     * Option bits after evaluateOptions(). Bit 1 calls enableFieldValueChecking() on new
     * documents, bit 2 tolerates unknown field names, and bit 4 tolerates characters that are
     * invalid for the XML version. Bits 0x100, 0x200 and 0x400 refuse documents of unknown, 1.0
     * and 1.1 version.
     */
    private int options = 0;

    /**
     * Values of version, encoding and standalone from the XML declaration, filled while
     * parseProlog() reads it.
     */
    private Properties xmlDeclAttribs = new Properties();
    /**
     * XML version times ten: 0 while undecided, 10 for 1.0, and 11 for 1.1 and for any other
     * version that passes the format check. newIDocParseException() prints it back as "1.0" or
     * "1.1".
     */
    private int xmlVersion = 0;

    /** XML document buffer */
    private CharBuffer xml = CharBuffer.allocate(DEFAULT_BUFFERSIZE);
    
    /**
     * Current machine state. Both parse loops switch on it for every character.
     */
    private State state = State.INITIAL;
    /**
     * State to return to when the current start tag turns out to be empty ('/>');
     * EXPECTING_TAG_END copies it into nextState.
     */
    private State prevState = State.INITIAL;
    /**
     * State to enter once the current tag's closing '>' is read. It is set when the tag starts,
     * because the '>' may come several states later.
     */
    private State nextState = State.INITIAL;

    /** Keeps the currently open tags */
    private LinkedList<String> openTags = new LinkedList<String>();


    /** The current position within the character stream of the XML document */
    private int charPosition = -1;
    /** The current line of the XML document */
    private int lineNumber = 1;
    /** The current column of the current line */
    private int columnNumber = 0;

    /**
     * Buffer index of the first character of the token being read. The states compare it with
     * xml.position()-1 to tell whether the current character is the first of the token. read()
     * moves it to 0 when it compacts the buffer.
     */
    private int tokenPos = 0;

    /**
     * Set when the tag name being read contains an escape marker. storeToken() then decodes the
     * name into tagBuffer and clears the flag.
     */
    private boolean escapedTag = false;
    /**
     * Set by an '&' inside a value. storeToken() then resolves the references into valueBuffer and
     * clears the flag.
     */
    private boolean escapedValue = false;
    /**
     * Reused buffers. A token that points at one of them is overwritten by the next storeToken()
     * of the same kind, so callers copy it before it has to survive that call.
     */
    private StringBuilder tagBuffer = null;
    /**
     * Created with room for 125 characters and reused for every escaped value.
     */
    private StringBuilder valueBuffer = null;

    /**
     * Result of the last storeToken(): a view on the character buffer, or tagBuffer, or
     * valueBuffer.
     */
    private CharSequence token = null;
    /**
     * Name of the field being read; null outside a field. It can still be a buffer view until
     * read() or the end-tag code turns it into a String.
     */
    private CharSequence fieldName = null;
    /**
     * Text gathered for the current field so far. A further piece, such as a CDATA section, turns
     * it into a StringBuilder to which the pieces are appended.
     */
    private CharSequence fieldValue = null;
    /**
     * Quote character of the attribute value being read, or 0 while no quote is open.
     */
    private char delimiter = 0;
    /**
     * Name of the attribute whose value is being read; used to store the value and in error
     * messages.
     */
    private String attribName = null;
    /**
     * Passed unchanged to the document list factory, together with applicationRelease.
     */
    private String systemRelease = null;
    private String applicationRelease = null;

    
    /**
     * Wraps a byte stream. Reading starts lazily: read() builds the first reader from the guessed
     * encoding, and the stream is kept until the encoding is settled.
     */
    protected DefaultIDocXMLParser(IDocFactory iDocFactory, IDocRepository repository,
      InputStream xmlStream, IDocXMLFormat format, int options, String systemRelease, String applicationRelease) {

        this.iDocFactory = iDocFactory;
        this.repository = repository;

        // createReader() marks the stream before guessing and resets it to read again from the
        // start. A stream without mark support is therefore wrapped in a buffered stream.
        if (xmlStream.markSupported()) {
            this.stream = xmlStream;
        }
        else {
            this.stream = new BufferedInputStream(xmlStream, DEFAULT_BUFFERSIZE);
        }
        
        this.format = format; 
        // The caller's options are merged with the runtime-wide options.
        this.options = evaluateOptions(options);
        this.systemRelease = systemRelease;
        this.applicationRelease = applicationRelease;
        
    }

    
    /**
     * Wraps a character reader. Here stream stays null, so read() fills the buffer in bulk from
     * the start and createReader() is never called; a declared encoding is only recorded in
     * xmlDeclAttribs.
     */
    protected DefaultIDocXMLParser(IDocFactory iDocFactory, IDocRepository repository,
      Reader xmlReader, IDocXMLFormat format, int options, String systemRelease, String applicationRelease) {

        this.iDocFactory = iDocFactory;
        this.repository = repository;

        this.reader = xmlReader;

        this.format = format; 
        this.options = evaluateOptions(options);
        this.systemRelease = systemRelease;
        this.applicationRelease = applicationRelease;
        
    }


    /**
     * Fixes xmlVersion. It is called with the declaration's version value, or with null when the
     * document's first markup is not an XML declaration, which means 1.0. It also applies the
     * option bits that refuse versions.
     */
    protected void checkXMLVersion(String version) throws IDocParseException {

        // A second call raises the generic invalid-character error.
        if (xmlVersion > 0) {
            // The XML version has already been determined
            throw newIDocParseException();
        }

        // A missing version counts as 1.0.
        if ((version == null) || version.equals("1.0")) {
            xmlVersion = 10;

            if ((options & 0x200) != 0) {
                throw new IDocParseException("XML version 1.0 document is refused due to specified IDocXML parsing options",
                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
            }
        }
        else if (version.equals("1.1")) {
            xmlVersion = 11;

            if ((options & 0x400) != 0) {
                throw new IDocParseException("XML version 1.1 document is refused due to specified IDocXML parsing options",
                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
            }
        }
        else {
            // Any other version is treated as 1.1 after a format check. A string of one or two
            // characters must parse as an integer. A longer one must parse once its first '.'
            // after the first character is removed, so "1.5" becomes 15 and passes, while "1.x"
            // gives "1x" and "2.0.1" gives "20.1", and both fail.
            xmlVersion = 11;

            try {
                if (version.length() < 3) {
                    // Exception will be thrown on error
                    Integer.parseInt(version);
                }
                else {
                    StringBuilder versionBuf = new StringBuilder(version.length()).append(version);

                    int index = version.indexOf('.', 1);

                    // A dot in the last position is kept, so "12." does not parse and is rejected.
                    if ((index > 0) && (index < version.length() - 1)) {
                        versionBuf.deleteCharAt(index);
                    }

                    Integer.parseInt(versionBuf.toString());
                }
            }
            catch (Exception exc) {
                // Any parse failure becomes a parse exception that quotes the declaration's value.
                throw new IDocParseException("Illegal 'version' attribute value in XML declaration <?xml version=\""+
                  version+"\"?>", 
                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
            }

            // Bit 0x100 refuses a version only after the version has passed the format check.
            if ((options & 0x100) != 0) {
                throw new IDocParseException("Unknown XML version "+version+
                  " document is refused due to specified IDocXML parsing options",
                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
            }
        }  
    }


    /**
     *    @param encoding if (encoding == null) is passed, the character encoding of the
     * stream is guessed according to the first 4 bytes of the stream. This guessing
     * mechanism is described in the XML specification in chapter 'Appendix F:
     * Autodetection of Character Encodings (Non-Normative)'. Otherwise the passed
     * <code>encoding</code> is used
     */
    protected void createReader(String encoding) throws IOException {

        // Without a declared encoding, the first four bytes are classified, and then the stream is
        // reset so the reader starts at byte 0.
        if (encoding == null) {
            // The mark has no practical read limit. A later call with the declared encoding can
            // therefore still reset to the very first byte, however many bytes the reader has
            // buffered.
            stream.mark(Integer.MAX_VALUE);
            byte[] b = new byte[4];
            // A stream shorter than four bytes is given up: stream becomes null and reader stays
            // null, so read() reports no characters and the prolog parser fails.
            if (stream.read(b) < 4) {
                stream = null;
                return;
            }

            // Classifies by the first byte, then by the following ones. Every combination not
            // tested explicitly falls back to UTF-8.
            switch (b[0]) {
                // A leading zero byte followed by a second zero selects UTF-32BE or UCS-4 for the
                // patterns tested and UTF-8 otherwise. A second byte '<' selects UCS-4 or
                // UTF-16BE; any other second byte gives UTF-8.
                case 0 :
                    if (b[1] == 0) {
                        if ((b[2] == 0) && (b[3] == '<')) {
                            this.encoding = ENCODING_UTF32BE;
                        }
                        else if ((b[2] == 60) && (b[3] == 0)) {
                            this.encoding = ENCODING_UCS4;
                        }
                        else if ((b[2] == (byte)254) && (b[3] == (byte)255)) {
                            this.encoding = ENCODING_UTF32BE;
                        }
                        else if ((b[2] == (byte)255) && (b[3] == (byte)254)) {
                            this.encoding = ENCODING_UCS4;
                        }
                        else {
                            this.encoding = ENCODING_UTF8;
                        }
                    }
                    else if (b[1] == '<') {
                        if ((b[2] == 0) && (b[3] == 0)) {
                            this.encoding = ENCODING_UCS4;
                        }
                        else if ((b[2] == 0) && (b[3] == '?')) {
                            this.encoding = ENCODING_UTF16BE;
                        }
                        else {
                            this.encoding = ENCODING_UTF16BE;
                        }
                    }
                    else {
                        this.encoding = ENCODING_UTF8;
                    }
                    break;
                // A leading '<' gives UTF-32LE when three zero bytes follow, and UTF-16LE for any
                // other sequence with a zero second byte. When the second byte is not zero, as in
                // plain "<?xm", the result is UTF-8.
                case '<' :
                    if (b[1] == 0) {
                        if ((b[2] == 0) && (b[3] == 0)) {
                            this.encoding = ENCODING_UTF32LE;
                        }
                        else if ((b[2] == '?') && (b[3] == 0)) {
                            this.encoding = ENCODING_UTF16LE;
                        }
                        else {
                            this.encoding = ENCODING_UTF16LE;
                        }
                    }
                    else {
                        this.encoding = ENCODING_UTF8;
                    }
                    break;
                // These two cases test the first byte pair in both orders. With two trailing zero
                // bytes the UCS-4 or UTF-32LE name is chosen instead of the UTF-16 one.
                case (byte)254 :
                    if (b[1] == (byte)255) {
                        if ((b[2] == 0) && (b[3] == 0)) {
                            this.encoding = ENCODING_UCS4;
                        }
                        else {
                            this.encoding = ENCODING_UTF16BE;
                        }
                    }
                    else {
                        this.encoding = ENCODING_UTF8;
                    }
                    break;
                case (byte)255 :
                    if (b[1] == (byte)254) {
                        if ((b[2] == 0) && (b[3] == 0)) {
                            this.encoding = ENCODING_UTF32LE;
                        }
                        else {
                            this.encoding = ENCODING_UTF16LE;
                        }
                    }
                    else {
                        this.encoding = ENCODING_UTF8;
                    }
                    break;
                // Only this exact four-byte sequence selects the EBCDIC name; other sequences that
                // start with this byte are read as UTF-8.
                case 0x4c :
                    if ((b[1] == 'o') && (b[2] == (byte)0xa7) && (b[3] == (byte)0x94)) {
                        this.encoding = ENCODING_EBCDIC;
                    }
                    else {
                        this.encoding = ENCODING_UTF8;
                    }
                    break;
                default :
                    this.encoding = ENCODING_UTF8;
            }

            // The reader reads the four guessing bytes again, so the character buffer sees the
            // document from its first character.
            stream.reset();
            // The stream stays non-null after this, which keeps read() in its one-character mode
            // until a second call settles the encoding.
            reader = new InputStreamReader(stream, this.encoding);
        }
        else {
            // A declared encoding that differs from the guess, ignoring case, replaces the reader.
            // The stream goes back to its first byte, and the new reader skips charPosition + 1
            // characters, the number already parsed: after a closing quote at index 29, it skips
            // 30 characters.
            if (!encoding.equalsIgnoreCase(this.encoding)) {
                stream.reset();
                stream.mark(0); // Don't care how much bytes might be buffered now
                reader = new InputStreamReader(stream, encoding);
                // Continue after the characters which have already been read
                reader.skip(charPosition + 1);
            }

            // Recorded even when no new reader was needed. Dropping the stream switches read() to
            // bulk reads through the current reader.
            this.encoding = encoding;
            stream = null;
        }
    }


    /**
     * Adds the bits of DefaultIDocRuntime.xmlParseOptions_useAlways to the caller's options, so
     * those bits apply to every parser. For example, caller options 2 with runtime options 4 give
     * 6.
     */
    protected int evaluateOptions(int options) {
        if (DefaultIDocRuntime.xmlParseOptions_useAlways != 0) {
            options |= DefaultIDocRuntime.xmlParseOptions_useAlways;
        }

        return options;
    }


    /**
     * Builds the generic error, e.g. "Invalid XML 1.0 character encountered within IDocXML for
     * type <ROOT>". The version part is left out while xmlVersion is 0, and the type part while no
     * tag is open.
     */
    protected IDocParseException newIDocParseException() {
        StringBuffer message = new StringBuffer(100);

        message.append("Invalid XML ");

        if (xmlVersion > 0) {
            message.append(xmlVersion / 10).append('.').append(xmlVersion % 10).append(' ');
        }

        message.append("character encountered within IDocXML");

        if (!openTags.isEmpty()) {
            message.append(" for type <").append(openTags.getFirst()).append('>');
        }

        return newIDocParseException(message.toString(), null);
    }


    /**
     * Builds an exception with a snippet of up to 100 characters around the offending character,
     * taken to be the one just before the buffer position. It moves the buffer position, and each
     * caller throws the result at once.
     */
    protected IDocParseException newIDocParseException(String message, Throwable cause) {
        int invalidCharPos = xml.position() - 1;
        // Keeps up to 70 characters of preceding context. With the position at 200, the offending
        // character is at 199, the snippet starts at 129 and the reported offset is 70. Near the
        // start of the buffer the start is clamped to 0 and the offset shrinks.
        xml.position(Math.max(0, invalidCharPos - 70)); // Yields context of '70' chars

        // The snippet is cut at the buffer limit, so it may be shorter than 100 characters.
        CharSequence xmlSnippet = xml.subSequence(0, Math.min(100, xml.remaining())); // '100' chars snippet

        return new IDocParseException(message, state.name(), charPosition, lineNumber, columnNumber,
          xmlSnippet.toString(), invalidCharPos - xml.position(), cause);
    }


    /**
     * Entry point. It primes the buffer, parses the prolog and the elements, turns IDoc exceptions
     * into parse exceptions that carry position data, and then accepts only whitespace up to the
     * end of input.
     */
    public IDocDocumentList parse() throws IOException,
                                            IDocParseException {

        // For a stream, this first read() also triggers the encoding guess.
        read();

        parseProlog();

        try {
            parseElements();
        }
        catch (IDocParseException ipe) {
            // Parse exceptions pass through unchanged; only the other exceptions below are wrapped
            // with state and position.
            throw ipe;
        }
        catch (IDocMetaDataUnavailableException imdue) {
            // Missing metadata is wrapped with only the state name.
            throw new IDocParseException(state.name(), imdue);
        }
        catch (IDocFieldNotFoundException ifnfe) {
            // An unknown field gets a snippet, since the buffer position is still at the field
            // that caused it.
            throw newIDocParseException("An "+ifnfe.getClass().getSimpleName()+" occurred while parsing IDocXML"
              +(openTags.isEmpty() ? "" : " for type <"+openTags.getFirst()+">"), ifnfe);
        }
        catch (IDocException ie) {
            // Other IDoc exceptions are wrapped with position data but without a snippet.
            throw new IDocParseException("An "+ie.getClass().getSimpleName()+" occurred while parsing IDocXML"
              +(openTags.isEmpty() ? "" : " for type <"+openTags.getFirst()+">"),
              state.name(), charPosition, lineNumber, columnNumber, null, 0, ie);
        }

        // There should be no more open tags now
        if (!openTags.isEmpty()) {
            throw newIDocParseException();
        }

        // After the root end tag only space, tab, CR and LF may follow; any other character fails.
        while (xml.hasRemaining() || 
               (read() > 0)) {

            char c = xml.get();

            switch (c) {
                case ' ' :
                case '\t' :
                case '\r' :
                case '\n' :
                    // ignore
                    break;
                default :
                    throw newIDocParseException();
            }
        }

        // The list was created when the first control record closed and holds one document per
        // IDOC element.
        return iDocList;
    }


    /**
     * Skips a document type declaration after "<!DOCTYPE" by counting angle brackets. The count
     * starts at 1 for the already open "<!", rises on '<' and falls on '>', and the method returns
     * when it reaches 0. So "<!DOCTYPE r [<!ELEMENT r ANY>]>" ends at the final '>'.
     */
    protected void parseDTD() throws IOException {

        int countOpenedTags = 1;
        char c = 0;

        // If input ends first, the method simply returns; the missing root element is then
        // reported by parseElements().
        while ((countOpenedTags > 0) && (xml.hasRemaining() || (read() > 0))) {

            // last remembers the previous character, so a LF right after CR is not counted as a
            // second line.
            char last = c;
            c = xml.get();
            charPosition++;
            columnNumber++;

            // Check white-space
            switch (c) {
                case '\r' :
                    lineNumber++;
                    columnNumber = 0;
                    break;
                case '\t' :
                    columnNumber += TAB_ADD_COLUMNS;

                    break;
                case '\n' :
                    if (last != '\r') {
                        lineNumber++;
                    }
                    columnNumber = 0;
                    break;
                case '<' :
                    countOpenedTags++;
                    break;
                case '>' :
                    countOpenedTags--;
                    break;
                default :
                    // ignore
            }
        }
    }


    /**
     * Runs the element state machine from the root tag name to the root end tag, building
     * documents as it goes. The first IDOC's control record fields go into an IDocControlRecord,
     * because no list exists yet. When that record closes, the list is created from its type and
     * extension, and its content is copied into the first document. Later IDOCs get their document
     * at the IDOC tag and have their control fields set on it directly. Segments hang from
     * parentSegment, and the end-tag state walks back up the tree.
     */
    protected void parseElements() throws IOException,
                                          IDocException,
                                          IDocParseException {

        // Document that receives fields outside segments, i.e. the control record fields of every
        // IDOC after the first (the first one's go to controlRecord).
        IDocDocument iDoc = null;
        // Segment whose fields are being read; null between segments and while the control record
        // is read.
        IDocSegment segment = null;
        // Parent for the next segment start tag: the document's root segment at the top level, or
        // the enclosing segment while child segments are read.
        IDocSegment parentSegment = null;
        // Non-null only while the first IDOC's control record is being read.
        IDocControlRecord controlRecord = null;

        // Name of the segment being read. It holds the EDI_DC40 constant itself during the control
        // record, and null at the IDOC level, where error messages therefore name IDOC BEGIN
        // instead of a segment.
        String segmentType = null;


        // Helpers
        Map.Entry<String, ArrayList<String>> attribute = null;
        // Walks iDocAttributes or segmentAttributes for the tag being read; a fresh iterator is
        // taken at each start tag.
        Iterator<Map.Entry<String, ArrayList<String>>> attribIterator = null;
        ArrayList<String> attribValues = null;

        // parsedEQ marks an '=' already seen between an attribute name and its quote. parsedWS
        // marks whitespace already seen; its exact meaning depends on the state.
        boolean parsedEQ = false;
        boolean parsedWS = false;

        // c is the current character and last the one before it. secondlast is only set inside
        // CDATA, to detect "]]>".
        char c = 0;
        char last = 0;
        char secondlast = 0;

        // The loop ends when the root end tag brings the machine to READING_MISCELLANEOUS, or when
        // input runs out, which the check after the loop reports.
        while (state != State.READING_MISCELLANEOUS &&
               (xml.hasRemaining() ||
                (read() > 0))) {

            last = c;
            c = xml.get();
            charPosition++;
            columnNumber++;

            // One step per character: the state decides what the character means. The tag states
            // share the rule that a name's first character must be a name start character and the
            // rest name characters.
            switch (state) {
                // Reads the root tag name, whose first character parseProlog() already consumed.
                // The name, which is the IDoc type, becomes the first open tag and is quoted in
                // later error messages.
                case READING_IDOCTYPE :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            openTags.add(token.toString());

                            // The root tag takes no attributes: after one whitespace only '>' may
                            // follow, and the machine then goes on to READING_IDOC.
                            prevState = State.READING_IDOCTYPE;
                            state = State.EXPECTING_IMMEDIATE_TAG_END;
                            nextState = State.READING_IDOC;
                            break;
                        case '>' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            openTags.add(token.toString());

                            // Root tag closed directly; the next content must be the IDOC start
                            // tag.
                            state = State.READING_IDOC;
                            break;
                        // An empty root element such as "<ROOT/>" is rejected.
                        case '/' :
                            throw newIDocParseException();
                        case '_' :
                            if (tokenPos == xml.position()-1) {
                                // A leading '_' is only escaped in SAP_RELEASE_46
                                if (format == IDocXMLFormat.SAP_RELEASE_46) {
                                    escapedTag = true;
                                }
                            }
                            break;
                        // A '-' inside a name marks an escaped name. With SAP_RELEASE_610 it
                        // counts only right after a '_' (the "_-" escape), with SAP_RELEASE_46 it
                        // counts wherever it appears, and with an unknown format it counts so that
                        // storeToken() can work out the format. A leading '-' is rejected.
                        case '-' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            // If format can't be detected because IDoc name is starting/ending with
                            // '-' or '_' or Both, we assume format is at least SAP_RELEASE_46 and
                            // assume escaped
                            if (!escapedTag &&
                                ((((format == IDocXMLFormat.SAP_RELEASE_610) && (last == '_')) ||
                                  (format == IDocXMLFormat.SAP_RELEASE_46)) ||
                                 (format == null))) {

                                escapedTag = true;
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // After the root start tag and between IDOC elements, whitespace is skipped, and
                // '<' starts either the next IDOC or the root end tag.
                case READING_IDOC :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // ignore this characters
                            break;
                        case '<' :
                            tokenPos = xml.position();
                            state = State.READING_IDOC_STARTTAG;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // Reads the name after '<'. Only IDOC followed by whitespace and BEGIN="1" is
                // accepted. "</" is accepted only once the list exists, which is after the first
                // IDOC's control record has closed.
                case READING_IDOC_STARTTAG :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            // The name must be IDOC; the message quotes the root type from the
                            // head of openTags.
                            if (!Utils.contentEquals(IDOC_TAG, token)) {
                                throw new IDocParseException("Missing required <"+IDOC_TAG+" "
                                  +BEGIN_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }

                            openTags.add(IDOC_TAG);
                            tokenPos = xml.position();

                            // For the second and later IDOCs the document is created here. For the
                            // first one, creation waits for its control record, because the list
                            // does not exist yet.
                            if (iDocList != null) {
                                iDoc = iDocList.addNew();

                                // Type, extension, compound type and creation date and time are
                                // cleared on the new document. The type compared when this IDOC's
                                // control record ends is therefore the one that record sets.
                                iDoc.setIDocType(null);
                                iDoc.setIDocTypeExtension(null);
                                iDoc.setIDocCompoundType(null);
                                iDoc.setCreationDate((String)null);
                                iDoc.setCreationTime((String)null);

                                // Option bit 1 calls enableFieldValueChecking() on each new
                                // document.
                                if ((options & 1) != 0) {
                                    iDoc.enableFieldValueChecking();
                                }

                                parentSegment = iDoc.getRootSegment();
                            }

                            // A fresh iterator makes BEGIN the one attribute expected on this tag.
                            attribIterator = iDocAttributes.entrySet().iterator();

                            parsedEQ = false;
                            // parsedWS starts as true because the whitespace that ended the name
                            // was just read, so the attribute name may begin with the next
                            // character.
                            parsedWS = true;

                            // After the attributes, '>' leads to the control record; '/>' is
                            // reported as a missing control record.
                            prevState = State.READING_IDOC;
                            state = State.READING_ATTRIBUTE;
                            nextState = State.READING_CONTROLRECORD;
                            break;
                        case '-' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            if (!escapedTag &&
                                ((((format == IDocXMLFormat.SAP_RELEASE_610) && (last == '_')) ||
                                  (format == IDocXMLFormat.SAP_RELEASE_46)) ||
                                 (format == null))) {

                                escapedTag = true;
                            }
                            break;
                        // "</" at the start of a name begins the root end tag, which is allowed
                        // once the list exists. A '/' after a name is an empty tag without BEGIN.
                        case '/' :
                            if (tokenPos == xml.position()-1) {
                                if (iDocList == null) {
                                    throw new IDocParseException("Missing required <"+IDOC_TAG+" "
                                      +BEGIN_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                      "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }

                                state = State.READING_ENDTAG;
                                tokenPos = xml.position();
                            }
                            else {
                                storeToken();

                                if (!Utils.contentEquals(IDOC_TAG, token)) {
                                    throw new IDocParseException("Missing required <"+IDOC_TAG+" "
                                      +BEGIN_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                      "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                                else {
                                    throw new IDocParseException("Missing required "+BEGIN_ATTRIBUTE+
                                      " attribute in <"+IDOC_TAG+" "+BEGIN_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                      "\"/> empty tag within IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                            }
                            break;
                        // A '>' right after the name means BEGIN is missing; both branches throw.
                        case '>' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            if (!Utils.contentEquals(IDOC_TAG, token)) {
                                throw new IDocParseException("Missing required <"+IDOC_TAG+" "
                                  +BEGIN_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }
                            else {
                                throw new IDocParseException("Missing required "+BEGIN_ATTRIBUTE+
                                  " attribute in <"+IDOC_TAG+" "+BEGIN_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }
                        case '_' :
                            // Assume the format is now at least SAP_RELEASE_46
                            if ((tokenPos == xml.position()-1) &&
                                (format == IDocXMLFormat.SAP_RELEASE_46)) {

                                // Assume escaped character from now on
                                escapedTag = true;
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // After the IDOC start tag, the next tag must be the control record.
                case READING_CONTROLRECORD :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // ignore this characters
                            break;
                        case '<' :
                            tokenPos = xml.position();
                            state = State.READING_CONTROLRECORD_STARTTAG;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // Accepts only EDI_DC40 followed by whitespace and SEGMENT="1". Every other form
                // of this tag throws.
                case READING_CONTROLRECORD_STARTTAG :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            if (!Utils.contentEquals(token, CONTROL_RECORD_TYPE)) {
                                throw new IDocParseException("Missing required <"+
                                  CONTROL_RECORD_TYPE+
                                  " "+SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }

                            // segmentType now identifies the control record for the end-tag and
                            // empty-tag checks.
                            segmentType = CONTROL_RECORD_TYPE;

                            openTags.add(segmentType);
                            tokenPos = xml.position();

                            // Only the first IDOC buffers its control record; later ones write the
                            // fields straight into the document created at their IDOC tag.
                            if (iDocList == null) {
                                controlRecord = new IDocControlRecord();

                                if ((options & 1) != 0) {
                                    controlRecord.enableFieldValueChecking(false);
                                }
                            }

                            attribIterator = segmentAttributes.entrySet().iterator();

                            parsedEQ = false;
                            parsedWS = true;

                            // prevState would only matter for an empty '/>' tag, which
                            // EXPECTING_TAG_END rejects for the control record. After '>', the
                            // control record fields follow.
                            prevState = State.READING_IDOC;
                            state = State.READING_ATTRIBUTE;
                            nextState = State.READING_FIELD;
                            break;
                        case '-' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            if (!escapedTag &&
                                ((((format == IDocXMLFormat.SAP_RELEASE_610) && (last == '_')) ||
                                  (format == IDocXMLFormat.SAP_RELEASE_46)) ||
                                 (format == null))) {

                                escapedTag = true;
                            }
                            break;
                        // The control record can be neither an end tag nor an empty tag; both
                        // branches throw.
                        case '/' :
                            if (tokenPos == xml.position()-1) {
                                throw new IDocParseException("Missing required <"+
                                  CONTROL_RECORD_TYPE+
                                  " "+SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }
                            else {
                                storeToken();

                                if (!Utils.contentEquals(token, CONTROL_RECORD_TYPE)) {
                                    throw new IDocParseException("Missing required <"+
                                      CONTROL_RECORD_TYPE+
                                      " "+SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                      "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                                else {
                                    throw new IDocParseException("Missing required "+SEGMENT_ATTRIBUTE+
                                      " attribute in <"+CONTROL_RECORD_TYPE+" "+
                                      SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                      "\"/> empty tag within IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                            }
                        case '>' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            if (!Utils.contentEquals(token, CONTROL_RECORD_TYPE)) {
                                throw new IDocParseException("Missing required <"+
                                  CONTROL_RECORD_TYPE+
                                  " "+SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }
                            else {
                                throw new IDocParseException("Missing required "+SEGMENT_ATTRIBUTE+
                                  " attribute in <"+CONTROL_RECORD_TYPE+" "+
                                  SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }
                        case '_' :
                            // Assume the format is now at least SAP_RELEASE_46
                            if ((tokenPos == xml.position()-1) &&
                                (format == IDocXMLFormat.SAP_RELEASE_46)) {

                                // Assume escaped character from now on
                                escapedTag = true;
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Between segments of an IDOC, '<' starts a segment start tag or the end tag of
                // the enclosing segment or IDOC.
                case READING_SEGMENT :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // ignore this characters
                            break;
                        case '<' :
                            tokenPos = xml.position();
                            // parsedWS is cleared so that READING_SEGMENT_STARTTAG can tell "</"
                            // apart from a '/' after a name.
                            parsedWS = false;
                            state = State.READING_SEGMENT_STARTTAG;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // Reads a segment name. Whitespace creates the segment under parentSegment and
                // expects SEGMENT="1", while "</" begins an end tag.
                case READING_SEGMENT_STARTTAG :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            segmentType = token.toString();

                            openTags.add(segmentType);

                            // The segment is added to the tree as soon as its name is complete,
                            // before its attribute is checked.
                            segment = parentSegment.addChild(segmentType);
                            tokenPos = xml.position();

                            attribIterator = segmentAttributes.entrySet().iterator();

                            parsedEQ = false;
                            parsedWS = true;

                            prevState = State.READING_SEGMENT;
                            state = State.READING_ATTRIBUTE;
                            nextState = State.READING_FIELD;
                            break;
                        case '-' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            if (!escapedTag &&
                                ((((format == IDocXMLFormat.SAP_RELEASE_610) && (last == '_')) ||
                                  (format == IDocXMLFormat.SAP_RELEASE_46)) ||
                                 (format == null))) {

                                escapedTag = true;
                            }
                            break;
                        case '/' :
                            // "</" is the end tag of the enclosing segment or IDOC. A '/' after a
                            // name or after whitespace is an empty tag without SEGMENT and throws.
                            if (parsedWS || (tokenPos != xml.position()-1)) {
                                storeToken();

                                throw new IDocParseException("Missing required "+SEGMENT_ATTRIBUTE+
                                  " attribute in <"+token+" "+SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                                  "\"/> empty tag within IDocXML for type <"+openTags.getFirst()+">",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }

                            // else successful case
                            tokenPos = xml.position();
                            // READING_ENDTAG may still replace nextState when the end tag closes
                            // an IDOC or the root element.
                            state = State.READING_ENDTAG;
                            nextState = State.READING_SEGMENT;
                            break;
                        // A segment tag closed without the SEGMENT attribute is an error.
                        case '>' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            storeToken();

                            throw new IDocParseException("Missing required "+SEGMENT_ATTRIBUTE+
                              " attribute in <"+token+" "+SEGMENT_ATTRIBUTE+"=\""+ATTRIBUTE_VALUE_ONE+
                              "\"> start tag within IDocXML for type <"+openTags.getFirst()+">",
                              state.name(), charPosition, lineNumber, columnNumber, null, 0);
                        case '_' :
                            // Assume the format is now at least SAP_RELEASE_46
                            if ((tokenPos == xml.position()-1) &&
                                (format == IDocXMLFormat.SAP_RELEASE_46)) {

                                // Assume escaped character from now on
                                escapedTag = true;
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                 ? !XMLChar.isNameChar(c)
                                 : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Inside a segment or the control record, '<' starts a field, a child segment or
                // the end tag of the segment. Text outside fields is rejected.
                case READING_FIELD :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // ignore these characters: Whitespace outside fields is not relevant
                            break;
                        case '<' :
                            tokenPos = xml.position();
                            parsedWS = false;

                            state = State.READING_FIELD_STARTTAG;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // A name followed by '>' is a field. A name followed by whitespace and then a name
                // character is a child segment, whose SEGMENT attribute starts at that character.
                // "</" ends the current segment, and a name followed by '/', with or without
                // whitespace, is an empty field.
                case READING_FIELD_STARTTAG :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            // The whitespace is recorded so that a following '>' does not store
                            // the name again, and a following name start character is read as an
                            // attribute.
                            parsedWS = true;

                            storeToken();

                            // fieldName keeps this token until '>' or an attribute decides between
                            // a field and a child segment.
                            fieldName = token;
                            tokenPos = xml.position();
                            break;
                        case '-' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            if (!escapedTag &&
                                ((((format == IDocXMLFormat.SAP_RELEASE_610) && (last == '_')) ||
                                  (format == IDocXMLFormat.SAP_RELEASE_46)) ||
                                 (format == null))) {

                                escapedTag = true;
                            }
                            break;
                        case '/' :
                            // Reached for "<F/>" and "<F />"; the field gets no value. "</" right
                            // after '<' takes the else branch instead.
                            if (parsedWS || (tokenPos != xml.position()-1)) {
                                // Empty field tag
                                if ((options & 2) == 0) {
                                    // Try to access the field so that an 'field not found'
                                    // exception is thrown

                                    if (fieldName == null) {
                                        // For "<F/>" the name has not been stored yet, because
                                        // only whitespace stores it early.
                                        storeToken();
                                        fieldName = token;
                                    }

                                    // The targets are tried in the order segment, document,
                                    // buffered control record, the same order setValue() uses for
                                    // values.
                                    if (segment != null) {
                                        segment.getString(fieldName.toString());
                                    }
                                    else if (iDoc != null) {
                                        iDoc.getString(fieldName.toString());
                                    }
                                    else if (controlRecord != null) {
                                        controlRecord.getString(fieldName.toString());
                                    }
                                    else {
                                        // This should never happen but you'll never know
                                        throw newIDocParseException();
                                    }
                                }

                                fieldName = null;

                                // Only '>' may follow the '/', after which the next field or end
                                // tag is read.
                                state = State.EXPECTING_IMMEDIATE_TAG_END;
                                nextState = State.READING_FIELD;
                            }
                            else {
                                // "</" directly after '<' closes the current segment or the
                                // control record.
                                tokenPos = xml.position();
                                state = State.READING_ENDTAG;
                                nextState = State.READING_SEGMENT;
                            }
                            break;
                        case '>' :
                            // If whitespace came before the '>', the name was already stored at
                            // that point.
                            if (!parsedWS) {
                                if (tokenPos == xml.position()-1) {
                                    throw newIDocParseException();
                                }

                                storeToken();
                                fieldName = token;
                            }

                            tokenPos = xml.position();
                            // Value characters start right after '>'.
                            state = State.READING_FIELD_VALUE;
                            break;
                        case '_' :
                            // Assume the format is now at least SAP_RELEASE_46
                            if ((tokenPos == xml.position()-1) &&
                                (format == IDocXMLFormat.SAP_RELEASE_46)) {

                                // Assume escaped character from now on
                                escapedTag = true;
                            }
                            break;
                        // Checks name characters. A name start character right after the
                        // whitespace that followed a name opens a child segment, as in <CHILD
                        // SEGMENT="1"> read inside a parent segment.
                        default :
                            if (tokenPos < xml.position()-1) {
                                if (!XMLChar.isNameChar(c)) {
                                    throw newIDocParseException();
                                }
                            }
                            else if (!XMLChar.isNameStartChar(c)) {
                                throw newIDocParseException();
                            }
                            else if (parsedWS) {
                                // Child Segment started

                                segmentType = fieldName.toString();

                                // The name turns out to be a segment type, so no field is pending
                                // any more.
                                fieldName = null;

                                // The control record cannot contain segments; segment is null
                                // there, for the buffered record and for later IDOCs alike.
                                if (segment == null) {
                                    throw new IDocParseException("Illegal child segment type "+
                                      '"'+segmentType+'"'+" in "+CONTROL_RECORD_TYPE+" "+
                                      "control record segment within IDocXML for type <"+
                                      openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                                else {
                                    openTags.add(segmentType);

                                    // The current segment becomes the parent, and the new one
                                    // receives the fields that follow. The end-tag code steps back
                                    // up through getParent().
                                    parentSegment = segment;
                                    segment = parentSegment.addChild(segmentType);

                                    attribIterator = segmentAttributes.entrySet().iterator();

                                    parsedEQ = false;
                                    parsedWS = true;

                                    prevState = State.READING_SEGMENT;
                                    state = State.READING_ATTRIBUTE;
                                    nextState = State.READING_FIELD;
                                }
                            }
                    }
                    break;
                // Reads an attribute name after the tag name. Whitespace or '=' ends the name,
                // which must equal the next name in the tag's attribute map. A mismatch reports
                // the expected name, or no name when no further attribute is expected.
                case READING_ATTRIBUTE :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                        case '=' :
                            // An '=' is valid only after a non-empty name that followed
                            // whitespace.
                            if (c == '=') {
                                if (!parsedWS || (tokenPos == xml.position()-1)) {
                                    throw newIDocParseException();
                                }
                                parsedEQ = true;
                            }
                            else if (!parsedWS) {
                                // Whitespace before the attribute name
                                parsedWS = true;
                                // Whitespace after a previous value opens the next attribute name.
                                tokenPos = xml.position();
                                break;
                            }

                            // Whitespace or '=' terminates the attribute name
                            parsedWS = false;

                            // A second whitespace in a row reaches this point with an empty token,
                            // which fails the name comparison; e.g. two spaces between IDOC and
                            // BEGIN throw.
                            storeToken();

                            if (attribIterator.hasNext()) {
                                attribute = attribIterator.next();
                                attribName = attribute.getKey();

                                if (Utils.contentEquals(attribName, token)) {
                                    state = State.READING_ATTRIBUTE_VALUE;
                                    break;
                                }
                            }
                            else {
                                // A marker for the message only. It is compared by reference with
                                // the same literal below, which Java interns.
                                attribName = "NONE";
                            }

                            throw new IDocParseException("Illegal attribute "+token+
                              ((attribName != "NONE") ? " instead of expected attribute "+attribName : "")+
                              " in <"+(segmentType == null ? IDOC_TAG+" "+
                              BEGIN_ATTRIBUTE : segmentType+" "+SEGMENT_ATTRIBUTE)+"=\""+ATTRIBUTE_VALUE_ONE+
                              "\"> tag within IDocXML for type <"+openTags.getFirst()+">",
                              state.name(), charPosition, lineNumber, columnNumber, null, 0);
                        // Name characters are accepted only after the whitespace that separates
                        // them from the tag name.
                        default :
                            if (!parsedWS || ((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Reads an optional '=' and one whitespace before the quote, then the quoted
                // value. Either quote character may delimit, and the other kind is plain content
                // inside. '<' is rejected, and '&' requests decoding in storeToken().
                case READING_ATTRIBUTE_VALUE :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // Outside the quotes, one whitespace is allowed, and only after the
                            // '='.
                            if (delimiter == 0) {
                                if (parsedEQ && !parsedWS) {
                                    parsedWS = true;
                                }
                                else {
                                    throw newIDocParseException();
                                }
                            }
                            break;
                        case '=' :
                            if (delimiter == 0) {
                                if (!parsedEQ) {
                                    parsedEQ = true;
                                }
                                else {
                                    throw newIDocParseException();
                                }
                            }
                            break;
                        case '<' :
                            throw newIDocParseException();
                        case '&' :
                            escapedValue = true;
                            break;
                        case '\'' :
                        case '"' :
                            // The opening quote needs a preceding '='; the value begins at the
                            // next character.
                            if (delimiter == 0) {
                                if (!parsedEQ) {
                                    throw newIDocParseException();
                                }
                                else {
                                    delimiter = c;
                                    tokenPos = xml.position();
                                }
                            }
                            else if (c == delimiter) {

                                storeToken();

                                // The allowed values come from the entry matched for this name,
                                // "1" for BEGIN and for SEGMENT. A null list would accept any
                                // value.
                                attribValues = attribute.getValue();

                                if ((attribValues != null) &&
                                    (!attribValues.contains(token.toString()))) {

                                    throw new IDocParseException("Illegal value "+'"'+token+'"'+" for attribute "+
                                      attribName+" in <"+(segmentType == null ? IDOC_TAG+" " : segmentType+" ")+
                                      attribName+"=\""+ATTRIBUTE_VALUE_ONE+
                                      "\"> tag within IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }

                                // Cleared so the next attribute or the tag end starts fresh; with
                                // parsedWS false, EXPECTING_TAG_END accepts one whitespace before
                                // '>' or '/'.
                                delimiter = 0;
                                parsedEQ = false;
                                parsedWS = false;

                                // With the one-entry maps used here, the iterator is exhausted
                                // after the first attribute, so the tag must end next.
                                if (attribIterator.hasNext()) {
                                    state = State.READING_ATTRIBUTE;
                                }
                                else {
                                    state = State.EXPECTING_TAG_END;
                                }
                            }
                            break;
                        default :
                            if (delimiter == 0) {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // Collects field text up to the next '<'. Whitespace is kept as content.
                // Characters illegal for the document's XML version fail unless option bit 4 is
                // set.
                case READING_FIELD_VALUE :
                    switch (c) {
                        case '&' :
                            escapedValue = true;
                            break;
                        case '<' :
                            // Stores the text read since the last cut. Nothing is stored when '<'
                            // follows '>' directly, so an empty field keeps fieldValue null.
                            if (tokenPos < xml.position()-1) {
                                storeToken();

                                if (fieldValue == null) {
                                    // A valueBuffer token is copied because the next decoded value
                                    // reuses that buffer. A plain buffer view can be kept, since
                                    // read() detaches it before compacting.
                                    fieldValue = (token == valueBuffer) ? token.toString() : token;
                                }
                                else {
                                    StringBuilder valueBuf = null;

                                    // Pieces separated by CDATA sections are joined, so
                                    // "ab<![CDATA[cd]]>ef" gives "abcdef".
                                    if (fieldValue instanceof StringBuilder) {
                                        valueBuf = (StringBuilder)fieldValue;
                                    }
                                    else {
                                        fieldValue  = valueBuf = new StringBuilder(fieldValue);
                                    }

                                    valueBuf.append(token, 0, token.length());
                                }
                            }

                            // Marks the start of the tag so READING_FIELD_VALUE_TAG can check that
                            // '!' or '/' comes first.
                            tokenPos = xml.position();
                            state = State.READING_FIELD_VALUE_TAG;
                            break;
                        default :
                            // In 1.0 documents the stricter 1.0 set of invalid characters is
                            // checked in addition to the general set.
                            if (((xmlVersion == 10) && XMLChar.isInvalidV10IgnoreSurrogates(c)) ||
                                XMLChar.isInvalidIgnoreSurrogates(c)) {

                                if ((options & 4) == 0) {
                                    throw newIDocParseException();
                                }
                            }
                    }
                    break;
                // Decides what a '<' inside a field value opens. "<![" starts a CDATA section and
                // "</" ends the field; any other markup, such as a nested element, is rejected.
                case READING_FIELD_VALUE_TAG :
                    switch (c) {
                        case '!' :
                            // '!' must come directly after '<'.
                            if (tokenPos < (xml.position()-1)) {
                                throw newIDocParseException();
                            }
                            break;
                        case '[' :
                            // '[' must directly follow the '!', which itself can only come first.
                            if (last != '!') {
                                throw newIDocParseException();
                            }
                            tokenPos = xml.position();
                            state = State.READING_FIELD_CDATA_START;
                            break;
                        case '/' :
                            if (tokenPos < (xml.position()-1)) {
                                throw newIDocParseException();
                            }

                            // End tag of the field
                            if (fieldValue != null) {
                                // Writes the collected value to the segment, else the document,
                                // else the buffered control record. An unknown field name fails
                                // unless bit 2 is set, in which case the value is dropped.
                                try {
                                    if (segment != null) {
                                        segment.setValue(fieldName.toString(), fieldValue.toString());
                                    }
                                    else if (iDoc != null) {
                                        iDoc.setValue(fieldName.toString(), fieldValue.toString());
                                    }
                                    else if (controlRecord != null) {
                                        controlRecord.setValue(fieldName.toString(), fieldValue.toString());
                                    }
                                    else {
                                        // This should never happen but you'll never know
                                        throw newIDocParseException();
                                    }
                                }
                                catch (IDocFieldNotFoundException ifnfe) {
                                    if ((options & 2) == 0) {
                                        throw ifnfe;
                                    }
                                    // else ignore this exception
                                }

                                // Cleared before the next field, so a value does not carry over to
                                // it.
                                fieldValue = null;
                            }
                            else if ((options & 2) == 0) {
                                // Try to access the field so that an 'field not found'
                                // runtime exception is thrown
                                if (segment != null) {
                                    segment.getString(fieldName.toString());
                                }
                                else if (iDoc != null) {
                                    iDoc.getString(fieldName.toString());
                                }
                                else if (controlRecord != null) {
                                    controlRecord.getString(fieldName.toString());
                                }
                                else {
                                    // This should never happen but you'll never know
                                    throw newIDocParseException();
                                }
                            }

                            // READING_ENDTAG then compares the end tag name with fieldName and
                            // keeps nextState, READING_FIELD, so the next field or the segment end
                            // tag follows.
                            tokenPos = xml.position();
                            parsedWS = false;

                            state = State.READING_ENDTAG;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // Matches "CDATA[" one character at a time. After the '[', tokenPos points at the
                // next character, so the k-th character read is compared with element k-1. After
                // six matches the section content starts.
                case READING_FIELD_CDATA_START :
                    if (c != CA_CDATA_START[xml.position() - tokenPos - 1]) {
                        throw newIDocParseException();
                    }
                    else if ((xml.position() - tokenPos) == CA_CDATA_START.length) {
                        tokenPos = xml.position();
                        state = State.READING_FIELD_CDATA_VALUE;
                    }
                    break;
                // Reads CDATA content verbatim: there is no '&' decoding, and '<' is plain
                // content. "]]>" is recognised when a '>' follows two ']'.
                case READING_FIELD_CDATA_VALUE :
                    switch (c) {
                        case ']' :
                            // For "]]>", the first ']' saves the character before it and the
                            // second saves ']', so at the '>' both last and secondlast are ']'.
                            // With "]]]>" the content keeps one ']'.
                            secondlast = last;
                            break;
                        case '>' :
                            if ((last == ']') && (secondlast == ']')) {
                                // At least one content character comes before "]]>"; e.g. "ab]]>"
                                // with tokenPos at 'a' yields "ab".
                                if (tokenPos < (xml.position()-3)){
                                    // Make a new token without the two previous ']' characters
                                    int currentPos = xml.position();
                                    // Stepping the position back by two makes storeToken(), which
                                    // drops the final character, end just before the first ']'.
                                    xml.position(currentPos-2);

                                    storeToken();

                                    xml.position(currentPos);

                                    if (fieldValue == null) {
                                        fieldValue = token;
                                    }
                                    else {
                                        StringBuilder valueBuf = null;

                                        if (fieldValue instanceof StringBuilder) {
                                            valueBuf = (StringBuilder)fieldValue;
                                        }
                                        else {
                                            fieldValue  = valueBuf = new StringBuilder(fieldValue);
                                        }

                                        valueBuf.append(token, 0, token.length());
                                    }
                                }

                                // More text may follow the section, and it is appended to the same
                                // value.
                                tokenPos = xml.position();
                                state = State.READING_FIELD_VALUE;
                            }
                            // else accept ']' chars inside CDATA without splitting the token
                            secondlast = 0; // Always reset
                            break;
                        default :
                            if (((xmlVersion == 10) && XMLChar.isInvalidV10IgnoreSurrogates(c)) ||
                                XMLChar.isInvalidIgnoreSurrogates(c)) {

                                if ((options & 4) == 0) {
                                    throw newIDocParseException();
                                }
                            }
                    }
                    break;
                // Reads the name after "</" and ends the matching element. A pending fieldName
                // means a field end tag, which must repeat the field name. Otherwise the last open
                // tag is popped and compared, and the tree is updated: a segment, a control
                // record, a parent segment or IDOC, or the root ends, and the root's end stops the
                // loop.
                case READING_ENDTAG :
                    switch (c) {
                        // As in start tags, a leading '_' marks an escape only with
                        // SAP_RELEASE_46, so end tags are decoded the same way as their start
                        // tags.
                        case '_' :
                            if ((tokenPos == xml.position()-1) &&
                                (format == IDocXMLFormat.SAP_RELEASE_46)) {

                                // Assume escaped character from now on
                                escapedTag = true;
                            }
                            break;
                        case '-' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            // If format can't be detected because IDoc name is starting/ending with
                            // '-' or '_' or Both, we assume format is at least SAP_RELEASE_46 and
                            // assume escaped
                            if (!escapedTag &&
                                ((((format == IDocXMLFormat.SAP_RELEASE_610) && (last == '_')) ||
                                  (format == IDocXMLFormat.SAP_RELEASE_46)) ||
                                 (format == null))) {

                                escapedTag = true;
                            }
                            break;
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // An empty name, such as "</ >", is rejected.
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }

                            // The state is set before the fall-through, so the shared code below
                            // knows that a '>' must still follow.
                            state = State.EXPECTING_IMMEDIATE_TAG_END;
                            // fall through: the end tag name is complete
                        case '>' :
                            if (fieldName != null) {
                                // Both names may come from tagBuffer. The start name is copied to
                                // a String before storeToken() overwrites the buffer with the end
                                // tag name; otherwise the buffer would be compared with itself.
                                if (escapedTag &&
                                    (fieldName == tagBuffer)) {

                                    fieldName = fieldName.toString();
                                }

                                storeToken();

                                // A field end tag must repeat the decoded start name, as in
                                // <QTY>5</QTY>.
                                if (!Utils.contentEquals(fieldName, token)) {
                                    throw newIDocParseException("End tag "+'<'+token+'>'+
                                      " does not match start tag "+'<'+fieldName+'>'+" within IDocXML for type <"+
                                      openTags.getFirst()+">", null);
                                }
                                // else successful case

                                fieldName = null;
                            }
                            else {
                                storeToken();

                                // Pops the innermost open tag. For the root end tag openTags
                                // becomes empty, and the message then names the popped tag as the
                                // type.
                                String starttag = openTags.removeLast();

                                if (!Utils.contentEquals(starttag, token)) {
                                    throw newIDocParseException("End tag "+'<'+token+'>'+
                                      " does not match start tag "+'<'+starttag+'>'+" within IDocXML for type <"+
                                      (openTags.isEmpty() ? starttag : openTags.getFirst())+">", null);
                                }
                                // else successful case

                                if (segment != null) {
                                    // Skip segment
                                    segmentType = null;
                                    // A closed segment leaves parentSegment unchanged, so the next
                                    // start tag at this level becomes its sibling.
                                    segment = null;
                                }
                                else if (parentSegment != null) {
                                    // Back to parent segment

                                    if (segmentType == CONTROL_RECORD_TYPE) {
                                        // End of a later IDOC's control record. The extension,
                                        // when non-empty, or else the IDoc type must equal the
                                        // root tag name: with extension ZEXT and type T, the root
                                        // must be <ZEXT>.
                                        String iDocType = iDoc.getIDocType();
                                        String cimType = iDoc.getIDocTypeExtension();
                                        // Reset so a later end tag is not taken for the control
                                        // record's end; e.g. an IDOC end tag right after the
                                        // control record then ends the IDOC.
                                        segmentType = null;

                                        // Check if the IDoc type of the completely parsed
                                        // EDI_DC40 control record segment doesn't match the
                                        // root tag of the current IDoc
                                        if (!(((cimType.length() > 0) && cimType.equals(openTags.getFirst())) ||
                                              ((cimType.length() == 0) && iDocType.equals(openTags.getFirst())))) {

                                            throw new IDocParseException("IDoc type "+
                                              ((cimType.length() > 0) ? "extension "+cimType : iDocType)+
                                              " within the "+CONTROL_RECORD_TYPE+
                                              " control record segment does not match the IDocXML root tag "+
                                              '<'+openTags.getFirst()+'>',
                                              state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                        }
                                    }
                                    else {
                                        // Steps up from the closed parent. When getParent() yields
                                        // null, the closed tag is taken to be the IDOC end tag,
                                        // and the machine returns to READING_IDOC for the next
                                        // IDOC or the root end tag.
                                        parentSegment = parentSegment.getParent();

                                        if (parentSegment == null) {
                                            iDoc = null;
                                            nextState = State.READING_IDOC;
                                        }
                                    }
                                }
                                else if (controlRecord != null) {
                                    // Check if the IDoc type of the parsed EDI_DC40
                                    // control record segment really matches
                                    // the IDoc type of following segments of this IDoc
                                    // i.e. the root tag of the IDocXML
                                    String iDocType = controlRecord.getIDocType();
                                    String cimType = controlRecord.getIDocTypeExtension();
                                    segmentType = null;

                                    // The same type check as for later IDOCs, applied here to the
                                    // buffered record of the first IDOC.
                                    if (!(((cimType.length() > 0) && cimType.equals(openTags.getFirst())) ||
                                          ((cimType.length() == 0) && iDocType.equals(openTags.getFirst())))) {

                                        throw new IDocParseException("IDoc type "+
                                          ((cimType.length() > 0) ? "extension "+cimType : iDocType)+
                                          " within the "+CONTROL_RECORD_TYPE+
                                          " control record segment does not match the IDocXML root tag "+
                                          '<'+openTags.getFirst()+'>',
                                          state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                    }


                                    // Create iDocList and add first IDoc
                                    iDocList = iDocFactory.createIDocDocumentList(CONTROL_RECORD_TYPE,
                                      repository, iDocType, cimType, systemRelease, applicationRelease);

                                    // The first document is taken from the new list and receives
                                    // the buffered record's content. That copy requires the
                                    // document to be an AbstractRecord.
                                    iDoc = iDocList.addNew();

                                    if ((options & 1) != 0) {
                                        iDoc.enableFieldValueChecking();
                                    }

                                    if (!(iDoc instanceof AbstractRecord)) {
                                        // Should never happen but you'll never know
                                        throw newIDocParseException();
                                    }

                                    ((AbstractRecord)iDoc).copyContent(controlRecord);

                                    // Free ControlRecord (we are now in the root segment of the Idoc)
                                    controlRecord = null;

                                    // Segments of the first IDOC now attach to the new document's
                                    // root segment, and with controlRecord null this branch does
                                    // not run again.
                                    parentSegment = iDoc.getRootSegment();
                                }
                                else if (openTags.size() == 0) {
                                    // End of XML document

                                    nextState = State.READING_MISCELLANEOUS;
                                }
                                else {
                                    // Should never happen but you never know
                                    throw newIDocParseException();
                                }

                            }
                            // If whitespace preceded the '>', it is still expected
                            if (state != State.EXPECTING_IMMEDIATE_TAG_END) {
                                // If the '>' was already read, the state advances to nextState.
                                // After whitespace it waits in EXPECTING_IMMEDIATE_TAG_END, which
                                // applies nextState at the '>'.
                                state = nextState;
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // After the last attribute value, '>' opens the element and '/>' closes it at
                // once; one whitespace may come before either.
                case EXPECTING_TAG_END :
                    switch (c) {
                        case '/' :
                            // For an empty tag reaching this point, the tag is the IDOC, the
                            // control record or a segment. The first two throw, and an empty
                            // segment is closed here.
                            if (fieldName == null) {
                                // "<IDOC BEGIN="1"/>" contains no control record.
                                if (nextState == State.READING_CONTROLRECORD) {
                                    throw new IDocParseException("Missing control record within"+
                                      " IDocXML for type <"+openTags.getFirst()+">",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                                else if (segmentType == CONTROL_RECORD_TYPE) {
                                    // An empty control record cannot carry the type the root tag
                                    // requires, so it is reported as a type mismatch.
                                    throw new IDocParseException("IDoc type \"\" within the control record does not"+
                                      " match IDocXML root tag <"+openTags.getFirst()+'>',
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }

                                // The empty segment remains in the tree from addChild(), without
                                // field values.
                                openTags.removeLast();
                                segmentType = null;
                                segment = null;
                            }

                            // prevState returns to the level at which the tag was read,
                            // READING_SEGMENT for a segment.
                            nextState = prevState;
                            state = State.EXPECTING_IMMEDIATE_TAG_END;
                            break;
                        case '>' :
                            state = nextState;
                            break;
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // parsedWS was cleared when the value closed, so a second whitespace
                            // is rejected.
                            if (parsedWS) {
                                throw newIDocParseException();
                            }
                            else {
                                parsedWS = true;
                            }
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // Used wherever exactly one more character, '>', is allowed: after the '/' of an
                // empty tag, after the whitespace in an end tag, and after the root tag name.
                case EXPECTING_IMMEDIATE_TAG_END :
                    switch (c) {
                        case '>' :
                            state = nextState;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // States that belong to parseProlog() are not expected here.
                default :
                    throw newIDocParseException();
            }

            // Check whitespace
            if (c < 0x20) { // only check coded characters < space (0x20)
                switch (c) {
                    case '\t' :
                        columnNumber += TAB_ADD_COLUMNS; // A tab counts as 4 columns
                        break;
                    case '\r' :
                        lineNumber++;
                        columnNumber = 0;
                        break;
                    case '\n' :
                        if (last != '\r') {
                            lineNumber++;
                        }
                        columnNumber = 0;
                        break;
                }
            }
        }

        // Input ended before the root end tag; this is reported as an invalid character, with the
        // snippet ending at the last character read.
        if (state != State.READING_MISCELLANEOUS && !xml.hasRemaining() && read() == 0) {
            throw newIDocParseException();
        }
    }


    /**
     * Reads everything before the root element: an optional U+FEFF, the XML declaration,
     * processing instructions, comments, a DOCTYPE, and the whitespace between them. It settles
     * the XML version and, for a byte stream, the encoding before the root tag begins. It returns
     * once the root tag's first name character has been read, leaving tokenPos at that character
     * for parseElements().
     */
    protected void parseProlog() throws IOException,
                                        IDocParseException {

        // One iterator for the whole declaration enforces the order version, encoding, standalone.
        Iterator<String> xmlDeclAttribNamesIterator = xmlDeclAttribNames.iterator();
        // Target for pseudo-attribute values: xmlDeclAttribs inside the declaration, and null
        // inside other processing instructions, whose values are dropped.
        Properties attribs = null;

        // Helpers
        boolean parsedBOM = false;
        boolean parsedEQ = false;
        // parsedHYP tracks a '-' of the opening "<!--" and of the closing "--" of a comment.
        boolean parsedHYP = false;
        boolean parsedWS = false;

        char c = 0;
        char last = 0;

        // The loop ends as soon as the root tag's first character moves the state to
        // READING_IDOCTYPE.
        while ((state != State.READING_IDOCTYPE) && (xml.hasRemaining() ||
               (read() > 0))) {

            last = c;
            c = xml.get();
            charPosition++;
            columnNumber++;

            switch (state) {
                // The same value rules as in parseElements(), without a list of allowed values.
                // After the closing quote the value is stored and the state returns to nextState.
                case READING_ATTRIBUTE_VALUE :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (delimiter == 0) {
                                if (parsedEQ && !parsedWS) {
                                    parsedWS = true;
                                }
                                else {
                                    throw newIDocParseException();
                                }
                            }
                            break;
                        case '=' :
                            if (delimiter == 0) {
                                if (!parsedEQ) {
                                    parsedEQ = true;
                                }
                                else {
                                    throw newIDocParseException();
                                }
                            }
                            break;
                        case '<' :
                            throw newIDocParseException();
                        case '&' :
                            escapedValue = true;
                            break;
                        case '\'' :
                        case '"' :
                            if (delimiter == 0) {
                                if (!parsedEQ) {
                                    throw newIDocParseException();
                                }
                                else {
                                    delimiter = c;
                                    tokenPos = xml.position();
                                }
                            }
                            else if (c == delimiter) {

                                storeToken();

                                // Declaration values go to xmlDeclAttribs. The version value is
                                // checked first, so a bad version fails before it is stored.
                                if (attribs == xmlDeclAttribs) {
                                    String attribValue = token.toString();

                                    // attribName holds the VERSION_ATTRIBUTE object itself here,
                                    // since it came from xmlDeclAttribNames.
                                    if (attribName == VERSION_ATTRIBUTE) {
                                        checkXMLVersion(attribValue);
                                    }

                                    attribs.put(attribName, attribValue);
                                }
                                else if (attribs != null) {
                                    attribs.put(attribName, token.toString());
                                }

                                delimiter = 0;
                                parsedEQ = false;
                                parsedWS = false;

                                state = nextState;
                            }
                            break;
                        default :
                            if (delimiter == 0) {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // First characters of the document: whitespace, a single U+FEFF before any
                // whitespace, then '<'. Anything else fails.
                case INITIAL :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            parsedWS = true;
                            break;
                        case '<' :
                            state = State.OPENED_FIRST_TAG;
                            break;
                        case '\ufeff' : // FEFF byte order mark
                            if (!parsedBOM && !parsedWS) {
                                parsedBOM = true;
                            }
                            else {
                                throw newIDocParseException();
                            }
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                // Between prolog items only XML whitespace and '<' are allowed.
                case READING_PROLOG :
                    switch (c) {
                        case '<' :
                            state = State.OPENED_PROLOG_TAG;
                            break;
                        default :
                            if (!XMLChar.isWhiteSpace(c)) {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // After the first '<', a '?' may start the XML declaration. A '!' or a name means
                // there is none, so the version becomes 1.0 and a stream's encoding is fixed to
                // the guess.
                case OPENED_FIRST_TAG :
                    switch (c) {
                        case '?' :
                            tokenPos = xml.position();
                            state = State.READING_FIRST_TARGETNAME;
                            break;
                        case '!' :
                            tokenPos = xml.position();
                            parsedHYP = false;

                            // With no declaration, version 1.0 applies, which option bit 0x200 may
                            // refuse.
                            checkXMLVersion(null);

                            // Render a decision about the XML encoding
                            if (stream != null) {
                                // The field encoding holds the guessed name here, so
                                // createReader() keeps the current reader and switches read() to
                                // bulk mode.
                                createReader(encoding);
                            }

                            state = State.READING_MARKUPDECLARATION;
                            break;
                        case '>' :
                            throw newIDocParseException();
                        default :
                            if (XMLChar.isNameStartChar(c)) {
                                // tokenPos is set back to the character just read, so the root
                                // name includes it.
                                tokenPos = xml.position()-1;

                                checkXMLVersion(null);

                                // Render a decision about the XML encoding
                                if (stream != null) {
                                    createReader(encoding);
                                }

                                state = State.READING_IDOCTYPE;
                            }
                            else {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // After a later '<' no declaration can come any more; "<?xml" is rejected in
                // READING_PI_TARGETNAME.
                case OPENED_PROLOG_TAG :
                    switch (c) {
                        case '?' :
                            tokenPos = xml.position();
                            state = State.READING_PI_TARGETNAME;
                            break;
                        case '!' :
                            tokenPos = xml.position();
                            parsedHYP = false;

                            state = State.READING_MARKUPDECLARATION;
                            break;
                        default :
                            if (XMLChar.isNameStartChar(c)) {
                                tokenPos = xml.position()-1;

                                state = State.READING_IDOCTYPE;
                            }
                            else {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // Reads the target after the first "<?". The name xml, in any letter case, makes
                // it the declaration; any other name is a processing instruction and implies
                // version 1.0.
                case READING_FIRST_TARGETNAME :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // The target must not be empty, and it ends only at whitespace.
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }
                            // With parsedWS true and tokenPos after the whitespace, an attribute
                            // name may start at the next character.
                            parsedWS = true;
                            storeToken();
                            tokenPos = xml.position();

                            if (Utils.contentEqualsIgnoreCase(XML_DECLARATION_NAME, token)) {
                                state = State.READING_XMLDECLARATION;
                            }
                            else {
                                checkXMLVersion(null);

                                // Render a decision about the XML encoding
                                if (stream != null) {
                                    createReader(encoding);
                                }

                                state = State.READING_PROCESSINGINSTRUCTION;
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Reads the target of a later processing instruction; the reserved name xml is
                // refused here.
                case READING_PI_TARGETNAME :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }
                            parsedWS = true;
                            storeToken();
                            tokenPos = xml.position();

                            if (!Utils.contentEqualsIgnoreCase(XML_DECLARATION_NAME, token)) {
                                state = State.READING_PROCESSINGINSTRUCTION;
                            }
                            else {
                                throw newIDocParseException();
                            }
                            break;
                        default :
                            if (((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Reads the declaration's pseudo-attribute names and the final '?'. Whitespace
                // must separate attributes, since after a value parsedWS is false and a name
                // character is rejected until whitespace has been read.
                case READING_XMLDECLARATION :
                    switch (c) {
                        case '?' :
                            // '?' is accepted right after a value or after whitespace, but not
                            // after a half-read name.
                            if (parsedWS && (tokenPos != xml.position()-1)) {
                                throw newIDocParseException();
                            }
                            else {
                                // Render a decision about the XML encoding
                                if (stream != null) {
                                    // Ending the declaration settles the encoding: a declared one
                                    // has already been applied, otherwise the guess is kept.
                                    createReader(encoding);
                                }

                                state = State.EXPECTING_PROLOG_END;
                            }
                            break;
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                        case '=' :
                            if (c == '=') {
                                if (!parsedWS || (tokenPos == xml.position()-1)) {
                                    throw newIDocParseException();
                                }
                                parsedEQ = true;
                            }
                            else if (!parsedWS) {
                                // Whitespace before the attribute name
                                parsedWS = true;
                                tokenPos = xml.position();
                                break;
                            }

                            // Whitespace or '=' terminates the attribute name
                            parsedWS = false;

                            // Skips expected names until the token matches. Skipping past version
                            // means it was missing, so "<?xml encoding='UTF-8'?>" fails there.
                            storeToken();

                            while (xmlDeclAttribNamesIterator.hasNext()) {
                                attribName = xmlDeclAttribNamesIterator.next();

                                // Help the algorithm for changing the encoding of the stream
                                if (attribName == STANDALONE_ATTRIBUTE) {
                                    // Once standalone is reached, no encoding can be declared any
                                    // more, so a stream is switched to the guessed encoding here.
                                    if (stream != null) {
                                        createReader(encoding);
                                    }
                                }

                                if (Utils.contentEquals(attribName, token)) {
                                    attribs = xmlDeclAttribs;
                                    state = State.READING_ATTRIBUTE_VALUE;
                                    nextState = State.READING_XMLDECLARATION;
                                    break;
                                }
                                else if (attribName == VERSION_ATTRIBUTE) {
                                    throw new IDocParseException("Missing required 'version' attribute in XML declaration "+
                                      "<?xml version=... ?>",
                                      state.name(), charPosition, lineNumber, columnNumber, null, 0);
                                }
                            }

                            // A name that matches none of the remaining ones, or a repeated name,
                            // exhausts the iterator and ends here.
                            if (state != State.READING_ATTRIBUTE_VALUE) {
                                throw new IDocParseException("Invalid attribute '"+token+"' or wrong order of attributes"+
                                  " in XML declaration <?xml version=... encoding=... standalone=...?>",
                                  state.name(), charPosition, lineNumber, columnNumber, null, 0);
                            }

                            // The encoding value gets its own stricter state, because its value
                            // may switch the reader.
                            if (attribName == ENCODING_ATTRIBUTE) {
                                // Read double-quoted or single-quoted attribute value of encoding

                                state = State.READING_ENCODING_VALUE;
                            }
                            // else read double-quoted or single-quoted attribute value
                            break;
                        default :
                            if (!parsedWS || ((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Like READING_ATTRIBUTE_VALUE, but whitespace, '=', '&' and a quote of the other
                // kind are rejected inside the quotes. The first character must start an encoding
                // name, and later ones must continue it.
                case READING_ENCODING_VALUE :
                    switch (c) {
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            if (delimiter == 0) {
                                if (parsedEQ && !parsedWS) {
                                    parsedWS = true;
                                }
                                else {
                                    throw newIDocParseException();
                                }
                            }
                            else {
                                throw newIDocParseException();
                            }
                            break;
                        case '=' :
                            if (delimiter == 0) {
                                if (!parsedEQ) {
                                    parsedEQ = true;
                                }
                                else {
                                    throw newIDocParseException();
                                }
                            }
                            else {
                                throw newIDocParseException();
                            }
                            break;
                        case '<' :
                            throw newIDocParseException();
                        case '&' :
                            throw newIDocParseException();
                        case '\'' :
                        case '"' :
                            if (delimiter == 0) {
                                if (!parsedEQ) {
                                    throw newIDocParseException();
                                }
                                else {
                                    delimiter = c;
                                    tokenPos = xml.position();
                                }
                            }
                            else if (c == delimiter) {

                                storeToken();

                                // This local variable shadows the encoding field. createReader()
                                // receives the declared name and compares it with the guessed name
                                // held in the field.
                                String encoding = token.toString();

                                if (attribs != null) {
                                    attribs.put(attribName, encoding);
                                }

                                // Render a decision about the XML encoding
                                if (stream != null) {
                                    // For a stream, the declared encoding takes effect right after
                                    // the closing quote. A different charset restarts decoding
                                    // from the first byte and skips the characters already parsed.
                                    createReader(encoding);
                                }

                                delimiter = 0;
                                parsedEQ = false;
                                parsedWS = false;

                                state = nextState;
                            }
                            else {
                                throw newIDocParseException();
                            }
                            break;
                        default :
                            if ((delimiter != 0) &&
                                ((tokenPos < xml.position()-1)
                                  ? XMLChar.isEncNameChar(c)
                                  : XMLChar.isEncNameStartChar(c))) {

                                // Accept valid encoding name characters only
                                break;
                            }
                            else {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // Reads the pseudo-attributes of a processing instruction as name="value" pairs
                // and discards them; the content must follow that form.
                case READING_PROCESSINGINSTRUCTION :
                    switch (c) {
                        case '?' :
                            if (parsedWS && (tokenPos != xml.position()-1)) {
                                throw newIDocParseException();
                            }
                            else {
                                state = State.EXPECTING_PROLOG_END;
                            }
                            break;
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                        case '=' :
                            if (c == '=') {
                                if (!parsedWS || (tokenPos == xml.position()-1)) {
                                    throw newIDocParseException();
                                }
                                parsedEQ = true;
                            }
                            else if (!parsedWS) {
                                // Whitespace before the pseudo attribute's name
                                parsedWS = true;
                                tokenPos = xml.position();
                                break;
                            }

                            // Whitespace or '=' terminates the pseudo attribute's name
                            parsedWS = false;

                            storeToken();

                            // With attribs null, READING_ATTRIBUTE_VALUE drops the value.
                            attribs = null;
                            attribName = token.toString();
                            state = State.READING_ATTRIBUTE_VALUE;
                            nextState = State.READING_PROCESSINGINSTRUCTION;
                            break;
                        default :
                            if (!parsedWS || ((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {
                                throw newIDocParseException();
                            }
                    }
                    break;
                // After "<!", "--" opens a comment, and the name DOCTYPE followed by whitespace
                // skips a document type declaration. Anything else fails.
                case READING_MARKUPDECLARATION :
                    switch (c) {
                        case '-' :
                            // A '-' right after '!' is the first of the two comment hyphens.
                            if (tokenPos == xml.position()-1) {
                                parsedHYP = true;
                            }
                            else if (parsedHYP) {
                                // Placing tokenPos after the second hyphen lets READING_COMMENT
                                // reject a third one at once.
                                tokenPos = xml.position();
                                parsedHYP = false;
                                state = State.READING_COMMENT;
                            }
                            else {
                                if ((tokenPos < xml.position()-1)
                                     ? !XMLChar.isNameChar(c)
                                     : !XMLChar.isNameStartChar(c)) {

                                    throw newIDocParseException();
                                }
                            }
                            break;
                        case ' ' :
                        case '\t' :
                        case '\r' :
                        case '\n' :
                            // A hyphen followed by whitespace, or whitespace right after '!', is
                            // rejected.
                            if ((tokenPos == xml.position()-1) || parsedHYP) {
                                throw newIDocParseException();
                            }

                            parsedWS = true;
                            storeToken();
                            tokenPos = xml.position();

                            if (Utils.contentEquals(DOCTYPE_KEYWORD, token)) {
                                // SKIPPING_DTD is the current state while parseDTD() consumes
                                // characters, so errors raised in between report it.
                                state = State.SKIPPING_DTD;

                                // Count the whitespace following the keyword
                                switch (c) {
                                    case '\r' :
                                        lineNumber++;
                                        columnNumber = 0;
                                        break;
                                    case '\t' :
                                        columnNumber += TAB_ADD_COLUMNS;

                                        break;
                                    case '\n' :
                                        if (last != '\r') {
                                            lineNumber++;
                                        }
                                        columnNumber = 0;
                                        break;
                                }

                                // parseDTD() reads up to the matching '>' by itself and updates
                                // the counters as it goes.
                                parseDTD();

                                state = State.READING_PROLOG;
                                c = '>'; // The whitespace has already been counted
                            }
                            else {
                                throw newIDocParseException();
                            }
                            break;
                        default :
                            if (parsedHYP ||
                                ((tokenPos < xml.position()-1)
                                  ? !XMLChar.isNameChar(c)
                                  : !XMLChar.isNameStartChar(c))) {

                                throw newIDocParseException();
                            }
                    }
                    break;
                // Two hyphens in a row must be followed by '>', so "--" cannot appear inside a
                // comment; a single hyphen is content.
                case READING_COMMENT :
                    switch (c) {
                        case '-' :
                            // A hyphen directly after "<!--" is rejected.
                            if (tokenPos == xml.position()-1) {
                                throw newIDocParseException();
                            }
                            else if (!parsedHYP) {
                                parsedHYP = true;
                            }
                            else {
                                // Check whether the next char is a '>' or not
                                state = State.EXPECTING_PROLOG_END;
                            }
                            break;
                        default :
                            parsedHYP = false;

                            // Comment text is checked for characters that are invalid in the XML
                            // version, unless option bit 4 is set.
                            if (((xmlVersion == 10) && XMLChar.isInvalidV10IgnoreSurrogates(c)) ||
                                XMLChar.isInvalidIgnoreSurrogates(c)) {

                                if ((options & 4) == 0) {
                                    throw newIDocParseException();
                                }
                            }
                    }
                    break;
                // Shared end of declarations, processing instructions and comments: only '>' may
                // follow.
                case EXPECTING_PROLOG_END :
                    switch (c) {
                        case '>' :
                            state = State.READING_PROLOG;
                            break;
                        default :
                            throw newIDocParseException();
                    }
                    break;
                default :
                    throw newIDocParseException();
            }

            // Check whitespace
            if (c < 0x20) { // only check coded characters < space (0x20)
                switch (c) {
                    case '\t' :
                        columnNumber += TAB_ADD_COLUMNS; // A tab counts as 4 columns
                        break;
                    case '\r' :
                        lineNumber++;
                        columnNumber = 0;
                        break;
                    case '\n' :
                        if (last != '\r') {
                            lineNumber++;
                        }
                        columnNumber = 0;
                        break;
                }
            }
        }

        // Input that ends in the middle of a prolog item, or before any '<', fails. Input that
        // ends between items is left to parseElements(), which then fails for the missing root
        // element.
        if (!xml.hasRemaining() && read() == 0 && (state != State.READING_PROLOG)) {
            throw newIDocParseException();
        }
    }


    /**
     * Supplies more characters at the buffer position and returns how many, with 0 meaning the end
     * of input. While a byte stream is still held, characters come one at a time; afterwards whole
     * blocks are read from the reader.
     */
    protected int read() throws IOException {

        // In one-character mode the buffer holds nothing beyond the character being parsed, so
        // when createReader() swaps the charset, no character decoded with the old one is left
        // over.
        if (stream != null) {
            if (reader == null) {
                // The first call guesses the encoding and creates the reader.
                createReader(null);

                // A stream shorter than four bytes leaves no reader, which counts as empty input.
                if (reader == null) {
                    return 0;
                }
            }

            int c = reader.read();

            // End of input drops both stream and reader, so later calls return 0 through the bulk
            // branch.
            if (c < 0) {
                stream = null;
                reader = null;

                return 0;
            } else {
                // Read one character into xml buffer
                int pos = xml.position();
                // An absolute put at the position, with the limit just past it, makes exactly this
                // character available to the next get().
                xml.limit(pos+1);
                xml.put(pos, (char)c);

                return 1;
            }
        }
        else {

            // Bulk mode, used for a Reader source from the start and for a stream once
            // createReader() has dropped it.
            int charsRead = 0;

            if (reader != null) {

                // Detach field name and value from the buffer before it is
                // compacted and refilled
                if (fieldName != null) {
                    fieldName = fieldName.toString();
                }

                if (fieldValue != null) {
                    fieldValue = new StringBuilder(fieldValue);
                }

                // Characters before tokenPos are no longer needed, and compaction moves the
                // unfinished token to the front. With tokenPos 8000 and 8192 characters read, 192
                // characters move to index 0 and the position ends at 192.
                if (tokenPos > 0) {
                    xml.position(tokenPos);
                    xml.compact();
                    tokenPos = 0;
                }

                int pos = xml.position();
                // A reader may return fewer chars than asked for without being at its end, so only
                // -1 ends the input; the limit marks the chars read so far.
                xml.limit(xml.capacity());
                // Reads into the free tail of the backing array, starting at the position.
                charsRead = reader.read(xml.array(), xml.arrayOffset()+pos, xml.remaining());

                // -1 ends the input and drops the reader; a later call then returns 0 at once.
                if (charsRead < 0) {
                    charsRead = 0;
                    reader = null;
                } 
                // The limit marks the end of the new characters, and the position stays at the
                // first of them, so get() continues where parsing left off.
                xml.limit(pos+charsRead);
            }

            return charsRead;
        }
    }


    // Stores the characters between tokenPos and the current position, without the
    // terminating character, as token and unescapes tags or values if needed.
    protected void storeToken() throws IDocParseException {

        // Escaped tag name: it is decoded into tagBuffer according to format.
        if (escapedTag) {
            if (tagBuffer == null) {
                tagBuffer = new StringBuilder(30);
            }

            tagBuffer.setLength(0);

            // Add the token between tokenPos and current position into the buffer
            // unescaping special characters which are encoded in hexadecimal numbers
            char[] c = xml.array();

            // The token runs from tokenPos up to, but not including, the character just read,
            // which is the one that ended the name.
            int tokenStart = xml.arrayOffset()+tokenPos;
            int tokenEnd = xml.arrayOffset()+xml.position()-1;

            int cp = 0; // Unicode code point

            for (int i = tokenStart; i < tokenEnd; i++) {

                // SAP_RELEASE_610: "_-" stands for '/', and "_--" followed by two hex digits
                // stands for the character with that code. So "_-ABC_-X" gives "/ABC/X" and
                // "A_--41" gives "AA". An incomplete sequence is kept as "/-" plus the one digit
                // read.
                if (format == IDocXMLFormat.SAP_RELEASE_610) {
                    if (c[i] == '_') {
                        // Escaping started

                        i++;

                        if (i != tokenEnd && c[i] == '-') {
                            i++;

                            if (i != tokenEnd && c[i] == '-') {
                                i++;

                                if (!(i != tokenEnd && XMLChar.isHexDigit(c[i]))) {
                                    i--;

                                    tagBuffer.append('/');
                                    tagBuffer.append('-');

                                    continue;
                                }

                                // A digit's value is its distance from '0', 'A' or 'a', with 10
                                // added for letters; 'F' is 0x0A + 5 = 15.
                                if (XMLChar.isBasicLatinDigit(c[i])) {
                                    // The first digit fills the high four bits and the second the
                                    // low four, so "41" gives (4 << 4) + 1 = 65.
                                    cp = (c[i] - 0x30) << 4;
                                }
                                else if (XMLChar.isBasicLatinCapitalLetter(c[i])) {
                                    cp = (0x0A + c[i] - 0x41) << 4;
                                }
                                else { // isBasicLatinSmallLetter(c[i])
                                    cp = (0x0A + c[i] - 0x61) << 4;
                                }

                                i++;

                                if (!(i != tokenEnd && XMLChar.isHexDigit(c[i]))) {
                                    i--;

                                    tagBuffer.append('/');
                                    tagBuffer.append('-');
                                    tagBuffer.append(c[i]);

                                    continue;
                                }

                                if (XMLChar.isBasicLatinDigit(c[i])) {
                                    cp += (c[i] - 0x30);
                                }
                                else if (XMLChar.isBasicLatinCapitalLetter(c[i])) {
                                    cp += (0x0A + c[i] - 0x41);
                                }
                                else { // isBasicLatinSmallLetter(c[i])
                                    cp += (0x0A + c[i] - 0x61);
                                }

                                tagBuffer.append((char)cp);
                            }
                            else {
                                i--;

                                tagBuffer.append('/');
                            }
                        }
                        else {
                            // A '_' that does not start "_-" is kept as it is.
                            i--;

                            tagBuffer.append('_');
                        }
                    }
                    else {
                        tagBuffer.append(c[i]);
                    }
                } // end if 610 format
                else if (format == IDocXMLFormat.SAP_RELEASE_46) {

                    // SAP_RELEASE_46: each '-', and a '_' in the very first position, becomes '/',
                    // so "_ABC-DEF" gives "/ABC/DEF".
                    if ((c[i] == '-') ||

                    // A leading '_' is treated like '-'
                        ((i == tokenStart) && (c[i] == '_'))) {

                        tagBuffer.append('/');
                    }
                    else {
                        tagBuffer.append(c[i]);
                    }

                } // end if 46 format
                else {
                    // Unknown format: the first escape decides the format and updates the format
                    // field for the rest of the parse. "_-" means SAP_RELEASE_610, and for "_--" i
                    // steps back by three so that the '_' is read again in that branch. A '-'
                    // without a '_' before it means SAP_RELEASE_46, and a '_' already at the front
                    // of tagBuffer is then turned into '/'.
                    if (c[i] == '_') {
                        // Possibily escaping started

                        i++;

                        if (i != tokenEnd && c[i] == '-') {
                            // Sure escaping started

                            // Set format to SAP_RELEASE_610
                            format = IDocXMLFormat.SAP_RELEASE_610;

                            i++;

                            if (i != tokenEnd && c[i] == '-') {
                                // Set i back so that the '_' is processed again in 610 format
                                i -= 3;
                            }
                            else {
                                // Set i back to '-'
                                i--;

                                tagBuffer.append('/');
                            }
                        }
                        else {
                            // Let i point to '_'
                            i--;

                            tagBuffer.append('_');
                        }
                    }
                    else if (c[i] == '-') {
                        // A '-' without a preceding '_' indicates SAP_RELEASE_46
                        format = IDocXMLFormat.SAP_RELEASE_46;

                        if (tagBuffer.charAt(0) == '_') {
                            tagBuffer.setCharAt(0, '/');
                        }
                        tagBuffer.append('/');
                    }
                    else {
                        // Simply append the character
                        tagBuffer.append(c[i]);
                    }
                }
            }

            // Cleared so the next token is not decoded unless a new escape is seen.
            escapedTag = false;

            // The caller receives the reused buffer itself.
            token = tagBuffer;
        }
        else if (escapedValue) {
            // Escaped value: references are resolved into valueBuffer.
            if (valueBuffer == null) {
                valueBuffer = new StringBuilder(125);
            }

            valueBuffer.setLength(0);

            // Add the token between tokenPos and current position into the buffer
            // unescaping character entities which are encoded in decimal or hexadecimal numbers
            // or are reserved XML entities
            char[] c = xml.array();

            int tokenEnd = xml.arrayOffset()+xml.position()-1;

            int cp = 0;    // Unicode code point
            int ampPos = 0; // Position of the '&' character that marks the beginning of the
                            // character reference or entity reference
            int entityPos = 0; // Position of the entity name
            String entityName = null;  // Name of the entity
            String entityValue = null; // Associated value of the entity

            // Decodes '&#NN;' (decimal), '&#xHH;' (hex) and the five names in defaultEntities, so
            // 'a&#65;&amp;' gives 'aA&'. Any other sequence after '&' throws.
            for (int i = xml.arrayOffset()+tokenPos; i < tokenEnd; i++) {

                // Before each throw below, the position is moved to just after the '&', so the
                // exception's snippet and offset point at the start of the reference.
                if (c[i] == '&') {
                    ampPos = i;

                    i++;
                    // An '&' as the last character of the token is incomplete.
                    if (i == tokenEnd) {
                        xml.position(ampPos - xml.arrayOffset() + 1);
                        throw newIDocParseException();
                    }

                    if (c[i] == '#') {
                        // Character reference

                        i++;
                        if (i == tokenEnd) {
                            xml.position(ampPos - xml.arrayOffset() + 1);
                            throw newIDocParseException();
                        }

                        // Only lowercase 'x' selects hex. '&#X41;' falls into the decimal branch
                        // and fails on the 'X'.
                        if (c[i] == 'x') { // Exactly lowercase 'x' for hexadecimal character references
                            // Hexadecimal character reference

                            cp = 0;
                            i++;

                            // Each hex digit shifts the code point by 4 bits, so '&#x41;' gives (4
                            // << 4) + 1 = 65.
                            while (c[i] != ';') {
                                if (i == tokenEnd || !XMLChar.isHexDigit(c[i])) {
                                    xml.position(ampPos - xml.arrayOffset() + 1);

                                    throw newIDocParseException();
                                }

                                if (XMLChar.isBasicLatinDigit(c[i])) {
                                    cp = (cp << 4) + c[i] - 0x30;
                                }
                                else if (XMLChar.isBasicLatinCapitalLetter(c[i])) {
                                    cp = (cp << 4) + 0x0A + c[i] - 0x41;
                                }
                                else { // isBasicLatinSmallLetter(c[i])
                                    cp = (cp << 4) + 0x0A + c[i] - 0x61;
                                }

                                i++;
                            }

                            // A reference to a character that is illegal in this XML version fails
                            // unless bit 4 is set. Otherwise the code point is appended, as a
                            // surrogate pair when it is above 0xFFFF.
                            if (((xmlVersion == 10) && XMLChar.isInvalidV10(cp)) ||
                                XMLChar.isInvalid(cp)) {

                                if ((options & 4) == 0) {
                                    xml.position(ampPos - xml.arrayOffset() + 1);

                                    throw newIDocParseException();
                                }
                            }

                            valueBuffer.appendCodePoint(cp);
                        }
                        else {
                            // Decimal character reference

                            if (XMLChar.isDecDigit(c[i])) {
                                // At least one decimal digit must follow the '#'.
                                cp = c[i] - 0x30;
                            }
                            else {
                                xml.position(ampPos - xml.arrayOffset() + 1);
                                throw newIDocParseException();
                            }

                            i++;

                            while (c[i] != ';') {
                                if (i == tokenEnd || !XMLChar.isDecDigit(c[i])) {
                                    xml.position(ampPos - xml.arrayOffset() + 1);

                                    throw newIDocParseException();
                                }

                                // '&#123;' gives ((1 * 10) + 2) * 10 + 3 = 123.
                                cp = (cp * 10) + c[i] - 0x30;

                                i++;
                            }

                            if (((xmlVersion == 10) && XMLChar.isInvalidV10(cp)) ||
                                XMLChar.isInvalid(cp)) {

                                if ((options & 4) == 0) {
                                    xml.position(ampPos - xml.arrayOffset() + 1);
                                    throw newIDocParseException();
                                }
                            }

                            valueBuffer.appendCodePoint(cp);
                        }
                    }
                    else if (XMLChar.isNameStartChar(c[i])) {
                        // Entity reference

                        // Read entity name

                        entityPos = i;

                        i++;

                        while (c[i] != ';') {
                            if (i == tokenEnd || !XMLChar.isNameChar(c[i])) {
                                xml.position(ampPos - xml.arrayOffset() + 1);

                                throw newIDocParseException();
                            }

                            i++;
                        }

                        // The name between '&' and ';' is looked up in defaultEntities. "&lt;"
                        // gives "<", while "&nbsp;" fails with the entity named in the message.
                        entityName = new String(c, entityPos, i - entityPos);

                        // Dereference entity name
                        entityValue = defaultEntities.get(entityName);

                        if (entityValue == null) {
                            xml.position(ampPos - xml.arrayOffset() + 1);

                            throw newIDocParseException("Invalid XML "+(xmlVersion/10)+'.'+(xmlVersion%10)+" entity '"+entityName+
                              "' encountered within IDocXML for type <"+openTags.getFirst()+'>', null);
                        }
                        else {
                            valueBuffer.append(entityValue);
                        }
                    }
                    else {
                        // '&' followed by anything other than '#' or a name start character is
                        // rejected.
                        xml.position(ampPos - xml.arrayOffset() + 1);

                        throw newIDocParseException();
                    }
                }
                else {
                    // Characters outside references are copied unchanged.
                    valueBuffer.append(c[i]);
                }
            }

            escapedValue = false;

            // As with tags, the token is the reused valueBuffer, which the field-value code
            // copies.
            token = valueBuffer;
        }
        else {
            // No escaped tags or values: the token is a view on the buffer

            int currentPos = xml.position();

            // Plain token: a subSequence view of the buffer starting at tokenPos, with no copy,
            // whose length leaves out the terminating character. tokenPos 10 with the position at
            // 15 gives the four characters at 10 to 13.
            xml.position(tokenPos);
            // Token without the delimiter following it
            token = xml.subSequence(0, currentPos - tokenPos - 1);
            // Reset

            xml.position(currentPos);
        }
    }
}
