/*
 * Resolves destination names to per-tenant cached RfcDestination objects and keeps that cache
 * consistent with a pluggable DestinationDataProvider. A lookup enters through searchDestination,
 * which either returns the cached entry or calls update. update reads fresh properties through
 * getProperties and checkAndCopyProperties, then uses the bit mask from compare to create, replace
 * or adjust a destination. Providers that support events drive update and removeFromCache through
 * the updated and deleted callbacks instead of reloading on every lookup. The remaining methods
 * read connection-manager factories and cached destinations to report destination IDs and
 * monitors.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Serves both as the manager handed to callers and as the listener registered on the provider, so
 * provider events and lookups work on the same destination tables held by each TenantContext.
 */
final class DefaultDestinationManager extends JCoDestinationManager implements DestinationDataEventListener {

    /**
     * Bit flags that compare combines with OR; each is a distinct power of two, so every flag can
     * be tested on its own. A changed pool capacity together with a changed repository destination
     * gives UPDATE_OLD | CHANGE_REP = 12, and a provider returning null gives NOT_FOUND |
     * REMOVE_OLD = 33.
     */
    private final static int REMOVE_OLD = 1;
    private final static int CREATE_NEW = 2;
    private final static int UPDATE_OLD = 4;
    private final static int CHANGE_REP = 8;
    private final static int UPDATE_REP = 16;
    private final static int NOT_FOUND = 32;

    /**
     * A single blank, used as the placeholder password stored for current-user destinations and as
     * the probe value that checkPropertiesImplementation writes and then removes.
     */
    private final static String SPACE = " ";

    /**
     * Keys whose values checkAndCopyProperties treats as secrets: blank values are dropped from
     * the copy, and all other values are replaced by JCoRuntime.createSecureString results.
     */
    private final static HashSet<String> securePropertyKeys = new HashSet<>(4);

    static {
        securePropertyKeys.add("jco.client.passwd");
        securePropertyKeys.add("jco.destination.repository.passwd");
        securePropertyKeys.add("jco.client.proxy_passwd");
        securePropertyKeys.add("jco.client.tls_p12_passwd");
    }

    /**
     * Returned for the reserved name BACK without consulting the provider or any tenant table.
     */
    private DestinationBack backDestination = new DestinationBack();
    /**
     * Remains null if the constructor received null. searchDestination then serves only
     * destinations that are already cached, and trace messages print <null> in its place.
     */
    private DestinationDataProvider provider;

    private JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

    /**
     * Delegates to updateDestinationDataProvider, so a new manager registers itself as listener
     * and rechecks any destinations already cached in any tenant.
     */
    DefaultDestinationManager(DestinationDataProvider destinationProvider) {
        updateDestinationDataProvider(destinationProvider);
    }

