/*
 * Tests type N destinations, which open their connections through a socket factory installed with
 * NeoRuntimeFactory. TunnelSocketFactory records the host and port the runtime asks for, and
 * instead connects to a CloudConnectorStandIn, which relays to a WebSocket RFC server started in
 * @BeforeAll on a free port. This class keeps its own destination and server maps and providers,
 * separate from GatewayServerTest. Each test starts its own connector and installs a factory;
 * @AfterEach clears the factory again because the setting is static.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.rt.neo.NeoRuntimeFactory;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import standin.cloudconnector.CloudConnectorStandIn;

/**
 * Destinations through the cloud connector (type N): the socket factory set through NeoRuntimeFactory opens the
 * tunnel to the cloud connector stand-in, which relays it to a WebSocket RFC server on this machine.
 */
class NeoTunnelTest
{
    /**
     * Defaults to loopback and can be overridden with cloudconnector.host; the tunnel sockets and
     * the backend address both use it.
     */
    static final String HOST = System.getProperty("cloudconnector.host", "127.0.0.1");

    static final Map<String, Properties> destinations = new HashMap<>();
    static final Map<String, Properties> servers = new HashMap<>();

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

    static Path repositoryFile;
    static int wsport;
    static JCoServer server;

    /** The host's tunnel: whatever address the driver asks for, the socket goes to the cloud connector. */
    static final class TunnelSocketFactory extends SocketFactory
    {
        /**
         * port is the connector's port; requested gets one "host:port" entry per socket, in a
         * CopyOnWriteArrayList because sockets may be opened on runtime threads while the test
         * thread reads the list.
         */
        final int port;
        final List<String> requested = new CopyOnWriteArrayList<>();

        TunnelSocketFactory(int port)
        {
            this.port = port;
        }

        @Override
        public Socket createSocket(String host, int requestedPort) throws IOException
        {
            // The requested address is only recorded, and every socket goes to the connector
            // instead.
            requested.add(host + ':' + requestedPort);
            return new Socket(HOST, port);
        }

        @Override
        public Socket createSocket(String host, int requestedPort, InetAddress localHost, int localPort)
        {
            // Only the (String, int) overload is supported, so a call through any other overload
            // fails with UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int requestedPort)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int requestedPort, InetAddress localAddress, int localPort)
        {
            throw new UnsupportedOperationException();
        }
    }

    @BeforeAll
    static void startServer() throws Exception
    {
        // the cloud connector's partner is no ABAP system
        System.setProperty("jco.allow_non_abap_partner", "1");
        JCoRuntimeFactory.getRuntime().setSystemProperty("jco.allow_non_abap_partner", null);
        repositoryFile = writeRepositoryFile();
        // Binding port 0 and closing the socket yields a port number that is free at that moment
        // for the WebSocket server.
        try (ServerSocket socket = new ServerSocket(0))
        {
            wsport = socket.getLocalPort();
        }
        Properties p = new Properties();
        // wsport makes NEOSERVER a WebSocket RFC server with one connection that loads Z_ECHO from
        // the repository file.
        p.setProperty("jco.server.wsport", Integer.toString(wsport));
        p.setProperty("jco.server.connection_count", "1");
        p.setProperty("jco.server.repository_file", repositoryFile.toString());
        servers.put("NEOSERVER", p);
        Environment.registerDestinationDataProvider(destinationProvider);
        Environment.registerServerDataProvider(serverProvider);

        // A factory local to this class that only echoes; this repository declares no EMPTY
        // exception.
        DefaultServerHandlerFactory.FunctionHandlerFactory handlers = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        handlers.registerHandler("Z_ECHO", (ctx, function) -> function.getExportParameterList().setValue("ECHOTEXT",
                function.getImportParameterList().getString("REQUTEXT")));
        server = JCoServerFactory.getServer("NEOSERVER");
        server.setCallHandlerFactory(handlers);
        server.start();
        // Waits up to about 10 seconds; there is no assertion here, so a server that never becomes
        // ALIVE shows up as a failed call later.
        for (int i = 0; i < 100 && server.getState() != JCoServerState.ALIVE; i++)
            Thread.sleep(100);
    }

