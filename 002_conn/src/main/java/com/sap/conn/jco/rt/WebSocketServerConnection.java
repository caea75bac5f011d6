package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server connection of a WebSocket server. It is queued for the workers once per event: first to
 * accept the connection (the upgrade handshake), then for each request it receives, and for a
 * keep-alive ping when the partner stays silent for the ping period.
 */
final class WebSocketServerConnection extends AbstractServerConnection
{
    /**
     * What a worker is to do with the connection when it takes it from the queue.
     */
    enum Event
    {
        CONNECT,
        READ,
        PING
    }

    private static final String readWaitThreadName = "JCoWSServReadWaitThread-";
    private static final AtomicInteger readWaitThreadNumber = new AtomicInteger(0);

    /**
     * Waits for the next request of the connections that are not being worked on, so no worker
     * blocks on an idle connection.
     */
    private static final ExecutorService readWaitThreadPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(JCoRuntime.jcoThreadGroup, runnable, readWaitThreadName + readWaitThreadNumber.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private final RfcWebSocketAcceptInfo acceptInfo;
    private volatile Event currentEvent;

    WebSocketServerConnection(WebSocketServer server, SocketChannelWrapperNIO clientChannel, Event event)
    {
        super(server);
        acceptInfo = new RfcWebSocketAcceptInfo(clientChannel);
        acceptInfo.setProperties(server.getProperties());
        currentEvent = event;
    }

    Event getCurrentEvent()
    {
        return currentEvent;
    }

    void setCurrentEvent(Event event)
    {
        currentEvent = event;
    }

    RfcWebSocketAcceptInfo getWebSocketServerInfo()
    {
        return acceptInfo;
    }

    /**
     * Starts reading the upgrade handshake of the client; the worker handling the CONNECT event
     * waits for its end.
     */
    void startReadingHandshake()
    {
        acceptInfo.startReadingHandshake();
    }

    /**
     * Queues the connection again once the partner sent something (READ), or once it stayed silent
     * for the ping period, or while a ping is pending for the pong timeout (PING). A connection
     * whose stream fails is closed.
     */
    void waitForNextReadEvent()
    {
        final TotalLengthInputStreamNIO in = acceptInfo.getInputStream();
        if (in == null)
        {
            close();
            return;
        }
        long timeout = acceptInfo.isWaitingForPong() ? acceptInfo.getPongTimeout() : acceptInfo.getReadTimeout();
        final long waitMillis = timeout > 0 ? timeout : Long.MAX_VALUE;
        readWaitThreadPool.execute(() -> {
            try
            {
                setCurrentEvent(in.awaitData(waitMillis) ? Event.READ : Event.PING);
            }
            catch (IOException | RuntimeException ex)
            {
                if (Trace.isOn(8))
                    Trace.fireTrace(8, "[JCoAPI] WebSocket server connection [" + getConnectionId() + "] cannot wait for the next request: " + ex);
                close();
                return;
            }
            getServer().getRequestQueue().addRequest(this);
        });
    }

    /**
     * Closes the connection to the partner and removes it from its server.
     */
    void close()
    {
        synchronized (this)
        {
            if (rfcHandle != null)
            {
                rfcHandle.RfcClose();
                releaseHandle();
            }
            try
            {
                acceptInfo.getClientChannel().close();
            }
            catch (IOException ioe)
            {
                // already closed
            }
        }
        getServer().removeConnection(this);
    }

    /**
     * A WebSocket connection serves one partner, so it keeps the session state the application
     * sets; nothing is derived from the connection itself.
     */
    @Override
    protected void setDefaultSessionState(String sessionID)
    {
    }

    @Override
    protected boolean isTLSClientCertRequested()
    {
        return acceptInfo.isPartnerAuthRequested();
    }

    @Override
    protected boolean isTLSClientCertRequired()
    {
        return acceptInfo.isPartnerAuthRequired();
    }
}
