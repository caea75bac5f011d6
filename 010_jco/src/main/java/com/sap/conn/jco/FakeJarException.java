/*
 * Unchecked exception that carries only a message, with no cause or other state.
 */
package com.sap.conn.jco;

public class FakeJarException extends RuntimeException {

	private static final long serialVersionUID = 2538809576678969198L;
	/**
	 * Hands the message unchanged to RuntimeException.
	 */
	public FakeJarException(String msg){
		super(msg);
	}
}
