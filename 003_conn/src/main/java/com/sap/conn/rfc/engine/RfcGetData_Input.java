package com.sap.conn.rfc.engine;

/**
 * Source of a value read by RfcGetImp.rfc_getdata: the connection, or a buffer when addr is set,
 * and for compressed table rows the row length of the sender.
 */
final class RfcGetData_Input {

	RfcIoOpenCntl handle;
	byte[] addr;
	int senderLeng;
}
