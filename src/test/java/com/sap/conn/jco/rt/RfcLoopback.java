package com.sap.conn.jco.rt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;

/**
 * Test fixture: a destination and a server provider that a test class registers for its run
 * (the environment takes one of each at a time), a repository file with the test function
 * Z_LOOP, and WebSocket servers on free loopback ports.
 */
final class RfcLoopback
{
    static final String HOST = System.getProperty("test.loopback.host", "127.0.0.1");
    static final String FUNCTION = "Z_LOOP";
    static final String CHANGE_PASSWORD = "SUSR_USER_CHANGE_PASSWORD_RFC";
    private static final String NON_ABAP_PARTNER = "jco.allow_non_abap_partner";

    static final Map<String, Properties> destinations = new ConcurrentHashMap<String, Properties>();
    static final Map<String, Properties> servers = new ConcurrentHashMap<String, Properties>();
    /** The TLS contexts the destination provider hands out, by destination name. */
    static final Map<String, SSLContext> sslContexts = new ConcurrentHashMap<String, SSLContext>();
    static File repositoryFile;

    private static final DestinationDataProvider destinationProvider = new DestinationDataProvider() {
        public Properties getDestinationProperties(String name)
        {
            return destinations.get(name);
        }

        public SSLContext getSSLContext(String name)
        {
            return sslContexts.get(name);
        }

        public boolean supportsEvents()
        {
            return false;
        }

        public void setDestinationDataEventListener(DestinationDataEventListener listener)
        {
        }
    };

    private static final ServerDataProvider serverProvider = new ServerDataProvider() {
        public Properties getServerProperties(String name)
        {
            return servers.get(name);
        }

        public boolean supportsEvents()
        {
            return false;
        }

        public void setServerDataEventListener(ServerDataEventListener listener)
        {
        }
    };

    private static String nonAbapPartner;

    private RfcLoopback()
    {
    }

    /** Registers the providers and lets non-ABAP partners in; for the BeforeAll of a test class. */
    static synchronized void register() throws IOException
    {
        if (repositoryFile == null)
            repositoryFile = writeRepository();
        // the clients of these tests are no ABAP systems: a system property, read again in case
        // the runtime runs already
        nonAbapPartner = System.getProperty(NON_ABAP_PARTNER);
        setNonAbapPartner("1");
        Environment.registerDestinationDataProvider(destinationProvider);
        Environment.registerServerDataProvider(serverProvider);
    }

    /** Undoes register; for the AfterAll of a test class. */
    static synchronized void unregister()
    {
        Environment.unregisterDestinationDataProvider(destinationProvider);
        Environment.unregisterServerDataProvider(serverProvider);
        setNonAbapPartner(nonAbapPartner == null ? "0" : nonAbapPartner);
        if (nonAbapPartner == null)
            System.clearProperty(NON_ABAP_PARTNER);
    }

    private static void setNonAbapPartner(String value)
    {
        System.setProperty(NON_ABAP_PARTNER, value);
        JCoRuntimeFactory.getRuntime().setSystemProperty(NON_ABAP_PARTNER, null);
    }

