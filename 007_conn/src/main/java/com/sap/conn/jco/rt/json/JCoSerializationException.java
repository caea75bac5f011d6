package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;

/**
 * Signals a problem during serialization or de-serialization (of JSON data) in the runtime layer.
 */
public final class JCoSerializationException extends JCoRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message The detail message
	 */
	JCoSerializationException(String message)
	{
		super(191, message);
	}

	/**
	 * Constructor
	 *
	 * @param message The detail message
	 * @param jsonParser The parser whose current position is appended to the message
	 */
	JCoSerializationException(String message, JSonParser jsonParser)
	{
		// Appends the parser's character count, e.g. "'\"' expected, but 'x' read near position
		// 17".
		super(191, message + jsonParser.getPositionMessage());
	}
}
