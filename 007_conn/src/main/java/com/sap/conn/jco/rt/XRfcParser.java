package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.Codecs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the XML form of a complex parameter, as XMLWriter writes it, into its record: the root
 * element holds one element per field (structures as nested elements, tables one element per
 * row), tag names escaped by XMLWriterBase.escape, byte values in Base64. The document arrives in
 * chunks; they are collected and read as a whole when the last one is in.
 */
public class XRfcParser
{
    private final AbstractRecord record;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);

    public XRfcParser(AbstractRecord record)
    {
        this.record = record;
    }

    /**
     * Adds the next chunk of the UTF-8 document.
     */
    public void setBytes(byte[] xmlBytes)
    {
        bytes.write(xmlBytes, 0, xmlBytes.length);
    }

    /**
     * The document can only be read when complete, so the chunks are just kept until
     * setFinished.
     */
    public void parse() throws XMLParserException
    {
    }

    /**
     * Reads the complete document into the record. An empty document leaves the record as it is.
     *
     * @throws XMLParserException if the document is not well-formed or a value does not convert
     */
    public void setFinished() throws XMLParserException
    {
        if (bytes.size() == 0)
            return;
        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
            XMLStreamReader reader = factory.createXMLStreamReader(
                new ByteArrayInputStream(bytes.toByteArray()), "UTF-8");
            try
            {
                while (reader.hasNext())
                {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT)
                    {
                        if (record instanceof DefaultTable)
                            readTable(reader, (DefaultTable) record);
                        else
                            readFields(reader, record);
                        break;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (XMLStreamException ex)
        {
            throw new XMLParserException("Invalid XML for " + record.getMetaData().getName() + ": " + ex.getMessage(), ex);
        }
        catch (JCoRuntimeException ex)
        {
            throw new XMLParserException("Cannot take the XML value for " + record.getMetaData().getName() + ": "
                + ex.getMessage(), ex);
        }
    }

    /**
     * Reads the child elements of the current element into the fields of rec, up to the end of
     * the current element. Elements that name no field are skipped.
     */
    private void readFields(XMLStreamReader reader, AbstractRecord rec) throws XMLStreamException
    {
        while (true)
        {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT)
                return;
            if (event == XMLStreamConstants.END_DOCUMENT)
                throw new XMLStreamException("Unexpected end of document");
            if (event != XMLStreamConstants.START_ELEMENT)
                continue;
            String name = unescape(reader.getLocalName());
            if (!rec.metaData.hasField(name))
            {
                skipElement(reader);
                continue;
            }
            int index = rec.metaData.indexOf(name);
            switch (rec.metaData.type[index])
            {
                case JCoMetaData.TYPE_STRUCTURE:
                    readFields(reader, rec.decodeSTRUCTURE(index));
                    rec.setEdited(index);
                    break;
                case JCoMetaData.TYPE_TABLE:
                    readTable(reader, rec.decodeTABLE(index));
                    rec.setEdited(index);
                    break;
                default:
                    setValue(rec, index, reader.getElementText());
                    break;
            }
        }
    }

    /**
     * Replaces the rows of table by the child elements of the current element, one row each, and
     * leaves the cursor on the first row, where the readers of a received table start.
     */
    private void readTable(XMLStreamReader reader, DefaultTable table) throws XMLStreamException
    {
        table.clear();
        while (true)
        {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT)
            {
                table.firstRow();
                return;
            }
            if (event == XMLStreamConstants.END_DOCUMENT)
                throw new XMLStreamException("Unexpected end of document");
            if (event == XMLStreamConstants.START_ELEMENT)
            {
                table.appendRow();
                readFields(reader, table);
            }
        }
    }

    private static void skipElement(XMLStreamReader reader) throws XMLStreamException
    {
        int depth = 1;
        while (depth > 0)
        {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                depth++;
            else if (event == XMLStreamConstants.END_ELEMENT)
                depth--;
            else if (event == XMLStreamConstants.END_DOCUMENT)
                throw new XMLStreamException("Unexpected end of document");
        }
    }

    /**
     * Takes the element text as XMLWriter writes the field type: Base64 for BYTE and XSTRING, the
     * encoded number for the date and time types of the UTC family, text for all others.
     */
    private static void setValue(AbstractRecord rec, int index, String text)
    {
        switch (rec.metaData.type[index])
        {
            case JCoMetaData.TYPE_BYTE:
            case JCoMetaData.TYPE_XSTRING:
                rec.setValue(index, Codecs.Base64.decode(text.trim()));
                break;
            case JCoMetaData.TYPE_INT8:
            case JCoMetaData.TYPE_UTCLONG:
            case JCoMetaData.TYPE_UTCSECOND:
            case JCoMetaData.TYPE_UTCMINUTE:
            case JCoMetaData.TYPE_DTDAY:
            case JCoMetaData.TYPE_DTWEEK:
            case JCoMetaData.TYPE_DTMONTH:
            case JCoMetaData.TYPE_TSECOND:
            case JCoMetaData.TYPE_TMINUTE:
            case JCoMetaData.TYPE_CDAY:
                try
                {
                    rec.setValue(index, Long.parseLong(text.trim()));
                }
                catch (NumberFormatException ex)
                {
                    throw new XMLParserException("Invalid number '" + text + "' for field " + rec.metaData.name[index], ex);
                }
                break;
            default:
                rec.setValue(index, text);
                break;
        }
    }

    /**
     * Inverse of XMLWriterBase.escape: "_--" and two hex digits is that character, "_-" is '/'.
     */
    static String unescape(String tag)
    {
        if (tag.indexOf("_-") < 0)
            return tag;
        StringBuilder sb = new StringBuilder(tag.length());
        for (int i = 0; i < tag.length(); i++)
        {
            char c = tag.charAt(i);
            if (c == '_' && tag.startsWith("_--", i) && i + 5 <= tag.length())
            {
                sb.append((char) Codecs.Hex.decode(tag.charAt(i + 3), tag.charAt(i + 4)));
                i += 4;
            }
            else if (c == '_' && tag.startsWith("_-", i))
            {
                sb.append('/');
                i += 1;
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
