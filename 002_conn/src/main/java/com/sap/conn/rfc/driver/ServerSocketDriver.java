package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.SocketAcceptInfo;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;
import com.sap.conn.rfc.driver.input.TotalLengthOutputStreamNIO;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.nio.channels.AsynchronousSocketChannel;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Base of the server drivers on a channel accepted by a server. Reads wait at most the read
 * timeout of the accept info, writes at most its write timeout.
 */
public abstract class ServerSocketDriver extends AbstractSocketDriver
{
	SocketAcceptInfo acceptInfo;

	ServerSocketDriver(RfcIoOpenCntl iocntl)
	{
		super(iocntl);
	}

	/**
	 * Creates the streams on the channel of acceptInfo. clientSocket stands for the channel: closing
	 * it closes the channel.
	 */
	void createStreams() throws IOException
	{
		AsynchronousSocketChannel channel = acceptInfo.getClientChannel();
		TotalLengthInputStreamNIO in = new TotalLengthInputStreamNIO(channel, acceptInfo.getReadTimeout());
		totalLengthInputStream = in;
		os = new TotalLengthOutputStreamNIO(channel, acceptInfo.getWriteTimeout());
		clientSocket = new ChannelSocket(channel);
		acceptInfo.setInputStream(in);
		lastIOInteractionTime = System.currentTimeMillis();
	}

	/**
	 * Waits up to timeout milliseconds for a packet.
	 *
	 * @return 17 if none arrived in time
	 */
	public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout)
	{
		bytes_read[0] = 0;
		if (totalLengthInputStream == null)
		{
			setMessage("listen: connection is closed");
			return 10;
		}
		totalLengthInputStream.setTimeout(timeout, TimeUnit.MILLISECONDS);
		try
		{
			return internalRead(totalLengthInputStream, buffer, bytes_read);
		}
		finally
		{
			if (totalLengthInputStream != null)
				totalLengthInputStream.setTimeout(acceptInfo.getReadTimeout(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Socket that stands for an accepted channel; it has no connection of its own.
	 */
	private static final class ChannelSocket extends Socket
	{
		private final AsynchronousSocketChannel channel;

		ChannelSocket(AsynchronousSocketChannel channel)
		{
			this.channel = channel;
		}

		@Override
		public synchronized void close() throws IOException
		{
			try
			{
				channel.close();
			}
			finally
			{
				super.close();
			}
		}
	}
}
