package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * A parameter that hands itself to a column-based serializer or deserializer.
 */
public interface SerializationAware {

	void accept(SerializationAwareVisitor visitor) throws RfcGetException;

	void setActive();
}
