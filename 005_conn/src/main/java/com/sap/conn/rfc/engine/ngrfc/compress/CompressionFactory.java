/*
 * Chooses the writer for outgoing NG-RFC data by testing bits of the connection's
 * serializationFormat.
 */
package com.sap.conn.rfc.engine.ngrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;

public final class CompressionFactory {

	public static NgRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter) {
		// ZLIB is tested before LZ4, so a format with both bits set gets ZLIB. A format with
		// neither bit set gets the pass-through writer.
		if ((act_cntl.serializationFormat & NgRfcUtilCompression.NgRfcCompressionMode.ZLIB.getValue()) != 0) {
			return new NgRfcZLibCompression(act_cntl, converter);
		} else if ((act_cntl.serializationFormat & NgRfcUtilCompression.NgRfcCompressionMode.LZ4.getValue()) != 0) {
			return new NgRfcLZ4Compression(act_cntl, converter);
		} else {
			return new NgRfcNoCompression(act_cntl, converter);
		}
	}
	
}
