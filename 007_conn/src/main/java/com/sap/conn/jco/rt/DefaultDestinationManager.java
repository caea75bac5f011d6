/*
 * Keeps a per-tenant cache of RfcDestination objects in step with the registered
 * DestinationDataProvider. getDestinationInstance either returns the shared BACK destination or
 * calls searchDestination, which returns the cached instance or calls update. update reads fresh
 * properties through getProperties and checkAndCopyProperties and uses compare to turn the
 * difference into bit flags. It then creates, replaces, adjusts in place or evicts the cached
 * instance. When the provider supports events, deleted and updated drive the same eviction and
 * update paths instead of a provider check on every lookup, and the ID-based helpers at the end
 * answer monitoring queries from the cache and the ConnectionManager's factories.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * DefaultDestinationManager implementation of JCoDestinationManager
 */
final class DefaultDestinationManager extends JCoDestinationManager
       implements DestinationDataEventListener
{

	// compare result constants
	private static final int REMOVE_OLD = 0x01;
	/**
	 * Each flag is a distinct bit, so compare can return combinations such as
	 * REMOVE_OLD|CREATE_NEW (0x03) or UPDATE_OLD|CHANGE_REP (0x0C); a result of 0 means no
	 * compared property changed.
	 */
	private static final int CREATE_NEW = 0x02;
	private static final int UPDATE_OLD = 0x04;
	private static final int CHANGE_REP = 0x08;
	private static final int NOT_FOUND  = 0x10;
	
	/**
	 * checkAndCopyProperties decodes long values for these keys, converts them with
	 * JCoRuntime.createSecureString and drops them when blank; other non-String values are only
	 * turned into their string form.
	 */
	private static final HashSet<String> securePropertyKeys;
	static 
	{
		securePropertyKeys =  new HashSet<String>(4);
		securePropertyKeys.add("jco.client.passwd");
		securePropertyKeys.add("jco.destination.repository.passwd");
		securePropertyKeys.add("jco.client.proxy_passwd");
		securePropertyKeys.add("jco.client.tls_p12_passwd");
	}

	/**
	 * the backtrace destination is global for every tenant
	 */
	private DestinationBack backDestination = new DestinationBack();
	/**
	 * Stays null until a non-null provider reaches updateDestinationDataProvider; while it is
	 * null, searchDestination can only return destinations that are already cached.
	 */
	private DestinationDataProvider provider;
	private JCoRuntime runtime;

	DefaultDestinationManager(DestinationDataProvider destinationProvider)
	{
		// runtime must be set before updateDestinationDataProvider runs, because that method walks
		// runtime.tenantManager's tenants.
		runtime = JCoRuntimeFactory.getRuntime();
		updateDestinationDataProvider(destinationProvider);
	}
	
	/**
	 * A null argument changes nothing. Otherwise the provider is replaced and every cached
	 * destination of every tenant is checked against the new provider through update.
	 */
	final void updateDestinationDataProvider(DestinationDataProvider destinationProvider)
	{
		if(destinationProvider != null)
		{
			provider = destinationProvider;
			// With events registered, searchDestination no longer asks the provider about already
			// cached destinations; changes arrive through updated and deleted.
			if(destinationProvider.supportsEvents())				
				destinationProvider.setDestinationDataEventListener(this);
			
			Collection<TenantContext> allTenants = runtime.tenantManager.getAllTenants();
			for(TenantContext context :  allTenants)
			{			
				final Hashtable<String, RfcDestination> destinations = context.getDestinations();            	
				// Iterates over a copy of the keys because update and removeFromCache put and
				// remove entries in the same Hashtable during the loop.
				final List<String> cachedDestNames = new ArrayList<String>(destinations.keySet());            	
				for(String cachedDestName : cachedDestNames){
					try{
						update(context, cachedDestName, destinations.get(cachedDestName));
					}
					catch(JCoException jex){
						// For a cached entry, group 106 comes from update's NOT_FOUND path, where
						// the entry has already been evicted, so this second removal finds
						// nothing. Any other failure is only traced and leaves the old entry
						// cached.
						if(jex.getGroup() == 106)
							removeFromCache(context, cachedDestName, true);
						else
							Trace.fireTraceCritical("[JCoAPI] Exception occurred during update of cached destination:", jex);
					}
				}
			}		
		}		
	}
	
	@Override
	public JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException {
		if (Trace.isOn(32, true)) {
			Trace.fireTrace(32,
					new StringBuilder(180).append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") calls provider ").append(
							provider == null ? "<null>" : provider.getClass().getName()).toString());
		}
		
        // Null is rejected before the BACK comparison so that equals is never called on a null
        // name.
        if (destinationName == null){
            throw new JCoException(106,
                                   "JCO_ERROR_RESOURCE",
                                   "Destination name is null when looking up a destination. " +
                                   "Please specify a destination name.");
        }

        // BACK never reaches the provider or a tenant cache; the one DestinationBack instance is
        // returned to every caller.
        if (destinationName.equals("BACK")){
        	
            return backDestination; 
        } else {
            return searchDestination(destinationName, scopeType);
        }

	}
	
	@Override
	public void deleted(String destinationName) 
	{
		if (Trace.isOn(8, true))  {
	        Trace.fireTrace(8,
	                        new StringBuilder(128)
	                            .append("[JCoAPI] JCoDestinationManager got DELETED event for destination ")
	                            .append(destinationName)
	                            .toString());
        }
		
		// Only the tenant context returned by getTenantContext is cleaned; caches of other tenants
		// keep their entry.
		removeFromCache(runtime.tenantManager.getTenantContext(), destinationName, true);						
	}
	
	/**
	 * Removes the entry, drops its client factories, releases and resets its repository, then
	 * marks the old instance deleted or changed. Does nothing when the name is not cached.
	 */
	private void removeFromCache(TenantContext context, String destinationName, boolean wasDeleted)
	{
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		RfcDestination destination = destinations.remove(destinationName);
		if(destination != null) {
          ConnectionManager.getConnectionManager().removeFactories(context, destination);
          context.getRepositoryManager().releaseRepository(destination);
          destination.resetRepository(); 
          if (wasDeleted)
  		    destination.markDeleted(); 
  		  else
  		  	destination.markChanged();
        }		
	}

	@Override
	public void updated(String destinationName) 
	{
		if (Trace.isOn(8, true))  {
	        Trace.fireTrace(8,
	                        new StringBuilder(128)
	                            .append("[JCoAPI] JCoDestinationManager got UPDATED event for destination ")
	                            .append(destinationName)
	                            .toString());
        }
		// Update events act only on the current tenant. A name that is not cached there is ignored
		// rather than created, so the provider is not queried for it.
		TenantContext context = runtime.tenantManager.getTenantContext();
        try{   
			final Hashtable<String, RfcDestination> destinations = context.getDestinations();						
            RfcDestination destination = destinations.get(destinationName); 
            if(destination != null)
                update(context, destinationName, destination);
        } catch(JCoException jex) {
            // Failures are only traced; when the provider no longer knows the name, update has
            // already evicted the entry before throwing.
            Trace.fireTraceCritical(
					new StringBuilder(300).append("[JCoAPI] DestinationDataEventListener.updated(").append(destinationName).append(
							") called on provider ").append(provider == null ? "<null>" : provider.getClass().getName()).append(" threw a ").append(jex.toString()).toString());
		}              		
	}
	
	/**
	 * With destination null it creates and caches a new instance; otherwise compare decides
	 * between eviction, replacement, or in-place adjustment. Returns the instance the caller
	 * should use, which can differ from the argument, and throws group 106 when nothing can be
	 * returned.
	 */
	private RfcDestination update(TenantContext context, String destinationName, RfcDestination destination) throws JCoException
	{
		Properties properties = null;
		Throwable destinationProviderException = null;
		try {
			properties = getProperties(destinationName);
		} catch (JCoException jex) {
			if (Trace.isOn(4))
				Trace
						.fireTrace(
								4,
								new StringBuilder(220)
									.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(
										provider == null ? "<null>" : provider.getClass().getName()).append(" which returned an invalid configuration:")
									.toString(), jex);
			// JCoExceptions, such as the group 120 errors from checkAndCopyProperties, are
			// rethrown unchanged after tracing.
			throw jex;
		} catch (DataProviderException dpe) {
			if (Trace.isOn(4))
				Trace.fireTrace(4, new StringBuilder(220).append("[JCoAPI] JCoDestinationManager.getDestination(")
						.append(destinationName).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName()).append(
								" which threw a DataProviderException:").toString(), dpe);
			// Provider errors map to group 101 for INVALID_CONFIGURATION and to 156 for any other
			// reason; the SSLContext and certificate lookups below use the same mapping.
			if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
				throw new JCoException(101, dpe.getMessage(), dpe);
			else
				throw new JCoException(156, dpe.getMessage(), dpe);
		} catch (Throwable th) {
			// Any other throwable is kept rather than rethrown and leaves properties null, so the
			// code below treats it like a missing destination and attaches it as the cause.
			destinationProviderException = th;
			if (Trace.isOn(4, true))
				Trace.fireTrace(4,
						new StringBuilder(230)
							.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(
									provider == null ? "<null>" : provider.getClass().getName()).append(" which threw a ").append(th.getClass().getName())
							.append(':').toString(), th);
		}

		if (destination == null) {
			if (properties == null) {
				if (destinationProviderException == null && Trace.isOn(4))
					Trace.fireTrace(4, new StringBuilder(220)
								.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(
										provider == null ? "<null>" : provider.getClass().getName()).append(" which returned <null> on update").toString());
				// Without a cached instance and without properties the result is group 106; a
				// caught provider throwable appears in the message and as the cause.
				if (destinationProviderException == null)
					throw new JCoException(106, "JCO_ERROR_RESOURCE", new StringBuilder(100).append("Destination ").append(
							destinationName).append(" does not exist").toString());
				else
					throw new JCoException(106, "JCO_ERROR_RESOURCE", new StringBuilder(300).append("Destination ").append(
							destinationName).append(" could not be created: ").append(destinationProviderException).toString(),
							destinationProviderException);
			} else {
				if (Trace.isOn(128))
					Trace.fireTrace(128, new StringBuilder(130).append("[JCoAPI] JCoDestinationManager.searchDestination(").append(destinationName).append(") result: CREATE_NEW").toString());
				destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
				// Publishing the new instance in the tenant cache lets later lookups with event
				// support return it without asking the provider again.
				context.getDestinations().put(destinationName, destination);
			}
		} else {
			// Example: if only jco.destination.peak_limit and
			// jco.destination.repository_destination changed, comp is 0x04|0x08 = 0x0C and the
			// in-place branch handles both; if jco.client.ashost changed, comp is 0x01|0x02 = 0x03
			// and the instance is replaced.
			int comp = compare(destination, properties);
			if (Trace.isOn(128)) {
				StringBuilder sb = new StringBuilder(160).append("[JCoAPI] JCoDestinationManager.searchDestination(").append(destinationName).append(") result:");			
				if ((comp & REMOVE_OLD) != 0)
					sb.append(" REMOVE_OLD");
				if ((comp & NOT_FOUND) != 0)
					sb.append(" NOT_FOUND");
				if ((comp & CREATE_NEW) != 0)
					sb.append(" CREATE_NEW");
				if ((comp & UPDATE_OLD) != 0)
					sb.append(" UPDATE_OLD");
				if ((comp & CHANGE_REP) != 0)
					sb.append(" CHANGE_REP");
				// All five bits are masked, so this text is written only when comp is exactly 0.
				if ((comp & (UPDATE_OLD | CHANGE_REP | CREATE_NEW | REMOVE_OLD | NOT_FOUND)) == 0)
					sb.append(" NO ACTION - properties were not changed");
				
				Trace.fireTrace(128, sb.toString());
			}
			if ((comp & REMOVE_OLD) != 0) {
				if ((comp & NOT_FOUND) != 0) {
					// removeFromCache() removes the entry from this context's cache and marks the
					// old instance deleted before the exception is thrown.
					removeFromCache(context, destinationName, true);
					if (Trace.isOn(16))
						Trace.fireTrace(16, new StringBuilder(210).append("[JCoAPI] JCoDestinationManager.getDestination(").append(
								destinationName).append(") called provider ").append(
								provider == null ? "<null>" : provider.getClass().getName()).append(" which returned <null>").toString());
					// The cause is the remembered provider throwable, which is null when the
					// provider simply returned null.
					throw new JCoException(106, "JCO_ERROR_RESOURCE",
						new StringBuilder(110).append("Destination ").append(destinationName).append(" does not exist anymore").toString(),
						destinationProviderException);
				} else if ((comp & CREATE_NEW) != 0) {
					// Read before removeFromCache, which resets the repository of the old
					// instance.
					boolean initRepository = destination.repositoryDestination != null;

					// false marks the old instance changed rather than deleted, because a
					// replacement is cached under the same name right after.
					removeFromCache(context, destinationName, false);

					destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());

					context.getDestinations().put(destinationName, destination);

					// maybe new Repository should be loaded
					if (initRepository) {
						// Loading the repository eagerly is best effort: any Exception is
						// swallowed and the replacement is still returned.
						try {
							destination.getRepository();
						} catch (Exception ex) {
							// ignored
						}
					}
				}
			} else {
				if ((comp & UPDATE_OLD) != 0) {
					// Both factories are looked up for the still-current instance before
					// setProperties; each one that exists is told to pick up the changed settings,
					// and a missing one is skipped.
					ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(context, destination, false, false);
					ClientFactory factoryRepo = ConnectionManager.getConnectionManager().getFactory(context, destination, true, false);
					destination.setProperties(properties, provider.getClass().getName());
					if (factory != null)
						factory.updateDestination(destination);
					if (factoryRepo != null)
						factoryRepo.updateDestination(destination);
				}

				// A changed repository destination keeps the same destination instance and only
				// releases and resets its cached repository.
				if ((comp & CHANGE_REP) != 0) {
					context.getRepositoryManager().releaseRepository(destination);
					destination.resetRepository();
				}
			}
		}

		// properties is non-null here because every path above with null properties throws. For
		// type 'W', an SSLContext is fetched unless jco.client.use_tls is present and false, and a
		// client certificate only when jco.client.tls_client_certificate_logon is true. This runs
		// on every update, even when comp was 0.
		if (destination.type == 'W') {

			String useTLS = properties.getProperty("jco.client.use_tls");
			if (useTLS == null || JCoRuntime.toBoolean(useTLS))
				destination = updateSSLContext(destination);

			String clientCertLogon = properties.getProperty("jco.client.tls_client_certificate_logon");
			if (JCoRuntime.toBoolean(clientCertLogon))
				destination = updateClientCertificate(destination);
		}

		return destination;
	}

	/**
	 * Returns null unchanged when the provider has no entry, otherwise the normalized copy from
	 * checkAndCopyProperties, never the provider's own object.
	 */
	private Properties getProperties(String destinationName) throws JCoException {
		Properties properties;
		properties = provider.getDestinationProperties(destinationName);
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(256).append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") got from provider ").append(
					provider.getClass().getName());
			TenantContextManager tenantContextManager = JCoRuntimeFactory.getRuntime().getTenantContextManager();
			TenantContext context = tenantContextManager.getTenantContext();
			// only append tenant id if it is a multitenant scenario
			if (!tenantContextManager.isDefaultContext(context))
				sb.append(" in tenant ").append(context.getTenant());
			sb.append(" the following properties: ").append(Trace.bufferForConnectionProperties(properties));
			Trace.fireTrace(8, sb.toString());
		}
		if (properties != null)
			properties = checkAndCopyProperties(destinationName, properties);
		return properties;
	}

	/**
	 * Stores whatever the provider returns for this name, possibly null, in sslContext and returns
	 * the same instance, so the caller's reference stays valid.
	 */
	private RfcDestination updateSSLContext(RfcDestination destination) throws JCoException {
		try {
			destination.sslContext = provider.getSSLContext(destination.name);
			return destination;
		} catch (DataProviderException dpe) {
			if (Trace.isOn(4))
				Trace.fireTrace(4, new StringBuilder(220).append("[JCoAPI] JCoDestinationManager.getDestination(").append(
						destination.name).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName()).append(
						" which threw a DataProviderException during SSLContext update:").toString(), dpe);

			if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
				throw new JCoException(101, dpe.getMessage(), dpe);
			else
				throw new JCoException(156, dpe.getMessage(), dpe);
		}
	}

	/**
	 * Same pattern as updateSSLContext: the certificate from the provider is stored on the given
	 * instance, which is returned.
	 */
	private RfcDestination updateClientCertificate(RfcDestination destination) throws JCoException {
		try {
			destination.clientCert = provider.getClientCertificate(destination.name);
			return destination;
		} catch (DataProviderException dpe) {
			if (Trace.isOn(4))
				Trace.fireTrace(4, new StringBuilder(220).append("[JCoAPI] JCoDestinationManager.getDestination(").append(
						destination.name).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName()).append(
						" which threw a DataProviderException during X509Certificate update:").toString(), dpe);

			if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
				throw new JCoException(101, dpe.getMessage(), dpe);
			else
				throw new JCoException(156, dpe.getMessage(), dpe);
		}
	}

	/* ------------------------------------------------------------
	 * Implementation helpers etc.
	 * ------------------------------------------------------------
	 */

	protected JCoDestination searchDestination(String destinationName, String scopeType) throws JCoException
	{
		// Every lookup works on the tenant context of the caller, so two tenants can hold
		// different instances under the same name.
		TenantContext context = runtime.tenantManager.getTenantContext();
		
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		RfcDestination destination = destinations.get(destinationName);

		// Without a provider only cached destinations are returned; nothing is created or
		// revalidated.
		if(provider == null) 
		{
			if(Trace.isOn(2, true))
			{			
				Trace.fireTrace(2, 
						new StringBuilder(200)
							.append("[JCoAPI] JCoDestinationManager.getDestination(")
							.append(destinationName)
							.append(") called, but no DestinationDataProvider is registered ")
							.append(destination == null ? "=> throw JCO_ERROR_RESOURCE" : "=> return a cached destination")
							.toString());
			}
			
			if(destination == null)
				throw new JCoException(106,
		                               "JCO_ERROR_RESOURCE",
		                               new StringBuilder(150)
		                                   .append("Destination ")
		                                   .append(destinationName)
		                                   .append(" cannot be created because no DestinationDataProvider is registered")
		                                   .toString());       	
		}
		else 
		{
			// without event support the cached destination is checked against the provider on every lookup
			if(destination == null || !provider.supportsEvents()){
				destination = update(context, destinationName, destination);
			}	
		}
		
		// A withCurrentUser destination is wrapped in a new RfcCustomizedDestination on every
		// lookup, built on the cached instance; the cache itself keeps the unwrapped one.
		if (destination.withCurrentUser) {    
	        destination = new RfcCustomizedDestination(context, destinationName, destination.properties, "destination for a current user configuration", destination);
		}

		// A null or empty scopeType returns the destination as chosen above; otherwise the scoped
		// variant is derived from that instance, wrapped or not.
		if (scopeType != null && scopeType.length() > 0) {
	        destination = destination.getDestinationForScope(scopeType);
		}

		return destination;
	}


	/**
	 * Three tiers. Null properties give REMOVE_OLD|NOT_FOUND. A different Properties class or a
	 * change in a connection key gives REMOVE_OLD|CREATE_NEW. Otherwise, pool settings add
	 * UPDATE_OLD and repository_destination adds CHANGE_REP. A key in none of the lists, such as
	 * jco.client.tls_client_certificate_logon, yields 0.
	 */
	private int compare(RfcDestination cachedDestination, Properties actual)
	{
		int result = 0;
		if (actual == null)
			result = REMOVE_OLD | NOT_FOUND;
		else {
			Properties cached = cachedDestination.properties;
			// The class check comes first, so a provider that switches Properties subclasses
			// forces a new instance even when every value matches.
			if (actual.getClass() != cached.getClass() )
				result = REMOVE_OLD | CREATE_NEW;
			else if(	!isPropertyValueEqual("jco.client.trace",		actual, cached)
				||	!isPropertyValueEqual("jco.client.cpic_trace",   actual, cached)
				||  !isPropertyValueEqual("jco.client.client",		actual, cached)
				||	!isPropertyValueEqual("jco.client.sysnr",		actual, cached)
				||	!isPropertyValueEqual("jco.client.ashost",		actual, cached)
				||	!isPropertyValueEqual("jco.client.r3name",		actual, cached)
				||	!isPropertyValueEqual("jco.client.group",		actual, cached)
				||	!isPropertyValueEqual("jco.client.mshost",		actual, cached)
				||	!isPropertyValueEqual("jco.client.msserv",		actual, cached)
				||	!isPropertyValueEqual("jco.client.sticky",		actual, cached)
				||	!isPropertyValueEqual("jco.client.saprouter",	actual, cached)
				||	!isPropertyValueEqual("jco.client.gwhost",		actual, cached)
				||	!isPropertyValueEqual("jco.client.gwserv",		actual, cached)
				||	!isPropertyValueEqual("jco.client.tphost",		actual, cached)
				||	!isPropertyValueEqual("jco.client.tpname",		actual, cached)
				||	!isPropertyValueEqual("jco.client.use_sapgui",	actual, cached)
				||	!isPropertyValueEqual("jco.client.codepage",		actual, cached)
				||	!isPropertyValueEqual("jco.client.pcs",			actual, cached)
				||	!isPropertyValueEqual("jco.client.delta",		actual, cached)
				||	!isPropertyValueEqual("jco.client.getsso2",		actual, cached)
				||	!isPropertyValueEqual("jco.client.use_basxml",	actual, cached)
				||	!isPropertyValueEqual("jco.client.network",		actual, cached)
				||	!isPropertyValueEqual("jco.client.serialization_format", actual, cached)
				||	!isPropertyValueEqual("jco.client.deny_initial_password", actual, cached)
				||	!isPropertyValueEqual("jco.destination.repository.user", 	actual, cached)
				||	!isPropertyValueEqual("jco.destination.repository.passwd",	actual, cached)
				||	!isPropertyValueEqual("jco.destination.repository.snc_mode",  	actual, cached)
				||	!isPropertyValueEqual("jco.client.snc_mode",         actual, cached)
				||	!isPropertyValueEqual("jco.client.snc_qop",          actual, cached)
				||	!isPropertyValueEqual("jco.client.snc_partnername",  actual, cached)
				||	!isPropertyValueEqual("jco.client.snc_sso",  		actual, cached)
				||	!isPropertyValueEqual("jco.client.snc_lib",  		actual, cached)
				||	!isPropertyValueEqual("jco.client.wshost",  			actual, cached)
				||	!isPropertyValueEqual("jco.client.wsport",  			actual, cached)
				
				||	!isPropertyValueEqual("jco.client.proxy_host",    actual, cached)
				||	!isPropertyValueEqual("jco.client.proxy_port",    actual, cached)
				||	!isPropertyValueEqual("jco.client.proxy_user",    actual, cached)
				||	!isPropertyValueEqual("jco.client.proxy_passwd",  actual, cached)
				
				||	!isPropertyValueEqual("jco.client.use_tls",    				actual, cached)
				||	!isPropertyValueEqual("jco.client.tls_trust_all",    		actual, cached)
				||	!isPropertyValueEqual("jco.client.tls_p12_file",    			actual, cached)
				||	!isPropertyValueEqual("jco.client.tls_p12_passwd",    		actual, cached)
				
				||	!isPropertyValueEqual("jco.destination.ws_ping_check_interval",  actual, cached)
				
				||	!isPropertyValueEqual("jco.client.type",    				actual, cached)
				
				||	!isPropertyValueEqual("jco.destination.auth_type",	   		  	actual, cached)
				
				||	!isPropertyValueEqual("jco.client.cloud_connector_version",    	actual, cached)
				||	!isPropertyValueEqual("jco.client.cloud_connector_location_id",	actual, cached)
			)
			{
				result = REMOVE_OLD | CREATE_NEW;
			}
			else
			{				
				
				// User and credential keys are compared only when the cached auth type is not
				// CURRENT_USER; for CURRENT_USER destinations, changes to them alone never force a
				// new instance.
				if(!"CURRENT_USER".equals(cached.getProperty("jco.destination.auth_type")) &&
						(!isPropertyValueEqual("jco.client.user", 			actual, cached)
						||	!isPropertyValueEqual("jco.client.alias_user",			actual, cached)
						||	!isPropertyValueEqual("jco.client.passwd", 			actual, cached)
						||	!isPropertyValueEqual("jco.client.lang", 				actual, cached)
						||	!isPropertyValueEqual("jco.client.extid_data", 		actual, cached)
						||	!isPropertyValueEqual("jco.client.extid_type", 		actual, cached)
						||	!isPropertyValueEqual("jco.client.snc_myname", 		actual, cached)
						||	!isPropertyValueEqual("jco.client.mysapsso2", 		actual, cached)
						||	!isPropertyValueEqual("jco.client.x509cert", 		actual, cached))
				){
					result = REMOVE_OLD | CREATE_NEW;					
				}
				else
				{	
					// Reached only when no replacing difference was found, so UPDATE_OLD and
					// CHANGE_REP never combine with REMOVE_OLD, and both can be set together.
					if(!isPropertyValueEqual("jco.client.lcheck",				actual, cached)
						||  !isPropertyValueEqual("jco.destination.peak_limit",			actual, cached)
						||  !isPropertyValueEqual("jco.destination.pool_capacity",		actual, cached)
						||  !isPropertyValueEqual("jco.destination.expiration_time",		actual, cached)
						||  !isPropertyValueEqual("jco.destination.expiration_check_period",	actual, cached)
						||  !isPropertyValueEqual("jco.destination.max_get_client_time",			actual, cached)
						||  !isPropertyValueEqual("jco.destination.pool_check_connection",			actual, cached)
						||  !isPropertyValueEqual("jco.destination.repository_roundtrip_optimization",	actual, cached)
					)
						result |= UPDATE_OLD;													

					if(!isPropertyValueEqual("jco.destination.repository_destination",	actual, cached))
						result |= CHANGE_REP;
				}
			}						
		}
		return result;		
	}

	/**
	 * Null-aware equality: two absent keys are equal, and an absent value against a present one is
	 * a change. For example, cached "10" against absent gives false, and absent against absent
	 * gives true through the reference check.
	 */
	private static boolean isPropertyValueEqual(String key, Properties actual, Properties cached) 
	{
		String actualValue = actual.getProperty(key);
		String cachedValue = cached.getProperty(key);
				
		if (cachedValue == actualValue || cachedValue != null && cachedValue.equals(actualValue)) 
			return true;
		return false;
	}
		
	/**
	 * Returns a clone in which every value is a String. An empty instance or a key mapped to null
	 * raises group 120, non-String values become their toString form, secure keys are converted or
	 * removed, and a missing auth type is filled in. The provider's instance is only read.
	 */
	protected Properties checkAndCopyProperties(String destinationName, Properties properties)
								throws JCoException
	{
		if (properties.isEmpty()) {
			throw new JCoException(120,
							       "JCO_ERROR_EXTENSION",
							       new StringBuilder(230)
							           .append("An empty Properties instance of class ")
							           .append(properties.getClass().getName())
							           .append(" was returned from provider ")
							           .append(provider == null ? "<null>" : provider.getClass().getName())
							           .append(" for destination ")
							           .append(destinationName)
							           .toString());
		}
			
		// The clone keeps the provider's Properties class, which compare later checks; edits go to
		// the copy while the loop enumerates the original.
		Properties copied = (Properties)properties.clone();
		String skipKey = null;
		// At most one key is exempt from the loop. jco.client.mysapsso2 wins when both keys are
		// present, and jco.client.x509cert is then processed like any other key.
		if (properties.containsKey("jco.client.mysapsso2"))
			skipKey = "jco.client.mysapsso2";
		else if (properties.containsKey("jco.client.x509cert"))
			skipKey = "jco.client.x509cert";

		Enumeration<Object> keys = properties.keys();
		while(keys.hasMoreElements()) 
		{
			Object   objKey   = keys.nextElement();
			String   strKey   = objKey.toString();
			// the logon ticket or certificate value is copied unchanged, without conversion to a String
			if (skipKey != null && skipKey.equals(strKey))
				continue;
			
			Object   objValue = properties.get(objKey);
			// A single key whose value is null aborts the whole copy with group 120 naming that
			// key.
			if(objValue == null) 
			{
				throw new JCoException(120,
									   "JCO_ERROR_EXTENSION",
									   new StringBuilder(320)
										   .append("An inconsistent Properties instance of class ")
										   .append(properties.getClass().getName())
										   .append(" was returned from provider ")
										   .append(provider == null ? "<null>" : provider.getClass().getName())
										   .append(" for destination ")
										   .append(destinationName)
										   .append(": Illegal <null> value is stored for the contained key '")
										   .append(strKey)
										   .append('\'')
										   .toString());
			}
			if(securePropertyKeys.contains(strKey)) {
				String strValue = objValue.toString();
				// Values of 48 or more characters are decoded first; shorter ones are used as
				// given, and the null check below also covers the decoded result.
				if (strValue.length() >= 48)
        			strValue = Obfuscator.decode(strValue);
				// The trim runs only when the first character is a space. "  " becomes null and
				// the key is removed from the copy, while " x" is kept and converted.
				if (strValue != null && strValue.length() > 0 && (strValue.charAt(0) != ' ' || strValue.trim().length() > 0))
					strValue = JCoRuntime.createSecureString(strValue);
				else
					strValue = null;
				if (strValue != null)
					copied.put(strKey, strValue);				
				else
					copied.remove(strKey);				
			} else if(objValue instanceof String)
				continue;
			else {
				// For example, an Integer 10 for a pool size is stored as "10", so later
				// getProperty calls, which return null for non-String values, can see it.
				String strValue = objValue.toString();
				copied.put(strKey, strValue);
			}			
		}
		// determine the auth type property
		if (copied.getProperty("jco.destination.auth_type") == null) {
			// An explicit auth type from the provider is kept. Only inside SAP J2EE does a
			// destination with neither jco.client.user nor jco.client.alias_user default to
			// CURRENT_USER; everywhere else the default is CONFIGURED_USER.
			if (Environment.inSAPJ2EE()) {
				if (copied.getProperty("jco.client.user") == null && 
					copied.getProperty("jco.client.alias_user") == null) {
					copied.setProperty("jco.destination.auth_type", "CURRENT_USER");
				} else {
					copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
				}
			} else {					
				copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
			}
		}
		return copied;
	}
	
	/**
	 * Lists the IDs of the tenant's non-repository factories from a copy of the factory list; a
	 * cached destination without a factory does not appear.
	 */
	final List<String> getDestinationIDs(TenantContext context) {
		List<String> destIDs = new ArrayList<String>();
		ConnectionManager connMan = ConnectionManager.getConnectionManager();
		List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);
		for (ClientFactory cf : factories) {
			if (!cf.repositoryFactory)
				destIDs.add(cf.destinationId);
		}
		return destIDs;
	}
	
	/**
	 * Returns the IDs of factories whose originDestinationId is destinationID but whose own ID
	 * differs, so the origin itself is excluded.
	 */
	final List<String> getCustomDestinationIDs(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null)
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
		List<String> destIDs = new ArrayList<String>();
		ConnectionManager connMan = ConnectionManager.getConnectionManager();
		List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);
		for (ClientFactory cf : factories) {
			if (destinationID.equals(cf.originDestinationId) && !destinationID.equals(cf.destinationId))
				destIDs.add(cf.destinationId);
		}
		return destIDs;
	}
	
	/**
	 * Returns null when the destination has no repository destination monitor, while an unknown
	 * destination ID is an error (group 106).
	 */
	final String getRepositoryDestinationID(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null)
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
		InternalDestination dest = getDestinationByID(context, destinationID);
		if (dest == null)
			throw new JCoRuntimeException(106,
					"JCO_ERROR_RESOURCE", new StringBuilder(160)
				.append("Destination with ID ").append(destinationID)
				.append(" does not exist")
				.toString());
		JCoDestinationMonitor repoDestMonitor = dest.getRepositoryDestinationMonitor();
		if (repoDestMonitor == null)
			return null;
		
		return repoDestMonitor.getDestinationID();
	}
	
	/**
	 * When the ID is not among cached destinations, the ConnectionManager's factory for that ID is
	 * used instead; repository factories are excluded. A new RfcDestinationMonitor is built when
	 * the factory holds none.
	 */
	final JCoDestinationMonitor getDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null)
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
		InternalDestination dest = getDestinationByID(context, destinationID);
		if (dest != null)
			return dest.getMonitor(); 
		
		ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context, destinationID);
		if (factory != null && !factory.repositoryFactory) {
			RfcDestinationMonitor monitor = factory.getDestinationMonitor();
			if (monitor != null)
				return monitor;
			return new RfcDestinationMonitor(factory);
		}
		
		throw new JCoRuntimeException(106,
				"JCO_ERROR_RESOURCE", new StringBuilder(160)
			.append("Destination with ID ").append(destinationID)
			.append(" does not exist")
			.toString());
	}
	
	/**
	 * Unlike getDestinationMonitor there is no factory fallback, and the returned monitor may be
	 * null.
	 */
	final JCoDestinationMonitor getRepositoryDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null)
			throw new JCoRuntimeException(131,
					"JCO_ERROR_ILLEGAL_ARGUMENT", "Destination ID is null and not allowed");
		InternalDestination dest = getDestinationByID(context, destinationID);
		if (dest == null)
			throw new JCoRuntimeException(106,
					"JCO_ERROR_RESOURCE", new StringBuilder(160)
				.append("Destination with ID ").append(destinationID)
				.append(" does not exist")
				.toString());
		return dest.getRepositoryDestinationMonitor();
	}

	/**
	 * Linear scan over a copy of the keys, returning the first cached destination whose
	 * getDestinationID equals destinationID, or null when none matches.
	 */
	final InternalDestination getDestinationByID(TenantContext context, String destinationID) throws JCoRuntimeException {
		InternalDestination dest = null;
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		List<String> destKeys = new ArrayList<String>(destinations.keySet());
		for (String destKey : destKeys){
			dest = destinations.get(destKey);
			if (dest.getDestinationID().equals(destinationID))
				return dest;
		}
		return null;
	}
}
