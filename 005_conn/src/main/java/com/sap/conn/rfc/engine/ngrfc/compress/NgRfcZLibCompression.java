package com.sap.conn.rfc.engine.ngrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.sendStream.NgRfcSendStream;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.zip.Deflater;

public final class NgRfcZLibCompression extends NgRfcAbstractOutputStream implements NgRfcDataCompressionBase {

	private final NgRfcSendStream sendStream;
	private final Deflater deflater;

	public NgRfcZLibCompression(RfcIoOpenCntl act_cntl, Converter converter) {
		super(1048576);
		sendStream = new NgRfcSendStream(act_cntl, converter);
		final int level = (act_cntl.serializationFormat & NgRfcUtilCompression.NgRfcCompMask.NGRFC_COMP_FAST.getValue()) != 0 ? 
				Deflater.BEST_SPEED
				: Deflater.BEST_COMPRESSION;
		// nowrap=true produces raw deflate data without a zlib header. This matches Inflater(true)
		// in NGRFCZLibDecompression.
		deflater = new Deflater(level, true);
		try {
			// ZLIB stream start marker
			sendStream.compressAndWrite((byte) 71);
		} catch (RfcIoException e) {
			throw new CbRfcException("IO Error at ZLib compression", e);
		}
	}

	@Override
	protected void flush(boolean isLastPacket) throws RfcIoException {
		if (isLastPacket) {
			if (position == buffer.length) {
				// buffer is full, first force write data into stream as we
				// need to write one more byte
				flush(false);
			}
			// last chunk, so write end marker
			buffer[position] = 87;
			position++;
		} else {
			if (position == 0) {
				return;
			}
		}

		deflater.setInput(buffer, 0, position);
		if (isLastPacket) {
			deflater.finish();
		}
		// data in user buffer has been provided to deflater
		position = 0;

		// call deflater as long as it delivers data; for the last packet until it is finished
		while (!deflater.needsInput() || isLastPacket && !deflater.finished()) {
			// Deflates directly into the send stream's buffer. The loop runs until the deflater
			// has consumed all its input, so buffer can be refilled afterwards.
			final int length = deflater.deflate(sendStream.buffer, sendStream.position, sendStream.buffer.length - sendStream.position);
			sendStream.position += length;
			// check if there is more room free in sendStream
			if (sendStream.position == sendStream.buffer.length) {
				// Close only once the deflater has finished. A full buffer while output is still
				// pending is only flushed.
				if (isLastPacket && deflater.finished()) {
					sendStream.close();
				} else {
					sendStream.flush();
				}
			} else if (isLastPacket) {
				sendStream.close();
			}
		}
		if (isLastPacket) {
			deflater.end();
		}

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
