package com.sap.conn.jco;

/**
 * A table: rows of the same record type with a row pointer. The get and set methods of
 * {@link JCoRecord} address the fields of the current row.
 */
public interface JCoTable extends JCoRecord
{
   public JCoRecordMetaData getRecordMetaData();

   public boolean isEmpty();

   public boolean isFirstRow();

   public boolean isLastRow();

   public int getNumRows();

   public int getNumColumns();

   /**
    * Removes all rows.
    */
   public void deleteAllRows();

   public void firstRow();

   public void lastRow();

   /**
    * Moves to the next row.
    * @return false if the current row was the last one
    */
   public boolean nextRow();

   /**
    * Moves to the previous row.
    * @return false if the current row was the first one
    */
   public boolean previousRow();

   /**
    * @return the index of the current row
    */
   public int getRow();

   public void setRow(int pos);

   /**
    * Appends a row and makes it the current row.
    */
   public void appendRow();

   /**
    * Appends rowCount rows; the first of them becomes the current row.
    */
   public void appendRows(int rowCount);

   /**
    * Inserts a row at pos and makes it the current row.
    */
   public void insertRow(int pos);

   /**
    * Deletes the current row.
    */
   public void deleteRow();

   public void deleteRow(int pos);

   /**
    * Makes room for the given number of rows without adding them.
    */
   public void ensureBufferCapacity(int rows);

   /**
    * Frees the room not taken by rows.
    */
   public void trimToRows();

   /**
    * @return an iterator over the fields of the current row
    */
   public JCoRecordFieldIterator getRecordFieldIterator();
}
