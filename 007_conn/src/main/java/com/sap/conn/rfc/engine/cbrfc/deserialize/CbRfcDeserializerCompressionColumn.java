/*
 * Decodes one dictionary-compressed column of a table from the decompression stream, or skips over
 * its bytes. The column starts with a value-count byte and a mode byte. Then come that many
 * distinct values, read in a type-specific way, and then one bit-packed dictionary position for
 * each row. deserializeColumnWithValueCompression stores the column's metadata in instance fields
 * and picks a type helper. Each helper fills a values array, walks the table from firstRow through
 * rowCount rows, and writes values[pos] into each row's nested field record through setEdited.
 * skipColumnWithValueCompression reads the same layout without touching any table.
 */
package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcMetaData;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.ArrayList;

/**
 * Deserializes column which is value compressed (this includes also char types)
 */
final class CbRfcDeserializerCompressionColumn {

  /**
   * Both readers share one underlying byte stream, so every read and skip moves the same position
   * that later columns depend on.
   */
  private final CbRfcDecompressionReader decompressorReader;
  private final CbRfcTypeReader typeReader;
  /**
   * These fields hold per-call state. deserializeColumnWithValueCompression sets every one of
   * them, while skipColumnWithValueCompression sets only the type, length, row count, value count
   * and mode. The private helpers must therefore run only after one of those entry methods has
   * filled them.
   */
  private DefaultTable table;

  private CbRfcType columnType;
  private int lengthFromReadMetaData;
  private int lengthFromRecordMD;
  private int rowCount;
  /**
   * This is the field position used for every encode call. It is the actualIndex argument, not the
   * metadata column index used to look up type and length.
   */
  private int index;
  /**
   * Holds the number of dictionary entries. It comes from an unsigned byte, so it ranges from 0 to
   * 255, and it sizes both the values array and the width of each row's position.
   */
  private short valueCount;
  /**
   * Holds the mode byte read from the stream. Helpers compare it with characters such as 'N', 'J',
   * 'H', 'O' and 'C', or pass it on to the type reader as a short.
   */
  private byte compMode;

  /**
   * Holds the path that table.getNestedFieldRecord follows to reach the record holding this
   * column's field.
   */
  private ArrayList<Integer> indices;

  CbRfcDeserializerCompressionColumn(CbRfcDecompressionReader decompressorReader, CbRfcTypeReader typeReader) {
    this.decompressorReader = decompressorReader;
    this.typeReader = typeReader;
  }

  /**
   * Metadata lookups and the same-value flag use index, while record encoding uses actualIndex. A
   * caller that mixes the two up reads the wrong column's type or writes into the wrong field.
   */
  void deserializeColumnWithValueCompression(DefaultTable table,
                                             int index,
                                             CbRfcMetaData metaData,
                                             int lengthFromRecordMD,
                                             int actualIndex,
                                             ArrayList<Integer> indices)
      throws RfcGetException {

    this.table = table;
    rowCount = (int) metaData.getRowCount();
    columnType = metaData.getColumnType(index);
    lengthFromReadMetaData = (int) metaData.getColumnLength(index);
    this.lengthFromRecordMD = lengthFromRecordMD;
    this.index = actualIndex;
    this.indices = indices;
    // The value count must be read before the mode byte, because that is their order in the
    // stream; the skip path reads them in the same order.
    valueCount = decompressorReader.readUnsignedByte();

    // When the dictionary has exactly one entry, every row holds the same value, and the table
    // records that for this column. Any other count, including zero, clears the flag.
    if (valueCount == 1) {
      table.changeSameValueFlag(index, true);

    } else {
      table.changeSameValueFlag(index, false);
    }

    compMode = decompressorReader.readByte();

    switch (columnType) {

      case CBRFC_INT1:
        // This check runs only when JVM assertions are enabled. Otherwise a column with mode 'N'
        // is decoded as a min-plus-delta integer anyway.
        assert compMode != 'N';
        deserializeInt1Values();
        break;

      case CBRFC_INT2:
        assert compMode != 'N';
        deserializeInt2Values();
        break;

      case CBRFC_INT4:
        assert compMode != 'N';
        deserializeInt4Values();
        break;

      case CBRFC_UTCLONG:
      case CBRFC_INT8:
        assert compMode != 'N';
        deserializeInt8Values();
        break;

      case CBRFC_CHAR1:
      case CBRFC_CHAR2:
        deserializeCharValues();
        break;

      case CBRFC_NUM1:
      case CBRFC_NUM2:
        deserializeNumValues();
        break;

      case CBRFC_DATE1:
      case CBRFC_DATE2:
        // Mode 'J' stores dates bit-packed through typeReader.readDate. Every other mode stores
        // them as character values.
        if (compMode == 'J') {
          deserializeDateValues();

        } else {
          deserializeCharValues(); // Dates carry a char representation
        }

        break;

      case CBRFC_TIME1:
      case CBRFC_TIME2:
        if (compMode == 'H') {
          deserializeTimeValues();

        } else {
          deserializeCharValues(); // Times carry a char representation
        }

        break;

      case CBRFC_BIN_FLOAT64:
        deserializeFloatValues();
        break;

      case CBRFC_PBCD:
        deserializePackedValues();
        break;

      case CBRFC_RAW:
        deserializeBinaryValues();
        break;

      case CBRFC_DEC_FLOAT64:
      case CBRFC_DEC_FLOAT128:
        deserializeDecFloatValues();
        break;

      case CBRFC_STRING:
        deserializeStringValues();
        break;

      case CBRFC_XSTRING:
        deserializeXStringValues();
        break;

      default:
        // By the time this throws, the two header bytes have already been consumed, so the stream
        // position is no longer at the column start.
        throw new CbRfcException("Wrong type at deserializeColumnWithValueCompression");
    }
  }

