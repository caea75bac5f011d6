/*
 * Drives the RFC engine end to end through recorder-type handles with no network. One handle
 * writes a call, a reply or an application error into a shared FunctionPayload. Another handle,
 * accepted on that payload, reads it back into the test's own Param and Table classes, and the
 * test compares the bytes. Param and Table are minimal in-memory implementations of the engine's
 * parameter and table interfaces, so each comparison sees exactly the bytes the engine delivered.
 * writer, reader and receiver record each handle they open so release closes and returns it after
 * the test; receiver also sets the caller role needed to read a reply. Further tests cover handle
 * pooling and lookup, nested decimal conversion, and restoring an uncompressed table stream into
 * shorter rows.
 */
package com.sap.conn.rfc.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * A call, its reply and an ABAP exception written by one handle through the recorder driver and
 * read back by another.
 */
class RfcCallReceiveTest {

    /**
     * Every handle opened in a test; release closes each and returns it to the pool. A test that
     * releases a handle itself removes it from the list first, so it is not released twice.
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

    @Test
    void callIsReadBackIntoTheParameters() throws Exception {
        BgRfcUnit.FunctionPayload payload = new BgRfcUnit.FunctionPayload();
        // Three rows of 12 bytes each; table seeds its random source with the row count, so the
        // contents are the same on every run.
        Table rows = table("ROWS", 12, 3);
        // a value of 65535 bytes or more carries a 4-byte length
        Param blob = new Param("BLOB", table("B", 70000, 1).getBytes(0));
        // The call carries two imports (IN, BLOB), two requested exports, one changing parameter
        // and two tables, the second of which has no rows.
        writer(payload).RfcCall("Z_READ", params(param("IN", "hello"), blob), params(param("OUT1", ""), param("OUT2", "")),
                params(param("CHG", "before")), new IRfcTable[] { rows, table("EMPTY", 8, 0) }, false,
                AbapClassException.Mode.OFF);

        RfcIoOpenCntl reader = reader(payload);
        // The reader's parameters start with filler of other lengths; after the read each must
        // hold exactly the bytes sent, e.g. IN goes from "-----" to "hello".
        Param in = param("IN", "-----");
        Param blobIn = param("BLOB", "");
        Param chg = param("CHG", "------");
        Param out1 = param("OUT1", "");
        Param out2 = param("OUT2", "");
        // OUT3 was not among the exports the caller requested, so the read must leave it inactive.
        Param notRequested = param("OUT3", "");
        Table rowsIn = table("ROWS", 12, 0);
        Table empty = table("EMPTY", 8, 0);
        // Two rows are put into EMPTY beforehand; the read must clear them, because the caller
        // sent this table with no rows.
        empty.appendRows(2);
        // The function name is read first, as in each test here, and the parameter data after it.
        assertEquals("Z_READ", reader.RfcGetName());
        reader.RfcGetData(params(in, blobIn), params(out1, out2, notRequested), params(chg), new IRfcTable[] { rowsIn, empty },
                null);

        assertEquals("hello", in.text());
        assertArrayEquals(blob.value, blobIn.value);
        assertEquals("before", chg.text());
        // Exports the caller requested are marked active on the reading side, even though they
        // carry no value.
        assertTrue(out1.active && out2.active);
        assertFalse(notRequested.active);
        assertTrue(rowsIn.active && empty.active);
        assertEquals(rows.rows.size(), rowsIn.rows.size());
        for (int i = 0; i < rows.rows.size(); i++)
            assertArrayEquals(rows.rows.get(i), rowsIn.rows.get(i));
        assertEquals(0, empty.getNumRows());

        // every recorded block is consumed: the next read finds the connection closed
        RfcException closed = assertThrows(RfcException.class, reader::RfcGetName);
        // Return code 6 is what a read reports once the payload holds no more blocks.
        assertEquals(6, closed.getRc());
    }

    @ParameterizedTest
    @EnumSource(AbapClassException.Mode.class)
    void callCarriesClassExceptionModePassportAndResetRequest(AbapClassException.Mode mode) throws Exception {
        BgRfcUnit.FunctionPayload payload = new BgRfcUnit.FunctionPayload();
        RfcIoOpenCntl writer = writer(payload);
        // Four bytes set as the client id; the reader must return an array with the same content.
        byte[] passport = { 1, 2, 3, 4 };
        writer.RfcSetClientId(passport);
        // The first call is stateful and must not request a context reset; the stateless call
        // below must request one.
        writer.setStateful(true);
        writer.RfcCall("Z_MODE", null, null, null, null, false, mode);

        RfcIoOpenCntl reader = reader(payload);
        assertEquals("Z_MODE", reader.RfcGetName());
        // With every list null, the read still takes the call's header data: the exception mode,
        // the client id and the reset request.
        reader.RfcGetData(null, null, null, null, null);
        assertEquals(mode, reader.abapClassExceptionMode);
        assertArrayEquals(passport, reader.RfcGetClientId());
        // only a stateless call asks the server to reset its context
        assertFalse(reader.resetServerContextRequested());

        BgRfcUnit.FunctionPayload statelessPayload = new BgRfcUnit.FunctionPayload();
        writer(statelessPayload).RfcCall("Z_MODE", null, null, null, null, false, mode);
        RfcIoOpenCntl statelessReader = reader(statelessPayload);
        statelessReader.RfcGetName();
        statelessReader.RfcGetData(null, null, null, null, null);
        assertTrue(statelessReader.resetServerContextRequested());
    }

    @Test
    void releasedHandleIsReusedWithoutTheStateOfItsLastCall() throws Exception {
        BgRfcUnit.FunctionPayload payload = new BgRfcUnit.FunctionPayload();
        writer(payload).RfcCall("Z_RESET", null, null, null, null, false, AbapClassException.Mode.OFF);
        RfcIoOpenCntl used = reader(payload);
        used.RfcGetName();
        used.RfcGetData(null, null, null, null, null);
        // Taken off the list so release after the test does not release it a second time.
        handles.remove(used);
        used.RfcClose();
        RfcIoControl.release(used);

        // released handles are handed out again oldest first
        RfcIoOpenCntl reused = null;
        // Readers are opened until the pool hands back the released handle. The bound of 1000
        // keeps the loop finite, and the assertion below fails if the handle never returns.
        for (int i = 0; i < 1000 && reused != used; i++)
            reused = reader(new BgRfcUnit.FunctionPayload());
        assertTrue(reused == used);
        // The call read on this handle was stateless and requested a reset; the reused handle must
        // not keep that request.
        assertFalse(reused.resetServerContextRequested());
    }

    @Test
    void handlesPastTheFirstThousandAreFound() throws Exception {
        // Readers are opened until one has an hrfc number of 1000 or more; ab_rfccntl must still
        // map that number to the very same handle object.
        RfcIoOpenCntl h;
        do
            h = reader(new BgRfcUnit.FunctionPayload());
        while (h.hrfc < 1000);
        assertSame(h, RfcIoControl.ab_rfccntl(h.hrfc));
    }

    @ParameterizedTest
    @ValueSource(ints = { 0, RfcIoOpenCntl.RFCPROT_SPACE_COMPRESSION, RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION })
    void replyIsReadBackUnderEachTableProtocol(int protocol) throws Exception {
        BgRfcUnit.FunctionPayload payload = new BgRfcUnit.FunctionPayload();
        RfcIoOpenCntl writer = writer(payload);
        // The writer's protocol field sets how table rows go out: 0, or the space or LZ
        // compression named by the constants.
        writer.protocol = protocol;
        // 400 rows of 100 bytes span more than one 28560-byte driver block
        Table big = table("BIG", 100, 400);
        // RfcSendData writes the reply side: the export RESULT, the changing CHG and two tables.
        // flushServerConnection pushes out the last block, and the payload must then hold more
        // than one block.
        writer.RfcSendData(params(param("RESULT", "done")), params(param("CHG", "after")),
                new IRfcTable[] { big, table("NONE", 4, 0) });
        writer.flushServerConnection();
        assertTrue(payload.size() > 1);

        RfcIoOpenCntl reader = reader(payload);
        // Role 'C' makes the reader the caller waiting for a reply, so the data is read with
        // RfcReceive instead of RfcGetName and RfcGetData.
        reader.rfc_role = 'C';
        Param result = param("RESULT", "----");
        Param chg = param("CHG", "-----");
        Table bigIn = table("BIG", 100, 0);
        Table none = table("NONE", 4, 0);
        reader.RfcReceive(params(result), params(chg), new IRfcTable[] { bigIn, none }, null);

        assertEquals("done", result.text());
        assertEquals("after", chg.text());
        assertEquals(400, bigIn.getNumRows());
        for (int i = 0; i < 400; i++)
            assertArrayEquals(big.rows.get(i), bigIn.rows.get(i), "row " + i);
        assertTrue(none.active);
        assertEquals(0, none.getNumRows());
    }

    /** A nested structure read a second time holds the second decimal, not a mix of both. */
    @Test
    void nestedDecimalIsReplacedWhenReadAgain() throws Exception {
        JCoRecordMetaData inner = JCo.createRecordMetaData("ZDEC");
        inner.add("D", JCoMetaData.TYPE_DECF16, 8, 0, 8, 0);
        inner.lock();
        // The outer structure holds the decimal structure as field S and is marked as a nested
        // type 1 structure before it is locked.
        JCoRecordMetaData outer = JCo.createRecordMetaData("ZOUTER");
        outer.add("S", JCoMetaData.TYPE_STRUCTURE, 0, 0, inner);
        ((DefaultRecordMetaData) outer).markAsNestedType1Structure();
        outer.lock();
        RfcIoOpenCntl cntl = writer(new BgRfcUnit.FunctionPayload());
        // The converter is bound to this handle, so the codepage is set before the converter is
        // built.
        cntl.setCommunicationCodepage("4102");
        Converter converter = new Converter(cntl);
        JCoStructure first = JCo.createStructure(outer);
        first.getStructure("S").setValue("D", "1.5");
        JCoStructure second = JCo.createStructure(outer);
        second.getStructure("S").setValue("D", "-2.25");

        JCoStructure target = JCo.createStructure(outer);
        // The bytes of first and then of second are written into the same target through fresh
        // NestedStructure adapters. The second write has to replace all of the first value, so the
        // read gives -2.25 and not a mix that still holds bytes of 1.5.
        nested(target, converter).setBytes(nested(first, converter).getBytes());
        nested(target, converter).setBytes(nested(second, converter).getBytes());
        // compareTo ignores scale, so -2.25 at any scale counts as equal.
        assertEquals(0, new BigDecimal("-2.25").compareTo(target.getStructure("S").getBigDecimal("D")));
    }

