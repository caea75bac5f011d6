/*
 * Tracks which connections a client context holds for each destination and when they are handed
 * back. A begin/end sequence for a destination adds an entry to connToDest with a nesting counter.
 * While that entry exists, getConnection keeps handing out one pinned connection, and
 * releaseConnection leaves it in place. Destinations without an entry get a fresh connection from
 * ConnectionManager on each call, and it is released again afterwards. Every connection handed out
 * is recorded in usedClients, so reset can cancel whatever is still in use. A busy flag under
 * monitor lets one thread use a stateful connection from getConnection until releaseConnection,
 * and the session reference is told when the first destination begins and the last one ends.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Callers must pair beginSequence and endSequence per destination and pair getConnection with
 * releaseConnection. reset and clearServerConnection tear down whatever is left.
 */
public class Context extends JCoContext {

    // The state defines how the connections of a destination are treated
    // between begin and end of a sequence
    enum ContextState {
        STATEFUL,
        STATELESS
    }

    //
    // The monitor object and the stateBusy variable ensure the thread-safety
    //
    private Object monitor = new Object();
    /**
     * Name and id of the thread that last set stateBusy through checkBusy. They are compared with
     * the calling thread and shown in the concurrent-call message.
     */
    private String currentThreadName;
    private long currentThreadId;
    private boolean stateBusy = false;

    //
    // Mapping between the destination IDs and the stateful connections
    //
    protected Map<String, DestinationEntry> connToDest = null;

    //
    // Additional used connections, which will be given back in the
    // method reset() (by canceling)
    //
    protected List<ClientConnection> usedClients;

    /**
     * Null means the context has no session id. It then skips the contextStarted and
     * contextFinished notifications, and the busy message calls it thread-local.
     */
    protected JCoSessionReference sessionRef;

    /**
     * Scope type of the current session reference.
     */
    protected String scopeType;

    /**
     * Taken from the session reference in setSessionReference, or set directly through
     * setSessionID; reset shows it in its trace.
     */
    String sessionID;
    /**
     * Both access times start at construction time; only lastAccess moves later, through
     * setLastAccess.
     */
    long firstAccess;
    long lastAccess;

    /**
     * Disconnected and dropped by clearServerConnection.
     */
    private AbstractServerConnection serverConnection;

    protected Context() {
        connToDest = new HashMap<>();
        // Each call on the list runs under the list's own lock, with room for three connections
        // before it grows.
        this.usedClients = Collections.synchronizedList(new ArrayList<ClientConnection>(3));
        firstAccess = lastAccess = System.currentTimeMillis();
    }

    void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    // Binds the context to the given session reference

    void setSessionReference(JCoSessionReference ref, String scopeType) {
        // ref must not be null, because its ID is read unconditionally below; the switch is traced
        // only when an earlier reference with a different ID is replaced.
        if (sessionRef != null && !sessionRef.getID().equals(ref.getID()))
            if (Trace.isOn(2, true)) {
                final StringBuilder sb = new StringBuilder(100);
                sb.append("[JCoAPI] JCoContext: Switching session from session id [").append(sessionRef.getID())
                        .append("] scopeType [").append(this.scopeType).append("] to session id [").append(ref.getID())
                        .append("] scopeType [").append(scopeType).append(']');
                Trace.fireTrace(2, sb.toString());
            }
        sessionRef = ref;
        sessionID = ref.getID();
        this.scopeType = scopeType;
    }

    JCoSessionReference getSessionReference() {
        return sessionRef;
    }

    String getSessionID() {
        return sessionID;
    }

    void removeSessionReference() {
        sessionRef = null;
    }

    void setLastAccess(long millis) {
        lastAccess = millis;
    }

    /**
     * Destinations without an entry in connToDest fall back to this state in both getConnection
     * and releaseConnection, so they use a new connection per call.
     */
    ContextState getDefaultState() {
        return ContextState.STATELESS;
    }

