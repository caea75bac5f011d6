/*
 * Writes one table column at a time to the compressor, row by row, with an encoding chosen by
 * column type. Each method writes a one-byte tag or compression mode, rewinds with firstRow and
 * walks the rows with nextRow, reading fields through getFieldRecord with isNestedFlat and
 * indices. The loop body runs before nextRow is checked, so the table must hold at least one row.
 * Dates, times and range-encoded integers are bit-packed through a BitsWriter that is flushed
 * after the last row. Other types are handed per row to typeSerializer, and nested tables to the
 * owning serializer.
 */
package com.sap.conn.rfc.engine.ngrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.engine.ngrfc.sendStream.BitsWriter;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

public final class NgRfcSerializerColumn extends NgRfcSerializerColumnBase {
  
  private final NgRfcSerializer serializer;
  /**
   * Lowest year of the date column being written. getBitCountOfDateDiff sets it and
   * serializeDateColumn reads it back, so the two calls must stay in that order and only one date
   * column can be in progress at a time.
   */
  private long minValue;
  
  public NgRfcSerializerColumn(NgRfcDataCompressionBase compressor, NgRfcSerializerType typeSerializer, NgRfcSerializer serializer) {
    super(compressor, typeSerializer);
    this.serializer = serializer;
  }    
  
