/*
 * Reads the parameter values of an NgRFC call from a decompressed byte stream and writes them into
 * registered JCo parameter objects, acting as the visitor those objects accept.
 * ngRfcDeserializeParams initializes the shared NgRfcDecompressionReader and then loops:
 * getParameterName reads a flag byte and a name, NgRfcMetaData reads the type and column layout,
 * and the matching visit method decodes the value with that metadata. Values with unregistered
 * names are skipped column by column so that the next flag byte is read from the right position.
 * Delta-log flags store an operation, a line and a table ID in the TableDeltaLogEntry, and these
 * then drive row-level edits on an existing table. Every helper reads from the one reader in
 * sequence, so the calls must follow the stream order exactly.
 */
package com.sap.conn.rfc.engine.ngrfc.deserialize;

import static com.sap.conn.jco.rt.JCoRuntime.CRLF;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.TableDeltaLogEntry;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.NgRfcMetaData;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcType;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.ArrayList;
import java.util.HashMap;

public final class NgRfcDeserializer implements SerializationAwareVisitor {
  private final RfcIoOpenCntl act_cntl;
  /**
   * Filled by deserializeDeltaLog and read by deserializeDeltaDelta; a non-zero objId switches the
   * main loop from plain value reading to row edits on the table registered under that ID.
   */
  private TableDeltaLogEntry deltaLog;

  /**
   * Taken from the Converter once; it is used as the first index into record length arrays, so it
   * selects which of the two per-field length rows applies.
   */
  private final int sendCodepageType;
  /**
   * Names whose values are read into the mapped object; a second put with the same name replaces
   * the earlier object.
   */
  private final HashMap<String, SerializationAware> parameters;
  /**
   * Names that are only marked active when they appear, with no value read. This map is checked
   * after parameters, so a name present in both maps is read fully.
   */
  private final HashMap<String, SerializationAware> parametersActivateOnly;

  /**
   * A single stream cursor shared with the type reader and with every column helper built in the
   * constructor; a byte read or skipped anywhere advances it for all of them.
   */
  private final NgRfcDecompressionReader decompressorReader;
  private final NgRfcTypeReader typeReader;
  
  private final NgRfcDeserializerType typeDeserialize;
  private final NgRfcDeserializerCompressionColumn valuesDeserialize;
  private final NgRfcDeserializerColumn columnDeserialize;

  /**
   * Set by getParameterName for each flag byte; it is true for the two flags (84 and 75) after
   * which the loop reads no value.
   */
  private boolean supplyOut;
  /**
   * Metadata of the parameter currently being read; the visit methods take column types and
   * lengths from it, so it must be read before accept is called.
   */
  private NgRfcMetaData metaData;


  /**
   * Builds the helpers in dependency order: the reader first, then the type reader on top of it,
   * then the type and column deserializers that use both. The column deserializer also receives
   * this object, so it can call back into it.
   */
  public NgRfcDeserializer(RfcIoOpenCntl act_cntl, TableDeltaLogEntry deltaLog) {
    this.act_cntl = act_cntl;
    this.deltaLog = deltaLog;

    parameters = new HashMap<String, SerializationAware>();
    parametersActivateOnly = new HashMap<String, SerializationAware>();
    decompressorReader = new NgRfcDecompressionReader(act_cntl);
    Converter converter = new Converter(act_cntl);
    this.sendCodepageType = converter.getSendCodepageType();
    typeReader = new NgRfcTypeReader(act_cntl, converter, decompressorReader);
    typeDeserialize = new NgRfcDeserializerType(decompressorReader, typeReader);
    valuesDeserialize = new NgRfcDeserializerCompressionColumn(decompressorReader, typeReader);
    columnDeserialize = new NgRfcDeserializerColumn(sendCodepageType, decompressorReader, act_cntl, typeReader,
        typeDeserialize, this);
  }


  /**
   * Must be called before ngRfcDeserializeParams; names that are not registered when the stream is
   * read get skipped.
   */
  public void setParam(String name, SerializationAware param) {
    parameters.put(name, param);
  }
  
