/*
 * Keeps a growable table of fixed 250-byte rows as an array of row arrays. Rows are added by
 * appendRow or appendRows, inserted or deleted by position, and read or overwritten in place.
 * Incoming bytes are truncated to 250 and fresh rows start zeroed. The slot array grows by at
 * least doubling, and clear only resets the row count. isActive is always true, getIndex always 0,
 * and the DeltaState given to setDmState is stored but not read here.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcTable;

public final class LZTable implements IRfcTable {
   public static final int TABLE_LZ_SIZE = 250;
   DeltaState state;
   /**
    * Slots from numRows up to capacity may still hold row arrays, which insertRow reuses.
    */
   private byte[][] contents;
   private int numRows;
   private int capacity;
   String name;

   public LZTable(String name) {
      this.name = name;
      this.capacity = 64;
      this.contents = new byte[this.capacity][];
      this.numRows = 0;
   }

   public String getName() {
      return this.name;
   }

   /**
    * Returns the stored array itself, so writes by the caller change the table.
    */
   public byte[] getBytes(int row) {
      if(row < this.numRows && row >= 0) {
         return this.contents[row] == null?new byte[0]:this.contents[row];
      } else {
         throw new ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-" + (this.numRows - 1) + ']');
      }
   }

   public void setBytes(int row, byte[] rfcBytes) {
      if(row < this.numRows && row >= 0) {
         // Copies at most 250 bytes; a 10-byte input overwrites positions 0 to 9 and leaves the
         // rest of the row as it was.
         System.arraycopy(rfcBytes, 0, this.contents[row], 0, Math.min(rfcBytes.length, 250));
      } else {
         throw new ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-" + (this.numRows - 1) + ']');
      }
   }

   public void appendRow(byte[] rfcBytes) {
      this.ensureBufferCapacity(this.numRows + 1);
      // A new zeroed row is made each time, so a 100-byte input leaves bytes 100 to 249 zero.
      this.contents[this.numRows] = new byte[250];
      System.arraycopy(rfcBytes, 0, this.contents[this.numRows], 0, Math.min(rfcBytes.length, 250));
      ++this.numRows;
   }

   public void appendRows(int rows) {
      int newNumRows = this.numRows + rows;
      this.ensureBufferCapacity(newNumRows);
      for(int i = this.numRows; i < newNumRows; ++i) {
         this.contents[i] = new byte[250];
      }
      this.numRows = newNumRows;
   }

   public void clear() {
      // Capacity and the slot array are kept; only the count drops to zero.
      this.numRows = 0;
   }

   public int getNumRows() {
      return this.numRows;
   }

   public int getRowLength() {
      return 250;
   }

   public void ensureBufferCapacity(int rows) {
      if(this.capacity < rows) {
         // From capacity 64, needing 65 rows gives 128 slots and needing 300 gives 300; only the
         // first numRows slots are copied.
         int newCapacity = Math.max(2 * this.capacity, rows);
         byte[][] newContents = new byte[newCapacity][];
         System.arraycopy(this.contents, 0, newContents, 0, this.numRows);
         this.contents = newContents;
         this.capacity = newCapacity;
      }

   }

   public boolean isActive() {
      return true;
   }

   public void setActive() {
   }

   public int getIndex() {
      return 0;
   }

   public boolean deleteRow(int row) {
      if(row >= 0 && row < this.numRows) {
         // Each later row moves up one slot, the removed row's array is dropped and the old last
         // slot is nulled.
         for(int i = row; i < this.numRows - 1; ++i) {
            this.contents[i] = this.contents[i + 1];
         }

         this.contents[this.numRows - 1] = null;
         --this.numRows;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only positions of existing rows are valid, so inserting at numRows returns false. The new row
    * takes the array held in the slot just past the old end, or a new one if that slot is empty.
    */
   public boolean insertRow(int row) {
      if(row >= 0 && row < this.numRows) {
         this.ensureBufferCapacity(this.numRows + 1);
         ++this.numRows;
         byte[] tmp = this.contents[this.numRows - 1] == null?new byte[250]:this.contents[this.numRows - 1];

         // Shifts from the end so no row is overwritten before it moves: with 3 rows and row 1,
         // slot 3 takes slot 2, slot 2 takes slot 1, then slot 1 gets the new array.
         for(int i = this.numRows - 1; i > row; --i) {
            this.contents[i] = this.contents[i - 1];
         }

         this.contents[row] = tmp;
         return true;
      } else {
         return false;
      }
   }

   public void setDmState(DeltaState state) {
      this.state = state;
   }
}
