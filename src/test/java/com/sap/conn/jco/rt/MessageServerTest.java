/*
 * Tests message-server lookups and a type B server against a GatewayStandIn that also answers as
 * the message server. Setup binds the gateway to the first free port of the form 3300 plus
 * instance number and writes MS1.jcoMessageServer pointing at it. It then registers a
 * PropertyFileMessageServerDataProvider on that folder and adds server and destination entries to
 * the maps shared with GatewayServerTest, reusing that class's providers, handler factory and echo
 * handler. Logon destinations through an application server host or a logon group are expected to
 * fail with a communication error, while the type B server is reached directly by program ID.
 * Teardown unregisters the providers, closes the gateway and deletes the files.
 */
package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.GatewayServerTest.HOST;
import static com.sap.conn.jco.rt.GatewayServerTest.destinationProvider;
import static com.sap.conn.jco.rt.GatewayServerTest.destinations;
import static com.sap.conn.jco.rt.GatewayServerTest.handlers;
import static com.sap.conn.jco.rt.GatewayServerTest.serverProvider;
import static com.sap.conn.jco.rt.GatewayServerTest.servers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoMessageServer;
import com.sap.conn.jco.ms.JCoMessageServerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.gateway.GatewayStandIn;

/**
 * The message server of the gateway stand-in, read through a <code>.jcoMessageServer</code> file,
 * and a server of type B that registers at the gateways it lists.
 */
class MessageServerTest
{
    static GatewayStandIn gateway;
    static Path folder;
    static PropertyFileMessageServerDataProvider messageServerProvider;
    static Path repositoryFile;
    /**
     * The two-digit instance number whose port 33nn the gateway bound; the message server lists
     * it, and the tests compare against it.
     */
    static String instance;

    @BeforeAll
    static void startGateway() throws Exception
    {
        GatewayServerTest.allowNonAbapPartner();
        // the gateway of an application server listens on 33<instance number>
        for (int nr = 0; gateway == null && nr < 100; nr++)
        {
            try
            {
                // start throws IOException when the port is taken, and the loop then tries the
                // next number; if none from 3300 to 3399 is free, gateway stays null and setup
                // fails at the first getPort call.
                gateway = new GatewayStandIn(HOST, 3300 + nr).start();
                // For example, nr 5 gives "05" and port 3305.
                instance = String.format("%02d", nr);
            }
            catch (IOException portInUse)
            {
                // try the next instance number
            }
        }
        folder = Files.createTempDirectory("mstest");
        Properties ms = new Properties();
        ms.setProperty("jco.message_server.host", HOST);
        ms.setProperty("jco.message_server.service", Integer.toString(gateway.getPort()));
        // The file name before the extension is the message server name, so
        // getMessageServer("MS1") finds this file.
        try (Writer w = Files.newBufferedWriter(folder.resolve("MS1.jcoMessageServer")))
        {
            ms.store(w, null);
        }
        messageServerProvider = new PropertyFileMessageServerDataProvider(folder.toString());
        Environment.registerMessageServerDataProvider(messageServerProvider);

        repositoryFile = GatewayServerTest.writeRepositoryFile();
        Properties s = new Properties();
        // The server gets only the message server host and port, not a gateway, so it must learn
        // the gateway from the message server's list; both point at the same GatewayStandIn port.
        s.setProperty("jco.server.mshost", HOST);
        s.setProperty("jco.server.msserv", Integer.toString(gateway.getPort()));
        s.setProperty("jco.server.progid", "MSTEST");
        s.setProperty("jco.server.connection_count", "1");
        s.setProperty("jco.server.repository_file", repositoryFile.toString());
        servers.put("MSSERVER", s);
        Properties d = new Properties();
        // The client bypasses the message server and reaches the server through the gateway by
        // program ID MSTEST.
        d.setProperty("jco.client.gwhost", HOST);
        d.setProperty("jco.client.gwserv", Integer.toString(gateway.getPort()));
        d.setProperty("jco.client.tpname", "MSTEST");
        d.setProperty("jco.destination.repository.preload_file", repositoryFile.toString());
        destinations.put("MSCLIENT", d);
        String msserv = Integer.toString(gateway.getPort());
        // ASHOST logs on to the listed application server by host and instance number, LOGONGROUP
        // through logon group PUBLIC, and NOGROUP through a group the message server does not
        // know.
        destinations.put("ASHOST", logonProperties("jco.client.ashost", HOST, "jco.client.sysnr", instance));
        destinations.put("LOGONGROUP", logonProperties("jco.client.mshost", HOST, "jco.client.msserv", msserv, "jco.client.group", "PUBLIC"));
        destinations.put("NOGROUP", logonProperties("jco.client.mshost", HOST, "jco.client.msserv", msserv, "jco.client.group", "NO_SUCH_GROUP"));
        // These are GatewayServerTest's providers, which read the shared maps that now hold the
        // entries above.
        Environment.registerDestinationDataProvider(destinationProvider);
        Environment.registerServerDataProvider(serverProvider);
        // Adds Z_ECHO to the shared factory in case this class runs without GatewayServerTest.
        GatewayServerTest.registerEchoHandler();
    }

    /**
     * Takes alternating key and value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException, and then adds the same client, user and password to each
     * set.
     */
    static Properties logonProperties(String... keysAndValues)
    {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        p.setProperty("jco.client.client", "001");
        p.setProperty("jco.client.user", "TESTER");
        p.setProperty("jco.client.passwd", "secret");
        return p;
    }

