/*
 * Every parse overload ends in one of two six-argument methods, one for an InputStream and one for
 * a Reader; a String is wrapped in a StringReader and takes the Reader path. Every render overload
 * ends in the five-argument Writer method for its input, either a single document or a list. The
 * String-returning renders write into a StringWriter and return its text. The processor holds only
 * the factory and builds a fresh parser or renderer per call, so calls share no parse or render
 * state.
 */
package com.sap.conn.idoc.rt.xml;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocXMLFormat;
import com.sap.conn.idoc.IDocXMLProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * The IDoc-XML processor: every call creates a DefaultIDocXMLParser or DefaultIDocXMLRenderer.
 * Without a format, parsing detects it from the escaped tags and rendering uses SAP_RELEASE_610;
 * without flags 0 is used; without an encoding the rendered declaration names the encoding of an
 * OutputStreamWriter, if the writer is one. Parsed documents are created by the IDoc factory.
 */
public class DefaultIDocXMLProcessor implements IDocXMLProcessor {

    /**
     * These are typed nulls. A bare null would make calls like render(doc, null, null, 0)
     * ambiguous between the (format, encoding, flags) and (writer, ...) overloads; the typed
     * constants select the String-returning one.
     */
    private static final IDocXMLFormat NO_FORMAT = null;
    private static final String NO_ENCODING = null;

    /**
     * Passed to every parser, which uses it to create the parsed documents; it is the only state
     * the processor holds.
     */
    private final IDocFactory iDocFactory;

    public DefaultIDocXMLProcessor(IDocFactory iDocFactory) {
        this.iDocFactory = iDocFactory;
    }

    // ------------------------------------------------------------------ parse

