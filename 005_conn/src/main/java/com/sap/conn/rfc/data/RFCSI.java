/*
 * Describes the fixed record layout of the RFCSI structure once, in a static metadata object that
 * all instances share, and wraps a fresh structure built from it for each new instance. The
 * constructor attaches a Converter made from the given connection control, so field values are
 * converted with that connection's settings.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

// Flat character layout of RFCSI: 245 characters, 490 bytes in Unicode
 public final class RFCSI extends FlatStructure {

    private static JCoRecordMetaData metaData = JCo.createRecordMetaData("RFCSI");

    static {
        // Each field's fifth and sixth arguments are twice its third and fourth, so byte lengths
        // and byte offsets are the character ones doubled; RFCPROTO takes characters 0 to 2, which
        // are bytes 0 to 5.
        metaData.add("RFCPROTO", 0, 3, 0, 6, 0, 0, null, null, null);
        metaData.add("RFCCHARTYP", 0, 4, 3, 8, 6, 0, null, null, null);
        metaData.add("RFCINTTYP", 0, 3, 7, 6, 14, 0, null, null, null);
        metaData.add("RFCFLOTYP", 0, 3, 10, 6, 20, 0, null, null, null);
        metaData.add("RFCDEST", 0, 32, 13, 64, 26, 0, null, null, null);
        metaData.add("RFCHOST", 0, 8, 45, 16, 90, 0, null, null, null);
        metaData.add("RFCSYSID", 0, 8, 53, 16, 106, 0, null, null, null);
        metaData.add("RFCDATABS", 0, 8, 61, 16, 122, 0, null, null, null);
        metaData.add("RFCDBHOST", 0, 32, 69, 64, 138, 0, null, null, null);
        metaData.add("RFCDBSYS", 0, 10, 101, 20, 202, 0, null, null, null);
        metaData.add("RFCSAPRL", 0, 4, 111, 8, 222, 0, null, null, null);
        metaData.add("RFCMACH", 0, 5, 115, 10, 230, 0, null, null, null);
        metaData.add("RFCOPSYS", 0, 10, 120, 20, 240, 0, null, null, null);
        metaData.add("RFCTZONE", 0, 6, 130, 12, 260, 0, null, null, null);
        metaData.add("RFCDAYST", 0, 1, 136, 2, 272, 0, null, null, null);
        metaData.add("RFCIPADDR", 0, 15, 137, 30, 274, 0, null, null, null);
        metaData.add("RFCKERNRL", 0, 4, 152, 8, 304, 0, null, null, null);
        metaData.add("RFCHOST2", 0, 32, 156, 64, 312, 0, null, null, null);
        metaData.add("RFCSI_RESV", 0, 12, 188, 24, 376, 0, null, null, null);
        // The fields are packed with no gaps: 200 + 45 = 245 characters and 400 + 90 = 490 bytes,
        // which matches the record length set below.
        metaData.add("RFCIPV6ADDR", 0, 45, 200, 90, 400, 0, null, null, null);

        metaData.setRecordLength(245,490);

        // Locking fixes the shared metadata before any constructor builds a structure from it.
        metaData.lock();
    }

    public RFCSI(RfcIoOpenCntl act_cntl, String name) {
        super(JCo.createStructure(metaData), name);
        setConverter(new Converter(act_cntl));
    }
}
