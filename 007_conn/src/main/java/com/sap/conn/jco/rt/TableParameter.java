package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoTable;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Adapts a DefaultTable to byte-level row extracts. getBytes lays fields out by the converter's
 * send codepage, and setBytes by its receive codepage.
 */
public class TableParameter implements IRfcTable, SerializationAware
{

    DefaultTable table;
    Converter converter;
    String name;
    /**
     * Only setActive writes it, and no method here sets it back to false.
     */
    boolean active;
    int index;

    /**
     * Number of fields contained in the received rows, -1 if not yet computed.
     * Used in setBytes() only.
     */
    int numFields;
    
    protected TableParameter(JCoTable table, String name)
    {
        // This constructor leaves converter null. setConverter must run before getBytes, setBytes
        // or getRowLength, each of which dereferences it.
        this((DefaultTable)table, name, null);
    }

    protected TableParameter(DefaultTable table, String name, Converter converter)
    {
      this(table, name, converter, 0);
    }

    protected TableParameter(DefaultTable table, String name, Converter converter, int index)
    {
        this.table = table;
        this.name = name;
        this.converter = converter;
        this.active = false;
        this.index = index;
        this.numFields = -1;
    }


    /**
     * Set a new converter.
     * @param converter New converter.
     */
    public void setConverter(Converter converter)
    {
        this.converter = converter;
    }

    //
    // IRfcTable implementation
    //

    /**
     * Return the parameter name.
     * @return parameter name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Return an extract of table at row pos.
     * Fields are filled one by one; the space behind the last field is padded
     * according to the type of the last field.
     * @param pos Index of table row to extract
     * @return table extract
     * @exception ArrayIndexOutOfBoundsException
     * Use getNumRows() if in doubt whether pos is valid.
     */
    @Override
    public byte[] getBytes(int pos)
    {
        if(pos >= table.numRows || pos < 0)
            throw new ArrayIndexOutOfBoundsException("No such row " + pos + "; possible: [0-" + (table.numRows-1) + ']');

        // The converter receives the table and a field number but no row, so the row cursor must
        // point at pos first.
        table.row = pos;

        // allocate table_row
        DefaultRecordMetaData metaData = (DefaultRecordMetaData)table.metaData;
        // The buffer is zero-filled. Fields whose type is not listed below are not written and
        // stay zero.
        byte[] table_row = new byte[metaData.tabLength[converter.sendCodepageType]];

        // store all fields separately in tableRow
        int fieldno;
        for(fieldno = 0;
            fieldno < metaData.numFields;
            fieldno++)
        {
            switch(metaData.type[fieldno])
            {
              case 0:
              case 1:
              case 3:
              case 6:
                converter.decodeChar(table, table_row, fieldno,
                    metaData.offset[converter.sendCodepageType][fieldno],
                    metaData.length[converter.sendCodepageType][fieldno]);
                break;

              case 2:
              case 4:
                converter.decodeBinary(table, table_row, fieldno,
                    metaData.offset[converter.sendCodepageType][fieldno],
                    metaData.length[converter.sendCodepageType][fieldno]);
                break;

              case 7:
              case 8:
              case 9:
              case 10:
              case 40:
              case 51:
              case 52:
              case 53:
              case 54:
              case 55:
              case 56:
              case 57:
              case 58:
              case 59:
                converter.decodeNumber(table, table_row, fieldno,
                    metaData.offset[converter.sendCodepageType][fieldno],
                    metaData.length[converter.sendCodepageType][fieldno]);
                break;

              case 23:
              case 24:
                converter.decodeDecNumber(table, table_row, fieldno,
                    metaData.offset[converter.sendCodepageType][fieldno],
                    metaData.length[converter.sendCodepageType][fieldno]);
                break;
            }
        }

        // now pad the remaining space in table_row
        fieldno--; // last field
        // The loop leaves fieldno at numFields, and the decrement above makes it the last field.
        // With the last field at offset 40 and length 10 and a row length of 56, baseDelta is 50
        // and bytes 50 to 55 get padded.
        int baseDelta = metaData.offset[converter.sendCodepageType][fieldno] + metaData.length[converter.sendCodepageType][fieldno];
        if(baseDelta < table_row.length)
        {
            // Only type 0 is padded with spaces and type 6 with zeros. Other types leave the
            // trailing bytes at zero.
            switch(metaData.type[fieldno])
            {                
              case 0:
                converter.padSpaces(table_row, baseDelta);
                break;
              case 6:
                converter.padZeros(table_row, baseDelta);
                break;
            }
        }

        return table_row;
    }

