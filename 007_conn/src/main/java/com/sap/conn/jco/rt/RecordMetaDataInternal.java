package com.sap.conn.jco.rt;

/**
 * Flat view of field metadata as the RFC engines read it: types, byte lengths per layout (index 0
 * non-Unicode, 1 Unicode) and decimals, parallel by field index.
 */
public interface RecordMetaDataInternal {

	int getFieldCount();

	byte[] getTypes();

	int[][] getLengths();

	byte[] getDecimals();
}
