/*
 * Read-side counterpart of the compressor factory. It picks the decompressor from bits of
 * serializationFormat, which must already hold the value decoded from the segment header.
 */
package com.sap.conn.rfc.engine.ngrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;

public final class DecompressionFactory {

	public static NgRfcDataDecompressionBase createDecompressor(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		// ZLIB is checked before LZ4, so both bits set selects ZLIB. With neither bit set, the
		// pass-through reader is used.
		if ((act_cntl.serializationFormat & NgRfcUtilCompression.NgRfcCompressionMode.ZLIB.getValue()) != 0) {
			return new NGRFCZLibDecompression(act_cntl, rfcid, rfcleng);
		} else if ((act_cntl.serializationFormat & NgRfcUtilCompression.NgRfcCompressionMode.LZ4.getValue()) != 0) {
			return new NGRFCLZ4Decompression(act_cntl, rfcid, rfcleng);
		} else {
			return new NgRfcNoDecompression(act_cntl, rfcid, rfcleng);
		}
	}
	
}
