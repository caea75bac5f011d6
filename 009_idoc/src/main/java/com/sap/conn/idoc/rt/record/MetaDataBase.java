package com.sap.conn.idoc.rt.record;

import java.io.Serializable;

/**
 * Common base of record metadata. Records accept only locked metadata, since they read the field
 * layout on every access; lock() freezes the layout.
 */
public interface MetaDataBase extends Serializable {

	public String getName();

	public boolean isLocked();

	public void lock();
}
