/*
 * Inflates a raw deflate stream from an NgRfcReceiveStream into the inherited 1048576-byte buffer.
 * initialize() checks the start marker 71 and fills the first buffer. getNextSegment() refills the
 * buffer by draining the Inflater and feeding it whole receive-stream segments until the buffer is
 * full or input runs out. finish() ends the Inflater.
 */
package com.sap.conn.rfc.engine.ngrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.NgRfcReceiveStream;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class NGRFCZLibDecompression extends NgRfcAbstractInputStream implements NgRfcDataDecompressionBase {

	private final NgRfcReceiveStream receiveStream;
	private final Inflater inflater;

	public NGRFCZLibDecompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		super(1048576);
		this.receiveStream = new NgRfcReceiveStream(act_cntl, rfcid, rfcleng);
		// true selects raw deflate data without the zlib header and checksum, matching the sending
		// side's Deflater.
		inflater = new Inflater(true);
	}

	@Override
	public void initialize() {
		receiveStream.initialize();
		final short compFlag = (short) receiveStream.readByte();
		if (71 != compFlag) {
			throw new CbRfcException("ZLIB-compression begin mark '71' missing, instead read " + compFlag);
		}
		getNextSegment();
	}
	
	@Override
	public void finish() {
		// release the native zlib resources of the inflater
		inflater.end();
	}

	@Override
	protected int getNextSegment() {
		// Fills from position 0 and returns the number of bytes inflated. Position is rewound to 0
		// on return, so reading starts at the front.
		position = 0;
		fillBufferFromInflater();
		while (position < maxPosition) {
			if (receiveStream.position == receiveStream.maxPosition) {
				if (receiveStream.getNextSegment() == 0) {
					// no more data from input
					final int savePos = position;
					position = 0;
					return savePos;
				}
			}
			inflater.setInput(receiveStream.buffer, receiveStream.position, receiveStream.maxPosition - receiveStream.position);
			// The whole remaining segment is given to the Inflater at once, so the receive stream
			// is marked as fully consumed.
			receiveStream.position = receiveStream.maxPosition;
			fillBufferFromInflater();
		}
		final int savePos = position;
		position = 0;
		return savePos;
	}

	private void fillBufferFromInflater() {
		while (position < maxPosition && !inflater.needsInput() && !inflater.finished()) {
			final int length;
			try {
				length = inflater.inflate(buffer, position, maxPosition - position);
			} catch (DataFormatException e) {
				throw new CbRfcException("Data format for ZLIB is wrong", e);
			}
			position += length;
		}
	}

}
