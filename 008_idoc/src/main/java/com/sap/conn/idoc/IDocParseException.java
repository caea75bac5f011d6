package com.sap.conn.idoc;

/**
 * An IDoc-XML document could not be parsed. It tells where: the parser state, the position of the
 * offending character (0-based), its line and column (1-based; 0 when unknown) and a snippet of
 * the document around it, in which the character sits at the snippet offset.
 */
public class IDocParseException extends IDocException {

    static final long serialVersionUID = 1000L;

    private String parserState;
    private int charPosition = -1;
    private int lineNumber;
    private int columnNumber;
    private String xmlSnippet;
    private int xmlSnippetOffset;

    /**
     * The IDoc type or a segment of the parsed document is unknown to the repository. The message
     * is taken from the cause.
     */
    public IDocParseException(String parserState, IDocMetaDataUnavailableException cause) {
        super(7, cause.getMessage(), cause);
        this.parserState = parserState;
    }

    public IDocParseException(String message, String parserState, int charPosition, int lineNumber,
      int columnNumber, String xmlSnippet, int xmlSnippetOffset) {
        this(message, parserState, charPosition, lineNumber, columnNumber, xmlSnippet, xmlSnippetOffset, null);
    }

    public IDocParseException(String message, String parserState, int charPosition, int lineNumber,
      int columnNumber, String xmlSnippet, int xmlSnippetOffset, Throwable cause) {
        super(7, message, cause);
        this.parserState = parserState;
        this.charPosition = charPosition;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.xmlSnippet = xmlSnippet;
        this.xmlSnippetOffset = xmlSnippetOffset;
    }

    /**
     * The message with the line and column appended when they are known.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (lineNumber <= 0) {
            return message;
        }
        return new StringBuilder(message == null ? 60 : message.length() + 60).append(message)
          .append(" (line ").append(lineNumber).append(", column ").append(columnNumber)
          .append(", character position ").append(charPosition).append(')').toString();
    }

    public String getParserState() {
        return parserState;
    }

    public int getCharPosition() {
        return charPosition;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public String getXMLSnippet() {
        return xmlSnippet;
    }

    public int getXMLSnippetOffset() {
        return xmlSnippetOffset;
    }
}
