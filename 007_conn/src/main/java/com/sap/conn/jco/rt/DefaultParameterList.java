/*
 * Parameter list record with one row whose fields are reached through new DefaultParameterField
 * wrappers, with defaults taken from the list metadata. Each field carries flag bits: the
 * constructor sets bit 1 on every field, and bit 2 marks a parameter inactive. A field therefore
 * counts as active exactly while bit 2 is clear.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;

public class DefaultParameterList extends AbstractRecord implements JCoParameterList
{
	static final long serialVersionUID = 310320200316L;
	
	protected static final int INACTIVE_PARAMETER = 2;
	protected static final int HIDDEN_PARAMETER = 4;
	protected static final int SKIP_PARAMETER = 8;
	
	DefaultParameterList(JCoListMetaData metaData)
	{
		super(1, metaData);
		for(int i = 0; i < this.metaData.numFields; i++)
			flags[i] |= 1;
	}

	public JCoField getField(int index)
	{
		return new DefaultParameterField(this, index);
	}
	
	@Override
	protected void initializeRow(int irow)
	{
		super.initializeRow(irow, ((DefaultListMetaData)metaData).defaults);
	}

	public boolean isActive(int index)
	{
		return (flags[index] & INACTIVE_PARAMETER) == 0;
	}

	public boolean isActive(String name)
	{
		return (flags[metaData.indexOf(name)] & INACTIVE_PARAMETER) == 0;
	}

	public void setActive(int index, boolean active)
	{
		// Changes only the inactive bit and leaves the field's other flag bits as they were.
		if(active)
			flags[index] &= ~INACTIVE_PARAMETER;
		else
			flags[index] |= INACTIVE_PARAMETER;
	}

	public void setActive(String name, boolean active)
	{
		setActive(metaData.indexOf(name), active);
	}

	public DefaultListMetaData getListMetaData()
	{
		return (DefaultListMetaData)metaData;
	}
	
	public JCoParameterFieldIterator getParameterFieldIterator()
	{
		return new DefaultParameterFieldIterator(this);
	}
}
