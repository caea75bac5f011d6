package com.sap.conn.rfc.engine.ngrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * Validates the 14-byte NGRFC header, selects the decompressor from its serialization format, and
 * decodes typed values from the decompressed stream.
 */
public final class NgRfcDecompressionReader {

	private final RfcIoOpenCntl act_cntl;
	
	private final boolean isBigEndian;
	
	private NgRfcDataDecompressionBase decompressor;
	
	public NgRfcDecompressionReader(RfcIoOpenCntl act_cntl) {
		this.act_cntl = act_cntl;
		// either big/little endian
		this.isBigEndian = act_cntl.intformat == 2;
	}
	
	public void initialize(final int rfcid, final int rfcleng) {
		// Check rfcleng
		if (rfcleng > 27994 || rfcleng < 14) {
			throw new CbRfcException("Wrong header field: rfcLength");
		}
		// readHeader must run before createDecompressor, because it sets the serializationFormat
		// that selects the algorithm.
		readHeader();
		decompressor = DecompressionFactory.createDecompressor(act_cntl, rfcid, rfcleng);
		decompressor.initialize();
	}
	
	private void readHeader() {
		// Bytes 0 to 3 hold the marks and versions, and bytes 10 and 11 the serialization format
		// in the peer's byte order.
		final byte[] header = new byte[14];
		try {
			// A read failure is only traced. An unfilled header then fails the begin-mark check
			// below.
			act_cntl.ab_rfcread(header, 14, 0);
		} catch (RfcIoException ioEx) {
			if (act_cntl.trace) {
				Trc.criticalTrace("initial read of parameter not successful" + JCoRuntime.CRLF, ioEx);
			}
		}

		// Byte 0 must be one of the two segment begin marks.
		if ((header[0] != 94) && (header[0] != 36)) {
			throw new CbRfcException("Wrong header field: NGRFC_SEGMENT_BEGIN or NGRFC_LAST_SEGMENT_BEGIN");
		}
		if (header[1] != 72) {
			throw new CbRfcException("Wrong header field: NGRFC_HEADER");
		}
		// Check protocol verison
		if (header[2] < 2) {
			throw new CbRfcException("Wrong header field: protocol_version " + header[2] + " is smaller as " + 2);
		}
		// Can "we" understand this protocol version?
		if (header[3] < 3) {
			throw new CbRfcException("Wrong header field: understand protocol_version " + header[3] + " is not bigger as "
					+ 3);
		}

		//Set serialization format
		act_cntl.serializationFormat = RfcUtilities.byteArrayToShort(header, 10, act_cntl.intformat == 2);
	}
	
	
	/**
	 * Reads the next 2 bytes from buffer and interprets them as a short.
	 * @return
	 * 		the interpreted number as a short where the sequence of data bytes is interpreted as a big or little endian number.
	 */
	public short readShort() {
		// Multi-byte values go through readBytes, so they may span a segment boundary.
		final byte[] tmpBuffer = new byte[2];
		readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToShort(tmpBuffer, 0, isBigEndian);
	}

	public int readUnsignedShort() {
		final short val = readShort();
		// Masking yields 0 to 65535. For example, a short read as -1 becomes 65535.
		return val & 0xffff;
	}
	
	/**
	 * Reads the next 4 bytes from buffer and interprets them as an int.
	 * @return
	 * 		the interpreted number as an int where the sequence of data bytes is interpreted as a big or little endian number.
	 */
	public int readInt() {
		final byte[] tmpBuffer = new byte[4];
		readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToInt(tmpBuffer, 0, isBigEndian);
	}

	public long readUnsignedInt() {
		final int val = readInt();
		// Example: an int read as -1 becomes 4294967295.
		return val & 0xffffffffL;
	}
	
	public long readLong() {
		final byte[] tmpBuffer = new byte[8];
		readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToLong(tmpBuffer, 0, isBigEndian);
	}
	
	public byte readByte() {
		return decompressor.readByte();
	}

	public short readUnsignedByte() {
		final byte val = readByte();
		return (short) (val & 0xff);
	}
	
	public void readBytes(byte[] data, int offset, int length) {
		decompressor.readBytes(data, offset, length);
	}
	
	public void skipByte() {
		decompressor.skipByte();
	}
	
	public void skipBytes(int length) {
		decompressor.skipBytes(length);
	}
	
	/**
	 * Decodes a prefixed packed value into an array of lengthFromMetaData bytes, right-aligned,
	 * with the leading bytes left at 0.
	 */
	public byte[] readPacked(int lengthFromMetaData) {
		byte[] data = new byte[lengthFromMetaData];
		short numBytes;
		int offset;
		final short firstByte = readUnsignedByte(); 

		if (firstByte == 0x10) {
			/* 0x10 marks 16 following bytes of packed data */
			numBytes = 0x10;
			offset = lengthFromMetaData - numBytes;
		} else if ((firstByte & 0xf0) != 0) {
			/* the high nibble of the first byte is the number of byte / 2 - 1
			 * (like ABAP) the low nibble of the first byte is the lowest
			 * significant nibble of the data to be returned. Has to be
			 * merged with a single 0 which has to be the first byte of the
			 * returned string */
			numBytes = (byte) ((firstByte & 0xf0) >> 4);
			// Example: first byte 0x35 gives numBytes 3. Nibble 5 goes to data[len-3], and the 2
			// remaining bytes are read after it.
			offset = lengthFromMetaData - numBytes;
			data[offset] = (byte) (firstByte & 0x0f);
			++offset;
			numBytes--;
		} else {
			/* the first byte is the number of following bytes */
			numBytes = firstByte;
			offset = lengthFromMetaData - numBytes;
		}

		// Rejects counts that would start before the beginning of data.
		if (numBytes > lengthFromMetaData) {
			throw new CbRfcException("NgRfcReceiveStream: Buffer to small while reading packed data.");
		}

		readBytes(data, offset, numBytes);
		return data;
	}
	
	public void skipPacked() {
		short numBytes = readUnsignedByte();

		// Skips the same count readPacked reads. 0x10 and bytes below 0x10 are the count itself,
		// otherwise the high nibble minus one; for example, 0x35 skips 2 bytes.
		if (numBytes != 0x10 && (numBytes & 0xf0) != 0) {
			// the high nibble of the first byte is the number of byte / 2 - 1 (like ABAP)
			// and the low nibble of the first byte is the lowest significant nibble of the data to be returned.
			// Has to be merged with a single 0 which has to be the first byte of the returned string
			numBytes = (byte) (((numBytes & 0xf0) >> 4) - 1);
		}

		skipBytes(numBytes);
	}
	
	public byte[] readBinaryCompressed(int lengthFromMetaData) {
		byte[] data = new byte[lengthFromMetaData];
		final int numBytes;

		// A two-byte unsigned count precedes the data, and bytes beyond it stay 0.
		numBytes = readUnsignedShort();
		if (numBytes > lengthFromMetaData) {
			throw new CbRfcException("NgRfcReceiveStream: Wrong buffer size for reading binary data: " + numBytes);
		}

		readBytes(data, 0, numBytes);

		return data;
	}
	
	public void skipBinaryCompressed() {
		final int numBytes = readUnsignedShort();
		skipBytes(numBytes);
	}
	
	public void finish() {
		decompressor.finish();
	}

}