    /**
     * Replaces the provider and rechecks every cached destination of every tenant against it; a
     * null argument leaves provider and cache untouched. The listener is registered only when the
     * provider reports event support. If update fails with group 106 (the group it uses when the
     * provider no longer knows the name or could not supply properties), the entry is dropped as
     * deleted. Any other failure is only traced and leaves the entry in place.
     */
    final void updateDestinationDataProvider(DestinationDataProvider destinationProvider) {
        if (destinationProvider != null) {
            this.provider = destinationProvider;
            if (destinationProvider.supportsEvents()) {
                destinationProvider.setDestinationDataEventListener(this);
            }
            Collection<TenantContext> allTenants = runtime.tenantManager.getAllTenants();
            for (TenantContext context : allTenants) {
                Hashtable<String, RfcDestination> destinations = context.getDestinations();
                // The keys are copied first because update and removeFromCache put into and remove
                // from this same Hashtable while the loop runs.
                List<String> cachedDestNames = new ArrayList<>(destinations.keySet());
                for (String cachedDestName : cachedDestNames) {
                    try {
                        update(context, cachedDestName, destinations.get(cachedDestName));
                    }
                    catch (com.sap.conn.jco.JCoException jex) {
                        if (jex.getGroup() == 106) {
                            removeFromCache(context, cachedDestName, true);
                        }
                        else {
                            Trace.fireTraceCritical("[JCoAPI] Exception occurred during update of cached destination:", jex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException {
        // The trace shows the scope argument, prints <empty> for a zero-length scope and omits the
        // scope when it is null.
        if (Trace.isOn(32, true))
            Trace.fireTrace(
                32,
                new StringBuilder(180)
                    .append("[JCoAPI] JCoDestinationManager.getDestination(")
                    .append(destinationName)
                    .append(scopeType == null ? (Object) Character.valueOf(')') : (Object) new StringBuilder(", ").append(scopeType.length() > 0 ? scopeType : "<empty>").append(')').toString())
                    .append(" calls provider ")
                    .append(provider == null ? "<null>" : provider.getClass().getName())
                    .toString());

        // A null name is rejected before any table access; the check for BACK below would
        // otherwise throw a NullPointerException.
        if (destinationName == null) {
            throw new JCoException(106, "Destination name is null when looking up a destination. Please specify a destination name.");
        }

        if (destinationName.equals("BACK")) {
            return backDestination;
        } else {
            return searchDestination(destinationName, scopeType);
        }
    }

    /**
     * Provider callback for a removed destination. The entry is dropped from the table and marked
     * deleted, so the next lookup has to load it from the provider again. Names that are not
     * cached are ignored by removeFromCache.
     */
    @Override
    public void deleted(String destinationName) {
        // Only the tenant context that the tenant manager reports when the event arrives is
        // affected; other tenants keep their entries.
        TenantContext context = runtime.tenantManager.getTenantContext();
        if (Trace.isOn(8, true)) {
            StringBuilder sb = new StringBuilder(128)
                .append("[JCoAPI] JCoDestinationManager got DELETED event for destination ").append(destinationName);

            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)) {
                sb.append(" in tenant ").append(context.getTenant());
            }

            Trace.fireTrace(8, sb.toString());
        }
        removeFromCache(context, destinationName, true);
    }

    /**
     * Takes the destination out of the table first, then releases its connection factories and
     * repository, resets its repository and flags it. wasDeleted selects markDeleted for provider
     * removals and markChanged when a replacement is about to be cached. A name that is not cached
     * does nothing.
     */
    private void removeFromCache(TenantContext context, String destinationName, boolean wasDeleted) {
        Hashtable<String, RfcDestination> destinations = context.getDestinations();
        RfcDestination destination = destinations.remove(destinationName);
        if (destination != null) {
            ConnectionManager.getConnectionManager().removeFactories(context, destination);
            context.getRepositoryManager().releaseRepository(destination);
            destination.resetRepository();
            if (wasDeleted) {
                destination.markDeleted();
            } else {
                destination.markChanged();
            }
        }
    }

    /**
     * Provider callback for changed properties. Only destinations already in the current tenant's
     * table are refreshed; an uncached name is ignored. Failures from update are traced as
     * critical and not thrown back to the provider that raised the event.
     */
    @Override
    public void updated(String destinationName) {
        TenantContext context = runtime.tenantManager.getTenantContext();
        if (Trace.isOn(8, true)) {
            StringBuilder sb = new StringBuilder(128)
                    .append("[JCoAPI] JCoDestinationManager got UPDATED event for destination ").append(destinationName);
            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)) {
                sb.append(" in tenant ").append(context.getTenant());
            }
            Trace.fireTrace(8, sb.toString());
        }
        try {
            Hashtable<String, RfcDestination> destinations = context.getDestinations();
            RfcDestination destination = destinations.get(destinationName);
            if (destination != null) {
                update(context, destinationName, destination);
            }
        }
        catch (com.sap.conn.jco.JCoException jex) {
            Trace.fireTraceCritical(
                new StringBuilder(300)
                    .append("[JCoAPI] DestinationDataEventListener.updated(")
                    .append(destinationName)
                    .append(") called on provider ")
                    .append(provider == null ? "<null>" : provider.getClass().getName())
                    .append(" threw a ")
                    .append(jex.toString())
                    .toString());
        }
    }

    /**
     * Reload step shared by lookups, events and provider replacement. With destination null it
     * creates and caches a new entry; otherwise it reconciles the cached entry according to the
     * compare mask. It then refreshes TLS data for destinations of type 'W'. Provider failures are
     * mapped as follows: a JCoException passes through, and a DataProviderException becomes group
     * 101 for INVALID_CONFIGURATION and 156 otherwise. Any other Throwable is kept so that the
     * later not-found error can carry it as its cause.
     */
    private RfcDestination update(TenantContext context, String destinationName, RfcDestination destination) throws JCoException {
        Properties properties = null;
        Throwable destinationProviderException = null;

        try {
            properties = getProperties(destinationName);
        }
        catch (com.sap.conn.jco.JCoException jex) {
            if (Trace.isOn(4))
                Trace.fireTrace(
                    4,
                    new StringBuilder(220)
                        .append("[JCoAPI] JCoDestinationManager.getDestination(")
                        .append(destinationName)
                        .append(") called provider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" which returned an invalid configuration:")
                        .toString(),
                    jex);

            throw jex;
        }
        catch (DataProviderException dpe) {
            if (Trace.isOn(4))
                Trace.fireTrace(
                    4,
                    new StringBuilder(220)
                        .append("[JCoAPI] JCoDestinationManager.getDestination(")
                        .append(destinationName)
                        .append(") called provider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" which threw a DataProviderException:")
                        .toString(),
                    dpe);

            if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
                throw new JCoException(101, dpe.getMessage(), dpe);
            } else {
                throw new JCoException(156, dpe.getMessage(), dpe);
            }
        }
        catch (Throwable th) {
            // Not rethrown here: properties stays null, which leads below to group 106 or, for a
            // cached entry, to NOT_FOUND, with this throwable attached as the cause.
            destinationProviderException = th;
            if (Trace.isOn(4, true))
                Trace.fireTrace(
                    4,
                    new StringBuilder(230)
                        .append("[JCoAPI] JCoDestinationManager.getDestination(")
                        .append(destinationName)
                        .append(") called provider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" which threw a ")
                        .append(th.getClass().getName())
                        .append(':')
                        .toString(),
                    th);
        }

        // No cached entry and no properties, whether returned as null or lost to an exception,
        // means the name cannot be resolved; nothing is cached, and the message names the cause
        // when there is one.
        if (destination == null) {
            if (properties == null) {
                if (destinationProviderException == null && Trace.isOn(4))
                    Trace.fireTrace(
                        4,
                        new StringBuilder(220)
                            .append("[JCoAPI] JCoDestinationManager.getDestination(")
                            .append(destinationName)
                            .append(") called provider ")
                            .append(provider == null ? "<null>" : provider.getClass().getName())
                            .append(" which returned <null> on update")
                            .toString());

                if (destinationProviderException == null) {
                    throw new JCoException(106, new StringBuilder(100).append("Destination ").append(destinationName).append(" does not exist").toString());
                } else {
                    throw new JCoException(106, new StringBuilder(300).append("Destination ").append(destinationName).append(" could not be created: ").append(destinationProviderException).toString(), destinationProviderException);
                }
            }

            if (Trace.isOn(128))
                Trace.fireTrace(
                    128,
                    new StringBuilder(130)
                        .append("[JCoAPI] JCoDestinationManager.searchDestination(")
                        .append(destinationName)
                        .append(") result: CREATE_NEW")
                        .toString());

            // Putting the new destination into the tenant table lets later lookups and provider
            // events find it; the provider's class name is stored with it.
            destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
            context.getDestinations().put(destinationName, destination);
        }
        else {
            // A mask of 0 leaves the cached destination exactly as it is, even if keys that
            // compare does not examine have changed.
            int comp = compare(destination, properties);
            if (Trace.isOn(128)) {
                StringBuilder sb = new StringBuilder(160)
                    .append("[JCoAPI] JCoDestinationManager.searchDestination(")
                    .append(destinationName)
                    .append(") result:");

                if (comp == 0) {
                    sb.append(" NO ACTION - properties were not changed");
                } else {
                    if ((comp & REMOVE_OLD) != 0) sb.append(" REMOVE_OLD");
                    if ((comp & NOT_FOUND) != 0) sb.append(" NOT_FOUND");
                    if ((comp & CREATE_NEW) != 0) sb.append(" CREATE_NEW");
                    if ((comp & UPDATE_OLD) != 0) sb.append(" UPDATE_OLD");
                    if ((comp & CHANGE_REP) != 0) sb.append(" CHANGE_REP");
                    if ((comp & UPDATE_REP) != 0) sb.append(" UPDATE_REP");
                }

                Trace.fireTrace(128, sb.toString());
            }
            // compare never returns REMOVE_OLD alone; it always pairs it with NOT_FOUND or
            // CREATE_NEW, so exactly one of the two inner branches runs.
            if ((comp & REMOVE_OLD) != 0) {
                if ((comp & NOT_FOUND) != 0) {
                    // The entry is removed and marked deleted before group 106 is thrown, so the
                    // failed lookup also evicts the stale destination.
                    removeFromCache(context, destinationName, true);
                    if (Trace.isOn(16))
                        Trace.fireTrace(
                            16,
                            new StringBuilder(210)
                                .append("[JCoAPI] JCoDestinationManager.getDestination(")
                                .append(destinationName)
                                .append(") called provider ")
                                .append(provider == null ? "<null>" : provider.getClass().getName())
                                .append(" which returned <null>")
                                .toString());

                    throw new JCoException(106, new StringBuilder(110).append("Destination ").append(destinationName).append(" does not exist anymore").toString(), destinationProviderException);
                } else if ((comp & CREATE_NEW) != 0) {
                    // remove old
                    boolean initRepository = destination.repositoryDestination != null;
                    // Whether the old destination had a repository destination is read before
                    // removeFromCache runs, so that the replacement can load its repository
                    // eagerly.
                    removeFromCache(context, destinationName, false);

                    // create new one
                    destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
                    context.getDestinations().put(destinationName, destination);

                    // The eager repository load is skipped for current-user destinations. Any
                    // exception is swallowed, so the replacement is still returned.
                    if (initRepository && !destination.withCurrentUser) {
                        try {
                            destination.getRepository();
                        }
                        catch (Exception ignored) {}
                    }
                }
            } else {
                // Without REMOVE_OLD the same object is kept and changed in place. For CHANGE_REP,
                // the tenant's repository manager releases the old repository before
                // changeRepository applies the new settings.
                if ((comp & CHANGE_REP) != 0) {
                    context.getRepositoryManager().releaseRepository(destination);
                    destination.changeRepository(properties);
                }
                if ((comp & UPDATE_OLD) != 0) {
                    // Both the normal and the repository client factory are looked up before
                    // setProperties replaces the properties; each one that exists is then given
                    // the updated destination, and an absent one is skipped.
                    ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(context, destination, false, false);
                    ClientFactory factoryRepo = ConnectionManager.getConnectionManager().getFactory(context, destination, true, false);
                    destination.setProperties(properties, provider.getClass().getName());
                    if (factory != null) {
                        factory.updateDestination(destination);
                    }
                    if (factoryRepo != null) {
                        factoryRepo.updateDestination(destination);
                    }
                }
                if ((comp & UPDATE_REP) != 0) {
                    destination.updateRepository(properties);
                }
            }
        }

        // properties is non-null here, because a null result has already thrown in the creation
        // branch or through NOT_FOUND. TLS data is fetched when use_tls is absent or true, and the
        // client certificate also needs tls_client_certificate_logon to be true. Both steps run on
        // every update, even when compare returned 0.
        if (destination.type == 'W') {
            String useTLS = properties.getProperty("jco.client.use_tls");
            if (useTLS == null || JCoRuntime.toBoolean(useTLS)) {
                destination = updateSSLContext(destination);

                if (JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
                    destination = updateClientCertificate(destination);
                }
            }
        }
        return destination;
    }

    /**
     * Traces the raw provider result, adding the tenant when the context is not the default one,
     * and returns a validated copy. A null from the provider is passed on unchanged so that update
     * treats it as not found.
     */
    private Properties getProperties(String destinationName) throws JCoException {
        Properties properties = provider.getDestinationProperties(destinationName);

        if (Trace.isOn(8)) {
            StringBuilder sb = new StringBuilder(256)
                    .append("[JCoAPI] JCoDestinationManager.getDestination(")
                    .append(destinationName)
                    .append(") got from provider ")
                    .append(provider.getClass().getName());

            TenantContextManager tenantContextManager = JCoRuntimeFactory.getRuntime().getTenantContextManager();
            TenantContext context = tenantContextManager.getTenantContext();
            if (!tenantContextManager.isDefaultContext(context)) {
                sb.append(" in tenant ").append(context.getTenant());
            }

            sb.append(" the following properties: ")
              .append(Trace.bufferForConnectionProperties(properties));
            Trace.fireTrace(8, sb.toString());
        }

        if (properties != null) {
            properties = checkAndCopyProperties(destinationName, properties);
        }
        return properties;
    }

    /**
     * Stores the provider's SSLContext on the destination. A DataProviderException is mapped to
     * group 101 or 156 in the same way as in update. Returns the object it was given.
     */
    private RfcDestination updateSSLContext(RfcDestination destination) throws JCoException {
        try {
            destination.sslContext = provider.getSSLContext(destination.name);
        }
        catch (DataProviderException dpe) {
            if (Trace.isOn(4))
                Trace.fireTrace(
                    4,
                    new StringBuilder(220)
                        .append("[JCoAPI] JCoDestinationManager.getDestination(")
                        .append(destination.name)
                        .append(") called provider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" which threw a DataProviderException during SSLContext update:")
                        .toString(),
                    dpe);

            if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
                throw new JCoException(101, dpe.getMessage(), dpe);
            }
            else {
                throw new JCoException(156, dpe.getMessage(), dpe);
            }
        }

        return destination;
    }

    /**
     * Same pattern for the client certificate: provider errors become group 101 for
     * INVALID_CONFIGURATION and 156 for any other reason.
     */
    private RfcDestination updateClientCertificate(RfcDestination destination) throws JCoException {
        try {
            destination.clientCert = provider.getClientCertificate(destination.name);
        }
        catch (DataProviderException dpe) {
            if (Trace.isOn(4))
                Trace.fireTrace(
                    4,
                    new StringBuilder(220)
                        .append("[JCoAPI] JCoDestinationManager.getDestination(")
                        .append(destination.name)
                        .append(") called provider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" which threw a DataProviderException during X509Certificate update:")
                        .toString(),
                    dpe);

            if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
                throw new JCoException(101, dpe.getMessage(), dpe);
            }
            else {
                throw new JCoException(156, dpe.getMessage(), dpe);
            }
        }
        return destination;
    }

    /**
     * When the provider supports events, a cached entry is returned without calling the provider,
     * since updated and deleted keep it current; without event support, every call runs update and
     * so rereads the properties. The result may then be wrapped for current-user logon and finally
     * narrowed to a scope.
     */
    protected JCoDestination searchDestination(String destinationName, String scopeType) throws JCoException {
        TenantContext context = runtime.tenantManager.getTenantContext();
        Hashtable<String, RfcDestination> destinations = context.getDestinations();
        RfcDestination destination = destinations.get(destinationName);
        Properties props;

        // With no provider, a cached destination is still returned; an uncached name cannot be
        // created and leads to group 106.
        if (provider == null) {
            if (Trace.isOn(2, true))
                Trace.fireTrace(
                    2,
                    new StringBuilder(200)
                        .append("[JCoAPI] JCoDestinationManager.getDestination(")
                        .append(destinationName)
                        .append(") called, but no DestinationDataProvider is registered ")
                        .append(destination == null ? "=> throw JCO_ERROR_RESOURCE" : "=> return a cached destination")
                        .toString());

            if (destination == null) {
                throw new JCoException(
                    106,
                    new StringBuilder(150)
                        .append("Destination ")
                        .append(destinationName)
                        .append(" cannot be created because no DestinationDataProvider is registered")
                        .toString());
            }
        }
        else if (destination == null || !provider.supportsEvents()) {
            destination = update(context, destinationName, destination);
        }

        // Current-user destinations are returned as a new RfcCustomizedDestination on every
        // lookup. It is built from the cached destination's properties and wraps that cached
        // destination.
        if (destination.withCurrentUser) {
            if (destination.properties.containsKey("jco.client.passwd")) {
                // The clone keeps the provider's Properties class. For a current-user credential,
                // checkPropertiesImplementation requires that class to keep returning a non-blank
                // password from getProperty even after remove.
                props = (Properties) destination.properties.clone();
                // If remove returns null although containsKey was true, the contract probe runs
                // and throws group 120 for a broken implementation. If the probe passes, the
                // cached properties get a single blank as the password.
                if (props.remove("jco.client.passwd") == null) {
                    checkPropertiesImplementation(props, "jco.client.passwd", true, provider != null ? provider.getClass().getName() : "<null>", destinationName);
                    destination.properties.put("jco.client.passwd", JCoRuntime.createSecureString(SPACE));
                }

                String value = props.getProperty("jco.client.passwd");
                // A value such as " " fails this test and stays as read, while "abc" is replaced
                // by its createSecureString form in the clone.
                if (value != null && value.length() > 0 && (value.charAt(0) != ' ' || value.trim().length() > 0)) {
                    value = JCoRuntime.createSecureString(value);
                    props.put("jco.client.passwd", value);
                }
            } else {
                props = destination.properties;
            }
            destination =
                new RfcCustomizedDestination(
                    context,
                    destinationName,
                    props,
                    provider != null ? provider.getClass().getName() : "destination for a current user configuration",
                    destination);
        }

        // The scope is applied last, so a scoped destination is derived from the current-user
        // wrapper when there is one. A null or empty scope returns the unscoped destination.
        if (scopeType != null && scopeType.length() > 0) {
            destination = destination.getDestinationForScope(scopeType);
        }

        return destination;
    }

    /**
     * Classifies how freshly read properties differ from the cached ones. A null result means the
     * provider dropped the destination. A different Properties class, any changed connection,
     * security or type key, or a changed logon key (unless the cached auth type is CURRENT_USER)
     * forces a replacement. Otherwise the result ORs UPDATE_OLD for pool and check settings,
     * CHANGE_REP for another repository destination and UPDATE_REP for repository check or preload
     * settings. It is 0 when none of these changed.
     */
    private int compare(RfcDestination cachedDestination, Properties actual) {
        if (actual == null) {
            return NOT_FOUND | REMOVE_OLD;
        }

        Properties cached = cachedDestination.properties;

        // The runtime classes are compared exactly, so switching between Properties and a subclass
        // always forces a replacement, even when the entries are identical.
        if (actual.getClass() != cached.getClass()) {

            if (Trace.isOn(128))
                Trace.fireTrace(
                    128,
                    new StringBuilder(250)
                        .append("[JCoAPI] DestinationDataProvider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" returned a Properties instance of class ")
                        .append(actual.getClass().getName())
                        .append(" which differs from the cached one of class ")
                        .append(cached.getClass().getName())
                        .toString());
            return CREATE_NEW | REMOVE_OLD;
        }

        // changes of connectivity related properties require a new destination
        if (!isPropertyValueEqual("jco.client.trace", actual, cached)
            || !isPropertyValueEqual("jco.client.client", actual, cached)
            || !isPropertyValueEqual("jco.client.sysnr", actual, cached)
            || !isPropertyValueEqual("jco.client.ashost", actual, cached)
            || !isPropertyValueEqual("jco.client.r3name", actual, cached)
            || !isPropertyValueEqual("jco.client.group", actual, cached)
            || !isPropertyValueEqual("jco.client.mshost", actual, cached)
            || !isPropertyValueEqual("jco.client.msserv", actual, cached)
            || !isPropertyValueEqual("jco.client.sticky", actual, cached)
            || !isPropertyValueEqual("jco.client.saprouter", actual, cached)
            || !isPropertyValueEqual("jco.client.gwhost", actual, cached)
            || !isPropertyValueEqual("jco.client.gwserv", actual, cached)
            || !isPropertyValueEqual("jco.client.tphost", actual, cached)
            || !isPropertyValueEqual("jco.client.tpname", actual, cached)
            || !isPropertyValueEqual("jco.client.codepage", actual, cached)
            || !isPropertyValueEqual("jco.client.pcs", actual, cached)
            || !isPropertyValueEqual("jco.client.delta", actual, cached)
            || !isPropertyValueEqual("jco.client.getsso2", actual, cached)
            || !isPropertyValueEqual("jco.client.use_basxml", actual, cached)
            || !isPropertyValueEqual("jco.client.network", actual, cached)
            || !isPropertyValueEqual("jco.client.serialization_format", actual, cached)
            || !isPropertyValueEqual("jco.client.deny_initial_password", actual, cached)
            || !isPropertyValueEqual("jco.destination.repository.user", actual, cached)
            || !isPropertyValueEqual("jco.destination.repository.passwd", actual, cached)
            || !isPropertyValueEqual("jco.destination.repository.snc_mode", actual, cached)
            || !isPropertyValueEqual("jco.client.snc_mode", actual, cached)
            || !isPropertyValueEqual("jco.client.use_sapgui", actual, cached)
            || !isPropertyValueEqual("jco.client.snc_qop", actual, cached)
            || !isPropertyValueEqual("jco.client.snc_partnername", actual, cached)
            || !isPropertyValueEqual("jco.client.snc_lib", actual, cached)
            || !isPropertyValueEqual("jco.client.snc_sso", actual, cached)
            || !isPropertyValueEqual("jco.client.wshost", actual, cached)
            || !isPropertyValueEqual("jco.client.wsport", actual, cached)
            || !isPropertyValueEqual("jco.client.proxy_host", actual, cached)
            || !isPropertyValueEqual("jco.client.proxy_port", actual, cached)
            || !isPropertyValueEqual("jco.client.proxy_user", actual, cached)
            || !isPropertyValueEqual("jco.client.proxy_passwd", actual, cached)
            || !isPropertyValueEqual("jco.client.use_tls", actual, cached)
            || !isPropertyValueEqual("jco.client.tls_client_certificate_logon", actual, cached)
            || !isPropertyValueEqual("jco.client.tls_trust_all", actual, cached)
            || !isPropertyValueEqual("jco.client.tls_p12_file", actual, cached)
            || !isPropertyValueEqual("jco.client.tls_p12_passwd", actual, cached)
            || !isPropertyValueEqual("jco.destination.ws_ping_check_interval", actual, cached)
            || !isPropertyValueEqual("jco.destination.ws_ping_period", actual, cached)
            || !isPropertyValueEqual("jco.destination.ws_pong_timeout", actual, cached)
            || !isPropertyValueEqual("jco.client.type", actual, cached)
            || !isPropertyValueEqual("jco.destination.auth_type", actual, cached)
            || !isPropertyValueEqual("jco.client.abap_debug", actual, cached)
            || !isPropertyValueEqual("jco.client.principal_type", actual, cached)
            || !isPropertyValueEqual("jco.client.cloud_connector_location_id", actual, cached)
            || !isPropertyValueEqual("jco.client.cloud_connector_region_id", actual, cached)
            ) {
            return CREATE_NEW | REMOVE_OLD;
        }

        // changes of logon properties require a new destination unless the current user is used
        if (! ("CURRENT_USER".equals(cached.getProperty("jco.destination.auth_type"))
                || (
                    isPropertyValueEqual("jco.client.user", actual, cached)
                    && isPropertyValueEqual("jco.client.alias_user", actual, cached)
                    && isPropertyValueEqual("jco.client.passwd", actual, cached)
                    && isPropertyValueEqual("jco.client.lang", actual, cached)
                    && isPropertyValueEqual("jco.client.mysapsso2", actual, cached)
                    && isPropertyValueEqual("jco.client.x509cert", actual, cached)
                    && isPropertyValueEqual("jco.client.oidc_bearer_token", actual, cached)
                    && isPropertyValueEqual("jco.client.snc_myname", actual, cached)
                    && isPropertyValueEqual("jco.client.extid_data", actual, cached)
                    && isPropertyValueEqual("jco.client.extid_type", actual, cached)
                )
            )) {
            // Example: if only jco.client.passwd differs, a CONFIGURED_USER destination gets 3
            // here, while a cached CURRENT_USER destination falls through and may get 0.
            return CREATE_NEW | REMOVE_OLD;
        }

        // the remaining properties can be updated on the existing destination
        int result = 0;

        if (!isPropertyValueEqual("jco.client.lcheck", actual, cached)
            || !isPropertyValueEqual("jco.destination.peak_limit", actual, cached)
            || !isPropertyValueEqual("jco.destination.pool_capacity", actual, cached)
            || !isPropertyValueEqual("jco.destination.expiration_time", actual, cached)
            || !isPropertyValueEqual("jco.destination.expiration_check_period", actual, cached)
            || !isPropertyValueEqual("jco.destination.max_get_client_time", actual, cached)
            || !isPropertyValueEqual("jco.destination.pool_check_connection", actual, cached)
            || !isPropertyValueEqual("jco.destination.repository_roundtrip_optimization", actual, cached)) {
            // Example: cached pool_capacity "10" and freshly read "20", with nothing else changed,
            // gives 4; update then stores the new properties and notifies the client factories.
            result |= UPDATE_OLD;
        }

        if (!isPropertyValueEqual("jco.destination.repository_destination", actual, cached)) {
            result |= CHANGE_REP;
        }

        // The repository flags are independent of UPDATE_OLD, so a reload that changes both kinds
        // of keys gives 4 | 16 = 20, and update applies both.
        if (!isPropertyValueEqual("jco.destination.repository.check_interval", actual, cached)
            || !isPropertyValueEqual("jco.destination.repository.preload_file", actual, cached)) {
            result |= UPDATE_REP;
        }

        return result;
    }

    /**
     * @return <code>true</code> if the entry for the specified <code>key</code> is missing in both, actual and cached,
     * or if the value from actual is equal to the value from cached, <code>false</code> otherwise
     */
    private static boolean isPropertyValueEqual(String key, Properties actual, Properties cached) {
        String actualValue = actual.getProperty(key);
        String cachedValue = cached.getProperty(key);
        // The reference test covers a key absent on both sides (both null) and the same String
        // instance; otherwise equals decides, so a key absent on one side and present on the other
        // counts as a difference.
        if (cachedValue == actualValue || (cachedValue != null && cachedValue.equals(actualValue))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Probes one key of a Properties instance against the Hashtable contract and throws group 120
     * with a descriptive message at the first violation. containsKey, the keys() enumeration and
     * getProperty must agree; a put of SPACE must be visible through getProperty and containsKey;
     * and remove must return SPACE. For a current-user credential that had a value, getProperty
     * must still return a non-blank value after the removal. On success the key is left removed,
     * and searchDestination passes a clone.
     */
    static void checkPropertiesImplementation(Properties props, String key, boolean isCurrentUserCredential, String dataProvider, String destinationName)
        throws JCoException {
        StringBuilder errmsg = null;

        boolean containsKey = props.containsKey(key);
        boolean enumContainsKey = false;
        boolean containsValue = false;
        // The enumeration is scanned separately from containsKey so that the two views of the key
        // set can be compared.
        for (Enumeration<Object> keys = props.keys(); keys.hasMoreElements();) {
            if (key.equals(keys.nextElement())) {
                enumContainsKey = true;
                break;
            }
        }
        if (containsKey != enumContainsKey) {
            errmsg = new StringBuilder(512)
                .append("An inconsistent Properties instance of class ")
                .append(props.getClass().getName())
                .append(" was returned from provider ").append(dataProvider)
                .append(" for destination ").append(destinationName)
                .append(": Hashtable.keys() returned an enumeration ").append(enumContainsKey ? "with" : "without")
                .append(" containing the key \"").append(key).append("\"").append(" although Hashtable.containsKey(\"").append(key)
                .append("\") returned ").append(containsKey);
        } else {
            // Reached only when both key views agree. getProperty must then agree as well; for
            // example, containsKey true with getProperty null is reported.
            containsValue = props.getProperty(key) != null;
            if (containsValue != containsKey) {
                errmsg = new StringBuilder(512)
                        .append("An inconsistent Properties instance of class ")
                        .append(props.getClass().getName())
                        .append(" was returned from provider ").append(dataProvider)
                        .append(" for destination ").append(destinationName)
                        .append(": Properties.getProperty(\"").append(key)
                        .append("\") returned ").append(containsValue ? "a value" : "<null>")
                        .append(" although Hashtable.containsKey(\"").append(key)
                        .append("\") returned ").append(containsKey);
            }
        }
        if (errmsg == null) {
            // The write-read-remove sequence uses SPACE as a known marker; each else-if runs only
            // when the previous step behaved as expected.
            props.put(key, SPACE);
            if (!SPACE.equals(props.getProperty(key))) {
                errmsg = new StringBuilder(512)
                    .append("Properties instance of class ")
                    .append(props.getClass().getName())
                    .append(" obtained from provider ").append(dataProvider)
                    .append(" for destination ").append(destinationName)
                    .append(" violates the Hashtable.put(key, value) method contract as Properties.getProperty(key) does not return")
                    .append(" a previously set value for the key \"").append(key).append('\"');
            } else if (!props.containsKey(key)) {
                errmsg = new StringBuilder(512)
                    .append("Properties instance of class ")
                    .append(props.getClass().getName())
                    .append(" obtained from provider ").append(dataProvider)
                    .append(" for destination ").append(destinationName)
                    .append(" violates the Hashtable.put(key, value) method contract as Hashtable.containsKey(key) returns false")
                    .append(" after a value for the key \"").append(key).append("\" has been stored");
            } else if (!SPACE.equals(props.remove(key))) {
                errmsg = new StringBuilder(512)
                    .append("Properties instance of class ")
                    .append(props.getClass().getName())
                    .append(" obtained from provider ").append(dataProvider)
                    .append(" for destination ").append(destinationName)
                    .append(" violates the Hashtable.remove(key) method contract and does not return the removed value")
                    .append(" which was previously stored for the key \"").append(key).append('\"');
            } else if (containsValue && isCurrentUserCredential) {
                String value = props.getProperty(key);
                if (value == null || value.trim().length() == 0) {
                    errmsg = new StringBuilder(512)
                        .append("Properties instance of class ")
                        .append(props.getClass().getName())
                        .append(" obtained from provider ").append(dataProvider)
                        .append(" for destination ").append(destinationName)
                        .append(" does not fulfill the requirement to always provide logon credentials for the configured authentication")
                        .append(" type \"").append("CURRENT_USER")
                        .append("\": Properties.getProperty(key) does not return a value for the key \"").append(key)
                        .append("\" anymore after removing a previously stored value for this key");
                }
            }
        }

        // Every violation ends in one group 120 exception, which is traced before it is thrown.
        if (errmsg != null) {
            JCoException jex = new JCoException(120, errmsg.toString());
            if (Trace.isOn(1, true))
                Trace.fireTrace(1, jex);
            throw jex;
        }
    }

    /**
     * Builds the copy that is cached and later compared. Empty input and null values are rejected
     * with group 120. Secret values are wrapped or dropped, and non-String values are replaced by
     * their toString form, so getProperty and compare see text.
     */
    protected Properties checkAndCopyProperties(String destinationName, Properties properties) throws JCoException {
        if (properties.isEmpty()) {
            JCoException jex =
                new JCoException(
                    120,
                    new StringBuilder(230)
                        .append("An empty Properties instance of class ")
                        .append(properties.getClass().getName())
                        .append(" was returned from provider ")
                        .append(provider == null ? "<null>" : provider.getClass().getName())
                        .append(" for destination ")
                        .append(destinationName)
                        .toString());

            if (Trace.isOn(1, true))
                Trace.fireTrace(1, jex);

            throw jex;
        }

        Properties copied = (Properties) properties.clone();
        String skipKey = null;

        // Only one of the two keys is exempt. mysapsso2 takes priority when both are present, and
        // x509cert is then processed like any other entry.
        if (properties.containsKey("jco.client.mysapsso2")) {
            skipKey = "jco.client.mysapsso2";
        }
        else if (properties.containsKey("jco.client.x509cert")) {
            skipKey = "jco.client.x509cert";
        }

        for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();) {
            Object objKey = keys.nextElement();
            String strKey = objKey.toString();

            // the SSO2 ticket or X509 certificate entry is taken over unchanged
            if (skipKey != null && skipKey.equals(strKey)) {
                continue;
            }

            // Hashtable refuses to store null, so a null here can only come from an overriding
            // subclass; it is rejected below.
            Object objValue = properties.get(objKey);

            // string representation is evaluated during checking and for comparison so no <null> value is allowed
            if (objValue == null) {
                JCoException jex =
                    new JCoException(
                        120,
                        new StringBuilder(320)
                            .append("An inconsistent Properties instance of class ")
                            .append(properties.getClass().getName())
                            .append(" was returned from provider ")
                            .append(provider == null ? "<null>" : provider.getClass().getName())
                            .append(" for destination ")
                            .append(destinationName)
                            .append(": Illegal <null> value is stored for the contained key \"")
                            .append(strKey)
                            .append('\"')
                            .toString());

                if (Trace.isOn(1, true))
                    Trace.fireTrace(1, jex);
                throw jex;
            }

            // A secret value that is empty or made only of blanks, such as "   ", is removed from
            // the copy, so the key looks absent to compare and to later lookups; any other value
            // is stored as a secure string.
            if (securePropertyKeys.contains(strKey)) {
                String strValue = objValue.toString();
                if (strValue.length() >= 48)
                    // values of this length may be obfuscated
                    strValue = Obfuscator.decode(strValue);
                if (strValue != null && strValue.length() > 0 && (strValue.charAt(0) != ' ' || strValue.trim().length() > 0)) {
                    strValue = JCoRuntime.createSecureString(strValue);
                    copied.put(strKey, strValue);
                } else {
                    copied.remove(strKey);
                }
            } else if (!(objValue instanceof String)) {
                String strValue = objValue.toString();
                copied.put(strKey, strValue);
            }
        }

        if (copied.getClass().equals(Properties.class) || copied.getProperty("jco.destination.auth_type") == null) {
            copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
        }

        return copied;
    }

    /**
     * Lists IDs from the tenant's client factories and skips repository factories. The destination
     * table is not consulted, so a destination that has no factory is not listed.
     */
    final List<String> getDestinationIDs(TenantContext context) {
        List<String> destIDs = new ArrayList<>();
        ConnectionManager connMan = ConnectionManager.getConnectionManager();
        List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);

        for (ClientFactory cf : factories) {
            if (!cf.repositoryFactory)
                destIDs.add(cf.destinationId);
        }

        return destIDs;
    }

    @Override
    public List<String> getDestinationIDs() {
        return getDestinationIDs(runtime.tenantManager.getTenantContext());
    }

    @Override
    public List<String> getCustomDestinationIDs(String destinationID) {
        return getCustomDestinationIDs(runtime.tenantManager.getTenantContext(), destinationID);
    }

    /**
     * Returns the IDs of factories derived from the given destination: their origin ID matches but
     * their own ID differs, which leaves out the destination's own factory. A null ID is rejected
     * with group 131, and an unknown ID yields an empty list.
     */
    final List<String> getCustomDestinationIDs(TenantContext context, String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(
                    131,
                    "Destination ID is null and not allowed"
                );
        }
        List<String> destIDs = new ArrayList<>();
        ConnectionManager connMan = ConnectionManager.getConnectionManager();
        List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);

        for (ClientFactory cf : factories) {
            if (destinationID.equals(cf.originDestinationId) && !destinationID.equals(cf.destinationId))
                destIDs.add(cf.destinationId);
        }

        return destIDs;
    }

    /**
     * Searches only the cached destinations: group 106 if none matches, and null when the
     * destination has no repository destination monitor.
     */
    final String getRepositoryDestinationID(TenantContext context, String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(
                131,
                "Destination ID is null and not allowed"
            );
        }

        InternalDestination dest = getDestinationByID(context, destinationID);
        if (dest == null) {
            throw new JCoRuntimeException(
                106,
                "JCO_ERROR_RESOURCE",
                new StringBuilder(160)
                .append("Destination with ID ")
                .append(destinationID)
                .append(" does not exist")
                .toString()
            );
        }
        JCoDestinationMonitor repoDestMonitor = dest.getRepositoryDestinationMonitor();

        if (repoDestMonitor == null)
            return null;

        return repoDestMonitor.getDestinationID();
    }

    /**
     * Cached destinations are searched first. If none matches, a non-repository client factory
     * with that ID is used, either reusing its monitor or creating a new RfcDestinationMonitor for
     * it. Group 106 is thrown only when both searches fail, so an ID known only to the connection
     * manager still gets a monitor.
     */
    final JCoDestinationMonitor getDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(
                131,
                "Destination ID is null and not allowed"
            );
        }

        InternalDestination dest = getDestinationByID(context, destinationID);
        if (dest != null) {
            return dest.getMonitor();
        } else {
            ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context, destinationID);
            if (factory != null && !factory.repositoryFactory) {
                RfcDestinationMonitor monitor = factory.getDestinationMonitor();
                if (monitor != null) {
                    return monitor;
                } else {
                    return new RfcDestinationMonitor(factory);
                }
            }
        }
        throw new JCoRuntimeException(
            106,
            new StringBuilder(160)
                .append("Destination with ID ")
                .append(destinationID)
                .append(" does not exist")
                .toString()
        );
    }

