/*
 * Chooses the decompressor for an incoming stream from the serializationFormat bit flags, in the
 * same order as the compression factory: ZLIB wins over LZ4, and with neither flag set the data is
 * not decompressed. The rfcid and rfcleng values pass unchanged to the chosen creator.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;

public final class CbRfcDecompressionFactory {

    public static CbRfcDataDecompressionBase createDecompressor(
        RfcIoOpenCntl act_cntl,
        int rfcid,
        int rfcleng
    ) {
        CbRfcDecompressionCreator creator;
        if ((act_cntl.serializationFormat & CbRfcUtilCompression.CbRfcCompressionMode.ZLIB.getValue()) != 0) {
            creator = new CbRfcZLibDecompressionCreator();
        } else if ((act_cntl.serializationFormat & CbRfcUtilCompression.CbRfcCompressionMode.LZ4.getValue()) != 0) {
            creator = new CbRfcLZ4DecompressionCreator();
        } else {
            creator = new CbRfcNoDecompressionCreator();
        }
        return creator.createDecompressor(act_cntl, rfcid, rfcleng);
    }

}
