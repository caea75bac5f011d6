/*
 * Read-side contract: call initialize before any read, then read or skip bytes, and call finish
 * last.
 */
package com.sap.conn.rfc.engine.ngrfc.decompress;

public interface NgRfcDataDecompressionBase {

	void initialize();
	
	byte readByte();
	
	void readBytes(byte[] data, int offset, int length);
	
	void skipByte();
	
	void skipBytes(int length);

	void finish();

}
