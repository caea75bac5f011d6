package com.sap.conn.jco.ext;

/**
 * Thrown by a data provider that cannot deliver the requested data. The {@link Reason} tells
 * a wrong configuration apart from a failure to read it.
 */
public class DataProviderException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Why the provider failed.
	 */
	public enum Reason
	{
		/** The provided data is wrong or incomplete. */
		INVALID_CONFIGURATION,
		/** The data could not be read. */
		IO_ERROR
	}

	private final Reason reason;

	/**
	 * @param reason why the provider failed
	 * @param message the detail message
	 * @param cause the cause, may be <code>null</code>
	 */
	public DataProviderException(Reason reason, String message, Throwable cause)
	{
		super(message, cause);
		this.reason = reason;
	}

	/**
	 * @return why the provider failed
	 */
	public Reason getReason()
	{
		return reason;
	}
}
