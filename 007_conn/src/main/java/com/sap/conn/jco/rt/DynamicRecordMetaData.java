package com.sap.conn.jco.rt;

/**
 * Record metadata of a generic box: a structure whose fields depend on the client and are known
 * only after they have been queried for the parent structure. Until then it has no fields.
 */
public class DynamicRecordMetaData extends DefaultRecordMetaData {

	static final long serialVersionUID = 310220190712L;

	/**
	 * Name of the structure that contains the generic box.
	 */
	private String parentStruct;

	DynamicRecordMetaData(String name, String parentStruct) {
		super(name);
		this.parentStruct = parentStruct;
		this.comment = "";
	}

	public String getParentStruct() {
		return parentStruct;
	}

	/**
	 * Takes over the fields, offsets, record lengths and type1 data of the queried metadata. The
	 * name and the parent structure stay.
	 */
	void merge(DefaultRecordMetaData meta) {
		copy(meta);
	}
}
