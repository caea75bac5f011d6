/*
 * Checks that IDoc packages sent from a client destination reach the handler of an IDoc server
 * registered at a local gateway, and that each transaction ends in the expected state.
 * startGatewayAndServer starts GatewayStandIn on a free port, publishes one server and one client
 * configuration pointing at that port through in-memory providers, then builds and starts the IDoc
 * server. Each send goes through sendAndReceive: the handler pushes a Received onto a blocking
 * queue, and the TID handler records each TID's state in a shared map that the tests read after
 * the call. The queue, the maps and the handler field are static and shared by all tests, so a
 * test must take out what it causes and restore what it swaps.
 */
package com.sap.conn.idoc.jco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.rt.DefaultIDocRepository;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.rt.NonAbapPartners;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.gateway.GatewayStandIn;

/**
 * IDocs sent with JCoIDoc.send through the gateway stand-in to an IDoc
 * server registered there; its handler gets the documents.
 */
class IDocServerTest
{
    /**
     * Gateway, server and client all use this address; it comes from the test.host system property
     * and defaults to loopback.
     */
    static final String HOST = System.getProperty("test.host", "127.0.0.1");

    /**
     * Both maps are filled in startGatewayAndServer before the providers are registered, and a
     * name not in them gives null from the providers.
     */
    static final Map<String, Properties> destinations = new ConcurrentHashMap<>();
    static final Map<String, Properties> servers = new HashMap<>();

    /**
     * Reports no event support and drops the listener, so JCo gets no change notices; neither map
     * changes after startup.
     */
    static final DestinationDataProvider destinationProvider = new DestinationDataProvider() {
        public Properties getDestinationProperties(String name) { return destinations.get(name); }
        public boolean supportsEvents() { return false; }
        public void setDestinationDataEventListener(DestinationDataEventListener l) { }
    };

    static final ServerDataProvider serverProvider = new ServerDataProvider() {
        public Properties getServerProperties(String name) { return servers.get(name); }
        public boolean supportsEvents() { return false; }
        public void setServerDataEventListener(ServerDataEventListener l) { }
    };

    /** What the handler got: the function's IDoc version, the queue name ("" for none) and the documents. */
    record Received(char version, String queue, IDocDocumentList documents) { }

    /**
     * One entry per handler call, holding every document of that send, so a two-document package
     * gives one entry; sendAndReceive takes exactly one entry per send.
     */
    static final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    /**
     * Two overloads: the one with a plain JCoServerContext records version '0' and no queue, the
     * one with a JCoIDocServerContext records what the context reports, so a version assertion
     * shows which one ran.
     */
    static final JCoQueuedIDocHandler queuedHandler = new JCoQueuedIDocHandler() {
        public void handleRequest(JCoServerContext ctx, IDocDocumentList list)
        {
            received.add(new Received('0', "", list));
        }

        public void handleRequest(JCoIDocServerContext ctx, IDocDocumentList list)
        {
            // The queue name is stored as reported; the tests compare it only for the queued
            // version.
            received.add(new Received(ctx.getIDocVersion(), ctx.getIDocQueueName(), list));
        }
    };

    /** A handler for unqueued IDocs only. */
    static final JCoIDocHandler plainHandler = (ctx, list) -> received.add(new Received('0', "", list));

    /** The handler the server's handler factory gives. */
    static volatile JCoIDocHandler handler = queuedHandler;

    /** Keeps the TIDs of the transactions in their last state: checked, committed, rolled back. */
    static final Map<String, String> transactions = new ConcurrentHashMap<>();

    /**
     * checkTID accepts a TID only the first time: putIfAbsent returns null then and the existing
     * state on a repeat, which turns the repeat away. confirmTID removes the entry, so a state is
     * readable only until confirmation.
     */
    static final JCoServerTIDHandler tids = new JCoServerTIDHandler() {
        public boolean checkTID(JCoServerContext ctx, String tid) { return transactions.putIfAbsent(tid, "checked") == null; }
        public void commit(JCoServerContext ctx, String tid) { transactions.put(tid, "committed"); }
        public void rollback(JCoServerContext ctx, String tid) { transactions.put(tid, "rolled back"); }
        public void confirmTID(JCoServerContext ctx, String tid) { transactions.remove(tid); }
    };

    static GatewayStandIn gateway;
    static JCoIDocServer server;
    /**
     * The same repository that IDocXMLTest.order builds against, so the documents the tests send
     * match the IDoc type the server knows.
     */
    static DefaultIDocRepository repository = IDocXMLTest.repository();