  protected boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    // This scan must run first because it sets minValue and moves the cursor. The header that
    // follows (tag 74, minValue as two bytes, then bitCount) depends on it, and firstRow rewinds
    // before packing.
    final byte bitCount = getBitCountOfDateDiff(table, isNestedFlat, indices, index);
    compressor.compressAndWrite((byte) 74);
    compressor.compressAndWrite(RfcUtilities.shortAsByteArray((int)minValue));
    compressor.compressAndWrite(bitCount);
    table.firstRow();
    final BitsWriter bw = new BitsWriter(compressor);
    do {
      // Each date becomes a bitCount-wide value relative to minValue, packed without gaps across
      // 64-bit words.
      final long ll = NgRfcUtil.convertDateToBits(table.getFieldRecord(isNestedFlat, indices, false).decodeCHAR(index), minValue, bitCount);
      bw.writeLongBits(ll, (short)bitCount);
    } while (table.nextRow());   
    bw.flushLLBits();    
    return true;
  }

  /**
   * Finds the smallest and largest year, the first four characters of each date, in one pass. It
   * stores the smallest as minValue and returns the bit width of the year range plus a fixed 9
   * bits.
   */
  private byte getBitCountOfDateDiff(DefaultTable table, boolean isNestedFlat, ArrayList<Integer> indices, int actualIndex) {
    byte bitCount = 0;
    char[] minYear = new char[] {'9','9','9','9'};
    // The first digit year replaces both starting values, because "9999" is the highest four-digit
    // year and a space sorts below every digit. For example, the years "2019" and "1998" end with
    // min "1998" and max "2019".
    char[] maxYear = new char[] {' ',' ',' ',' '};
    minValue = Long.MAX_VALUE;
    table.firstRow();
    do {
      final char[] year = table.getFieldRecord(isNestedFlat, indices, false).decodeCHARARRAY_WITH_LENGTH(actualIndex, 4);  
      if (compareDates(year, minYear) < 0) {
        minYear = year;
      }
      if (compareDates(year, maxYear) > 0) {
        maxYear = year;
      }
    } while (table.nextRow());    
    minValue = NgRfcUtil.convertYearToInt8(minYear);
    bitCount = NgRfcUtil.getBitCountOfIntDiff(minValue, NgRfcUtil.convertYearToInt8(maxYear));
    bitCount += 9;
    return bitCount;
  }

  /**
   * Compares two years character by character and returns the difference of the first unequal
   * pair, so digit strings order like numbers. It serves both the minimum and the maximum test.
   */
  private int compareDates(final char[] year, final char[] minYear) {
    for (int i = 0; i < year.length; i++) {
      if (year[i] != minYear[i]) {
        return year[i] - minYear[i];
      }
    }
    return 0;
  }

  /**
   * Times need no range header: after tag 72 every row takes a fixed 17 bits, so each 64-bit word
   * holds three whole values and the first 13 bits of a fourth.
   */
  protected boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite((byte) 72);
    table.firstRow();
    final BitsWriter bw = new BitsWriter(compressor);
    do {
      final long ll = NgRfcUtil.convertTimeToBits(table.getFieldRecord(isNestedFlat, indices, false).decodeCHARARRAY(index));
      bw.writeLongBits(ll, (short)17);
    } while (table.nextRow());    
    bw.flushLLBits();    
    return true;
  }
  
  /**
   * The character, binary, numeric, string and xstring writers share one shape: compMode is
   * written once as the column tag, and typeSerializer then encodes each row in that mode. They
   * return true on every path that does not throw.
   */
  protected boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite(compMode);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);      
      typeSerializer.serializeCharData(actualRec, index, compMode);
    } while (table.nextRow());    
    return true;
  }

  protected boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite(compMode);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);      
      typeSerializer.serializeBinaryData(actualRec, index, length, compMode);
    } while (table.nextRow());    
    return true;
  }
  
  protected boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite(compMode);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);      
      typeSerializer.serializeNumcData(actualRec, index, length, compMode);
    } while (table.nextRow());    
    return true;
  }
  
  protected boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite(compMode);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);      
      typeSerializer.serializeStringData(actualRec, index);
    } while (table.nextRow());    
    return true;    
  }
  
  protected boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite(compMode);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);      
      typeSerializer.serializeXStringData(actualRec, index);
    } while (table.nextRow());    
    return true;    
  }

  /**
   * The uncompressed integer writers all use tag 78 and then emit each value at its full width of
   * 1, 2, 4 or 8 bytes, with no range header. Here the int is cast to byte, keeping only its low
   * eight bits.
   */
  protected void serializeInt1ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite((byte) 78);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      compressor.compressAndWrite((byte)actualRec.decodeINT(index));
    } while (table.nextRow());
  }

  protected void serializeInt2ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite((byte) 78);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      compressor.compressAndWrite(RfcUtilities.shortAsByteArray(actualRec.decodeINT(index)));
    } while (table.nextRow());
  }

  protected void serializeInt4ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite((byte) 78);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      compressor.compressAndWrite(RfcUtilities.intAsByteArray(actualRec.decodeINT(index)));
    } while (table.nextRow());
  }

  protected void serializeInt8ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    compressor.compressAndWrite((byte) 78);
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      compressor.compressAndWrite(RfcUtilities.longAsByteArray(actualRec.decodeLONG(index)));
    } while (table.nextRow());
  }

  /**
   * No tag is written here; each row's nested table goes to the owning serializer, with isFirstRow
   * true for the first row only.
   */
  protected void serializeTableColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
    boolean isFirstRow = true;
    table.firstRow();
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      serializer.serializeTable(actualRec.decodeTABLE(index), true, isFirstRow, 0);
      isFirstRow = false;
    } while (table.nextRow());
  }
  
  /**
   * One pass over the column returns {min, max}; for example, the values 5, -3 and 12 give {-3,
   * 12}. Starting from the opposite extremes lets the first row set both.
   */
  protected long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
    table.firstRow();
    long maxValue = Long.MIN_VALUE;
    long minValue = Long.MAX_VALUE;
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      final long value = actualRec.decodeLONG(index);
      minValue = Math.min(minValue, value);
      maxValue = Math.max(maxValue, value);
    } while (table.nextRow());
    return new long[]{minValue, maxValue};
  }

  protected int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
    table.firstRow();
    int maxValue = Integer.MIN_VALUE;
    int minValue = Integer.MAX_VALUE;
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      final int value = actualRec.decodeINT(index);
      minValue = Math.min(minValue, value);
      maxValue = Math.max(maxValue, value);
    } while (table.nextRow());
    return new int[]{minValue, maxValue};
  }

  /**
   * Writes bitCount as one byte, then each value's offset from minValue in bitCount bits. With
   * minValue -3, the value 12 is stored as 15.
   */
  protected void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
    compressor.compressAndWrite(bitCount);
    table.firstRow();
    final BitsWriter bw = new BitsWriter(compressor);
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      final long value = actualRec.decodeLONG(index);
      bw.writeLongBits((value - minValue), (short)bitCount);
    } while (table.nextRow());    
    bw.flushLLBits();
  }  
  
  protected void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
    compressor.compressAndWrite(bitCount);
    table.firstRow();
    final BitsWriter bw = new BitsWriter(compressor);
    do {
      final AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
      // Widening to long before subtracting keeps the offset exact over the full int range. For
      // example, Integer.MAX_VALUE minus Integer.MIN_VALUE gives 4294967295 instead of wrapping.
      final long value = actualRec.decodeINT(index);
      bw.writeLongBits((value - minValue), (short)bitCount);
    } while (table.nextRow());    
    bw.flushLLBits();
  }


}