  /**
   * Consumes exactly the bytes that deserializeColumnWithValueCompression would read for the same
   * column. Each branch must stay in step with its deserialize counterpart, or every later column
   * is read from the wrong offset.
   */
  void skipColumnWithValueCompression(CbRfcMetaData metaData,
                                      int index)
      throws RfcGetException {

    columnType = metaData.getColumnType(index);
    lengthFromReadMetaData = (int) metaData.getColumnLength(index);
    rowCount = (int) metaData.getRowCount();
    valueCount = decompressorReader.readUnsignedByte();
    compMode = decompressorReader.readByte();

    switch (columnType) {

      case CBRFC_INT1:
        assert compMode != 'N';
        // Skips the minimum value, whose width matches the integer type: 1, 2, 4 or 8 bytes.
        // skipIntBits then skips the delta-width byte and the deltas.
        decompressorReader.skipBytes(1);
        skipIntBits();
        break;

      case CBRFC_INT2:
        assert compMode != 'N';
        decompressorReader.skipBytes(2);
        skipIntBits();
        break;

      case CBRFC_INT4:
        assert compMode != 'N';
        decompressorReader.skipBytes(4);
        skipIntBits();
        break;

      case CBRFC_INT8:
      case CBRFC_UTCLONG:
        assert compMode != 'N';
        decompressorReader.skipBytes(8);
        skipIntBits();
        break;

      case CBRFC_CHAR1:
      case CBRFC_CHAR2:
        for (int i = 0; i < valueCount; ++i) {
          typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
        }

        break;

      case CBRFC_NUM1:
      case CBRFC_NUM2:
        // Uses the same mode test as deserializeNumValues, so character-encoded and byte-encoded
        // NUM dictionaries are skipped by their own widths.
        if ((compMode == 'O') || (compMode == 'C')) { // case is represented in a char stream

          for (int i = 0; i < valueCount; ++i) {
            typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
          }

        } else {
          for (int i = 0; i < valueCount; ++i) {
            typeReader.skipNumByte(lengthFromReadMetaData, (short) compMode);
          }
        }

        break;

      case CBRFC_DATE1:
      case CBRFC_DATE2:
        if (compMode == 'J') {
          skipDateValues();

        } else {
          for (int i = 0; i < valueCount; ++i) {
            typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
          }
        }

        break;

      case CBRFC_TIME1:
      case CBRFC_TIME2:
        if (compMode == 'H') {
          skipTimeValues();

        } else {
          for (int i = 0; i < valueCount; ++i) {
            typeReader.skipChars(lengthFromReadMetaData, (short) compMode);
          }
        }

        break;

      case CBRFC_BIN_FLOAT64:
      // Each float and decimal-float dictionary entry has a fixed width of lengthFromReadMetaData
      // bytes. skipFloatAndDecFloatValues can therefore jump over them without decoding.
      case CBRFC_DEC_FLOAT64:
      case CBRFC_DEC_FLOAT128:
        skipFloatAndDecFloatValues();
        break;

      case CBRFC_PBCD:
        skipPackedValues();
        break;

      case CBRFC_RAW:
        skipBinaryValues();
        break;

      case CBRFC_STRING:
        skipStringValues();
        break;

      case CBRFC_XSTRING:
        skipXStringValues();
        break;

      default:
        throw new CbRfcException("Wrong type at skipColumnWithValueCompression: " + columnType);
    }

    // After the dictionary comes one position per row, each getBitCountFromValues(valueCount) bits
    // wide. For example, 300 rows are skipped as 300 such fields.
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);

