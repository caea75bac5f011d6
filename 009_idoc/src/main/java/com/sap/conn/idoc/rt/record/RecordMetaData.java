package com.sap.conn.idoc.rt.record;

import com.sap.conn.idoc.IDocFieldNotFoundException;

/**
 * The field layout of a flat record of character data. Types use the connector's type codes (0
 * CHAR, 1 DATE, 3 TIME, 6 NUM, ...); offsets and lengths count characters of the record buffer.
 */
public interface RecordMetaData extends MetaDataBase {

	public int getNumFields();

	public String getName(int index);

	public int getType(int index);

	public int getByteLength(int index);

	public int getByteOffset(int index);

	public int getDecimals(int index);

	public String getDescription(int index);

	/**
	 * @return additional information on the field, or null
	 */
	public ExtendedFieldMetaData getExtendedFieldMetaData(int index);

	public int indexOf(String fieldName) throws IDocFieldNotFoundException;
}