    @BeforeAll
    static void startGatewayAndServer() throws Exception
    {
        NonAbapPartners.allow();
        // Port 0 lets the gateway pick a free port; getPort gives the real one, which both
        // property sets below use.
        gateway = new GatewayStandIn(HOST, 0).start();
        Properties s = new Properties();
        s.setProperty("jco.server.gwhost", HOST);
        s.setProperty("jco.server.gwserv", Integer.toString(gateway.getPort()));
        // The client's tpname below names this same program id, so client calls through the
        // gateway reach this registered server.
        s.setProperty("jco.server.progid", "IDOCTEST");
        // A single registration; with the pool capacity of 0 below, no idle client connection
        // keeps it between sends.
        s.setProperty("jco.server.connection_count", "1");
        servers.put("IDOCSERVER", s);
        Properties d = new Properties();
        d.setProperty("jco.client.gwhost", HOST);
        d.setProperty("jco.client.gwserv", Integer.toString(gateway.getPort()));
        d.setProperty("jco.client.tpname", "IDOCTEST");
        // no idle connection is kept: it would hold a registration of the server
        d.setProperty("jco.destination.pool_capacity", "0");
        destinations.put("IDOCCLIENT", d);
        // Registered only after both maps are filled, so the getServer call below finds
        // IDOCSERVER.
        Environment.registerDestinationDataProvider(destinationProvider);
        Environment.registerServerDataProvider(serverProvider);

        server = JCoIDoc.getServer("IDOCSERVER");
        // the IDoc functions come from the IDoc library; other calls would need this repository
        server.setRepository(JCo.createCustomRepository("IDOCSERVER"));
        server.setIDocRepository(repository);
        // The factory reads the volatile field on each request, so a test that swaps the handler
        // affects the next request without a restart.
        server.setIDocHandlerFactory(ctx -> handler);
        server.setTIDHandler(tids);
        // Started last, after repository, handler factory and TID handler are in place.
        server.start();
    }

    @AfterAll
    static void stopAll() throws Exception
    {
        // Null if startup failed before the server existed; the providers are still unregistered
        // and the gateway closed.
        if (server != null)
            server.stop();
        Environment.unregisterDestinationDataProvider(destinationProvider);
        Environment.unregisterServerDataProvider(serverProvider);
        if (gateway != null)
            gateway.close();
    }

    /**
     * Sends the documents under a fresh TID and waits for one handler call; the queue is null for
     * version '3' and a name for 'Q'.
     */
    static Received sendAndReceive(char version, String queue, IDocDocument... documents) throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("IDOCCLIENT");
        String tid = destination.createTID();
        JCoIDoc.send(documents, version, destination, tid, queue);
        // A timeout gives null, which the next line turns into a failure instead of a hang.
        Received r = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(r, "the handler got no IDoc");
        // The send must have ended with a commit of this TID, not just reached the handler.
        assertEquals("committed", transactions.get(tid));
        return r;
    }

    @Test
    void sentIDocReachesTheHandler() throws Exception
    {
        // Two items, so the last one carries MAT-2 and quantity 20 from order's numbering.
        IDocDocument sent = IDocXMLTest.order(repository, 2);
        Received r = sendAndReceive('3', null, sent);
        assertEquals('3', r.version());
        assertEquals(1, r.documents().getNumDocuments());
        IDocDocument got = r.documents().get(0);
        assertEquals("ZORDERS", got.getIDocType());
        assertEquals(sent.getNumSegments(), got.getNumSegments());
        IDocSegment head = got.getRootSegment().getFirstChild("E1HEAD");
        assertEquals("4711", head.getString("ORDERNO"));
        // order sets the date with dashes; it arrives as eight digits, as in the XML round trip.
        assertEquals("20240315", head.getString("ORDERDATE"));
        IDocSegment[] items = head.getChildren("E1ITEM");
        assertEquals(2, items.length);
        assertEquals("MAT-2", items[1].getString("MATNR"));
        assertEquals(20, items[1].getInt("QTY"));
    }

    @Test
    void queuedIDocReachesTheQueuedHandlerWithItsQueue() throws Exception
    {
        // Version 'Q' with a queue name reaches the overload with the IDoc context, which reports
        // both.
        Received r = sendAndReceive('Q', "IDOCQUEUE", IDocXMLTest.order(repository, 1));
        assertEquals('Q', r.version());
        assertEquals("IDOCQUEUE", r.queue());
        IDocSegment item = r.documents().get(0).getRootSegment().getFirstChild("E1HEAD").getFirstChild("E1ITEM");
        assertEquals("MAT-1", item.getString("MATNR"));
    }

    @Test
    void packagesSentBackToBackAllArrive() throws Exception
    {
        for (char version : new char[] { '3', 'Q' })
        {
            // Both documents go in one send and come back as one list of two.
            Received r = sendAndReceive(version, version == 'Q' ? "IDOCQUEUE" : null,
                    IDocXMLTest.order(repository, 1), IDocXMLTest.order(repository, 2));
            assertEquals(version, r.version());
            assertEquals(2, r.documents().getNumDocuments());
        }
    }

    @Test
    void queuedIDocToAHandlerWithoutQueuesFailsAndRollsBack() throws Exception
    {
        // The plain handler cannot take queued IDocs; finally puts the queued handler back so
        // later tests get it even if an assertion fails.
        handler = plainHandler;
        try
        {
            JCoDestination destination = JCoDestinationManager.getDestination("IDOCCLIENT");
            String tid = destination.createTID();
            JCoException e = assertThrows(JCoException.class,
                    () -> JCoIDoc.send(IDocXMLTest.order(repository, 1), 'Q', destination, tid, "IDOCQUEUE"));
            assertTrue(e.getMessage().contains("queued IDocs"), e.getMessage());
            assertEquals("rolled back", transactions.get(tid));
            // Polls without waiting: the failed send must add nothing, and earlier tests each took
            // out their one entry.
            assertNull(received.poll());
        }
        finally
        {
            handler = queuedHandler;
        }
    }
}
