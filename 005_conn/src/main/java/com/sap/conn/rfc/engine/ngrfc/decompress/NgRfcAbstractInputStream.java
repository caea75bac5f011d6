package com.sap.conn.rfc.engine.ngrfc.decompress;

/**
 * Buffer-backed reader. Subclasses refill buffer in getNextSegment and reset position.
 */
public abstract class NgRfcAbstractInputStream {

	/**
	 * Internal buffer for decompressed data.
	 */
	protected byte[] buffer;

	/**
	 * The position of the next byte to be read.
	 */
	protected int position;
	
	/**
	 * The last valid position in buffer.
	 */
	protected int maxPosition;
	
	public NgRfcAbstractInputStream(int bufferSize) {
		buffer = new byte[bufferSize];
		position = 0;
		// NGRFCZLibDecompression relies on maxPosition equal to the buffer size as its fill limit.
		maxPosition = bufferSize;
	}
	
	/**
	 * Read one byte from buffer, get new buffer if necessary.
	 * @return byte which has been read
	 */
	public byte readByte() {
		// An exhausted buffer is refilled before the byte is taken.
		if (position == maxPosition) {
			getNextSegment();
		}

		return buffer[position++];
	}
	
	/**
	 * Copies data from internal buffer into given ones. Also checks if a new buffer is 
	 * necessary and provides this through a call of {@link #getNextSegment()}.
	 * @param data
	 * 		the target byte array where data will be copied in.
	 * @param offset
	 * 		the position in which the data will be written within the buffer.
	 * @param length
	 * 		the amount of bytes that should be copied into buffer.
	 */
	public void readBytes(byte[] data, int offset, int length) {
		if (position + length <= maxPosition) {
			//Whole data is within buffer
			System.arraycopy(buffer, position, data, offset, length);
			position += length;
			//Make check if new buffer is needed
			if (position == maxPosition) {
				// Refilling eagerly leaves position below maxPosition after each read, as long as
				// data remains.
				getNextSegment();
			}
		} else {
			//We have to loop through buffer as buffer is too small for complete data
			//Get data from buffer which is readable till the end of it
			int bytesCanBeReadNow = maxPosition - position;
			System.arraycopy(buffer, position, data, offset, bytesCanBeReadNow);
			// Example: position 1048570, maxPosition 1048576 and length 10 copy 6 bytes now and 4
			// from the next segment.
			getNextSegment();
			readBytes(data, offset + bytesCanBeReadNow, (length - bytesCanBeReadNow));
		}
	}
	
	/**
	 * Check within the buffer if it is necessary to get a new buffer and increment position.
	 */
	public void skipByte() {
		if (position == maxPosition) {
			getNextSegment();
		}
		//Increase position
		position++;
	}
	
	/**
	 * Will shift position within buffer and if necessary get new buffer.
	 * @param length
	 * 		amount of bytes to be skipped.
	 */
	public void skipBytes(int length) {
		if (position + length <= maxPosition) {
			//rest of the data is within this buffer
			position += length;
			if (position == maxPosition) {
				// get a new buffer
				getNextSegment();
			}
		} else {
			// we have to loop through buffer.
			// when jumping within the buffer, rfc skips over the end of the buffer
			// so buffer must always contain as many data as needed
			final int bytesCanBeReadNow = maxPosition - position;
			getNextSegment();
			skipBytes(length - bytesCanBeReadNow);
		}
	}

	/**
	 * Get new buffer. The target is to have as much as possible data for the buffer.
	 * In case of not being able to get more data just return 0.
	 * @return
	 * 		the new amount of bytes within buffer. In case of no more data 0 will be returned.
	 */
	abstract protected int getNextSegment();
}
