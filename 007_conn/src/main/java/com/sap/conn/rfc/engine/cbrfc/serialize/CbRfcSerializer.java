/*
 * Writes call parameters into one compressed CbRfc byte stream, acting as a visitor over plain
 * fields, flat and nested structures, tables and bgRFC units. Each visit writes a supply-out byte
 * and the name, then a 'D' descriptor with a column count and one type descriptor per column, then
 * the values. Table values go column by column through a cascade of the simple, value-compressing
 * and standard column serializers. All bytes pass through the single compressor, which the type
 * writer and column serializers share, so call order is stream order and close must come last.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Middleware;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.RecordMetaDataInternal;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcCompressionFactory;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

/**
 * Keeps no per-parameter state except isChangingParam and the compressor's byte counter, so one
 * instance serializes the parameters of a call in the order its visit methods are called.
 */
public final class CbRfcSerializer implements SerializationAwareVisitor {

  /**
   * Connection control that supplies the serialization format bits, the trace flag, the RFC role,
   * delta management and table ids.
   */
  private final RfcIoOpenCntl act_cntl;
  /**
   * Codepage type from the converter; it picks the row of every lengths array used here, and the
   * value 1 changes how RFC types map to CbRfc types.
   */
  private final int sendCodepageType;
  /**
   * Set when the CBRFC_COMP_OPT bit is present in the serialization format; together with a row
   * count of at least 250 it turns on value compression of table columns.
   */
  private final boolean expensiveCompression;

  // Compressor
  private final CbRfcDataCompressionBase compressor;
  // Writer
  private final CbRfcTypeWriter typeWriter;
  // ColumnSerializer
  private final CbRfcSerializerCompressionColumn compressionColumnSerializer;
  /**
   * Last step of every column cascade in serializeTable; it alone also writes sub-table columns.
   * It is built with a reference back to this serializer.
   */
  private final CbRfcSerializerColumn standardColumnSerializer;
  /**
   * First step of each column cascade; a true result means it wrote the column, and the later
   * steps are skipped.
   */
  private final CbRfcSerializerSimpleColumn simpleColumnSerializer;

  /**
   * Set only through setChangingParam and read only when visiting a complex table parameter.
   */
  private boolean isChangingParam;

  /**
   * Builds one Converter and hands it to the compressor factory, the type writer and, if used, the
   * compression column serializer, so all of them use the same codepage settings.
   */
  public CbRfcSerializer(RfcIoOpenCntl act_cntl) {
    this.act_cntl = act_cntl;
    // Example: a serialization format that has the CBRFC_COMP_OPT bit gives a nonzero AND, so
    // expensive compression is on; every other bit is ignored here.
    this.expensiveCompression = (act_cntl.serializationFormat &  CbRfcUtilCompression.CbRfcCompMask.CBRFC_COMP_OPT.getValue()) != 0;

    // Needed components
    Converter converter = new Converter(act_cntl);
    sendCodepageType = converter.getSendCodepageType();
    // Created before the type writer and column serializers, because each of them takes this
    // compressor as its output.
    this.compressor = CbRfcCompressionFactory.createCompressor(act_cntl, converter);

    // Helper classes
    this.typeWriter = new CbRfcTypeWriter(act_cntl, converter, this.compressor);

    // Column serializers
    if (this.expensiveCompression) {
      // Needed only when useHighCompression can become true, and that requires
      // expensiveCompression, so serializeTable never reaches this field while it is null.
      this.compressionColumnSerializer = new CbRfcSerializerCompressionColumn(converter, this.compressor, this.typeWriter);
    } else {
      this.compressionColumnSerializer = null;
    }
    // Passing this lets the standard column serializer share the serializer's stream and state.
    this.standardColumnSerializer = new CbRfcSerializerColumn(this.compressor, this.typeWriter, this);
    this.simpleColumnSerializer = new CbRfcSerializerSimpleColumn(this.compressor, this.typeWriter);

    // Cleared at start; a caller sets it through setChangingParam before visiting changing table
    // parameters.
    this.isChangingParam = false;
  }

