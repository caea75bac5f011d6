package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Base of the drivers that carry RFC packets over a socket. Subclasses create the streams and
 * read one packet in internalRead.
 */
public abstract class AbstractSocketDriver extends RfcDriver
{
	static final int BUFFER_SIZE = 28000;

	Socket clientSocket;
	OutputStream os;
	TotalLengthInputStream totalLengthInputStream;
	/**
	 * Time of the last data exchanged with the partner; the ping schedule counts from it.
	 */
	volatile long lastIOInteractionTime;

	AbstractSocketDriver(RfcIoOpenCntl iocntl)
	{
		super(iocntl);
	}

	/**
	 * Reads one packet from the stream.
	 *
	 * @return 0, or an RFCIO return code with the message set
	 */
	abstract int internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read);

	/**
	 * Tells the partner that the connection is closed. Protocols without a close message send
	 * nothing.
	 */
	public void sendClose() throws IOException
	{
	}

	/**
	 * Answers a ping of the partner. Protocols without pings send nothing.
	 */
	public void sendPong(byte[] recBuffer) throws IOException
	{
	}

	/**
	 * Checks the answer to a ping sent to the partner.
	 *
	 * @return false if the answer does not fit the ping
	 */
	public boolean handlePong(byte[] recBuffer)
	{
		return true;
	}

	/**
	 * Forgets the socket and its streams after they were closed.
	 */
	void clearAll()
	{
		clientSocket = null;
		os = null;
		totalLengthInputStream = null;
	}

	public int read(byte[] buffer, int buffersize, int[] bytes_read)
	{
		if (totalLengthInputStream == null)
		{
			bytes_read[0] = 0;
			setMessage("read: connection is closed");
			return 10;
		}
		return internalRead(totalLengthInputStream, buffer, bytes_read);
	}

	public int rflush()
	{
		return 0;
	}

	public int wflush()
	{
		try
		{
			if (os != null)
				os.flush();
			return 0;
		}
		catch (IOException ioe)
		{
			setMessage("Flushing OutputStream failed: " + ioe.getMessage());
			return 14;
		}
	}

	public void abort()
	{
		close();
	}

	public int getPacketSize()
	{
		return BUFFER_SIZE;
	}

	public boolean isSncMode()
	{
		return false;
	}

	public String getSncPartnerName()
	{
		return null;
	}

	public byte[] getSncPartnerAclKey()
	{
		return null;
	}

	/**
	 * A socket connection supports every protocol version the engine offers, so the mask is
	 * returned unchanged.
	 */
	public int adjustProtocolVersion(int set_get_command, int protocolVersionMask)
	{
		return protocolVersionMask;
	}

	/**
	 * A socket connection cannot be handed over, so there is no state to keep.
	 */
	public RfcDriverState getRfcDriverState()
	{
		return null;
	}

	public void restoreState(RfcDriverState state)
	{
	}
}
