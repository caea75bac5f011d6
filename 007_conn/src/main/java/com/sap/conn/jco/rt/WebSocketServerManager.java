package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A manager for the WebSocket servers (type "W").
 */
final class WebSocketServerManager extends AbstractServerManager
{
    /**
     * Static, so it is shared by all manager instances, like the table of the CPIC manager.
     */
    private static final Hashtable<String, ServerInternal> runningServers = new Hashtable<String, ServerInternal>();

    /**
     * Creates the WebSocket servers. A server whose configuration names a PKCS12 key store in
     * jco.server.tls_p12_file accepts TLS connections only, with the key of that store.
     */
    private static final class WebSocketServerFactory implements ServerFactory
    {
        public WebSocketServer createServer(Properties serverProperties, IServerManager serverManager) throws JCoException
        {
            WebSocketServer server = new WebSocketServer(serverProperties, serverManager);
            String p12File = serverProperties.getProperty("jco.server.tls_p12_file");
            if (p12File != null && p12File.trim().length() > 0)
            {
                server.setSSLServerContext(createSSLContext(p12File.trim(), serverProperties.getProperty("jco.server.tls_p12_passwd")));
            }
            return server;
        }

        private static SSLContext createSSLContext(String p12File, String password) throws JCoException
        {
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            try (InputStream in = new FileInputStream(p12File))
            {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, pwd);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, pwd);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                return context;
            }
            catch (IOException | GeneralSecurityException ex)
            {
                throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Cannot use the key store " + p12File
                        + " of property jco.server.tls_p12_file: " + ex.getMessage(), ex);
            }
        }
    }

    WebSocketServerManager()
    {
        super(new WebSocketServerFactory());
    }

    protected Hashtable<String, ServerInternal> getRunningServers()
    {
        return runningServers;
    }

    /**
     * Only type "W" is accepted.
     */
    protected boolean isWrongType(String type)
    {
        return !"W".equals(type);
    }
}
