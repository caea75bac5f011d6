/*
 * Packs values of a chosen bit width, most significant bit first, into an 8-bit or a 64-bit
 * accumulator and hands each full unit to the compressor. The two accumulators are independent,
 * and each keeps its own count of free bits. Callers write with writeRawBits or writeLongBits and
 * must then call the matching flush, or the last partial unit is never emitted.
 */
package com.sap.conn.rfc.engine.ngrfc.sendStream;

import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class BitsWriter {
  private final NgRfcDataCompressionBase compressor;
  private short rawBits;
  private long llBits;
  private byte llBitsAvail;
  private byte rawBitsAvail;

  public BitsWriter(NgRfcDataCompressionBase compressor) {
    this.compressor = compressor;
    rawBits = 0;
    llBits = 0;
    rawBitsAvail = 8;
    llBitsAvail = 64;
  }

  public void writeRawBits(short data, short bitCount) throws RfcIoException {
    if (bitCount > 8) {
      throw new CbRfcException("Written value for bitCount is invalid. More than 8 bits in Byte.");
    }
    if (bitCount >= rawBitsAvail) {
      bitCount -= rawBitsAvail;
      rawBits |= data >>> bitCount;
      rawBitsAvail = 0;
      flushRawBits();
    }
    if (bitCount > 0) {
      rawBitsAvail -= bitCount;
      rawBits |= (data << rawBitsAvail);
    }
  }

  public void writeLongBits(long data, short bitCount) throws RfcIoException {
    if (bitCount > 64) {
      throw new CbRfcException("Written value for bitCount is invalid. More than 64 bits in Long.");
    }
    // When the value does not fit, its top bits fill the remaining free bits, the full word is
    // flushed, and the leftover low bits start the next word. For example, with 13 bits free and a
    // 17-bit value, data>>>4 fills those 13 bits and data<<60 puts the low 4 bits at the top of
    // the new word. Nothing masks data, so any bits above bitCount must be zero.
    if (bitCount >= llBitsAvail) {
      bitCount -= llBitsAvail;
      llBits |= data >>> bitCount;
      llBitsAvail = 0;
      flushLLBits();
    }
    if (bitCount > 0) {
      llBitsAvail -= bitCount;
      llBits |= (data << llBitsAvail);
    }
  }

  public void flushRawBits() throws RfcIoException {
    if (rawBitsAvail < 8) {
      compressor.compressAndWrite((byte) rawBits);
    }
    rawBits = 0;
    rawBitsAvail = 8;
  }

  public void flushLLBits() throws RfcIoException {
    // A partly filled word still writes all eight bytes, with its unused low bits zero; an
    // untouched word writes nothing.
    if (llBitsAvail < 64) {
      compressor.compressAndWrite(RfcUtilities.longAsByteArray(llBits));
    }
    llBits = 0;
    llBitsAvail = 64;
  }

}
