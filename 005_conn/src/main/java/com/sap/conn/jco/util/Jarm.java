package com.sap.conn.jco.util;

/**
 * Hook for request performance monitoring of clients, servers and repositories. No monitoring
 * host is attached to this runtime, so the monitors it hands out record nothing; the property
 * jco.jarm only switches the hook on and off.
 */
public final class Jarm
{
    private static volatile boolean enabled = false;

    private Jarm()
    {
    }

    /**
     * A monitor for one request. Every method may be called whatever happened before.
     */
    public static final class Monitor
    {
        Monitor()
        {
        }

        public void startComponent()
        {
        }

        public void startComponent(String component)
        {
        }

        public void compAction(String action)
        {
        }

        public void setUser(String user)
        {
        }

        public void endComponent()
        {
        }

        public void endComponent(long bytes)
        {
        }

        public void endRequest()
        {
        }

        public void endRequest(long bytes)
        {
        }
    }

    /**
     * Switches monitoring on ("1") or off (any other value).
     */
    public static void setState(String value)
    {
        enabled = "1".equals(value);
    }

    /**
     * @param context the caller's context object, may be null
     * @param requestName name of the monitored request
     * @return a monitor for one request, or null while monitoring is off
     */
    public static Monitor getRequestMonitor(Object context, String requestName)
    {
        return enabled ? new Monitor() : null;
    }
}
