/*
 * Answers the RFC_DOCU call by building one table, DOCU, from the documentation of every function
 * that RfcGetName.getSystemFunctions returns, and sending it back. DocuLine turns each text line
 * into a row in the wire form of the connection, and DocuTable only collects these finished rows.
 * execute must read the request before it sends the reply and flushes it.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.List;

/**
 * RFC_DOCU: sends the documentation of the functions this engine answers itself, as lines of 80
 * characters.
 */
final public class RfcDocu implements IRfcFunction {

    public String getName() {
        return "RFC_DOCU";
    }

    public void execute(RfcIoOpenCntl ioContext) throws RfcException {
        // Nothing is imported, so every argument is null; the request still has to be read before
        // RfcSendData can answer it.
        ioContext.RfcGetData(null, null, null, null, null);

        // One DocuLine serves all rows: encode overwrites its single LINE field before each
        // getBytes.
        DocuLine line = new DocuLine(ioContext);
        // The row length comes from the encoder, so rows that appendRows or insertRow add have the
        // same size as encoded rows.
        DocuTable docu = new DocuTable("DOCU", line.getNumBytes());
        // A function with two documentation lines gives four rows: its name, both lines indented
        // by two spaces, and an empty separator row.
        for (IRfcFunction function : RfcGetName.getSystemFunctions()) {
            docu.appendRow(line.encode(function.getName()));
            for (String text : function.getDocumentation())
                docu.appendRow(line.encode("  " + text));
            docu.appendRow(line.encode(""));
        }

        // Only the tables argument is set, because the reply carries no import or export
        // parameters.
        IRfcTable[] tables = { docu };
        ioContext.RfcSendData(null, null, tables);
        ioContext.flushServerConnection();
    }

    public String[] getDocumentation() {
        return documentation;
    }

    static private final String[] documentation = {
        "Returns the documentation of the functions built into the RFC server.",
        "",
        "TABLES",
        "  DOCU(80)  documentation lines"
    };

    /**
     * One line of 80 characters in the wire form of the connection.
     */
    private static final class DocuLine extends FlatStructure {
        private static final JCoRecordMetaData metaData;

        static {
            // Built once per class load and shared by all instances; lock freezes it after the one
            // field is added.
            metaData = JCo.createRecordMetaData("RFC_DOCU_LINE", 1);
            // 80 characters: 80 bytes, or 160 bytes at two bytes per character
            metaData.add("LINE", 0, 80, 0, 160, 0, 0, null, null, null);
            // The record is exactly its one field, so the record lengths match the field lengths.
            metaData.setRecordLength(80, 160);
            metaData.lock();
        }

        DocuLine(RfcIoOpenCntl ioContext) {
            super(JCo.createStructure(metaData), "LINE");
            // The converter of this connection decides which of the two lengths the bytes take.
            setConverter(new Converter(ioContext));
        }

        byte[] encode(String text) {
            getStructure().setValue(0, text);
            return getBytes();
        }
    }

    /**
     * Table of rows that are already in their wire form.
     */
    private static final class DocuTable implements IRfcTable {
        private final String name;
        private final int rowLength;
        private final List<byte[]> rows = new ArrayList<byte[]>();

        DocuTable(String name, int rowLength) {
            this.name = name;
            this.rowLength = rowLength;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the stored array itself, as appendRow received it.
         */
        public byte[] getBytes(int row) {
            return rows.get(row);
        }

        public void setBytes(int row, byte[] rfcBytes) {
            rows.set(row, rfcBytes);
        }

        public void appendRow(byte[] rfcBytes) {
            rows.add(rfcBytes);
        }

        /**
         * Added rows are zero-filled arrays of rowLength bytes.
         */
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
         * The cast holds because rows is always created as an ArrayList.
         */
        public void ensureBufferCapacity(int count) {
            ((ArrayList<byte[]>) rows).ensureCapacity(count);
        }

        public boolean isActive() {
            return true;
        }

        public void setActive() {
        }

        public int getIndex() {
            return 0;
        }

        /**
         * Returns false for an index outside 0 to size - 1 and leaves the table unchanged.
         */
        public boolean deleteRow(int row) {
            if (row < 0 || row >= rows.size())
                return false;
            rows.remove(row);
            return true;
        }

        public boolean insertRow(int row) {
            // row may equal the size, which appends a zero-filled row at the end.
            if (row < 0 || row > rows.size())
                return false;
            rows.add(row, new byte[rowLength]);
            return true;
        }
    }
}
