/*
 * Wraps a one-field structure holding a single character, two bytes wide, which is converted with
 * the given connection's settings.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

public final class RfcChar extends FlatStructure {
	private static final JCoRecordMetaData m_metadata;

	static {
		m_metadata = JCo.createRecordMetaData("TESTCHAR1", 1);
		m_metadata.add("TEXT", 0, 1, 0, 2, 0, 0, null, null, null);
		m_metadata.setRecordLength(1, 2);
		m_metadata.lock();
	}

	public RfcChar(RfcIoOpenCntl act_cntl, String name) {
		super(JCo.createStructure(m_metadata), name);
		setConverter(new Converter(act_cntl));
	}

	/**
	 * Index 0 is TEXT, the only field, so setValue, getChar and toString all use the same
	 * character.
	 */
	public void setValue(char value) {
		getStructure().setValue(0, value);
	}

	@Override
    public String toString() {
		return getStructure().getString(0);
	}

	public char getChar() {
		return getStructure().getChar(0);
	}
}
