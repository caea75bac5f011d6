package com.sap.conn.jco.util;

/**
 * Hook for distributed statistics records of calls that carry a passport. No statistics host is
 * attached to this runtime, so the monitors it hands out write no records; the properties
 * jco.jdsr and jco.jdsr.comp_name only set the hook's state.
 */
public final class Dsr
{
    private static volatile boolean enabled = false;
    private static volatile String componentName = null;

    private Dsr()
    {
    }

    /**
     * A monitor for the calls of one connection.
     */
    public static final class Monitor
    {
        Monitor()
        {
        }

        /**
         * @param handle connection handle
         * @param kind 0 for a client call, 1 for a server call
         * @param passport the passport the call carries
         * @param startTime start of the call in milliseconds
         */
        public void openDsrRecord(long handle, int kind, byte[] passport, long startTime)
        {
        }

        public void closeDsrRecord(long handle, int kind, String functionName, long timeTotal,
                long timeMiddleware, long timeHandleRequest, long bytesSent, long bytesReceived)
        {
        }
    }

    /**
     * Switches the records on ("1") or off (any other value).
     */
    public static void setState(String value)
    {
        enabled = "1".equals(value);
    }

    public static void setDsrComponentName(String name)
    {
        componentName = name;
    }

    /**
     * @return a monitor, or null while the records are off
     */
    public static Monitor createMonitor()
    {
        return enabled ? new Monitor() : null;
    }
}