  public void setParamToActivateOnly(String name, SerializationAware param) {
    parametersActivateOnly.put(name, param);
  }
  
  
  /**
   * Reads the whole parameter block for the given id and length. The loop ends when
   * getParameterName sees the end flag and returns null. finish runs only on that path, because a
   * CbRfcException from a wrong flag or type propagates out of this method.
   */
  public void ngRfcDeserializeParams(int rfcid, int rfcleng) throws RfcGetException {
    // initialize decompressor
    decompressorReader.initialize(rfcid, rfcleng);

    // loop over parameters and deserialize parameter values
    String param_name;
    supplyOut = false;
    // Fresh metadata for each call; the last argument tells it whether act_cntl.pcs is greater
    // than 1.
    metaData = new NgRfcMetaData(decompressorReader, act_cntl.trace, (act_cntl.pcs > 1));
    // After a delta-log flag, getParameterName returns an empty string rather than null, so the
    // loop continues and this same pass applies the delta it just read.
    while ((param_name = getParameterName()) != null)
    {
      SerializationAware _visitor = null;
      if (parameters.containsKey(param_name)) {
        _visitor = parameters.get(param_name);
        _visitor.setActive();
      } else if (parametersActivateOnly.containsKey(param_name)) {
        _visitor = parametersActivateOnly.get(param_name);
        _visitor.setActive();
        assert (supplyOut);
        // Activate-only parameters are only flagged; continue skips all value reading for them.
        continue;
      }

      // No value follows a name whose flag set supplyOut, so nothing more is consumed for that
      // name.
      if (!supplyOut) {
        // A delta log read by getParameterName left a non-zero table ID, so the data that follows
        // is row data for that table rather than a named parameter.
        if (deltaLog.objId != 0) {
          deserializeDeltaDelta();
        } else {
          metaData.reset();
          // Reads the type and column layout of the parameter. This must run before accept or
          // either skip method, because all of them read their columns from metaData.
          metaData.readMetaData(false, TableDeltaStates.NO_DELTA);

          if (_visitor != null) {
            // Dispatches to the visit overload for the object's concrete class, which reads the
            // value using the metadata just loaded.
            _visitor.accept(this);
          } else if (metaData.getType() == NgRfcType.NGRFC_TABLE) {
            if (act_cntl.trace) {
              Trc.ab_rfctrc("skip table " + param_name + " with" + CRLF + metaData + CRLF);
            }
            skipTable(metaData, 0);
          } else {
            if (act_cntl.trace) {
              Trc.ab_rfctrc("skip parameter " + param_name + " with" + CRLF + metaData + CRLF);
            }
            skipParameter(metaData, 0);
          }
        }
      }
    }

    decompressorReader.finish();
  }


  /**
   * Reads one flag byte and decides what follows it. Flags 66, 81 and 84 carry only a name. Flag
   * 75 carries a name, then a count, then that many further names, which are skipped. Flags 65 and
   * 70 carry a delta log for a table or for a line and yield an empty name. Flag 69 ends the block
   * with null. Any other value throws CbRfcException.
   */
  private String getParameterName() {
    byte paramFlag = decompressorReader.readByte();
    
    // Set before the switch so that it also holds for the flags that return early.
    supplyOut = (paramFlag == 84) || (paramFlag == 75);
    String param = null;

    switch (paramFlag) {
      case 66:
      case 81:
      case 84:
        param = readName();
        if (act_cntl.trace) {
          Trc.ab_rfctrc(CRLF + "Read param " + param + " with flag: " + paramFlag + CRLF);
        }
        break;

      case 75:
        param = readName();
        if (act_cntl.trace) {
          Trc.ab_rfctrc("RfcCall - Deserialize service call for " + param + CRLF);
        }
        // The count is read as an unsigned 16-bit value, and the same number of names is skipped.
        int columnCount = decompressorReader.readUnsignedShort();
        for (int i = 0; i < columnCount; i++) {
          skipName();
        }
        break;

      case 65:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("RfcCall - Deserialize delta log for a table" + CRLF);
        }
        deserializeDeltaLog(TableDeltaStates.TABLE_DELTA);
        return "";

      case 70:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("RfcCall - Deserialize delta log for a line" + CRLF);
        }
        deserializeDeltaLog(TableDeltaStates.LINE_DELTA);
        return "";

