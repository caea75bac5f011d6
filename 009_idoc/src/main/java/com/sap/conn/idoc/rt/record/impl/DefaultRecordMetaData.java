/*
 * Builds the copy by calling add once per source field, so it passes the same name and layout
 * checks and throws if the source has duplicate names or overlapping fields. It locks the copy at
 * the end so records accept it.
 */
package com.sap.conn.idoc.rt.record.impl;

import com.sap.conn.idoc.rt.record.RecordMetaData;

/**
 * Locked copy of any RecordMetaData in the array layout that AbstractRecord reads.
 */
public class DefaultRecordMetaData extends AbstractMetaData {

	static final long serialVersionUID = 1000L;

	public DefaultRecordMetaData(RecordMetaData source) {
		super(source.getName());
		final int count = source.getNumFields();
		// Presizing to the source's field count lets the adds run without reallocating.
		ensureCapacity(count);
		for (int i = 0; i < count; i++) {
			add(source.getName(i), source.getType(i), source.getByteLength(i), source.getByteOffset(i),
					source.getDecimals(i), source.getDescription(i), source.getExtendedFieldMetaData(i));
		}
		lock();
	}
}
