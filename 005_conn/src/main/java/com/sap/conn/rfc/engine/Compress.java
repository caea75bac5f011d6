package com.sap.conn.rfc.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * LZ compression of table contents as driven by ItStream: a stream of deflate data behind an 8-byte
 * header that holds the uncompressed length (4 bytes, big-endian) and the algorithm byte. Work is
 * done through handles; each compress or decompress call consumes input and fills an output area.
 * The call results are passed back in an int[3]: bytes consumed, bytes produced, and 0 when more
 * input is needed, 1 at the end of the stream, 2 when the output area is full, or a negative
 * error code.
 */
public final class Compress {

	static final int CS_OK = 0;
	static final int CS_END_OF_STREAM = 1;
	static final int CS_END_OUTBUFFER = 2;

	static final int CS_E_UNKNOWN_HANDLE = -1;
	static final int CS_E_FORMAT = -2;
	static final int CS_E_UNKNOWN_ALG = -3;
	static final int CS_E_NO_MORE_INPUT = -4;

	private static final int CS_HEAD_SIZE = 8;
	private static final int CS_LZ = 1;
	private static final int CS_LZH = 2;

	private static final class State {
		Deflater deflater;
		Inflater inflater;
		int orglen;
		int consumed;
		/**
		 * Set when decompression stopped for more input; a following call without input then means
		 * the compressed data ended too early.
		 */
		boolean waitingForInput;
	}

	private static final Map<Integer, State> handles = new HashMap<Integer, State>();
	private static int nextHandle = 0;

	private Compress() {
	}

	public static synchronized int CsRGetHandle() {
		int handle = nextHandle;
		nextHandle = nextHandle == Integer.MAX_VALUE ? 0 : nextHandle + 1;
		handles.put(Integer.valueOf(handle), new State());
		return handle;
	}

	public static synchronized int CsRCloseHandle(int handle) {
		State state = handles.remove(Integer.valueOf(handle));
		if (state == null)
			return CS_E_UNKNOWN_HANDLE;
		if (state.deflater != null)
			state.deflater.end();
		if (state.inflater != null)
			state.inflater.end();
		return CS_OK;
	}

	private static synchronized State get(int handle) {
		return handles.get(Integer.valueOf(handle));
	}

	/**
	 * Writes the header for orglen bytes into outbuffer[0..8).
	 */
	public static int CsRInitCompress(int handle, byte[] outbuffer, int orglen, int algorithm) {
		State state = get(handle);
		if (state == null)
			return CS_E_UNKNOWN_HANDLE;
		if (algorithm != CS_LZ && algorithm != CS_LZH)
			return CS_E_UNKNOWN_ALG;
		if (state.deflater != null)
			state.deflater.end();
		state.deflater = new Deflater(algorithm == CS_LZH ? Deflater.BEST_COMPRESSION : Deflater.DEFAULT_COMPRESSION,
				true);
		state.orglen = orglen;
		state.consumed = 0;
		RfcUtilities.intAsByteArray(orglen, outbuffer);
		outbuffer[4] = (byte) algorithm;
		outbuffer[5] = 0;
		outbuffer[6] = 0;
		outbuffer[7] = 0;
		return CS_OK;
	}

	/**
	 * Consumes inLen bytes at inbuffer[inOffset] and writes compressed bytes to
	 * outbuffer[outOffset..outOffset+outSpace). Once orglen bytes were passed in, the stream is
	 * finished.
	 */
	public static void CsRCompress(int handle, int orglen, byte[] inbuffer, int inOffset, int inLen,
			byte[] outbuffer, int outOffset, int outSpace, int unused, int[] result) {
		State state = get(handle);
		if (state == null || state.deflater == null) {
			setResult(result, 0, 0, CS_E_UNKNOWN_HANDLE);
			return;
		}
		Deflater deflater = state.deflater;
		long bytesRead = deflater.getBytesRead();
		if (inLen > 0)
			deflater.setInput(inbuffer, inOffset, inLen);
		if (state.consumed + inLen >= state.orglen)
			deflater.finish();
		int produced = 0;
		int rc;
		while (true) {
			produced += deflater.deflate(outbuffer, outOffset + produced, outSpace - produced);
			if (deflater.finished()) {
				rc = CS_END_OF_STREAM;
				break;
			}
			if (produced == outSpace) {
				rc = CS_END_OUTBUFFER;
				break;
			}
			if (deflater.needsInput() && state.consumed + inLen < state.orglen) {
				rc = CS_OK;
				break;
			}
		}
		int consumed = (int) (deflater.getBytesRead() - bytesRead);
		state.consumed += consumed;
		setResult(result, consumed, produced, rc);
	}

	/**
	 * Reads the header from inbuffer[0..8).
	 */
	public static int CsRInitDecompress(int handle, byte[] inbuffer) {
		State state = get(handle);
		if (state == null)
			return CS_E_UNKNOWN_HANDLE;
		if (inbuffer[4] != CS_LZ && inbuffer[4] != CS_LZH)
			return CS_E_UNKNOWN_ALG;
		state.orglen = RfcUtilities.byteArrayToInt(inbuffer);
		state.consumed = 0;
		state.waitingForInput = false;
		if (state.inflater != null)
			state.inflater.end();
		state.inflater = new Inflater(true);
		return CS_OK;
	}

	/**
	 * Consumes compressed bytes at inbuffer[inOffset] and writes up to outSize bytes to
	 * outbuffer[0..). Input that ends before the stream does is an error.
	 */
	public static void CsRDecompress(int handle, byte[] inbuffer, int inOffset, int inLen, byte[] outbuffer,
			int outSize, int unused, int[] result) {
		State state = get(handle);
		if (state == null || state.inflater == null) {
			setResult(result, 0, 0, CS_E_UNKNOWN_HANDLE);
			return;
		}
		Inflater inflater = state.inflater;
		if (inLen > 0)
			inflater.setInput(inbuffer, inOffset, inLen);
		int produced;
		try {
			produced = inflater.inflate(outbuffer, 0, outSize);
		} catch (DataFormatException ex) {
			setResult(result, 0, 0, CS_E_FORMAT);
			return;
		}
		int consumed = inLen > 0 ? inLen - inflater.getRemaining() : 0;
		int rc;
		if (inflater.finished())
			rc = state.consumed + produced == state.orglen ? CS_END_OF_STREAM : CS_E_FORMAT;
		else if (produced == outSize)
			rc = CS_END_OUTBUFFER;
		else if (inflater.needsInput())
			rc = inLen > 0 || !state.waitingForInput ? CS_OK : CS_E_NO_MORE_INPUT;
		else
			rc = CS_E_FORMAT;
		state.waitingForInput = rc == CS_OK;
		state.consumed += produced;
		setResult(result, consumed, produced, rc);
	}

	private static void setResult(int[] result, int consumed, int produced, int rc) {
		result[0] = consumed;
		result[1] = produced;
		result[2] = rc;
	}
}