    public IDocDocumentList parse(IDocRepository repository, String xmlData) throws IDocParseException {
        // Passes no format, flags 0, and null system and application releases.
        return parse(repository, xmlData, null, 0, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, String xmlData, IDocXMLFormat format)
      throws IDocParseException {
        return parse(repository, xmlData, format, 0, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, String xmlData, int parseFlags) throws IDocParseException {
        return parse(repository, xmlData, null, parseFlags, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, String xmlData, int parseFlags, String systemRelease,
      String applicationRelease) throws IDocParseException {
        // The releases given here go to the parser unchanged, with the format left null.
        return parse(repository, xmlData, null, parseFlags, systemRelease, applicationRelease);
    }

    public IDocDocumentList parse(IDocRepository repository, String xmlData, IDocXMLFormat format, int parseFlags)
      throws IDocParseException {
        return parse(repository, xmlData, format, parseFlags, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, String xmlData, IDocXMLFormat format, int parseFlags,
      String systemRelease, String applicationRelease) throws IDocParseException {
        try {
            // The XML string is read through a StringReader, so it follows the same path as Reader
            // input.
            return parse(repository, new StringReader(xmlData), format, parseFlags, systemRelease, applicationRelease);
        }
        catch (IOException ioe) {
            // a StringReader does not fail
            throw new IDocRuntimeException(ioe);
        }
    }

    public IDocDocumentList parse(IDocRepository repository, InputStream input) throws IOException, IDocParseException {
        return parse(repository, input, null, 0, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, InputStream input, IDocXMLFormat format)
      throws IOException, IDocParseException {
        return parse(repository, input, format, 0, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, InputStream input, int parseFlags)
      throws IOException, IDocParseException {
        return parse(repository, input, null, parseFlags, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, InputStream input, int parseFlags, String systemRelease,
      String applicationRelease) throws IOException, IDocParseException {
        return parse(repository, input, null, parseFlags, systemRelease, applicationRelease);
    }

    public IDocDocumentList parse(IDocRepository repository, InputStream input, IDocXMLFormat format, int parseFlags)
      throws IOException, IDocParseException {
        return parse(repository, input, format, parseFlags, null, null);
    }

    /**
     * The encoding is taken from a byte order mark or the first bytes, then from the XML
     * declaration.
     */
    public IDocDocumentList parse(IDocRepository repository, InputStream input, IDocXMLFormat format, int parseFlags,
      String systemRelease, String applicationRelease) throws IOException, IDocParseException {
        // The parser reads the raw bytes itself, because it must find the encoding before it can
        // decode any characters.
        return new DefaultIDocXMLParser(iDocFactory, repository, input, format, parseFlags, systemRelease,
          applicationRelease).parse();
    }

    public IDocDocumentList parse(IDocRepository repository, Reader reader) throws IOException, IDocParseException {
        return parse(repository, reader, null, 0, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, Reader reader, IDocXMLFormat format)
      throws IOException, IDocParseException {
        return parse(repository, reader, format, 0, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, Reader reader, int parseFlags)
      throws IOException, IDocParseException {
        return parse(repository, reader, null, parseFlags, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, Reader reader, int parseFlags, String systemRelease,
      String applicationRelease) throws IOException, IDocParseException {
        return parse(repository, reader, null, parseFlags, systemRelease, applicationRelease);
    }

    public IDocDocumentList parse(IDocRepository repository, Reader reader, IDocXMLFormat format, int parseFlags)
      throws IOException, IDocParseException {
        return parse(repository, reader, format, parseFlags, null, null);
    }

    public IDocDocumentList parse(IDocRepository repository, Reader reader, IDocXMLFormat format, int parseFlags,
      String systemRelease, String applicationRelease) throws IOException, IDocParseException {
        // A Reader already supplies characters, so no byte-level encoding detection applies on
        // this path.
        return new DefaultIDocXMLParser(iDocFactory, repository, reader, format, parseFlags, systemRelease,
          applicationRelease).parse();
    }

    // ------------------------------------------------------------------ render a document

    public String render(IDocDocument doc) {
        // Defaults: no format, which rendering replaces with SAP_RELEASE_610; no encoding; flags
        // 0.
        return render(doc, NO_FORMAT, NO_ENCODING, 0);
    }

    public String render(IDocDocument doc, IDocXMLFormat format) {
        return render(doc, format, NO_ENCODING, 0);
    }

    public String render(IDocDocument doc, String xmlEncoding) {
        return render(doc, NO_FORMAT, xmlEncoding, 0);
    }

    public String render(IDocDocument doc, int renderFlags) {
        return render(doc, NO_FORMAT, NO_ENCODING, renderFlags);
    }

    public String render(IDocDocument doc, IDocXMLFormat format, String xmlEncoding) {
        return render(doc, format, xmlEncoding, 0);
    }

    public String render(IDocDocument doc, IDocXMLFormat format, int renderFlags) {
        return render(doc, format, NO_ENCODING, renderFlags);
    }

    public String render(IDocDocument doc, String xmlEncoding, int renderFlags) {
        return render(doc, NO_FORMAT, xmlEncoding, renderFlags);
    }

    public String render(IDocDocument doc, IDocXMLFormat format, String xmlEncoding, int renderFlags) {
        // The text builds up in memory; with no encoding given, the declaration cannot name one
        // from the writer, because a StringWriter is not an OutputStreamWriter.
        StringWriter writer = new StringWriter();
        try {
            render(doc, writer, format, xmlEncoding, renderFlags);
        }
        catch (IOException ioe) {
            // a StringWriter does not fail
            throw new IDocRuntimeException(ioe);
        }
        // Read only after render has returned, so the string holds the complete document.
        return writer.toString();
    }

    public void render(IDocDocument doc, Writer writer) throws IOException {
        // Null format and encoding are passed on; the five-argument method replaces a null format,
        // and the renderer handles a null encoding.
        render(doc, writer, null, null, 0);
    }

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format) throws IOException {
        render(doc, writer, format, null, 0);
    }

    public void render(IDocDocument doc, Writer writer, String xmlEncoding) throws IOException {
        render(doc, writer, null, xmlEncoding, 0);
    }

    public void render(IDocDocument doc, Writer writer, int renderFlags) throws IOException {
        render(doc, writer, null, null, renderFlags);
    }

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format, String xmlEncoding) throws IOException {
        render(doc, writer, format, xmlEncoding, 0);
    }

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format, int renderFlags) throws IOException {
        render(doc, writer, format, null, renderFlags);
    }

    public void render(IDocDocument doc, Writer writer, String xmlEncoding, int renderFlags) throws IOException {
        render(doc, writer, null, xmlEncoding, renderFlags);
    }

    public void render(IDocDocument doc, Writer writer, IDocXMLFormat format, String xmlEncoding, int renderFlags)
      throws IOException {
        // A null format becomes SAP_RELEASE_610 here, so the renderer always receives a format.
        new DefaultIDocXMLRenderer(doc, writer, format == null ? IDocXMLFormat.SAP_RELEASE_610 : format, xmlEncoding,
          renderFlags).render();
        // Flushes so that output a buffered or stream-backed writer still holds reaches its target
        // before the call returns. The writer stays open and remains the caller's to close.
        writer.flush();
    }

    // ------------------------------------------------------------------ render a list

    public String render(IDocDocumentList idocList) {
        // The list overloads use the same defaults as the single-document ones.
        return render(idocList, NO_FORMAT, NO_ENCODING, 0);
    }

    public String render(IDocDocumentList idocList, IDocXMLFormat format) {
        return render(idocList, format, NO_ENCODING, 0);
    }

    public String render(IDocDocumentList idocList, String xmlEncoding) {
        return render(idocList, NO_FORMAT, xmlEncoding, 0);
    }

    public String render(IDocDocumentList idocList, int renderFlags) {
        return render(idocList, NO_FORMAT, NO_ENCODING, renderFlags);
    }

    public String render(IDocDocumentList idocList, IDocXMLFormat format, String xmlEncoding) {
        return render(idocList, format, xmlEncoding, 0);
    }

    public String render(IDocDocumentList idocList, IDocXMLFormat format, int renderFlags) {
        return render(idocList, format, NO_ENCODING, renderFlags);
    }

    public String render(IDocDocumentList idocList, String xmlEncoding, int renderFlags) {
        return render(idocList, NO_FORMAT, xmlEncoding, renderFlags);
    }

    public String render(IDocDocumentList idocList, IDocXMLFormat format, String xmlEncoding, int renderFlags) {
        // The whole list is rendered into one string.
        StringWriter writer = new StringWriter();
        try {
            render(idocList, writer, format, xmlEncoding, renderFlags);
        }
        catch (IOException ioe) {
            // Wrapped as unchecked so the String-returning overloads declare no IOException.
            throw new IDocRuntimeException(ioe);
        }
        return writer.toString();
    }

    public void render(IDocDocumentList idocList, Writer writer) throws IOException {
        render(idocList, writer, null, null, 0);
    }

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format) throws IOException {
        render(idocList, writer, format, null, 0);
    }

    public void render(IDocDocumentList idocList, Writer writer, String xmlEncoding) throws IOException {
        render(idocList, writer, null, xmlEncoding, 0);
    }

    public void render(IDocDocumentList idocList, Writer writer, int renderFlags) throws IOException {
        render(idocList, writer, null, null, renderFlags);
    }

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format, String xmlEncoding)
      throws IOException {
        render(idocList, writer, format, xmlEncoding, 0);
    }

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format, int renderFlags)
      throws IOException {
        render(idocList, writer, format, null, renderFlags);
    }

    public void render(IDocDocumentList idocList, Writer writer, String xmlEncoding, int renderFlags)
      throws IOException {
        render(idocList, writer, null, xmlEncoding, renderFlags);
    }

    public void render(IDocDocumentList idocList, Writer writer, IDocXMLFormat format, String xmlEncoding,
      int renderFlags) throws IOException {
        // As for a single document, a null format is replaced with SAP_RELEASE_610 before the
        // renderer is built.
        new DefaultIDocXMLRenderer(idocList, writer, format == null ? IDocXMLFormat.SAP_RELEASE_610 : format,
          xmlEncoding, renderFlags).render();
        // Flushes after the whole list has been rendered, leaving the writer open.
        writer.flush();
    }
}
