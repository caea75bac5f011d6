package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;

/**
 * Signals that a repository could not be read from or written to its JSON form, e.g. because of an
 * unknown attribute or a type that is used before it is defined.
 */
public final class JCoRepositorySerializationException extends JCoRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message The detail message
	 */
	JCoRepositorySerializationException(String message)
	{
		super(191, message);
	}

	/**
	 * @param message The detail message
	 * @param jsonParser The parser whose current position is appended to the message
	 */
	JCoRepositorySerializationException(String message, JSonParser jsonParser)
	{
		super(191, message + jsonParser.getPositionMessage());
	}

	/**
	 * @param message The detail message
	 * @param cause The exception that stopped reading the repository
	 */
	JCoRepositorySerializationException(String message, Throwable cause)
	{
		super(191, message, cause);
	}
}
