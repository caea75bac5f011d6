package com.sap.conn.rfc.api;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * A parameter sent and received in XML form (type 42).
 */
public interface IRfcComplexParameter extends IRfcParameter {

	void receiveXmlDataStarted();

	void setXmlBytes(byte[] xmlBytes) throws RfcGetException;

	void receiveXmlDataFinished() throws RfcGetException;

	/**
	 * Writes the XML document to the connection.
	 */
	void sendXmlDataStream(RfcIoOpenCntl act_cntl) throws RfcIoException;
}
