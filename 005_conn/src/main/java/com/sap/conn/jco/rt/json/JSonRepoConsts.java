package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

/**
 * Names and rules shared by the readers and writers of the JSON repository form.
 */
final class JSonRepoConsts {

    /**
     * Values of the "direction" attribute of a function parameter.
     */
    static final String DIRECTION_IMPORTING = "IMPORTING";
    static final String DIRECTION_EXPORTING = "EXPORTING";
    static final String DIRECTION_CHANGING = "CHANGING";
    static final String DIRECTION_TABLES = "TABLES";

    private JSonRepoConsts() {
    }

    /**
     * A vector is a table type whose line is not a structure: it has a line type and a single
     * column, which has no name or is typed by the line type itself. Vectors are written as
     * tables only, never as structures.
     */
    static boolean isVector(DefaultRecordMetaData md) {
        String lineType = md.getLineType();
        if (lineType == null || md.getFieldCount() != 1 || md.getType(0) == JCoMetaData.TYPE_STRUCTURE)
            return false;
        return md.getName(0).length() == 0 || lineType.equals(md.getRecordTypeName(0));
    }
}
