/*
 * Wraps one character field in a structure that converts through the connection's settings, and
 * reads the field back without its trailing blanks.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * Structure holding a single character field of the given length at index 0.
 */
public final class RfcChars extends FlatStructure {

	public RfcChars(RfcIoOpenCntl act_cntl, String name, int length) {
		super(JCo.createStructure(createMetaData(length)), name);
		setConverter(new Converter(act_cntl));
	}

	private static JCoRecordMetaData createMetaData(int length) {
		JCoRecordMetaData metaData = JCo.createRecordMetaData("CHARS" + length, 1);
		// A type 0 field at offset 0 fills the whole record, sized per character at one byte and
		// at two, so length 10 gives 10 and 20.
		metaData.add("TEXT", 0, length, 0, 2 * length, 0, 0, null, null, null);
		metaData.setRecordLength(length, 2 * length);
		metaData.lock();
		return metaData;
	}

	/**
	 * Number of characters without trailing blanks.
	 */
	public int getLength() {
		return toString().length();
	}

	@Override
	public String toString() {
		String value = getStructure().getString(0);
		if (value == null)
			return "";
		int end = value.length();
		// Only spaces are cut, not tabs or control characters; an all-blank value gives "".
		while (end > 0 && value.charAt(end - 1) == ' ')
			end--;
		return value.substring(0, end);
	}
}
