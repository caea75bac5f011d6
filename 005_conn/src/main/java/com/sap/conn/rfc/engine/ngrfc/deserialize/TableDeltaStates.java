/*
 * Names three delta states: none, per line, or whole table.
 */
package com.sap.conn.rfc.engine.ngrfc.deserialize;

public enum TableDeltaStates {
    NO_DELTA,
    LINE_DELTA,
    TABLE_DELTA
}
