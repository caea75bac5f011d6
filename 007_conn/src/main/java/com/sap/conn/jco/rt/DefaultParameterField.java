package com.sap.conn.jco.rt;

/**
 * A parameter of a parameter list (or of a request or response view), addressed by its index.
 */
class DefaultParameterField extends DefaultRecordField
{
    DefaultParameterField(AbstractRecord parameterList, int index)
    {
        super(parameterList, index);
    }
}
