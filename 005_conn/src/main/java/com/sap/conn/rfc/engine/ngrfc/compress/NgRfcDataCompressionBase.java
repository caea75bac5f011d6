/*
 * Contract shared by the outgoing-data writers: write bytes, flush, close the stream, and read or
 * reset the send stream's written-byte counter.
 */
package com.sap.conn.rfc.engine.ngrfc.compress;

import com.sap.conn.rfc.exceptions.RfcIoException;

public interface NgRfcDataCompressionBase {

	void compressAndWrite(byte... data) throws RfcIoException;

	void compressAndWrite(byte[] data, int offset, int length) throws RfcIoException;

	void flush() throws RfcIoException;
	
	void close() throws RfcIoException;
	
	void resetNumWrittenByteCounter();
	
	int getCount();
}
