package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcMetaData;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.ArrayList;

/**
 * reads table columns
 * 
 */
final class CbRfcDeserializerColumn {

  private final int sendCodepageType;
  private final CbRfcDecompressionReader decompressorReader;
  private final RfcIoOpenCntl act_cntl;
  private final CbRfcTypeReader typeReader;
  private final CbRfcDeserializerType typeDeserialize;
  private final CbRfcDeserializer deserializer;

  // deserialize state parameters
  private DefaultTable table;
  private CbRfcMetaData metaData;
  private int rowCount;
  private ArrayList<Integer> indices;
  private int index;
  private int actualIndex;
  private byte compMode;

  /**
   * creates column deserializer
   * 
   * @param sendCodepageType codepage type of the sender
   * @param decompressorReader reader for the decompressed data
   * @param act_cntl cntl record
   * @param typeReader reader for single values
   * @param typeDeserialize deserializer for single values
   * @param cbRfcDeserializer deserializer for nested tables
   */
  CbRfcDeserializerColumn(int sendCodepageType, CbRfcDecompressionReader decompressorReader, RfcIoOpenCntl act_cntl, CbRfcTypeReader typeReader, CbRfcDeserializerType typeDeserialize, CbRfcDeserializer cbRfcDeserializer) {
    this.sendCodepageType = sendCodepageType;
    this.decompressorReader = decompressorReader;
    this.act_cntl = act_cntl;
    this.typeReader = typeReader;
    this.typeDeserialize = typeDeserialize;
    this.deserializer = cbRfcDeserializer;
  }

  /**
   * fills view with column data
   * 
   * @param table table to read data into
   * @param metaData meta data of column
   * @param maxRows maximum number of rows to read data
   * @param indices indices for view
   * @param index column index
   * @param columnType column type
   * @param actualIndex actual table index
   * @param compMode compression mode
   * @throws RfcGetException
   */
  void deserializeColumn(DefaultTable table, CbRfcMetaData metaData, long maxRows, ArrayList<Integer> indices, int index, CbRfcType columnType, int actualIndex,
      byte compMode) throws RfcGetException {
    this.table = table;
    this.metaData = metaData;
    // All per-column state is kept in fields and replaced on each call, so one instance reads one
    // column at a time.
    this.rowCount = (int) maxRows;
    this.indices = indices;
    this.index = index;
    this.actualIndex = actualIndex;
    this.compMode = compMode;
    // compression modes are given as ASCII character codes
    switch (columnType) {
      case CBRFC_INT1:
        if (compMode == 78) {
          deserializeInt1ColumnWithoutCompression();
        } else {
          deserializeInt1Column();
        }
        break;
      case CBRFC_INT2:
        if (compMode == 78) {
          deserializeInt2ColumnWithoutCompression();
        } else {
          deserializeInt2Column();
        }
        break;
      case CBRFC_INT4:
        if (compMode == 78) {
          deserializeInt4ColumnWithoutCompression();
        } else {
          deserializeInt4Column();
        }
        break;
      case CBRFC_INT8:
      case CBRFC_UTCLONG:
        if (compMode == 78) {
          deserializeInt8ColumnWithoutCompression();
        } else {
          deserializeInt8Column();
        }
        break;
      case CBRFC_CHAR1:
      case CBRFC_CHAR2:
        deserializeCharColumn();
        break;
      case CBRFC_NUM1:
      case CBRFC_NUM2:
        // With mode 79 or 67 a NUM column is carried as characters, so the char reader is used for
        // it.
        if ((compMode == 79) || (compMode == 67)) {
          deserializeCharColumn();
        } else {
          deserializeNumColumn();
        }
        break;
      case CBRFC_DATE1:
      case CBRFC_DATE2:
        // Only mode 74 uses the date codec; any other mode sends dates as characters.
        if (compMode == 74) {
          deserializeDateColumn();
        } else {
          deserializeCharColumn();
        }
        break;
      case CBRFC_TIME1:
      case CBRFC_TIME2:
        // Only mode 72 uses the time codec; any other mode sends times as characters.
        if (compMode == 72) {
          deserializeTimeColumn();
        } else {
          deserializeCharColumn();
        }
        break;
      case CBRFC_BIN_FLOAT64:
        deserializeFloatColumn();
        break;
      case CBRFC_PBCD:
        deserializePackedColumn();
        break;
      case CBRFC_DEC_FLOAT64:
      case CBRFC_DEC_FLOAT128:
        deserializeDecFloatColumn();
        break;
      case CBRFC_RAW:
        deserializeRawColumn();
        break;
      case CBRFC_STRING:
        deserializeStringColumn();
        break;
      case CBRFC_XSTRING:
        deserializeXStringColumn();
        break;
      case CBRFC_TABLE:
        deserializeTableColumn();
        break;
      default:
        throw new CbRfcException("Wrong type at deserializeColumn: " + columnType);
    }
  }

