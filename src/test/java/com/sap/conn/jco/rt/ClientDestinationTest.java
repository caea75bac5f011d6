/*
 * Runs client destinations end to end against a loopback WebSocket server. RfcLoopback registers
 * the providers once for the class. Each test starts a server with a function handler factory and
 * builds a destination whose properties are derived from that server's properties, and stopServer
 * shuts the server down after each test. The tests cover reading and validating properties, ping
 * and attributes, a call with a table parameter and then a lost server, pool accounting with three
 * calls at once, and a custom destination with a password change. The server field is the only
 * state a test shares with the teardown; a test that stops the server itself must set it to null.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;

/**
 * Client destinations against a WebSocket server of this code base on loopback.
 */
class ClientDestinationTest
{
    /**
     * Server started by the current test, or null when none is running; stopServer reads it after
     * every test.
     */
    private JCoServer server;

    /**
     * Providers are registered once for the whole class, so each test uses its own destination
     * name to keep its properties apart from the others.
     */
    @BeforeAll
    static void registerProviders() throws Exception
    {
        RfcLoopback.register();
    }

    @AfterAll
    static void unregisterProviders()
    {
        RfcLoopback.unregister();
    }

    /**
     * Null when the test never started a server or already stopped it and cleared the field.
     */
    @AfterEach
    void stopServer()
    {
        if (server != null)
            server.stop();
    }

    /**
     * The server properties are built first and the destination properties are derived from them,
     * so the client targets the port the server was given. The server is named after the
     * destination plus "_SRV".
     */
    private JCoDestination startServerAndDestination(String name, DefaultServerHandlerFactory.FunctionHandlerFactory factory)
            throws Exception
    {
        Properties serverProperties = RfcLoopback.serverProperties();
        server = RfcLoopback.startServer(name + "_SRV", serverProperties, factory);
        return RfcLoopback.destination(name, RfcLoopback.destinationProperties(serverProperties));
    }