    @AfterAll
    static void stopGateway() throws Exception
    {
        Environment.unregisterDestinationDataProvider(destinationProvider);
        Environment.unregisterServerDataProvider(serverProvider);
        Environment.unregisterMessageServerDataProvider(messageServerProvider);
        if (gateway != null)
            gateway.close();
        // The MS1 file must go first, because deleteIfExists cannot remove a folder that is not
        // empty; the MS2 file is removed by its own test.
        Files.deleteIfExists(folder.resolve("MS1.jcoMessageServer"));
        Files.deleteIfExists(folder);
        Files.deleteIfExists(repositoryFile);
    }

    @Test
    void messageServerListsLogonGroupAndApplicationServer() throws Exception
    {
        JCoMessageServer ms = JCoMessageServerFactory.getMessageServer("MS1");
        // One logon group, PUBLIC, and system ID GWS are what the default GatewayStandIn is
        // expected to report.
        assertEquals(1, ms.getLogonGroups().size());
        assertEquals("PUBLIC", ms.getLogonGroups().get(0).getName());
        assertEquals("GWS", ms.getSystemId());
        List<JCoApplicationServer> servers = ms.getApplicationServers();
        assertEquals(1, servers.size());
        assertEquals(HOST, servers.get(0).getTargetHost());
        // The listed instance number and gateway port must match the ones chosen in setup.
        assertEquals(instance, servers.get(0).getInstanceNumber());
        assertEquals(Integer.toString(gateway.getPort()), servers.get(0).getGatewayServicePort());
    }

    @Test
    void changedMessageServerReportsTheNewSystemId() throws Exception
    {
        Path file = folder.resolve("MS2.jcoMessageServer");
        // A second gateway reports system ID GS2; the same MS2 file is rewritten to point first at
        // the shared gateway, then at this one, and it is read after each write.
        try (GatewayStandIn other = new GatewayStandIn(HOST, 0, "GS2", "PUBLIC").start())
        {
            for (GatewayStandIn g : new GatewayStandIn[] { gateway, other })
            {
                Properties ms = new Properties();
                ms.setProperty("jco.message_server.host", HOST);
                ms.setProperty("jco.message_server.service", Integer.toString(g.getPort()));
                try (Writer w = Files.newBufferedWriter(file))
                {
                    ms.store(w, null);
                }
                JCoMessageServerFactory.getMessageServer("MS2");
            }
            // GS2 shows the factory read the rewritten file instead of keeping the first answer,
            // which was GWS.
            assertEquals("GS2", JCoMessageServerFactory.getMessageServer("MS2").getSystemId());
        }
        finally
        {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void logonToAnApplicationServerGivesCommunicationError() throws Exception
    {
        for (String name : new String[] { "ASHOST", "LOGONGROUP" })
        {
            // Both destinations fail before logon, and the message must contain a text built from
            // the instance number, which shows the address was derived from the listed instance.
            JCoException e = assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination(name).ping());
            assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup(), name);
            assertTrue(e.getMessage().contains("sapdp" + instance), e.getMessage());
        }
        // The error for an unknown group must name that group.
        JCoException e = assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination("NOGROUP").ping());
        assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
        assertTrue(e.getMessage().contains("NO_SUCH_GROUP"), e.getMessage());
    }

    @Test
    void unknownMessageServerIsRefused()
    {
        // There is no NO_SUCH_MS.jcoMessageServer file in the folder, so the lookup fails with a
        // resource error.
        JCoException e = assertThrows(JCoException.class, () -> JCoMessageServerFactory.getMessageServer("NO_SUCH_MS"));
        assertEquals(JCoException.JCO_ERROR_RESOURCE, e.getGroup());
    }

    @Test
    void typeBServerRegistersAtTheListedGateway() throws Exception
    {
        JCoServer server = JCoServerFactory.getServer("MSSERVER");
        server.setCallHandlerFactory(handlers);
        server.start();
        try
        {
            // Registration happens after start returns, so the test polls before counting
            // connections.
            awaitAlive(server);
            assertEquals(1, JCoServerFactory.getNumberOfServerConnections("MSSERVER"));
            JCoDestination destination = JCoDestinationManager.getDestination("MSCLIENT");
            JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
            function.getImportParameterList().setValue("REQUTEXT", "over the message server");
            function.execute(destination);
            assertEquals("over the message server", function.getExportParameterList().getString("ECHOTEXT"));
            // "from MSTEST" proves the registered type B server ran the handler.
            assertEquals("from MSTEST", function.getExportParameterList().getString("RESPTEXT"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    void typeBServerWithAnUpdateIntervalThatIsNoNumberUsesTheDefault() throws Exception
    {
        // The clone leaves the MSSERVER entry unchanged, and a separate program ID keeps this
        // server apart from MSTEST; the test only requires the server to reach ALIVE despite the
        // non-numeric interval.
        Properties s = (Properties) servers.get("MSSERVER").clone();
        s.setProperty("jco.server.progid", "MSTEST2");
        s.setProperty("jco.server.update_interval", "often");
        servers.put("MSSERVER2", s);
        JCoServer server = JCoServerFactory.getServer("MSSERVER2");
        server.setCallHandlerFactory(handlers);
        server.start();
        try
        {
            awaitAlive(server);
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Polls up to 100 × 100 ms, about 10 seconds, then fails the assertion if the server is still
     * not ALIVE.
     */
    private static void awaitAlive(JCoServer server) throws InterruptedException
    {
        for (int i = 0; i < 100 && server.getState() != JCoServerState.ALIVE; i++)
            Thread.sleep(100);
        assertEquals(JCoServerState.ALIVE, server.getState());
    }
}
