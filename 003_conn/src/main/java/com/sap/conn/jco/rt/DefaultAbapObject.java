/*
 * Holds the attribute values of an ABAP object instance, described by DefaultClassMetaData. New
 * rows are filled with the per-attribute defaults from the metadata. Every setValue overload first
 * checks the attribute's read-only flag, but that check applies only after setInitialized. This
 * lets the runtime fill read-only attributes while building the object, and
 * internalUpdateAttribute lifts the check again for one update.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;

public class DefaultAbapObject extends AbstractRecord implements JCoAbapObject {
	
	/**
	 * Serialization identifier
	 */
	static final long serialVersionUID = 3000120080918L;

	/**
	 * Starts false, so read-only attributes accept values until setInitialized is called.
	 */
	private boolean initialized = false;

	protected DefaultAbapObject(JCoClassMetaData metaData) {
		super(64, metaData);
	}

	@Override
	public DefaultClassMetaData getClassMetaData() {
		// The metadata is read as DefaultClassMetaData because it also carries the read-only flags
		// and defaults used here.
		return (DefaultClassMetaData)metaData;
	}
	
	/**
	 * overridden here to initialize the attributes of an abap object with their defaults
	 */
	@Override
	protected void initializeRow(int irow) {
		// Uses the class defaults instead of empty values when a row is initialized.
		super.initializeRow(irow, ((DefaultClassMetaData)metaData).defaults);
	}
	
	void setInitialized() {
		initialized = true;
	}

	// allows updating even read only values
	void internalUpdateAttribute(String fieldName, String value) {
		// Clearing the flag lets checkReadOnly pass; finally sets it to true even if setValue
		// throws, so an object that was not yet initialized ends up initialized after this call.
		initialized = false;
		try {
			setValue(fieldName, value);		
		} finally {
			initialized = true;
		}
	}
	
	private void checkReadOnly(int index) {
		// Throws error 136 only when the attribute is read-only and initialization has finished;
		// any other write passes.
		if (((DefaultClassMetaData)metaData).attributeReadOnly[index] && initialized) {
			throw new JCoRuntimeException(136,
					"JCO_ERROR_ILLEGAL_STATE",
					new StringBuilder(200).append("Cannot assign a value in type ")
						.append(metaData.recName)
						.append(" to the read-only attribute ")
						.append(metaData.name[index]).toString());
		}
	}
	
	@Override
	public void setValue(int index, BigDecimal value) {
		// Every overload checks before delegating, so nothing is stored when the check throws.
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, byte value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, byte[] value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, char value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, char[] value, int from, int length) {
		checkReadOnly(index);
		super.setValue(index, value, from, length);
	}

	@Override
	public void setValue(int index, char[] value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, double value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, float value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, int value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, JCoAbapObject abapObject) {
		checkReadOnly(index);
		super.setValue(index, abapObject);
	}

	@Override
	public void setValue(int index, JCoStructure value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, JCoTable value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, long value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, Object value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, short value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, String value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

}
