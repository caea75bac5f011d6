/*
 * A final complex parameter for structures; it adds only a visitor hook that passes itself to the
 * visitor's overload for this type.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Complex Structure Parameter.
 */
public final class ComplexStructureParameter extends ComplexParameter implements SerializationAware{

	ComplexStructureParameter(AbstractRecord complexParameter, String name, int index, byte[] flags) {
	    super(complexParameter, name, index, flags);
    }

	@Override
	public void accept(SerializationAwareVisitor v) throws RfcGetException {
		v.visit(this);
	}
    
}