    /**
     * Set an extract of table at position row. The number of fields contained
     * in the extract is computed from the length of the first extract. If the
     * metadata contains more fields, the next field is filled from the remaining
     * bytes of the extract, if any.
     * @param row Index of the table row
     * @param extract Table extract
     * @exception ArrayIndexOutOfBoundsException
     * Use getNumRows() if in doubt whether row is valid.
     */
    @Override
    public void setBytes(int row, byte[] extract)
    {
        if(row >= table.numRows || row < 0)
            throw new ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-" + (table.numRows-1) + ']');

        table.row = row;

        DefaultRecordMetaData metaData = (DefaultRecordMetaData) table.metaData;
        
        // set the table row     
        if (numFields < 0)
            // compute number saved fields
            numFields = metaData.computeFieldNumber(extract.length, converter.receiveCodepageType);

        // numFields is computed from the first extract only and reused for later rows. Every
        // extract for this table is therefore read with that field count until setTable resets it.
        int fieldno;
        for(fieldno = 0; fieldno < numFields; fieldno++)
        {
            int offset = metaData.offset[converter.receiveCodepageType][fieldno];
            int length = metaData.length[converter.receiveCodepageType][fieldno];

            switch(metaData.type[fieldno])
            {              
              case 0:
              case 1:
              case 3:
                converter.encodeChar(table, extract, fieldno, offset, length);
                break;

              case 2:
              case 4:
                converter.encodeBinary(table, extract, fieldno, offset, length);
                break;

              case 6:
                converter.encodeNumchar(table, extract, fieldno, offset, length);
                break;

              case 7:
              case 8:
              case 9:
              case 10:
              case 40:
              case 51:
              case 52:
              case 53:
              case 54:
              case 55:
              case 56:
              case 57:
              case 58:
              case 59:
                converter.encodeNumber(table, extract, fieldno, offset, length);
                break;

              case 23:
              case 24:
                converter.encodeDecNumber(table, extract, fieldno, offset, length);
                break;
            }
            // Each written field is marked edited.
            table.setEdited(fieldno);
        }

        // A trailing partial field is filled only when the extract reaches its offset, and only
        // for types 0, 4 and 6. Other types keep their previous value.
        if(fieldno < metaData.numFields) // metaData contains more fields than provided
        {
            int offset = metaData.offset[converter.receiveCodepageType][fieldno];
            if (offset < extract.length)
            {
                // the next field takes the remaining bytes
                int length = metaData.length[converter.receiveCodepageType][fieldno];
                switch(metaData.type[fieldno])
                {              
                  case 0:
                    converter.encodeChar(table, extract, fieldno, offset, length);
                    break;

                  case 4:
                    converter.encodeBinary(table, extract, fieldno, offset, length);
                    break;

                  case 6:
                    converter.encodeNumchar(table, extract, fieldno, offset, length);
                    break;
                }
                table.setEdited(fieldno);
            }
        }
    }

    /**
     * Append a single table row.
     * @param extract Table extract
     * @see #setBytes(int,byte[])
     */
    @Override
    public void appendRow(byte[] extract)
    {
        // The row count before appending is the index of the new row.
        int pos = table.numRows;
        table.appendRow();
        setBytes(pos, extract);
    }

    /**
     * Append <code>numRows</code> table rows.
     * @param numRows Number of additional rows
     */
    @Override
    public void appendRows(int numRows)
    {
        table.appendRows(numRows);
    }

    /**
     * Clear the table.
     */
    @Override
    public void clear()
    {
        table.clear();
    }

    /**
     * Return the number of table rows
     * @return number of table rows
     */
    @Override
    public int getNumRows()
    {
        return table.numRows;
    }

    /**
     * Return the table row length
     * @return table row length for the send codepage
     */
    @Override
    public int getRowLength()
    {
        // Uses the send codepage, matching the length of the array getBytes returns.
        return ((DefaultRecordMetaData)table.metaData).tabLength[converter.sendCodepageType];
    }

    /**
     * Return whether this is an active table.
     * @return the active status of this table
     */
    @Override
    public boolean isActive()
    {
        return active;
    }

    /**
     * Set the active status for this table
     */
    @Override
    public void setActive()
    {
        this.active = true;
    }

    /**
     * Return the index number of this table.
     * @return the index of this table in the parameter list
     */
    @Override
    public int getIndex()
    {
        return index;
    }

    /**
     * Set sufficient table capacity to handle <code>numRowsRequested</code> table rows.
     * @param numRowsRequested Number of rows expected
     */
    @Override
    public void ensureBufferCapacity(int numRowsRequested)
    {
        table.ensureBufferCapacity(numRowsRequested);
    }

    void setTable(DefaultTable table)
    {
        // Forces the field count to be recomputed from the next extract for the new table.
        this.numFields = -1;
        this.table = table;
    }


    public DefaultTable getTable()
    {
        return table;
    }

    @Override
    public boolean deleteRow(int idx)
    {
      // Out-of-range indexes return false instead of throwing. Valid indexes are 0 to numRows-1.
      if (idx < 0 || idx >= table.getNumRows())
        return false;
        
      table.deleteRow(idx);
      return true;
    }

    @Override
    public boolean insertRow(int idx)
    {
      // idx equal to numRows is accepted and inserts after the last row.
      if (idx < 0 || idx > table.getNumRows())
        return false;
        
      table.insertRow(idx);
      return true;
    }
   /**
    * Implementation of @link SerializationAware
    */
    @Override
    public void accept(SerializationAwareVisitor v) throws RfcGetException
    {
        v.visit(this);
    }
}
