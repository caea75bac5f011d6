/*
 * Parses the header that precedes each table or structure entry in the decompressed stream. It
 * reads the entry kind, an optional delta ID, the per-column type and length descriptors and, for
 * tables, the row count. The column array is reused across entries and only grows, while resize
 * and reset clear the per-entry values. When the stream marks metadata as already sent,
 * readColumnMetaData keeps the previous column layout, so the order in which entries are read
 * matters.
 */
package com.sap.conn.rfc.engine.ngrfc.receiveStream;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;
import com.sap.conn.rfc.engine.ngrfc.deserialize.TableDeltaStates;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcType;

public final class NgRfcMetaData {

  private final NgRfcDecompressionReader decompressorReader;
  private final boolean trace;
  private final boolean partnerIsUnicode;
  private NgRfcColumnMetaData[] columnsData;
  private int pos;

  /**
   * Left unchanged when a header sets neither table nor structure, so it can carry over from an
   * earlier entry.
   */
  private NgRfcType type;
  private int deltaID;
  private long rowCount;

  public NgRfcMetaData(
      NgRfcDecompressionReader decompressorReader, boolean trace, boolean partnerIsUnicode) {
    this.decompressorReader = decompressorReader;
    this.trace = trace;
    this.partnerIsUnicode = partnerIsUnicode;
  }

  private final class NgRfcColumnMetaData {
    private final int length;
    private final NgRfcType type;

    private NgRfcColumnMetaData(int length, NgRfcType type) {
      this.length = length;
      this.type = type;
    }

    @Override
    public String toString() {
      return "Type: " + type + " Length: " + length;
    }
  }

  /**
   * A mode byte of 'I' means the entry has no metadata: the column count, delta ID and row count
   * are cleared, but the array and type are kept.
   */
  public void readMetaData(boolean useDelta, TableDeltaStates state) {
    byte compMode = decompressorReader.readByte();
    // abort if no MetaData
    if (compMode == 'I') {
      resize(0);
      if (trace) Trc.ab_rfctrc("MetaData: read comp mode is initial" + JCoRuntime.CRLF);
      return;
    }

    if (trace) Trc.ab_rfctrc("MetaData: read comp mode " + compMode + JCoRuntime.CRLF);
    readColumnMetaData(useDelta, state);
  }

  /**
   * In the 16-bit flag, 0x2000 means the previous column layout is reused and no descriptors
   * follow. Otherwise 0x8000 marks a table whose remaining bits give the column count, so 0x8003
   * is a table with 3 columns. A value above 1 without 0x8000 is a structure with that many
   * columns.
   */
  public void readColumnMetaData(boolean useDelta, TableDeltaStates state) {
    int tableFlag = decompressorReader.readUnsignedShort();
    boolean mdAlreadySent = (tableFlag & 0x2000) != 0;

    if (trace) {
      Trc.ab_rfctrc(
          "MetaData: read table flag 0x"
              + Integer.toHexString(tableFlag)
              + (mdAlreadySent ? ", MetaData has been already sent" : "")
              + JCoRuntime.CRLF);
    }

    if (!mdAlreadySent) {
      if ((tableFlag & 0x8000) != 0) {
        tableFlag ^= 0x8000;
        type = NgRfcType.NGRFC_TABLE;
        if (trace) {
          Trc.ab_rfctrc("MetaData: column count " + tableFlag + JCoRuntime.CRLF);
        }
      } else {
        if (tableFlag > 1) {
          type = NgRfcType.NGRFC_STRUCTURE;
        }
      }
      resize(tableFlag);
    }

    // A delta ID follows for every table, and for other entries only when delta mode is on.
    if (useDelta || (type == NgRfcType.NGRFC_TABLE)) {
      deltaID = decompressorReader.readUnsignedShort();
      if (trace) Trc.ab_rfctrc("MetaData: deltaID " + deltaID + JCoRuntime.CRLF);
    }

    if (!mdAlreadySent) {
      for (int i = 0; i < tableFlag; i++) {
        // This local shadows the field, so column types never overwrite the entry type set above.
        NgRfcType type = NgRfcType.getTypeForValue(decompressorReader.readByte());
        if (type == null) {
          throw new CbRfcException("Wrong NgRfc type read at readMetaData");
        }
        // A 2-byte length follows the type byte only for types that need one. Other lengths are
        // derived from the type and whether the partner uses Unicode.
        int length = readTypeLength(type);

        if (trace) {
          Trc.ab_rfctrc(
              "MetaData: column " + i + " - length " + length + " type " + type + JCoRuntime.CRLF);
        }
        addColumnMetaData(type, length);
      }
    }

    if (trace) {
      Trc.ab_rfctrc("MetaData: entry type " + type + JCoRuntime.CRLF);
    }

    if (type == NgRfcType.NGRFC_TABLE) {

      // Line deltas read no row count here. A 16-bit value of 0xFFFF means the real count follows
      // as a long, and a table without columns reads nothing and gets 0 rows.
      if (state != TableDeltaStates.LINE_DELTA) {
        if (pos > 0) {
          rowCount = (long) decompressorReader.readUnsignedShort();
          if (rowCount == 0xFFFF) {
            rowCount = decompressorReader.readLong();
          }
        } else {
          rowCount = 0;
        }
        if (trace) {
          Trc.ab_rfctrc("MetaData: row count " + rowCount + JCoRuntime.CRLF);
        }
      }
    }
  }

