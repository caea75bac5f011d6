/*
 * Reads unsigned values of up to 8 or up to 64 bits from a decompression reader, most significant
 * bit first, keeping the unread low bits of the current byte or long between calls. The byte path
 * and the long path keep separate leftover bits but draw on the same reader. The skip methods
 * advance that reader by whole bytes or whole 8-byte units.
 */
package com.sap.conn.rfc.engine.ngrfc.receiveStream;

import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;

public final class BitsReader {

  /**
   * Entry n keeps the low n bits. Indexes 0 to 7 suffice because at most 7 bits remain after any
   * read.
   */
  private static final byte[] rawMasks = {0x00, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F};

  /**
   * Entry n is 2^n - 1. After a read at most 63 bits remain, so index 64 is never needed.
   */
  private static final long[] llMasks = {
    0L, 1L, 3L, 7L, 15L, 31L, 63L, 127L, 255L, 511L, 1023L, 2047L, 4095L, 8191L,
    16383L, 32767L, 65535L, 131071L, 262143L, 524287L, 1048575L, 2097151L, 4194303L, 8388607L, 16777215L,
    33554431L, 67108863L, 134217727L, 268435455L, 536870911L, 1073741823L, 2147483647L, 4294967295L,
    8589934591L, 17179869183L, 34359738367L, 68719476735L, 137438953471L, 274877906943L, 549755813887L,
    1099511627775L, 2199023255551L, 4398046511103L, 8796093022207L, 17592186044415L, 35184372088831L,
    70368744177663L, 140737488355327L, 281474976710655L, 562949953421311L, 1125899906842623L, 2251799813685247L,
    4503599627370495L, 9007199254740991L, 18014398509481983L, 36028797018963967L, 72057594037927935L,
    144115188075855871L, 288230376151711743L, 576460752303423487L, 1152921504606846975L, 2305843009213693951L,
    4611686018427387903L, Long.MAX_VALUE
  };

  private final NgRfcDecompressionReader decompressorReader;
  private short rawBits;
  private long llBits;
  private int rawBitsAvail;
  private int llBitsAvail;

  public BitsReader(NgRfcDecompressionReader decompressorReader) {
    this.decompressorReader = decompressorReader;
    this.rawBits = 0;
    this.llBits = 0;
    this.rawBitsAvail = 0;
    this.llBitsAvail = 0;
  }

  /**
   * Example: from byte 0xB2 (10110010), reading 3 bits returns 101 = 5 and leaves 10010 with 5
   * bits available. A following 7-bit read shifts those 5 bits left by 2 and ORs in the top 2 bits
   * of the next byte, which leaves 6 bits.
   */
  public short readRawBits(short bitCount) {
    if (bitCount == 0) return 0;
    if (bitCount > 8) {
      throw new CbRfcException(
          "Received value for bitCount is invalid. More than 8 bits in Byte.");
    }
    if (rawBitsAvail == 0) {
      rawBits = decompressorReader.readUnsignedByte();
      rawBitsAvail = 8;
    }
    short rawVal = 0;
    if (rawBitsAvail < bitCount) {
      rawVal = (short) (rawBits << (bitCount - rawBitsAvail));
      rawBits = decompressorReader.readUnsignedByte();
      rawBitsAvail = 8 - (bitCount - rawBitsAvail);
      rawVal |= rawBits >>> rawBitsAvail;
    } else {
      rawVal = (short) (rawBits >>> (rawBitsAvail - bitCount));
      rawBitsAvail -= bitCount;
    }
    // Clears the bits just returned, so that a later left shift does not carry stale high bits
    // into its result.
    rawBits &= rawMasks[rawBitsAvail];
    return rawVal;
  }

  public void skipRawBits(short bitCount, int rowCount) {
    if (bitCount == 0) return;
    // Rounds the total number of bits up to whole bytes: 3 bits over 5 rows is 15 bits, so 2 bytes
    // are skipped. Bits already held by readRawBits stay as they are.
    int bytesToSkip = (bitCount * rowCount) / 8;
    if (((bitCount * rowCount) % 8) > 0) {
      bytesToSkip++;
    }
    decompressorReader.skipBytes(bytesToSkip);
  }

  /**
   * Same scheme as readRawBits with a 64-bit buffer. A 64-bit read from a full buffer shifts by
   * zero and returns the whole long.
   */
  public long readLongLongBits(short bitCount) {
    if (bitCount == 0) return 0;
    if (bitCount > 64) {
      throw new CbRfcException(
          "Received value for bitCount is invalid. More than 64 bits in Long.");
    }
    if (llBitsAvail == 0) {
      llBits = decompressorReader.readLong();
      llBitsAvail = 64;
    }
    long ll = 0;
    if (llBitsAvail < bitCount) {
      ll = llBits << (bitCount - llBitsAvail);
      llBits = decompressorReader.readLong();
      llBitsAvail = 64 - (bitCount - llBitsAvail);
      ll |= llBits >>> llBitsAvail;
    } else {
      ll = llBits >>> (llBitsAvail - bitCount);
      llBitsAvail -= bitCount;
    }
    llBits &= llMasks[llBitsAvail];
    return ll;
  }

  public void skipLongLongBits(short bitCount, int rowCount) {
    if (bitCount == 0) return;
    // Rounds up to whole longs: 15 bits become one unit, so 8 bytes are skipped.
    int eightBytesToSkip = (bitCount * rowCount) / 64;
    if (((bitCount * rowCount) % 64) > 0) {
      eightBytesToSkip++;
    }
    decompressorReader.skipBytes(eightBytesToSkip * 8);
  }
}
