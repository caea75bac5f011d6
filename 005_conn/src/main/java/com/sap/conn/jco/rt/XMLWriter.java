package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.XMLWriterBase;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.IOException;
import java.io.Writer;

public class XMLWriter extends XMLWriterBase
{
  public static final String DEFAULT_NAMESPACE = "rfc";


  /**
   * Returns null if encoding throws IOException; the failure is only traced.
   */
  public static String createXMLDocument(JCoRecord record, String root_tag)
  {
    return createXMLDocument(record, root_tag, null, null);
  }

  public static String createXMLDocument(JCoRecord record, String root_tag, String namespace, String namespace_urn)
  {
    String document = null;

    try{
      XMLWriter w = new XMLWriter();
      w.encode(record, root_tag, namespace, namespace_urn);
      document = w.toString();
    }
    catch(IOException ex){
      Trace.fireTraceCritical("[JCoAPI] XMLWriter.createXMLDocument(" + record.getMetaData().getName() + ") throws " + ex.toString());
    }

    return document;
  }

  public static void writeXMLDocument(AbstractRecord record, String root_tag, Writer writer)
    throws IOException
  {
    XMLWriter w = new XMLWriter(writer);
    w.encode(record, root_tag, null, null).flush();
  }

  protected String   m_namespace_urn;
  protected String[] m_tags = null;

  public XMLWriter()
  {
  }

  public XMLWriter(Writer writer)
  {
    this(null, writer);
  }

  public XMLWriter(XMLWriter parent, Writer writer)
  {
    super(parent, writer);
  }

  /**
   * Formats the given <code>Record</code> and all its subrecords/rows as xml document and writes this
   * formatted xml to the output, encapsulating the xml by the given tag.
   */
  public XMLWriter encode(JCoRecord record, String root_tag, String namespace, String namespace_urn)
    throws IOException
  {
    // Stored before the null check, so it takes effect even when nothing is written.
    m_namespace_urn = namespace_urn;

    if(record == null) return this;

    // Determine the tags for the fields of the given Record.
    JCoMetaData md = record.getMetaData();
    int numFields = md.getFieldCount();
    if(numFields == 1 && record.getMetaData().getName().length() == 0){
      // A single field in unnamed metadata: write the value without field tags
      m_tags = null;
    }
    else{
      m_tags = new String[numFields];
      for(int i = 0; i < numFields; i++){
        m_tags[i] = escape(record.getMetaData().getName(i));
      }
    }

    // Escape the root tag so that it is usable as an xml tag name
    if(root_tag != null) root_tag = escape(root_tag);

    String root_stag = root_tag;
    String root_etag = root_tag;
    String row_tag = "ITEM";

    // Prefix the root tag with the namespace and declare it, if requested.
    if(root_tag != null){

      // With namespace "rfc", tag "X" and URN "u", the start tag becomes rfc:X xmlns:rfc="u" and
      // the end tag rfc:X. Without a URN both are rfc:X.
      if(namespace != null){
        StringBuffer sb = new StringBuffer(root_stag.length() + namespace.length());
        sb.append(namespace);
        sb.append(':');
        sb.append(root_stag);
        root_etag = sb.toString();

        if(namespace_urn != null){
          sb.append(" xmlns:");
          sb.append(namespace);
          sb.append("=\"");
          sb.append(namespace_urn);
          sb.append('"');
        }
        root_stag = sb.toString();
      }

    }

    // Determine the row-tag.
    if(m_namespace_urn != null && m_namespace_urn.equals("urn:sap-com:document:sap:soap:functions:uc-style")){
      String typeName = null;
      if(record.getMetaData() instanceof DefaultRecordMetaData){
        typeName = ((DefaultRecordMetaData)record.getMetaData()).getLineType();
      }
      row_tag = (typeName != null) ? typeName : "ITEM";
    }
    else{
      row_tag = "item";
    }


    // Determine, if the record is a Table, which requires the writing of the row-tag.
    boolean processTable = record instanceof JCoTable;
    // The table cursor is moved for each row and restored in the finally block, so the caller's
    // current row survives even an IOException.
    int row_save = processTable ? ((JCoTable)record).getRow() : 0;
    // A non-table record counts as one row, so its fields are written once without row tags.
    int num_rows = processTable ? ((JCoTable)record).getNumRows() : 1;

    try{
      // Create the surrounding xml tag.
      if(root_stag != null) stag(root_stag);

      // Now create the contents of the xml document out of the given Record.
      for(int currRow = 0; currRow < num_rows; currRow++){

        // Write the row tag.
        if(processTable){
          ((JCoTable)record).setRow(currRow);
          stag(row_tag);
        }

        // Write the fields contents.
        for(int i = 0; i < numFields; i++){
          element(record, i);
        }

        // Write the row tag.
        if(processTable) etag(row_tag);
      }

      // Close the surrounding xml tag.
      if(root_etag != null) etag(root_etag);
    }
    finally{
      if(processTable) ((JCoTable)record).setRow(row_save);
    }

    return this;
  }

