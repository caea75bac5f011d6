/*
 * Writes the repository text to files.json, writes a server property file and a destination
 * property file that share one port, points jco.destinations.dir at the folder, and sets both
 * system properties before any lookup. It then gets the server by the base name of its file,
 * starts it with the loop handlers, looks up the destination the same way and checks one loop
 * call. Last, it checks that a name with no file fails. store writes each Properties set as a
 * standard properties file.
 */
package com.sap.conn.jco.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;

/**
 * The default providers of the standalone runtime: a server and a destination from
 * &lt;name&gt;.jcoServer and &lt;name&gt;.jcoDestination files in jco.destinations.dir, the server
 * lookup being the program's first call. The runtime reads the folder when it starts, so this
 * class needs a JVM of its own.
 */
class FileDestinationsTest
{
    /** Z_LOOP of the test repository, as a repository file holds it. */
    private static final String REPOSITORY = "{\"name\":\"FILES\",\"format\":\"1.0\",\"unicodeEnabled\":true,\n"
            + "\"structures\":[{\"name\":\"ZLOOP_ROW\",\"nestingType\":0,\"nucLength\":14,\"ucLength\":24,\"fields\":["
            + "{\"name\":\"NAME\",\"abapType\":\"C\",\"nucLength\":10,\"ucLength\":20,\"nucOffset\":0,\"ucOffset\":0},"
            + "{\"name\":\"VALUE\",\"abapType\":\"I\",\"nucLength\":4,\"ucLength\":4,\"nucOffset\":10,\"ucOffset\":20}]}],\n"
            + "\"tables\":[],\"classes\":[],\n"
            + "\"functions\":[{\"name\":\"Z_LOOP\",\"parameters\":["
            + "{\"name\":\"TEXT\",\"abapType\":\"C\",\"nucLength\":10,\"ucLength\":20,\"direction\":\"IMPORTING\"},"
            + "{\"name\":\"COUNT\",\"abapType\":\"I\",\"nucLength\":4,\"ucLength\":4,\"direction\":\"IMPORTING\"},"
            + "{\"name\":\"ECHO\",\"abapType\":\"C\",\"nucLength\":10,\"ucLength\":20,\"direction\":\"EXPORTING\"},"
            + "{\"name\":\"TWICE\",\"abapType\":\"I\",\"nucLength\":4,\"ucLength\":4,\"direction\":\"EXPORTING\"},"
            + "{\"name\":\"ROWS\",\"abapType\":\"h\",\"ddicName\":\"ZLOOP_ROW\",\"nucLength\":14,\"ucLength\":24,\"direction\":\"TABLES\"}]}]\n"
            + "}";

    @Test
    void serverAndDestinationFromFiles(@TempDir Path folder) throws Exception
    {
        // System properties set here stay for the rest of the JVM, so they must be in place before
        // the first lookup.
        System.setProperty("jco.destinations.dir", folder.toString());
        System.setProperty("jco.allow_non_abap_partner", "1");
        Path repository = folder.resolve("files.json");
        Files.write(repository, REPOSITORY.getBytes(StandardCharsets.UTF_8));

        Properties server = new Properties();
        // A free port is picked at run time and written into both files, so the client finds the
        // server.
        server.setProperty("jco.server.wsport", Integer.toString(RfcLoopback.freePort()));
        server.setProperty("jco.server.connection_count", "1");
        // The server and the destination both take their function metadata from the same
        // repository file.
        server.setProperty("jco.server.repository_file", repository.toString());
        // The file's base name is the lookup name: FILE_SRV.jcoServer is found by
        // getServer("FILE_SRV").
        store(server, folder.resolve("FILE_SRV.jcoServer"));
        Properties destination = new Properties();
        destination.setProperty("jco.client.wshost", RfcLoopback.HOST);
        destination.setProperty("jco.client.wsport", server.getProperty("jco.server.wsport"));
        destination.setProperty("jco.client.use_tls", "0");
        destination.setProperty("jco.client.client", "000");
        destination.setProperty("jco.client.user", "FILEUSER");
        destination.setProperty("jco.client.passwd", "secret");
        destination.setProperty("jco.client.lang", "EN");
        destination.setProperty("jco.destination.repository.preload_file", repository.toString());
        store(destination, folder.resolve("FILE_DEST.jcoDestination"));

        JCoServer fileServer = JCoServerFactory.getServer("FILE_SRV");
        try {
            // The handler factory is set before start, so the server can answer the first call.
            fileServer.setCallHandlerFactory(RfcLoopback.loopFactory());
            fileServer.start();
            JCoDestination fileDestination = JCoDestinationManager.getDestination("FILE_DEST");
            assertEquals("FILEUSER", fileDestination.getUser());
            // A count of 4 comes back doubled as 8.
            assertEquals(8, RfcLoopback.callLoop(fileDestination, "file", 4).getExportParameterList().getInt("TWICE"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            fileServer.stop();
        }
        // The folder holds no FILE_NONE file, so the lookup fails with the resource group.
        JCoException unknown = assertThrows(JCoException.class, () -> JCoDestinationManager.getDestination("FILE_NONE"));
        assertEquals(JCoException.JCO_ERROR_RESOURCE, unknown.getGroup());
    }

    private static void store(Properties properties, Path file) throws Exception
    {
        // Try-with-resources closes the stream before the runtime reads the file; store writes no
        // header comment.
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
