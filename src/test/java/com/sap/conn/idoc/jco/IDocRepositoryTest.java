/*
 * Checks that IDoc segment metadata is built from record metadata fetched over RFC, and that the
 * IDoc repository caches it. Before all tests, a repository file is written, a BackendStandIn
 * serving it is started on a free port, and the destination IDOCBACKEND pointing at that port is
 * registered through a static provider. After all tests, these steps are undone in reverse order.
 * Both tests look up that destination and so rely on this setup having run.
 */
package com.sap.conn.idoc.jco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.NonAbapPartners;

import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendStandIn;

/**
 * The IDoc metadata of a destination, read over RFC from the backend
 * stand-in, whose repository file holds the IDoc type ZORDERS05 as a structure.
 */
class IDocRepositoryTest
{
    /**
     * Can be changed with -Dtest.host; the destination reaches the backend at this host on the
     * port chosen in startBackend.
     */
    static final String HOST = System.getProperty("test.host", "127.0.0.1");

    /**
     * Filled in startBackend before the provider is registered, so the first lookup of IDOCBACKEND
     * already finds its properties.
     */
    static final Map<String, Properties> destinations = new HashMap<>();

    static final DestinationDataProvider destinationProvider = new DestinationDataProvider() {
        // Returns null for every name other than IDOCBACKEND, since that is the only key put into
        // the map.
        public Properties getDestinationProperties(String name) { return destinations.get(name); }
        // Reports that no change events are sent, so the listener handed to the next method is
        // ignored.
        public boolean supportsEvents() { return false; }
        public void setDestinationDataEventListener(DestinationDataEventListener l) { }
    };

    static Path repositoryFile;
    static BackendStandIn backend;

    @BeforeAll
    static void startBackend() throws Exception
    {
        NonAbapPartners.allow();
        repositoryFile = writeRepositoryFile();
        int port;
        // Port 0 makes the system pick a free port; the socket is closed at the end of the block
        // so that the backend can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        backend = BackendStandIn.start(repositoryFile.toString(), port);
        Properties p = new Properties();
        p.setProperty("jco.client.wshost", HOST);
        p.setProperty("jco.client.wsport", Integer.toString(port));
        p.setProperty("jco.client.use_tls", "0");
        p.setProperty("jco.client.client", "000");
        p.setProperty("jco.client.user", "IDOCUSER");
        p.setProperty("jco.client.passwd", "secret");
        p.setProperty("jco.client.lang", "EN");
        destinations.put("IDOCBACKEND", p);
        // Registered last, once the properties are in the map and the backend is running.
        Environment.registerDestinationDataProvider(destinationProvider);
    }

    @AfterAll
    static void stopBackend() throws Exception
    {
        // The null check on backend covers a startBackend that stopped before the backend was
        // started.
        Environment.unregisterDestinationDataProvider(destinationProvider);
        if (backend != null)
            backend.stop();
        Files.deleteIfExists(repositoryFile);
    }

