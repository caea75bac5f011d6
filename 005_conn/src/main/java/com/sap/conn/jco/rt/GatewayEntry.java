/*
 * Manages the set of server connections registered at one gateway: the constructor builds the
 * registration info from the server's properties, then repeated calls to adjustConnectionCount
 * compare the target count with the open stateless connections and open or close connections to
 * close the gap. When a connection attempt fails with group 129 a doubling startup delay, capped
 * by the server, holds off the next adjustment, while group 101 stops startup by throwing. The
 * connections list is guarded by its own monitor and each connection's state by the connection's
 * monitor, taken in that order. canBeRemoved and isBroken report the outcome of the latest
 * adjustment and attempt.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcRegisterInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class is used as a collection of server connections registered at one gateway.
 */
public final class GatewayEntry
{
    /**
     * Owning server; supplies properties, throughput, connection limits and the listeners that
     * receive every reported exception.
     */
    private final DefaultServer server;
    private RfcRegisterInfo registerInfo;

    /**
     * Open, valid connections; every access except size() and toString() synchronizes on this
     * list.
     */
    private final List<ServerConnection> connections = new ArrayList<ServerConnection>();
    /**
     * Target number of stateless connections, set by setConnectionCount and read by
     * computeConnectionDelta.
     */
    private int connectionCount;

    /**
     * Seconds to wait after lastRegisterTime before the next adjustment; 0 after a successful
     * accept, doubled on each group-129 failure.
     */
    private int startupDelay;
    private final Object startupDelayMutex = new Object();


    /**
     * Time in milliseconds of the last adjustment that got as far as computing a delta.
     */
    private long lastRegisterTime;

    /**
     * Set once an adjustment runs with a target count of zero.
     */
    private boolean canBeRemoved = false;
    /**
     * True when the latest connection attempt produced an invalid connection, false after a valid
     * one.
     */
    private boolean gwBroken = false;


    protected GatewayEntry(DefaultServer server)
    {
        this.server = server;
        createAndSetRfcRegisterInfo(null, null);
    }

    protected GatewayEntry(DefaultServer server, String gwHost, String gwPort)
    {
        this.server = server;
        createAndSetRfcRegisterInfo(gwHost, gwPort);
    }

    /**
     * Builds registerInfo from the server's properties. Router and SNC settings are resolved first
     * so that setProperties sees them.
     */
    private void createAndSetRfcRegisterInfo(String gwHost, String gwPort)
    {
        Properties params = server.getProperties();

        // When no router is configured separately, a router prefix inside gwhost is split off:
        // gwhost is rewritten to the plain host, taken at an offset of the router string's length
        // plus three, and both values are written back into params, so a later call finds the
        // router key set and skips this step.
        String routerString = params.getProperty("jco.server.saprouter");
        if (routerString == null) {

            // look for saprouter in gwhost
            String gwhost = params.getProperty("jco.server.gwhost");
            routerString = MiddlewareJavaRfc.extractRouterString(gwhost);
            if (routerString != null) {
                params.put("jco.server.gwhost",
                    MiddlewareJavaRfc.getPlainHost(gwhost, routerString.length() + 3));
                params.put("jco.server.saprouter", routerString);
            }
        }

        // With SNC on and no server-level library, the middleware-level library path is copied in;
        // if that too is null nothing is added.
        if (JCoRuntime.toBoolean(params.getProperty("jco.server.snc_mode"))) {
            if (!params.containsKey("jco.server.snc_lib")) {
                // inherit SNC library from the middleware configuration
                String pathToSncLib = DefaultServer.jcoRuntime
                    .getMiddlewarePropertyValue("jco.middleware.snc_lib");
                if (pathToSncLib != null) params.put("jco.server.snc_lib", pathToSncLib);
            }
        }

        registerInfo = new RfcRegisterInfo();
        // Only for type "B" are the explicit gateway host and port passed on; other types take
        // them from params alone.
        if ("B".equals(params.getProperty("jco.server.type"))) registerInfo.setProperties(params, gwHost, gwPort);
        else registerInfo.setProperties(params);

        registerInfo.setAllocationType(JCoRuntime.toBoolean(params.getProperty("jco.jra_conn")) ? (byte) 1 : (byte) 3);
    }
    
    protected boolean remove(ServerConnection conn)
    {
        synchronized (connections) {
            return connections.remove(conn);
        }
    }

    /**
     * Empties the list from the end, holding the list lock throughout. Under each connection's own
     * lock, state bit 1 is added unless bit 4, closing already triggered, is set; closeConnection
     * then disconnects only connections without bit 4.
     */
    protected void destroy()
    {
        synchronized (connections) {
            while (!connections.isEmpty()) {
                ServerConnection conn = connections.remove(connections.size() - 1);
                synchronized (conn) {
                    if ((conn.getState() & 4) == 0) {
                        conn.setState((byte)(conn.getState() | 1));
                    }
                }
                closeConnection(conn);
            }
        }
    }

