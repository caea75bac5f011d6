/*
 * Tests JCo calls routed through a GatewayStandIn, where a server registers under a program ID and
 * client destinations reach it by naming that program in jco.client.tpname. The @BeforeAll step
 * starts the gateway on a free port and writes a JSON repository holding Z_ECHO. It then fills the
 * static destination and server maps that the two registered providers read, registers the echo
 * handler and starts the GWSERVER server. Tests look up destinations by name, and some add map
 * entries or start extra servers of their own. The maps, providers, handler factory and barrier
 * are static and shared with MessageServerTest, so an entry must be in its map before that name is
 * first requested.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoAttributes;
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
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.gateway.GatewayStandIn;

/**
 * A server registered at the gateway stand-in (type R) and client destinations that reach it through
 * the gateway (jco.client.gwhost/gwserv/tpname), all through the native-layer stand-in.
 */
class GatewayServerTest
{
    /**
     * Defaults to the loopback address and can be overridden with the test.host system property;
     * the gateway binds to it and every server and client property set points at it, so all sides
     * agree.
     */
    static final String HOST = System.getProperty("test.host", "127.0.0.1");

    /**
     * Keyed by destination or server name and read live by the providers, so entries that tests
     * add later (GWTYPEE, GWRESTART) are found at the first lookup of that name.
     */
    static final Map<String, Properties> destinations = new HashMap<>();
    static final Map<String, Properties> servers = new HashMap<>();

    /**
     * Answers straight from the map and returns null for a name that has no entry; with
     * supportsEvents false and the listener dropped, the runtime gets no change events when an
     * entry is edited.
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

    /**
     * One factory serves every server started in this class and in MessageServerTest; Z_ECHO is
     * added to it by registerEchoHandler.
     */
    static final DefaultServerHandlerFactory.FunctionHandlerFactory handlers = new DefaultServerHandlerFactory.FunctionHandlerFactory();
    static GatewayStandIn gateway;
    static JCoServer server;
    static Path repositoryFile;

    @BeforeAll
    static void startGatewayAndServer() throws Exception
    {
        // Must run before any server or destination is created, because the runtime reads the
        // flag.
        allowNonAbapPartner();
        // Port 0 lets the gateway pick a free port, and serverProperties and clientProperties read
        // gateway.getPort(), so the gateway has to be started, and the repository file written,
        // before the property sets below are built.
        gateway = new GatewayStandIn(HOST, 0).start();

        repositoryFile = writeRepositoryFile();

        // GWSERVER opens two connections under program GWTEST, which the parallel-call test needs;
        // GWSTOP and GWSINGLE open one each and are started only by their own tests.
        servers.put("GWSERVER", serverProperties("GWTEST", 2));
        servers.put("GWSTOP", serverProperties("GWSTOP", 1));
        servers.put("GWSINGLE", serverProperties("GWSINGLE", 1));
        // GWCLIENT, GWPING and GWTRACE all route to GWTEST under separate names; GWSTOPPED and
        // GWSINGLE route to the single-connection servers, and NOPROG names a program that no
        // server registers.
        destinations.put("GWCLIENT", clientProperties("GWTEST"));
        destinations.put("GWPING", clientProperties("GWTEST"));
        destinations.put("GWSTOPPED", clientProperties("GWSTOP"));
        destinations.put("GWSINGLE", clientProperties("GWSINGLE"));
        destinations.put("GWTRACE", clientProperties("GWTEST"));
        // Client tracing is switched on for this one destination only; the trace test uses it.
        destinations.get("GWTRACE").setProperty("jco.client.trace", "1");
        destinations.put("NOPROG", clientProperties("NOT_REGISTERED"));
        Environment.registerDestinationDataProvider(destinationProvider);
        Environment.registerServerDataProvider(serverProvider);

        // The handler goes into the factory before the server starts, so the first call that
        // arrives already finds Z_ECHO.
        registerEchoHandler();
        server = JCoServerFactory.getServer("GWSERVER");
        server.setCallHandlerFactory(handlers);
        server.start();
    }

