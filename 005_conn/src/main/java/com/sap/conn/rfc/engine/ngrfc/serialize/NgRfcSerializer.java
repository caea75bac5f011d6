/*
 * Writes the parameters of an RFC call into one compressed byte stream, as a visitor with one
 * visit method per parameter kind. Each visit writes a header of marker 81 and the UTF-8 name,
 * then a metadata block of marker, column count and type descriptors, then the values. All of
 * these go through one shared compressor. Single fields and structures are written field by field
 * through the type serializer. Tables are written column by column, and each column is offered to
 * up to three column writers in turn. close ends the stream, and an RfcIoException inside a visit
 * is traced when tracing is on and is not rethrown.
 */
package com.sap.conn.rfc.engine.ngrfc.serialize;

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
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.compress.CompressionFactory;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcType;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

/**
 * Holds the per-connection state: the control block, the send codepage row, the compression mode
 * and the column writers. The constructor builds all of these once, and all of them share one
 * compressor. The class also holds a changing-parameter flag that is set through setChangingParam.
 */
public final class NgRfcSerializer implements SerializationAwareVisitor {

    /**
     * Control block whose trace flag, role, delta-management setting and table-ID source steer the
     * visits.
     */
    private final RfcIoOpenCntl act_cntl;
    /**
     * Row index into every metadata lengths table used here; when it equals 1 it also sets the
     * flag passed to the NgRfcType mapping.
     */
    private final int sendCodepageType;
    /**
     * True when the NGRFC_COMP_OPT bit is set in the serialization format, whatever the other bits
     * hold. Only then does the compression column writer exist.
     */
    private final boolean expensiveCompression;

    /**
     * Sink for every byte written by this class and by the helper serializers. Bytes therefore
     * land in call order, and its counter gives the per-parameter sizes.
     */
    private final NgRfcDataCompressionBase compressor;

    /**
     * Writes single values of each type; the column writers built in the constructor share it.
     */
    private final NgRfcSerializerType typeSerializer;
    /**
     * Null unless expensiveCompression is set. It is only dereferenced when useHighCompression is
     * true, and that condition includes the same flag.
     */
    private final NgRfcSerializerCompressionColumn compressionColumnSerializer;
    /**
     * Last writer tried for every table column; it is called without checking a result, and it is
     * also given this serializer.
     */
    private final NgRfcSerializerColumn standardColumnSerializer;
    /**
     * First writer tried for each table column; a false return hands the column on to the next
     * writer.
     */
    private final NgRfcSerializerSimpleColumn simpleColumnSerializer;

    /**
     * Read only by visit(ComplexTableParameter), and there only in the server role.
     */
    private boolean isChangingParam;

    /**
     * Builds the converter and compressor from the control block, then gives every helper the same
     * compressor, so their output interleaves in the order the calls happen.
     */
    public NgRfcSerializer(RfcIoOpenCntl cntl) {
        act_cntl = cntl;
        expensiveCompression = (cntl.serializationFormat & NgRfcUtilCompression.NgRfcCompMask.NGRFC_COMP_OPT.getValue()) != 0;

        final Converter converter = new Converter(cntl);
        sendCodepageType = converter.getSendCodepageType();
        compressor = CompressionFactory.createCompressor(cntl, converter);

        typeSerializer = new NgRfcSerializerType(cntl, converter, compressor);

        if (expensiveCompression)
            compressionColumnSerializer = new NgRfcSerializerCompressionColumn(converter, compressor, typeSerializer);
        else
            compressionColumnSerializer = null;

        standardColumnSerializer = new NgRfcSerializerColumn(compressor, typeSerializer, this);
        simpleColumnSerializer = new NgRfcSerializerSimpleColumn(compressor, typeSerializer);

        isChangingParam = false;
    }