    ClientConnection getConnection(InternalDestination dest, boolean forChangePassword) throws JCoException {
        ClientConnection conn = null;
        DestinationEntry vt = connToDest.get(dest.getDestinationID());
        // For example, after beginSequence(dest) an entry exists and the state is STATEFUL; with
        // no entry the default STATELESS applies.
        ContextState destState = ((vt != null) ? ContextState.STATEFUL : getDefaultState());
        if (Trace.isOn(32)) {
            Trace.fireTrace(32, "[JCoAPI] Context.getConnection on destination " + dest.getDestinationName()
                    + " (state: destination = " + destState + ", default = " + getDefaultState().toString() + ")");
        }
        if (destState == ContextState.STATEFUL) {
            // This is a stateful connection
            boolean exceptionThrown = true;
            synchronized (monitor) {
                // Throws JCO_ERROR_CONCURRENT_CALL if another thread holds the busy flag.
                // Otherwise the calling thread becomes the owner, and the flag stays set after
                // this method returns until releaseConnection clears it.
                checkBusy(true, true);
            }
            try {
                // An entry is missing here only when getDefaultState reports STATEFUL; the new
                // entry starts with counter 1.
                if (vt == null) {
                    vt = new DestinationEntry();
                    connToDest.put(dest.getDestinationID(), vt);
                }
                if (vt.conn == null) {
                    conn = ConnectionManager.getConnectionManager().getClient(dest.getTenantContext(), dest, false, forChangePassword);
                    // The connection is stamped with the session id, or with a placeholder message
                    // when no session reference is bound.
                    conn.sessionId = ((sessionRef != null) ? sessionRef.getID() : "Invalid session ID [no session reference provider]");
                    vt.conn = conn;
                    // Marking the connection stateful keeps it bound to this context;
                    // closeConnections and endSequence unmark it before handing it back.
                    conn.setStateful(true);
                    if (Trace.isOn(32)) {
                        final StringBuilder sb = new StringBuilder(100);
                        sb.append("[JCoAPI] Context.getConnection on destination ").append(dest.getDestinationName());
                        sb.append(" nothing found in the context - got client from ConnectionManager [").append(conn.getConnectionHandle());
                        if (conn.attributes != null) {
                            sb.append('/').append(conn.getConversationID());
                        }
                        sb.append(']');
                        Trace.fireTrace(32, sb.toString());
                    }
                } else {
                    conn = vt.conn;
                    if (Trace.isOn(32)) {
                        final StringBuilder sb = new StringBuilder(100);
                        sb.append("[JCoAPI] Context.getConnection on destination ").append(dest.getDestinationName());
                        sb.append(" found client in the context connections [").append(conn.getConnectionHandle());
                        if (conn.attributes != null) {
                            sb.append('/').append(conn.getConversationID());
                        }
                        sb.append(']');
                        Trace.fireTrace(32, sb.toString());
                    }
                }
                exceptionThrown = false;
            } finally {
                // The busy flag is cleared only when obtaining the connection failed. After
                // success it stays set so other threads are rejected until releaseConnection.
                if (exceptionThrown) {
                    synchronized (monitor) {
                        stateBusy = false;
                    }
                }
            }
        } else {
            // This is not a stateful connection
            conn = ConnectionManager.getConnectionManager().getClient(dest.getTenantContext(), dest, false, forChangePassword);
        }
        // Throughput is attached only while the connection is out; releaseConnection clears it
        // again.
        conn.throughput = dest.getThroughput();
        // Stateful and stateless connections are both recorded here, so reset can cancel any that
        // were never released.
        usedClients.add(conn);
        return conn;
    }

