/*
 * Declares the per-column writers that a concrete serializer must supply and builds range-encoded
 * integer columns on top of them. Each serializeIntNColumn writes tag 50 and asks the subclass for
 * the column's minimum and maximum. It derives the bit width of their difference and writes the
 * minimum at the type's width. serializeIntBits or serializeLongBits then writes the width byte
 * and the packed offsets. Each column's stream is therefore tag, minimum, bit width, packed bits.
 * Subclasses share the compressor and typeSerializer stored here.
 */
package com.sap.conn.rfc.engine.ngrfc.serialize;

import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

public abstract class NgRfcSerializerColumnBase {

  /**
   * Receives every byte of the column stream, from these methods and from the subclass overrides
   * alike.
   */
  protected final NgRfcDataCompressionBase compressor;
  protected final NgRfcSerializerType typeSerializer;
  
  
  public NgRfcSerializerColumnBase(NgRfcDataCompressionBase compressor, NgRfcSerializerType serializerType) {
    this.compressor = compressor;
    this.typeSerializer = serializerType;
  }

  protected abstract boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

  protected abstract boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

  protected abstract boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

  protected abstract boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;
  
  protected abstract boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

  protected abstract boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;
  
  protected abstract boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

  /**
   * numDiffValues is passed straight through by the integer writers below.
   */
  protected abstract long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues);

  protected abstract int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues);
  
  protected abstract void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException;

  protected abstract void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException;

  protected boolean serializeInt1Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
    compressor.compressAndWrite((byte) 50);
    final int[] minMax = getIntMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);

    // The width is derived from the minimum and maximum, so every offset value minus min fits in
    // it; for example, the range 10..25 needs offsets 0..15.
    final byte bitCount = NgRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
    // Casting to byte keeps only the low eight bits of the minimum. The minimum takes one byte
    // here, two in serializeInt2Column, and four and eight in the next two methods.
    compressor.compressAndWrite((byte)minMax[0]);
    serializeIntBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
    return true;
  }  

  protected boolean serializeInt2Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
    compressor.compressAndWrite((byte) 50);
    final int[] minMax = getIntMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);
    
    final byte bitCount = NgRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
    // The minimum is narrowed to short so that it fills exactly two bytes.
    compressor.compressAndWrite(RfcUtilities.shortAsByteArray((short)minMax[0]));
    serializeIntBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
    return true;
  }

  protected boolean serializeInt4Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
    compressor.compressAndWrite((byte) 50);
    final int[] minMax = getIntMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);

    final byte bitCount = NgRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
    compressor.compressAndWrite(RfcUtilities.intAsByteArray(minMax[0]));
    serializeIntBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
    return true;
  }

  /**
   * This 8-byte variant reads longs and packs them through serializeLongBits; the other three read
   * ints and pack them through serializeIntBits.
   */
  protected boolean serializeInt8Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) throws RfcIoException {
    compressor.compressAndWrite((byte) 50);
    final long[] minMax = getLongMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);
    
    final byte bitCount = NgRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
    compressor.compressAndWrite(RfcUtilities.longAsByteArray(minMax[0]));

    serializeLongBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);    
    return true;
  }


}