    /**
     * ZORDERS05: E1HEAD (structure E2HEAD: ORDERNO CHAR 10, ORDERDATE DATE, table E1ITEM of E2ITEM:
     * MATNR CHAR 18, QTY NUMC 5) and the table E1NOTE (E2NOTE: TEXT CHAR 40); ZFLAT, a table type.
     */
    static Path writeRepositoryFile() throws Exception
    {
        // Each add takes the non-Unicode length and offset, then the Unicode ones. Character
        // fields double in the Unicode layout: MATNR takes 18 or 36 bytes at 0, and QTY follows at
        // 18 or 36.
        JCoRecordMetaData item = JCo.createRecordMetaData("E2ITEM");
        item.add("MATNR", JCoMetaData.TYPE_CHAR, 18, 0, 36, 0);
        item.add("QTY", JCoMetaData.TYPE_NUM, 5, 18, 10, 36);
        // The line lengths are the field sums: 18 + 5 = 23 and 36 + 10 = 46.
        item.setRecordLength(23, 46);
        // Each record is locked once complete, before it is nested in another record or cached.
        item.lock();
        JCoRecordMetaData head = JCo.createRecordMetaData("E2HEAD");
        head.add("ORDERNO", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
        head.add("ORDERDATE", JCoMetaData.TYPE_DATE, 8, 10, 16, 20);
        // The table field takes 8 bytes in both layouts. In non-Unicode it starts at 18, giving 10
        // + 8 + 8 = 26. In Unicode it starts at 40 rather than at 36 where ORDERDATE ends, so the
        // line is 40 + 8 = 48.
        head.add("E1ITEM", JCoMetaData.TYPE_TABLE, 8, 18, 8, 40, 0, "items", item, null);
        head.setRecordLength(26, 48);
        head.lock();
        JCoRecordMetaData note = JCo.createRecordMetaData("E2NOTE");
        note.add("TEXT", JCoMetaData.TYPE_CHAR, 40, 0, 80, 0);
        note.setRecordLength(40, 80);
        note.lock();
        JCoRecordMetaData orders = JCo.createRecordMetaData("ZORDERS05");
        // E1HEAD takes the full E2HEAD lengths of 26 and 48, so E1NOTE starts at those offsets and
        // ZORDERS05 is 26 + 8 = 34 and 48 + 8 = 56 bytes long.
        orders.add("E1HEAD", JCoMetaData.TYPE_STRUCTURE, 26, 0, 48, 0, 0, "order header", head, null);
        orders.add("E1NOTE", JCoMetaData.TYPE_TABLE, 8, 26, 8, 48, 0, "notes", note, null);
        orders.setRecordLength(34, 56);
        orders.lock();
        // All four records, nested ones included, are cached under their own names; save writes
        // them in the form load reads, and the backend is started on this file.
        JCoCustomRepository repository = JCo.createCustomRepository("IDOCBACKEND");
        for (JCoRecordMetaData record : new JCoRecordMetaData[] { item, head, note, orders })
            repository.addRecordMetaDataToCache(record);
        // The file is deleted again in stopBackend.
        Path file = Files.createTempFile("idocbackend", ".json");
        try (Writer w = new FileWriter(file.toFile()))
        {
            repository.save(w);
        }
        return file;
    }

    @Test
    void metadataIsReadFromTheBackendAndCached() throws Exception
    {
        JCoDestination destination = JCoDestinationManager.getDestination("IDOCBACKEND");
        IDocRepository repository = JCoIDoc.getIDocRepository(destination);
        // The IDoc repository is kept per destination, so a second lookup returns the same
        // instance.
        assertSame(repository, JCoIDoc.getIDocRepository(destination));

        IDocSegmentMetaData root = repository.getRootSegmentMetaData("ZORDERS05", "", "", "");
        assertNotNull(root);
        // The two fields of ZORDERS05, E1HEAD and E1NOTE, become the two child segments.
        assertEquals(2, root.getNumChildren());
        IDocSegmentMetaData head = root.getChild("E1HEAD");
        assertEquals("E2HEAD", head.getDefinition());
        // The structure field yields a segment occurring exactly once, while the table field
        // E1ITEM may occur zero times.
        assertEquals(1, head.getMinOccurrence());
        assertEquals(1, head.getMaxOccurrence());
        IDocSegmentMetaData item = head.getChild("E1ITEM");
        assertEquals(0, item.getMinOccurrence());
        // E1ITEM lies below E1HEAD, which lies below the root, hence level 2.
        assertEquals(2, item.getHierarchyLevel());
        IDocRecordMetaData fields = item.getRecordMetaData();
        assertEquals(2, fields.getNumFields());
        assertEquals("QTY", fields.getName(1));
        // Segment fields keep the non-Unicode layout of E2ITEM: QTY has 5 bytes at offset 18.
        assertEquals(5, fields.getByteLength(1));
        assertEquals(18, fields.getByteOffset(1));
        // Repeated lookups, by root or by segment name, return the cached objects rather than new
        // ones.
        assertSame(root, repository.getRootSegmentMetaData("ZORDERS05", "", "", ""));
        assertSame(item, repository.getSegmentMetaData("ZORDERS05", "", "", "", "E1ITEM"));

        IDocDocument document = JCoIDoc.getIDocFactory().createIDocDocument(repository, "ZORDERS05");
        IDocSegment headSegment = document.getRootSegment().addChild("E1HEAD");
        // A dashed date is accepted and read back in the eight-digit form of the DATE field.
        headSegment.setValue("ORDERDATE", "2024-03-15");
        assertEquals("20240315", headSegment.getString("ORDERDATE"));
        headSegment.addChild("E1ITEM").setValue("QTY", 7);
        // checkSyntax on the root covers E1HEAD and its E1ITEM; the test fails if it throws.
        document.getRootSegment().checkSyntax();
    }

    @Test
    void unknownIDocTypeHasNoMetadata() throws Exception
    {
        IDocRepository repository = JCoIDoc.getIDocRepository(JCoDestinationManager.getDestination("IDOCBACKEND"));
        // An IDoc type the backend does not know yields null from the repository but an exception
        // when a document is created for it.
        assertNull(repository.getRootSegmentMetaData("ZUNKNOWN", "", "", ""));
        assertThrows(IDocMetaDataUnavailableException.class,
                () -> JCoIDoc.getIDocFactory().createIDocDocument(repository, "ZUNKNOWN"));
        // A known type combined with the unknown extension ZNOEXT also yields null.
        assertNull(repository.getRootSegmentMetaData("ZORDERS05", "ZNOEXT", "", ""));
    }
}
