/*
 * Decodes single, uncompressed field values from the shared stream. Each method reads one value
 * through CbRfcTypeReader and encodes it into the given record field. The date and time methods
 * choose the encoding from the mode: 'O', 'C' and 'N' mean a character form, and any other mode
 * means a numeric-byte date or a bit-packed time. Each skip method consumes the same bytes as its
 * deserialize counterpart without writing anything.
 */
package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Deserializes single type with no compression
 */
public final class CbRfcDeserializerType {

  private final CbRfcDecompressionReader decompressorReader;
  private final CbRfcTypeReader typeReader;

  CbRfcDeserializerType(CbRfcDecompressionReader decompressorReader,
                        CbRfcTypeReader typeReader) {

    this.decompressorReader = decompressorReader;
    this.typeReader = typeReader;
  }


  void deserializeString(AbstractRecord record, int fieldIndex)
      throws RfcGetException {

    record.encodeSTRING(typeReader.readString(), fieldIndex);
  }


  /**
   * Passes both lengths to readChars: the length from the stream metadata and the length of the
   * record's field.
   */
  void deserializeChars(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData,
                        int lengthFromRecordMD, short compMode) throws RfcGetException {

    record.encodeCHAR(typeReader.readChars(lengthFromReadMetaData, lengthFromRecordMD,
        compMode), fieldIndex);
  }

  /**
   * Modes 'O', 'C' and 'N' read the date as characters. Any other mode reads it as NUM bytes, and
   * the assertion expects that mode to be 'M' or 'G' when assertions are enabled.
   */
  void deserializeDate(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData,
                       int lengthFromRecordMD, short compMode) throws RfcGetException {

    switch (compMode) {
      case 'O':
      case 'C':
      case 'N':
        deserializeChars(record, fieldIndex, lengthFromReadMetaData, lengthFromRecordMD, compMode);
        break;

      default:
        assert (compMode == 'M') || (compMode == 'G');
        deserializeNum(record, fieldIndex, lengthFromReadMetaData, compMode); // date carry a num byte representation
    }
  }

  /**
   * Mirrors deserializeDate's choice of mode, so the number of bytes skipped matches what would
   * have been read.
   */
  void skipDate(int lengthFromMetaData, short compMode)
          throws RfcGetException {

    switch (compMode) {
      case 'O':
      case 'C':
      case 'N':
        typeReader.skipChars(lengthFromMetaData, compMode);
        break;

      default:
        assert (compMode == 'M') || (compMode == 'G');
        typeReader.skipNumByte(lengthFromMetaData, compMode);
    }
  }

  /**
   * For any mode other than 'O', 'C' or 'N', a fresh bits reader decodes a single bit-packed time.
   * readTime is asked for one value, and element 0 of its result is written.
   */
  void deserializeTime(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData,
                              int lengthFromRecordMD, short compMode) throws RfcGetException {

    switch (compMode) {
      case 'O':
      case 'C':
      case 'N':
        deserializeChars(record, fieldIndex, lengthFromReadMetaData, lengthFromRecordMD, compMode);
        break;

      default: {
        final CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
        char[] value = typeReader.readTime(bitsReader, 1)[0];
        record.encodeCHARS(value, fieldIndex);
      }
    }
  }

  /**
   * Mirrors deserializeTime: a character skip for 'O', 'C' and 'N', otherwise one bit-packed time
   * skipped with a new bits reader.
   */
  void skipTime(int lengthFromMetaData, short compMode) throws RfcGetException {
    switch (compMode) {
      case 'O':
      case 'C':
      case 'N':
        typeReader.skipChars(lengthFromMetaData, compMode);
        break;

      default:
        final CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
        typeReader.skipTime(bitsReader, 1);
    }
  }



  void deserializeNum(AbstractRecord record, int fieldIndex, int lengthFromMetaData, short compMode)
      throws RfcGetException {

    char[] value = typeReader.readNum(lengthFromMetaData, compMode);
    // The whole char array returned by readNum is encoded, from offset 0 to its length.
    record.encodeNUM(value, 0, value.length, fieldIndex);
  }

  void deserializeFloat(AbstractRecord record, int fieldIndex, int lengthFromMetaData)
      throws RfcGetException {

    record.encodeCHARS(typeReader.readFloat(lengthFromMetaData), fieldIndex);
  }

  void deserializeBCD(AbstractRecord record, int fieldIndex, int lengthFromMetaData, short compMode)
      throws RfcGetException {

    // The packed bytes are written unchanged with encodeBYTE. This differs from the
    // compressed-column path, which converts them to chars first.
    record.encodeBYTE(typeReader.readPacked(lengthFromMetaData, compMode), fieldIndex);
  }

  void deserializeRAW(AbstractRecord record, int fieldIndex, int lengthFromMetaData, short compMode)
      throws RfcGetException {

    record.encodeBYTE(typeReader.readRAW(lengthFromMetaData, compMode), fieldIndex);
  }

  void deserializeXString(AbstractRecord record, int fieldIndex) throws RfcGetException {

    record.encodeXSTRING(typeReader.readXString(), fieldIndex);
  }

  void deserializeDecNumber(AbstractRecord record, int fieldIndex, int lengthFromMetaData)
      throws RfcGetException {

    record.encodeCHARS(typeReader.readDecNumber(lengthFromMetaData), fieldIndex);
  }

}
