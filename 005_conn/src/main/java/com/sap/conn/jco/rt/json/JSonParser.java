/*
 * Hand-written tokenizer with one character of lookahead over a Reader, used by the container
 * readers to consume meta data JSon. Every read updates next, the last character seen. undone
 * makes the following read return that character again, so undo can push back at most one
 * character. charsRead counts consumed characters for error positions, and the String constructor
 * keeps the text so getPositionMessage can show its surroundings.
 */
package com.sap.conn.jco.rt.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser designed with parsing of ABAP meta data JSon in mind. Not all possible JSon elements are
 * supported, e.g.: whitespaces are allowed only between things, which are not parsed anyway;
 * numbers can be positive integers only. Method names are quite self-explaining.
 */
class JSonParser {

    private Reader reader;
    /**
     * Last character returned, or -1 at end of input; error messages show it as the character
     * found.
     */
    private int next = -1;
    private int charsRead = 0;
    private boolean undone = false;
    /**
     * Set only by the String constructor; with a plain Reader it stays null and position messages
     * carry no context.
     */
    private CharSequence buffer = null;

    JSonParser(String metaData) {
        this(new StringReader(metaData));
        this.buffer = metaData;
    }

    JSonParser(final Reader reader) {
        this.reader = reader;
    }

    long position() {
        return charsRead;
    }

    /**
     * Unlike nextNonBlankChar, this also returns whitespace, which string contents and literal
     * words need.
     */
    private int nextChar() throws IOException {
        if (undone) {
            undone = false;
            return next;
        }
        next = reader.read();
        if (next != -1) {
            charsRead++;
        }
        return next;
    }

    int nextNonBlankChar() throws IOException {
        if (undone) {
            undone = false;
            return next;
        }
        while ((next = reader.read()) != -1) {
            charsRead++;
            // Every character with code 32 or below counts as blank, so control characters are
            // skipped along with spaces.
            if (next > 32) {
                return next;
            }
        }
        next = -1;
        return -1;
    }

    /**
     * Maps the character after a backslash to its value, e.g. 'n' to a newline, matching what
     * JSonWriter.escapeString emits, including a, v and 0. A slash or a unicode escape after the
     * backslash throws.
     */
    char unescape(char escapedPart) {
        switch (escapedPart) {
        case '"':
            return '"';
        case '\\':
            return '\\';
        case 't':
            return '\t';
        case 'n':
            return '\n';
        case 'r':
            return '\r';
        case 'b':
            return '\b';
        case 'f':
            return '\f';
        case 'a':
            return '\07';
        case 'v':
            return 11;
        case '0':
            return 0;
        default:
            throw new JCoRepositorySerializationException("Unexpected char [" + escapedPart + "] in unescape()");
        }
    }

    String nextString() throws IOException {
        // A string must begin with a quote after optional blanks; otherwise the error shows the
        // character found.
        if (nextNonBlankChar() != '"') {
            throw new JCoRepositorySerializationException("'\"' expected, but '" + (char) next + "' read", this);
        }
        StringBuilder sb = new StringBuilder();
        nextChar();
        boolean escaped = false;
        // After a backslash, the next character is translated instead of taken literally, so an
        // escaped quote does not end the string. Example: input "a\"b" yields a"b.
        while (next != -1 && (next != '"' || escaped)) {
            if (escaped) {
                sb.append(unescape((char) next));
                escaped = false;
            } else if (next == '\\') {
                escaped = true;
            } else {
                sb.append((char) next);
            }
            nextChar();
        }
        // Input ended before the closing quote; on success the closing quote is consumed, not put
        // back.
        if (next == -1) {
            throw new JCoRepositorySerializationException("Unterminated string");
        }
        return sb.toString();
    }

    int nextInt() throws IOException {
        int n = 0;
        int ch = nextNonBlankChar();
        boolean noDigit = true;
        // Accumulates decimal digits without a sign; values beyond int range overflow. Example:
        // "42," reads 4 then 2, giving 42, and the comma is put back.
        while (Character.isDigit((char) ch)) {
            noDigit = false;
            n *= 10;
            n += next - '0';
            ch = nextChar();
        }
        // Puts back the first non-digit so the caller sees the following comma or brace.
        undo();
        if (noDigit) {
            throw new JCoRepositorySerializationException("Digit(s) expected", this);
        }
        return n;
    }

    /**
     * Only the lowercase words true and false are accepted; the first letter decides which
     * remaining letters assertString must match.
     */
    boolean nextBool() throws IOException {
        switch (nextNonBlankChar()) {
        case 't':
            assertString("rue");
            return true;
        case 'f':
            assertString("alse");
            return false;
        default:
            throw new JCoRepositorySerializationException("Boolean value (true or false) expected", this);
        }
    }

    /**
     * Skips one value by peeking at its first character; anything that is neither a quote nor a
     * digit is parsed as a boolean.
     */
    public void nextValue() throws IOException {
        int c = nextNonBlankChar();
        undo();
        if (c == '"') {
            nextString();
        } else if (Character.isDigit(c)) {
            nextInt();
        } else {
            nextBool();
        }
    }

    /**
     * Sets parser states, so that next call to nextChar will return the last parsed character again.
     * Calling undo() twice or after a blank character was parsed has no effect.
     */
    void undo() {
        // At end of input nothing is pushed back, since -1 is not above 32.
        if (next > 32) {
            undone = true;
        }
    }

    /**
     * Skips blanks and reads a character. If it doesn't match c, an exception will be thrown.
     */
    void assertChar(char c) throws IOException {
        if (nextNonBlankChar() != c) {
            throw new JCoRepositorySerializationException("'" + c + "' expected, but '" + (char) next + "' read", this);
        }
    }

    /**
     * reads a JSon list of strings
     */
    String[] readStringArray() throws IOException {
        List<String> strings = new ArrayList<String>();
        assertChar('[');
        // Each element is peeked, put back and read by nextString; a comma continues the loop, and
        // anything else stops it and is put back for the final ']' check. An empty list gives a
        // zero-length array.
        while (nextNonBlankChar() == '"') {
            undo();
            strings.add(nextString());
            if (nextNonBlankChar() != ',') {
                break;
            }
        }
        undo();
        assertChar(']');
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Reads without skipping blanks, so "tr ue" is rejected.
     */
    private void assertString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (nextChar() != s.charAt(i)) {
                throw new JCoRepositorySerializationException("'" + s.charAt(i) + "' expected, but '" + (char) next
                    + "' read", this);
            }
        }
    }

    /**
     * Builds " near position N [context]" with up to 10 characters on each side. The character at
     * index charsRead, the first one not yet read, is marked as >c<. Example: at position 3 of
     * {"name" the result ends with [{"n>a<me"].
     */
    public String getPositionMessage() {
        StringBuilder sb = new StringBuilder(" near position ").append(charsRead).append(' ');
        if (buffer != null) {
            int from = charsRead - 10;
            if (from < 0) {
                from = 0;
            }
            int to = charsRead + 10;
            if (to > buffer.length()) {
                to = buffer.length();
            }
            sb.append("[");
            if (charsRead > 0) {
                sb.append(buffer.subSequence(from, charsRead));
            }
            // at the end of the input there is no current character to mark
            if (charsRead < buffer.length()) {
                sb.append('>').append(buffer.charAt(charsRead)).append('<');
            }
            if (charsRead < to) {
                sb.append(buffer.subSequence(charsRead + 1, to));
            }
            sb.append("]");
        }
        return sb.toString();
    }

}
