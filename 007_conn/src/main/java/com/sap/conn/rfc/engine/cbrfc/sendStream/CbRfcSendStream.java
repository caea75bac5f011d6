/*
 * Builds outgoing CbRfc data in the inherited buffer and sends it as RFC packets. The constructor
 * writes a 14-byte header that holds the code page and serialization format. Each flush sends the
 * filled part of the buffer, marks the final packet with a different first byte and RFC ID, and
 * keeps a running count of the bytes sent.
 */
package com.sap.conn.rfc.engine.cbrfc.sendStream;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcAbstractOutputStream;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcSendStream extends CbRfcAbstractOutputStream {

	private final RfcIoOpenCntl act_cntl;

	private final Converter converter;

	private int countWrittenBytes;

	public CbRfcSendStream(RfcIoOpenCntl act_cntl, Converter converter) {
		super(27994);
		this.act_cntl = act_cntl;
		this.converter = converter;
		this.countWrittenBytes = 0;
		this.setHeader();
	}

	private void setHeader() {
		this.buffer[0] = 94;

		this.buffer[1] = 72;
		this.buffer[2] = 3;
		this.buffer[3] = 3;
		this.buffer[4] = 1;

		// The communication code page is used when pcs is 1; otherwise the connection's code page
		// is used.
		byte[] charset = convertCharsetToByte(this.act_cntl.pcs == 1 ? this.act_cntl.getCommunicationCodepage() : this.act_cntl
				.getCodepage());
		this.buffer[5] = charset[0];
		this.buffer[6] = charset[1];

		this.buffer[7] = -16;
		this.buffer[8] = 0;
		this.buffer[9] = 0;

		byte[] serialFormat = RfcUtilities.shortAsByteArray(this.act_cntl.serializationFormat);
		this.buffer[10] = serialFormat[0];
		this.buffer[11] = serialFormat[1];

		this.buffer[12] = 0;
		this.buffer[13] = 0;
		this.position = 14;
	}

	/**
	 * Takes four bytes at evenly spaced positions of the converted string, subtracts 48 from each,
	 * and packs them as two nibble pairs. For 8 bytes the positions are 1, 3, 5 and 7; for 4 bytes
	 * they are 0 to 3, so digits '1','1','0','0' become 0x11 and 0x00.
	 */
	private byte[] convertCharsetToByte(String charset) {
		byte[] charsetData = this.converter.decodeString(charset);
		int length = charsetData.length;
		byte[] tmpCharset = new byte[2];
		tmpCharset[0] = (byte) (((charsetData[0 * length / 4 + length / 8]) - 48 << 4) | (charsetData[1 * length / 4 + length / 8] - 48));
		tmpCharset[1] = (byte) (((charsetData[2 * length / 4 + length / 8]) - 48 << 4) | (charsetData[3 * length / 4 + length / 8] - 48));
		return tmpCharset;
	}

	@Override
	protected void flush(boolean isLastPacket) throws RfcIoException {
		int rfcid = 20480;
		if (isLastPacket) {
			this.buffer[0] = 36;
			rfcid = 20481;
		}

		// countWrittenBytes includes the header and marker bytes, because the whole filled part of
		// the buffer is sent.
		RfcPut.ab_rfcput(this.act_cntl, rfcid, this.buffer, this.position, 0);
		this.countWrittenBytes += this.position;
		// The marker is put back and position set to 1, so later packets start with only the
		// one-byte marker and no 14-byte header.
		this.buffer[0] = 94;
		this.position = 1;
	}

	public int getCount() {
		return this.countWrittenBytes;
	}

	public void resetNumWrittenByteCounter() {
		this.countWrittenBytes = 0;
	}
}
