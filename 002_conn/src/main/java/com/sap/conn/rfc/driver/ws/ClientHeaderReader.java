package com.sap.conn.rfc.driver.ws;

import com.sap.conn.rfc.driver.WebSocketClientDriver;
import com.sap.conn.rfc.driver.WebSocketHelper.WebSocketHeader;

import java.io.IOException;

/**
 * Reads the frame headers a WebSocket client receives. The first two bytes come from
 * WebSocketClientDriver.readMinHeader, which sends due pings while it waits; the rest from the
 * cancelable stream of the driver.
 */
public final class ClientHeaderReader implements HeaderReader
{
	private final WebSocketClientDriver driver;

	public ClientHeaderReader(WebSocketClientDriver driver)
	{
		this.driver = driver;
	}

	@Override
	public WebSocketHeader read() throws IOException
	{
		return HeaderReader.readHeader(driver.readMinHeader(), driver.getTotalLengthCancelableInputStream());
	}
}
