package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads through another TotalLengthInputStream and can look at the next byte on the stream without
 * blocking. The byte stays on the stream unless it carries the test value in its low four bits,
 * for example the opcode of a frame.
 */
public class BufferAndCheckByteInputStream extends TotalLengthInputStream
{
	private final TotalLengthInputStream stream;
	private final int testByte;

	/**
	 * @param stream stream to read through; its source must support mark and reset
	 * @param testByte value of the low four bits that isTestByteOnStream consumes
	 * @param socket socket of the stream, whose read timeout is shortened for the check
	 */
	public BufferAndCheckByteInputStream(TotalLengthInputStream stream, int testByte, Socket socket)
	{
		super(stream.getSource(), socket);
		if (!stream.getSource().markSupported())
			throw new IllegalArgumentException("the source of the stream must support mark and reset");
		this.stream = stream;
		this.testByte = testByte;
	}

	@Override
	protected int readSome(byte[] b, int off, int len) throws IOException
	{
		return stream.readSome(b, off, len);
	}

	@Override
	protected void timedOut(SocketTimeoutException timeout, int done) throws IOException
	{
		stream.timedOut(timeout, done);
	}

	/**
	 * Checks whether a byte waits on the stream whose low four bits equal the test value. Such a
	 * byte is consumed; any other byte stays on the stream. Returns false at once if no byte has
	 * arrived.
	 */
	public boolean isTestByteOnStream() throws IOException
	{
		InputStream source = getSource();
		Socket socket = getSocket();
		if (socket.isClosed())
			return false;
		int oldTimeout = socket.getSoTimeout();
		try
		{
			if (source.available() == 0)
				socket.setSoTimeout(1);
			source.mark(1);
			int b = source.read();
			if (b < 0)
			{
				source.reset();
				return false;
			}
			if ((b & 0x0f) == testByte)
				return true;
			source.reset();
			return false;
		}
		catch (SocketTimeoutException ste)
		{
			return false;
		}
		finally
		{
			if (!socket.isClosed())
				socket.setSoTimeout(oldTimeout);
		}
	}
}
