/*
 * Holds one delta log record read from a 12-byte buffer and applies it to an IRfcTable.
 * readFromBuffer must run after deltaLogBuffer is filled and before playback. playback uses only
 * operation and the 1-based line; append, insert, update and correction operations also add the
 * row data length to the table's byte count.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcException;

public final class TableDeltaLogEntry
{
  private static final int LOG_OBJECT_CONFIRM = 0;
  private static final int LOG_OBJECT_REJECT  = 1;
  private static final int LOG_PLAYBACK_START = 2;
  private static final int LOG_PLAYBACK_END   = 3;
  public static final int LOG_ITAB_APPEND     = 4;
  public static final int LOG_ITAB_DELETE     = 5;
  public static final int LOG_ITAB_INSERT     = 6;
  public static final int LOG_ITAB_UPDATE     = 7;
  public static final int LOG_ITAB_FREE       = 8;
  private static final int LOG_ITAB_DISCARD   = 9;
  public static final int LOG_ITAB_REBUILD    = 10;
  public static final int LOG_ITAB_CORRECTION = 11; 
  private static final int LOG_ITAB_POP       = 12;

  public int operation;
  public int objId;
  public int line;
  /**
   * Three 4-byte ints at offsets 0, 4 and 8 give operation, objId and line.
   */
  byte [] deltaLogBuffer = new byte [12];
  
  void readFromBuffer()
  {
    this.operation = RfcUtilities.byteArrayToInt(deltaLogBuffer, 0);
    this.objId =     RfcUtilities.byteArrayToInt(deltaLogBuffer, 4);
    this.line =      RfcUtilities.byteArrayToInt(deltaLogBuffer, 8);
  }
  
  void playback(IRfcTable table, byte [] rfcData) throws RfcException
  {
    switch (operation)
    {
      case LOG_ITAB_APPEND:
          table.appendRow(rfcData);
          table.increaseNumBytes(rfcData.length);
          break;
      case LOG_ITAB_DELETE:
          table.deleteRow(line - 1);
          break;
      case LOG_ITAB_INSERT:
          // An empty row is inserted at the position, then filled with the received bytes.
          table.insertRow(line - 1);
          table.setBytes(line - 1, rfcData);
          table.increaseNumBytes(rfcData.length);
          break;
      case LOG_ITAB_UPDATE:
      // Update and correction both overwrite the existing row at line - 1.
      case LOG_ITAB_CORRECTION:
          table.setBytes(line - 1, rfcData);
          table.increaseNumBytes(rfcData.length);
          break;
      case LOG_ITAB_FREE:
          table.clear();
          break;
      // Rebuild is accepted and changes nothing.
      case LOG_ITAB_REBUILD:
          break;
      case LOG_OBJECT_CONFIRM:
      case LOG_OBJECT_REJECT:
      case LOG_PLAYBACK_START:
      case LOG_PLAYBACK_END: 
      case LOG_ITAB_DISCARD:
      case LOG_ITAB_POP:
          // These codes are known but not valid in a table delta log.
          throw new RfcException(1, "Unexpected delta operation " + operation, 108, 0L, false);
      default:
          throw new RfcException(1, "Unknown delta operation " + operation, 108, 0L, false);
    }
  }
}
