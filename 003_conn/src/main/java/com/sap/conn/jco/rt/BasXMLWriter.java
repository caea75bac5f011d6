package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoAbapObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes parameters or an ABAP class exception as one binary XML document (UTF-8) to a stream,
 * which BasXMLParser reads back.
 * <p>
 * Parameters: the root element holds one element per parameter, named by XMLWriterBase.escape
 * of the parameter name and holding the value as XMLWriter writes a field (structures as nested
 * elements, tables one "item" element per row):
 * <pre>
 * &lt;bXML&gt;&lt;NAME&gt;value&lt;/NAME&gt;&lt;STRUC&gt;&lt;F1&gt;..&lt;/F1&gt;&lt;/STRUC&gt;&lt;TAB&gt;&lt;item&gt;..&lt;/item&gt;&lt;/TAB&gt;&lt;/bXML&gt;
 * </pre>
 * Class exception: the class name and the message are attributes of the root element, which
 * holds the attributes of the exception instance as elements:
 * <pre>
 * &lt;bXML class="CX_NAME" message="text"&gt;&lt;ATTR&gt;value&lt;/ATTR&gt;&lt;/bXML&gt;
 * </pre>
 */
public class BasXMLWriter extends XMLWriter
{
    static final String ROOT = "bXML";
    static final String CLASS_ATTRIBUTE = "class";
    static final String MESSAGE_ATTRIBUTE = "message";

    private boolean started;

    /**
     * @param out the stream the document goes to; close closes it
     */
    public BasXMLWriter(OutputStream out)
    {
        super(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    /**
     * Writes the field at index of the list as a parameter element.
     */
    public void encode(DefaultParameterList parameterList, int index) throws IOException
    {
        start();
        String tag = escape(parameterList.metaData.name[index]);
        stag(tag);
        // without field tags element writes the value only
        m_tags = null;
        element(parameterList, index);
        etag(tag);
    }

    /**
     * Writes the class name, the message and the attributes of the exception instance. This is
     * the whole document, so nothing else may be written into it.
     */
    public void encode(AbapClassException exception) throws IOException
    {
        StringBuilder sb = new StringBuilder(ROOT);
        attribute(sb, CLASS_ATTRIBUTE, exception.getClassName());
        attribute(sb, MESSAGE_ATTRIBUTE, exception.getMessage());
        stag(sb.toString());
        started = true;
        JCoAbapObject instance = exception.toAbapObject();
        if (instance != null)
            encode(instance, null, null, null);
    }

    /**
     * Ends the document and closes the stream.
     */
    @Override
    public void close() throws IOException
    {
        start();
        etag(ROOT);
        super.close();
    }

    private void start() throws IOException
    {
        if (!started)
        {
            started = true;
            stag(ROOT);
        }
    }

    /**
     * Appends name="value" with the characters a quoted attribute value cannot hold as references;
     * a null value appends nothing.
     */
    private static void attribute(StringBuilder sb, String name, String value)
    {
        if (value == null)
            return;
        sb.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '"')
                sb.append("&quot;");
            else if (c < ' ')
                sb.append("&#").append((int) c).append(';');
            else
                sb.append(c);
        }
        sb.append('"');
    }
}