    /**
     * Writes the parameter header: the supplyOut byte, one length byte and the UTF-8 name. A name
     * longer than 30 characters is cut to its first 30 before encoding, so a 35-character name
     * sends 30. The length byte counts bytes, not characters, so a non-ASCII name gives a larger
     * value. That value is at most 90 for 30 characters, which fits the signed byte cast. Every
     * caller in this class passes 81.
     */
    public void serializeSupplyOutAndName(String parameterName, byte supplyOut) throws RfcIoException {
        compressor.compressAndWrite(supplyOut);
        byte[] b_name = null;
        if (parameterName.length() > 30)
            b_name = parameterName.substring(0, 30).getBytes(Utf8ByteToCharConverter.UTF_8);
        else
            b_name = parameterName.getBytes(Utf8ByteToCharConverter.UTF_8);
        compressor.compressAndWrite((byte) b_name.length);
        compressor.compressAndWrite(b_name);

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize supplyOut " + supplyOut + " name " + parameterName + " length " + b_name.length + JCoRuntime.CRLF);
        }
    }

    /**
     * Ends the stream with marker 69 and then closes the compressor. The marker must go first,
     * because it is written through the compressor being closed.
     */
    public void close() throws RfcIoException {
        compressor.compressAndWrite((byte) 69);
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Close" + JCoRuntime.CRLF);
        }
        compressor.close();
    }

    /**
     * Writes a bgRFC unit parameter: header, a one-column metadata block, then the unit's bytes as
     * XString data. The name comes from the parameter list metadata at the parameter's index;
     * getName is used only in the trace.
     */
    @Override
    public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
        try {
            serializeSupplyOutAndName(bgRfcParam.getParameterList().getMetaData().getName(bgRfcParam.getIndex()), (byte) 81);
            serializeUnitSerializer(bgRfcParam);
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - BgRfc parameter " + bgRfcParam.getName() + " not serialized successful", e);
            }
        }
    }

    /**
     * The metadata block is written before the type check. So a parameter not declared as type 30
     * throws after its header and metadata bytes are already in the stream.
     */
    private void serializeUnitSerializer(BgRfcUnit.UnitSerializer bgRfcParam) throws RfcIoException {
        DefaultParameterList params = bgRfcParam.getParameterList();
        AbstractMetaData md = params.getMetaData();
        int index = bgRfcParam.getIndex();
        serializeMetaData(md, index);
        int type = md.getTypes()[index];

        // 30 is the XString type
        if (type != 30)
            throw new CbRfcException("Wrong type: UnitSerializer has to be defined as type XString, not as " + NgRfcType.getTypeForValue((byte) type));

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize UnitSerializer: type " + type + JCoRuntime.CRLF);
        }
        // 88 is the same value marker that serializeField writes before XString data.
        compressor.compressAndWrite((byte) 88);
        typeSerializer.serializeXStringData(bgRfcParam.getBytes());
    }

    /**
     * Writes a single-field parameter, named by its index in its parameter list. When tracing or
     * monitoring is on, the compressor counter is reset first and read afterwards. The size stored
     * with setNumBytes then covers this parameter's header, metadata and value, and nothing else.
     */
    @Override
    public void visit(Parameter parameter) {
        if (act_cntl.trace || Middleware.isMonitorOn()) {
            compressor.resetNumWrittenByteCounter();
        }
        try {
            serializeSupplyOutAndName(parameter.getParameterList().getMetaData().getName(parameter.getIndex()), (byte) 81);
            serializeParameter(parameter.getParameterList(), parameter.getIndex());
            if (act_cntl.trace || Middleware.isMonitorOn()) {
                parameter.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - parameter " + parameter.getName() + " not serialized successful", e);
            }
        }
    }

    /**
     * Metadata and value use the same index into the parameter list, and the value must follow its
     * metadata.
     */
    private void serializeParameter(DefaultParameterList parameterList, int index) throws RfcIoException {
        serializeMetaData(parameterList.getMetaData(), index);
        serializeField(parameterList, index);
    }

    /**
     * Writes the metadata block for one value: marker 68, the bytes 0 and 1 as a column count of
     * 1, then the type descriptor of the field at index.
     */
    private void serializeMetaData(AbstractMetaData md, int index) throws RfcIoException {
        compressor.compressAndWrite((byte) 68);
        compressor.compressAndWrite((byte) 0, (byte) 1);
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize MD 68 columnCount 1" + JCoRuntime.CRLF);
        }

        serializeMetaDataType(md, index);
    }

    /**
     * Writes one column's type descriptor: the NgRfc type byte, then a two-byte length for types
     * that need one, then one decimals byte for packed BCD only. The RFC type is mapped with a
     * flag that is true only when sendCodepageType is 1.
     */
    private void serializeMetaDataType(RecordMetaDataInternal md, int index) throws RfcIoException {
        // With null metadata the type byte written is that of NGRFC_UNKNOWN.
        NgRfcType ngRfcType = NgRfcType.NGRFC_UNKNOWN;
        if (md != null) {
            ngRfcType = NgRfcType.getNgRfcTypeFromRfcType(md.getTypes()[index], sendCodepageType == 1);
        }
        compressor.compressAndWrite(ngRfcType.getValue());
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize type " + ngRfcType + JCoRuntime.CRLF);
        }

        if (NgRfcType.typeNeedsLength(ngRfcType)) {
            // The declared length is taken from the row of the lengths table chosen by the send
            // codepage type, as the lengths of the values.
            final int length = md.getLengths()[sendCodepageType][index];
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(length));
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Serialize type length " + length + JCoRuntime.CRLF);
            }
        }

        if (md != null && ngRfcType == NgRfcType.NGRFC_PBCD) {
            compressor.compressAndWrite(md.getDecimals()[index]);
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Serialize decimals " + md.getDecimals()[index] + JCoRuntime.CRLF);
            }
        }
    }

    /**
     * Writes one field value as a value marker byte followed by type-specific data from the type
     * serializer. Type and length come from the record's own metadata, and the length row is
     * picked by sendCodepageType.
     */
    private void serializeField(AbstractRecord record, int index) throws RfcIoException {
        // check initial bit
        if (!record.isInitialized(index)) {
            // An uninitialized field is sent as the single byte 73, with no marker or data,
            // whatever its type.
            compressor.compressAndWrite((byte) 73);
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Serialize initial 73" + JCoRuntime.CRLF);
            }
            return;
        }
        int type = record.getMetaData().getTypes()[index];
        int length = record.getMetaData().getLengths()[sendCodepageType][index];

        // 78 is the default marker. The trace below prints this default, not the marker a case may
        // choose afterwards.
        byte compMode = 78;
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + compMode + JCoRuntime.CRLF);
        }
        switch (type) {
            case 0:
            case 1:
            case 3: {
                // Character, date and time fields choose their marker by declared length: length 8
                // gives 67, and length 4 or less gives 79. The chosen marker is also passed to
                // serializeCharData.
                compMode = (length > 4) ? (byte) 67 : (byte) 79;
                compressor.compressAndWrite(compMode);
                typeSerializer.serializeCharData(record, index, compMode);
                break;
            }
            case 2: {
                compressor.compressAndWrite(compMode);
                typeSerializer.serializeBCD(record, index, length);
                break;
            }
            case 4: {
                // Raw bytes switch to marker 76 above 21 bytes: length 22 gives 76 and length 21
                // gives 78. serializeTable uses 15 as its threshold for the same type.
                compMode = (length > 21) ? (byte) 76 : (byte) 78;
                compressor.compressAndWrite(compMode);
                typeSerializer.serializeBinaryData(record, index, length, compMode);
                break;
            }
            case 6: {
                // Type 6 always uses marker 77, and the same value is passed on to the type
                // serializer.
                compressor.compressAndWrite((byte) 77);
                typeSerializer.serializeNumcData(record, index, length, (byte) 77);
                break;
            }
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
            case 59: {
                // These numeric types share the default marker and one serializeNumber path. Type
                // 7 is among them here, while serializeTable writes type 7 columns as byte
                // columns.
                compressor.compressAndWrite(compMode);
                typeSerializer.serializeNumber(record, index, length);
                break;
            }
            case 23:
            case 24: {
                compressor.compressAndWrite(compMode);
                typeSerializer.serializeDecFloat(record, index, length);
                break;
            }
            case 29: {
                compressor.compressAndWrite((byte) 83);
                typeSerializer.serializeStringData(record, index);
                break;
            }
            case 30: {
                compressor.compressAndWrite((byte) 88);
                typeSerializer.serializeXStringData(record, index);
                break;
            }

            // Written as a subtable (marker 75) with table ID 0; no value marker precedes it.
            case 99: {
                // a Structure containing a table is serialized as a table
                serializeTable(record.decodeTABLE(index), true, true, 0);
                break;
            }

            // Structure fields (type 17) have no case here. serializeNested descends into them
            // before calling this method; serializeFlat does not, so a type-17 field there ends in
            // this exception.
            default: {
                throw new CbRfcException("Wrong type in serializeField " + type);
            }
        }
    }

    /**
     * Writes a structure parameter through serializeNestedType2, with the same byte-count
     * bookkeeping as visit(Parameter). The complex parameter is cast to DefaultStructure.
     */
    @Override
    public void visit(ComplexStructureParameter structureParameter) {
        if (act_cntl.trace || Middleware.isMonitorOn()) {
            compressor.resetNumWrittenByteCounter();
        }
        try {
            serializeSupplyOutAndName(structureParameter.getName(), (byte) 81);
            serializeNestedType2((DefaultStructure) structureParameter.getComplexParameter());
            if (act_cntl.trace || Middleware.isMonitorOn()) {
                structureParameter.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - complex structure parameter " + structureParameter.getName() + " not serialized successful", e);
            }
        }
    }

    /**
     * Writes marker 68, the column count and one type descriptor per column, with no row count,
     * then all values through serializeNested. A structure holding a table is described by its own
     * hierarchical metadata; any other structure is described by its type-1 metadata.
     */
    protected void serializeNestedType2(DefaultStructure structure) throws RfcIoException {
        compressor.compressAndWrite((byte) 68);

        DefaultRecordMetaData recordMetaData = structure.getRecordMetaData();
        RecordMetaDataInternal metaData = recordMetaData;
        if (!recordMetaData.containsTable()) {
            metaData = recordMetaData.getType1MetaData();
            assert (metaData != null);
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Serialize nested type 2 structure does not contain a table" + JCoRuntime.CRLF);
            }
        }

        // The count comes from whichever metadata was chosen, so the number of descriptors written
        // matches it.
        int columnCount = metaData.getFieldCount();
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount));
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize nested type 2 structure 68 columnCount " + columnCount + JCoRuntime.CRLF);
        }

        serializeRecordMetaData(metaData, columnCount, 0);
        // Values are written by walking the structure itself, descending into substructures in
        // field order.
        serializeNested(structure);
    }

    /**
     * Writes a structure whose fields are sent by index without descent; no byte count is recorded
     * for it.
     */
    @Override
    public void visit(FlatStructure flatStructure) {
        try {
            serializeSupplyOutAndName(flatStructure.getName(), (byte) 81);
            serializeFlat(flatStructure.getStructure());
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - parameter " + flatStructure.getName() + " not serialized successful", e);
            }
        }
    }

    /**
     * Same layout as serializeNestedType2, but it always uses the record's own metadata and a flat
     * loop over its fields.
     */
    protected void serializeFlat(DefaultStructure structure) throws RfcIoException {
        compressor.compressAndWrite((byte) 68);
        DefaultRecordMetaData metaData = structure.getRecordMetaData();
        int columnCount = metaData.getFieldCount();
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount));
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize structure 68 columnCount " + columnCount + JCoRuntime.CRLF);
        }

        serializeRecordMetaData(metaData, columnCount, 0);

        // Each index serves as both the descriptor index and the field index, so values follow the
        // descriptors one to one.
        for (int i = 0; i < columnCount; i++) {
            serializeField(structure, i);
        }
    }

    /**
     * Writes a structure with type-1 metadata. Like visit(FlatStructure), it records no byte
     * count.
     */
    @Override
    public void visit(NestedStructure parameter) {
        try {
            serializeSupplyOutAndName(parameter.getName(), (byte) 81);
            serializeNestedType1(parameter.getStructure());
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - parameter " + parameter.getName() + " not serialized successful", e);
            }
        }
    }

    protected void serializeNestedType1(DefaultStructure structure) throws RfcIoException {
        compressor.compressAndWrite((byte) 68);

        // always send type1
        DefaultRecordMetaData.Type1MetaData type1MetaData = structure.getRecordMetaData().getType1MetaData();
        int columnCount = type1MetaData.getFieldCount();
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount));
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize nested type 1 structure 68 columnCount " + columnCount + JCoRuntime.CRLF);
        }

        // A row count of 0 means no row count is written for a structure.
        serializeRecordMetaData(type1MetaData, columnCount, 0);
        serializeNested(structure);
    }

    /**
     * Depth-first walk: a type-17 field recurses into its substructure, and every other field goes
     * to serializeField. Values therefore appear in pre-order over the leaf fields.
     */
    private void serializeNested(DefaultStructure structure) throws RfcIoException {
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize nested type structure" + JCoRuntime.CRLF + structure + JCoRuntime.CRLF);
        }
        // The visit order in this loop fixes the order of values on the wire. The loop bound and
        // the types are read again from the metadata on each pass.
        for (int i = 0; i < structure.getMetaData().getFieldCount(); i++) {
            // 17 is the structure type
            if (structure.getMetaData().getTypes()[i] == 17) {
                serializeNested(structure.decodeSTRUCTURE(i));
            } else {
                serializeField(structure, i);
            }
        }
    }

    /**
     * Writes a complex table parameter as a top-level table with table ID 0, counting bytes as
     * visit(Parameter) does. In the server role with the changing flag set, a table for which
     * isOnlyModifiedInNgRfc returns true is skipped entirely, header included.
     */
    @Override
    public void visit(ComplexTableParameter tableParameter) {
        // don't send unmodified out tables
        if (act_cntl.rfc_role == 'S' && isChangingParam)
            if (((DefaultTable) tableParameter.getComplexParameter()).isOnlyModifiedInNgRfc()) {
                return;
            }

        if (act_cntl.trace || Middleware.isMonitorOn()) {
            compressor.resetNumWrittenByteCounter();
        }
        try {
            serializeSupplyOutAndName(tableParameter.getName(), (byte) 81);
            serializeTable((DefaultTable) (tableParameter.getComplexParameter()), false, true, 0);
            if (act_cntl.trace || Middleware.isMonitorOn()) {
                tableParameter.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - complex table parameter " + tableParameter.getName() + " not serialized successful", e);
            }
        }
    }

    /**
     * Writes a table parameter as a top-level table. In the server role, a table for which
     * isOnlyModifiedInNgRfc returns true is skipped whatever the changing flag holds. With delta
     * management on, the table ID is asked from act_cntl.getNextTableId, which a skipped table
     * never reaches; otherwise the ID is 0. No byte count is recorded.
     */
    @Override
    public void visit(TableParameter tableParameter) {
        // don't send unmodified out tables
        if (act_cntl.rfc_role == 'S')
            if (tableParameter.getTable().isOnlyModifiedInNgRfc()) {
                return;
            }
        try {
            serializeSupplyOutAndName(tableParameter.getName(), (byte) 81);
            serializeTable(tableParameter.getTable(), false, true, act_cntl.useDeltaManagement ? act_cntl.getNextTableId(tableParameter) : 0);
        } catch (RfcIoException e) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - table parameter " + tableParameter.getName() + " not serialized successful", e);
            }
        }
    }

    /**
     * Writes one table: an optional marker, the column count with the top bit set, the table ID,
     * the descriptors and row count, then the values column by column. isSubTable picks marker 75
     * over 68, and isFirstRow false leaves the marker out. Rows that hold substructures but no
     * table are sent flattened: type-1 metadata describes the leaf columns, and each leaf is
     * located through a path of indices.
     */
    protected void serializeTable(DefaultTable table, boolean isSubTable, boolean isFirstRow, int possibleTableID) throws RfcIoException {
        DefaultRecordMetaData recordMetaData = null;
        RecordMetaDataInternal potentialFlatMetaData = null;
        boolean isNestedFlat = false;
        int columnCount;

        if (table.getNumRows() == 0) {
            // an empty table is sent with metadata only
            columnCount = 0;
        } else {
            recordMetaData = table.getRecordMetaData();
            potentialFlatMetaData = recordMetaData;
            // 17 is the structure type. A structure of one field leaves the field count unchanged,
            // so isFlat() is no sign of a nested structure.
            for (int i = 0; i < recordMetaData.getFieldCount() && !recordMetaData.containsTable(); i++)
                isNestedFlat |= recordMetaData.getTypes()[i] == 17;
            if (isNestedFlat) {
                // it is a flat structure with a nested structure, so use type 1 metaData
                potentialFlatMetaData = recordMetaData.getType1MetaData();
                assert (potentialFlatMetaData != null);
                // Each flat column index is mapped back to a field inside a
                // substructure, and the indices list carries that path to the column serializers.
            }
            // The count is the number of top-level fields, or of leaf columns when the rows are
            // flattened. For example, one plain field plus a three-field substructure counts 4.
            columnCount = potentialFlatMetaData.getFieldCount();
        }

        // send metaData and (first) row
        if (isFirstRow)
            compressor.compressAndWrite(isSubTable ? (byte) 75 : (byte) 68);

        // The top bit marks a table count: 3 columns are sent as 0x8003, and an empty table as
        // 0x8000.
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount | 0x8000));
        // The ID is written even when it is 0, as it is for subtables and complex tables.
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(possibleTableID));

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize table " + (isSubTable ? 75 : 68)
                    + " columnCount " + columnCount + " tableID " + possibleTableID + JCoRuntime.CRLF + table + JCoRuntime.CRLF);
        }

        // The row count is passed only when there are columns, so an empty table gets neither
        // descriptors nor a row count.
        serializeRecordMetaData(potentialFlatMetaData, columnCount, columnCount > 0 ? table.getNumRows() : 0);

        // Nothing more is written for an empty table; the current row and the column writers are
        // left untouched.
        if (columnCount == 0 || table.getNumRows() == 0)
            return;

        // High compression needs both the format bit and at least 250 rows. A table of 249 rows
        // uses only the simple and standard writers, while one of 250 may also use the compression
        // writer.
        final boolean useHighCompression = expensiveCompression && (table.getNumRows() >= 250);
        if (useHighCompression) {
            // A new array with one entry per row is handed over for each such table.
            compressionColumnSerializer.setPosInValueList(new short[table.getNumRows()]);
        }

        // The column writers move the table's current row; it is put back after the last column so
        // the caller sees the row it left.
        final int rowSave = table.getRow();

        // One list serves every column. In the flattened case mapFlatToHierarchicalIndex fills it
        // with the path to column i; otherwise it is not filled here and is passed on as created.
        final ArrayList<Integer> indices = new ArrayList<>(10);
        for (int i = 0; i < columnCount; i++) {
            int actualIndex;
            int type;
            int length;

            // For flattened rows the returned metadata belongs to the structure that holds the
            // column, and actualIndex is the field index within it. Type and length are therefore
            // read from that structure, not from the top-level record.
            if (isNestedFlat) {
                DefaultRecordMetaData currentStruct = NgRfcUtil.mapFlatToHierarchicalIndex(recordMetaData, i, indices);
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
            // Most cases try the simple writer, then the compression writer only under high
            // compression, then the standard writer, stopping at the first true return. A type
            // with no case throws after the columns before it have been written.
            switch (type) {
                case 0: {
                    // The marker for character columns comes from NgRfcUtil, based on the declared
                    // length.
                    final byte compMode = NgRfcUtil.getCompModeForCharColumn(length);
                    if (simpleColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;
                }
                case 1: {
                    if (simpleColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    // Without high compression, a date column the simple writer rejects goes
                    // straight to the character fallback below. With high compression, the
                    // standard date writer is used only when no invalid date characters are found;
                    // otherwise the column is also sent as characters.
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices))
                            break;
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        if (!NgRfcUtil.containsInvalidDateChars(table, isNestedFlat, actualIndex, indices)) {
                            standardColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices);
                            break;
                        }
                    }
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No date compression active" + JCoRuntime.CRLF);
                    }
                    final byte compMode = NgRfcUtil.getCompModeForCharColumn(length);
                    standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;
                }
                case 3: {
                    if (simpleColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    // Same order as for dates, using the time writers and the
                    // invalid-time-character check.
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices))
                            break;
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        if (!NgRfcUtil.containsInvalidTimeChars(table, isNestedFlat, actualIndex, indices)) {
                            standardColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices);
                            break;
                        }
                    }
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No time compression active" + JCoRuntime.CRLF);
                    }
                    final byte compMode = NgRfcUtil.getCompModeForCharColumn(length);
                    standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;
                }
                case 2:
                case 7:
                case 23:
                case 24: {
                    // Types 2, 7, 23 and 24 are all written as byte columns with marker 78.
                    final byte compMode = 78;
                    if (simpleColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
                    break;
                }
                case 6: {
                    // Type 6 columns use marker 71 here, while a single type-6 field in
                    // serializeField uses 77.
                    final byte compMode = 71;
                    if (simpleColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
                    break;
                }
                case 29: {
                    final byte compMode = 83;
                    if (simpleColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;
                }
                case 30: {
                    final byte compMode = 88;
                    if (simpleColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;
                }
                case 10: {
                    if (simpleColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    // For integer columns the standard writer also depends on the mode. Under high
                    // compression its compressed variant is called with -1; otherwise its
                    // WithoutCompression variant is used.
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                            break;
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short) -1);
                    } else {
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt1ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;
                }
                case 9:
                case 58:
                case 59: {
                    if (simpleColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                            break;
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short) -1);
                    } else {
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt2ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;
                }
                case 8:
                case 54:
                case 55:
                case 56:
                case 57: {
                    if (simpleColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                            break;
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short) -1);
                    } else {
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt4ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;
                }
                case 40:
                case 51:
                case 52:
                case 53: {
                    if (simpleColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short) -1))
                            break;
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short) -1);
                    } else {
                        if (act_cntl.trace) {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt8ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;
                }
                case 4: {
                    // Raw bytes switch to marker 76 above 15 bytes here: length 16 gives 76 and
                    // length 15 gives 78.
                    final byte compMode = (length > 15) ? (byte) 76 : (byte) 78;
                    if (simpleColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices))
                        break;
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
                    break;
                }
                case 99: {
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("serialize Subtable" + JCoRuntime.CRLF);
                    }
                    // Nested table columns skip the simple and compression writers and always use
                    // the standard writer.
                    standardColumnSerializer.serializeTableColumn(table, actualIndex, isNestedFlat, indices);
                    break;
                }
                default: {
                    throw new CbRfcException("Wrong type in serializeTable: " + type);
                }
            }
        }
        table.setRow(rowSave);
    }

    /**
     * Writes one type descriptor per column and, when rowCount is positive, the row count. A count
     * below 65535 takes two bytes. From 65535 up, the two bytes hold 65535 and longAsByteArray
     * adds the full count, so 70000 rows are sent as 65535 and then 70000.
     */
    private void serializeRecordMetaData(RecordMetaDataInternal metaData, int columnCount, int rowCount) throws RfcIoException {
        for (int i = 0; i < columnCount; i++) {
            serializeMetaDataType(metaData, i);
        }
        // Structures and empty tables pass 0 here, so no count is written for them.
        if (rowCount > 0) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Serialize rowCount " + rowCount + JCoRuntime.CRLF);
            }
            // row counts of 65535 and more are followed by the full count
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray((rowCount < 65535) ? rowCount : 65535));
            if (rowCount >= 65535) {
                compressor.compressAndWrite(RfcUtilities.longAsByteArray(rowCount));
            }
        }
    }

    /**
     * Only visit(ComplexTableParameter) reads this flag, and only in the server role. It keeps its
     * value until set again, so it applies to every later visit.
     */
    public void setChangingParam(boolean isChangingParam) {
        this.isChangingParam = isChangingParam;
    }
}