    void releaseConnection(InternalDestination dest, ClientConnection conn) throws JCoException {
        if (Trace.isOn(32)) {
            final StringBuilder sb = new StringBuilder(100);
            sb.append("[JCoAPI] Context.releaseConnection on destination ").append(dest == null ? "null" : dest.getDestinationName())
                    .append(" [");
            if (conn != null) {
                sb.append(conn.getConnectionHandle());
                if (conn.attributes != null) {
                    sb.append('/').append(conn.getConversationID());
                }
            } else {
                sb.append("not allocated");
            }
            sb.append(']');
            Trace.fireTrace(32, sb.toString());
        }
        synchronized (monitor) {
            // The flag is cleared before any checks, so even a release with a null connection
            // frees the context for other threads.
            stateBusy = false;
        }
        if (conn == null) {
            return;
        }
        if (!usedClients.remove(conn)) {
            // The connection was already removed from the list,
            // so it is not given back to the connection manager
            return;
        }
        // Detaches the throughput that getConnection attached.
        conn.throughput = null;
        // A context without destination releases the connection directly
        if (dest == null) {
            ConnectionManager.getConnectionManager().releaseClient(conn);
            return;
        }
        DestinationEntry vt = connToDest.get(dest.getDestinationID());
        // Connections of type 'R' destinations and dead connections are always released
        if (dest.getType() == 'R' || !conn.isAlive()) {
            // Clearing the pinned connection keeps the destination stateful, but the next
            // getConnection fetches a new connection from ConnectionManager.
            if (vt != null)
                vt.conn = null;
            ConnectionManager.getConnectionManager().releaseClient(conn);
            return;
        }
        ContextState destState = (vt != null ? ContextState.STATEFUL : getDefaultState());
        // A stateful destination's connection is not returned here; it stays in its entry for
        // reuse until endSequence or closeConnections.
        if (destState == ContextState.STATELESS) {
            ConnectionManager.getConnectionManager().releaseClient(conn);
        }
    }