    /** The registered-server path needs jco.allow_non_abap_partner=1, read when the runtime starts. */
    static void allowNonAbapPartner()
    {
        System.setProperty("jco.allow_non_abap_partner", "1");
        // a runtime started by an earlier test class has not seen the system property
        JCoRuntimeFactory.getRuntime().processInternalProperty("jco.allow_non_abap_partner", "1");
    }

    /** A repository file with Z_ECHO (REQUTEXT in, ECHOTEXT and RESPTEXT out, exception EMPTY). */
    static Path writeRepositoryFile() throws Exception
    {
        // REQUTEXT is a fixed-length CHAR field, while LONGTEXT is a STRING so it can carry the
        // 300000-character text of dataLargerThanOneBlockPassesBothWays.
        JCoListMetaData imports = JCo.createListMetaData("IMPORT");
        imports.add("REQUTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 2 | 1);
        imports.add("LONGTEXT", JCoMetaData.TYPE_STRING, 8, 8, 2 | 1);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("EXPORT");
        exports.add("ECHOTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 4);
        exports.add("RESPTEXT", JCoMetaData.TYPE_CHAR, 40, 80, 4);
        exports.add("LONGECHO", JCoMetaData.TYPE_STRING, 8, 8, 4);
        exports.lock();
        JCoCustomRepository repository = JCo.createCustomRepository("GWTEST");
        // The declared exception key EMPTY is the one the echo handler throws;
        // abapExceptionOfTheHandlerReachesTheCaller expects the caller to see that same key.
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_ECHO", imports, exports, null, null,
                new AbapException[] { new AbapException("EMPTY", "no text") }));
        // Created in the default temp folder; stopAll deletes it, and MessageServerTest calls this
        // method for a copy of its own and deletes that one.
        Path repositoryFile = Files.createTempFile("gwtest", ".json");
        try (Writer w = new FileWriter(repositoryFile.toFile()))
        {
            // Servers load this file through jco.server.repository_file and clients through
            // jco.destination.repository.preload_file, so Z_ECHO is known on both sides without
            // asking the partner, which refuses metadata queries.
            repository.save(w);
        }
        return repositoryFile;
    }

    static void registerEchoHandler()
    {
        // Empty or unset REQUTEXT raises EMPTY, and "WAIT" blocks until a second call also waits;
        // otherwise the text is echoed, and RESPTEXT names the serving program, for example "from
        // GWTEST" for GWSERVER, which registers as GWTEST.
        handlers.registerHandler("Z_ECHO", (ctx, function) -> {
            String text = function.getImportParameterList().getString("REQUTEXT");
            // abapExceptionOfTheHandlerReachesTheCaller leaves REQUTEXT unset and expects this
            // key.
            if (text == null || text.isEmpty())
                throw new AbapException("EMPTY", "no text");
            if (text.equals("WAIT"))
                awaitOther();
            function.getExportParameterList().setValue("ECHOTEXT", text);
            function.getExportParameterList().setValue("RESPTEXT", "from " + ctx.getServer().getProgramID());
            function.getExportParameterList().setValue("LONGECHO", function.getImportParameterList().getString("LONGTEXT"));
        });
    }

    /**
     * Two parties, so it opens only when two handler threads wait at the same time, which proves
     * two calls run in parallel; a CyclicBarrier resets after it trips and can be used again.
     */
    static final CyclicBarrier barrier = new CyclicBarrier(2);