    /**
     * No server is started here: the checks only read the properties the provider hands back, so
     * nothing connects.
     */
    @Test
    void destinationFromProvider() throws Exception
    {
        Properties properties = RfcLoopback.destinationProperties(RfcLoopback.serverProperties());
        JCoDestination destination = RfcLoopback.destination("CD_PROPS", properties);
        assertEquals("CD_PROPS", destination.getDestinationName());
        assertEquals('W', destination.getType());
        assertEquals(RfcLoopback.HOST, destination.getWebSocketHost());
        // The port is compared as the string stored in the properties, not as a number.
        assertEquals(properties.getProperty("jco.client.wsport"), destination.getWebSocketPort());
        assertEquals("LOOPUSER", destination.getUser());
        assertEquals("000", destination.getClient());

        // A name the provider does not know fails at lookup time with the resource group.
        JCoException unknown = assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination("CD_NO_SUCH"));
        assertEquals(JCoException.JCO_ERROR_RESOURCE, unknown.getGroup());
    }

    /**
     * Bad values are accepted when the destination is created and are refused only at first use,
     * here ping. The configuration error's message names the property.
     */
    @Test
    void invalidPropertyValueIsRefused() throws Exception
    {
        Properties properties = RfcLoopback.destinationProperties(RfcLoopback.serverProperties());
        // A client value of four characters.
        properties.setProperty("jco.client.client", "1234");
        JCoDestination badClient = RfcLoopback.destination("CD_BAD_CLIENT", properties);
        JCoException refused = assertThrows(JCoException.class, () -> badClient.ping());
        assertEquals(JCoException.JCO_ERROR_CONFIGURATION, refused.getGroup(), refused.toString());
        assertTrue(refused.getMessage().contains("client"), refused.getMessage());

        Properties noPort = RfcLoopback.destinationProperties(RfcLoopback.serverProperties());
        // A port that is not a number.
        noPort.setProperty("jco.client.wsport", "port");
        JCoDestination badPort = RfcLoopback.destination("CD_BAD_PORT", noPort);
        refused = assertThrows(JCoException.class, () -> badPort.ping());
        assertEquals(JCoException.JCO_ERROR_CONFIGURATION, refused.getGroup(), refused.toString());
        assertTrue(refused.getMessage().contains("wsport"), refused.getMessage());
    }

    @Test
    void pingAndAttributesNameThePartner() throws Exception
    {
        JCoDestination destination = startServerAndDestination("CD_PING", RfcLoopback.loopFactory());
        destination.ping();
        JCoAttributes attributes = destination.getAttributes();
        assertEquals("CD_PING", attributes.getDestination());
        assertEquals("LOOPUSER", attributes.getUser());
        assertEquals('W', attributes.getPartnerType());
        assertNotNull(attributes.getPartnerHost());
        assertTrue(attributes.getPartnerRelease().length() > 0, attributes.toString());
    }

    @Test
    void callWithTablesAndLostServer() throws Exception
    {
        JCoDestination destination = startServerAndDestination("CD_CALL", RfcLoopback.loopFactory());
        // The loop handler echoes the text and doubles the count, so 21 returns 42, and it fills
        // ROWS with two rows.
        JCoFunction function = RfcLoopback.callLoop(destination, "hello", 21);
        assertEquals("hello", function.getExportParameterList().getString("ECHO"));
        assertEquals(42, function.getExportParameterList().getInt("TWICE"));
        JCoTable rows = function.getTableParameterList().getTable("ROWS");
        assertEquals(2, rows.getNumRows());
        // Row index 1 is the second row, which the handler fills with NAME "SERVER" and VALUE 2.
        rows.setRow(1);
        assertEquals("SERVER", rows.getString("NAME"));
        assertEquals(2, rows.getInt("VALUE"));

        server.stop();
        // Cleared so the teardown does not stop the server a second time; the next call then finds
        // no partner and fails with the communication group.
        server = null;
        JCoException lost = assertThrows(JCoException.class, () -> RfcLoopback.callLoop(destination, "again", 1));
        assertEquals(JCoException.JCO_ERROR_COMMUNICATION, lost.getGroup(), lost.toString());
    }

    @Test
    void parallelCallsSharePool() throws Exception
    {
        CountDownLatch inHandler = new CountDownLatch(3);
        CountDownLatch release = new CountDownLatch(1);
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        // Each handler counts down inHandler and then blocks on release. This holds all three
        // calls at the server at once while the monitor counts are read.
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            inHandler.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            RfcLoopback.loop(function);
        });
        Properties pool = new Properties();
        // At most 2 idle connections are kept and at most 3 may be open at once. The server's
        // connection_count of 3 lets it serve all three calls together.
        pool.setProperty("jco.destination.pool_capacity", "2");
        pool.setProperty("jco.destination.peak_limit", "3");
        Properties serverProperties = RfcLoopback.serverProperties();
        serverProperties.setProperty("jco.server.connection_count", "3");
        server = RfcLoopback.startServer("CD_POOL_SRV", serverProperties, factory);
        Properties properties = RfcLoopback.destinationProperties(serverProperties);
        properties.putAll(pool);
        JCoDestination destination = RfcLoopback.destination("CD_POOL", properties);
        destination.getRepository();

        ExecutorService callers = Executors.newFixedThreadPool(3);
        try {
            List<Future<JCoFunction>> calls = new ArrayList<Future<JCoFunction>>();
            for (int i = 0; i < 3; i++) {
                // Call i sends count i, so its TWICE comes back as 2 * i: 0, 2 and 4.
                final int count = i;
                calls.add(callers.submit(() -> RfcLoopback.callLoop(destination, "call" + count, count)));
            }
            // Returns true only after all three handlers have been entered.
            assertTrue(inHandler.await(20, TimeUnit.SECONDS), "three calls at the server at once");
            JCoDestinationMonitor monitor = destination.getMonitor();
            assertEquals(3, monitor.getUsedConnectionCount());
            assertEquals(2, monitor.getPoolCapacity());
            assertEquals(3, monitor.getPeakLimit());
            assertEquals(3, monitor.getConnectionsData().size());
            int ours = 0;
            // The global monitor lists every connection in the JVM. Counting only client
            // connections that are currently in the loop function leaves out the server side and
            // connections left from other tests.
            for (JCoConnectionData data : JCoConnectionMonitor.getConnectionsData())
                if (data.getConnectionType().startsWith("CLIENT") && RfcLoopback.FUNCTION.equals(data.getFunctionModuleName()))
                    ours++;
            assertEquals(3, ours, "the client connections in the calls");

            // Opening the latch lets the handlers finish, and then each future yields its
            // function.
            release.countDown();
            for (int i = 0; i < 3; i++)
                assertEquals(2 * i, calls.get(i).get(20, TimeUnit.SECONDS).getExportParameterList().getInt("TWICE"));
            // After all calls return, none are in use, the maximum keeps the peak of 3, and at
            // most the capacity of 2 stays pooled.
            assertEquals(0, monitor.getUsedConnectionCount());
            assertEquals(3, monitor.getMaxUsedCount());
            assertTrue(monitor.getPooledConnectionCount() <= 2, "pool keeps at most its capacity");
        } finally {
            // Counting down again has no effect when the latch is already open. It frees handlers
            // still waiting if an assertion failed first, so they do not sit out their 20-second
            // wait.
            release.countDown();
            callers.shutdownNow();
        }
    }

    @Test
    void customDestinationAndPasswordChange() throws Exception
    {
        // Records, in call order, the logon user of each loop call and the arguments of the
        // password change.
        List<String> seen = new ArrayList<String>();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = RfcLoopback.loopFactory();
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            seen.add(ctx.getConnectionAttributes().getUser());
            RfcLoopback.loop(function);
        });
        factory.registerHandler(RfcLoopback.CHANGE_PASSWORD, (ctx, function) -> {
            seen.add(function.getImportParameterList().getString("BNAME") + ":"
                    + function.getImportParameterList().getString("PASSWORD") + ">"
                    + function.getImportParameterList().getString("NEW_PASSWORD"));
        });
        JCoDestination destination = startServerAndDestination("CD_CUSTOM", factory);
        RfcLoopback.callLoop(destination, "base", 1);

        // The custom destination starts from the base destination's logon. Overriding the user and
        // password makes the second call arrive as OTHER.
        JCoCustomDestination custom = destination.createCustomDestination();
        custom.getUserLogonData().setUser("OTHER");
        custom.getUserLogonData().setPassword("other");
        assertEquals("OTHER", custom.getUser());
        RfcLoopback.callLoop(custom, "custom", 2);

        // Reaches the server's CHANGE_PASSWORD handler with BNAME, the old password and the new
        // one, recorded as "OTHER:other>newer".
        custom.changePassword("other", "newer");
        assertEquals(List.of("LOOPUSER", "OTHER", "OTHER:other>newer"), seen);
    }
}
