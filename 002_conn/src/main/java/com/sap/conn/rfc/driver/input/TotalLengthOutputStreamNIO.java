package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Buffered output stream on an asynchronous socket channel. flush writes the whole buffer and fails
 * if the channel does not take it within the timeout; the connection is unusable after that.
 */
public class TotalLengthOutputStreamNIO extends OutputStream
{
	private static final int BUFFER_SIZE = 32768;

	private final AsynchronousSocketChannel channel;
	private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
	private volatile long timeoutMillis;

	/**
	 * @param channel channel to write to
	 * @param timeoutMillis longest wait for one write, 0 for no limit
	 */
	public TotalLengthOutputStreamNIO(AsynchronousSocketChannel channel, long timeoutMillis)
	{
		this.channel = channel;
		this.timeoutMillis = timeoutMillis;
	}

	public void setTimeout(long timeout, TimeUnit unit)
	{
		timeoutMillis = unit.toMillis(timeout);
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		if (!buffer.hasRemaining())
			flush();
		buffer.put((byte) b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			if (!buffer.hasRemaining())
				flush();
			int n = Math.min(len, buffer.remaining());
			buffer.put(b, off, n);
			off += n;
			len -= n;
		}
	}

	@Override
	public synchronized void flush() throws IOException
	{
		buffer.flip();
		try
		{
			while (buffer.hasRemaining())
			{
				Future<Integer> pendingWrite = channel.write(buffer);
				long timeout = timeoutMillis;
				if (timeout > 0)
					pendingWrite.get(timeout, TimeUnit.MILLISECONDS);
				else
					pendingWrite.get();
			}
		}
		catch (TimeoutException te)
		{
			// the write stays pending on the old buffer
			buffer = ByteBuffer.allocate(BUFFER_SIZE);
			SocketTimeoutException ste = new SocketTimeoutException("Data not sent within " + timeoutMillis + " ms");
			ste.initCause(te);
			throw ste;
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while sending data");
		}
		catch (ExecutionException ee)
		{
			Throwable cause = ee.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException(cause);
		}
		finally
		{
			buffer.clear();
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			flush();
		}
		finally
		{
			channel.close();
		}
	}
}
