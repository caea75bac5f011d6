/*
 * Picks the compressor for an outgoing stream from the serializationFormat bit flags and hands
 * construction to a matching creator. ZLIB is tested before LZ4, so a format with both bits set
 * gets ZLib, and a format with neither bit set is sent uncompressed.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;

public final class CbRfcCompressionFactory {

    public static CbRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter) {
        CbRfcCompressionCreator creator;
        if ((act_cntl.serializationFormat & CbRfcUtilCompression.CbRfcCompressionMode.ZLIB.getValue()) != 0) {
            creator = new CbRfcZLibCompressionCreator();
        } else if ((act_cntl.serializationFormat & CbRfcUtilCompression.CbRfcCompressionMode.LZ4.getValue()) != 0) {
            creator = new CbRfcLZ4CompressionCreator();
        } else {
            creator = new CbRfcNoCompressionCreator();
        }
        return creator.createCompressor(act_cntl, converter);
    }

}
