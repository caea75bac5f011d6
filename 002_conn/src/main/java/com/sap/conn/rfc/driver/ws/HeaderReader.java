package com.sap.conn.rfc.driver.ws;

import com.sap.conn.rfc.driver.WebSocketHelper.WebSocketHeader;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;

import java.io.IOException;

/**
 * Reads the header of the next WebSocket frame (RFC 6455, section 5.2).
 */
public interface HeaderReader
{
	/**
	 * Reads the header of the next frame; the payload stays on the stream.
	 *
	 * @throws IllegalArgumentException if the 64-bit payload length does not fit into an int
	 */
	WebSocketHeader read() throws IOException;

	/**
	 * Completes a header from its first two bytes, reading the extended payload length and the
	 * masking key from the stream.
	 */
	static WebSocketHeader readHeader(byte[] minHeader, TotalLengthInputStream is) throws IOException
	{
		WebSocketHeader header = new WebSocketHeader();
		header.opCode = minHeader[0] & 0x0f;
		header.isMasked = (minHeader[1] & 0x80) != 0;
		int length = minHeader[1] & 0x7f;
		if (length == 126)
		{
			header.b_extendedPayloadLength = is.read(2);
			length = ((header.b_extendedPayloadLength[0] & 0xff) << 8) | (header.b_extendedPayloadLength[1] & 0xff);
		}
		else if (length == 127)
		{
			header.b_extendedPayloadLength = is.read(8);
			long longLength = 0;
			for (byte b : header.b_extendedPayloadLength)
				longLength = (longLength << 8) | (b & 0xff);
			if (longLength < 0 || longLength > Integer.MAX_VALUE)
				throw new IllegalArgumentException(Long.toUnsignedString(longLength));
			length = (int) longLength;
		}
		header.payloadlength = length;
		if (header.isMasked)
			is.read(header.currentMask);
		return header;
	}
}
