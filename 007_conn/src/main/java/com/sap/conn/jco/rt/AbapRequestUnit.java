package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoRequestUnit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A background unit made of requests. It is executed as the function unit of the functions behind
 * its requests, with the same id, queues and attributes.
 */
class AbapRequestUnit implements JCoRequestUnit
{
    final JCoBackgroundUnitAttributes unitAttributes;
    final List<DefaultRequest> requests = new ArrayList<DefaultRequest>();
    final Set<String> queueNames = new HashSet<String>();
    byte[] guid;

    AbapRequestUnit(JCoBackgroundUnitAttributes unitAttributes)
    {
        this.unitAttributes = unitAttributes;
    }

    void setID(byte[] id)
    {
        guid = id;
    }

    AbapFunctionUnit toAbapFunctionUnit()
    {
        AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
        unit.setID(guid);
        for (DefaultRequest request : requests)
            unit.addFunction(request.function);
        unit.addQueueNames(queueNames);
        return unit;
    }
}
