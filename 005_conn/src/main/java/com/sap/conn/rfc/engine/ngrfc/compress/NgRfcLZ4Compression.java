/*
 * Compresses outgoing data with native LZ4 in blocks of up to 1048576 bytes and writes each block
 * to an NgRfcSendStream. Bytes collect in the inherited buffer. When that buffer fills or is
 * flushed, flush(boolean) compresses the filled part and writes the original length, the
 * compressed length and the compressed bytes. It then switches to the other slot of a two-array
 * ring. close() sends the last block, closes the send stream and frees the native compressor, so
 * no write may follow it.
 */
package com.sap.conn.rfc.engine.ngrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.sendStream.NgRfcSendStream;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.nio.ByteBuffer;

public final class NgRfcLZ4Compression extends NgRfcAbstractOutputStream implements NgRfcDataCompressionBase {

	static {
		JCoRuntime.registerNatives(NgRfcLZ4Compression.class);
	}

	private final NgRfcSendStream sendStream;
	private final byte[] lz4CompBuffer;
	private final byte[][] ringBuffer;
	private int bufferIndex;
	private ByteBuffer compressorPointer;

	public NgRfcLZ4Compression(RfcIoOpenCntl act_cntl, Converter converter) {
		super(1048576);
		sendStream = new NgRfcSendStream(act_cntl, converter);
		lz4CompBuffer = new byte[NgRfcUtilCompression.LZ4_COMP_BUFFER_SIZE];
		ringBuffer = new byte[][] { buffer, new byte[1048576] };
		bufferIndex = 0;
		// The native compressor gets both ring slots and lz4CompBuffer once, so later calls pass
		// only the pointer and a length. For that reason buffer must always be one of these two
		// arrays.
		compressorPointer = createCompressor(ringBuffer[0], ringBuffer[1], lz4CompBuffer);
		try {
			// LZ4 stream start marker
			sendStream.compressAndWrite((byte) 52);
		} catch (RfcIoException e) {
			throw new CbRfcException("IO Error at LZ4 compression", e);
		}
	}

	native private ByteBuffer createCompressor(byte[] buffer, byte[] ringBuffer, byte[] inputBuffer);

	native private void deleteCompressor(ByteBuffer compressorPointer);

	private native int LZ4_compress_fast_continue(ByteBuffer compressorPointer, int length);

	@Override
	protected void flush(boolean isLastPacket) throws RfcIoException {
		// An empty buffer produces no block. On close it still closes the send stream and frees
		// the compressor.
		if (position == 0) {
			if (isLastPacket) {
				sendStream.close();
				deleteCompressor(compressorPointer);
			}
			return;
		}
		final int compLength = LZ4_compress_fast_continue(compressorPointer, position);
		if (compLength == -1) {
			throw new CbRfcException("Error at LZ4_compress_fast_continue");
		}

		sendStream.compressAndWrite(RfcUtilities.intAsByteArray(position));
		sendStream.compressAndWrite(RfcUtilities.intAsByteArray(compLength));
		sendStream.compressAndWrite(lz4CompBuffer, 0, compLength);

		position = 0;

		if (isLastPacket) {
			sendStream.close();
			deleteCompressor(compressorPointer);
		} else {
			// The filled slot is kept unchanged while the next block is written into the other
			// slot.
			bufferIndex = (bufferIndex + 1) % 2;
			buffer = ringBuffer[bufferIndex];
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
