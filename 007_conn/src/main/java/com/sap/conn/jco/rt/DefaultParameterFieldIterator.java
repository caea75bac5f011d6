package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoParameterFieldIterator;

/**
 * Iterates the parameters of a parameter list, a request or a response in index order.
 */
class DefaultParameterFieldIterator extends DefaultRecordFieldIterator implements JCoParameterFieldIterator
{
    DefaultParameterFieldIterator(AbstractRecord parameterList)
    {
        super(parameterList);
    }
}