    /**
     * Each pinned connection is unmarked as stateful first. If it is still in usedClients, meaning
     * it was handed out and not released, it is released with cancel; otherwise it is released
     * normally. Connections left in usedClients, such as unreleased stateless ones, are then
     * canceled. Failures are traced and collected so that every release is still attempted, and
     * one combined exception is thrown at the end.
     */
    protected void closeConnections() throws JCoException {
        if (Trace.isOn(32)) {
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoCallStack] reset context -> close connections/remove destination states", true);
            } else {
                Trace.fireTrace(32, "[JCoAPI] reset context -> close connections/remove destination states");
            }
        }
        JCoException exception = null;

        ConnectionManager connManager = ConnectionManager.getConnectionManager();
        String destKey = null;
        DestinationEntry vt = null;
        for (Iterator<String> iter = connToDest.keySet().iterator(); iter.hasNext(); ) {
            destKey = iter.next();
            try {
                vt = connToDest.get(destKey);
                if (vt.conn != null) {
                    vt.conn.setStateful(false);
                    if (usedClients.remove(vt.conn)) {
                        connManager.releaseWithCancel(vt.conn);
                    } else {
                        connManager.releaseClient(vt.conn);
                    }
                    vt.conn = null;
                }
            } catch (JCoException jcoe) {
                Trace.fireTraceCritical("Exception while releasing connections for destination " + destKey, jcoe);
                // When two releases fail with messages A and then B, the result carries B's group
                // and key and the message A, CRLF, B.
                if (exception != null)
                    exception = new JCoException(jcoe.getGroup(), jcoe.getKey(), exception.getMessage() + JCoRuntime.CRLF + jcoe.getMessage());
                else
                    exception = jcoe;
            }
        }
        // The map is emptied in one step after iterating, rather than removing entries while the
        // key iterator runs; the session reference is not notified here.
        connToDest.clear();
        if (!usedClients.isEmpty()) {
            for (int i = 0; i < usedClients.size(); i++) {
                ClientConnection client = usedClients.get(i);
                try {
                    connManager.releaseWithCancel(client);
                } catch (JCoException jcoe) {
                    Trace.fireTraceCritical("Exception while releasing connection " + client.getConnectionHandle(), jcoe);
                    if (exception != null)
                        exception = new JCoException(jcoe.getGroup(), jcoe.getKey(),
                                exception.getMessage() + JCoRuntime.CRLF + jcoe.getMessage());
                    else
                        exception = jcoe;
                }
            }
            // The list is emptied after the loop, so a connection whose cancel failed is dropped
            // from it all the same.
            usedClients.clear();
        }

        if (exception != null)
            throw exception;
    }

    //
    // Releases all connections still held by this context
    //
    void reset() {
        // Runs entirely under the monitor and clears the busy flag first, so a context abandoned
        // mid-call can be torn down from any thread.
        synchronized (monitor) {
            stateBusy = false;

            if (!usedClients.isEmpty() && Trace.isOn(2, true)) {
                int traceLevel = 2;
                String msg = "[JCoAPI] [JCoAPI] reset context -> context [session ID=" + sessionID
                        + "] is being released, however " + usedClients.size() + " connections are still used and will be canceled";
                if (Trace.isOn(16)) {
                    traceLevel = 16;
                    final StringBuilder sb = new StringBuilder(msg);
                    for (int i = 0; i < usedClients.size(); i++) {
                        ClientConnection client = usedClients.get(i);
                        sb.append(JCoRuntime.CRLF).append("   ").append(i + 1).append(") connection with handle [");
                        sb.append(client.getConnectionHandle());
                        if (client.attributes != null) {
                            sb.append('/').append(client.getConversationID());
                        }
                        sb.append("] ").append(client.getHashKey(true));
                    }
                    sb.append(JCoRuntime.CRLF);
                    msg = sb.toString();
                }
                Trace.fireTrace(traceLevel, msg);
            }
            // closeConnections runs only if something is still held, and its exceptions are only
            // traced, so reset itself never fails.
            if (!connToDest.isEmpty() || !usedClients.isEmpty()) {
                try {
                    closeConnections();
                } catch (Exception jcoe) {
                    Trace.fireTraceCritical(jcoe.toString());
                }
            }
        }
    }

    protected void beginSequence(InternalDestination dest) {
        DestinationEntry vt = null;
        synchronized (monitor) {
            // contextStarted fires only when no destination is registered yet, so nested or
            // additional begins on a context already in sequence do not repeat it.
            if (!isInTx() && sessionRef != null) {
                try {
                    if (Trace.isOn(32)) {
                        Trace.fireTrace(32, "[JCoAPI] Started context for session " + sessionRef.getID());
                    }
                    sessionRef.contextStarted();
                } catch (RuntimeException t) {
                    Trace.fireTrace(1, "Exception in contextStarted()", t);
                    throw t;
                } catch (Error t) {
                    Trace.fireTrace(1, "Error in contextStarted()", t);
                    throw t;
                }
            }
            if (dest == null) {
                throw new JCoRuntimeException(131,
                        "JCoContext.begin(): The passed destination instance is 'null', which is not allowed");
            }
            vt = connToDest.get(dest.getDestinationID());
            // The first begin for a destination creates an entry with counter 1 and later ones
            // increment it. For example, two begins give 2, so the connection survives the first
            // end.
            if (vt == null) {
                vt = new DestinationEntry();
                connToDest.put(dest.getDestinationID(), vt);
            } else {
                vt.stateCounter++;
            }
            if (Trace.isOn(32)) {
                final StringBuilder sb = new StringBuilder(200);
                sb.append("[JCoAPI] JCoContext.begin() for destination ").append(dest.getDestinationName()).append(" (")
                        .append(dest.getDestinationID());
                if (sessionRef != null) {
                    sb.append(") on the context with id ").append(sessionRef.getID());
                } else {
                    sb.append(") on context without id");
                }
                sb.append("; current state counter is ").append(vt.stateCounter);
                Trace.fireTrace(32, sb.toString());
            }
            // Passing false for both arguments only traces a concurrent use by another thread; it
            // neither throws nor claims the busy flag.
            checkBusy(false, false);
        }
    }

    protected void endSequence(InternalDestination dest) throws JCoException {
        DestinationEntry vt = null;
        // Whether a sequence was open is read before the entry is removed, so contextFinished
        // fires only on the step from some registered destination to none.
        boolean wasInTx = isInTx();
        synchronized (monitor) {
            if (dest == null) {
                throw new JCoRuntimeException(131,
                        "JCoContext.end(): The passed destination instance is 'null', which is not allowed");
            }
            vt = connToDest.get(dest.getDestinationID());
            if (vt != null) {
                vt.stateCounter--;
                // Once the counter reaches zero the pinned connection, if one was fetched, goes
                // straight back to ConnectionManager and the destination becomes stateless again.
                if (vt.stateCounter <= 0) {
                    if (vt.conn != null) {
                        // release the connection
                        vt.conn.setStateful(false);
                        ConnectionManager.getConnectionManager().releaseClient(vt.conn);
                    }
                    connToDest.remove(dest.getDestinationID());
                }

            }
            if (wasInTx && !isInTx() && sessionRef != null) {
                if (Trace.isOn(32)) {
                    Trace.fireTrace(32, "[JCoAPI] Finished context for session " + sessionRef.getID());
                }
                sessionRef.contextFinished();
            }
            if (Trace.isOn(32)) {
                final StringBuilder sb = new StringBuilder(200);
                sb.append("[JCoAPI] JCoContext.end() for destination ").append(dest.getDestinationName()).append(" (")
                        .append(dest.getDestinationID());
                if (sessionRef != null) {
                    sb.append(") on the context with id ").append(sessionRef.getID());
                } else {
                    sb.append(") on context without id");
                }
                sb.append("; current state counter is ");
                if (vt != null)
                    sb.append(vt.stateCounter);
                else
                    sb.append("not applicable (destination was not stateful)");
                Trace.fireTrace(32, sb.toString());
            }
            checkBusy(false, false);
        }
    }

    boolean isInTx() {
        // True as soon as any destination has an entry, meaning some begin has not yet been
        // matched by its end.
        boolean inTx = !connToDest.isEmpty();
        if (Trace.isOn(16)) {
            final StringBuilder sb = new StringBuilder(40);
            sb.append("[JCoAPI] Context.isInTx() returns ").append(inTx);
            Trace.fireTrace(16, sb.toString());
        }
        return inTx;
    }

    boolean isInTx(InternalDestination dest) {
        // Checks a single destination; a null destination counts as not in a sequence.
        if (dest != null)
            return connToDest.containsKey(dest.getDestinationID());
        else
            return false;
    }

    /**
     * state asks to claim the flag for the current thread when no other thread holds it, and
     * throwException chooses between throwing and only tracing on a clash. The same thread may
     * pass again while it holds the flag.
     */
    private void checkBusy(boolean state, boolean throwException) throws JCoRuntimeException {
        if (stateBusy && currentThreadId != Thread.currentThread().getId()) {
            // The user tries to access this connection from outside of this thread
            StringBuilder sb = new StringBuilder(200);
            sb.append("The context ");
            if (sessionRef == null)
                sb.append("[thread-local without session id]");
            else
                sb.append("with the session id [").append(sessionRef.getID()).append("] scope type [").append(scopeType);
            sb.append("] is currently used in thread ").append(currentThreadName).append(" [0x")
                    .append(Long.toHexString(currentThreadId)).append("].");
            Thread t = Thread.currentThread();
            sb.append("Current thread is ").append(t.getName()).append(" [0x").append(Long.toHexString(t.getId())).append("].");

            if (Trace.isOn(1, true)) {
                Trace.fireTrace(1, "[JCoAPI] " + sb.toString(), true);
            }
            if (throwException) {
                throw new JCoRuntimeException(132, "JCO_ERROR_CONCURRENT_CALL", sb.toString());
            }
        } else if (state) {
            stateBusy = true;
            currentThreadName = Thread.currentThread().getName();
            currentThreadId = Thread.currentThread().getId();
        }
    }

    void setServerConnection(AbstractServerConnection sconn) {
        this.serverConnection = sconn;
    }

    void clearServerConnection() {
        if (serverConnection != null) {
            // If disconnect throws, the error is only traced and the field keeps the connection.
            try {
                serverConnection.disconnect();
                serverConnection = null;
            } catch (Exception jcoe) {
                Trace.fireTraceCritical(jcoe.toString());
            }
        }
    }

    // connToDest maps the destination ID to a DestinationEntry, which holds the
    // stateful connection and a counter of the nested begin() calls.
    // The counter is raised on each begin() and lowered on each end(); when it
    // drops to 0, the connection is released and the entry is removed.

    static class DestinationEntry {
        /**
         * Stays null until the first getConnection after begin. It is reset to null when an 'R'
         * destination or dead connection is released or when the entry is closed.
         */
        ClientConnection conn;
        /**
         * Starts at 1 because creating the entry counts as the first begin.
         */
        int stateCounter = 1;

        DestinationEntry() {
        }

        DestinationEntry(ClientConnection conn) {
            this.conn = conn;
            this.stateCounter = 1;
        }
    }
}