  /**
   * Appends the contents of the field with the given index and the record to the formatted
   * xml output.
   */
  public XMLWriter element(JCoRecord record, int index)
    throws IOException
  {
    int itype = record.getMetaData().getType(index);
    String tag = (m_tags != null) ? m_tags[index] : null;

    stag(tag);
    switch(itype){

      case 0:
      case 6:
        // Write the raw field characters straight from the record buffer.
        {
          AbstractRecord r = null;
          int            real_idx = 0;

          // Request/response lists map the index to an underlying record and the field's index
          // within it. boffset and blength must be read with that mapped index.
          if(record instanceof AbstractRequestResponse){
            r = (AbstractRecord)((AbstractRequestResponse)record).getMappedList(index);
            real_idx = ((AbstractRequestResponse)record).getMappedIndex(index);
          }
          else{
            r = (AbstractRecord)record;
            real_idx = index;
          }

          // For recType 4 the current row's buffer holds the data; otherwise the record's single
          // buffer does.
          char[] temp_data = (r.recType == 4) ? r.tableDataRows[r.row] : r.data;
          int    ioffset   = r.metaData.boffset[real_idx];
          int    ilength   = r.metaData.blength[real_idx];

          content(temp_data, ioffset, ilength);
        }
        break;

      case 17:
        {
          // The child writer has this writer as parent and no Writer of its own. It inherits the
          // namespace URN so nested tables pick the same row tag style. A ConversionException
          // leaves the element empty, and the child is closed either way.
          XMLWriter w = new XMLWriter(this, null);
          try{
            Object o = record.getValue(index);
            w.encode((JCoRecord)o, null, null, m_namespace_urn);
          }
          catch(ConversionException ex){
          }
          w.close();
        }
        break;

      case 1:
      case 3:
        if(m_escape_mode == 2 || m_escape_mode == 3){

          // In these escape modes the raw field characters are written from the record buffer.
          AbstractRecord r = null;
          int            real_idx = 0;

          if(record instanceof AbstractRequestResponse){
            r = (AbstractRecord)((AbstractRequestResponse)record).getMappedList(index);
            real_idx = ((AbstractRequestResponse)record).getMappedIndex(index);
          }
          else{
            r = (AbstractRecord)record;
            real_idx = index;
          }

          char[] temp_data = (r.recType == 4) ? r.tableDataRows[r.row] : r.data;
          int    ioffset   = r.metaData.boffset[real_idx];
          int    ilength   = r.metaData.blength[real_idx];

          content(temp_data, ioffset, ilength);
        }else{
          // A value that cannot be converted leaves the element empty.
          try{
            // Used whenever the escape mode is neither 2 nor 3.
            content(record.getString(index));
          }
          catch(ConversionException ex){
          }
        }
        break;

      case 4:
      case 30:
        try{
          content(record.getByteArray(index));
        }
        catch(ConversionException ex){
        }
        break;

      case 58:
      case 59:
        content(Short.toString(record.getShort(index)));
        break;

      case 54:
      case 55:
      case 56:
      case 57:
        content(Integer.toString(record.getInt(index)));
        break;

      case 40:
      case 51:
      case 52:
      case 53:
        content(Long.toString(record.getLong(index)));
        break;

	  case 23:
	  	{
	  		byte[] bytes = record.getByteArray(index);
	  		// The whole byte array is decoded as a big-endian 16-digit decimal float; case 24
	  		// below uses the 34-digit form.
	  		content(DecFloat.toString(DecFloatType.DECFLOAT16_BE, bytes, 0, bytes.length));
	  	}
		break;

	  case 24:
	  	{
	  		byte[] bytes = record.getByteArray(index);
	  		content(DecFloat.toString(DecFloatType.DECFLOAT34_BE, bytes, 0, bytes.length));
	  	}
		break;
	  
	  case 99:
        // Nested record: encode it with a child writer.
        XMLWriter w = new XMLWriter(this, null);
        try{
          Object o = record.getValue(index);
          w.encode((JCoRecord)o, null, null, m_namespace_urn);
        }
        catch(ConversionException ex){
        }
        w.close();
        break;

      default:
        try{
          content(record.getString(index));
          // On ConversionException the switch is left without content, which gives an empty
          // element.
          break;
        }
        catch(ConversionException ex){
        }
    }
    // Reached for every type, so each start tag is closed unless an exception other than
    // ConversionException escapes.
    etag(tag);

    return this;
  }
}
