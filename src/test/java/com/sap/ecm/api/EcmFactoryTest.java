/*
 * Tests EcmFactory's repository lifecycle against a document service started once for the class
 * and found through the SessionLookup.SERVICE_URL_PROPERTY system property. options builds the
 * RepositoryOptions used here and by AbstractCmisProxyServletTest. The tests cover create, connect
 * and delete, duplicate and not-found cases, a name that needs URL encoding, and the checks made
 * on options and arguments.
 */
package com.sap.ecm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.ecm.api.internal.SessionLookup;

import standin.ecm.DocumentServiceStandIn;

class EcmFactoryTest {

    static DocumentServiceStandIn service;

    @BeforeAll
    static void startService() throws Exception {
        service = new DocumentServiceStandIn(0);
        service.start();
        System.setProperty(SessionLookup.SERVICE_URL_PROPERTY, service.getServiceUrl());
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    /**
     * Package-visible so the proxy test can create its repository the same way; for "factory-docs"
     * the display name becomes "Docs of factory-docs".
     */
    static RepositoryOptions options(String name, String key) {
        RepositoryOptions options = new RepositoryOptions();
        options.setUniqueName(name);
        options.setRepositoryKey(key);
        options.setDisplayName("Docs of " + name);
        return options;
    }

    @Test
    void createConnectAndDeleteRepository() {
        String id = EcmFactory.createRepository(options("factory-docs", "key-1"));
        assertNotNull(id);
        // A second create with the same unique name must fail rather than return another id.
        assertThrows(RepositoryAlreadyExistsException.class, () -> EcmFactory.createRepository(options("factory-docs", "key-1")));

        Session session = EcmFactory.connect("factory-docs", "key-1");
        assertEquals("factory-docs", session.getRepositoryInfo().getName());
        assertEquals(id, session.getRepositoryInfo().getId());

        EcmFactory.deleteRepository("factory-docs", "key-1");
        // After a delete, both a repeated delete and a connect must report not found instead of
        // passing silently.
        assertThrows(CmisObjectNotFoundException.class, () -> EcmFactory.deleteRepository("factory-docs", "key-1"));
        assertThrows(CmisObjectNotFoundException.class, () -> EcmFactory.connect("factory-docs", "key-1"));
    }

    @Test
    void deleteFindsARepositoryWhoseNameNeedsEncoding() {
        // The name holds '+' and a space; in a URL query a raw '+' would read as a space, giving
        // "a b docs", so delete must still find the exact name. Plain and forced delete are each
        // tried on a fresh create.
        EcmFactory.createRepository(options("a+b docs", "k"));
        EcmFactory.deleteRepository("a+b docs", "k");
        EcmFactory.createRepository(options("a+b docs", "k"));
        EcmFactory.forceDeleteRepository("a+b docs", "k");
        assertThrows(CmisObjectNotFoundException.class, () -> EcmFactory.deleteRepository("a+b docs", "k"));
    }

    @Test
    void optionsAreCheckedBeforeAnyRequest() {
        // Null options fail as a CMIS argument error, while a missing unique name fails as a
        // ServiceException.
        assertThrows(CmisInvalidArgumentException.class, () -> EcmFactory.createRepository(null));
        assertThrows(ServiceException.class, () -> EcmFactory.createRepository(options(null, "k")));
        RepositoryOptions privateRepo = options("private-docs", "k");
        privateRepo.setVisibility(RepositoryOptions.Visibility.PRIVATE);
        assertThrows(ServiceException.class, () -> EcmFactory.createRepository(privateRepo));
        // The private repository was never created, so delete finds nothing; with an empty key the
        // same call is refused as an invalid argument.
        assertThrows(CmisObjectNotFoundException.class, () -> EcmFactory.deleteRepository("private-docs", "k"));
        assertThrows(CmisInvalidArgumentException.class, () -> EcmFactory.deleteRepository("private-docs", ""));
    }
}
