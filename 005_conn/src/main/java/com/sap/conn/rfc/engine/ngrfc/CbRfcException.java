/*
 * Unchecked exception for NG-RFC serialization and compression failures. Both constructors report
 * the fixed code 137 and the name JCO_ERROR_CBRFC_SERIALIZE.
 */
package com.sap.conn.rfc.engine.ngrfc;

import com.sap.conn.jco.JCoRuntimeException;

public class CbRfcException extends JCoRuntimeException {

	private static final long serialVersionUID = 20050909002L;

	public CbRfcException(String s) {
		super(137, "JCO_ERROR_CBRFC_SERIALIZE", s);
	}

	public CbRfcException(String s, Throwable t) {
		super(137, "JCO_ERROR_CBRFC_SERIALIZE", s, t);
	}

}