    static void awaitOther()
    {
        try
        {
            // If the second call does not arrive within 10 seconds, await throws, and the handler
            // turns that into a RuntimeException so the call fails instead of hanging.
            barrier.await(10, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            throw new RuntimeException("the other call did not arrive", e);
        }
    }

    /**
     * Registers at the gateway host and port under the given program ID with the given number of
     * connections; it reads gateway and repositoryFile, so it must be called after both are set.
     */
    static Properties serverProperties(String progid, int connections)
    {
        Properties p = new Properties();
        p.setProperty("jco.server.gwhost", HOST);
        p.setProperty("jco.server.gwserv", Integer.toString(gateway.getPort()));
        p.setProperty("jco.server.progid", progid);
        p.setProperty("jco.server.connection_count", Integer.toString(connections));
        p.setProperty("jco.server.repository_file", repositoryFile.toString());
        return p;
    }

    /**
     * tpname selects the registered program the gateway forwards to, and the preload file fills
     * the client repository locally.
     */
    static Properties clientProperties(String progid)
    {
        Properties p = new Properties();
        p.setProperty("jco.client.gwhost", HOST);
        p.setProperty("jco.client.gwserv", Integer.toString(gateway.getPort()));
        p.setProperty("jco.client.tpname", progid);
        p.setProperty("jco.destination.repository.preload_file", repositoryFile.toString());
        return p;
    }

    @AfterAll
    static void stopAll() throws Exception
    {
        // The server is stopped before the gateway is closed, so it leaves while the gateway is
        // still there.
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
        // The server started in @BeforeAll is expected to be ALIVE already, with no polling.
        assertEquals(JCoServerState.ALIVE, server.getState());
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
        function.getImportParameterList().setValue("REQUTEXT", "hello gateway");
        function.execute(destination);
        assertEquals("hello gateway", function.getExportParameterList().getString("ECHOTEXT"));
        // RESPTEXT proves the GWSERVER handler answered, since it registers as GWTEST.
        assertEquals("from GWTEST", function.getExportParameterList().getString("RESPTEXT"));
    }

    @Test
    void typeEWithoutTphostCallsRegisteredServer() throws Exception
    {
        // A type E destination without a tphost still reaches the registered program through
        // tpname.
        destinations.put("GWTYPEE", clientProperties("GWTEST"));
        destinations.get("GWTYPEE").setProperty("jco.client.type", "E");
        JCoDestination destination = JCoDestinationManager.getDestination("GWTYPEE");
        JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
        function.getImportParameterList().setValue("REQUTEXT", "type E");
        function.execute(destination);
        assertEquals("type E", function.getExportParameterList().getString("ECHOTEXT"));
    }

    @Test
    void eachRegistrationServesOneCallInParallel() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        // Both threads send "WAIT", so both handlers must meet at the barrier; that works only if
        // each of GWSERVER's two registrations takes one call, and otherwise the barrier times out
        // after 10 seconds.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try
        {
            List<Future<String>> results = new ArrayList<>();
            for (int i = 0; i < 2; i++)
                results.add(pool.submit(() -> {
                    JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
                    function.getImportParameterList().setValue("REQUTEXT", "WAIT");
                    function.execute(destination);
                    return function.getExportParameterList().getString("ECHOTEXT");
                }));
            for (Future<String> result : results)
                assertEquals("WAIT", result.get(20, TimeUnit.SECONDS));
        }
        finally
        {
            // shutdownNow interrupts a worker that is still blocked when an assertion fails.
            pool.shutdownNow();
        }
    }

    @Test
    void dataLargerThanOneBlockPassesBothWays() throws Exception
    {
        // Appends "0 1 2 ..." until the length reaches 300000; the last number appended can push
        // it slightly past that, for example "0 " alone already gives 2 characters.
        StringBuilder sb = new StringBuilder(300000);
        for (int i = 0; sb.length() < 300000; i++)
            sb.append(i).append(' ');
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
        // A non-empty REQUTEXT keeps the handler from throwing EMPTY.
        function.getImportParameterList().setValue("REQUTEXT", "long");
        function.getImportParameterList().setValue("LONGTEXT", sb.toString());
        function.execute(destination);
        // An exact match proves the multi-block string travelled to the server and back unchanged.
        assertEquals(sb.toString(), function.getExportParameterList().getString("LONGECHO"));
    }