    /**
     * The repository file: Z_LOOP imports TEXT (CHAR 10) and COUNT (INT), exports ECHO and TWICE,
     * has the table ROWS of NAME/VALUE and the exception FAILED; besides it the password change
     * function the server is to answer.
     */
    private static File writeRepository() throws IOException
    {
        JCoRecordMetaData row = JCo.createRecordMetaData("ZLOOP_ROW");
        row.add("NAME", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
        row.add("VALUE", JCoMetaData.TYPE_INT, 4, 10, 4, 20);
        row.setRecordLength(14, 24);
        row.lock();
        JCoListMetaData imports = JCo.createListMetaData("IMPORT");
        imports.add("TEXT", JCoMetaData.TYPE_CHAR, 10, 20, 2);
        imports.add("COUNT", JCoMetaData.TYPE_INT, 4, 4, 2);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("EXPORT");
        exports.add("ECHO", JCoMetaData.TYPE_CHAR, 10, 20, 4);
        exports.add("TWICE", JCoMetaData.TYPE_INT, 4, 4, 4);
        exports.lock();
        JCoListMetaData tables = JCo.createListMetaData("TABLES");
        tables.add("ROWS", JCoMetaData.TYPE_TABLE, row, 0);
        tables.lock();
        JCoListMetaData password = JCo.createListMetaData("IMPORT");
        password.add("BNAME", JCoMetaData.TYPE_CHAR, 12, 24, 2);
        password.add("NEW_PASSWORD", JCoMetaData.TYPE_CHAR, 40, 80, 3);
        password.add("PASSWORD", JCoMetaData.TYPE_CHAR, 40, 80, 2);
        password.lock();
        JCoCustomRepository repository = JCo.createCustomRepository("LOOPBACK");
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate(FUNCTION, imports, exports, null, tables,
                new AbapException[] { new AbapException("FAILED", "the handler failed") }));
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate(CHANGE_PASSWORD, password, null, null, null, null));
        File file = Files.createTempFile("loopback", ".json").toFile();
        file.deleteOnExit();
        Writer writer = new FileWriter(file);
        try {
            repository.save(writer);
        } finally {
            writer.close();
        }
        return file;
    }

    static int freePort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** Properties of a WebSocket server on a free port with the repository file. */
    static Properties serverProperties() throws IOException
    {
        Properties properties = new Properties();
        properties.setProperty("jco.server.wsport", Integer.toString(freePort()));
        properties.setProperty("jco.server.connection_count", "2");
        properties.setProperty("jco.server.repository_file", repositoryFile.getAbsolutePath());
        return properties;
    }

    /** Properties of a client destination to the WebSocket server with the given properties. */
    static Properties destinationProperties(Properties server)
    {
        Properties properties = new Properties();
        properties.setProperty("jco.client.wshost", HOST);
        properties.setProperty("jco.client.wsport", server.getProperty("jco.server.wsport"));
        properties.setProperty("jco.client.use_tls", "0");
        properties.setProperty("jco.client.client", "000");
        properties.setProperty("jco.client.user", "LOOPUSER");
        properties.setProperty("jco.client.passwd", "secret");
        properties.setProperty("jco.client.lang", "EN");
        properties.setProperty("jco.destination.repository.preload_file", repositoryFile.getAbsolutePath());
        return properties;
    }

    /** Z_LOOP handler: ECHO = TEXT, TWICE = 2 * COUNT, and a row SERVER with the row count appended to ROWS. */
    static void loop(JCoFunction function)
    {
        function.getExportParameterList().setValue("ECHO", function.getImportParameterList().getString("TEXT"));
        function.getExportParameterList().setValue("TWICE", 2 * function.getImportParameterList().getInt("COUNT"));
        JCoTable rows = function.getTableParameterList().getTable("ROWS");
        rows.appendRow();
        rows.setValue("NAME", "SERVER");
        rows.setValue("VALUE", rows.getNumRows());
    }

    /** A handler factory with the Z_LOOP handler. */
    static DefaultServerHandlerFactory.FunctionHandlerFactory loopFactory()
    {
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerHandler(FUNCTION, (ctx, function) -> loop(function));
        return factory;
    }

    /** Calls Z_LOOP with TEXT and COUNT and one row CLIENT in ROWS. */
    static JCoFunction callLoop(JCoDestination destination, String text, int count) throws JCoException
    {
        JCoFunction function = destination.getRepository().getFunction(FUNCTION);
        function.getImportParameterList().setValue("TEXT", text);
        function.getImportParameterList().setValue("COUNT", count);
        JCoTable rows = function.getTableParameterList().getTable("ROWS");
        rows.appendRow();
        rows.setValue("NAME", "CLIENT");
        rows.setValue("VALUE", 1);
        function.execute(destination);
        return function;
    }

    /** Registers the server properties under the given name and gets the server with the handler factory. */
    static JCoServer server(String name, Properties properties, DefaultServerHandlerFactory.FunctionHandlerFactory factory)
            throws JCoException
    {
        servers.put(name, properties);
        JCoServer server = JCoServerFactory.getServer(name);
        server.setCallHandlerFactory(factory);
        return server;
    }

    /** Registers and starts a server under the given name with the given handler factory. */
    static JCoServer startServer(String name, Properties properties, DefaultServerHandlerFactory.FunctionHandlerFactory factory)
            throws JCoException
    {
        JCoServer server = server(name, properties, factory);
        server.start();
        return server;
    }

    /** Registers the destination under the given name and looks it up. */
    static JCoDestination destination(String name, Properties properties) throws JCoException
    {
        destinations.put(name, properties);
        return JCoDestinationManager.getDestination(name);
    }
}
