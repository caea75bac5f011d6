/*
 * Checks the column-based serialization round trip with no network. A function's import parameters
 * and its ROWS table are written by NgRfcSerializer to a recorder-type handle whose channel stores
 * the blocks in a shared payload. A second handle, accepted on that same payload, reads them with
 * RfcGetData into a fresh function of the same template. transfer does the pairing, and parameters
 * and tables wrap the function's lists in the engine's adapters, each holding a Converter bound to
 * its handle. Every handle opened is recorded, then closed and released after each test.
 */
package com.sap.conn.rfc.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.engine.ngrfc.serialize.NgRfcSerializer;

/**
 * Column-based parameters (containers 20480/20481) written by the column serializer through the
 * recorder driver are read back by RfcGetData into the parameters.
 */
class ColumnBasedReceiveTest {

    /**
     * Handles opened by transfer, writer first and then reader; release empties the handle back
     * into the pool after each test.
     */
    private final List<RfcIoOpenCntl> handles = new ArrayList<RfcIoOpenCntl>();

    @BeforeAll
    static void startRuntime() {
        // Calling the JCo class once starts the runtime before engine classes are used directly.
        JCo.getVersion();
    }

    @AfterEach
    void release() {
        for (RfcIoOpenCntl h : handles) {
            h.RfcClose();
            RfcIoControl.release(h);
        }
    }

    /**
     * 1 is the column-based format alone; 0x02 adds ZLIB, 0x04 LZ4, 0x10 the fast ZLIB level and
     * 0x20 value compression of tables of 250 rows or more.
     */
    @ParameterizedTest
    @ValueSource(ints = { 0x01, 0x21, 0x03, 0x13, 0x23, 0x05, 0x25 })
    void columnBasedParametersAreReadBack(int format) throws Exception {
        // One CHAR, one INT and one STRING import, plus 6000 rows. That is far past 250, so the
        // formats with bit 0x20 send the table through value compression.
        JCoFunctionTemplate template = template();
        JCoFunction sent = template.getFunction();
        sent.getImportParameterList().setValue("TEXT", "column");
        sent.getImportParameterList().setValue("COUNT", 4711);
        sent.getImportParameterList().setValue("NOTE", "a string of some length");
        JCoTable rows = sent.getTableParameterList().getTable("ROWS");
        for (int i = 0; i < 6000; i++) {
            rows.appendRow();
            rows.setValue("ID", i);
            rows.setValue("NAME", "N" + i);
        }

        JCoFunction received = template.getFunction();
        // tables[0] is the reader's ROWS adapter; its active flag shows the reader matched the
        // sent table by name.
        IRfcTable[] tables = transfer(sent, received, format);

        assertEquals("column", received.getImportParameterList().getString("TEXT"));
        assertEquals(4711, received.getImportParameterList().getInt("COUNT"));
        assertEquals("a string of some length", received.getImportParameterList().getString("NOTE"));
        assertTrue(tables[0].isActive());
        JCoTable rowsIn = received.getTableParameterList().getTable("ROWS");
        // All 6000 rows must arrive in order: row i carries ID i and NAME "N"+i, e.g. row 5999 has
        // ID 5999 and NAME "N5999".
        assertEquals(6000, rowsIn.getNumRows());
        for (int i = 0; i < 6000; i++) {
            rowsIn.setRow(i);
            assertEquals(i, rowsIn.getInt("ID"));
            assertEquals("N" + i, rowsIn.getString("NAME"));
        }
    }

    /** A structure of one field leaves the row's field count as it is when flattened. */
    @Test
    void tableRowsWithOneFieldStructureAreReadBack() throws Exception {
        // ZIN holds a single CHAR field B, and ROW holds ID and the structure S. Flattened, a row
        // has the fields ID and B, which is two fields, the same count as ID plus S.
        JCoRecordMetaData inner = JCo.createRecordMetaData("ZIN");
        inner.add("B", JCoMetaData.TYPE_CHAR, 4, 0, 8, 0);
        inner.lock();
        JCoRecordMetaData row = JCo.createRecordMetaData("ROW");
        row.add("ID", JCoMetaData.TYPE_CHAR, 4, 0, 8, 0);
        row.add("S", JCoMetaData.TYPE_STRUCTURE, 4, 8, inner);
        row.lock();
        JCoListMetaData tables = JCo.createListMetaData("TABLES");
        tables.add("ROWS", JCoMetaData.TYPE_TABLE, row, 0);
        tables.lock();
        // Only a table list is given and the other lists are null, so parameters() later gives an
        // empty import array for this function.
        JCoFunctionTemplate template = JCo.createFunctionTemplate("Z_NESTED", null, null, null, tables, null);
        JCoFunction sent = template.getFunction();
        JCoTable rows = sent.getTableParameterList().getTable("ROWS");
        for (int i = 0; i < 3; i++) {
            rows.appendRow();
            rows.setValue("ID", "I" + i);
            rows.getStructure("S").setValue("B", "B" + i);
        }

        JCoFunction received = template.getFunction();
        // Format 1 is the column-based format with no compression.
        transfer(sent, received, 1);

        JCoTable rowsIn = received.getTableParameterList().getTable("ROWS");
        assertEquals(3, rowsIn.getNumRows());
        // The last row is checked, so an off-by-one in the row count or in a field offset would
        // show in ID or B.
        rowsIn.setRow(2);
        assertEquals("I2", rowsIn.getString("ID"));
        assertEquals("B2", rowsIn.getStructure("S").getString("B"));
    }

