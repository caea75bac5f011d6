package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;

import java.io.Serializable;

/**
 * Attributes of a background unit, as the runtime creates them for a new unit.
 */
class AbapBackgroundUnitAttributes implements JCoBackgroundUnitAttributes, Serializable
{
    static final long serialVersionUID = 1L;

    AbapBackgroundUnitAttributes()
    {
    }
}