    /**
     * Unlike getRepositoryDestinationID, this returns the monitor itself, which may be null.
     */
    final JCoDestinationMonitor getRepositoryDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
        if (destinationID == null) {
            throw new JCoRuntimeException(
                131,
                "Destination ID is null and not allowed"
            );
        }

        InternalDestination dest = getDestinationByID(context, destinationID);
        if (dest == null) {
            throw new JCoRuntimeException(
                106,
                new StringBuilder(160)
                .append("Destination with ID ")
                .append(destinationID)
                .append(" does not exist")
                .toString()
            );
        }

        return dest.getRepositoryDestinationMonitor();
    }

    /**
     * Linear search over a snapshot of the table's keys. An entry removed during the scan makes
     * get return null and is skipped, and a null destinationID never matches because equals(null)
     * is false. Returns null when nothing matches and leaves the error to the caller.
     */
    final InternalDestination getDestinationByID(TenantContext context, String destinationID) throws JCoRuntimeException {
        InternalDestination dest = null;
        Hashtable<String, RfcDestination> destinations = context.getDestinations();
        List<String> destKeys = new ArrayList<>(destinations.keySet());

        for (String destKey : destKeys) {
            dest = destinations.get(destKey);
            if (dest != null && dest.getDestinationID().equals(destinationID))
                return dest;
        }

        return null;
    }

}
