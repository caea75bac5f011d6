/*
 * Declares conversion between IDoc documents and XML in both directions. Each render overload
 * takes either a single IDocDocument or an IDocDocumentList. It either returns the XML as a String
 * or writes it to a java.io.Writer, with any mix of IDocXMLFormat, encoding name and int option
 * flags; the shorter overloads simply leave those arguments out. Each parse overload turns XML
 * from a String, an InputStream or a Reader into an IDocDocumentList and needs an IDocRepository
 * to do so. Overloads that use a Writer, an InputStream or a Reader may throw IOException, and
 * every parse may throw IDocParseException.
 */
package com.sap.conn.idoc;

public interface IDocXMLProcessor {

     /**
      * This is a parse option. Its value 1 is the same as RENDER_WITH_CR, and the two are told
      * apart only by being passed to parse rather than to render.
      */
     public static final int PARSE_WITH_FIELD_VALUE_CHECKING = 1;

     /**
      * The line-ending values use the two low bits: CR is 1, LF is 2, and CRLF is 3, which is 1 |
      * 2.
      */
     public static final int RENDER_WITH_CR = 1;

     public static final int RENDER_WITH_LF = 2;

     public static final int RENDER_WITH_CRLF = 3;

     /**
      * Each tab variant is its plain line-ending value plus 4, so RENDER_WITH_TABS_AND_CR is 4 | 1
      * = 5 and RENDER_WITH_TABS_AND_CRLF is 4 | 3 = 7.
      */
     public static final int RENDER_WITH_TABS_AND_CR = 5;

     public static final int RENDER_WITH_TABS_AND_LF = 6;

     public static final int RENDER_WITH_TABS_AND_CRLF = 7;

     /**
      * From here on each flag has one bit of its own (256, 512, 65536 and 131072), clear of the
      * low bits. So RENDER_WITH_TABS_AND_LF | RENDER_OMIT_XMLDECLARATION gives 6 + 256 = 262, and
      * both settings can be recovered by masking.
      */
     public static final int RENDER_OMIT_XMLDECLARATION = 256;

     public static final int RENDER_OPTIONAL_ENCODINGDECL = 512;

     public static final int RENDER_EMPTY_TAGS = 65536;

     public static final int RENDER_IGNORE_ESCAPE_ERRORS = 131072;

     /**
      * The overloads that return a String produce the whole XML as one value; the Writer overloads
      * below take the same arguments but return nothing.
      */
     public String render(com.sap.conn.idoc.IDocDocument document);

     /**
      * Here processingOptions takes the RENDER_ flags above; the parse overloads take
      * PARSE_WITH_FIELD_VALUE_CHECKING in the same position.
      */
     public String render(com.sap.conn.idoc.IDocDocument document, int processingOptions);

     public String render(com.sap.conn.idoc.IDocDocument document, String encoding);

     /**
      * IDocXMLFormat and the encoding name are independent arguments, and there are overloads with
      * either one, with both and with neither.
      */
     public String render(com.sap.conn.idoc.IDocDocument document, IDocXMLFormat format);

     public String render(com.sap.conn.idoc.IDocDocument document, String encoding, int processingOptions);

     public String render(com.sap.conn.idoc.IDocDocument document, IDocXMLFormat format, String encoding);

     public String render(com.sap.conn.idoc.IDocDocument document, IDocXMLFormat format, int processingOptions);

     public String render(com.sap.conn.idoc.IDocDocument document, IDocXMLFormat format, String encoding, int processingOptions);

     /**
      * The Writer overloads declare IOException, which the String-returning ones do not.
      */
     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, int processingOptions)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, String encoding)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, IDocXMLFormat format)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, String encoding, int processingOptions)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, IDocXMLFormat format, String encoding)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, IDocXMLFormat format, int processingOptions)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocument document, java.io.Writer writer, IDocXMLFormat format, String encoding, int processingOptions)
             throws java.io.IOException;

     /**
      * The IDocDocumentList overloads mirror the single-document ones argument for argument.
      */
     public String render(com.sap.conn.idoc.IDocDocumentList documents);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, int processingOptions);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, String encoding);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, IDocXMLFormat format);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, String encoding, int processingOptions);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, IDocXMLFormat format, String encoding);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, IDocXMLFormat format, int processingOptions);

     public String render(com.sap.conn.idoc.IDocDocumentList documents, IDocXMLFormat format, String encoding, int processingOptions);

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, int processingOptions)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, String encoding)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, IDocXMLFormat format)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, String encoding, int processingOptions)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, IDocXMLFormat format, String encoding)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, IDocXMLFormat format, int processingOptions)
             throws java.io.IOException;

     public void render(com.sap.conn.idoc.IDocDocumentList documents, java.io.Writer writer, IDocXMLFormat format, String encoding, int processingOptions)
             throws java.io.IOException;

     /**
      * Parsing needs an IDocRepository, the same metadata source that DefaultJCoIDocServer.start
      * resolves, and the result is always typed as a list.
      */
     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, String xml)
             throws com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, String xml, int processingOptions)
             throws com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, String xml, IDocXMLFormat format)
             throws com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, String xml, IDocXMLFormat format, int processingOptions)
             throws com.sap.conn.idoc.IDocParseException;

     /**
      * Stream and Reader sources add IOException to IDocParseException; String sources declare
      * only IDocParseException.
      */
     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.InputStream xml)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.InputStream xml, int processingOptions)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.InputStream xml, IDocXMLFormat format)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.InputStream xml, IDocXMLFormat format, int processingOptions)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.Reader xml)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.Reader xml, int processingOptions)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.Reader xml, IDocXMLFormat format)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;

     public com.sap.conn.idoc.IDocDocumentList parse(com.sap.conn.idoc.IDocRepository repository, java.io.Reader xml, IDocXMLFormat format, int processingOptions)
             throws java.io.IOException, com.sap.conn.idoc.IDocParseException;
}