  /**
   * skips a column
   * 
   * @param metaDataTmp meta data of column
   * @param maxRows maximum number of rows to skip
   * @param index column index
   * @param columnType column type
   * @param compMode compression mode
   * @throws RfcGetException
   */
  void skipColumn(CbRfcMetaData metaDataTmp, long maxRows, int index, CbRfcType columnType, byte compMode) throws RfcGetException {
    this.metaData = metaDataTmp;
    this.rowCount = (int) maxRows;
    this.index = index;
    this.compMode = compMode;
    switch (columnType) {
      case CBRFC_INT1:
        if (compMode == 78) {
          skipInt1ValuesNoComp((int) maxRows);
        } else {
          skipInt1Column();
        }
        break;
      case CBRFC_INT2:
        if (compMode == 78) {
          skipInt2ValuesNoComp((int) maxRows);
        } else {
          skipInt2Column();
        }
        break;
      case CBRFC_INT4:
        if (compMode == 78) {
          skipInt4ValuesNoComp((int) maxRows);
        } else {
          skipInt4Column();
        }
        break;
      case CBRFC_INT8:
      case CBRFC_UTCLONG:
        if (compMode == 78) {
          skipInt8ValuesNoComp((int) maxRows);
        } else {
          skipInt8Column();
        }
        break;
      case CBRFC_CHAR1:
      case CBRFC_CHAR2:
        skipCharColumn();
        break;
      case CBRFC_NUM1:
      case CBRFC_NUM2:
        if ((compMode == 79) || (compMode == 67)) {
          skipCharColumn();
        } else {
          skipNumColumn();
        }
        break;
      case CBRFC_DATE1:
      case CBRFC_DATE2:
      case CBRFC_TIME1:
      case CBRFC_TIME2:
        // Date and time types are chosen here by compression mode alone, so both codecs are
        // reachable for either type.
        if (compMode == 74) {
          skipDateColumn();
        } else if (compMode == 72) {
          skipTimeColumn();
        } else {
          skipCharColumn();
        }
        break;
      // Binary float and decimal float are both skipped as fixed-width bytes of the column length.
      case CBRFC_BIN_FLOAT64:
      case CBRFC_DEC_FLOAT64:
      case CBRFC_DEC_FLOAT128:
        skipDecFloatColumn();
        break;
      case CBRFC_PBCD:
        skipPackedColumn();
        break;
      case CBRFC_RAW:
        skipRawColumn();
        break;
      case CBRFC_STRING:
        skipStringColumn();
        break;
      case CBRFC_XSTRING:
        skipXStringColumn();
        break;
      case CBRFC_TABLE:
        skipTableColumn();
        // Skipping a nested table can reach this object again, so the column state is set back to
        // this column's values before returning.
        this.metaData = metaDataTmp;
        this.rowCount = (int) maxRows;
        this.index = index;
        this.compMode = compMode;
        break;
      default:
        throw new CbRfcException("Wrong type at skipTable: " + columnType);
    }
  }

