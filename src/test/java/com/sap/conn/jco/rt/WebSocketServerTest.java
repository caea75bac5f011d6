/*
 * Starts named servers from RfcLoopback with a function handler factory and calls them from
 * loopback destinations. The tests cover a plain call, an ABAP exception, TLS with a freshly made
 * key store, and the monitor and state listener across start and stop. Each test keeps its server
 * in the field so that stopServer stops it afterwards. The monitor test stops the server itself
 * and clears the field.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

/**
 * WebSocket servers from JCoServerFactory.getServer with a function handler factory, called by
 * client destinations on loopback.
 */
class WebSocketServerTest
{
    private JCoServer server;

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

    @AfterEach
    void stopServer()
    {
        if (server != null)
            server.stop();
    }

    @Test
    void handlerAnswersCall() throws Exception
    {
        Properties serverProperties = RfcLoopback.serverProperties();
        server = RfcLoopback.startServer("WS_CALL", serverProperties, RfcLoopback.loopFactory());
        JCoDestination destination = RfcLoopback.destination("WS_CALL_DEST", RfcLoopback.destinationProperties(serverProperties));
        // With input 21, the loop handler gives ECHO "hello", TWICE 42 and two ROWS.
        JCoFunction function = RfcLoopback.callLoop(destination, "hello", 21);
        assertEquals("hello", function.getExportParameterList().getString("ECHO"));
        assertEquals(42, function.getExportParameterList().getInt("TWICE"));
        assertEquals(2, function.getTableParameterList().getTable("ROWS").getNumRows());
    }

    @Test
    void abapExceptionReachesCaller() throws Exception
    {
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> {
            throw new AbapException("FAILED", "the handler failed");
        });
        Properties serverProperties = RfcLoopback.serverProperties();
        server = RfcLoopback.startServer("WS_ABAP_EXC", serverProperties, factory);
        JCoDestination destination = RfcLoopback.destination("WS_ABAP_EXC_DEST", RfcLoopback.destinationProperties(serverProperties));
        // The key given to the server-side AbapException arrives unchanged at the caller.
        AbapException failed = assertThrows(AbapException.class, () -> RfcLoopback.callLoop(destination, "x", 1));
        assertEquals("FAILED", failed.getKey());

        // the connection stays usable after the exception
        factory.registerHandler(RfcLoopback.FUNCTION, (ctx, function) -> RfcLoopback.loop(function));
        assertEquals(4, RfcLoopback.callLoop(destination, "again", 2).getExportParameterList().getInt("TWICE"));
    }

    @Test
    void callOverTls() throws Exception
    {
        // The temporary file is deleted at once so that only its unique path is used. keytool
        // writes the store there, and deleteOnExit removes it when the JVM ends.
        File keyStore = Files.createTempFile("loopback", ".p12").toFile();
        keyStore.delete();
        keyStore.deleteOnExit();
        // Runs the keytool of the running Java with the host as CN and as an IP subject
        // alternative name, so the certificate names the loopback address.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "loopback", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + RfcLoopback.HOST, "-ext", "san=ip:" + RfcLoopback.HOST, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "loopback", "-keypass", "loopback")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // keytool has 60 seconds and must exit with 0 before the server is given the store.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool made the key store");

        Properties serverProperties = RfcLoopback.serverProperties();
        serverProperties.setProperty("jco.server.tls_p12_file", keyStore.getPath());
        serverProperties.setProperty("jco.server.tls_p12_passwd", "loopback");
        server = RfcLoopback.startServer("WS_TLS", serverProperties, RfcLoopback.loopFactory());

        Properties properties = RfcLoopback.destinationProperties(serverProperties);
        properties.setProperty("jco.client.use_tls", "1");
        properties.setProperty("jco.client.tls_trust_all", "1");
        // The client trusts exactly the server's key store through an SSLContext that is stored
        // under the destination's name in RfcLoopback.sslContexts.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "loopback".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        RfcLoopback.sslContexts.put("WS_TLS_DEST", context);
        JCoDestination destination = RfcLoopback.destination("WS_TLS_DEST", properties);
        assertTrue(destination.usesTLS());
        assertEquals("tls", RfcLoopback.callLoop(destination, "tls", 3).getExportParameterList().getString("ECHO"));

        Properties plain = RfcLoopback.destinationProperties(serverProperties);
        JCoDestination plainDestination = RfcLoopback.destination("WS_TLS_PLAIN_DEST", plain);
        // A destination without use_tls reaches the same port and must fail.
        assertThrows(JCoException.class, () -> plainDestination.ping(), "the TLS server refuses a plain connection");
    }

    @Test
    void monitorStateAndStop() throws Exception
    {
        List<JCoServerState> states = new CopyOnWriteArrayList<JCoServerState>();
        Properties serverProperties = RfcLoopback.serverProperties();
        server = RfcLoopback.server("WS_MON", serverProperties, RfcLoopback.loopFactory());
        // The server is registered by name, and the factory returns the same instance.
        assertSame(server, JCoServerFactory.getServer("WS_MON"));
        assertEquals(JCoServerState.STOPPED, server.getState());
        server.addServerStateChangedListener((s, oldState, newState) -> states.add(newState));
        server.start();
        assertEquals(Integer.parseInt(serverProperties.getProperty("jco.server.wsport")), server.getWebSocketPort());
        // Polls up to 50 × 100 ms, about 5 seconds, for the state to become ALIVE.
        for (int i = 0; i < 50 && server.getState() != JCoServerState.ALIVE; i++)
            Thread.sleep(100);
        assertEquals(JCoServerState.ALIVE, server.getState());
        // No connection exists before the first client call.
        assertEquals(0, JCoServerFactory.getNumberOfServerConnections("WS_MON"));

        JCoDestination destination = RfcLoopback.destination("WS_MON_DEST", RfcLoopback.destinationProperties(serverProperties));
        RfcLoopback.callLoop(destination, "monitor", 1);
        JCoServerMonitor monitor = server.getMonitor();
        assertEquals("WS_MON", monitor.getServerName());
        assertEquals(JCoServerState.ALIVE, monitor.getState());
        // the destination's connection and that of its repository
        assertTrue(monitor.getCurrentConnectionCount() >= 1);
        // The monitor's count, its connection list and the factory's count must all agree.
        assertEquals(monitor.getCurrentConnectionCount(), monitor.getConnectionsData().size());
        assertEquals(monitor.getCurrentConnectionCount(), JCoServerFactory.getNumberOfServerConnections("WS_MON"));
        assertTrue(monitor.getServerThreadCount() >= 1);

        server.stop();
        for (int i = 0; i < 50 && server.getState() != JCoServerState.STOPPED; i++)
            Thread.sleep(100);
        // The listener saw every transition, in order, from start to stop.
        assertEquals(List.of(JCoServerState.STARTED, JCoServerState.ALIVE, JCoServerState.STOPPING, JCoServerState.STOPPED), states);
        assertEquals(0, JCoServerFactory.getNumberOfServerConnections("WS_MON"));
        JCoException gone = assertThrows(JCoException.class, () -> destination.ping());
        // After the stop, a ping fails as a communication error.
        assertEquals(JCoException.JCO_ERROR_COMMUNICATION, gone.getGroup(), gone.toString());
        // Cleared because the server is already stopped, so stopServer does nothing.
        server = null;
    }
}
