package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocRecord;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.rt.DefaultIDocDocument;
import com.sap.conn.idoc.rt.DefaultIDocRuntime;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.util.Codepage;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A document of a JCoIDocDocumentList, and the conversion of documents into the rows of the
 * control and data tables of the IDoc functions.
 * <p>
 * A document gives one control row, its control record with DOCNUM set to the IDoc number, and
 * one data row per segment below the root, in document order (a segment, then its children):
 * SEGNAM is the segment type, MANDT the client of the control record, DOCNUM the IDoc number,
 * SEGNUM the segment's number within the document counted from 000001, PSGNUM the number of the
 * parent segment (000000 below the root), HLEVEL the segment's hierarchy level (01 below the
 * root), SDATA the segment's data.
 */
public class JCoIDocDocument extends DefaultIDocDocument {

    static final long serialVersionUID = 1000L;

    /** The last IDoc number given to a document without one; 16 digits. */
    private static final AtomicLong lastIDocNumber = new AtomicLong(System.currentTimeMillis() * 1000L);

    protected JCoIDocDocument(String controlStructName) {
        super(controlStructName);
    }

    static IDocRecordMetaData getControlRecordMetaData() {
        return getControlRecordMetaData(DefaultIDocRuntime.CONTROL_STRUCTURE_NAME);
    }

    /**
     * Takes the control record from the chars of a control row, as many as the record holds.
     */
    void setRawControlData(char[] src) {
        System.arraycopy(src, 0, data, 0, Math.min(src.length, rowLength));
        modified = true;
    }

    /**
     * @return the document's IDoc number (DOCNUM) if it has one, else a new number
     */
    static String createJCoIDocNumber(IDocDocument document) {
        final String number = getField(document, "DOCNUM").trim();
        return (number.length() > 0) ? number : String.valueOf(lastIDocNumber.incrementAndGet());
    }

    static void appendRowToJCoControlTable(RawTable controlTable, JCoIDocDocument document, String iDocNumber) {
        controlTable.appendRow();
        controlTable.setRawRow(document.getRawBuffer(), 0, document.getRawBufferLength());
        controlTable.setValue("DOCNUM", iDocNumber);
    }

    /**
     * For documents of other implementations: the control fields are copied by name.
     */
    static void copyControlDataToJCoControlTable(RawTable controlTable, IDocDocument document, String iDocNumber) {
        controlTable.appendRow();
        final IDocRecordMetaData metaData = document.getRecordMetaData();
        final JCoMetaData tableMetaData = controlTable.getMetaData();
        for (int i = 0; i < metaData.getNumFields(); i++) {
            if (tableMetaData.hasField(metaData.getName(i))) {
                controlTable.setValue(metaData.getName(i), document.getString(i));
            }
        }
        controlTable.setValue("DOCNUM", iDocNumber);
    }

    /**
     * Appends a data row per segment of the document. If SDATA of the table is a byte field, the
     * segment data is converted into the given code page.
     *
     * @param queued the table also has the fields IDOCTYP and CIMTYP
     */
    static void appendRowsToJCoDataTable(RawTable dataTable, boolean queued, IDocDocument document, String iDocNumber,
      String codepage) {
        new DataRows(dataTable, queued, document, iDocNumber, codepage).append(document.getRootSegment(), 0);
    }

    /**
     * @param codepage a code page number such as 1100, or a charset name; null for 1100
     */
    static Charset getCharset(String codepage) {
        if (codepage == null) {
            return StandardCharsets.ISO_8859_1;
        }
        final Codepage.CPMap map = Codepage.getCPMap(codepage);
        return Charset.forName((map != null) ? map.mimeCharset : codepage);
    }

    /**
     * @return the value of the field, "" if the record has no such field
     */
    static String getField(IDocRecord record, String fieldName) {
        try {
            final String value = record.getString(fieldName);
            return (value == null) ? "" : value;
        }
        catch (IDocFieldNotFoundException ex) {
            return "";
        }
    }

    static String pad(int number, int digits) {
        final String s = String.valueOf(number);
        return (s.length() >= digits) ? s : "000000".substring(0, digits - s.length()) + s;
    }

    private static final class DataRows {
        private final RawTable table;
        private final boolean queued;
        private final IDocDocument document;
        private final String iDocNumber;
        private final String client;
        private final int sdata;
        private final Charset charset;
        private int lastNumber = 0;

        DataRows(RawTable table, boolean queued, IDocDocument document, String iDocNumber, String codepage) {
            this.table = table;
            this.queued = queued;
            this.document = document;
            this.iDocNumber = iDocNumber;
            this.client = getField(document, "MANDT");
            this.sdata = table.getMetaData().indexOf("SDATA");
            this.charset = (table.getMetaData().getType(sdata) == JCoMetaData.TYPE_BYTE) ? getCharset(codepage) : null;
        }

        void append(IDocSegment parent, int parentNumber) {
            final IDocSegment[] children = parent.getChildren();
            for (int i = 0; i < children.length; i++) {
                final IDocSegment segment = children[i];
                final int number = ++lastNumber;
                table.appendRow();
                table.setValue("SEGNAM", segment.getType());
                table.setValue("MANDT", client);
                table.setValue("DOCNUM", iDocNumber);
                table.setValue("SEGNUM", pad(number, 6));
                table.setValue("PSGNUM", pad(parentNumber, 6));
                table.setValue("HLEVEL", pad(segment.getHierarchyLevel(), 2));
                final char[] chars;
                final int length;
                if (segment instanceof JCoIDocSegment) {
                    chars = ((JCoIDocSegment) segment).getRawData();
                    length = ((JCoIDocSegment) segment).getRawDataLength();
                }
                else {
                    chars = composeData(segment);
                    length = chars.length;
                }
                if (charset == null) {
                    table.setRawChars(sdata, chars, 0, length);
                }
                else {
                    final char[] padded = new char[JCoStaticRepository.SDATA_LENGTH];
                    Arrays.fill(padded, ' ');
                    System.arraycopy(chars, 0, padded, 0, Math.min(length, padded.length));
                    table.setValue(sdata, new String(padded).getBytes(charset));
                }
                if (queued) {
                    table.setValue("IDOCTYP", document.getIDocType());
                    table.setValue("CIMTYP", document.getIDocTypeExtension());
                }
                append(segment, number);
            }
        }

        /**
         * The data of a segment of another implementation: each field's value at its offset.
         */
        private static char[] composeData(IDocSegment segment) {
            final IDocRecordMetaData metaData = segment.getRecordMetaData();
            int length = 0;
            for (int i = 0; i < metaData.getNumFields(); i++) {
                length = Math.max(length, metaData.getByteOffset(i) + metaData.getByteLength(i));
            }
            final char[] chars = new char[length];
            Arrays.fill(chars, ' ');
            for (int i = 0; i < metaData.getNumFields(); i++) {
                final String value = segment.getString(i);
                if (value != null) {
                    value.getChars(0, Math.min(value.length(), metaData.getByteLength(i)), chars, metaData.getByteOffset(i));
                }
            }
            return chars;
        }
    }
}
