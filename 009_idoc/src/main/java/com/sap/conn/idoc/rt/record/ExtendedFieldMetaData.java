package com.sap.conn.idoc.rt.record;

import java.io.Serializable;

/**
 * Additional information that a kind of record keeps per field, beyond name, type and layout.
 * Records look at it through its implementing class (for IDoc segments, DefaultIDocFieldMetaData
 * with the field's datatype).
 */
public interface ExtendedFieldMetaData extends Serializable {
}
