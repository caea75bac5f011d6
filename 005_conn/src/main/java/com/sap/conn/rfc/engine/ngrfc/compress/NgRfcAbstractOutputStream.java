package com.sap.conn.rfc.engine.ngrfc.compress;

import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * Collects bytes in a fixed buffer and passes them to flush(boolean) whenever the buffer fills.
 * Subclasses decide what happens to the filled bytes.
 */
public abstract class NgRfcAbstractOutputStream {

	/**
	 * Internal buffer where the data is stored.
	 */
	protected byte[] buffer;

	/**
	 * The position of the next byte to be written.
	 */
	protected int position;

	public NgRfcAbstractOutputStream(int bufferSize) {
		this.buffer = new byte[bufferSize];
		this.position = 0;
	}
	
	public final void flush() throws RfcIoException {
		flush(false);
	}
	
	/**
	 * close passes isLastPacket=true. flush leaves the stream open for more writes.
	 */
	public final void close() throws RfcIoException {
		flush(true);
	}
	
	/** 
	 * Method to be called if the buffer is full or if explicitly a flush is called.
	 * At this point all data is stored in the buffer. Now filled data has to be compressed and all filled space
	 * has to be reset. 
	 * 
	 * @param isLastPacket
	 * 		The flag indicating if this is the last data that has to be stored.
	 * 
	 * @throws RfcIoException
	 */
	abstract protected void flush(boolean isLastPacket) throws RfcIoException;
	
	/**
	 * Writes the byte to the buffer. If the buffer is full the compression is called through flush.
	 * 
	 * @param b
	 * 		The byte to be written into buffer.
	 * 
	 * @throws RfcIoException 
	 */
	public final void compressAndWrite(byte b) throws RfcIoException {
		//Write the byte into buffer
		buffer[position] = b;
		position++;

		//Check if flush is necessary
		if (position == buffer.length) {
			// Flushing as soon as the buffer is full keeps position below buffer.length, so the
			// next single-byte write cannot overflow.
			flush(false);
		}
	}

	/**
	 * Writes the complete buffer to internal buffer of the object. 
	 * If buffer object is full, data is compressed with a call to {@link #flush(boolean)}.
	 * By copying into the buffer the supplied buffer {@code buffer} is not modified.
	 * @param buffer
	 * 		the data to be compressed and written
	 * @param length
	 * 		length of how much of the given buffer should be written into mainbuffer.
	 */
	public final void compressAndWrite(byte[] buffer, int offset, int length) throws RfcIoException {
		// A null or empty input writes nothing and never triggers a flush.
		if ((buffer == null) || (length == 0)) {
			//All data has been written to the destination, so return
			return;
		}
		
		//Check if given buffer fits into current mainbuffer
		if (position + length <= this.buffer.length) {
			System.arraycopy(buffer, offset, this.buffer, position, length);

			position += length;

			//Check if flush is necessary
			if (position == this.buffer.length) {
				flush(false);
			}
		} else {
			//Write buffer into free space
			int bytesCanBeWrittenNow = this.buffer.length - this.position;
			System.arraycopy(buffer, offset, this.buffer, position, bytesCanBeWrittenNow);

			this.position += bytesCanBeWrittenNow;

			// flush(false) must reset position to 0, or the recursive call would copy into a full
			// buffer. Example: with a 1048576-byte buffer, position 1048000 and length 1000, 576
			// bytes are copied now and 424 after the flush.
			flush(false);

			//Go into recursion
			compressAndWrite(buffer, offset + bytesCanBeWrittenNow, (length - bytesCanBeWrittenNow));
		}
	}

	public final void compressAndWrite(byte... buffer) throws RfcIoException {
		compressAndWrite(buffer, 0, buffer.length);
	}
	
}