    /**
     * Z_COLUMNS has the imports TEXT (CHAR), COUNT (INT) and NOTE (STRING), and a table ROWS whose
     * row has an INT field ID and a CHAR field NAME.
     */
    private static JCoFunctionTemplate template() {
        JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
        imports.add("TEXT", JCoMetaData.TYPE_CHAR, 10, 20, 0);
        imports.add("COUNT", JCoMetaData.TYPE_INT, 4, 4, 0);
        imports.add("NOTE", JCoMetaData.TYPE_STRING, 8, 8, 0);
        imports.lock();
        JCoRecordMetaData row = JCo.createRecordMetaData("ROW");
        row.add("ID", JCoMetaData.TYPE_INT, 4, 0, 4, 0);
        row.add("NAME", JCoMetaData.TYPE_CHAR, 8, 4, 16, 4);
        row.lock();
        JCoListMetaData tables = JCo.createListMetaData("TABLES");
        tables.add("ROWS", JCoMetaData.TYPE_TABLE, row, 0);
        tables.lock();
        return JCo.createFunctionTemplate("Z_COLUMNS", imports, null, null, tables, null);
    }

    /**
     * Writes the import parameters and the table of sent in the given format to a recorder handle,
     * then reads them into received. Gives the reader's tables.
     */
    private IRfcTable[] transfer(JCoFunction sent, JCoFunction received, int format) throws Exception {
        // The payload is the only link between the two handles: the writer's recorder channel
        // appends blocks to it and the reader's channel takes them from it, so both channels must
        // get this same instance.
        BgRfcUnit.FunctionPayload payload = new BgRfcUnit.FunctionPayload();
        RfcIoOpenCntl writer = RfcIoControl.ab_rfcopen("c", "DEST", RfcIoOpenCntl.RFC_TYPE_RECORDER, null);
        handles.add(writer);
        ((RfcTypeRecorder) writer.getChannel()).setCurrentFunctionData(payload);
        // as a connected handle has them
        writer.setCommunicationCodepage("4102");
        writer.lang = "E";
        // The format bits stored on the handle choose column-based writing and the compression the
        // serializer applies.
        writer.serializationFormat = format;
        // Imports are written first and the table after them. close then ends the serializer's
        // output, and ab_rfcend ends the record, so the reader finds a complete unit.
        NgRfcSerializer serializer = new NgRfcSerializer(writer);
        for (IRfcParameter p : parameters(sent, writer))
            ((Parameter) p).accept(serializer);
        for (IRfcTable t : tables(sent, writer))
            ((TableParameter) t).accept(serializer);
        serializer.close();
        RfcPut.ab_rfcend(writer);

        // Accepting with a recorder info gives the reader a recorder channel as well; its codepage
        // has to match the writer's 4102 so that character fields decode.
        RfcIoOpenCntl reader = RfcIoControl.ab_rfcaccept(new BgRfcRecorderInfo(), null);
        handles.add(reader);
        ((RfcTypeRecorder) reader.getChannel()).setCurrentFunctionData(payload);
        reader.setCommunicationCodepage("4102");
        // The table adapters are built before the read and returned, so the caller can check their
        // state after RfcGetData has filled them.
        IRfcTable[] tables = tables(received, reader);
        // Only the import and table slots are filled; the others are null because the writer sent
        // nothing else.
        reader.RfcGetData(parameters(received, reader), null, null, tables, null);
        return tables;
    }

    private static IRfcParameter[] parameters(JCoFunction function, RfcIoOpenCntl cntl) {
        DefaultParameterList list = (DefaultParameterList) function.getImportParameterList();
        Converter converter = new Converter(cntl);
        // A function without an import list gives an empty array. Z_COLUMNS gives three adapters,
        // one per field index 0 to 2.
        IRfcParameter[] parameters = new IRfcParameter[list == null ? 0 : list.getFieldCount()];
        for (int i = 0; i < parameters.length; i++)
            parameters[i] = new Parameter(list, i, converter);
        return parameters;
    }

    private static IRfcTable[] tables(JCoFunction function, RfcIoOpenCntl cntl) {
        // Only the ROWS table is transferred; it is wrapped as an anonymous TableParameter with
        // index 0 and a converter for the given handle.
        DefaultTable table = (DefaultTable) function.getTableParameterList().getTable("ROWS");
        return new IRfcTable[] { new TableParameter(table, "ROWS", new Converter(cntl), 0) {
        } };
    }
}
