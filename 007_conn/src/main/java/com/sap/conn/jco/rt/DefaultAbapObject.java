/*
 * Represents an ABAP object instance as a record whose attributes, read-only flags and defaults
 * come from class metadata. Every index-based setValue overload here runs checkReadOnly before
 * delegating to the record. That check rejects a write to a read-only attribute only while the
 * initialized flag is set. The flag starts false, so attributes can be filled freely until
 * setInitialized is called; after that, internalUpdateAttribute is the path that can still change
 * a read-only attribute.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;

final class DefaultAbapObject extends AbstractRecord implements JCoAbapObject 
{
	static final long serialVersionUID = 310320200316L;

	/**
	 * Starts false, so while the object is being filled no attribute counts as read-only;
	 * checkReadOnly only throws once setInitialized has turned this on.
	 */
	private boolean initialized = false;
	
	protected DefaultAbapObject(JCoClassMetaData meta)
	{
		super(64, meta);
	}

	public DefaultClassMetaData getClassMetaData()
	{
		return (DefaultClassMetaData)metaData;
	}

	@Override
	protected void initializeRow(int irow)
	{
		// New rows take their starting values from the defaults held in the class metadata.
		super.initializeRow(irow, ((DefaultClassMetaData)metaData).defaults);
	}
	
	void setInitialized()
	{
		initialized = true;
	}
	
	void internalUpdateAttribute(String name, String value)
	{
		// Clearing the flag makes checkReadOnly a no-op for this write. The finally block sets it
		// back to true even if setValue throws, so the object ends up protected afterwards even if
		// it was not initialized before.
		initialized = false;
		try
		{
			setValue(name, value);
		}
		finally
		{
			initialized = true;
		}
	}
	
	private void checkReadOnly(int index)
	{
		// A write passes if the attribute is writable or the object is not yet initialized;
		// otherwise error 136 names the type and the attribute.
		if(((DefaultClassMetaData)metaData).attributeReadOnly[index] && initialized)
		{
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
				new StringBuilder(200).append("Cannot assign a value in type ").append(metaData.recName).append(" to the read-only attribute ").
					append(metaData.name[index]).toString());
		}		
	}
	
	@Override
	public void setValue(int index, BigDecimal value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, byte value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, byte[] value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, char value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, char[] value, int off, int len)
	{
		checkReadOnly(index);
		super.setValue(index, value, off, len);
	}

	@Override
	public void setValue(int index, char[] value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, double value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, float value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, int value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, JCoAbapObject value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, JCoStructure value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, JCoTable value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, long value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, Object value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, short value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

	@Override
	public void setValue(int index, String value)
	{
		checkReadOnly(index);
		super.setValue(index, value);
	}

}