    /**
     * A stored (uncompressed) stream restored into rows shorter than it was written: each row keeps
     * its first used bytes and the rest is skipped, also when a piece ends on a full row.
     */
    @Test
    void storedRowsAreRestoredIntoShorterRows() {
        // Two rows of 8192 bytes. The stream is an 8-byte header followed by both rows, 8 + 2 ×
        // 8192 = 16392 bytes, and the header's bytes 4 to 7 hold that total length.
        Table wide = table("WIDE", 8192, 2);
        byte[] stream = new byte[8 + 2 * 8192];
        stream[0] = 123;
        stream[3] = (byte) 234;
        System.arraycopy(RfcUtilities.intAsByteArray(stream.length), 0, stream, 4, 4);
        System.arraycopy(wide.rows.get(0), 0, stream, 8, 8192);
        System.arraycopy(wide.rows.get(1), 0, stream, 8 + 8192, 8192);
        LZTable lz = new LZTable("*LZ*");
        // The stream is cut into pieces of TABLE_LZ_SIZE bytes, with only the last piece possibly
        // shorter, and each piece becomes one row of the LZ table.
        for (int i = 0; i < stream.length; i += LZTable.TABLE_LZ_SIZE)
            lz.appendRow(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + LZTable.TABLE_LZ_SIZE)));

        Table narrow = new Table("NARROW", 4096);
        // The rows were written 8192 bytes long and are restored into rows of 4096. Row 0 takes
        // stream bytes 8 to 4103, and bytes 4104 to 8199 are skipped. The call must return 0 and
        // give two rows.
        assertEquals(0, ItStream.decompress(narrow, lz, 8192, 4096));
        assertEquals(2, narrow.getNumRows());
        for (int i = 0; i < 2; i++)
            assertArrayEquals(Arrays.copyOf(wide.rows.get(i), 4096), narrow.rows.get(i), "row " + i);
    }

    @Test
    void abapExceptionReachesTheCallerWithItsMessage() throws Exception {
        BgRfcUnit.FunctionPayload payload = new BgRfcUnit.FunctionPayload();
        // Writes the application exception NOT_FOUND with message class ZMSG, type E, number 042
        // and four message parameters.
        writer(payload).RfcRaiseErrorMessage("NOT_FOUND", null, "ZMSG", 'E', "042",
                new String[] { "A", "B", "C", "D" });

        // The receiver must surface the error as an RfcException: return code 2, key
        // RFC_ERROR_APPLICATION_EXCEPTION, the exception name as its message, and every message
        // field unchanged.
        RfcException ex = assertThrows(RfcException.class, () -> receiver(payload).RfcReceive(null, null, null, null));
        assertEquals(2, ex.getRc());
        assertEquals("NOT_FOUND", ex.getMessage());
        assertEquals("RFC_ERROR_APPLICATION_EXCEPTION", ex.getKey());
        assertEquals("ZMSG", ex.getMessageClass());
        assertEquals('E', ex.getMessageType());
        assertEquals("042", ex.getMessageNumber());
        assertArrayEquals(new String[] { "A", "B", "C", "D" }, ex.getMessageParameters());

        // without a message class free text is sent as message 00 E 001 in pieces of 50 characters
        BgRfcUnit.FunctionPayload textPayload = new BgRfcUnit.FunctionPayload();
        // 130 characters: 50 x, 50 y, then 30 z. They split into pieces 0–49, 50–99 and 100–129,
        // which leaves the fourth part empty.
        char[] text = new char[130];
        Arrays.fill(text, 0, 50, 'x');
        Arrays.fill(text, 50, 100, 'y');
        Arrays.fill(text, 100, 130, 'z');
        writer(textPayload).RfcRaiseErrorMessage("FAILED", new String(text), null, ' ', null, null);

        ex = assertThrows(RfcException.class, () -> receiver(textPayload).RfcReceive(null, null, null, null));
        assertEquals(2, ex.getRc());
        assertEquals("FAILED", ex.getMessage());
        assertEquals("00", ex.getMessageClass());
        assertEquals('E', ex.getMessageType());
        assertEquals("001", ex.getMessageNumber());
        assertEquals(new String(text, 0, 50), ex.getMessageParameters()[0]);
        assertEquals(new String(text, 50, 50), ex.getMessageParameters()[1]);
        assertEquals(new String(text, 100, 30), ex.getMessageParameters()[2]);
        // an empty part is not sent
        assertNull(ex.getMessageParameters()[3]);
    }

    /**
     * Opens a recorder-type handle whose channel writes into the given payload.
     */
    private RfcIoOpenCntl writer(BgRfcUnit.FunctionPayload payload) throws Exception {
        RfcIoOpenCntl h = RfcIoControl.ab_rfcopen("c", "DEST", RfcIoOpenCntl.RFC_TYPE_RECORDER, null);
        handles.add(h);
        ((RfcTypeRecorder) h.getChannel()).setCurrentFunctionData(payload);
        return h;
    }

    /**
     * Accepts a handle with a recorder info; its channel reads from the given payload.
     */
    private RfcIoOpenCntl reader(BgRfcUnit.FunctionPayload payload) throws Exception {
        RfcIoOpenCntl h = RfcIoControl.ab_rfcaccept(new BgRfcRecorderInfo(), null);
        handles.add(h);
        ((RfcTypeRecorder) h.getChannel()).setCurrentFunctionData(payload);
        return h;
    }

    private RfcIoOpenCntl receiver(BgRfcUnit.FunctionPayload payload) throws Exception {
        RfcIoOpenCntl h = reader(payload);
        h.rfc_role = 'C';
        return h;
    }

    private static NestedStructure nested(JCoStructure structure, Converter converter) {
        return new NestedStructure((DefaultStructure) structure, "P", converter, 0, new byte[1]) {
        };
    }

    /**
     * Varargs: params(a, b) gives an array holding both, and params() gives an empty one.
     */
    private static IRfcParameter[] params(IRfcParameter... params) {
        return params;
    }

    private static Param param(String name, String value) {
        // Encodes as ASCII, so reading a value back with text() only round-trips ASCII strings.
        return new Param(name, value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Rows of the given length: random bytes in the first four fifths and one repeated byte after
     * them, so space compression has something to cut and LZ compression little to gain.
     */
    private static Table table(String name, int rowLength, int rows) {
        // Seeded with the row count, so equal counts give equal bytes. For rowLength 100, bytes
        // 0–79 are random and bytes 80–99 are spaces (100 × 4 / 5 = 80).
        Random random = new Random(rows);
        Table t = new Table(name, rowLength);
        for (int i = 0; i < rows; i++) {
            byte[] row = new byte[rowLength];
            random.nextBytes(row);
            Arrays.fill(row, rowLength * 4 / 5, rowLength, (byte) ' ');
            t.appendRow(row);
        }
        return t;
    }

    /**
     * A parameter held as raw bytes: setBytes replaces the array, and setActive records that the
     * engine marked it.
     */
    private static final class Param implements IRfcParameter {
        final String name;
        byte[] value;
        boolean active;

        Param(String name, byte[] value) {
            this.name = name;
            this.value = value;
        }

        String text() {
            return new String(value, StandardCharsets.US_ASCII);
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return 0;
        }

        public byte[] getBytes() {
            return value;
        }

        public void setBytes(byte[] rfcBytes) {
            value = rfcBytes;
        }

        public int getNumBytes() {
            return value.length;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive() {
            active = true;
        }

        public int getIndex() {
            return 0;
        }
    }

    /**
     * A table held as a list of byte rows of one fixed length. Every set or appended row is
     * copied, padded with zeros or cut to rowLength, so 5 bytes appended to a 12-byte table become
     * those 5 bytes plus 7 zeros.
     */
    private static final class Table implements IRfcTable {
        final String name;
        final int rowLength;
        final List<byte[]> rows = new ArrayList<byte[]>();
        boolean active;

        Table(String name, int rowLength) {
            this.name = name;
            this.rowLength = rowLength;
        }

        public String getName() {
            return name;
        }

        public byte[] getBytes(int row) {
            return rows.get(row);
        }

        public void setBytes(int row, byte[] rfcBytes) {
            rows.set(row, Arrays.copyOf(rfcBytes, rowLength));
        }

        public void appendRow(byte[] rfcBytes) {
            rows.add(Arrays.copyOf(rfcBytes, rowLength));
        }

        public void appendRows(int count) {
            for (int i = 0; i < count; i++)
                rows.add(new byte[rowLength]);
        }

        public void clear() {
            rows.clear();
        }

        public int getNumRows() {
            return rows.size();
        }

        public int getRowLength() {
            return rowLength;
        }

        /**
         * Nothing to reserve; the list grows as rows are added.
         */
        public void ensureBufferCapacity(int count) {
        }

        public boolean isActive() {
            return active;
        }

        public void setActive() {
            active = true;
        }

        public int getIndex() {
            return 0;
        }

        /**
         * Returns true for any existing row, as stored rows are never null; an index out of range
         * throws from the list.
         */
        public boolean deleteRow(int row) {
            return rows.remove(row) != null;
        }

        /**
         * Inserts a zeroed row at the index and shifts the later rows down by one.
         */
        public boolean insertRow(int row) {
            rows.add(row, new byte[rowLength]);
            return true;
        }
    }
}
