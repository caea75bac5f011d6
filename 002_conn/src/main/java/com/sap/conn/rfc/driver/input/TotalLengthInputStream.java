package com.sap.conn.rfc.driver.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/**
 * Input stream that always reads the whole length it is asked for. A multi-byte read returns only
 * when all bytes have arrived, and the end of the stream before that is an EOFException. A read
 * timeout of the socket before the first byte of a request is passed on as SocketTimeoutException;
 * once a part of the request has arrived, the read waits for the rest. The single-byte read()
 * returns -1 at the end of the stream.
 */
public class TotalLengthInputStream extends InputStream
{
	private final InputStream in;
	private final Socket socket;
	private final byte[] single = new byte[1];
	private byte[] skipBuffer;

	/**
	 * @param in stream of the socket; it must support mark and reset when awaitData is used
	 * @param socket socket whose read timeout setTimeout changes
	 */
	public TotalLengthInputStream(InputStream in, Socket socket)
	{
		this.in = in;
		this.socket = socket;
	}

	/**
	 * For subclasses that override readSome, available, setTimeout and close.
	 */
	protected TotalLengthInputStream()
	{
		this(null, null);
	}

	/**
	 * The stream this one reads from, null for subclasses with their own source.
	 */
	InputStream getSource()
	{
		return in;
	}

	Socket getSocket()
	{
		return socket;
	}

	/**
	 * Reads at least one and at most len bytes, or returns -1 at the end of the stream.
	 */
	protected int readSome(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	/**
	 * Called when a read timed out. done is the number of bytes of the current request that were
	 * already read. With none read the timeout is passed on; otherwise the read goes on waiting.
	 */
	protected void timedOut(SocketTimeoutException timeout, int done) throws IOException
	{
		if (done == 0)
			throw timeout;
	}

	@Override
	public int read() throws IOException
	{
		while (true)
		{
			int n;
			try
			{
				n = readSome(single, 0, 1);
			}
			catch (SocketTimeoutException ste)
			{
				timedOut(ste, 0);
				continue;
			}
			if (n < 0)
				return -1;
			if (n > 0)
				return single[0] & 0xff;
		}
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	/**
	 * Reads exactly len bytes into the start of b.
	 */
	public int read(byte[] b, int len) throws IOException
	{
		return read(b, 0, len);
	}

	/**
	 * Reads exactly len bytes and returns len.
	 *
	 * @throws EOFException if the stream ends before all bytes were read
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int done = 0;
		while (done < len)
		{
			int n;
			try
			{
				n = readSome(b, off + done, len - done);
			}
			catch (SocketTimeoutException ste)
			{
				timedOut(ste, done);
				continue;
			}
			if (n < 0)
				throw new EOFException("End of stream after " + done + " of " + len + " bytes");
			done += n;
		}
		return len;
	}

	/**
	 * Reads exactly len bytes into a new array.
	 */
	public byte[] read(int len) throws IOException
	{
		byte[] b = new byte[len];
		read(b, 0, len);
		return b;
	}

	/**
	 * Skips exactly n bytes and returns n.
	 *
	 * @throws EOFException if the stream ends before
	 */
	@Override
	public long skip(long n) throws IOException
	{
		if (skipBuffer == null)
			skipBuffer = new byte[512];
		long left = n;
		while (left > 0)
		{
			int len = (int) Math.min(left, skipBuffer.length);
			read(skipBuffer, 0, len);
			left -= len;
		}
		return n;
	}

	@Override
	public int available() throws IOException
	{
		return in.available();
	}

	/**
	 * Sets how long a read waits for data before it times out; 0 waits without limit.
	 */
	public void setTimeout(long timeout, TimeUnit unit)
	{
		try
		{
			socket.setSoTimeout((int) Math.min(unit.toMillis(timeout), Integer.MAX_VALUE));
		}
		catch (SocketException se)
		{
			// the socket is closed: the next read reports that
		}
	}

	/**
	 * Waits until data can be read, without taking it from the stream. The end of the stream counts
	 * as data, so that the next read reports it.
	 *
	 * @param timeoutMillis longest wait; the wait ends at the first socket timeout after it
	 * @return false if nothing arrived in time
	 */
	public boolean awaitData(long timeoutMillis) throws IOException
	{
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			if (in.available() > 0)
				return true;
			in.mark(1);
			try
			{
				if (in.read() >= 0)
					in.reset();
				return true;
			}
			catch (SocketTimeoutException ste)
			{
				if (System.currentTimeMillis() >= deadline)
					return false;
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
