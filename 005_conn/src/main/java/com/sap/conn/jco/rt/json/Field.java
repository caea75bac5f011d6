/*
 * Holds one field definition read from JSon by JSonContainerReader.readField and fills in the
 * lengths the input may leave out before a reader passes it to its setField.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;

class Field {

    public String name;
    public char type;
    public String ddicName;
    public String descr;
    public String defaultValue;
    public String recordFieldName;
    /**
     * -1 marks a length or offset absent from the input; JSonStructureReader rejects a field whose
     * offsets are still -1, and JSonTableReader checks for lengths below zero.
     */
    public int nucLength = -1;
    public int ucLength = -1;
    public int nucOffset = -1;
    public int ucOffset = -1;
    public int decimals = 0; // some data elements do not have decimals attribute
    public String kind;
    public String direction;
    public String declaringClass;
    public boolean optional;
    public boolean readOnly;

    /**
     * For the type codes in the first switch, both lengths are forced to 0 whatever was read; for
     * codes 17 and 99, only a length still at -1 becomes 0; other codes keep -1 when absent.
     * Returns this. Example: code 17 with ucLength 8 and no nucLength ends as 8 and 0.
     */
    Field setImplicitValues() {
        switch (AbstractMetaData.getJCOType(type)) {
            case 1:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
            case 23:
            case 24:
            case 29:
            case 30:
            case 31:
            case 32:
            case 40:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                ucLength = 0;
                nucLength = 0;
        }
        // negative lengths of structures and tables mean that they are absent in the field
        // definition
        switch (AbstractMetaData.getJCOType(type)) {
            case 17:
            case 99:
                if (ucLength < 0) {
                    ucLength = 0;
                }
                if (nucLength < 0) {
                    nucLength = 0;
                }
                break;
            default:
        }
        return this;
    }
}
