package com.sap.conn.idoc.rt.trace;

/**
 * Trace of the IDoc library. It writes into the connector's trace, so the connector's trace level
 * and trace writers apply; the levels are the connector's bit masks.
 */
public final class Trace {

    private Trace() {
    }

    public static boolean isOn(int level) {
        return com.sap.conn.jco.rt.Trace.isOn(level);
    }

    /**
     * With check, the trace level is first recomputed from the registered trace writers.
     */
    public static boolean isOn(int level, boolean check) {
        return com.sap.conn.jco.rt.Trace.isOn(level, check);
    }

    public static void fireTrace(int level, String msg) {
        com.sap.conn.jco.rt.Trace.fireTrace(level, msg);
    }

    public static void fireTraceCritical(String msg) {
        com.sap.conn.jco.rt.Trace.fireTraceCritical(msg);
    }

    public static void fireTraceCritical(String msg, Throwable cause) {
        com.sap.conn.jco.rt.Trace.fireTraceCritical(msg, cause);
    }
}