  /**
   * read int1 values without compression
   * 
   * @throws RfcGetException
   */
  private void deserializeInt1ColumnWithoutCompression() throws RfcGetException {
    // Each column pass starts again at the first row and moves one row per value, so the values
    // arrive column by column in row order.
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      // The view indices select the nested record that holds this column; actualIndex is the field
      // inside that record.
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      actualRecord.encodeINT(decompressorReader.readUnsignedByte(), actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read int2 values without compression
   * 
   * @throws RfcGetException
   */
  private void deserializeInt2ColumnWithoutCompression() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      actualRecord.encodeINT(decompressorReader.readShort(), actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read int4 values without compression
   * 
   * @throws RfcGetException
   */
  private void deserializeInt4ColumnWithoutCompression() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      actualRecord.encodeINT(decompressorReader.readInt(), actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read int8 values without compression
   * 
   * @throws RfcGetException
   */
  private void deserializeInt8ColumnWithoutCompression() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      actualRecord.encodeLONG(decompressorReader.readLong(), actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read int1 values
   * 
   * @throws RfcGetException
   */
  private void deserializeInt1Column() throws RfcGetException {
    // The INT1 minimum is read as an unsigned byte, while the INT2 and INT4 minimums are read as
    // signed values.
    long minValue = decompressorReader.readUnsignedByte();
    deserializeInts(minValue);
  }

  /**
   * read int2 values
   * 
   * @throws RfcGetException
   */
  private void deserializeInt2Column() throws RfcGetException {
    long minValue = decompressorReader.readShort();
    deserializeInts(minValue);
  }

  /**
   * read int4 values
   * 
   * @throws RfcGetException
   */
  private void deserializeInt4Column() throws RfcGetException {
    long minValue = decompressorReader.readInt();
    deserializeInts(minValue);
  }

  /**
   * adds minValue to every value
   * 
   * @param minValue minimum value
   * @throws RfcGetException
   */
  private void deserializeInts(long minValue) throws RfcGetException {
    // A compressed integer column is laid out as the minimum value in the type's own width, one
    // unsigned byte giving the bit count, then one bit-packed offset per row. skipInts must
    // consume exactly the same bytes, or every later column is read out of step.
    short bitCount = decompressorReader.readUnsignedByte();
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      long ll = bitsReader.readLongLongBits(bitCount);
      // Each value is the packed offset plus the minimum, cut to int. For example, with minValue
      // 100 and bitCount 3, a stored offset of 5 gives 105.
      actualRecord.encodeINT((int) (ll + minValue), actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read int8 values
   * 
   * @throws RfcGetException
   */
  private void deserializeInt8Column() throws RfcGetException {
    long minValue = decompressorReader.readLong();
    short bitCount = decompressorReader.readUnsignedByte();
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      long ll = bitsReader.readLongLongBits(bitCount);
      // INT8 and UTCLONG keep the full long sum with no cast.
      actualRecord.encodeLONG(ll + minValue, actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * skip int1 values without compression
   * 
   * @param rowCount number of rows to skip
   * @throws RfcGetException
   */
  private void skipInt1ValuesNoComp(int rowCount) throws RfcGetException {
    // Uncompressed values have a fixed width, so skipping is a plain byte count, for example 10
    // rows of INT4 give 4 * 10 = 40 bytes.
    decompressorReader.skipBytes(1 * rowCount);
  }

  /**
   * skip int2 values without compression
   * 
   * @param rowCount number of rows to skip
   * @throws RfcGetException
   */
  private void skipInt2ValuesNoComp(int rowCount) throws RfcGetException {
    decompressorReader.skipBytes(2 * rowCount);
  }

  /**
   * skip int4 values without compression
   * 
   * @param rowCount number of rows to skip
   * @throws RfcGetException
   */
  private void skipInt4ValuesNoComp(int rowCount) throws RfcGetException {
    decompressorReader.skipBytes(4 * rowCount);
  }

  /**
   * skip int8 values without compression
   * 
   * @param rowCount number of rows to skip
   * @throws RfcGetException
   */
  private void skipInt8ValuesNoComp(int rowCount) throws RfcGetException {
    decompressorReader.skipBytes(8 * rowCount);
  }

  /**
   * skip int1 values
   * 
   * @throws RfcGetException
   */
  private void skipInt1Column() throws RfcGetException {
    // Skips the minimum value so that the bit count byte comes next, as in deserializeInts.
    decompressorReader.skipBytes(1); //minValue
    skipInts();
  }

  /**
   * skip int2 values
   * 
   * @throws RfcGetException
   */
  private void skipInt2Column() throws RfcGetException {
    decompressorReader.skipBytes(2); //minValue
    skipInts();
  }

  /**
   * skip int4 values
   * 
   * @throws RfcGetException
   */
  private void skipInt4Column() throws RfcGetException {
    decompressorReader.skipBytes(4); //minValue
    skipInts();
  }

  /**
   * skip int8 values
   * 
   * @throws RfcGetException
   */
  private void skipInt8Column() throws RfcGetException {
    decompressorReader.skipBytes(8); //minValue
    skipInts();
  }

  /**
   * skip ints values
   * 
   * @throws RfcGetException
   */
  private void skipInts() throws RfcGetException {
    short bitCount = decompressorReader.readUnsignedByte();
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    bitsReader.skipLongLongBits(bitCount, rowCount);
  }

  /**
   * read num values
   * 
   * @throws RfcGetException
   */
  private void deserializeNumColumn() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeNum(actualRec, actualIndex, metaData.getColumnLength(index), (short) compMode);
      setEdited(actualRec);
      table.nextRow();
    }
  }

  /**
   * skip num values
   * 
   * @throws RfcGetException
   */
  private void skipNumColumn() throws RfcGetException {
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      typeReader.skipNumByte(metaData.getColumnLength(index), (short) compMode);
    }
  }

  /**
   * read date values
   * 
   * @throws RfcGetException
   */
  private void deserializeDateColumn() throws RfcGetException {
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    // The whole column is decoded before any row is written, and the array is then indexed by row
    // up to rowCount, so it must hold at least rowCount entries.
    char[][] values = typeReader.readDate(bitsReader, rowCount);
    deserializeDateAndTimes(values);
  }

  /**
   * read time values
   * 
   * @throws RfcGetException
   */
  private void deserializeTimeColumn() throws RfcGetException {
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    char[][] values = typeReader.readTime(bitsReader, rowCount);
    deserializeDateAndTimes(values);
  }

  /**
   * sets date or time values to view
   * 
   * @param values date or times
   */
  private void deserializeDateAndTimes(char[][] values) {
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      actualRecord.encodeCHARS(values[i], actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * skip date column
   * 
   * @throws RfcGetException
   */
  private void skipDateColumn() throws RfcGetException {
    // The date and time skips consume the same bit stream as the readers, driven by rowCount.
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    typeReader.skipDate(bitsReader, rowCount);
  }

  /**
   * skip time column
   * 
   * @throws RfcGetException
   */
  private void skipTimeColumn() throws RfcGetException {
    CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
    typeReader.skipTime(bitsReader, rowCount);
  }

  /**
   * read char values
   * 
   * @throws RfcGetException
   */
  private void deserializeCharColumn() throws RfcGetException {
    table.firstRow();
    // This loop runs over the row count from the column metadata, not over maxRows.
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      // Passes both the transmitted column length and the record's field length for the sender's
      // codepage.
      typeDeserialize.deserializeChars(actualRecord, actualIndex, metaData.getColumnLength(index), actualRecord.getMetaData().getLengths()[sendCodepageType][actualIndex],
          (short) compMode);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read float values
   * 
   * @throws RfcGetException
   */
  private void deserializeFloatColumn() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeFloat(actualRecord, actualIndex, metaData.getColumnLength(index));
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read packed values
   * 
   * @throws RfcGetException
   */
  private void deserializePackedColumn() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeBCD(actualRecord, actualIndex, metaData.getColumnLength(index), (short) compMode);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read decfloat values
   * 
   * @throws RfcGetException
   */
  private void deserializeDecFloatColumn() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeDecNumber(actualRecord, actualIndex, metaData.getColumnLength(index));
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read raw values
   * 
   * @throws RfcGetException
   */
  private void deserializeRawColumn() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeRAW(actualRecord, actualIndex, metaData.getColumnLength(index), (short) compMode);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read string values
   * 
   * @throws RfcGetException
   */
  private void deserializeStringColumn() throws RfcGetException {
    table.firstRow();
    // String, xstring and nested table columns loop over maxRows, while the char, num, float,
    // packed, decfloat and raw loops use the metadata row count.
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeString(actualRecord, actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read xstring values
   * 
   * @throws RfcGetException
   */
  private void deserializeXStringColumn() throws RfcGetException {
    table.firstRow();
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      typeDeserialize.deserializeXString(actualRecord, actualIndex);
      setEdited(actualRecord);
      table.nextRow();
    }
  }

  /**
   * read table values
   * 
   * @throws RfcGetException
   */
  private void deserializeTableColumn() throws RfcGetException {
    table.firstRow();
    CbRfcMetaData subMeta = new CbRfcMetaData(decompressorReader, typeReader, act_cntl.trace, act_cntl.pcs > 1);
    for (int i = 0; i < rowCount; ++i) {
      AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
      // The row is marked edited before its nested table is decoded and filled.
      setEdited(actualRecord);
      DefaultTable subTable = actualRecord.decodeTABLE(actualIndex);
      if (i == 0) {
        // Only the first nested table reads the full metadata; every later row reads only the
        // column metadata into the same subMeta, so the nested tables share one layout.
        subMeta.readMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
      } else {
        subMeta.readColumnMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
      }
      // Save the per-column state before the nested read, so that after it returns the outer loop
      // goes on with its own row count, table, view indices and column index. Without the restore
      // the next outer row would use the nested table's values.
      int prevRowCount =rowCount;
      DefaultTable prevTable =table;
      ArrayList<Integer> prevIndices = indices;
      int prevActualIndex = actualIndex;
      
      deserializer.deserializeTable(subTable, subMeta);
      
      rowCount =prevRowCount;
      table = prevTable;
      indices = prevIndices;
      actualIndex = prevActualIndex;
      
      table.nextRow();
    }
  }

  /**
   * skip char values
   * 
   * @throws RfcGetException
   */
  private void skipCharColumn() throws RfcGetException {
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      typeReader.skipChars(metaData.getColumnLength(index), (short) compMode);
    }
  }

  /**
   * skip float and decfloat values
   * 
   * @throws RfcGetException
   */
  private void skipDecFloatColumn() throws RfcGetException {
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      decompressorReader.skipBytes(metaData.getColumnLength(index));
    }
  }

  /**
   * skip packed values
   * 
   * @throws RfcGetException
   */
  private void skipPackedColumn() throws RfcGetException {
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      typeReader.skipPacked((short) compMode);
    }
  }

  /**
   * skip raw values
   * 
   * @throws RfcGetException
   */
  private void skipRawColumn() throws RfcGetException {
    for (int i = 0; i < metaData.getRowCount(); ++i) {
      typeReader.skipRAW((short) compMode);
    }
  }

  /**
   * skip string values
   * 
   * @throws RfcGetException
   */
  private void skipStringColumn() throws RfcGetException {
    for (int i = 0; i < rowCount; ++i) {
      typeReader.skipString();
    }
  }

  /**
   * skip xstring values
   * 
   * @throws RfcGetException
   */
  private void skipXStringColumn() throws RfcGetException {
    for (int i = 0; i < rowCount; ++i) {
      typeReader.skipXString();
    }
  }

  /**
   * skip table values
   * 
   * @throws RfcGetException
   */
  private void skipTableColumn() throws RfcGetException {
    CbRfcMetaData subMeta = new CbRfcMetaData(decompressorReader, typeReader, act_cntl.trace, act_cntl.pcs > 1);
    for (int i = 0; i < rowCount; ++i) {
      if (i == 0) {
        subMeta.readMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
      } else {
        subMeta.readColumnMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
      }
      // Only the row count is kept across the nested skip; the loop bound depends on it.
      int prevRowCount =rowCount;
      deserializer.skipTable(subMeta, 0);
      rowCount =prevRowCount;
    }
  }

  /**
   * sets rows state
   * 
   * @param record row
   */
  private void setEdited(AbstractRecord record) {
    record.setInitialized(actualIndex);
    table.setModifiedWithoutOpcode();
    table.changeSameValueFlag(actualIndex, false);
  }

}