      case 69:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("RfcCall - Deserialization finished" + CRLF + CRLF);
        }
        break;

      default:
        throw new CbRfcException("Read Wrong NgRfc IDs: " + paramFlag);
    }

    return param;
  }


  /**
   * A name is a one-byte length followed by that many UTF-8 bytes; a length of 0 yields an empty
   * string.
   */
  private String readName() {
    short nameLength = decompressorReader.readUnsignedByte();
    byte[] data = new byte[nameLength];
    decompressorReader.readBytes(data, 0, nameLength);
    return new String(data, Utf8ByteToCharConverter.UTF_8);
  }


  /**
   * Same layout as readName, but the bytes are passed over without building a string.
   */
  private void skipName() {
    short nameLength = decompressorReader.readUnsignedByte();
    decompressorReader.skipBytes(nameLength);
  }


  /**
   * Reads the operation byte and the 4-byte line, then delta-aware metadata whose delta ID becomes
   * deltaLog.objId. An ID of zero is rejected because the main loop uses a non-zero ID to select
   * the delta path. The metadata stays in this.metaData for the row data that follows.
   */
  private void deserializeDeltaLog(TableDeltaStates state) {
    deltaLog.operation = decompressorReader.readUnsignedByte();
    deltaLog.line = decompressorReader.readInt();

    metaData.reset();
    metaData.readMetaData(true, state);

    deltaLog.objId = metaData.getDeltaID();
    if (deltaLog.objId == 0) {
      throw new CbRfcException("Delta ID expected");
    }
  }


  /**
   * Applies the stored delta operation to the table registered under deltaLog.objId and reads any
   * row data with the metadata from deserializeDeltaLog. deltaLog.line counts from 1, so 1 is
   * subtracted to get the table's row index.
   */
  private void deserializeDeltaDelta() {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("deserializeDeltaData with tableID " + deltaLog.objId + CRLF);
    }

    IRfcTable irfcTable = act_cntl.getDmTable(deltaLog.objId);
    if (irfcTable == null) {
      throw new CbRfcException("table parameter with delta ID " + deltaLog.objId + " not found");
    } else if (!(irfcTable instanceof TableParameter)) {
      throw new CbRfcException("DM table is not a table parameter!");
    }
    DefaultTable table = ((TableParameter)irfcTable).getTable();
    
    // The operation codes are named by their trace text: 7 and 11 update, 4 appends, 6 inserts, 5
    // removes, 8 clears and 10 rebuilds. Any other code only writes a trace and reads nothing.
    switch (deltaLog.operation) {
      case 7:
      case 11:
        if (table.getNumRows() >= deltaLog.line) {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("update row " + (deltaLog.line - 1) + CRLF);
          }
          table.setRow(deltaLog.line - 1);
          deserializeStructureFromTableRow(table, metaData);
        } else {
          skipParameter(metaData, 0);
        }
        break;

      case 4:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("append row" + CRLF);
        }
        table.appendRow();
        deserializeStructureFromTableRow(table, metaData);
        break;

      case 6:
        if (act_cntl.trace) {
          // Here the row count only decides whether a trace line is written; the insert runs
          // either way.
          if (table.getNumRows() >= deltaLog.line) {
            Trc.ab_rfctrc("insert row " + (deltaLog.line - 1) + CRLF);
          }
        }
        table.insertRow(deltaLog.line - 1);
        deserializeStructureFromTableRow(table, metaData);
        break;

      case 5:
        if (act_cntl.trace) {
          if (table.getNumRows() >= deltaLog.line) {
            Trc.ab_rfctrc("remove row " + (deltaLog.line - 1) + CRLF);
          }
        }
        table.deleteRow(deltaLog.line - 1);
        break;
        
      case 8:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("clear table" + CRLF);
        }
        table.clear();
        break;
        
      case 10:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("rebuild table" + CRLF);
        }
        // A rebuild clears the table and reads it in full, as for a whole table parameter.
        deserializeTable(table, metaData);
        break;

      default:
        if (act_cntl.trace) {
          Trc.ab_rfctrc("delta operation not handled " + deltaLog.operation + CRLF);
        }

    }
  }


  /**
   * Skips the flat values of one record from column offset to the end, reading one
   * compression-mode byte per column. Mode 73 means no value bytes follow. Fixed-size types skip a
   * set number of bytes; the others hand off to the type reader or type deserializer, which apply
   * the compression mode to their encoding.
   */
  protected void skipParameter(NgRfcMetaData metaData, int offset) {
    for (int i = offset; i < metaData.getColumnCount(); i++) {
      byte compMode = decompressorReader.readByte();
      if (compMode == 73) {
        continue;
      }
      if (act_cntl.trace) {
        Trc.ab_rfctrc("skipParameter " + i + " type " + metaData.getColumnType(i) + CRLF);
      }

      switch (metaData.getColumnType(i)) {
        case NGRFC_NUM1:
        case NGRFC_NUM2:
          typeReader.skipNumByte(metaData.getColumnLength(i), (short) compMode);
          break;

        case NGRFC_BIN_FLOAT64:
          // A binary float takes 8 bytes here whatever its declared length is.
          decompressorReader.skipBytes(8);
          break;

        case NGRFC_DEC_FLOAT64:
        case NGRFC_DEC_FLOAT128:
          decompressorReader.skipBytes(metaData.getColumnLength(i));
          break;

        case NGRFC_INT1:
          decompressorReader.skipBytes(1);
          break;

        case NGRFC_INT2:
          decompressorReader.skipBytes(2);
          break;

        case NGRFC_INT4:
          decompressorReader.skipBytes(4);
          break;
          
        case NGRFC_INT8:
        case NGRFC_UTCLONG:
          decompressorReader.skipBytes(8);
          break;

        case NGRFC_RAW:
          typeReader.skipRAW((short) compMode);
          break;

        case NGRFC_PBCD:
          typeReader.skipPacked((short) compMode);
          break;

        case NGRFC_TIME1:
        case NGRFC_TIME2:
          typeDeserialize.skipTime(metaData.getColumnLength(i), (short) compMode);
          break;

        case NGRFC_DATE1:
        case NGRFC_DATE2:
          typeDeserialize.skipDate(metaData.getColumnLength(i), (short) compMode);
          break;

        case NGRFC_CHAR1:
        case NGRFC_CHAR2:
          typeReader.skipChars(metaData.getColumnLength(i), (short) compMode);
          break;

        case NGRFC_STRING:
          typeReader.skipString();
          break;

        case NGRFC_XSTRING:
          typeReader.skipXString();
          break;

        default:
          // An unknown type cannot be skipped without losing the stream position, so it aborts.
          throw new CbRfcException("Wrong type at skipParameter: " + metaData.getColumnType(i));
      }
    }
  }


  /**
   * Skips a table's column data from column offset onward. With zero rows nothing is read, not
   * even mode bytes. Columns of table type carry no mode byte and use 78 as their mode. Mode 73
   * means nothing further is read for the column, 86 selects the value-compression layout, and any
   * other mode goes to the per-column skip together with the row count.
   */
  protected void skipTable(NgRfcMetaData metaData, int offset) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Skip table from " + offset + " on" + CRLF);
    }
    long rowCount = metaData.getRowCount();
    if (rowCount == 0) {
      return;
    }

    for (int i = offset; i < metaData.getColumnCount(); i++) {
      NgRfcType columnType = metaData.getColumnType(i);
      if (act_cntl.trace) {
        Trc.ab_rfctrc("Skip column parameter type " + columnType + CRLF);
      }
      byte compMode = 78;
      if (columnType != NgRfcType.NGRFC_TABLE) {
        compMode = decompressorReader.readByte();
      }
      if (compMode == 73) {
        continue;
      }
      if (act_cntl.trace) {
        Trc.ab_rfctrc("Skip table column " + i + " is not initial" + CRLF);
      }

      if (compMode == 86) {
        valuesDeserialize.skipColumnWithValueCompression(metaData, i);
      } else {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("Skip table column " + i + " without value compression with compMode " + compMode + CRLF);
        }
        columnDeserialize.skipColumn(metaData, rowCount, i, columnType, compMode);
      }
    }
  }


  /**
   * Reads a bgRFC unit value, which must be declared as the XString in column 0; mode 73 leaves
   * the unit's bytes unset.
   */
  public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Deserializing UnitSerializer " + bgRfcParam.getName() + CRLF);
    }
    
    NgRfcType type = metaData.getColumnType(0);
    if (type != NgRfcType.NGRFC_XSTRING) {
      throw new CbRfcException("Wrong type: UnitSerializer has to be defined as type XString, not as " + type);
    }
    
    byte compMode = decompressorReader.readByte();
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Read compMode: " + compMode + CRLF);
    }
    if (compMode == 73) {
      return;
    }
    bgRfcParam.setBytes(typeReader.readXString());
  }


  /**
   * For a scalar parameter the value is a single column, so metadata column 0 gives its type and
   * length, and the field index is looked up by name in the parameter list's record.
   */
  public void visit(Parameter parameter) {
    String paramName = parameter.getName();
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Deserializing parameter " + paramName + CRLF);
    }
    AbstractRecord record = parameter.getParameterList();
    int lengthFromReadMetaData = metaData.getColumnLength(0);
    NgRfcType type = metaData.getColumnType(0);
    byte compMode = decompressorReader.readByte();
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Read compMode: " + compMode + CRLF);
    }
    int fieldIndex = record.getMetaData().indexOfFieldInternal(paramName);

    deserializeField(record, fieldIndex, lengthFromReadMetaData, compMode, type);
  }

  
  /**
   * Decodes one value into field fieldIndex of the record and marks it initialized. Mode 73
   * returns early and leaves the field uninitialized. lengthFromReadMetaData is the sender's
   * length; char, date and time also pass the local field length taken from the length row chosen
   * by sendCodepageType, so the two lengths can differ.
   */
  private void deserializeField(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData,
    byte compMode, NgRfcType type) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Deserialize field " + fieldIndex +
          " type " + type +
          " read length " + lengthFromReadMetaData +
          " record length " + record.getMetaData().getLengths()[sendCodepageType][fieldIndex] +
          " compMode " + compMode + CRLF);
    }
    if (compMode == 73) {
      return;
    }

    switch (type) {
      case NGRFC_INT1:
        record.encodeINT(decompressorReader.readUnsignedByte(), fieldIndex);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_INT2:
        record.encodeINT(decompressorReader.readShort(), fieldIndex);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_INT4:
        record.encodeINT(decompressorReader.readInt(), fieldIndex);
        record.setInitialized(fieldIndex);
        break;
        
      case NGRFC_INT8:
      case NGRFC_UTCLONG:
        record.encodeLONG(decompressorReader.readLong(), fieldIndex);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_BIN_FLOAT64:
        typeDeserialize.deserializeFloat(record, fieldIndex, lengthFromReadMetaData);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_NUM1:
      case NGRFC_NUM2:
        typeDeserialize.deserializeNum(record, fieldIndex, lengthFromReadMetaData, (short) compMode);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_CHAR1:
      case NGRFC_CHAR2:
        typeDeserialize.deserializeChars(record, fieldIndex, lengthFromReadMetaData,
          record.getMetaData().getLengths()[sendCodepageType][fieldIndex], (short) compMode);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_DATE1:
      case NGRFC_DATE2:
        typeDeserialize.deserializeDate(record, fieldIndex, lengthFromReadMetaData,
          record.getMetaData().getLengths()[sendCodepageType][fieldIndex], (short) compMode);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_TIME1:
      case NGRFC_TIME2:
        typeDeserialize.deserializeTime(record, fieldIndex, lengthFromReadMetaData,
          record.getMetaData().getLengths()[sendCodepageType][fieldIndex], (short) compMode);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_STRING:
        typeDeserialize.deserializeString(record, fieldIndex);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_XSTRING:
        typeDeserialize.deserializeXString(record, fieldIndex);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_RAW:
        typeDeserialize.deserializeRAW(record, fieldIndex, lengthFromReadMetaData,
          ((short) compMode));
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_PBCD:
        typeDeserialize.deserializeBCD(record, fieldIndex, lengthFromReadMetaData,
          (short) compMode);
        record.setInitialized(fieldIndex);
        break;

      case NGRFC_DEC_FLOAT64:
      case NGRFC_DEC_FLOAT128:
        typeDeserialize.deserializeDecNumber(record, fieldIndex, lengthFromReadMetaData);
        record.setInitialized(fieldIndex);
        break;

      // A table inside a record carries its own metadata, read here. If that metadata has no
      // columns, nothing more is read and the field stays uninitialized.
      case NGRFC_TABLE:
        NgRfcMetaData tableMeta = new NgRfcMetaData(decompressorReader, act_cntl.trace, (act_cntl.pcs > 1));
        tableMeta.readMetaData(false, TableDeltaStates.NO_DELTA);
        if (tableMeta.getColumnCount() > 0) {
          deserializeTable(record.decodeTABLE(fieldIndex), tableMeta);
          record.setInitialized(fieldIndex);
        }
        break;

      default:
        throw new CbRfcException("Wrong type at deserializeField " + type);
    }
  }


  /**
   * visitor pattern
   */
  public void visit(ComplexStructureParameter csp) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Receiving complexStructureParameter: " + csp.getName() + CRLF);
    }
    // The metadata lists leaf columns flat, so reading starts at flat index 0; the end index that
    // is returned is not needed here.
    deserializeNestedStructure((DefaultStructure) csp.getComplexParameter(), metaData, 0);
  }


  public void visit(FlatStructure fs) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Receiving structure: " + fs.getName() + CRLF);
    }
    // In a flat structure, metadata columns map one to one onto fields.
    deserializeStructure(fs.getStructure(), metaData);
  }


  /**
   * Reads one row into the table's current row, which setRow, appendRow or insertRow has just set;
   * the table acts as the record for that row.
   */
  private void deserializeStructureFromTableRow(DefaultTable table, NgRfcMetaData metaData) {
    deserializeStructure(table, metaData);
  }


  /**
   * Reads metadata columns in order into the fields with the same index. When the sender has more
   * columns than the local record, the rest are skipped: with 3 local fields and 5 sent columns,
   * columns 0 to 2 are read and skipParameter skips 3 and 4. If fewer columns are sent, the
   * trailing local fields are left untouched.
   */
  protected void deserializeStructure(AbstractRecord structure, NgRfcMetaData metaData) {
    int localColumnCount = structure.getMetaData().getFieldCount();
    for (int i = 0; i < metaData.getColumnCount(); i++) {
      if (i >= localColumnCount) {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("Skip column parameter " + i +
              " type " + metaData.getColumnType(i) +
              " length " + metaData.getColumnLength(i) + CRLF);
        }
        skipParameter(metaData, i);
        return;
      }

      // A mode byte precedes each value and is read here, so deserializeField receives it already
      // consumed.
      byte compMode = decompressorReader.readByte();

      int lengthFromReadMetaData = metaData.getColumnLength(i);
      NgRfcType type = metaData.getColumnType(i);
      deserializeField(structure, i, lengthFromReadMetaData, compMode, type);
    }
  }


  public void visit(NestedStructure ns) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Receiving nested structure: " + ns.getName() + CRLF);
    }

    deserializeNestedStructure(ns.getStructure(), metaData, 0);
  }


  /**
   * Walks the local fields in order while a separate counter tracks the flat metadata column, and
   * returns that counter so the caller continues after the nested part. Example: fields char, a
   * structure of two ints, and date map to flat columns 0, 1, 2 and 3, and the call returns 4.
   */
  private int deserializeNestedStructure(AbstractRecord structure, NgRfcMetaData metaData, int flatMetadataIndex) {
    int localColumnCount = structure.getMetaData().getFieldCount();
    for (int i = 0; i < localColumnCount; i++) {
      int localNgrfcType = structure.getMetaData().getTypes()[i];
      if (act_cntl.trace) {
        Trc.ab_rfctrc("Deserialize nested structure type " + localNgrfcType + CRLF);
      }

      // Fields of type 17 recurse without reading a mode byte and take no flat index themselves;
      // only their leaf fields do.
      if (localNgrfcType == 17) {
        // recursion for nested structure
        flatMetadataIndex = deserializeNestedStructure(structure.decodeSTRUCTURE(i), metaData, flatMetadataIndex);
        structure.setInitialized(i);
        continue;
      }

      byte compMode;
      // Fields of type 99 have no mode byte in the stream and are read with mode 78.
      if (localNgrfcType != 99) {
        compMode = decompressorReader.readByte();
      } else {
        compMode = 78;
      }

      NgRfcType ngrfc_type = metaData.getColumnType(flatMetadataIndex);
      int lengthFromReadMetaData = metaData.getColumnLength(flatMetadataIndex);
      deserializeField(structure, i, lengthFromReadMetaData, compMode, ngrfc_type);
      flatMetadataIndex++;
    }

    return flatMetadataIndex;
  }


  public void visit(ComplexTableParameter ctp) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Receiving complexTableParameter: " + ctp.getName() + CRLF);
    }
    // Complex table rows may contain nested structures; deserializeTable maps flat columns onto
    // nested fields through NgRfcUtil.
    DefaultTable table = (DefaultTable) ctp.getComplexParameter();
    deserializeTable(table, metaData);
    table.setOnlyModifiedInNgrfc();
  }

  public void visit(TableParameter tp) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Receiving table: " + tp.getName() + CRLF);
    }
    DefaultTable table = tp.getTable();
    deserializeTable(table, metaData);
    table.setOnlyModifiedInNgrfc();
  }


  /**
   * Clears the table, appends rowCount empty rows, then reads data one column at a time across all
   * rows. A row count that is negative or above Integer.MAX_VALUE throws before any row is
   * appended, because appendRows takes an int. Columns beyond the local deep field count go to
   * skipTable, which consumes the rest and ends this method.
   */
  protected void deserializeTable(DefaultTable table, NgRfcMetaData metaData) {
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Deserialize table with" + CRLF + metaData + CRLF);
    }

    // Clearing first means a zero row count leaves an empty table rather than stale rows.
    table.clear();
    long rowCount = metaData.getRowCount();
    if (rowCount == 0) {
      if (act_cntl.trace) {
        Trc.ab_rfctrc("rowCount is 0, return" + CRLF);
      }
      return;
    }

    if (rowCount < 0 || rowCount > Integer.MAX_VALUE) {
      throw new CbRfcException("Invalid row count for table: " + rowCount);
    }

    table.appendRows((int) rowCount);
    DefaultRecordMetaData localMetaData = table.getRecordMetaData();
    int localColumnCount = localMetaData.getDeepFieldsCount();
    ArrayList<Integer> indices = new ArrayList<Integer>(10);

    for (int i = 0; i < metaData.getColumnCount(); i++) {
      if (i >= localColumnCount) {
        skipTable(metaData, i);
        return;
      }

      NgRfcType columnType = metaData.getColumnType(i);
      indices.clear();
      // Maps flat column i to a path of indices through nested structures, written into indices,
      // and returns the metadata of the innermost structure; actualIndex is the field position
      // within that structure and selects the local length.
      DefaultRecordMetaData currentStruct = NgRfcUtil.mapFlatToHierarchicalIndex(localMetaData, i, indices);
      int actualIndex = DefaultTable.getNestedTableFieldIndex(indices);

      int length;
      // Only the value 1 selects the second length row; any other codepage type uses the first.
      if (sendCodepageType == 1) {
        length = currentStruct.getLengths()[1][actualIndex];
      } else {
        length = currentStruct.getLengths()[0][actualIndex];
      }

      byte compMode = 78;
      if (columnType != NgRfcType.NGRFC_TABLE) {
        compMode = decompressorReader.readByte();
      }
      
      // Mode 73 writes nothing, so the column keeps the values of the freshly appended rows.
      if (compMode == 73) {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("Deserialize column " + i + " type " + columnType + " is initial" + CRLF);
        }
      } else if (compMode == 86) {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("Deserialize column " + i + " type " + columnType + " is compressed" + CRLF);
        }
        valuesDeserialize.deserializeColumnWithValueCompression(table, i, metaData, length, actualIndex, indices);
      } else {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("Deserialize column " + i + " type " + columnType + " compMode " + compMode + CRLF);
        }
        columnDeserialize.deserializeColumn(table, metaData, rowCount, indices, i, columnType, actualIndex, compMode);
      }
    }
  }
}
