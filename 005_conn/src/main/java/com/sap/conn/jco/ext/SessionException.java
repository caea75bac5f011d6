package com.sap.conn.jco.ext;

/**
 * Thrown by a {@link SessionReferenceProvider} that cannot create, passivate, restore or destroy
 * a server session. The {@link Type} names the failed operation.
 */
public class SessionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The session operation that failed.
	 */
	public enum Type
	{
		CREATE_SESSION,
		PASSIVATE_SESSION,
		RESTORE_SESSION,
		DESTROY_SESSION
	}

	private final Type type;

	/**
	 * @param type the operation that failed
	 * @param message the detail message
	 */
	public SessionException(Type type, String message)
	{
		super(message);
		this.type = type;
	}

	/**
	 * @return the operation that failed
	 */
	public Type getType()
	{
		return type;
	}
}
