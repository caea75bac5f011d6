package com.sap.ecm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.ecm.api.internal.SessionLookup;

import standin.ecm.DocumentServiceStandIn;

class AbstractCmisProxyServletTest {

    /** The web application's own proxy: it names its repository. */
    public static class DocsProxyServlet extends AbstractCmisProxyServlet {
        private static final long serialVersionUID = 1L;

        /**
         * Must equal the unique name given to createRepository in start, and getRepositoryKey must
         * match its key, or the proxy would name a repository that was never created.
         */
        @Override
        protected String getRepositoryUniqueName() {
            return "proxy-docs";
        }

        @Override
        protected String getRepositoryKey() {
            return "proxy-key";
        }
    }

    static DocumentServiceStandIn service;
    static Tomcat tomcat;
    static String base;
    static String repositoryId;

    @BeforeAll
    static void start() throws Exception {
        service = new DocumentServiceStandIn(0);
        service.start();
        // Set before the repository is created on the next line, so that creation reaches the
        // service just started.
        System.setProperty(SessionLookup.SERVICE_URL_PROPERTY, service.getServiceUrl());
        repositoryId = EcmFactory.createRepository(EcmFactoryTest.options("proxy-docs", "proxy-key"));

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the connector bind any free port; the actual port is read back after start
        // when base is built.
        tomcat.setPort(0);
        // getConnector creates the default HTTP connector; without this call the embedded server
        // would have nothing to listen on.
        tomcat.getConnector();
        // A null docBase gives a context with no web files, holding only the servlet added here.
        Context ctx = tomcat.addContext("/app", null);
        Tomcat.addServlet(ctx, "proxy", new DocsProxyServlet());
        // Everything below /app/cmis goes to the proxy, so base + "/json" reaches it with path
        // info "/json".
        ctx.addServletMappingDecoded("/cmis/*", "proxy");
        tomcat.addUser("alice", "secret");
        tomcat.addRole("alice", "user");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        ctx.setLoginConfig(login);
        // The valve applies the BASIC LoginConfig, and the constraint below requires role "user"
        // on every path, so only requests carrying alice's credentials get through.
        ctx.getPipeline().addValve(new BasicAuthenticator());
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("user");
        SecurityCollection all = new SecurityCollection();
        all.addPattern("/*");
        constraint.addCollection(all);
        ctx.addConstraint(constraint);
        ctx.addSecurityRole("user");
        tomcat.start();
        // Read after start, when the port-0 connector has its real port.
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app/cmis";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        service.stop();
    }

    static HttpURLConnection request(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        // Credentials are sent up front on every call and match the user and password added in
        // start.
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            conn.setDoOutput(true);
            // Form encoding is how the CMIS browser binding takes POST actions such as
            // cmisaction=createDocument.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    static String body(HttpURLConnection conn) throws Exception {
        // getErrorStream is non-null only for an error status, so 4xx and 5xx answers are read
        // too, without getInputStream throwing.
        InputStream in = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void getIsForwardedWithTheRepositoryHeaders() throws Exception {
        HttpURLConnection conn = request("GET", "/json", null);
        assertEquals(200, conn.getResponseCode());
        String answer = body(conn);
        // the stand-in lists a repository only to a request that names it with its key
        assertTrue(answer.contains(repositoryId) && answer.contains("proxy-docs"), answer);
    }

    @Test
    void postedDocumentKeepsTheRepositoryFromPlainDelete() throws Exception {
        // Posts to the repository's root folder; each propertyId[n] pairs with the
        // propertyValue[n] of the same index.
        HttpURLConnection conn = request("POST", "/json/" + repositoryId + "/root",
                "cmisaction=createDocument&propertyId[0]=cmis:objectTypeId&propertyValue[0]=cmis:document&propertyId[1]=cmis:name&propertyValue[1]=a.txt");
        assertEquals(201, conn.getResponseCode());
        assertTrue(body(conn).contains("a.txt"));
        // A delete without force must refuse the repository while the document created above is
        // still in it.
        assertThrows(RepositoryNotEmptyException.class, () -> EcmFactory.deleteRepository("proxy-docs", "proxy-key"));
    }

    @Test
    void pathsOutsideTheBindingsAreRefused() throws Exception {
        // Both requests carry valid credentials, so these codes come from the proxy and not from
        // the security constraint.
        assertEquals(404, request("GET", "/other", null).getResponseCode());
        assertEquals(400, request("OPTIONS", "/json", null).getResponseCode());
    }
}
