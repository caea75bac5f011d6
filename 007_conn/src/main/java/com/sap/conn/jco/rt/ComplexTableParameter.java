/*
 * A final complex parameter for tables, sharing all XML send and receive logic; accept lets a
 * serialization visitor select its table-specific overload.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Complex Table-Parameter for RFC function.
 */
public final class ComplexTableParameter extends ComplexParameter implements IRfcComplexParameter, SerializationAware {

	public ComplexTableParameter(AbstractRecord complexParameter, String name,int index, byte[] flags) {
        super(complexParameter, name, index, flags);
    }

	@Override
	public void accept(SerializationAwareVisitor v) throws RfcGetException
	{
		v.visit(this);
	}
    
}