    protected int size()
    {
        return connections.size();
    }

    /**
     * Counts connections with no session id, the same set computeConnectionDelta treats as
     * stateless.
     */
    protected int sizeStatelessOnly()
    {
        int stateless = 0;
        synchronized (connections) {
            for (ServerConnection con : connections) {
                if (con.getSessionId() == null) {
                    stateless++;
                }
            }
        }
        return stateless;
    }

    /**
     * Runs only once startupDelay seconds have passed since lastRegisterTime; for example, with a
     * delay of 4 the next call that acts is at least 4000 ms after the last one. RuntimeExceptions
     * are traced and swallowed, but the declared JCoException, such as the group-101 failure from
     * openConnection, reaches the caller.
     */
    protected void adjustConnectionCount() throws JCoException
    {
        long now = System.currentTimeMillis();
        if (now > lastRegisterTime + (startupDelay * 1000L)) {
            try {
                int delta = computeConnectionDelta();
                // The timestamp is taken before connections are opened, so a delay raised by a
                // failure in this round counts from the start of the round.
                lastRegisterTime = now;
                if (delta > 0) {
                    openConnections(delta);
                } else if (delta < 0) {
                    closeConnections(-delta);
                }
                if (connectionCount == 0) {
                    canBeRemoved = true;
                }
            } catch (RuntimeException ex) {
                if (Trace.isOn(2)) {
                    Trace.fireTrace(2, "[JCoAPI] RuntimeException in adjustConnectionCount", ex);
                }
            }
        }
    }

    /**
     * Opens up to count connections one at a time. A valid one gets the server's current
     * throughput and joins the list. On an invalid one, a positive startupDelay means the failure
     * was a backoff case, so the remaining attempts are left to a later adjustment; otherwise the
     * loop goes on to the next attempt.
     */
    private void openConnections(int count) throws JCoException
    {
        ServerConnection conn = null;
        for (int i = 0; i < count; i++) {
            conn = openConnection();
            if (conn.isValid()) {
                synchronized (connections) {
                    conn.setThroughput(server.getThroughput());
                    connections.add(conn);
                }
                gwBroken = false;
            } else {
                gwBroken = true;
                if (startupDelay > 0) return;
            }
        }
    }

    /**
     * Creates a connection for this gateway's host and service and calls accept. The connection
     * object is returned whether or not accept succeeded, and the caller decides by isValid. Every
     * failure is passed to the server's listeners.
     */
    private ServerConnection openConnection() throws JCoException
    {
        String lastErrorMsg = null;
        ServerConnection conn = null;
        boolean tracingEnabled = true;
        try {
            conn = new ServerConnection(server);
            conn.attributes.partner_host = registerInfo.getGatewayHost();
            conn.attributes.systnr = registerInfo.getGatewayService();
            conn.accept(this);
            // if open conn was successful we have to reset the startup delay
            synchronized (startupDelayMutex) {
                startupDelay = 0;
            }
        } catch (JCoException ex) {
            JCoException jcoEx;
            switch (ex.getGroup()) {

                // Group 101 is reported as a configuration error and rethrown, which ends the
                // adjustment and leaves startupDelay unchanged.
                case 101:

                    // break the startupLoop here
                    String message = "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF +
                        "This is caused by an erroneous server configuration. The server will be stopped." + JCoRuntime.CRLF +
                        ex.getMessage();
                    if (Trace.isOn(2)) Trace.fireTrace(1, "[JCoAPI] " + message);
                    jcoEx = new JCoException(ex.getGroup(), ex.getKey(), message);
                    server.fireServerExceptionOccurred(null, conn, jcoEx);
                    throw jcoEx;

                // Group 129 backs off: the delay goes 0, 1, 2, 4, 8 and so on, capped at the
                // server's maximum after refreshing it. From a delay of 2 on, the failure message
                // is no longer traced, and a single notice is traced when the delay first reaches
                // 2.
                case 129:

                    synchronized (startupDelayMutex) {
                        startupDelay = (startupDelay == 0) ? 1 : startupDelay * 2;
                        // if startDelay is greater than maxStartupDelay then set it to the maxStartupDelay
                        server.updateMaxStartupDelay();
                        if (startupDelay > server.getMaxStartupDelay()) startupDelay = server.getMaxStartupDelay();
                    }
                    jcoEx = new JCoException(ex.getGroup(), ex.getKey(),
                        "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF +
                        "This is caused by either a) erroneous server configuration, b) the backend system has been shutdown, or c) network problems." +
                        ((startupDelay > 0) ?
                        (" The next startup attempt will be done in " + startupDelay + ((startupDelay == 1) ? " second." : " seconds.")) : "") +
                        JCoRuntime.CRLF + ex.getMessage(), ex);
                    server.fireServerExceptionOccurred(null, conn, jcoEx);

                    if (startupDelay >= 2) {
                        tracingEnabled = false;
                        if (startupDelay == 2 && Trace.isOn(2)) {
                            Trace.fireTrace(2, "Server startup failed repeatedly; subsequent failures will not be traced");
                        }
                    }
                    break;

                // Any other group clears the delay, so the next adjustment is not held back.
                default:
                    startupDelay = 0;
                    server.fireServerExceptionOccurred(null, conn, ex);
                    break;
            }
            lastErrorMsg = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
        } catch (Exception ex) {
            startupDelay = 0; // don't retry here
            server.fireServerExceptionOccurred(null, conn, ex);
            lastErrorMsg = ex.toString();
        } catch (Error err) {
            startupDelay = 0; // don't retry here
            server.fireServerErrorOccurred(null, conn, err);
            lastErrorMsg = err.toString();
        } finally {
            // Traces the failure once, unless a repeated group-129 failure has switched tracing
            // off.
            if (tracingEnabled && lastErrorMsg != null && Trace.isOn(2)) {
                Trace.fireTrace(2, "[JCoApi] JCoServer open connection failed: " + lastErrorMsg);
            }
        }
        return conn;
    }

