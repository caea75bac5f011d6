/*
 * Starts a BackendStandIn server over a repository file saved from a hand-built
 * JCoCustomRepository and registers a destination provider that points at it, then checks that
 * AbapRepository queries in DDIC mode and in turbo mode rebuild the same function templates and
 * records. Templates and records are compared through fileForm, the saved text of a one-entry
 * custom repository, so any difference in a field, length, offset or type shows up as a string
 * mismatch. Further tests cover batch queries with unknown names, cache eviction by timestamp, the
 * refusal of an unknown function, an unpooled repository recovering after a lost connection, and
 * stopping the server while a client is idle. The roundtrip-optimization property is global, so a
 * test that changes it gets the old value put back after it.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import standin.backend.BackendStandIn;

/**
 * The client's repository (AbapRepository, turbo and DDIC mode) asks the backend stand-in for the
 * metadata of its repository file and rebuilds the same templates and records.
 */
class BackendMetadataTest
{
    /**
     * Can be overridden through the test.loopback.host system property and defaults to the IPv4
     * loopback address.
     */
    static final String HOST = System.getProperty("test.loopback.host", "127.0.0.1");
    /**
     * The functions the file-form comparisons check; Z_ORDER is left out and used only by
     * functionsSharingAStructure.
     */
    static final String[] FUNCTIONS = { "Z_EMPTY", "Z_FULL" };
    static final String[] RECORDS = { "ZADDR", "ZORDER", "ZADDR_TAB", "ZCHAR10_TAB" };

    /**
     * Maps destination names to their properties; tests add SECOND, THIRD and OLD_BACKEND while
     * the provider is registered, and an unknown name gives null.
     */
    static final Map<String, Properties> destinations = new HashMap<String, Properties>();
    /**
     * Looks names up in the shared map on each call and reports no change events, so entries put
     * in by later tests are found when their name is first asked for.
     */
    static final DestinationDataProvider destinationProvider = new DestinationDataProvider() {
        public Properties getDestinationProperties(String name) { return destinations.get(name); }
        public boolean supportsEvents() { return false; }
        public void setDestinationDataEventListener(DestinationDataEventListener listener) { }
    };

    /**
     * Static, so one folder serves all tests; it holds backend.json and, later, old.json.
     */
    @TempDir
    static Path dir;
    static JCoCustomRepository file;
    static Path repositoryFile;
    static BackendStandIn backend;
    /**
     * The property value from before this test changed it; it stays null when repository(mode) was
     * not called, and then restoreMode does nothing.
     */
    String roundtripOptimization;

    @BeforeAll
    static void startBackend() throws Exception
    {
        NonAbapPartners.allow();
        file = createRepository();
        repositoryFile = dir.resolve("backend.json");
        try (Writer writer = Files.newBufferedWriter(repositoryFile)) {
            // The server reads its metadata from this file, and closing the writer here makes sure
            // the whole text is written before start.
            file.save(writer);
        }
        // The BACKEND destination is put in the map only after the server is up, since its
        // properties need the port the server listens on.
        backend = BackendStandIn.start(repositoryFile.toString(), freePort());
        destinations.put("BACKEND", destinationProperties(backend.getPort()));
        Environment.registerDestinationDataProvider(destinationProvider);
    }

    @AfterAll
    static void stopBackend()
    {
        Environment.unregisterDestinationDataProvider(destinationProvider);
        if (backend != null)
            backend.stop();
    }

