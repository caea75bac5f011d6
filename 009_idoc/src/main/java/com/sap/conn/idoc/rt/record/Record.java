package com.sap.conn.idoc.rt.record;

/**
 * A flat record of fields described by its metadata.
 */
public interface Record {

	public MetaDataBase getBaseMetaData();

	public int getFieldCount();

	/**
	 * Resets every field to its initial value.
	 */
	public void clear();

	/**
	 * Copies the values of the fields that both records have (same name and type).
	 *
	 * @return the number of fields copied
	 */
	public int copyFrom(Record sourceRecord);
}
