package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.gateway.GatewayStandIn;

/**
 * A server registered at the gateway stand-in (type R) and client destinations that reach it through
 * the gateway (jco.client.gwhost/gwserv/tpname), all through the native-layer stand-in.
 */
class GatewayServerTest
{
    static final String HOST = System.getProperty("test.host", "127.0.0.1");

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

    static GatewayStandIn gateway;
    static JCoServer server;
    static Path repositoryFile;

    @BeforeAll
    static void startGatewayAndServer() throws Exception
    {
        System.setProperty("jco.allow_non_abap_partner", "1");
        gateway = new GatewayStandIn(HOST, 0).start();

        JCoListMetaData imports = JCo.createListMetaData("IMPORT");
        imports.add("REQUTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 2 | 1);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("EXPORT");
        exports.add("ECHOTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 4);
        exports.add("RESPTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 4);
        exports.lock();
        JCoCustomRepository repository = JCo.createCustomRepository("GWTEST");
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_ECHO", imports, exports, null, null,
                new AbapException[] { new AbapException("EMPTY", "no text") }));
        repositoryFile = Files.createTempFile("gwtest", ".json");
        try (Writer w = new FileWriter(repositoryFile.toFile()))
        {
            repository.save(w);
        }

        Properties s = new Properties();
        s.setProperty("jco.server.gwhost", HOST);
        s.setProperty("jco.server.gwserv", Integer.toString(gateway.getPort()));
        s.setProperty("jco.server.progid", "GWTEST");
        s.setProperty("jco.server.connection_count", "2"); s.setProperty("jco.server.trace", System.getProperty("dbg.trace","0"));
        s.setProperty("jco.server.repository_file", repositoryFile.toString());
        servers.put("GWSERVER", s);
        destinations.put("GWCLIENT", clientProperties("GWTEST"));
        destinations.put("NOPROG", clientProperties("NOT_REGISTERED"));
        Environment.registerDestinationDataProvider(destinationProvider);
        Environment.registerServerDataProvider(serverProvider);

        DefaultServerHandlerFactory.FunctionHandlerFactory handlers = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        handlers.registerHandler("Z_ECHO", (ctx, function) -> {
            String text = function.getImportParameterList().getString("REQUTEXT");
            if (text == null || text.isEmpty())
                throw new AbapException("EMPTY", "no text");
            function.getExportParameterList().setValue("ECHOTEXT", text);
            function.getExportParameterList().setValue("RESPTEXT", "from " + ctx.getServer().getProgramID());
        });
        server = JCoServerFactory.getServer("GWSERVER");
        server.setCallHandlerFactory(handlers);
        server.start();
        awaitRegistrations("GWSERVER", 2);
    }

    static Properties clientProperties(String progid)
    {
        Properties p = new Properties();
        p.setProperty("jco.client.gwhost", HOST);
        p.setProperty("jco.client.gwserv", Integer.toString(gateway.getPort()));
        p.setProperty("jco.client.tpname", progid); p.setProperty("jco.client.trace", System.getProperty("dbg.trace","0"));
        p.setProperty("jco.destination.repository.preload_file", repositoryFile.toString());
        return p;
    }

    /** Waits up to 10 s until the server holds count registrations at the gateway. */
    static void awaitRegistrations(String name, int count) throws Exception
    {
        for (int i = 0; i < 100 && JCoServerFactory.getNumberOfServerConnections(name) < count; i++)
            Thread.sleep(100);
        assertEquals(count, JCoServerFactory.getNumberOfServerConnections(name));
    }

    @AfterAll
    static void stopAll() throws Exception
    {
        if (server != null)
            server.stop();
        Environment.unregisterDestinationDataProvider(destinationProvider);
        Environment.unregisterServerDataProvider(serverProvider);
        if (gateway != null)
            gateway.close();
        Files.deleteIfExists(repositoryFile);
    }

    @Test
    void typeRDestinationCallsRegisteredServer() throws Exception
    {
        assertEquals(JCoServerState.ALIVE, server.getState());
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
        function.getImportParameterList().setValue("REQUTEXT", "hello gateway");
        function.execute(destination);
        assertEquals("hello gateway", function.getExportParameterList().getString("ECHOTEXT"));
        assertEquals("from GWTEST", function.getExportParameterList().getString("RESPTEXT"));
    }

    @Test
    void pingAndAttributesNameThePartner() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        destination.ping();
        assertEquals('R', destination.getAttributes().getPartnerType());
        assertTrue(destination.getAttributes().getPartnerHost().length() > 0);
    }

    @Test
    void abapExceptionOfTheHandlerReachesTheCaller() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
        AbapException e = assertThrows(AbapException.class, () -> function.execute(destination));
        assertEquals("EMPTY", e.getKey());
    }

    @Test
    void unregisteredProgramGivesCommunicationError() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("NOPROG");
        JCoException e = assertThrows(JCoException.class, destination::ping);
        assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
    }
}
