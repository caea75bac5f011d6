package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.BasXMLWriter;

import java.io.IOException;

/**
 * A parameter that can write itself into a binary XML document.
 */
public interface BasXMLAware {

	void writebASXML(BasXMLWriter writer) throws IOException;
}
