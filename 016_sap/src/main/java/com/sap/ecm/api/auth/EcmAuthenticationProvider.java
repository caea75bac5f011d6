/*
 * Supplies the HTTP headers and TLS socket factory for OpenCMIS requests to the document service.
 * The headers of each request are the inherited ones plus each listed session parameter that is
 * set. The socket factory presents a client certificate when one is configured.
 */
package com.sap.ecm.api.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.bindings.spi.AbstractAuthenticationProvider;

import com.sap.ecm.api.internal.cert.ClientCertificate;

/**
 * OpenCMIS authentication provider of the document service: the repository, user, principal and tenant
 * session parameters travel as request headers. Headers whose names end in "Enc" carry their value
 * UTF-8 URL-encoded.
 */
public class EcmAuthenticationProvider extends AbstractAuthenticationProvider {

    private static final long serialVersionUID = 1L;

    /**
     * Only these session keys become headers, and each is read from the session under the same
     * name it is sent with.
     */
    private static final String[] HEADER_PARAMETERS = { "X-EcmRepKeyEnc", "X-EcmRepUniqueNameEnc", "X-EcmUserEnc",
            "X-EcmAddPrincipals", "SAP-Tenant-Id" };

    @Override
    public Map<String, List<String>> getHTTPHeaders(String url) {
        Map<String, List<String>> headers = new HashMap<>();
        // The inherited headers are copied first, so a listed parameter with the same name
        // replaces the inherited value.
        Map<String, List<String>> inherited = super.getHTTPHeaders(url);
        if (inherited != null) {
            headers.putAll(inherited);
        }
        for (String name : HEADER_PARAMETERS) {
            Object value = getSession().get(name);
            // A parameter absent from the session is left out rather than sent empty.
            if (value != null) {
                String text = value.toString();
                // A user value "a b" is sent in X-EcmUserEnc as "a+b", because that name ends in
                // Enc. X-EcmAddPrincipals and SAP-Tenant-Id go out exactly as toString returns
                // them.
                headers.put(name, Collections.singletonList(name.endsWith("Enc") ? encodeUTF8(text) : text));
            }
        }
        return headers;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        // A new ClientCertificate is asked on each call, so the key store properties are read
        // again each time; on null the superclass factory is used.
        SSLSocketFactory factory = new ClientCertificate().getSSLSocketFactory();
        return factory != null ? factory : super.getSSLSocketFactory();
    }

    public static String encodeUTF8(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