    short bitCount = (short) CbRfcUtil.getBitCountFromValues(valueCount);
    bitsReader.skipRawBits(bitCount, rowCount);
  }

  private void deserializeInt1Values()
          throws RfcGetException {

    // INT1 takes its minimum as an unsigned byte, so it lies between 0 and 255.
    int minValue = decompressorReader.readUnsignedByte();
    deserializeInts(minValue);
  }

  private void deserializeInt2Values()
          throws RfcGetException {

    // INT2 takes its minimum from readShort, and INT4 takes it from readInt; both are widened to
    // int before the deltas are added.
    int minValue = decompressorReader.readShort();
    deserializeInts(minValue);
  }

  private void deserializeInt4Values()
          throws RfcGetException {

    int minValue = decompressorReader.readInt();
    deserializeInts(minValue);
  }

  /**
   * Rebuilds each dictionary entry as minValue plus an unsigned delta of bitCount bits. For
   * example, with minValue 100, bitCount 3 and deltas 0, 5 and 7, the entries are 100, 105 and
   * 107.
   */
  private void deserializeInts(int minValue)
          throws RfcGetException {

    long[] values = new long[valueCount];
    short bitCount = decompressorReader.readUnsignedByte();
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);

    for (int i = 0; i < valueCount; ++i) {
      long readData = bitsReader.readLongLongBits(bitCount);
      values[i] = minValue + readData;
    }

    // bitCount is reused as the width of each row position. The same bitsReader continues here, so
    // the positions are read straight after the deltas.
    bitCount = (short) CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits(bitCount);
      // The long entry is narrowed to int before encoding, so only its low 32 bits are written.
      actualRec.encodeINT((int) values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  /**
   * Uses the same min-plus-delta scheme as deserializeInts, but with a full 8-byte minimum and
   * encodeLONG. It serves both INT8 and UTCLONG columns.
   */
  private void deserializeInt8Values()
          throws RfcGetException {

    long minValue = decompressorReader.readLong();

    long[] values = new long[valueCount];
    short bitCount = decompressorReader.readUnsignedByte();
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);

    for (int i = 0; i < valueCount; ++i) {
      long readData = bitsReader.readLongLongBits(bitCount);
      values[i] = minValue + readData;
    }

    bitCount = (short) CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits(bitCount);
      actualRec.encodeLONG(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  /**
   * The caller has already skipped the minimum. This reads the delta width and then skips
   * valueCount deltas of that many bits each.
   */
  private void skipIntBits()
          throws RfcGetException {

    short bitCount = decompressorReader.readUnsignedByte();
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);

    bitsReader.skipLongLongBits(bitCount, valueCount);
  }

  private void deserializeDateValues()
          throws RfcGetException {

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    // typeReader.readDate decodes valueCount dates from the bit stream. The same bitsReader then
    // goes to deserializeBits, so the row positions follow directly in that stream.
    char[][] values = typeReader.readDate(bitsReader, valueCount);
    deserializeBits(bitsReader, values);
  }

  private void deserializeTimeValues()
          throws RfcGetException {

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    char[][] values = typeReader.readTime(bitsReader, valueCount);
    deserializeBits(bitsReader, values);
  }

  /**
   * Shared by the date and time helpers. It expects the bitsReader that has just read the
   * dictionary, and it writes each row's selected char array with encodeCHARS.
   */
  private void deserializeBits(CbRfcBitsReader bitsReader, char[][] values)
          throws RfcGetException {

    short bitCount = (short) CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      // Here the row position is read before the record is fetched. That order does not affect the
      // stream, since fetching a record reads nothing from it.
      short pos = bitsReader.readRawBits(bitCount);
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      actualRecord.encodeCHARS(values[pos], index);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  private void skipDateValues()
          throws RfcGetException {

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    typeReader.skipDate(bitsReader, valueCount);
  }

  private void skipTimeValues()
          throws RfcGetException {

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    typeReader.skipTime(bitsReader, valueCount);
  }

  private void deserializeCharValues()
      throws RfcGetException {

    // Every CHAR dictionary entry is read by typeReader.readChars, which receives both the stream
    // length and the record field length. Modes 'O' and 'C' in deserializeNumValues take this same
    // path.
    String[] values = new String[valueCount];
    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readChars(lengthFromReadMetaData, lengthFromRecordMD, (short) compMode);
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      actualRec.encodeCHAR(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void deserializeNumValues()
          throws RfcGetException {

    // Entries are kept as Object because their type depends on the mode. Modes 'O' and 'C' yield a
    // String from readChars, and every other mode yields a char[] from readNum.
    Object[] values = new Object[(int) valueCount];
    for (int i = 0; i < valueCount; ++i) {

      if ((compMode == 'O') || (compMode == 'C')) { // case is represented in a char stream

        values[i] = typeReader.readChars(lengthFromReadMetaData, lengthFromRecordMD, (short) compMode);

      } else {
        values[i] = typeReader.readNum(lengthFromReadMetaData, (short) compMode);
      }
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);

      // The runtime type chosen when the entry was read decides which encodeNUM overload runs. A
      // char[] entry is encoded over its full length.
      if (values[pos] instanceof String) { // represented as String
        actualRec.encodeNUM((String) values[pos], index);

      } else {
        actualRec.encodeNUM((char[]) values[pos], 0, ((char[]) values[pos]).length, index);
      }

      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void deserializeFloatValues()
      throws RfcGetException {

    // Float entries come back from readFloat as char arrays and are written with encodeCHARS
    // rather than through a numeric encode method.
    char[][] values = new char[valueCount][];
    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readFloat(lengthFromReadMetaData);
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);

    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      actualRec.encodeCHARS(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void skipFloatAndDecFloatValues()
          throws RfcGetException {

    // For example, with lengthFromReadMetaData 8 and a valueCount of 3, this skips 24 bytes.
    for (int i = 0; i < valueCount; ++i) {
      decompressorReader.skipBytes(lengthFromReadMetaData);
    }
  }

  private void deserializePackedValues()
      throws RfcGetException {

    // Packed entries are read as bytes. Each row's entry is then converted into a char array of
    // the same length before encoding, so every row gets its own char array.
    byte[][] values = new byte[valueCount][];

    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readPacked(lengthFromReadMetaData, (short) compMode);
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      int lengthFromMetaData = values[pos].length;
      char[] charValues = new char[(int) lengthFromMetaData];
      // The char array has one slot per byte. Converter.convertBytesToChars fills it from the
      // selected entry, with false as its last argument.
      Converter.convertBytesToChars(values[pos], charValues, false);
      actualRec.encodeCHARS(charValues, 0, (int) lengthFromMetaData, index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void skipPackedValues()
      throws RfcGetException {

    // typeReader.skipPacked receives only the mode, not the column length, so it must work out
    // each entry's size from the stream itself.
    for (int i = 0; i < valueCount; ++i) {

      typeReader.skipPacked((short) compMode);
    }
  }

  private void deserializeBinaryValues()
          throws RfcGetException {

    // RAW entries are read as byte arrays and encoded with encodeBYTE, so rows that select the
    // same position are handed the same array instance.
    byte[][] values = new byte[valueCount][];

    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readRAW(lengthFromReadMetaData, (short) compMode);
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      actualRec.encodeBYTE(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void skipBinaryValues()
          throws RfcGetException {

    for (int i = 0; i < valueCount; ++i) {

      typeReader.skipRAW((short) compMode);
    }
  }

  private void deserializeDecFloatValues()
          throws RfcGetException {

    // Decimal-float entries come from readDecNumber using the column length, and are stored as
    // char arrays written with encodeCHARS.
    char[][] values = new char[valueCount][];
    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readDecNumber(lengthFromReadMetaData);
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      actualRec.encodeCHARS(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void deserializeStringValues()
      throws RfcGetException {

    // STRING entries have no fixed length from metadata; readString and skipString take each
    // entry's size from the stream.
    String[] values = new String[valueCount];

    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readString();
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      actualRec.encodeSTRING(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void skipStringValues()
      throws RfcGetException {

    for (int i = 0; i < valueCount; ++i) {

      typeReader.skipString();
    }
  }

  private void deserializeXStringValues()
          throws RfcGetException {

    // XSTRING entries are byte arrays whose size readXString takes from the stream, and they are
    // written with encodeXSTRING.
    byte[][] values = new byte[valueCount][];

    for (int i = 0; i < valueCount; ++i) {

      values[i] = typeReader.readXString();
    }

    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    byte bitCount = CbRfcUtil.getBitCountFromValues(valueCount);
    table.firstRow();

    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      short pos = bitsReader.readRawBits((short) bitCount);
      actualRec.encodeXSTRING(values[pos], index);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  private void skipXStringValues()
          throws RfcGetException {

    for (int i = 0; i < valueCount; ++i) {

      typeReader.skipXString();
    }
  }

  /**
   * Every row helper calls this after encoding. It marks the field as initialized on the record
   * and marks the table as modified without an operation code.
   */
  private void setEdited(AbstractRecord record) {

    record.setInitialized(index);
    table.setModifiedWithoutOpcode();
  }
}
