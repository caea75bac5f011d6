package com.sap.conn.rfc.api;

/**
 * A scalar or structure parameter as the RFC engine sends and receives it: a name, an RFC type and
 * the value in its wire form.
 */
public interface IRfcParameter {

	String getName();

	int getType();

	/**
	 * The value in its wire form.
	 */
	byte[] getBytes();

	void setBytes(byte[] rfcBytes);

	int getNumBytes();

	boolean isActive();

	void setActive();

	/**
	 * Position of the parameter in its parameter list.
	 */
	int getIndex();
}
