package com.sap.conn.idoc.rt.util;

/**
 * A mutable int, e.g. for counters kept as map values.
 */
public final class Int
{
	private int value;

	public Int(int value)
	{
		this.value = value;
	}

	public void increment()
	{
		value++;
	}

	public int value()
	{
		return value;
	}
}
