/*
 * Reads an LZ4-compressed NG-RFC stream block by block from an NgRfcReceiveStream and serves the
 * decompressed bytes through the inherited read and skip methods. initialize() checks the start
 * marker 52 and loads the first block. getNextSegment() loads each later block once the current
 * one is used up. Every block starts with two 4-byte ints, the original length and then the
 * compressed length, read in the connection's byte order. The compressed bytes go into
 * lz4CompBuffer, and the native decoder fills the next slot of a two-array ring. finish() frees
 * the native decompressor and must come last.
 */
package com.sap.conn.rfc.engine.ngrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.NgRfcReceiveStream;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;

import java.nio.ByteBuffer;

public final class NGRFCLZ4Decompression extends NgRfcAbstractInputStream implements NgRfcDataDecompressionBase {

	static {
		JCoRuntime.registerNatives(NGRFCLZ4Decompression.class);
	}

	private final boolean isBigEndian;
	private final NgRfcReceiveStream receiveStream;
	private final byte[] lz4CompBuffer;
	private final byte[][] ringBuffer;
	private ByteBuffer decompressorPointer;
	private int bufferIndex;

	public NGRFCLZ4Decompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		super(1048576);
		isBigEndian = act_cntl.intformat == 2;
		receiveStream = new NgRfcReceiveStream(act_cntl, rfcid, rfcleng);
		lz4CompBuffer = new byte[NgRfcUtilCompression.LZ4_COMP_BUFFER_SIZE];
		ringBuffer = new byte[][] { buffer, new byte[1048576] };
		decompressorPointer = createDecompressor(ringBuffer[0], ringBuffer[1], lz4CompBuffer);
	}

	@Override
	public void initialize() {
		receiveStream.initialize();
		final short compFlag = (short) receiveStream.readByte();
		if (52 != compFlag) {
			throw new CbRfcException("NGRFC_LZ4-compression begin mark '52' missing, instead read " + compFlag);
		}
		// Starting at 1 makes the first getNextSegment decode into slot 0, which is the inherited
		// buffer.
		bufferIndex = 1;
		// Read the first segment
		getNextSegment();
	}
	
	@Override
	public void finish() {
		deleteDecompressor(decompressorPointer);
	}
	
	@Override
	protected int getNextSegment() {
		final int origLength = readInt();
		final int compLength = readInt();
		final int nextBufferIndex = (bufferIndex + 1) % 2;
		// Both lengths are bounded by the arrays given to the native side before the native call
		// runs. For example, origLength 1048577 or a negative compLength is rejected here.
		if (origLength < 0 || origLength > ringBuffer[nextBufferIndex].length) {
			throw new CbRfcException("LZ4-decompress failed, invalid origLength=" + origLength);
		}
		if (compLength < 0 || compLength > lz4CompBuffer.length) {
			throw new CbRfcException("LZ4-decompress failed, invalid compLength=" + compLength);
		}
		receiveStream.readBytes(lz4CompBuffer, 0, compLength);
		final int decompLength = LZ4_decompress_fast_usingDict(decompressorPointer, origLength, compLength);
		// The native call returns how many compressed bytes it consumed. Any value other than
		// compLength is raised as an error.
		if (compLength != decompLength) {
			throw new CbRfcException("LZ4-decompress failed, compLength=" + compLength + " decompLength=" + decompLength);
		}
		bufferIndex = (bufferIndex + 1) % 2;
		buffer = ringBuffer[bufferIndex];
		position = 0;
		// maxPosition becomes origLength, so reads stop at the end of decoded data, not at the end
		// of the array.
		maxPosition = origLength;
		return origLength;
	}

	private int readInt() {
		final byte[] tmpBuffer = new byte[4];
		receiveStream.readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToInt(tmpBuffer, 0, isBigEndian);
	}
	
	native private ByteBuffer createDecompressor(byte[] buffer, byte[] ringBuffer, byte[] inputBuffer);

	native private void deleteDecompressor(ByteBuffer decompressorPointer);

	private native int LZ4_decompress_fast_usingDict(ByteBuffer decompressorPointer, int originalLen, int compressedLen);

}
