package com.sap.conn.rfc.driver.input;

import java.io.IOException;

/**
 * Thrown by a read that noticed that the connection was canceled while it was waiting for data.
 */
public class CanceledException extends IOException
{
	private static final long serialVersionUID = 1L;

	public CanceledException()
	{
		super();
	}

	public CanceledException(String message)
	{
		super(message);
	}
}