    /** A repository file with Z_ECHO (REQUTEXT in, ECHOTEXT out). */
    static Path writeRepositoryFile() throws Exception
    {
        JCoListMetaData imports = JCo.createListMetaData("IMPORT");
        imports.add("REQUTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 2 | 1);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("EXPORT");
        exports.add("ECHOTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 4);
        exports.lock();
        // Unlike GatewayServerTest's repository, Z_ECHO here has only REQUTEXT and ECHOTEXT and
        // declares no exceptions.
        JCoCustomRepository repository = JCo.createCustomRepository("NEOTEST");
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_ECHO", imports, exports, null, null, null));
        Path file = Files.createTempFile("neotest", ".json");
        try (Writer w = new FileWriter(file.toFile()))
        {
            repository.save(w);
        }
        return file;
    }

    /** A backend behind the cloud connector at location LOC1, without gateway host and service. */
    static Properties cloudDestination()
    {
        // The backend is named by ashost and sysnr only, with no gateway host or service, so the
        // connection has to go through the installed socket factory; the location ID LOC1 is what
        // the runtime asks the factory for as the host.
        Properties p = new Properties();
        p.setProperty("jco.client.type", "N");
        p.setProperty("jco.client.ashost", "backend");
        p.setProperty("jco.client.sysnr", "00");
        p.setProperty("jco.client.client", "000");
        p.setProperty("jco.client.user", "NEOTEST");
        p.setProperty("jco.client.passwd", "neotest");
        p.setProperty("jco.client.lang", "EN");
        p.setProperty("jco.client.cloud_connector_location_id", "LOC1");
        p.setProperty("jco.destination.repository.preload_file", repositoryFile.toString());
        return p;
    }

    @AfterEach
    void dropSocketFactory()
    {
        // Clears the static factory a test installed so it does not carry over into the next test.
        NeoRuntimeFactory.setSocketFactory(null);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        if (server != null)
            server.stop();
        Environment.unregisterDestinationDataProvider(destinationProvider);
        Environment.unregisterServerDataProvider(serverProvider);
        Files.deleteIfExists(repositoryFile);
    }

    @Test
    void callGoesThroughTheCloudConnector() throws Exception
    {
        // The connector relays to HOST:wsport, which is NEOSERVER.
        try (CloudConnectorStandIn connector = new CloudConnectorStandIn(HOST, 0, HOST + ':' + wsport).start())
        {
            TunnelSocketFactory factory = new TunnelSocketFactory(connector.getPort());
            NeoRuntimeFactory.setSocketFactory(factory);
            destinations.put("NEO_RELAY", cloudDestination());
            JCoDestination destination = JCoDestinationManager.getDestination("NEO_RELAY");
            JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
            function.getImportParameterList().setValue("REQUTEXT", "through the tunnel");

            function.execute(destination);

            assertEquals("through the tunnel", function.getExportParameterList().getString("ECHOTEXT"));
            // location id as host, cloud connector version 2 as port
            assertFalse(factory.requested.isEmpty());
            // Every recorded request must be exactly LOC1:2, not only the first one.
            assertTrue(factory.requested.stream().allMatch("LOC1:2"::equals), factory.requested.toString());
        }
    }

    @Test
    void cloudConnectorWithoutBackendFailsTheOpen() throws Exception
    {
        // With a null backend the connector has nowhere to relay, so the open must fail.
        try (CloudConnectorStandIn connector = new CloudConnectorStandIn(HOST, 0, null).start())
        {
            TunnelSocketFactory factory = new TunnelSocketFactory(connector.getPort());
            NeoRuntimeFactory.setSocketFactory(factory);
            destinations.put("NEO_NO_BACKEND", cloudDestination());
            JCoDestination destination = JCoDestinationManager.getDestination("NEO_NO_BACKEND");

            JCoException e = assertThrows(JCoException.class, destination::ping);

            // Exactly one socket is requested, so the failed open is not retried.
            assertEquals(List.of("LOC1:2"), factory.requested);
            assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
            // The connector's own error text has to reach the caller inside the JCoException
            // message.
            assertTrue(e.getMessage().contains("cloud connector stand-in has no backend system"), e.getMessage());
        }
    }

    @Test
    void tlsSocketFactoryIsRefused()
    {
        // Installing a TLS socket factory is rejected at once with an illegal-state
        // JCoRuntimeException.
        JCoRuntimeException e = assertThrows(JCoRuntimeException.class,
                () -> NeoRuntimeFactory.setSocketFactory(SSLSocketFactory.getDefault()));

        assertEquals(JCoException.JCO_ERROR_ILLEGAL_STATE, e.getGroup());
    }
}
