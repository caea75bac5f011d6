package com.sap.conn.idoc;

/**
 * The two IDoc-XML formats. They differ in how characters that are not allowed in XML names,
 * such as the '/' of namespaced segment types and field names, are escaped in element tags:
 * SAP_RELEASE_46 writes a leading '/' as '_' and later ones as '-', SAP_RELEASE_610 writes '/' as
 * "_-" and other characters as "_--" followed by two hex digits.
 */
public enum IDocXMLFormat {
    SAP_RELEASE_46,
    SAP_RELEASE_610
}
