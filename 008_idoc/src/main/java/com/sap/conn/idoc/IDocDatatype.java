package com.sap.conn.idoc;

/**
 * The kind of content of an IDoc segment field. All fields are stored as characters; the datatype
 * decides which values field value checking accepts and which date and time forms are converted.
 */
public enum IDocDatatype {
    /** Any characters. */
    STRING,
    /** Digits only. */
    NUMERIC,
    /** A date, stored as yyyyMMdd; yyyy-MM-dd is accepted on input. */
    DATE,
    /** A time, stored as HHmmss; HH:mm:ss is accepted on input. */
    TIME
}