    @AfterEach
    void restoreMode()
    {
        // Puts back the value read by repository(mode) before it set its own mode.
        if (roundtripOptimization != null)
            JCo.setProperty("jco.use_repository_roundtrip_optimization", roundtripOptimization);
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the operating system pick a free port; the socket is closed on return so a
        // server can then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Properties destinationProperties(int port)
    {
        Properties properties = new Properties();
        // Clients reach the server through HOST and the given port, with TLS turned off.
        properties.setProperty("jco.client.wshost", HOST);
        properties.setProperty("jco.client.wsport", Integer.toString(port));
        properties.setProperty("jco.client.use_tls", "0");
        properties.setProperty("jco.client.client", "000");
        properties.setProperty("jco.client.user", "BACKEND");
        properties.setProperty("jco.client.passwd", "secret");
        properties.setProperty("jco.client.lang", "EN");
        return properties;
    }

    /**
     * ZADDR (flat: CHAR, NUM, INT, BCD, DATE), ZORDER (ZADDR as structure and as table), ZADDR_TAB
     * (table type of ZADDR), ZCHAR10_TAB (table type of CHAR10); Z_EMPTY without parameters,
     * Z_FULL with parameters of every direction and an exception, Z_ORDER importing ZORDER.
     */
    static JCoCustomRepository createRepository()
    {
        JCoRecordMetaData addr = JCo.createRecordMetaData("ZADDR");
        // The offsets of ZADDR follow from the lengths: NAME 0 to 20, ZIP 20 to 25, COUNT at 28,
        // AMOUNT 32 to 39, DAY 39 to 47; in the unicode layout 0 to 40, 40 to 50, 52, 56 to 63, 64
        // to 80.
        addr.add("NAME", JCoMetaData.TYPE_CHAR, 20, 0, 40, 0, 0, "name", null, null);
        addr.add("ZIP", JCoMetaData.TYPE_NUM, 5, 20, 10, 40, 0, "zip code", null, null);
        addr.add("COUNT", JCoMetaData.TYPE_INT, 4, 28, 4, 52, 0, "count", null, null);
        addr.add("AMOUNT", JCoMetaData.TYPE_BCD, 7, 32, 7, 56, 2, "amount", null, null);
        addr.add("DAY", JCoMetaData.TYPE_DATE, 8, 39, 16, 64, 0, "day", null, null);
        // 47 and 80 are the ends of DAY in the two layouts, 39 + 8 and 64 + 16.
        addr.setRecordLength(47, 80);
        addr.lock();
        JCoRecordMetaData order = JCo.createRecordMetaData("ZORDER");
        order.add("ID", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0, 0, "order", null, null);
        // ADDR embeds the whole ZADDR record, so its lengths are ZADDR's record lengths 47 and 80,
        // starting after the 10-byte ID (20 bytes in the unicode layout).
        order.add("ADDR", JCoMetaData.TYPE_STRUCTURE, 47, 10, 80, 20, 0, "address", addr, null);
        // ADDR ends at 57 and at 100; ITEMS starts at 64 and at 104, both multiples of 8, so the
        // record lengths are 64 + 8 = 72 and 104 + 8 = 112.
        order.add("ITEMS", JCoMetaData.TYPE_TABLE, 8, 64, 8, 104, 0, "items", addr, null);
        order.setRecordLength(72, 112);
        order.lock();
        JCoRecordMetaData addrTab = JCo.createRecordMetaData("ZADDR_TAB");
        // ZADDR_TAB copies each ZADDR field with the same lengths, offsets, decimals and
        // description, but passes null in the place where the vector field below passes its type
        // name.
        for (int i = 0; i < addr.getFieldCount(); i++)
            addrTab.add(addr.getName(i), addr.getType(i), addr.getByteLength(i), addr.getByteOffset(i),
                    addr.getUnicodeByteLength(i), addr.getUnicodeByteOffset(i), addr.getDecimals(i),
                    addr.getDescription(i), null, null);
        addrTab.setRecordLength(47, 80);
        addrTab.setLineType("ZADDR");
        addrTab.lock();
        JCoRecordMetaData vector = JCo.createRecordMetaData("ZCHAR10_TAB");
        // A single field with an empty name and the type name CHAR10, so the table's line is an
        // elementary CHAR10 rather than a structure.
        vector.add("", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0, 0, "ten chars", "CHAR10", null);
        vector.setRecordLength(10, 20);
        vector.setLineType("CHAR10");
        vector.lock();

        // One parameter list per direction for Z_FULL; each is locked before it goes into a
        // template.
        JCoListMetaData imports = JCo.createListMetaData("INPUT");
        imports.add("TEXT", JCoMetaData.TYPE_CHAR, 10, 20, 0, "ABC", "text", 3, null, null);
        imports.add("COUNT", JCoMetaData.TYPE_INT, 4, 4, 0, null, "count", 2, null, null);
        // The structure parameter's lengths 47 and 80 are ZADDR's record lengths.
        imports.add("ADDR", JCoMetaData.TYPE_STRUCTURE, 47, 80, 0, null, "address", 2, addr, null);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("OUTPUT");
        exports.add("RESULT", JCoMetaData.TYPE_STRING, 8, 8, 0, null, "result", 5, null, null);
        exports.add("AMOUNT", JCoMetaData.TYPE_BCD, 7, 7, 2, null, "amount", 5, null, null);
        exports.lock();
        JCoListMetaData changing = JCo.createListMetaData("CHANGING");
        changing.add("CNT", JCoMetaData.TYPE_INT, 4, 4, 0, null, "counter", 8, null, null);
        changing.lock();
        JCoListMetaData tables = JCo.createListMetaData("TABLES");
        // The table parameter's row lengths are again ZADDR's 47 and 80.
        tables.add("ROWS", JCoMetaData.TYPE_TABLE, 47, 80, 0, null, "rows", 1, addr, null);
        tables.lock();

        JCoCustomRepository repository = JCo.createCustomRepository("BACKEND");
        for (JCoRecordMetaData record : new JCoRecordMetaData[] { addr, order, addrTab, vector })
            repository.addRecordMetaDataToCache(record);
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_EMPTY", null, null, null, null, null));
        // Z_FULL gets all four lists and the one ABAP exception FAILED, while Z_EMPTY above gets
        // null for every list and for the exceptions.
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_FULL", imports, exports, changing, tables,
                new AbapException[] { new AbapException("FAILED", "it failed") }));
        JCoListMetaData orderImports = JCo.createListMetaData("IMPORT");
        // ORDER's lengths 72 and 112 are the record lengths set for ZORDER.
        orderImports.add("ORDER", JCoMetaData.TYPE_STRUCTURE, 72, 112, 0, null, "order", 2, order, null);
        orderImports.lock();
        repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_ORDER", orderImports, null, null, null, null));
        return repository;
    }

    /** A repository of the backend's system ID with its own cache, asking in the given mode (0 DDIC, 1 turbo). */
    AbapRepository repository(String mode) throws Exception
    {
        // Reads the global value before changing it so restoreMode can put it back; the mode is
        // set before the AbapRepository is built because queriesRebuildTheFile finds the helper
        // already matching the mode right after construction.
        roundtripOptimization = JCoRuntimeFactory.getRuntime().getPropertyValue("jco.use_repository_roundtrip_optimization");
        JCo.setProperty("jco.use_repository_roundtrip_optimization", mode);
        return new AbapRepository("BKD", (InternalDestination) JCoDestinationManager.getDestination("BACKEND"));
    }

    /**
     * The repository file form of a template or record (a field without type name is null in the
     * file and, in turbo mode, empty in the rebuilt one; the file form holds neither).
     */
    static String fileForm(Object metaData) throws Exception
    {
        // A fresh custom repository per call holds only this entry, so the saved text describes
        // nothing else.
        JCoCustomRepository repository = JCo.createCustomRepository("FORM");
        if (metaData instanceof JCoFunctionTemplate)
            repository.addFunctionTemplateToCache((JCoFunctionTemplate) metaData);
        else
            repository.addRecordMetaDataToCache((JCoRecordMetaData) metaData);
        StringWriter writer = new StringWriter();
        repository.save(writer);
        return writer.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = { "0", "1" })
    void queriesRebuildTheFile(String mode) throws Exception
    {
        AbapRepository repository = repository(mode);
        // Mode "1" must give a TurboDDICHelper and mode "0" must not.
        assertEquals(mode.equals("1"), repository.ddicHelper instanceof AbapRepository.TurboDDICHelper);
        for (String name : FUNCTIONS)
            assertEquals(fileForm(file.getFunctionTemplate(name)), fileForm(repository.getFunctionTemplate(name)), name);
        for (String name : RECORDS)
            assertEquals(fileForm(file.getRecordMetaData(name)), fileForm(repository.getRecordMetaData(name)), name);
    }

    /** The default (DDIC) path: a second function embedding a structure already read gets a usable parameter list. */
    @Test
    void functionsSharingAStructure() throws Exception
    {
        AbapRepository repository = repository("0");
        JCoDestination destination = JCoDestinationManager.getDestination("BACKEND");
        // Running Z_FULL first makes the repository read ZADDR through its ADDR parameter before
        // Z_ORDER, whose ORDER structure embeds ZADDR again.
        repository.getFunction("Z_FULL").execute(destination);
        JCoFunction order = repository.getFunction("Z_ORDER");
        order.execute(destination);
        // Reaching ORDER.ADDR shows that Z_ORDER's parameter list was built with the ZADDR already
        // read.
        assertEquals("ZADDR", order.getImportParameterList().getStructure("ORDER").getStructure("ADDR").getMetaData().getName());
    }

    @ParameterizedTest
    @ValueSource(strings = { "0", "1" })
    void unknownNamesAreNotFound(String mode) throws Exception
    {
        AbapRepository repository = repository(mode);
        // Unknown names give null rather than an exception, in either mode.
        assertNull(repository.getFunctionTemplate("Z_NONE"));
        assertNull(repository.getRecordMetaData("ZNONE"));
    }

    @Test
    void batchQueryKeepsEachFunctionsParameters() throws Exception
    {
        AbapRepository repository = repository("1");
        // the names are sent sorted: the function without parameters comes first
        JCoRepositoryQueryResult result = JCo.queryMetaDataSet(repository, Arrays.asList("Z_EMPTY", "Z_NONE", "Z_FULL"),
                Arrays.asList("ZNONE", "ZORDER", "ZCHAR10_TAB"), null);
        // One unknown function and one unknown type make the whole query unsuccessful, while the
        // checks below show the known names were still cached.
        assertFalse(result.isQuerySuccessful());
        assertEquals(List.of("Z_NONE"), result.getFailedFunctionQueries());
        assertEquals(List.of("ZNONE"), result.getFailedTypesQueries());
        assertEquals("function not found", result.getFunctionQueryError("Z_NONE"));
        assertEquals("type not found", result.getTypeQueryError("ZNONE"));
        // The templates are read from the cache only, so they must have been stored by the batch
        // query; Z_FULL must keep its own lists even though Z_EMPTY comes before it.
        for (String name : FUNCTIONS)
            assertEquals(fileForm(file.getFunctionTemplate(name)), fileForm(repository.getFunctionTemplateFromCache(name)), name);
        for (String name : new String[] { "ZORDER", "ZCHAR10_TAB" })
            assertEquals(fileForm(file.getRecordMetaData(name)), fileForm(repository.getRecordMetaDataFromCache(name)), name);
    }

    @Test
    void timestampsRemoveWhatChangedSinceItWasCached() throws Exception
    {
        // the stand-in's file was written just now: newer than the 26 hours the cache trusts
        AbapRepository repository = repository("1");
        assertNotNull(repository.getFunctionTemplate("Z_FULL"));
        assertNotNull(repository.getRecordMetaData("ZADDR_TAB"));
        // At least two entries, Z_FULL and ZADDR_TAB; the lower bound leaves room for other
        // entries cached while reading them.
        assertTrue(repository.removeOutdatedMetaDataFromCache() >= 2);
        assertNull(repository.getFunctionTemplateFromCache("Z_FULL"));
        assertNull(repository.getRecordMetaDataFromCache("ZADDR_TAB"));

        // a file changed three days ago keeps what was cached
        Path old = dir.resolve("old.json");
        Files.copy(repositoryFile, old);
        // 3 * 86400000 ms is 259,200,000 ms, or 72 hours, well past the 26 hours the cache trusts.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 3 * 86400000L));
        BackendStandIn oldBackend = BackendStandIn.start(old.toString(), freePort());
        try {
            destinations.put("OLD_BACKEND", destinationProperties(oldBackend.getPort()));
            // The mode is still "1" here, set by repository("1") above and put back only after
            // this test ends.
            AbapRepository cached = new AbapRepository("OLD", (InternalDestination) JCoDestinationManager.getDestination("OLD_BACKEND"));
            assertNotNull(cached.getFunctionTemplate("Z_FULL"));
            assertNotNull(cached.getRecordMetaData("ZADDR_TAB"));
            // Nothing is removed, since the file's time lies before the trusted 26 hours.
            assertEquals(0, cached.removeOutdatedMetaDataFromCache());
            assertNotNull(cached.getFunctionTemplateFromCache("Z_FULL"));
            assertNotNull(cached.getRecordMetaDataFromCache("ZADDR_TAB"));
        } finally {
            // Stopped in finally so a failed assertion does not leave this server running on its
            // port.
            oldBackend.stop();
        }
    }

    /** The server refuses a function the backend does not know and closes that connection, without listening on it again. */
    @Test
    void unknownFunctionIsRefusedOnce() throws Exception
    {
        // The template is built locally and is not in the server's file, so the server cannot find
        // the function.
        JCoFunction unknown = JCo.createFunctionTemplate("Z_UNKNOWN", null, null, null, null, null).getFunction();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // the stand-in prints what its server reports
        System.setErr(new PrintStream(err, true));
        try {
            JCoException refused = assertThrows(JCoException.class, () -> unknown.execute(JCoDestinationManager.getDestination("BACKEND")));
            assertTrue(refused.getMessage().contains("'Z_UNKNOWN' could not be found"), refused.toString());
            // Gives the server a second to print its report of the refusal, and anything after it,
            // before System.err is put back.
            Thread.sleep(1000);
        } finally {
            System.setErr(systemErr);
        }
        // The refusal must be reported, and the absence of JCO_ERROR_NULL_HANDLE is how the test
        // sees that the closed connection was not listened on again.
        assertTrue(err.toString().contains("JCO_ERROR_FUNCTION_NOT_FOUND"), err.toString());
        assertFalse(err.toString().contains("JCO_ERROR_NULL_HANDLE"), err.toString());
    }

    /** Without the repository pool, a query that gets no connection leaves the repository free for the next one. */
    @Test
    void failedConnectionFreesTheUnpooledRepository() throws Exception
    {
        int port = freePort();
        BackendStandIn third = BackendStandIn.start(repositoryFile.toString(), port);
        destinations.put("THIRD", destinationProperties(port));
        JCoCustomRepository repository = JCo.createCustomRepository("THIRD");
        // With the pool disabled, the repository uses the destination set on it directly.
        repository.setQueryMode(JCoCustomRepository.QueryMode.DISABLE_REPOSITORY_POOL);
        repository.setDestination(JCoDestinationManager.getDestination("THIRD"));
        // Stopped after setDestination, so the connection the repository keeps leads to a server
        // that is gone.
        third.stop();
        // the connection kept from setDestination fails, then opening a new one fails
        for (int i = 0; i < 2; i++)
            assertThrows(JCoException.class, () -> repository.getFunctionTemplate("Z_FULL"));
        // Restarted on the same port, so THIRD reaches it again; success shows the two failed
        // queries did not leave the repository busy.
        third = BackendStandIn.start(repositoryFile.toString(), port);
        try {
            assertNotNull(repository.getFunctionTemplate("Z_FULL"));
        } finally {
            third.stop();
        }
    }

    @Test
    void stopEndsWhileAClientConnectionIsIdle() throws Exception
    {
        BackendStandIn second = BackendStandIn.start(repositoryFile.toString(), freePort());
        destinations.put("SECOND", destinationProperties(second.getPort()));
        JCoDestination destination = JCoDestinationManager.getDestination("SECOND");
        // The ping opens a connection that then stays idle while stop runs.
        destination.ping();
        // Fails, and interrupts stop, if it has not returned within 20 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(20), second::stop);
        // After stop the destination can no longer reach the server.
        assertThrows(JCoException.class, destination::ping);
    }
}
