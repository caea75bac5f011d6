package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * tRFC data table: the recorded blocks of the calls of a transaction. Each row holds the TID in
 * its four parts (columns 0 to 3), the destination (4), the LUW counter (5), the block counter
 * (6) and one block spread over seven byte fields of 255 bytes (7 to 13), as RfcTypePlayback
 * writes and reads them.
 */
public final class ARFCSDATA extends TableParameter {

	private static final JCoRecordMetaData metaData = JCo.createRecordMetaData("ARFCSDATA");

	static {
		int[] offsets = new int[2];
		addField(offsets, "HOST", 0, 8);
		addField(offsets, "PROCESS", 0, 4);
		addField(offsets, "TIME", 0, 8);
		addField(offsets, "COUNTER", 0, 4);
		addField(offsets, "DEST", 0, 32);
		addField(offsets, "LUW_COUNTER", 6, 6);
		addField(offsets, "BLOCK_COUNTER", 4, 4);
		for (int i = 1; i <= 7; i++)
			addField(offsets, "DATA" + i, 4, 255);
		metaData.setRecordLength(offsets[0], offsets[1]);
		metaData.lock();
	}

	/**
	 * Character types (CHAR 0, NUM 6) take two bytes per character in the second layout, byte
	 * fields (4) take their length in both.
	 */
	private static void addField(int[] offsets, String name, int type, int length) {
		int length2 = type == 4 ? length : 2 * length;
		metaData.add(name, type, length, offsets[0], length2, offsets[1], 0, null, null, null);
		offsets[0] += length;
		offsets[1] += length2;
	}

	public ARFCSDATA(RfcIoOpenCntl act_cntl, String name) {
		super((DefaultTable) JCo.createTable(metaData), name, new Converter(act_cntl));
	}
}