    @Test
    void pingAndAttributesNameThePartner() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("GWPING");
        destination.ping();
        JCoAttributes attributes = destination.getAttributes();
        // 'R' marks the partner as the registered server, and 'C' gives this side's role as the
        // client.
        assertEquals('R', attributes.getPartnerType());
        assertEquals(attributes.getHost(), attributes.getPartnerHost());
        assertEquals('C', attributes.getRfcRole());
    }

    @Test
    void abapExceptionOfTheHandlerReachesTheCaller() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
        // REQUTEXT is left unset, so the handler throws EMPTY.
        AbapException e = assertThrows(AbapException.class, () -> function.execute(destination));
        assertEquals("EMPTY", e.getKey());
    }

    @Test
    void transactionsBackToBackReachAServerWithOneRegistration() throws Exception
    {
        // A concurrent set, because commit runs on a server thread while the test thread reads it.
        Set<String> committed = ConcurrentHashMap.newKeySet();
        JCoServer single = JCoServerFactory.getServer("GWSINGLE");
        single.setCallHandlerFactory(handlers);
        // Accepts every TID and records it on commit, so the assertion in the loop can tell
        // whether the transaction reached commit.
        single.setTIDHandler(new JCoServerTIDHandler() {
            public boolean checkTID(JCoServerContext ctx, String tid) { return true; }
            public void commit(JCoServerContext ctx, String tid) { committed.add(tid); }
            public void rollback(JCoServerContext ctx, String tid) { }
            public void confirmTID(JCoServerContext ctx, String tid) { }
        });
        single.start();
        try
        {
            JCoDestination destination = JCoDestinationManager.getDestination("GWSINGLE");
            // Three transactions run one after the other over the single registration; each has
            // its TID created, executed and confirmed, and must have been committed before the
            // next one starts.
            for (int i = 0; i < 3; i++)
            {
                JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
                function.getImportParameterList().setValue("REQUTEXT", "transaction " + i);
                String tid = destination.createTID();
                function.execute(destination, tid);
                destination.confirmTID(tid);
                assertTrue(committed.contains(tid), tid);
            }
        }
        finally
        {
            // Stopped in finally so the registration is released even when an assertion fails.
            single.stop();
        }
    }

    @Test
    void clientTraceOfEachThreadKeepsAFileOfItsOwn(@TempDir Path folder) throws Exception
    {
        // Sends trace files into the temporary folder; only GWTRACE sets a client trace level.
        JCo.setTrace(0, folder.toString());
        try
        {
            for (int i = 0; i < 2; i++)
            {
                // Each call runs on its own thread named "traced 0" or "traced 1", and call.get
                // waits up to 20 seconds for it before the next thread starts.
                FutureTask<Void> call = new FutureTask<>(() -> {
                    JCoDestination destination = JCoDestinationManager.getDestination("GWTRACE");
                    JCoFunction function = destination.getRepository().getFunction("Z_ECHO");
                    function.getImportParameterList().setValue("REQUTEXT", "traced");
                    function.execute(destination);
                    return null;
                });
                new Thread(call, "traced " + i).start();
                call.get(20, TimeUnit.SECONDS);
            }
        }
        finally
        {
            // Resetting the path in finally keeps later tests from writing into the temporary
            // folder, which JUnit removes.
            JCo.setTrace(0, null);
        }
        List<String> traces = new ArrayList<>();
        // Only files named jco_rfc*.trc are read.
        for (File file : folder.toFile().listFiles((dir, name) -> name.startsWith("jco_rfc") && name.endsWith(".trc")))
            traces.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < 2; i++)
        {
            // Each thread name must appear together with Z_ECHO in at least one trace file.
            String thread = "Thread: traced " + i;
            assertTrue(traces.stream().anyMatch(t -> t.contains(thread) && t.contains("Z_ECHO")), thread);
        }
    }

    @Test
    void stoppedServerLeavesTheGateway() throws Exception
    {
        JCoServer stopping = JCoServerFactory.getServer("GWSTOP");
        stopping.setCallHandlerFactory(handlers);
        stopping.start();
        JCoDestination destination = JCoDestinationManager.getDestination("GWSTOPPED");
        // The first ping shows the route works while GWSTOP is registered.
        destination.ping();
        stopping.stop();
        // Polls up to 100 times at 100 ms, about 10 seconds, for the stop to finish.
        for (int i = 0; i < 100 && stopping.getState() != JCoServerState.STOPPED; i++)
            Thread.sleep(100);
        assertEquals(JCoServerState.STOPPED, stopping.getState());
        // No remaining connections means the registration at the gateway was released.
        assertEquals(0, JCoServerFactory.getNumberOfServerConnections("GWSTOP"));
        // With GWSTOP gone, the gateway has no program to forward to, giving the same
        // communication error as NOPROG.
        JCoException e = assertThrows(JCoException.class, destination::ping);
        assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
    }

    @Test
    void serverRegistersAgainAfterTheGatewayRestarted() throws Exception
    {
        // A separate gateway so that closing it leaves the shared one untouched; its port is kept
        // so the restarted gateway can bind the same one.
        GatewayStandIn restarted = new GatewayStandIn(HOST, 0).start();
        int port = restarted.getPort();
        Properties p = serverProperties("GWRESTART", 1);
        // serverProperties points at the shared gateway, so the port is replaced with the separate
        // gateway's port.
        p.setProperty("jco.server.gwserv", Integer.toString(port));
        servers.put("GWRESTART", p);
        Properties d = clientProperties("GWRESTART");
        d.setProperty("jco.client.gwserv", Integer.toString(port));
        destinations.put("GWRESTARTED", d);
        JCoServer restarting = JCoServerFactory.getServer("GWRESTART");
        restarting.setCallHandlerFactory(handlers);
        restarting.start();
        try
        {
            JCoDestinationManager.getDestination("GWRESTARTED").ping();
            restarted.close();
            // Waits up to 10 seconds for the server to leave ALIVE once its gateway is gone, then
            // expects DEAD.
            for (int i = 0; i < 100 && restarting.getState() == JCoServerState.ALIVE; i++)
                Thread.sleep(100);
            assertEquals(JCoServerState.DEAD, restarting.getState());
            // A new gateway on the same port; the server must register again by itself within up
            // to 300 × 100 ms, about 30 seconds.
            restarted = new GatewayStandIn(HOST, port).start();
            for (int i = 0; i < 300 && restarting.getState() != JCoServerState.ALIVE; i++)
                Thread.sleep(100);
            assertEquals(JCoServerState.ALIVE, restarting.getState());
            JCoDestinationManager.getDestination("GWRESTARTED").ping();
        }
        finally
        {
            restarting.stop();
            // Closes whichever gateway instance is current at that point.
            restarted.close();
        }
    }

    /** A registered server answers no metadata queries: one name or a set, both give the destination error. */
    @Test
    void metadataQueriesThroughRegisteredServerAreRefused() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("GWCLIENT");
        // Z_OTHER is not in the preload file, so the repository has to ask the partner, and the
        // registered server refuses with a resource error.
        JCoException one = assertThrows(JCoException.class, () -> destination.getRepository().getFunction("Z_OTHER"));
        assertEquals(JCoException.JCO_ERROR_RESOURCE, one.getGroup());
        JCoException set = assertThrows(JCoException.class,
                () -> JCo.queryMetaDataSet(destination.getRepository(), List.of("Z_OTHER"), null, null));
        assertEquals(JCoException.JCO_ERROR_RESOURCE, set.getGroup());
    }

    @Test
    void unregisteredProgramGivesCommunicationError() throws Exception
    {
        // No server registers NOT_REGISTERED, so the gateway cannot connect the ping.
        JCoDestination destination = JCoDestinationManager.getDestination("NOPROG");
        JCoException e = assertThrows(JCoException.class, destination::ping);
        assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
    }
}
