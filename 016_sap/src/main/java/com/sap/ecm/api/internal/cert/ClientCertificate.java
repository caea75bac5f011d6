package com.sap.ecm.api.internal.cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.sap.ecm.api.internal.ServiceException;

/**
 * The client certificate with which HTTPS requests to the document service authenticate. It is read from the
 * PKCS12 key store named by the system property <code>ecm.client.keystore</code> (password in
 * <code>ecm.client.keystore.password</code>); without that property no client certificate is used.
 */
public class ClientCertificate {

    public static final String KEYSTORE_PROPERTY = "ecm.client.keystore";

    public static final String KEYSTORE_PASSWORD_PROPERTY = "ecm.client.keystore.password";

    /**
     * @return a socket factory presenting the client certificate, or <code>null</code> if none is configured
     */
    public SSLSocketFactory getSSLSocketFactory() {
        String file = System.getProperty(KEYSTORE_PROPERTY);
        if (file == null || file.length() == 0) {
            return null;
        }
        char[] password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "").toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (IOException | GeneralSecurityException e) {
            throw new ServiceException("Cannot use the client certificate in " + file + ": " + e);
        }
    }
}
