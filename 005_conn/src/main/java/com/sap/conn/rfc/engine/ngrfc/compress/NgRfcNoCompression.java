/*
 * Passes data through unchanged. Every call goes straight to its own NgRfcSendStream, so unlike
 * the ZLIB and LZ4 writers there is no 1048576-byte staging buffer and this class writes no
 * start-marker byte.
 */
package com.sap.conn.rfc.engine.ngrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.sendStream.NgRfcSendStream;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class NgRfcNoCompression implements NgRfcDataCompressionBase {

	private final NgRfcSendStream sendStream;
	
	public NgRfcNoCompression(RfcIoOpenCntl act_cntl, Converter converter) {
		this.sendStream = new NgRfcSendStream(act_cntl, converter);
	}
		
	@Override
	public void compressAndWrite(byte... buffer) throws RfcIoException {
		sendStream.compressAndWrite(buffer);
	}

	@Override
	public void compressAndWrite(byte[] buffer, int offset, int length) throws RfcIoException {
		sendStream.compressAndWrite(buffer, offset, length);
	}

	@Override
	public void flush() throws RfcIoException {
		sendStream.flush();
	}
	
	@Override
	public void close() throws RfcIoException {
		// Closing simply closes the send stream. No end-marker byte is appended, as the ZLIB
		// writer does.
		sendStream.close();
	}

	@Override
	public void resetNumWrittenByteCounter() {
		sendStream.resetNumWrittenByteCounter();
	}
	
	@Override
	public int getCount() {
		return sendStream.getCount();
	}
	
}
