package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.XMLParserException;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.engine.Trc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a binary XML document as BasXMLWriter writes it, either into the parameters it was made
 * for or as an ABAP class exception. The document arrives in segments; compressed segments are
 * parts of one zlib stream. The document is read when the last segment is in.
 */
public class BasXMLParser
{
    private final Map<String, BasXMLAware> parameters;
    private final boolean trace;
    private final RepositoryProvider repositoryProvider;
    private final boolean classException;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
    private Inflater inflater;
    private AbapClassExceptionInfo classExceptionInfo;

    /**
     * A parser for parameters. Tables come with the parameters, the table descriptions are not
     * needed.
     *
     * @param parameters the parameters to fill, by name
     */
    public BasXMLParser(Map<String, BasXMLAware> parameters, IRfcTable[] tables, boolean trace, boolean compressed)
    {
        this(parameters, trace, compressed, null, false);
    }

    /**
     * A parser for a class exception.
     *
     * @param repositoryProvider gives the class metadata for the exception instance; without it
     *        the instance is left out
     */
    public BasXMLParser(boolean trace, boolean compressed, RepositoryProvider repositoryProvider)
    {
        this(null, trace, compressed, repositoryProvider, true);
    }

    private BasXMLParser(Map<String, BasXMLAware> parameters, boolean trace, boolean compressed,
            RepositoryProvider repositoryProvider, boolean classException)
    {
        this.parameters = parameters;
        this.trace = trace;
        this.repositoryProvider = repositoryProvider;
        this.classException = classException;
        if (compressed)
            inflater = new Inflater();
    }

    /**
     * Adds the next uncompressed segment.
     */
    public void setBytes(byte[] segment)
    {
        bytes.write(segment, 0, segment.length);
    }

    /**
     * Adds the next compressed segment.
     */
    public void setCompressedBytes(byte[] segment) throws DataFormatException, XMLParserException
    {
        inflater.setInput(segment);
        byte[] buffer = new byte[4 * segment.length + 64];
        while (!inflater.finished())
        {
            int n = inflater.inflate(buffer);
            if (n == 0)
            {
                if (inflater.needsDictionary())
                    throw new DataFormatException("Compressed binary XML needs a dictionary");
                break;
            }
            bytes.write(buffer, 0, n);
        }
        parse();
    }

    /**
     * The document can only be read when complete, so the segments are just kept until
     * setFinished.
     */
    public void parse() throws XMLParserException
    {
    }

    /**
     * Reads the complete document.
     *
     * @throws XMLParserException if the document is not well-formed or a value does not convert
     */
    public void setFinished() throws XMLParserException
    {
        if (inflater != null)
        {
            inflater.end();
            inflater = null;
        }
        byte[] document = bytes.toByteArray();
        if (classException)
            readClassException(document);
        else
            readParameters(document);
    }

    /**
     * @return what the class exception document holds, null before setFinished
     */
    public AbapClassExceptionInfo getAbapClassExceptionInfo()
    {
        return classExceptionInfo;
    }

    /**
     * The parameter elements are children of the root like the fields of a record, so every
     * parameter list is read from the whole document, which skips the elements of other lists.
     */
    private void readParameters(byte[] document)
    {
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        for (Map.Entry<String, BasXMLAware> entry : parameters.entrySet())
        {
            if (!(entry.getValue() instanceof Parameter))
            {
                if (trace)
                    Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring parameter " + entry.getKey() + " of type "
                        + entry.getValue().getClass().getName() + JCoRuntime.CRLF);
                continue;
            }
            AbstractRecord record = ((Parameter) entry.getValue()).getParameterList();
            if (!containsSame(records, record))
                records.add(record);
        }
        for (AbstractRecord record : records)
            read(record, document);
    }

    private void readClassException(byte[] document)
    {
        String name;
        String message;
        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
            XMLStreamReader reader = factory.createXMLStreamReader(
                new ByteArrayInputStream(document), "UTF-8");
            try
            {
                reader.nextTag();
                name = reader.getAttributeValue(null, BasXMLWriter.CLASS_ATTRIBUTE);
                message = reader.getAttributeValue(null, BasXMLWriter.MESSAGE_ATTRIBUTE);
            }
            finally
            {
                reader.close();
            }
        }
        catch (XMLStreamException ex)
        {
            throw new XMLParserException("Invalid XML for class exception: " + ex.getMessage(), ex);
        }

        DefaultAbapObject instance = null;
        if (name != null && repositoryProvider != null)
        {
            try
            {
                JCoClassMetaData metaData = repositoryProvider.getRepository().getClassMetaData(name);
                if (metaData != null)
                    instance = new DefaultAbapObject(metaData);
                else if (trace)
                    Trc.ab_rfctrc("bASXML Parser: No metadata for exception class " + name + JCoRuntime.CRLF);
            }
            catch (JCoException ex)
            {
                if (trace)
                    Trc.ab_rfctrc("bASXML Parser: Lookup of exception class " + name + " failed: " + ex + JCoRuntime.CRLF);
            }
        }
        if (instance != null)
        {
            read(instance, document);
            instance.setInitialized();
        }
        classExceptionInfo = new AbapClassExceptionInfo(name, message, instance);
    }

    private static void read(AbstractRecord record, byte[] document)
    {
        XRfcParser parser = new XRfcParser(record);
        parser.setBytes(document);
        parser.setFinished();
    }

    private static boolean containsSame(List<AbstractRecord> records, AbstractRecord record)
    {
        for (AbstractRecord r : records)
        {
            if (r == record)
                return true;
        }
        return false;
    }
}
