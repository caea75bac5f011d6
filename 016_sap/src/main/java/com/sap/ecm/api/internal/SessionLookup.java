package com.sap.ecm.api.internal;

import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;

/**
 * Finds the document service that a request goes to, and the user and tenant it is made for.
 * <p>
 * The service URL (the CMIS endpoint, ending in <code>/json</code> for the browser binding) comes from the
 * system property <code>ecm.service.url</code>, or <code>ecm.service.url.&lt;destination&gt;</code> for a
 * named ECM destination.
 */
public class SessionLookup {

    public static final String SERVICE_URL_PROPERTY = "ecm.service.url";

    private static final SessionFactory SESSION_FACTORY = SessionFactoryImpl.newInstance();

    private final String destination;

    private final String tenantId;

    private final String user;

    public SessionLookup() {
        this(null, null, null);
    }

    public SessionLookup(String destination, String tenantId, String user) {
        this.destination = destination;
        this.tenantId = tenantId;
        this.user = user;
    }

    public String getEcmServerUrl() {
        String property = destination == null ? SERVICE_URL_PROPERTY : SERVICE_URL_PROPERTY + "." + destination;
        String url = System.getProperty(property);
        if (url == null || url.trim().length() == 0) {
            throw new ServiceException("No document service URL configured in system property " + property);
        }
        return url.trim();
    }

    public String getUser() {
        return user;
    }

    public String getTenantId() {
        return tenantId;
    }

    public static SessionFactory getOpenCmisSessionFactory() {
        return SESSION_FACTORY;
    }
}
