package com.sap.conn.rfc.driver.ws;

import com.sap.conn.rfc.driver.WebSocketHelper.WebSocketHeader;
import com.sap.conn.rfc.driver.WebSocketServerDriver;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;

import java.io.IOException;

/**
 * Reads the frame headers a WebSocket server receives, from the input stream of the driver.
 */
public final class ServerHeaderReader implements HeaderReader
{
	private final WebSocketServerDriver driver;

	public ServerHeaderReader(WebSocketServerDriver driver)
	{
		this.driver = driver;
	}

	@Override
	public WebSocketHeader read() throws IOException
	{
		TotalLengthInputStream is = driver.getTotalLengthInputStream();
		return HeaderReader.readHeader(is.read(2), is);
	}
}
