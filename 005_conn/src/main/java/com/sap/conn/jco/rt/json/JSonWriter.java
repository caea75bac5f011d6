package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.JCoRuntime;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * JSonWriter is a helper class for writing JSon format data with writing of JSon-specific
 * constructs, e.g. name-value pairs. It also wraps a given stream writer.
 */
public class JSonWriter extends Writer {

    Writer writer;

    public JSonWriter(final Writer writer) {
        this.writer = writer;
    }

    /**
     * Writes a name-string value pair to the underlying writer. The name is quoted, the value is
     * escaped and quoted.
     */
    void writeNVPair(final String name, final String value) throws IOException {
        writeQuoted(name);
        writer.write(':');
        writeQuoted(escapeString(value));
    }

    void writeQuoted(final String str) throws IOException {
        writer.write('"');
        writer.write(str);
        writer.write('"');
    }

    /**
     * escapes a string so that it can be safely put between double quotes in a JSon string
     * 
     * @param str the string to escape
     * @return a safe to use escaped string
     */
    static String escapeString(String str) {
        StringBuilder buf = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\') {
                buf.append("\\\\");
                continue;
            }
            if (c <= '"') {
                switch (c) {
                case '\b':
                    buf.append("\\b");
                    break;
                case '\f':
                    buf.append("\\f");
                    break;
                case '\n':
                    buf.append("\\n");
                    break;
                case '\r':
                    buf.append("\\r");
                    break;
                case '\t':
                    buf.append("\\t");
                    break;
                case '\u000B':
                    buf.append("\\v");
                    break;
                case '\07':
                    buf.append("\\a");
                    break;
                case '\0':
                    buf.append("\\0");
                    break;
                case '"':
                    buf.append("\\\"");
                    break;
                default:
                    buf.append(c);
                }
                continue;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    void writeNVPair(final String name, final char value) throws IOException {
        writeNVPair(name, String.valueOf(value));
    }

    void writeSubsequentPair(final String name, final boolean value) throws IOException {
        writer.write(',');
        writeNVPair(name, value);
    }

    void writeNVPair(final String name, final boolean value) throws IOException {
        writeQuoted(name);
        writer.write(":");
        writer.write(String.valueOf(value));
    }

    void writeNVPair(final String name, final Object value) throws IOException {
        writeQuoted(name);
        writer.write(':');
        writer.write(value.toString());
    }

    void writeSubsequentPair(final String name, final Object value) throws IOException {
        if (value != null && value.toString().length() > 0) {
            writer.write(',');
            writeNVPair(name, value);
        }
    }

    void writeSubsequentPair(final String name, final String value) throws IOException {
        if (value != null && value.length() > 0) {
            writer.write(',');
            writeNVPair(name, value);
        }
    }

    void writeSubsequentPair(final String name, final char value) throws IOException {
        writer.write(',');
        writeNVPair(name, value);
    }

    void writeStrings(String key, List<String> stringList) throws IOException {
        writeQuoted(key);
        writer.write(':');
        writer.write('[');
        boolean first = true;
        for (String str : stringList) {
            if (first) {
                first = false;
            } else {
                writer.write(',');
            }
            writer.write('"');
            writer.write(escapeString(str));
            writer.write('"');
        }
        writer.write(']');
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        writer.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    public void writeLine() throws IOException {
        writer.write(JCoRuntime.CRLF);
    }

}
