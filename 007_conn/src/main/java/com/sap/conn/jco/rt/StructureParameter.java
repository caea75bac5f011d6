package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcParameter;

/**
 * Base of the parameters that carry a whole record (flat, nested or complex structures and complex
 * tables). flags is the flag array of the parameter list the record belongs to, index the
 * position of the parameter in that list.
 */
public abstract class StructureParameter implements IRfcParameter
{
    String name;
    int index;
    byte[] flags;
    /**
     * Only setActive writes it, and nothing here sets it back to false.
     */
    boolean active;

    protected StructureParameter(String name, int index, byte[] flags)
    {
        this.name = name;
        this.index = index;
        this.flags = flags;
        this.active = false;
    }

    public String getName()
    {
        return name;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive()
    {
        active = true;
    }

    public int getIndex()
    {
        return index;
    }

    public abstract int getType();

    public abstract byte[] getBytes();

    public abstract void setBytes(byte[] rfcBytes);

    public abstract int getNumBytes();
}