    /**
     * Returns the target count minus the stateless connections currently held, limited by the
     * server's maximum when one is set and the delta is positive. For example, a target of 5 with
     * 6 connections, 3 of them stateful, gives 5 - 3 = 2; with a maximum of 7 only 7 - 6 = 1 is
     * returned. A negative result asks for closing.
     */
    private int computeConnectionDelta()
    {
        int delta, currentConnectionSize, stateful = 0;
        synchronized (connections) {
            for (ServerConnection con : connections) {
                if (con.getSessionId() != null) {
                    stateful++;
                }
            }
            currentConnectionSize = connections.size();
        }
        delta = connectionCount - (currentConnectionSize - stateful);

        int maxConnectionCount = server.getMaxConnectionCount();
        if (maxConnectionCount > 0 && delta > 0) {
            int possibleMaxDelta = maxConnectionCount - currentConnectionSize;
            if (delta > possibleMaxDelta) {
                return possibleMaxDelta;
            }
        }
        return delta;
    }

    /**
     * Each round closes the first connection that is neither closing (bit 4) nor stateful. It
     * marks the connection with bit 1, removes it and disconnects it while still holding the list
     * lock. If no such connection exists, the shortfall is traced and the remaining rounds are
     * dropped.
     */
    private void closeConnections(int count)
    {
        ServerConnection conn = null;
        for (int i = 0; i < count; i++) {
            boolean removed = false;
            synchronized (connections) {
                for (Iterator<ServerConnection> it = connections.iterator(); it.hasNext();) {
                    conn = it.next();
                    synchronized (conn) {
                        if ((conn.getState() & 4) != 0) continue;
                        // skip stateful connections
                        if (conn.getSessionId() != null) continue;
                        conn.setState((byte)(conn.getState() | 1));
                        it.remove();
                        removed = true;
                        break; // exit the iteration
                    }
                }
                if (removed) closeConnection(conn);
            }
            if (!removed) { // cannot find free handle to disconnect
                if (Trace.isOn(2)) Trace.fireTrace(2, "[JCoAPI] Server group: cannot find free handle to disconnect");
                return;
            }
        }
    }

    /**
     * Disconnect failures are reported to the server's listeners, not thrown, so destroy and
     * closeConnections go on with the other connections.
     */
    private void closeConnection(ServerConnection conn)
    {
        // if the closing has already been triggered, we must not invoke
        // another disconnect. 
        if ((conn.getState() & 4) != 0)
            return;
        try {
            conn.disconnect();
        } catch (Exception ex) {
            server.fireServerExceptionOccurred(null, conn, ex);
        }
    }

    protected void setConnectionCount(int count)
    {
        this.connectionCount = count;
    }

    /**
     * Applies a new throughput object to the existing connections; connections opened later get
     * the server's throughput in openConnections.
     */
    protected void setThroughput(DefaultThroughput throughput)
    {
        synchronized (connections) {
            for (Iterator<ServerConnection> conn = connections.iterator(); conn.hasNext();) {
                conn.next().setThroughput(throughput);
            }
        }
    }

    protected boolean canBeRemoved()
    {
        return canBeRemoved;
    }

    protected RfcRegisterInfo getRegisterInfo()
    {
        return registerInfo;
    }

    protected boolean isBroken()
    {
        return gwBroken;
    }
    
    /**
     * Gives a snapshot taken under the lock, so callers can iterate without holding it while
     * connections are added or removed.
     */
    protected List<ServerConnection> getConnectionsCopy()
    {
        List<ServerConnection> temp = null;
        synchronized (connections) {
            temp = new ArrayList<ServerConnection>(connections);
        }
        return temp;
    }

    @Override
    public String toString()
    {
        return "connectionCount " + connectionCount + JCoRuntime.CRLF + 
               "actualConnectionCount " + connections.size() + JCoRuntime.CRLF + registerInfo.toString();
    }
}
