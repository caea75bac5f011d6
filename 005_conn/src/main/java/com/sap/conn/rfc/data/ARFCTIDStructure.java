package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * A transaction ID of 24 characters in its four parts: host (8), process (4), time (8) and
 * counter (4), the parts RfcCreateTID builds a TID from.
 */
public final class ARFCTIDStructure extends FlatStructure {

	private static final int[] PART_LENGTHS = { 8, 4, 8, 4 };
	private static final JCoRecordMetaData metaData = JCo.createRecordMetaData("ARFCTID");

	static {
		// name, type CHAR, then length and offset at one and at two bytes per character
		metaData.add("HOST", 0, 8, 0, 16, 0, 0, null, null, null);
		metaData.add("PROCESS", 0, 4, 8, 8, 16, 0, null, null, null);
		metaData.add("TIME", 0, 8, 12, 16, 24, 0, null, null, null);
		metaData.add("COUNTER", 0, 4, 20, 8, 40, 0, null, null, null);
		metaData.setRecordLength(24, 48);
		metaData.lock();
	}

	public ARFCTIDStructure(RfcIoOpenCntl act_cntl, String name) {
		super(JCo.createStructure(metaData), name);
		setConverter(new Converter(act_cntl));
	}

	/**
	 * The TID split into its four parts; a shorter TID is padded with blanks.
	 */
	public static String[] splitARFCFieldsFromTID(String tid) {
		StringBuilder padded = new StringBuilder(24).append(tid == null ? "" : tid);
		while (padded.length() < 24)
			padded.append(' ');
		String[] parts = new String[PART_LENGTHS.length];
		for (int i = 0, start = 0; i < parts.length; start += PART_LENGTHS[i], i++)
			parts[i] = padded.substring(start, start + PART_LENGTHS[i]);
		return parts;
	}

	public void setChars(String tid) {
		String[] parts = splitARFCFieldsFromTID(tid);
		for (int i = 0; i < parts.length; i++)
			getStructure().setValue(i, parts[i]);
	}

	/**
	 * Number of characters of the TID without trailing blanks.
	 */
	public int getLength() {
		return toString().length();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(24);
		for (int i = 0; i < PART_LENGTHS.length; i++) {
			String part = getStructure().getString(i);
			sb.append(part == null ? "" : part);
			if (i < PART_LENGTHS.length - 1) {
				for (int j = part == null ? 0 : part.length(); j < PART_LENGTHS[i]; j++)
					sb.append(' ');
			}
		}
		int end = sb.length();
		while (end > 0 && sb.charAt(end - 1) == ' ')
			end--;
		sb.setLength(end);
		return sb.toString();
	}
}
