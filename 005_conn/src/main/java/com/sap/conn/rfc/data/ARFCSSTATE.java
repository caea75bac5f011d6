package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * tRFC state table: one row per transaction with the TID in its four parts (columns 0 to 3), the
 * destination (4), the LUW counter (5), the function name (7), the user (11) and a reserve field
 * (16) that carries the queue flag and name from character 45 on. The columns between them are
 * not used by this runtime and are kept one character wide.
 */
public final class ARFCSSTATE extends TableParameter {

	private static final JCoRecordMetaData metaData = JCo.createRecordMetaData("ARFCSSTATE");

	static {
		int[] offsets = new int[2];
		addField(offsets, "HOST", 0, 8);
		addField(offsets, "PROCESS", 0, 4);
		addField(offsets, "TIME", 0, 8);
		addField(offsets, "COUNTER", 0, 4);
		addField(offsets, "DEST", 0, 32);
		addField(offsets, "LUW_COUNTER", 6, 6);
		addField(offsets, "UNUSED6", 0, 1);
		addField(offsets, "FUNCTION", 0, 30);
		addField(offsets, "UNUSED8", 0, 1);
		addField(offsets, "UNUSED9", 0, 1);
		addField(offsets, "UNUSED10", 0, 1);
		addField(offsets, "USER", 0, 12);
		addField(offsets, "UNUSED12", 0, 1);
		addField(offsets, "UNUSED13", 0, 1);
		addField(offsets, "UNUSED14", 0, 1);
		addField(offsets, "UNUSED15", 0, 1);
		addField(offsets, "RESERVE", 0, 80);
		metaData.setRecordLength(offsets[0], offsets[1]);
		metaData.lock();
	}

	private static void addField(int[] offsets, String name, int type, int length) {
		metaData.add(name, type, length, offsets[0], 2 * length, offsets[1], 0, null, null, null);
		offsets[0] += length;
		offsets[1] += 2 * length;
	}

	public ARFCSSTATE(RfcIoOpenCntl act_cntl, String name) {
		super((DefaultTable) JCo.createTable(metaData), name, new Converter(act_cntl));
	}
}
