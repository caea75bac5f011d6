package com.sap.conn.jco.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Writes XML elements one tag at a time, either into memory (toString returns the document) or
 * to a Writer. A writer made with a parent and no Writer of its own writes to its parent's
 * output, so nested records can be written by writers of their own.
 * <p>
 * Tag names go through escape: '/' becomes "_-" and every other character that an XML name
 * cannot hold at its place becomes "_--" followed by its two hex digits, so "/BI0/0MATERIAL"
 * gives "_-BI0_-0MATERIAL" and "1ST" gives "_--31ST". Content is written with '&amp;', '&lt;' and '&gt;' replaced by
 * entities and control characters as character references; byte arrays are written as Base64.
 */
public class XMLWriterBase
{
    /**
     * Escape mode of the document, taken over by child writers. Modes 2 and 3 have the record
     * writer put the raw field characters of character-like fields into the content; the others
     * have it put their converted string values.
     */
    protected int m_escape_mode = 0;

    private final Writer m_writer;
    private final StringWriter m_buffer;
    private final boolean m_ownsWriter;

    /**
     * A writer that writes into memory.
     */
    public XMLWriterBase()
    {
        this(null, null);
    }

    /**
     * @param parent writer whose output and escape mode a child writer takes over when writer is
     *        null; may be null
     * @param writer the output; null writes to the parent's output or, without parent, into
     *        memory
     */
    public XMLWriterBase(XMLWriterBase parent, Writer writer)
    {
        m_ownsWriter = writer != null;
        if (writer != null)
        {
            m_writer = writer;
            m_buffer = null;
        }
        else if (parent != null)
        {
            m_writer = parent.m_writer;
            m_buffer = null;
        }
        else
        {
            m_buffer = new StringWriter(1024);
            m_writer = m_buffer;
        }
        if (parent != null)
            m_escape_mode = parent.m_escape_mode;
    }

    /**
     * Writes the start tag of an element; a null tag writes nothing. The tag is written as
     * given, escape it first where needed.
     */
    public void stag(String tag) throws IOException
    {
        if (tag != null)
        {
            m_writer.write('<');
            m_writer.write(tag);
            m_writer.write('>');
        }
    }

    /**
     * Writes the end tag of an element; a null tag writes nothing.
     */
    public void etag(String tag) throws IOException
    {
        if (tag != null)
        {
            m_writer.write("</");
            m_writer.write(tag);
            m_writer.write('>');
        }
    }

    /**
     * Writes text content; null writes nothing.
     */
    public void content(String value) throws IOException
    {
        if (value != null)
            content(value.toCharArray(), 0, value.length());
    }

    /**
     * Writes the characters value[offset..offset+length) as text content.
     */
    public void content(char[] value, int offset, int length) throws IOException
    {
        int start = offset;
        int end = offset + length;
        for (int i = offset; i < end; i++)
        {
            char c = value[i];
            String replacement;
            if (c == '&')
                replacement = "&amp;";
            else if (c == '<')
                replacement = "&lt;";
            else if (c == '>')
                replacement = "&gt;";
            else if (c < ' ' && c != '\t' && c != '\n')
                replacement = "&#" + (int) c + ';';
            else
                continue;
            m_writer.write(value, start, i - start);
            m_writer.write(replacement);
            start = i + 1;
        }
        m_writer.write(value, start, end - start);
    }

    /**
     * Writes bytes as Base64 content; null writes nothing.
     */
    public void content(byte[] value) throws IOException
    {
        if (value != null)
            m_writer.write(Codecs.Base64.encode(value));
    }

    /**
     * Turns a field, structure or parameter name into a valid XML tag name as described in the
     * class comment. Null gives null.
     */
    public String escape(String name)
    {
        if (name == null)
            return null;
        StringBuilder sb = null;
        int len = name.length();
        for (int i = 0; i < len; i++)
        {
            char c = name.charAt(i);
            boolean keep = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '.'))
                    // "_-" would read back as '/'
                    || (i > 0 && c == '-' && name.charAt(i - 1) != '_')
                    // two hex digits cannot express these, so they stay as they are
                    || c > 0xff;
            if (keep)
            {
                if (sb != null)
                    sb.append(c);
                continue;
            }
            if (sb == null)
                sb = new StringBuilder(len + 16).append(name, 0, i);
            if (c == '/')
                sb.append("_-");
            else
                sb.append("_--").append(Codecs.Hex.encode((byte) c));
        }
        return sb == null ? name : sb.toString();
    }

    /**
     * Flushes the output.
     */
    public void flush() throws IOException
    {
        m_writer.flush();
    }

    /**
     * Closes the Writer given to the constructor. A writer that writes to its parent's output or
     * into memory only flushes.
     */
    public void close() throws IOException
    {
        if (m_ownsWriter)
            m_writer.close();
        else
            m_writer.flush();
    }

    /**
     * @return the document written so far when writing into memory, otherwise the default text
     *         of the object
     */
    @Override
    public String toString()
    {
        return m_buffer != null ? m_buffer.toString() : super.toString();
    }
}