  /**
   * Writes the header that starts every parameter: one supply-out byte, a one-byte name length and
   * the UTF-8 name bytes. Every visit in this class passes 'Q'.
   */
  public void serializeSupplyOutAndName(String name, byte supplyOut) throws RfcIoException {
    // Supply out
    this.compressor.compressAndWrite(supplyOut);

    // Name
    byte[] b_name = name.length() > 30
      ? name.substring(0, 30).getBytes(Utf8ByteToCharConverter.UTF_8)
      : name.getBytes(Utf8ByteToCharConverter.UTF_8);
    // The name is cut to 30 characters before encoding, and the length byte counts the encoded
    // bytes, not the characters.
    this.compressor.compressAndWrite((byte)b_name.length);
    this.compressor.compressAndWrite(b_name);

    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize supplyOut " + supplyOut + " name " + name + " length " + b_name.length + JCoRuntime.CRLF);
    }
  }

  /**
   * Writes the 'E' end marker through the compressor and only then closes it, so the marker is
   * part of the compressed output; no writes can follow.
   */
  public void close() throws RfcIoException {
    this.compressor.compressAndWrite((byte)'E');
    if(act_cntl.trace) {
      Trc.ab_rfctrc("Close" + JCoRuntime.CRLF);
    }
    this.compressor.close();
  }

  /**
   * Writes the bgRFC unit as a one-column parameter with a 'Q' header. A failure is only traced,
   * not rethrown, so the next visit goes on with the stream.
   */
  @Override
  public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
    try {
      serializeSupplyOutAndName(bgRfcParam.getParameterList().getMetaData().getName(bgRfcParam.getIndex()), (byte)'Q');
      serializeUnitSerializer(bgRfcParam);
    } catch (RfcIoException rfce) {
      if (act_cntl.trace) Trc.ab_rfctrc("RfcCall - BgRfc parameter " + bgRfcParam.getName() + " not serialized successful", rfce);
    }
  }

  /**
   * Writes the one-column descriptor and then requires type 30; the exception text calls that type
   * XString. The value goes out as an 'X' marker followed by the unit's own bytes.
   */
  private void serializeUnitSerializer(final BgRfcUnit.UnitSerializer bgRfcParam) throws RfcIoException {
    DefaultParameterList params = bgRfcParam.getParameterList();
    AbstractMetaData metaData = params.getMetaData();
    int index = bgRfcParam.getIndex();
    serializeMetaData(metaData, index);
    int type = metaData.getTypes()[index];
    // The descriptor was written before this check, so when it throws, those bytes are already in
    // the stream.
    if (type != 30) {
      throw new CbRfcException("Wrong type: UnitSerializer has to be defined as type XString, not as " + CbRfcType.getTypeForValue((byte)type)); 
    }
    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize UnitSerializer: type " + type + JCoRuntime.CRLF);
    }
    this.compressor.compressAndWrite((byte)'X');
    this.typeWriter.writeXStringData(bgRfcParam.getBytes());
  }

  /**
   * Writes one plain parameter as a one-column record: header, descriptor, then the field value.
   */
  @Override
  public void visit(Parameter parameter) {
    // Set byte counter to zero, if serialization reports are active
    if (act_cntl.trace || Middleware.isMonitorOn()) {
      // The counter is reset only when a report is wanted; after the write, getCount gives the
      // bytes this parameter added.
      this.compressor.resetNumWrittenByteCounter();
    }
     
    try {
      serializeSupplyOutAndName(parameter.getParameterList().getMetaData().getName(parameter.getIndex()), (byte)'Q');
      serializeParameter(parameter.getParameterList(), parameter.getIndex());
      
      // Set number of written bytes to information storage
      if(act_cntl.trace || Middleware.isMonitorOn()) {
        // Stored only under the same condition as the reset, so the number never includes bytes
        // from earlier parameters.
        parameter.setNumBytes(compressor.getCount());
      }
    } catch (RfcIoException rfce) {
      if (act_cntl.trace) Trc.ab_rfctrc("RfcCall - parameter " + parameter.getName() + " not serialized successful", rfce);
    }
  }
  
  /**
   * A parameter list is an AbstractRecord here, so the value goes through the same serializeField
   * that structures use.
   */
  private void serializeParameter(DefaultParameterList paramList, int index) throws RfcIoException {
    serializeMetaData(paramList.getMetaData(), index);
    serializeField(paramList, index);
  }

  /**
   * Writes 'D' and the two bytes 0 and 1, a fixed column count of one, followed by the single type
   * descriptor.
   */
  private void serializeMetaData(AbstractMetaData metaData, int index) throws RfcIoException {
    this.compressor.compressAndWrite((byte)'D');
    this.compressor.compressAndWrite((byte)0, (byte)1); // Only one column
    
    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize MD 68 columnCount 1" + JCoRuntime.CRLF);
    }

    serializeMetaDataType(metaData, index);
  }

  /**
   * Writes one column descriptor: the CbRfc type byte, then a two-byte length only for types that
   * need one, then the decimals byte only for packed BCD. The length comes from the send-codepage
   * row of the lengths array.
   */
  private void serializeMetaDataType(RecordMetaDataInternal metaData, int index) throws RfcIoException {
    CbRfcType cbrfcType = CbRfcType.CBRFC_UNKNOWN;
    if (metaData != null) {
      // A true second argument when the send codepage type is 1 lets the same RFC type map to
      // another CbRfc type.
      cbrfcType = CbRfcType.getCbRfcTypeFromRfcType(metaData.getTypes()[index], this.sendCodepageType == 1);
    }
    this.compressor.compressAndWrite(cbrfcType.getValue());

    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize type " + cbrfcType + JCoRuntime.CRLF);
    }

    if (CbRfcType.typeNeedsLength(cbrfcType)) {
      int length = metaData.getLengths()[this.sendCodepageType][index];
      this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(length));

      if (act_cntl.trace) {
        Trc.ab_rfctrc("Serialize type length " + length + JCoRuntime.CRLF);
      }
    }

    // Decimals are written only for CBRFC_PBCD, so a reader expects that byte after the length
    // only for that type.
    if (metaData != null && (cbrfcType == CbRfcType.CBRFC_PBCD)) {
      this.compressor.compressAndWrite(metaData.getDecimals()[index]);
      
      if(act_cntl.trace) {
        Trc.ab_rfctrc("Serialize decimals " + metaData.getDecimals()[index] + JCoRuntime.CRLF);
      }
    }
  }

  /**
   * Writes one value as a compression-mode byte followed by type-specific data. Each writer takes
   * the record and index, so the same code serves parameter lists and structures.
   */
  private void serializeField(AbstractRecord record, int index) throws RfcIoException {
    // Check if this parameter is initialized
    if (!record.isInitialized(index)) {
      // An uninitialized value is just the 'I' byte with no mode byte and no data, so the reader
      // must check for 'I' first.
      this.compressor.compressAndWrite((byte)'I');
      if(act_cntl.trace) {
        Trc.ab_rfctrc("Serialize initial 73" + JCoRuntime.CRLF);
      }
      return;
    }

    int type = record.getMetaData().getTypes()[index];
    int length = record.getMetaData().getLengths()[sendCodepageType][index];
    // Default mode byte for types that do not choose one; the trace below prints this default
    // before the switch changes it.
    byte compMode = (byte)'N';
    if (act_cntl.trace) {
      Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + compMode + JCoRuntime.CRLF);
    }
    switch (type) {
      case 0:
      case 1:
      case 3:
        // Example: a length of 10 gives 'C', a length of 4 or less gives 'O'; the writer gets the
        // same mode byte so the data matches it.
        compMode = (length > 4) ? (byte)'C' : (byte)'O';
        this.compressor.compressAndWrite(compMode);
        this.typeWriter.writeCharData(record, index, compMode);
        break;

      case 2:
        this.compressor.compressAndWrite(compMode);
        this.typeWriter.writeBCD(record, index, length);
        break;

      case 4:
        // Single binary fields switch to 'L' above 21 bytes, while binary table columns switch
        // above 15 bytes.
        compMode = (length > 21) ? (byte)'L' : (byte)'N';
        this.compressor.compressAndWrite(compMode);
        this.typeWriter.writeBinaryData(record, index, length, compMode);
        break;

      case 6:
        this.compressor.compressAndWrite((byte)'M');
        // The 'M' mode byte is fixed for this type and is passed on to the writer as well.
        this.typeWriter.writeNumcData(record, index, length, (byte)'M');
        break;

      case 7:
      case 8:
      case 9:
      case 10:
      case 40:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
        this.compressor.compressAndWrite(compMode);
        this.typeWriter.writeNumber(record, index, length);
        break;

      case 23:
      case 24:
        this.compressor.compressAndWrite(compMode);
        this.typeWriter.writeDecFloat(record, index, length);
        break;

      case 29:
        this.compressor.compressAndWrite((byte)'S');
        this.typeWriter.writeStringData(record, index);
        break;
        
      case 30:
        this.compressor.compressAndWrite((byte)'X');
        this.typeWriter.writeXStringData(record, index);
        break;

      // A table inside a record becomes a sub-table, so it starts with 'K' rather than 'D', always
      // with table id 0.
      case 99:
        serializeTable(record.decodeTABLE(index), true, true, 0);
        break;

      default:
        throw new CbRfcException("Wrong type in serializeField " + type);
    }
  }

  /**
   * Writes a structure parameter through serializeNestedType2 and records its byte count when
   * reports are on, the same way a plain parameter does.
   */
  @Override
  public void visit(ComplexStructureParameter csp) {
    // Set byte counter to zero, if serialization reports are active
    if (act_cntl.trace || Middleware.isMonitorOn()) {
      this.compressor.resetNumWrittenByteCounter();
    }
    
    try {
      serializeSupplyOutAndName(csp.getName(), (byte)'Q');
      serializeNestedType2((DefaultStructure)csp.getComplexParameter());
      
      // Set number of written bytes to information storage
      if(act_cntl.trace || Middleware.isMonitorOn()) {
        csp.setNumBytes(compressor.getCount());
      }
    } catch (RfcIoException rfce) {
      if (act_cntl.trace) Trc.ab_rfctrc("RfcCall - complex structure parameter " + csp.getName() + " not serialized successful", rfce);
    }
  }

  /**
   * Writes 'D', a two-byte column count and the column descriptors, then the values. When the
   * structure holds no table, the descriptors come from the type 1 metadata and not the full
   * metadata.
   */
  void serializeNestedType2(DefaultStructure structure) throws RfcIoException {
    this.compressor.compressAndWrite((byte)'D');
    DefaultRecordMetaData rmd = structure.getRecordMetaData();
    RecordMetaDataInternal metaData = rmd;
    // Only this case swaps the metadata, so structures that contain tables keep their full column
    // list.
    if (!rmd.containsTable()) {
      metaData = rmd.getType1MetaData();
      assert metaData != null;
      if(act_cntl.trace) {
        Trc.ab_rfctrc("Serialize nested type 2 structure does not contain a table" + JCoRuntime.CRLF);
      }
    }
    int columnCount = metaData.getFieldCount();
    this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount));

    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize nested type 2 structure 68 columnCount " + columnCount + JCoRuntime.CRLF);
    }

    serializeRecordMetaData(metaData, columnCount, 0);
    // The values always come from serializeNested, which walks the real hierarchy whichever
    // metadata supplied the descriptors.
    serializeNested(structure);
  }

  /**
   * Writes a flat structure with a 'Q' header; unlike plain and complex parameters, no byte count
   * is recorded.
   */
  @Override
  public void visit(FlatStructure fs) {
    try {
      serializeSupplyOutAndName(fs.getName(), (byte)'Q');
      serializeFlat(fs.getStructure());
    } catch (RfcIoException rfce) {
      if (act_cntl.trace) Trc.ab_rfctrc("RfcCall - parameter " + fs.getName() + " not serialized successful", rfce);
    }
  }

  /**
   * Writes 'D', a two-byte column count, one descriptor per field, then each field through
   * serializeField in index order.
   */
  void serializeFlat(DefaultStructure structure) throws RfcIoException {
    this.compressor.compressAndWrite((byte)'D');
    DefaultRecordMetaData metaData = structure.getRecordMetaData();
    int columnCount = metaData.getFieldCount();
    this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount));

    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize structure 68 columnCount " + columnCount + JCoRuntime.CRLF);
    }

    serializeRecordMetaData(metaData, columnCount, 0);
    
    for (int i = 0; i < columnCount; i++) {
      serializeField(structure, i);
    }
  }

  /**
   * Writes a nested structure with a 'Q' header through serializeNestedType1; a failure is only
   * traced.
   */
  @Override
  public void visit(NestedStructure ns) {
    try {
      serializeSupplyOutAndName(ns.getName(), (byte)'Q');
      serializeNestedType1(ns.getStructure());
    } catch (RfcIoException rfce) {
      if (act_cntl.trace) Trc.ab_rfctrc("RfcCall - parameter " + ns.getName() + " not serialized successful", rfce);
    }
  }

  /**
   * Like serializeNestedType2, but it always takes the descriptors from the type 1 metadata,
   * whether or not the structure holds a table.
   */
  void serializeNestedType1(DefaultStructure structure) throws RfcIoException {
    this.compressor.compressAndWrite((byte)'D');
    DefaultRecordMetaData.Type1MetaData  metaData = structure.getRecordMetaData().getType1MetaData();
    int columnCount = metaData.getFieldCount();
    this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount));

    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize nested type 1 structure 68 columnCount " + columnCount + JCoRuntime.CRLF);
    }

    serializeRecordMetaData(metaData, columnCount,0);
    serializeNested(structure);
  }

  /**
   * Writes no header of its own, only values: fields of type 17 recurse into the substructure, so
   * leaf values come out depth first in field order, and every other field goes through
   * serializeField.
   */
  private void serializeNested(DefaultStructure structure) throws RfcIoException {
    if(act_cntl.trace) {
      Trc.ab_rfctrc("Serialize nested type structure" + JCoRuntime.CRLF + structure + JCoRuntime.CRLF);
    }
    for (int i = 0; i < structure.getMetaData().getFieldCount(); i++) {
      // Type 17: nested structure, serialized recursively
      if (structure.getMetaData().getTypes()[i] == 17) {
        serializeNested(structure.decodeSTRUCTURE(i));
      } else {
        serializeField(structure, i);
      }
    }
  }

  /**
   * Skips the parameter only when the role is 'S', this is a changing parameter and the table is
   * flagged as only modified in CbRfc; if any of these fails, the table is written with 'D' and
   * table id 0.
   */
  @Override
  public void visit(ComplexTableParameter ctp) {
    if (act_cntl.rfc_role != 'S' || !isChangingParam || !((DefaultTable)ctp.getComplexParameter()).isOnlyModifiedInCbRfc()) {
      // Set byte counter to zero, if serialization reports are active
      if (act_cntl.trace || Middleware.isMonitorOn()) {
        this.compressor.resetNumWrittenByteCounter();
      }
       
      try {
        serializeSupplyOutAndName(ctp.getName(), (byte)'Q');
        serializeTable((DefaultTable)ctp.getComplexParameter(), false, true, 0);
        
        // Set number of written bytes to information storage
        if(act_cntl.trace || Middleware.isMonitorOn()) {
          ctp.setNumBytes(compressor.getCount());
        }
      } catch (RfcIoException rfce) {
        if (this.act_cntl.trace) Trc.ab_rfctrc("RfcCall - complex table parameter " + ctp.getName() + " not serialized successful", rfce);
      }
    }
  }

  /**
   * Unlike the complex case, isChangingParam is not checked here; an 'S' role with a table only
   * modified in CbRfc is enough to skip it.
   */
  @Override
  public void visit(TableParameter tp) {
    if (act_cntl.rfc_role != 'S' || !tp.getTable().isOnlyModifiedInCbRfc()) {
      try {
        serializeSupplyOutAndName(tp.getName(), (byte)'Q');
        // With delta management on, each written table takes the next id from the connection
        // control; otherwise the id is 0.
        serializeTable(tp.getTable(), false, true, act_cntl.useDeltaManagement ? act_cntl.getNextTableId(tp) : 0);
      } catch (RfcIoException rfce) {
        if (act_cntl.trace) Trc.ab_rfctrc("RfcCall - table parameter " + tp.getName() + " not serialized successful", rfce);
      }
    }
  }

  /**
   * Writes a table as header, column descriptors, row count and then the data column by column. A
   * table with no rows or no columns stops after the header, with a column count of 0 and no row
   * count.
   */
  void serializeTable(DefaultTable table, boolean isSubTable, boolean isFirstRow, int possibleTableID) throws RfcIoException {
    DefaultRecordMetaData recordMetaData = null;
    RecordMetaDataInternal potentialFlatMetaData = null;
    boolean isNestedFlat = false;
    int columnCount = 0;
    if (table.getNumRows() == 0) {
      columnCount = 0;
    } else {
      recordMetaData = table.getRecordMetaData();
      potentialFlatMetaData = recordMetaData;
      // A nested structure without tables is written as flattened leaf columns from the type 1
      // metadata. 17 is the structure type; a structure of one field leaves the field count
      // unchanged, so isFlat() is no sign of a nested structure.
      for (int i = 0; i < recordMetaData.getFieldCount() && !recordMetaData.containsTable(); i++) {
        // Only checked while the metadata holds no table; once one field has type 17 the flag
        // stays true, because of the OR.
        isNestedFlat |= recordMetaData.getTypes()[i] == 17;
      }
      if (isNestedFlat) {
        potentialFlatMetaData = recordMetaData.getType1MetaData();
        assert potentialFlatMetaData != null;
      }
      // For a nested-flat table the column count counts flattened leaf columns, so it can exceed
      // the top-level field count.
      columnCount = potentialFlatMetaData.getFieldCount();
    }

    if (isFirstRow) {
      // isSubTable picks 'K' for a table inside a record and 'D' for a table parameter; all
      // callers shown pass isFirstRow as true.
      this.compressor.compressAndWrite(isSubTable ? (byte)'K' :(byte)'D');
    }
    // The high bit marks a table header, unlike structure headers that write the bare count.
    // Example: 5 columns are written as 0x8005.
    this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0x8000 | columnCount));
    this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(possibleTableID));

    if (act_cntl.trace) {
      Trc.ab_rfctrc("Serialize table " + (isSubTable ? 75 : 68) + " columnCount " + columnCount + " tableID " + possibleTableID + JCoRuntime.CRLF + table + JCoRuntime.CRLF);
    }

    // A row count is added only when there are columns, so an empty table never carries one.
    serializeRecordMetaData(potentialFlatMetaData, columnCount, columnCount > 0 ? table.getNumRows() : 0);

    if ((columnCount == 0) || (table.getNumRows() == 0)) {
      return;
    }
    // Example: with expensive compression, 250 rows use value compression and 249 do not; the
    // array has one slot per row for the compression serializer.
    boolean useHighCompression = this.expensiveCompression && (table.getNumRows() >= 250);
    if (useHighCompression) {
      this.compressionColumnSerializer.setPosInValueList(new short[table.getNumRows()]);
    }

    // The column serializers may move the table cursor, so the current row is saved here and put
    // back after the last column.
    int rowSave = table.getRow();
    // Reused for every column: for nested-flat tables the mapping call fills it with the path to
    // the leaf, and the column serializers get it to reach the nested value.
    ArrayList<Integer> indices = new ArrayList<Integer>(10);
    for (int i = 0; i < columnCount; i++) {
      int actualIndex;
      int type,length;
      if (isNestedFlat) {
        // Maps flat column i to the structure that holds the leaf; the field index within that
        // structure is then worked out from the path in indices.
        DefaultRecordMetaData currentStruct = CbRfcUtil.mapFlatToHierarchicalIndex(recordMetaData, i, indices);
        actualIndex = DefaultTable.getNestedTableFieldIndex(indices);
        type = currentStruct.getTypes()[actualIndex];
        length = currentStruct.getLengths()[sendCodepageType][actualIndex];
      } else {
        actualIndex = i;
        type = recordMetaData.getTypes()[i];
        length = recordMetaData.getLengths()[sendCodepageType][i];
      }
      if (act_cntl.trace) {
        Trc.ab_rfctrc("Serialize column " + actualIndex + " type " + type + " length " + length + " isNestedFlat " + isNestedFlat + JCoRuntime.CRLF);
      }
      switch (type) {
        case 0:
          // Each type case tries the simple serializer first, then value compression when it is
          // active, then the standard serializer; a true result from an earlier step ends the
          // case.
          byte compMode = CbRfcUtil.getCompModeForCharColumn(length);
          // Simple compression
          if (this.simpleColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices)) {break;}
          } 
          if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}

          // Standard
          this.standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
          break;

        case 1:
          // Date columns use the standard date encoding only with value compression active and
          // only when the column has no invalid date characters; otherwise they fall through to
          // plain character encoding below.
          if (this.simpleColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices)) break;
            if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}
            if (!CbRfcUtil.containsInvalidDateChars(table, isNestedFlat, actualIndex, indices)) {
              this.standardColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices);
              break;
            }
          }
 
          if (act_cntl.trace) {Trc.ab_rfctrc("No date compression active" + JCoRuntime.CRLF);}
          // Reached when the simple step fails and either value compression is off or the column
          // has invalid date characters; the column then goes out as character data.
          compMode = CbRfcUtil.getCompModeForCharColumn(length);
          this.standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
          break;

        case 3:
          // Simple compression
          if (this.simpleColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices)) {break;}
            if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}
            // Same rule as for dates: the standard time encoding needs value compression and a
            // column free of invalid time characters, otherwise the column is written as
            // characters.
            if (!CbRfcUtil.containsInvalidTimeChars(table, isNestedFlat, actualIndex, indices)) {
              this.standardColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices);
              break;
            }
          }

          if (act_cntl.trace) {Trc.ab_rfctrc("No time compression active" + JCoRuntime.CRLF);}
          compMode = CbRfcUtil.getCompModeForCharColumn(length);
          this.standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
          break;

        case 2:
        case 7:
        case 23:
        case 24:
          // These types share the byte-column path with a fixed mode byte 'N', and the column
          // length goes to each serializer.
          compMode = 'N';
          // Simple compression
          if (this.simpleColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {break;}
          } 
          if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}

          // Standard
          this.standardColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
          break;

        case 6:
          // Numeric text columns use the fixed mode byte 'G' in all three steps.
          compMode = 'G';
          // Simple compression
          if (this.simpleColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {break;}
          } 
          if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}

          // Standard
          this.standardColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
          break;

        case 30:
          compMode = 'X';
          // Simple compression
          if (this.simpleColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {break;}
          } 
          if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}

          // Standard
          this.standardColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices);
          break;

        case 4:
          // Example: a binary column of 16 bytes gets 'L', and one of 15 bytes or fewer gets 'N'.
          compMode = length > 15 ? (byte)'L' : (byte)'N';
          // Simple compression
          if (this.simpleColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {break;}
          } 
          if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}

          // Standard
          this.standardColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
          break;

        case 29:
          compMode = 'S';
          // Simple compression
          if (this.simpleColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {break;}
          } 
          if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}

          // Standard
          this.standardColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices);
          break;

        case 40:
        case 51:
        case 52:
        case 53:
          // Simple compression
          if (this.simpleColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
            if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType);
          } else {
            if (act_cntl.trace) {Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt8ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
          } 
          break;

        case 8:
        case 54:
        case 55:
        case 56:
        case 57:
          // Simple compression
          if (this.simpleColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
            if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType);
          } else {
            if (act_cntl.trace) {Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt4ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
          }
          break;

        case 9:
        case 58:
        case 59:
          // Simple compression
          if (this.simpleColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
            if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType);
          } else {
            if (act_cntl.trace) {Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt2ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
          }
          break;

        case 10:
          // Simple compression
          if (this.simpleColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
          if (act_cntl.trace) {Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);}

          // Value compression if available
          if (useHighCompression) {
            if (this.compressionColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType)) {break;}
            if (act_cntl.trace) {Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short)0xffff, this.sendCodepageType);
          } else {
            if (act_cntl.trace) {Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);}
            this.standardColumnSerializer.serializeInt1ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
          }
          break;

        case 99:
          if (act_cntl.trace) {Trc.ab_rfctrc("serialize Subtable" + JCoRuntime.CRLF);}
          // No table compression
          this.standardColumnSerializer.serializeTableColumn(table, actualIndex, isNestedFlat, indices);
          break;
        
        default:
          // Any type not handled above ends the table with an exception; the columns before it are
          // already written.
          throw new CbRfcException("Wrong type in serializeTable: " + type);
      }
    }
    table.setRow(rowSave);
  }

  /**
   * Writes one type descriptor per column and then, for a positive row count, the count itself;
   * rowCount 0 writes no count.
   */
  private void serializeRecordMetaData(RecordMetaDataInternal metaData, int columnCount, int rowCount) throws RfcIoException {
    for (int i = 0; i < columnCount; i++) {
      serializeMetaDataType(metaData, i);
    }
    if (rowCount > 0) {
      if (act_cntl.trace) {Trc.ab_rfctrc("Serialize rowCount " + rowCount + JCoRuntime.CRLF);}
      // Counts below 0xffff fit in two bytes. Example: 70000 rows write 0xffff and then the full
      // count from longAsByteArray, so 0xffff works as an escape.
      this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(rowCount < 0xffff ? rowCount : 0xffff));
      if (rowCount >= 0xffff) this.compressor.compressAndWrite(RfcUtilities.longAsByteArray(rowCount));
    }
  }

  /**
   * Read only by the complex table visit, so it must be set before the changing tables are
   * visited.
   */
  public void setChangingParam(boolean isChangingParam) {
    this.isChangingParam = isChangingParam;
  }

}
