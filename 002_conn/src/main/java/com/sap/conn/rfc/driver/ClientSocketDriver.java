package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Base of the client drivers on a socket they open themselves. After the open handshake the socket
 * has a short read timeout, so that waiting reads notice a cancel of the connection.
 */
public abstract class ClientSocketDriver extends AbstractSocketDriver
{
	/**
	 * Read timeout of the socket after the open handshake, in milliseconds.
	 */
	static final int DEFAULT_SO_TIMEOUT = 1000;

	InputStream inputStream;
	/**
	 * Reads like totalLengthInputStream, but ends with a CanceledException when the connection was
	 * canceled while the read waited.
	 */
	TotalLengthInputStream totalLengthCancelableInputStream;

	ClientSocketDriver(RfcIoOpenCntl iocntl)
	{
		super(iocntl);
	}

	/**
	 * Creates the streams on clientSocket.
	 */
	void createStreams() throws IOException
	{
		inputStream = new BufferedInputStream(clientSocket.getInputStream(), BUFFER_SIZE);
		os = new BufferedOutputStream(clientSocket.getOutputStream(), BUFFER_SIZE);
		totalLengthInputStream = new TotalLengthInputStream(inputStream, clientSocket);
		totalLengthCancelableInputStream = new TotalLengthInputStream(inputStream, clientSocket)
		{
			@Override
			protected void timedOut(SocketTimeoutException timeout, int done) throws IOException
			{
				if (act_cntl.RfcIsCanceled())
					throw new CanceledException("Connection was canceled while waiting for data");
			}
		};
		lastIOInteractionTime = System.currentTimeMillis();
	}

	/**
	 * Sets the read timeout used after the open handshake.
	 */
	void setDefaultSOTimeout() throws SocketException
	{
		clientSocket.setSoTimeout(DEFAULT_SO_TIMEOUT);
	}

	@Override
	void clearAll()
	{
		super.clearAll();
		inputStream = null;
		totalLengthCancelableInputStream = null;
	}

	/**
	 * Reads one packet; the read waits until data arrives or the connection is canceled.
	 */
	@Override
	public int read(byte[] buffer, int buffersize, int[] bytes_read)
	{
		if (totalLengthCancelableInputStream == null)
		{
			bytes_read[0] = 0;
			setMessage("read: connection is closed");
			return 10;
		}
		return internalRead(totalLengthCancelableInputStream, buffer, bytes_read);
	}

	/**
	 * Waits up to timeout milliseconds for data, then reads one packet.
	 *
	 * @return 17 if no data arrived in time
	 */
	public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout)
	{
		bytes_read[0] = 0;
		if (totalLengthCancelableInputStream == null)
		{
			setMessage("listen: connection is closed");
			return 10;
		}
		try
		{
			if (!totalLengthInputStream.awaitData(timeout))
				return 17;
		}
		catch (IOException ioe)
		{
			setMessage("listen: Reading from InputStream failed: " + ioe.getMessage());
			return 14;
		}
		return internalRead(totalLengthCancelableInputStream, buffer, bytes_read);
	}
}