  /**
   * The array only grows. A smaller count reuses the existing array, whose trailing slots may hold
   * older entries or null; pos counts the columns of the current entry.
   */
  private void resize(int columnCount) {

    if (columnCount != 0) {
      if (columnsData == null || columnCount > columnsData.length) {
        columnsData = new NgRfcColumnMetaData[columnCount];
      }
    }

    // Clears the previous entry's values, because the header read next may not set them.
    pos = 0;
    deltaID = 0;
    rowCount = 0;
  }

  private int readTypeLength(NgRfcType type) {
    int length;

    if (NgRfcType.typeNeedsLength(type)) {
      length = decompressorReader.readUnsignedShort();
    } else {
      length = NgRfcType.getLengthOfNgRfcType(type, partnerIsUnicode);
    }

    // The byte is part of the descriptor, so every later field would be misread if it were not
    // skipped.
    if (type == NgRfcType.NGRFC_PBCD) {
      /* packed types carry one extra byte that is not used */
      decompressorReader.skipByte();
    }
    return length;
  }

  public NgRfcType getType() {
    return type;
  }

  public NgRfcType getColumnType(int columnIndex) {
    return columnsData[columnIndex].type;
  }

  public int getColumnLength(int columnIndex) {
    return columnsData[columnIndex].length;
  }

  public int getDeltaID() {
    return deltaID;
  }

  public void setDeltaID(int deltaID) {
    this.deltaID = deltaID;
  }

  /**
   * Appends at pos. The array must already have been sized by resize for this many columns, or the
   * store goes out of bounds.
   */
  public void addColumnMetaData(NgRfcType type, int length) {
    columnsData[pos] = new NgRfcColumnMetaData(length, type);
    pos++;
  }

  public long getRowCount() {
    return rowCount;
  }

  public void setRowCount(long rowCount) {
    this.rowCount = rowCount;
  }

  public int getColumnCount() {
    return pos;
  }

  /**
   * Unlike resize, this also drops the column array and the entry type.
   */
  public void reset() {
    columnsData = null;
    pos = 0;

    type = null;
    deltaID = 0;
    rowCount = 0;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(
        NgRfcMetaData.class.getSimpleName()
            + " with"
            + JCoRuntime.CRLF
            + "\ttype: "
            + type
            + JCoRuntime.CRLF
            + "\tcolumnCount: "
            + getColumnCount()
            + JCoRuntime.CRLF
            + "\tdeltaID: "
            + deltaID
            + JCoRuntime.CRLF
            + "\trowCount: "
            + rowCount
            + JCoRuntime.CRLF);

    // Lists every array slot, including trailing ones left by a larger earlier entry. Slots that
    // were never filled print as null.
    if ((type == NgRfcType.NGRFC_TABLE || type == NgRfcType.NGRFC_STRUCTURE) && !isEmpty()) {
      sb.append("\t" + NgRfcColumnMetaData.class.getSimpleName() + ":" + JCoRuntime.CRLF);
      for (NgRfcColumnMetaData cmd : columnsData) {
        sb.append("\t" + cmd + JCoRuntime.CRLF);
      }
    }
    return sb.toString();
  }

  private boolean isEmpty() {
    if (columnsData == null || columnsData.length == 0) {
      return true;
    }
    for (int i = 0; i < columnsData.length; i++) {
      if (columnsData[i] != null) {
        return false;
      }
    }
    return true;
  }
}
