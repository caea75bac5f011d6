package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * TotalLengthInputStream on an asynchronous socket channel. The channel has at most one read
 * pending, and a read that waits longer than the timeout leaves it pending for the next read. A
 * timeout is reported as SocketTimeoutException whose cause is a TimeoutException.
 */
public class TotalLengthInputStreamNIO extends TotalLengthInputStream
{
	private static final int BUFFER_SIZE = 32768;

	private final AsynchronousSocketChannel channel;
	private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
	private Future<Integer> pendingRead;
	private boolean endOfStream;
	private volatile long timeoutMillis;

	/**
	 * @param channel channel to read from
	 * @param timeoutMillis longest wait for data, 0 for no limit
	 */
	public TotalLengthInputStreamNIO(AsynchronousSocketChannel channel, long timeoutMillis)
	{
		this.channel = channel;
		this.timeoutMillis = timeoutMillis;
		buffer.flip();
	}

	/**
	 * Starts reading from the channel, so that data and the end of the stream are taken from the
	 * channel as they arrive, before anybody reads from this stream.
	 */
	public synchronized void startReadingAsync()
	{
		if (pendingRead == null && !buffer.hasRemaining() && !endOfStream)
			startRead();
	}

	private void startRead()
	{
		buffer.clear();
		pendingRead = channel.read(buffer);
	}

	/**
	 * Fills the buffer from the channel. Returns false at the end of the stream.
	 */
	private boolean fill() throws IOException
	{
		if (endOfStream)
			return false;
		if (pendingRead == null)
			startRead();
		int n;
		try
		{
			long timeout = timeoutMillis;
			n = timeout > 0 ? pendingRead.get(timeout, TimeUnit.MILLISECONDS) : pendingRead.get();
		}
		catch (TimeoutException te)
		{
			SocketTimeoutException ste = new SocketTimeoutException("No data received within " + timeoutMillis + " ms");
			ste.initCause(te);
			throw ste;
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for data");
		}
		catch (ExecutionException ee)
		{
			pendingRead = null;
			buffer.clear().flip();
			Throwable cause = ee.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException(cause);
		}
		pendingRead = null;
		buffer.flip();
		if (n < 0)
		{
			endOfStream = true;
			return false;
		}
		return true;
	}

	@Override
	protected synchronized int readSome(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		// while a read is pending, the buffer belongs to the channel
		while (pendingRead != null || !buffer.hasRemaining())
		{
			if (!fill())
				return -1;
		}
		int n = Math.min(len, buffer.remaining());
		buffer.get(b, off, n);
		if (!buffer.hasRemaining() && !endOfStream)
			startRead();
		return n;
	}

	/**
	 * Waits until the pending read brings data or the end of the stream, which stays in the buffer
	 * for the next read. The wait holds no lock, so that the stream can be read meanwhile, e.g. to
	 * close the connection.
	 */
	@Override
	public boolean awaitData(long timeoutMillis) throws IOException
	{
		Future<Integer> read;
		synchronized (this)
		{
			if (pendingRead == null && (buffer.hasRemaining() || endOfStream))
				return true;
			if (pendingRead == null)
				startRead();
			read = pendingRead;
		}
		try
		{
			read.get(Math.max(timeoutMillis, 1), TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException te)
		{
			return false;
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for data");
		}
		catch (ExecutionException ee)
		{
			// fill reports the failure
		}
		synchronized (this)
		{
			if (pendingRead == read)
				fill();
		}
		return true;
	}

	@Override
	public synchronized int available()
	{
		if (pendingRead == null && buffer.hasRemaining())
			return buffer.remaining();
		return 0;
	}

	@Override
	public void setTimeout(long timeout, TimeUnit unit)
	{
		timeoutMillis = unit.toMillis(timeout);
	}

	@Override
	public void close() throws IOException
	{
		channel.close();
	}
}
