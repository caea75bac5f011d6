/*
 * Runs an RFC server that accepts WebSocket clients on the port set in jco.server.wsport, using
 * NIO asynchronous channels. start binds an AsynchronousServerSocketChannel inside a channel group
 * backed by a cached thread pool and hands accepts to an inner completion handler. That handler
 * wraps each client channel as a plain or TLS connection, adds it to a shared concurrent set,
 * starts reading the handshake and queues the connection for workers. The next accept is armed
 * only while computeConnectionDelta reports room; otherwise one waiting task blocks on the set's
 * monitor until removeConnection or destroy calls notifyAll. stop closes the listener, shuts down
 * every pool and then polls until the server reports STOPPED.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class WebSocketServer extends AbstractServer
{
    /**
     * Prefix for channel-group thread names; channelExecutorThreadNumber adds an increasing
     * suffix, so the first thread is named JCoWSServAsyncThread-1, the next -2, and so on.
     */
    private static final String channelExecutorName = "JCoWSServAsyncThread-";
    private static final AtomicInteger channelExecutorThreadNumber = new AtomicInteger(0);
    private static final String waitforFreeConnectionExecutorName = "JCoWSServConnWaitThread";
    private static final String workerAdjustExecutorName = "JCoWSServWorkerAdjustThread";

    /**
     * Scheduler for the periodic adjustWorkers task; workerAdjustFuture holds the running schedule
     * so it can be cancelled and replaced when the connection count changes.
     */
    private ScheduledThreadPoolExecutor workerAdjustThreadPool;
    private ScheduledFuture<?> workerAdjustFuture;

    /**
     * Single-thread pool that runs WaitForFreeConnectionTask; the future is non-null while such a
     * task is pending, and the mutex guards it so at most one waiting task is submitted at a time.
     */
    private ThreadPoolExecutor waitForFreeConnectionThreadPool;
    private Future<?> waitForFreeConnectionFuture;
    private final Object waitForFreeConnectionFutureMutex = new Object();

    private ThreadPoolExecutor channelThreadPool;
    /**
     * The channel group owns the threads that complete accept operations; the listener channel is
     * opened in it and closed first in stopWS.
     */
    private AsynchronousChannelGroup group;
    private AsynchronousServerSocketChannel connectionListener;

    private final AsynchronousWebSocketAcceptor asnychronousAcceptor = new AsynchronousWebSocketAcceptor();

    /**
     * When null, accepted clients get plain socket wrappers; otherwise each client is wrapped for
     * TLS with this context.
     */
    private SSLContext sslServerContext;

    /**
     * Live connections. Its size is the current connection count, and the set's own monitor is
     * used for wait and notifyAll between removeConnection, destroy and WaitForFreeConnectionTask.
     */
    private final Set<AbstractServerConnection> webSocketServerConnections = ConcurrentHashMap.newKeySet(3);

    protected WebSocketServer(Properties serverProps, IServerManager serverManager) throws JCoException {
        super(serverManager);
        // The properties are applied through the inherited update once the server manager has been
        // passed up.
        super.update(serverProps);
    }

    @Override
    protected void checkProperties(Properties serverProps) throws JCoException {
        super.checkProperties(serverProps);
        String value = serverProps.getProperty("jco.server.wsport");
        if (value == null || value.trim().length() == 0) {
            throw new JCoException(101, "Property jco.server.wsport is " + (value == null ? "missing" : "empty"));
        }
        int port = 0;
        try {
            port = Integer.parseInt(value);
            if (port < 1 || port > 65535) {
                throw new JCoException(101,
                        new StringBuilder().append("Value ").append(port).append(" for property ")
                        .append("jco.server.wsport").append(" is not in the valid range of [1..65535]").toString());
            }
        }
        catch (NumberFormatException nfe) {
            throw new JCoException(101,
                    new StringBuilder().append("Value '").append(value).append("' for property ")
                    .append("jco.server.wsport").append(" is not an integer").toString());
        }
        // The partner-auth value passes if it equals the REQUIRED constant; any other value must
        // name a TLS_SERVER_PARTNER_AUTH constant. valueOf throws IllegalArgumentException
        // otherwise, and the error message lists all allowed constants.
        value = serverProps.getProperty("jco.server.tls_server_partner_auth");
        if (value != null) {
            try {
                if (value.length() != 8 || !value.equals(TLSSocketChannelWrapperNIO.TLS_SERVER_PARTNER_AUTH_REQUIRED)) {
                    TLSSocketChannelWrapperNIO.TLS_SERVER_PARTNER_AUTH.valueOf(value);
                }
            }
            catch (Exception ex) {
                throw new JCoException(101,
                        new StringBuilder().append("Value '").append(value).append("' for property ")
                        .append("jco.server.tls_server_partner_auth").append(" is not one of the valid values ")
                        .append(Arrays.toString(TLSSocketChannelWrapperNIO.TLS_SERVER_PARTNER_AUTH.values())).toString());
            }
        }
        // checkPeriod records that an explicit ping period was given and passed the helper's
        // check, so the cross-check below knows which values are explicit and which come from
        // defaults.
        value = serverProps.getProperty("jco.server.ws_ping_period");
        boolean checkPeriod = false;
        int period = 0;
        if (value != null) {
            try {
                period = Integer.parseInt(value);
                WebSocketHelper.checkPingPeriod(period);
                checkPeriod = true;
            }
            catch (JCoException jex) {
                throw new JCoException(101,
                        new StringBuilder().append("Value ").append(value).append(" for property ")
                        .append("jco.server.ws_ping_period").append(jex.getMessage()).toString());
            }
            catch (NumberFormatException nfe) {
                throw new JCoException(101,
                        new StringBuilder().append("Value '").append(value).append("' for property ")
                        .append("jco.server.ws_ping_period").append(" is not an integer").toString());
            }
        }
        // The pong timeout is parsed and checked the same way; checkTimeout marks it as explicit.
        value = serverProps.getProperty("jco.server.ws_pong_timeout");
        int timeout = 0;
        boolean checkTimeout = false;
        if (value != null) {
            try {
                timeout = Integer.parseInt(value);
                WebSocketHelper.checkPongTimeout(timeout);
                checkTimeout = true;
            }
            catch (JCoException jex) {
                throw new JCoException(101,
                        new StringBuilder().append("Value ").append(value).append(" for property ")
                        .append("jco.server.ws_pong_timeout").append(jex.getMessage()).toString());
            }
            catch (NumberFormatException nfe) {
                throw new JCoException(101,
                        new StringBuilder().append("Value '").append(value).append("' for property ")
                        .append("jco.server.ws_pong_timeout").append(" is not an integer").toString());
            }
        }
        // The pong timeout must not exceed the ping period. Two explicit values are compared
        // directly in seconds. The defaults are in milliseconds, so explicit seconds are
        // multiplied by 1000. With ping period 5 and no timeout, 5000 ms is compared with the
        // default pong timeout. With timeout 40 and no period, 40000 ms is compared with the
        // default ping period.
        if (checkPeriod) {
            if (checkTimeout) {
                if (timeout > period) {
                    throw new JCoException(101,
                            new StringBuilder().append("Value ").append(period).append(" for property ")
                            .append("jco.server.ws_ping_period").append(" must not be less than property ")
                            .append("jco.server.ws_pong_timeout").append(" value ").append(timeout).toString());
                }
            }
            else {
                if (RfcWebSocketAcceptInfo.getDefaultPongTimeout() > period * 1_000) {
                    // 1000 from seconds to miliseconds
                    throw new JCoException(101,
                            new StringBuilder().append("Value ").append(period).append(" for property ")
                            .append("jco.server.ws_ping_period").append(" must not be less than property ")
                            .append("jco.ws.pong_timeout").toString());
                }
            }
        }
        else {
            if (checkTimeout) {
                if (timeout * 1_000 > RfcWebSocketAcceptInfo.getDefaultPingPeriod()) {
                    // 1000 from seconds to miliseconds
                    throw new JCoException(101,
                            new StringBuilder().append("Value ").append(timeout).append(" for property ")
                            .append("jco.server.ws_pong_timeout").append(" must not be greater than property ")
                            .append("jco.ws.ping_period").toString());
                }
            }
        }
    }

    @Override
    public char getServerType() {
        // Type code that identifies this server as the WebSocket kind.
        return 'W';
    }

    @Override
    public void removeConnection(AbstractServerConnection conn) {
        // The connection leaves the set before the notifyAll below. A woken
        // WaitForFreeConnectionTask therefore recomputes the delta with the smaller count and may
        // resume accepting.
        webSocketServerConnections.remove(conn);
        synchronized (webSocketServerConnections) {
            webSocketServerConnections.notifyAll();
        }
    }

    @Override
    public void destroy() {
        // Under each connection's lock, bit 1 is set in its state unless bit 4 is already set; the
        // connection is then closed. Clearing the set and notifying waiters lets a blocked
        // WaitForFreeConnectionTask wake up and re-evaluate.
        super.destroy();
        webSocketServerConnections.forEach(conn -> {
            synchronized (conn) {
            if ((conn.getState() & 4) == 0) {
                conn.setState((byte) (conn.getState() | 1));
            }
            }
            ((WebSocketServerConnection)conn).close();
        });
        webSocketServerConnections.clear();
        synchronized (webSocketServerConnections) {
            webSocketServerConnections.notifyAll();
        }
    }

    @Override
    public int getNumServerConnections() throws JCoException {
        // Counted directly from the live set, so a connection counts from the moment it is
        // accepted until it is removed.
        return getCurrentConnectionCount();
    }

    @Override
    public void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
        // Adds one entry per live connection to the caller's list.
        webSocketServerConnections.forEach(c -> monitoredData.add(c.getMonitoredData()));
    }

    @Override
    public void setThroughput(JCoThroughput aThroughput) {
        // Existing connections get the new throughput here; connections accepted later receive it
        // in completed.
        super.setThroughput(aThroughput);
        webSocketServerConnections.forEach(c -> c.setThroughput(throughput));
    }

    @Override
    public void setConnectionCount(int count) {
        // Changing the allowed connection count reschedules worker adjustment, so adjustWorkers
        // runs at once with the new value.
        super.setConnectionCount(count);
        triggerWorkerAdjustment();
    }

    private void triggerWorkerAdjustment() {
        // A previous schedule is cancelled without interrupting a run in progress; on the first
        // call no schedule exists yet, so the pool is created instead. The new schedule starts
        // with delay 0 and repeats every jco.server.worker_adjust_period seconds (default 30). A
        // non-integer period throws NumberFormatException from parseInt.
        if (workerAdjustFuture != null) {
            workerAdjustFuture.cancel(false);
        }
        else {
            createWorkerAdjustThreadPool();
        }
        workerAdjustFuture = workerAdjustThreadPool.scheduleAtFixedRate(
                () -> adjustWorkers(),
                0, Integer.parseInt(getProperties().getProperty("jco.server.worker_adjust_period", "30")),
                TimeUnit.SECONDS);
    }

    private void createWorkerAdjustThreadPool() {
        // An existing pool is reused unless it has been shut down, as stopWS does.
        if (workerAdjustThreadPool != null && !workerAdjustThreadPool.isShutdown())
            return;
        // Core size 0 with a 10-second keep-alive lets the single named thread go away when idle.
        // A rejected task, for example one scheduled after shutdown, is only traced at level 2.
        workerAdjustThreadPool = new ScheduledThreadPoolExecutor(0,
                (runnable) -> new Thread(JCoRuntime.jcoThreadGroup, runnable, workerAdjustExecutorName),
                (r,executor) -> {
                    if (Trace.isOn(2, true)) {
                        Trace.fireTrace(2, String.format("[JCoAPI] Server for configuration %s could not adjust amount of worker threads", this.getServerName()));
                    }
                });
        workerAdjustThreadPool.setKeepAliveTime(10, TimeUnit.SECONDS);
        // Cancelled periodic tasks are removed from the queue at once, and delayed tasks do not
        // run after shutdown, so replacing or stopping the schedule leaves nothing behind.
        workerAdjustThreadPool.setRemoveOnCancelPolicy(true);
        workerAdjustThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override
    protected int getCurrentConnectionCount() {
        return webSocketServerConnections.size();
    }

    @Override
    protected int getCurrentConnectionCountStateless() {
        // Always 0: every WebSocket connection is counted as stateful.
        return 0; // WebSocket defines stateful connections
    }

    @Override
    protected int getNumStatefulConnections(Collection<? extends AbstractConnection> connections) {
        // Reports every given connection as stateful, which matches the stateless count of 0
        // above.
        return connections.size(); // assume all connections to be stateful
    }

    @Override
    protected int checkConnectionCount(StringBuilder error) {
        // The note is added only when the caller's error text is already non-empty; the result is
        // always -1.
        if (error.length() > 0) {
            error.append("[WebSocket does not have connection count]");
        }
        return -1;
    }

    @Override
    protected AbstractServerWorker createServerWorkerInstance() {
        return new WebSocketServerWorker(this);
    }

    @Override
    public void handleBrokenConnection(AbstractServerConnection conn) {
        // Always throws, so any caller of this method on a WebSocket server gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("not needed for WebSocket");
    }

    @Override
    public void setSSLServerContext(SSLContext sslServerContext) {
        // Affects only clients accepted after this call, since completed reads the field each time
        // it runs.
        this.sslServerContext = sslServerContext;
    }

    @Override
    public void start() {
        // The steps run in this order: inherited start, port lookup, thread pools, channel group,
        // then bind. Accepting is armed and the state set to ALIVE only after the bind succeeds.
        super.start();
        int port = getWebSocketPort();
        createWorkerAdjustThreadPool();
        // Unbounded pool with a SynchronousQueue: each submitted task goes straight to an idle or
        // new thread, and threads idle for one minute are reclaimed.
        channelThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                1, TimeUnit.MINUTES,
                new SynchronousQueue<Runnable>(),
                (runnable) -> new Thread(JCoRuntime.jcoThreadGroup, runnable,
                        new StringBuilder(channelExecutorName.length()+2).append(channelExecutorName).append(channelExecutorThreadNumber.incrementAndGet()).toString()));
        // At most one thread with an unbounded queue, so waiting tasks run one after another.
        waitForFreeConnectionThreadPool = new ThreadPoolExecutor(0, 1,
                10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                (runnable) -> new Thread(JCoRuntime.jcoThreadGroup, runnable, waitforFreeConnectionExecutorName));
        try {
            // The group starts with one thread drawn from channelThreadPool. The listener binds
            // the port on all local addresses.
            group = AsynchronousChannelGroup.withCachedThreadPool(channelThreadPool, 1 );
            connectionListener = AsynchronousServerSocketChannel.open(group);
            connectionListener.bind(new InetSocketAddress(port));
        }
        catch (IOException ioe) {
            // On bind or open failure the partly built pools and group are torn down by stopWS,
            // the state is forced to STOPPED and no accept is armed.
            Trace.fireTrace(1, "[JCoAPI] JCoServer.start(): server for configuration " + getServerName() + " cannot start:", ioe);
            stopWS();
            setState(JCoServerState.STOPPED);
            return;
        }
        connectionListener.accept(null, asnychronousAcceptor);
        setState(JCoServerState.ALIVE);
        if (Trace.isOn(4, true)) {
            Trace.fireTrace(4, String.format("[JCoAPI] Server for configuration %s is listening for incoming connections on port %d.%n", getServerName(), port));
        }
    }

    @Override
    protected void initializeServer() {
        // none needed for WebSocket
    }

    @Override
    public void stop() {
        // The inherited stop runs first; stopWS then releases the WebSocket resources and blocks
        // until the state is STOPPED.
        super.stop();
        stopWS();
    }

    private void stopWS() {
        // Closing the listener first makes a pending accept fail with AsynchronousCloseException,
        // which ends the accept chain in failed without re-arming it. Errors on close are ignored
        // so the pools below are still shut down.
        if (connectionListener != null) {
            try {
                connectionListener.close();
            }
            catch (Throwable t) {
                // swallow it
            }
        }
        if (workerAdjustThreadPool != null) {
            workerAdjustThreadPool.shutdown();
        }
        if (channelThreadPool != null) {
            channelThreadPool.shutdown();
        }
        if (waitForFreeConnectionThreadPool != null) {
            waitForFreeConnectionThreadPool.shutdown();
        }
        if ( group != null ) {
            group.shutdown();
        }
        // wait for server to enter STOPPED state
        releaseAndSetToStopped();
        while(getState() != JCoServerState.STOPPED) {
            try {
                Thread.sleep(100);
            } catch(InterruptedException iex) {
                // don't care.
            }
            releaseAndSetToStopped();
        }
    }

    /**
     * Completion handler for accept. Each call either re-arms the accept directly or defers it to
     * a waiting task, so the listener keeps exactly one accept chain going.
     */
    private final class AsynchronousWebSocketAcceptor implements CompletionHandler<AsynchronousSocketChannel, Object>
    {
        @Override
        public void completed(AsynchronousSocketChannel clientChannel, Object attachment) {
            if (Trace.isOn(8, true)) {
                Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] JCoServer ").append(getServerName()).append(" received a new incoming connection").toString());
            }
            try {
                // Keep-alive is requested on a best-effort basis; if the option cannot be set, the
                // connection is still served.
                clientChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
            }
            catch (IOException io) {
                // do nothing
            }
            final WebSocketServerConnection serverConnection;
            // Without a TLS context the raw channel is wrapped directly. Otherwise a TLS wrapper,
            // configured with the partner-auth property, sits between the channel and the socket
            // wrapper.
            if (sslServerContext == null) {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" does not have an sslServerContext, plain connection is set up").toString());
                }
                serverConnection = new WebSocketServerConnection(WebSocketServer.this,
                        new SocketChannelWrapperNIO(JCoRuntime.jcoThreadGroup, clientChannel),
                        WebSocketServerConnection.Event.CONNECT);
            }
            else {
                try {
                    serverConnection = new WebSocketServerConnection(WebSocketServer.this,
                            new SocketChannelWrapperNIO(JCoRuntime.jcoThreadGroup,
                                    new TLSSocketChannelWrapperNIO(JCoRuntime.jcoThreadGroup, clientChannel, sslServerContext,
                                            properties.getProperty("jco.server.tls_server_partner_auth"))),
                            WebSocketServerConnection.Event.CONNECT);
                }
                catch (SSLException ssle) {
                    // A failed TLS handshake is traced and reported to the exception listeners.
                    // The client channel is then closed and the next accept is armed, so one bad
                    // client does not stop the listener.
                    if (Trace.isOn(1)) {
                        Trace.fireTrace(1, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" got SSLException during initial handshake").toString(), ssle);
                    }
                    fireServerExceptionOccurred(null, null, ssle);
                    try {
                        clientChannel.close();
                    }
                    catch (IOException io) {
                        // do nothing
                    }
                    triggerNextAccept();
                    return;
                }
            }
            // The connection is added to the set before triggerNextAccept, so the delta already
            // counts it. If this client fills the limit, the next accept is deferred to the
            // waiting task.
            serverConnection.setThroughput(throughput);
            webSocketServerConnections.add(serverConnection);
            triggerNextAccept();

            if (Trace.isOn(16)) {
                Trace.fireTrace(16, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" is about to start reading handshake").toString());
            }
            // Handshake reading starts before the connection is put on the request queue, where a
            // worker picks it up.
            serverConnection.startReadingHandshake();
            getRequestQueue().addRequest(serverConnection);
        }

        private void triggerNextAccept() {
            // With room left, the same handler is re-armed on the listener. Otherwise, under the
            // mutex, a waiting task is submitted only if none is pending; a second full-house
            // event while one waits only traces.
            if (computeConnectionDelta(webSocketServerConnections, getConnectionCount()) > 0) {
                if (Trace.isOn(8, true)) {
                    Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" is about to accept new connection").toString());
                }
                connectionListener.accept(null,this);
            }
            else {
                if (Trace.isOn(8)) {
                    Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" cannot accept new connection due to too many opened connections").toString());
                }
                synchronized (waitForFreeConnectionFutureMutex) {
                    if (waitForFreeConnectionFuture == null) {
                        if (Trace.isOn(8)) {
                            Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" triggers new task for accepting new connections").toString());
                        }
                        waitForFreeConnectionFuture = waitForFreeConnectionThreadPool.submit(new WaitForFreeConnectionTask());
                    }
                    else {
                        if (Trace.isOn(8)) {
                            Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" waiting task is still running").toString());
                        }
                    }
                }
            }
        }

        /**
         * Blocks until a connection slot frees up, then restarts the accept chain that
         * triggerNextAccept paused.
         */
        private final class WaitForFreeConnectionTask implements Runnable
        {
            @Override
            public void run() {
                // wait for state management to determine that we accept again
                synchronized(webSocketServerConnections) {
                    // The loop re-checks the delta after every wake-up. notifyAll from
                    // removeConnection or destroy may arrive while the count is still at the
                    // limit.
                    while (computeConnectionDelta(webSocketServerConnections, getConnectionCount()) <= 0) {
                        try {
                            webSocketServerConnections.wait();
                        }
                        catch (InterruptedException iex) {
                            // On interrupt the task returns without re-arming the accept.
                            return;
                        }
                    }
                }
                if (Trace.isOn(8, true)) {
                    Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" is about to accept new connection after waiting").toString());
                }
                synchronized (waitForFreeConnectionFutureMutex) {
                    // Re-arming and clearing the future happen under the same mutex that
                    // triggerNextAccept uses. A later full-house event then sees null and submits
                    // a fresh task instead of relying on this finished one.
                    connectionListener.accept(null,AsynchronousWebSocketAcceptor.this);
                    waitForFreeConnectionFuture = null;
                }
            }
        }

        @Override
        public void failed(Throwable th, Object attachedObject) {
            // AsynchronousCloseException means the listener was closed, as stopWS does, so the
            // accept chain ends here without re-arming.
            if (th instanceof AsynchronousCloseException) {
                if (Trace.isOn(8, true)) {
                    Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" get AsynchronousClose, no further incoming connections are handled").toString());
                }
                return;
            }
            if (Trace.isOn(1, true)) {
                Trace.fireTrace(1, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName()).append(" cannot handle incoming connection")
                        .append(System.lineSeparator()).append(th.getClass().getSimpleName())
                        .append(System.lineSeparator()).append(th.getMessage()).toString());
            }
            // Other failures go to the matching listener callback as an Error or an Exception; the
            // accept chain then continues through triggerNextAccept.
            if (th instanceof Error) {
                fireServerErrorOccurred(null, null, (Error)th);
            }
            else if (th instanceof Exception) {
                fireServerExceptionOccurred(null, null, (Exception)th);
            }
            triggerNextAccept();
        }
    }

    @Override
    public final int getWebSocketPort() {
        try {
            // A non-numeric or missing port gives -1, because parseInt throws
            // NumberFormatException for null as well.
            return Integer.parseInt(getProperty("jco.server.wsport"));
        }
        catch (NumberFormatException nfe) {
            return -1;
        }
    }

    @Override
    public String getGatewayHost() {
        // Gateway, message server, system, group, router, program and SNC settings do not apply to
        // this server type; these getters return null, false or -1.
        return null;
    }

    @Override
    public String getGatewayService() {
        return null;
    }

    @Override
    public String getMessageServerHost() {
        return null;
    }

    @Override
    public String getMessageServerService() {
        return null;
    }

    @Override
    public String getSystemId() {
        return null;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getUpdateInterval() {
        return null;
    }

    @Override
    public String getSAPRouterString() {
        return null;
    }

    @Override
    public String getProgramID() {
        return null;
    }

    @Override
    public boolean getSncMode() {
        return false;
    }

    @Override
    public String getMySncName() {
        return null;
    }

    @Override
    public int getSncQOP() {
        return -1;
    }

    @Override
    @Deprecated
    public String getSncLibrary() {
        return null;
    }
}
