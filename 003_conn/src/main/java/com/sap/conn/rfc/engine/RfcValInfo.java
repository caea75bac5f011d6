package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Target of one received value: the buffer, its size and, after the read, the number of bytes
 * taken over (imp_leng, at most val_leng). A null buffer means the value is only skipped.
 */
final class RfcValInfo {

	byte[] val_addr;
	int val_leng;
	int imp_leng;

	void RfcSetValInfoScalar(byte[] addr, int leng) {
		val_addr = addr;
		val_leng = leng;
		imp_leng = 0;
	}

	/**
	 * The received bytes as text of the partner's code page.
	 */
	String convertToString(String charset) throws RfcGetException {
		try {
			return new String(I18NConverters.getConvertXToC(charset).ConvertArr(val_addr, 0, imp_leng));
		} catch (Exception ex) {
			throw new RfcGetException(14, "Failed to convert received value: " + ex.getMessage(), ex);
		}
	}
}
