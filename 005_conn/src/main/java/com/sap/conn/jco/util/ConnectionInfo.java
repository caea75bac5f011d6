package com.sap.conn.jco.util;

/**
 * Describes one open RFC connection for monitoring: its handle, its role (client or server), the
 * destination and the partner host.
 */
public final class ConnectionInfo
{
    private final long handle;
    private final char role;
    private final String destination;
    private final String partnerHost;

    public ConnectionInfo(long handle, char role, String destination, String partnerHost)
    {
        this.handle = handle;
        this.role = role;
        this.destination = destination;
        this.partnerHost = partnerHost;
    }

    @Override
    public String toString()
    {
        return new StringBuilder(80).append("handle=").append(handle).append(" role=").append(role)
                .append(" destination=").append(destination).append(" partner=").append(partnerHost)
                .toString();
    }
}
