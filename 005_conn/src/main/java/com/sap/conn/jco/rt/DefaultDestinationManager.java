/*
 * Keeps a per-tenant cache of RfcDestination objects built from the properties a
 * DestinationDataProvider returns, and hands out cached, current-user or scoped destinations on
 * lookup. getDestinationInstance leads to searchDestination, which calls update when the name is
 * not cached or the provider sends no events. update fetches and normalizes properties through
 * getProperties and checkAndCopyProperties, then compare turns the difference from the cached
 * properties into bit flags that decide whether to rebuild, adjust in place, reset the repository
 * or drop the entry. The provider's deleted and updated events drive the same path for the current
 * tenant, and swapping the provider revalidates every cached entry of every tenant. The remaining
 * methods find destinations and monitors by destination ID, through the name cache and the
 * ConnectionManager's client factories.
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DefaultDestinationManager extends JCoDestinationManager implements DestinationDataEventListener
{
	/**
	 * The flags are distinct powers of two, so compare can OR several into one int; for example, a
	 * changed client gives REMOVE_OLD|CREATE_NEW = 3, and a changed pool capacity together with a
	 * new repository destination gives UPDATE_OLD|CHANGE_REP = 12.
	 */
	final static private int REMOVE_OLD = 1;
	final static private int CREATE_NEW = 2;
	final static private int UPDATE_OLD = 4;
	final static private int CHANGE_REP = 8;
	final static private int NOT_FOUND = 16;
	
	/**
	 * Keys whose values checkAndCopyProperties replaces with the result of
	 * JCoRuntime.createSecureString; the set is filled once in the static block and only read
	 * afterwards.
	 */
	private static final HashSet<String> securePropertyKeys = new HashSet<String> (4);
	
	/**
	 * Stays null until a non-null provider is passed; while it is null, searchDestination can only
	 * return destinations that are already cached.
	 */
	private DestinationDataProvider provider;
	private JCoRuntime runtime;
	
	static  {
		// add properties that have to be converted to SecureString
		securePropertyKeys.add("jco.client.passwd");
		securePropertyKeys.add("jco.destination.repository.passwd");
		securePropertyKeys.add("passwd");
	}
	
	DefaultDestinationManager(DestinationDataProvider destinationProvider)
	{
		// The runtime must be set before updateDestinationDataProvider runs, because that method
		// walks runtime.tenantManager.
		runtime = JCoRuntimeFactory.getRuntime();
		updateDestinationDataProvider(destinationProvider);
	}
	
	/**
	 * Swaps in a new provider and revalidates every cached destination of every tenant against it;
	 * a null argument is ignored and the current provider is kept. The listener is registered only
	 * when supportsEvents() is true, which matters because searchDestination skips the provider
	 * for cached names in exactly that case.
	 */
	final void updateDestinationDataProvider(DestinationDataProvider destinationProvider)
	{
		if(destinationProvider != null) {
			provider = destinationProvider;
			if(destinationProvider.supportsEvents())
				destinationProvider.setDestinationDataEventListener(this);
			
			Collection<TenantContext> allTenants = runtime.tenantManager.getAllTenants();
			Iterator<TenantContext> iter = allTenants.iterator();
			while(iter.hasNext()) {
				TenantContext context = iter.next();
				// Names are copied into a list first because update and removeFromCache change
				// this same Hashtable, and iterating its live key set while it changes would fail.
				List<String> cachedDestNames = new ArrayList<String>();
				Hashtable<String, RfcDestination> destinations = context.getDestinations();
	    		cachedDestNames.addAll(destinations.keySet());
	    		for(String cachedDestName : cachedDestNames){
	    			try {
	    				update(context, cachedDestName, destinations.get(cachedDestName));
	    			} catch (JCoException jex){
	    				// Group 106 is what update throws when the provider no longer knows the
	    				// name, so the entry is dropped and marked deleted; any other failure is
	    				// only traced, and the old entry stays cached.
	    				if(jex.getGroup() == 106){
	    					// destination is no longer available
	    					// -> remove this destination from cache
	    					removeFromCache(context, cachedDestName, true);
	    				}
	    				else
	    					Trace.fireTraceCritical("[JCoAPI] Exception during update of cached destination:", jex);
	    			}
	    		}
			}
		}
	}
	
	public JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException
	{
 		if(Trace.isOn(1, true) && Trace.isOn(0x08)) {
			Trace.fireTrace(0x08, new StringBuilder("[JCoAPI] JCoDestinationManager.getDestination(")
		 										.append(destinationName)
			 									.append(") calls on provider ")
												.append(provider == null ? "null" : provider.getClass().getName())
												.toString());
		}
		// A null name is rejected with group 106 before any lookup; scopeType may be null or
		// empty, and then no scoped destination is derived.
		if(destinationName == null)
 			throw new JCoException(106, "JCO_ERROR_RESOURCE", 
 	    						"Destination name is null when looking up a destination. " +
 	    						"Please specify a destination name.");
 	    return searchDestination(destinationName, scopeType);
	}

    /*************************************************************************************
     * start DestinationDataEventListener implementation
     */
	public void deleted(String destinationName)
	{
		// Events act only on the context returned by getTenantContext(), so other tenants keep
		// their cached entry for the same name.
		TenantContext context = runtime.tenantManager.getTenantContext();
		if(Trace.isOn(32, true))
    		Trace.fireTrace(32, new StringBuilder("[JCoAPI] JCoDestinationManager got DELETED event for destination ")
    												.append(destinationName)
    												.toString());
    	removeFromCache(context, destinationName, true);
	}
	
	
	/**
	 * Drops the named entry and tears down what depends on it: its client factories in the
	 * ConnectionManager, the repository held by the repository manager, and the destination's own
	 * repository reference. wasDeleted decides whether the old object is marked deleted or marked
	 * changed; an unknown name does nothing.
	 */
	private void removeFromCache(TenantContext context, String destinationName, boolean wasDeleted)
	{
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		RfcDestination destination = (RfcDestination)destinations.remove(destinationName);
		if(destination != null) {
			ConnectionManager.getConnectionManager().removeFactories(context, destination);
			context.getRepositoryManager().releaseRepository(destination);
			destination.resetRepository();
			if(wasDeleted)
				destination.markDeleted();
			else
				destination.markChanged();
		}
	}
	
	
	/**
	 * Refreshes only names already cached in the current tenant; an event for an uncached name
	 * does nothing, since searchDestination asks the provider for an uncached name anyway.
	 */
	public void updated(String destinationName)
	{
		TenantContext context = runtime.tenantManager.getTenantContext();
		if(Trace.isOn(32, true))
    		Trace.fireTrace(32, new StringBuilder("[JCoAPI] JCoDestinationManager got UPDATED event for destination ")
    															.append(destinationName)
    												.toString());
		try {
			Hashtable<String, RfcDestination> destinations = context.getDestinations();
			RfcDestination destination = (RfcDestination)destinations.get(destinationName);
			if(destination != null) {
				destination = update(context, destinationName, destination);
				if(destination == null){
					StringBuilder buf = new StringBuilder("[JCoAPI] DestinationDataProvider ");
					buf.append(provider == null ? "null" : provider.getClass().getName())
				   	    .append(" returned null on update of destination ");
					if (!(runtime.tenantManager.isDefaultContext(context)))
						buf.append(destinationName).append(" in tenant ").append(context.getTenant());
				    Trace.fireTrace(4, buf.toString());
				}
			}
		} catch (JCoException jex) {
			// Failures are traced and not passed back to the event source. This includes group 106
			// for a name the provider has dropped, and update has already removed that entry
			// before throwing.
			Trace.fireTraceCritical(new StringBuilder("[JCoAPI] DestinationDataEventListener.updated(")
												.append(destinationName)
												.append(") called on provider ")
												.append(provider == null ? "null" : provider.getClass().getName())
												.append(" threw exception: ")
												.append(jex.toString())
												.toString());
		}
	}
	
	
	/**
	 * Reconciles one name: fetches fresh properties, then creates, rebuilds, adjusts or removes
	 * the cache entry, and returns the destination now cached. destination is the cached instance
	 * or null. A JCoException from the provider passes through. A DataProviderException becomes
	 * group 101 for INVALID_CONFIGURATION and 156 otherwise. Any other Throwable is kept and
	 * treated like missing properties.
	 */
	private RfcDestination update(TenantContext context, String destinationName, RfcDestination destination) throws JCoException
	{
		Properties properties = null;
		Throwable destinationProviderException = null;
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		try {
    		properties = getProperties(destinationName);
    	}catch (JCoException jex) {
    		if(Trace.isOn(4)) {
				Trace.fireTrace(4, new StringBuilder("[JCoAPI] JCoDestinationManager.getDestination(")
														.append(destinationName)
														.append(") called provider ")
														.append(provider == null ? "null" : provider.getClass().getName())
														.append(" which returned an invalid configuration")
														.toString(), jex);
			}
			throw jex;
    	}catch (DataProviderException dpe) {
    		if (Trace.isOn(4)) {
    			Trace.fireTrace(4, new StringBuilder("[JCoAPI] JCoDestinationManager.getDestination(")
					.append(destinationName)
					.append(") called provider ")
					.append(provider == null ? "null" : provider.getClass().getName())
					.append(" which threw a ")
					.append(dpe.toString())
					.toString(), dpe);
		}
			if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
				throw new JCoException(101, dpe.getMessage(), dpe);
    		}
    		else {
    			throw new JCoException(156, dpe.getMessage(), dpe);
    		}
    	}catch (Throwable th) {
    		// properties stays null here, so a cached entry is later removed as NOT_FOUND, and an
    		// uncached name fails with group 106 whose message and cause carry this Throwable.
    		destinationProviderException = th;
    		if(Trace.isOn(8, true)) {
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoDestinationManager.getDestination(")
												.append(destinationName)
												.append(" called provider ")
												.append(provider == null ? "null" : provider.getClass().getName())
												.append(" which threw a ")
												.append(th.toString())
												.toString(), th);
    		}
    	}
	
		/*******************************************************************************************************
		 * Check if destination exists and add new destination to hashtable if not
		 */
		int comp;
		
		// Example: on the first lookup of name A, properties from the provider create and cache a
		// new RfcDestination, while a null result throws group 106 saying A does not exist.
		if(destination == null) { // destination is not in cache
    		if(properties == null) {
    			if(Trace.isOn(8)) {
					Trace.fireTrace(0x08, new StringBuilder("[JCoAPI] JCoDestinationManager.getDestination(")
														.append(destinationName)
														.append(") called provider ")
														.append(provider == null ? "null" : provider.getClass().getName())
														.append(" and returned ")
														.append(destinationProviderException)
														.append(" on update")
														.toString());
				}
    			
	    		StringBuilder buf = new StringBuilder("Destination ").append(destinationName);
	    		if(destinationProviderException == null)
	    			buf.append(" does not exist");
	    		else
	    			buf.append(" could not be created: ").append(destinationProviderException.toString());
        		throw new JCoException(106, 
        								"JCO_ERROR_RESOURCE", 
										buf.toString(),
										destinationProviderException);
    		}
    		else {
    			if(Trace.isOn(16)) {
    				StringBuilder buffer = new StringBuilder(100);
	    			buffer.append("[JCoAPI] DestinationManager.searchDestination(")
	    				.append(destinationName)
	    				.append(") CREATE_NEW");
					Trace.fireTrace(16, buffer.toString());
	    		}
    			// create new destination
	    		destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
	    		// Cached under the same key that later lookups, events and removeFromCache use.
	    		destinations.put(destinationName, destination);
    		}
    	}
    	else { // destination is in cache
    		// The flag value chooses the branch below; 0 means no watched property changed, and
    		// the cached instance is returned untouched.
    		comp = compare(destination, properties);
    		if(Trace.isOn(16)) {
    			StringBuilder buffer = new StringBuilder(100);
	    		buffer.append("[JCoAPI] DestinationManager.searchDestination(")
							.append(destinationName)
							.append(") got from provider ")
							.append(provider == null ? "null" : provider.getClass().getName());		    			
    			if((comp & REMOVE_OLD) != 0)
    				buffer.append(" REMOVE_OLD");
    			if((comp & NOT_FOUND) != 0)
    				buffer.append(" NOT_FOUND");
    			if((comp & CREATE_NEW) != 0)
    				buffer.append(" CREATE_NEW");
    			if((comp & UPDATE_OLD) != 0)
    				buffer.append(" UPDATE_OLD");
    			if((comp & CHANGE_REP) != 0)
    				buffer.append(" CHANGE_REP");
    			if((comp & (REMOVE_OLD|CREATE_NEW|UPDATE_OLD|CHANGE_REP|NOT_FOUND)) == 0)
    				buffer.append(" NO ACTION - properties have not been changed");
    			Trace.fireTrace(16, buffer.toString());
    		}
    		if((comp & REMOVE_OLD) != 0) { 
    			// a significant changed happened that make a transparent update impossible.
    			// -> delete the cached destination and create a new one (properties are different)
    			if((comp & NOT_FOUND) != 0) { // destination is not in provider anymore
    				removeFromCache(context, destinationName, true);
    				if(Trace.isOn(72)) {
	    				Trace.fireTrace(72, new StringBuilder("[JCoAPI] JCoDestinationManager.getDestination(")
																				.append(destinationName)
																				.append(") called provider ")
																				.append(provider == null ? "null" : provider.getClass().getName())
																				.append(" and returned null")
																				.toString());
    				}
	    			// The entry is already gone at this point, so a later lookup of the same name
	    			// asks the provider again and creates a fresh destination if properties come
	    			// back.
	    			throw new JCoException(106, 
		    				"JCO_ERROR_RESOURCE", 
							new StringBuilder("Destination ")
								.append(destinationName)
				    			.append(" does not exist anymore")
		    					.toString(),
		    				destinationProviderException);
    			}
    			if((comp & CREATE_NEW) != 0) { 
    	    		// Read before removeFromCache, because that call resets the old instance's
    	    		// repository. If the old destination had a repository destination, the new one
    	    		// builds its repository at once, and any failure there is ignored so the
    	    		// rebuilt destination is still returned.
    	    		boolean initRepository = destination.repositoryDestination != null;
    				// Marked changed rather than deleted, because the name lives on in the new
    				// instance put under the same key.
    				removeFromCache(context, destinationName, false);
    	    		destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
    	    		destinations.put(destinationName, destination);
    	    		if(initRepository) {
    	    			try {
    	    				destination.getRepository(); // init repository destination also
    	    			}
    	    			catch(Exception ex) {
    	    				// do nothing;
    	    			}
    	    		}
    			}
    		}
    		else {
    			// only marginal changes have happened in provider, 
    			// therefore no close of open connections is neccessary.
    		
    			if((comp & UPDATE_OLD) != 0) {
    				// Both the normal and the repository factory of the still-cached instance are
    				// fetched. After setProperties, each factory that exists is told to take the
    				// new values, so the pools keep running; a missing factory (null) is skipped.
    				ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(context, destination, false, false);
    				ClientFactory factoryRepo = ConnectionManager.getConnectionManager().getFactory(context, destination, true, false);
    				destination.setProperties(properties, provider.getClass().getName());
    				if(factory != null) {
    					factory.updateDestination(destination);
    				}
    				if(factoryRepo != null) {
    					factoryRepo.updateDestination(destination);
    				}
    			}
    			if((comp & CHANGE_REP) != 0) {
    				// A different repository_destination only releases and resets the cached
    				// repository; the destination object and its connection factories stay as they
    				// are.
    				context.getRepositoryManager().releaseRepository(destination);
    				destination.resetRepository();
    			}
    		}
    	}
		// The result is either the cached instance (possibly updated in place) or a newly cached
		// one; every path that removes the entry throws instead.
		return destination;
	}
	/**
	 * Asks the provider for the raw properties and, if there are any, returns a normalized copy
	 * from checkAndCopyProperties. null passes through and means the provider does not know the
	 * name. The trace sees the raw properties before conversion.
	 */
	private Properties getProperties(String destinationName) throws JCoException {
		Properties properties = provider.getDestinationProperties(destinationName);
		if(Trace.isOn(32)) {
			Trace.fireTrace(32, new StringBuilder("[JCoAPI]  JCoDestinationManager.getDestination(")
				.append(destinationName)
				.append(") got from provider ")
				.append(provider == null ? "null" : provider.getClass().getName())
				.append(" the following properties: ")
				.append(Trace.bufferForConnectionProperties(properties).toString())
				.toString());
		}
		if(properties != null) {
    		properties = checkAndCopyProperties(properties);
    	}
		return properties;
	}

	/*************************************************************************************
     * end DestinationDataEventListener implementation
     */
	protected JCoDestination searchDestination(String destinationName, String scopeType) throws JCoException
	{
		// Resolves a name in the current tenant. With no provider, only a cached entry can be
		// returned; otherwise the provider is asked when the name is uncached or when the provider
		// sends no events. Event-capable providers keep cached entries current through updated and
		// deleted instead.
		TenantContext context = runtime.tenantManager.getTenantContext();
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		RfcDestination destination = (RfcDestination)destinations.get(destinationName);
    	if(provider == null) {
    		if(Trace.isOn(2, true)) {
    			Trace.fireTrace(2, 
        				new StringBuilder(200)
        					.append("[JCoAPI] DefaultDestinationManager.getDestinationInstance(")
        					.append(destinationName)
        					.append(") called, but no DestinationDataProvider is registered")
        					.append(destination == null ? " => throw JCO_ERROR_RESOURCE" : " => return a cached destination")
        					.toString());
    		}
    		if(destination == null)
	    		throw new JCoException(106,
					"JCO_ERROR_RESOURCE",
					new StringBuilder(150)
						.append("Destination ")
						.append(destinationName)
						.append(" cannot be created, because no DestinationDataProvider is registered")
						.toString());
    	}
    	else {
    		// Example: with supportsEvents() true and A cached, A is returned without a provider
    		// call; with supportsEvents() false, every lookup goes through update and so through
    		// compare.
    		if(destination == null || !provider.supportsEvents())
    			destination = update(context, destinationName, destination);
    	}
    	// destination is non-null here, because every null path above throws. For a
    	// withCurrentUser destination, each lookup returns a new RfcCustomizedDestination wrapping
    	// the cached one, so the cached instance itself is not handed out.
    	if(destination.withCurrentUser) {
			// replace by destination for a current user configuration 
			// (all non-static data of the cached destination without user data);
			destination = new RfcCustomizedDestination(context, 
														destinationName, 
														destination.properties, 
														"destination for a current user configuration", 
														destination);
		}
	    // replace by destination for a scope data (all non-static data of the main destination);
	    if(scopeType != null && scopeType.length() > 0)
	    	destination = (RfcDestination)destination.getDestinationForScope(scopeType);
	    
		// The result is thus the cached instance, a current-user wrapper, or the scope destination
		// derived from either.
		return destination;
	}

	/*
	 * Compares cached destination with new properties
	 */
	private int compare(RfcDestination cacheddestination, Properties last)
	{
		// Works in tiers. A missing property set gives REMOVE_OLD|NOT_FOUND = 17. A difference in
		// any connection, logon, SNC, trace or cloud-connector key gives REMOVE_OLD|CREATE_NEW =
		// 3. Otherwise, pool and check settings give UPDATE_OLD and the repository destination
		// gives CHANGE_REP, which can combine. Keys not named here are never compared, so changing
		// them triggers no action.
		int result = 0;
		if(last == null)
			result |= REMOVE_OLD | NOT_FOUND; // no update possible because the destination was deleted
		else {
			Properties cached = cacheddestination.properties;
			if(	!isPropertyValueEqual("jco.client.trace", last, cached) || 
				!isPropertyValueEqual("jco.client.cpic_trace", last, cached) || 
				!isPropertyValueEqual("jco.client.client", last, cached) || 
				!isPropertyValueEqual("jco.client.user", last, cached) || 
				!isPropertyValueEqual("jco.client.alias_user", last, cached) || 
				!isPropertyValueEqual("jco.client.passwd", last, cached) || 
				!isPropertyValueEqual("jco.client.lang", last, cached) || 
				!isPropertyValueEqual("jco.client.extid_data", last, cached) || 
				!isPropertyValueEqual("jco.client.extid_type", last, cached) || 
				!isPropertyValueEqual("jco.client.sysnr", last, cached) || 
				!isPropertyValueEqual("jco.client.ashost", last, cached) || 
				!isPropertyValueEqual("jco.client.r3name", last, cached) || 
				!isPropertyValueEqual("jco.client.group", last, cached) || 
				!isPropertyValueEqual("jco.client.mshost", last, cached) || 
				!isPropertyValueEqual("jco.client.msserv", last, cached) || 
				!isPropertyValueEqual("jco.client.sticky", last, cached) || 
				!isPropertyValueEqual("jco.client.saprouter", last, cached) || 
				!isPropertyValueEqual("jco.client.gwhost", last, cached) || 
				!isPropertyValueEqual("jco.client.gwserv", last, cached) || 
				!isPropertyValueEqual("jco.client.tphost", last, cached) || 
				!isPropertyValueEqual("jco.client.tpname", last, cached) || 
				!isPropertyValueEqual("jco.client.codepage", last, cached) || 
				!isPropertyValueEqual("jco.client.delta", last, cached) || 
				!isPropertyValueEqual("jco.client.pcs", last, cached) || 
				!isPropertyValueEqual("jco.client.use_sapgui", last, cached) || 
				!isPropertyValueEqual("jco.destination.repository.user", last, cached) || 
				!isPropertyValueEqual("jco.destination.repository.passwd", last, cached) || 
				!isPropertyValueEqual("jco.destination.repository.snc_mode", last, cached) || 
				!isPropertyValueEqual("jco.client.snc_mode", last, cached) || 
				!isPropertyValueEqual("jco.client.snc_qop", last, cached) || 
				!isPropertyValueEqual("jco.client.snc_myname", last, cached) || 
				!isPropertyValueEqual("jco.client.snc_partnername", last, cached) || 
				!isPropertyValueEqual("jco.client.snc_sso", last, cached) || 
				!isPropertyValueEqual("jco.client.snc_lib", last, cached) || 
				!isPropertyValueEqual("jco.client.type", last, cached) || 
				!isPropertyValueEqual("jco.client.dest", last, cached) || 
				!isPropertyValueEqual("jco.client.deny_initial_password", last, cached) ||
				!isPropertyValueEqual("jco.destination.auth_type", last, cached) ||
				!isPropertyValueEqual("jco.client.cloud_connector_version", last, cached) ||
				!isPropertyValueEqual("jco.client.cloud_connector_location_id", last, cached)) 
			result |= REMOVE_OLD | CREATE_NEW;
			else {
				// check assertion-ticket/x509 only for CONFIGURED_USER authentication
				if("CONFIGURED_USER".equals(cached.getProperty("jco.destination.auth_type"))
					&& ( !isPropertyValueEqual("jco.client.mysapsso2", last, cached) ||
					   !isPropertyValueEqual("jco.client.x509cert", last, cached))){
					result |= REMOVE_OLD | CREATE_NEW;
				}
				else {
					// Also reached when the cached auth type is not CONFIGURED_USER, so differing
					// ticket or certificate values then cause no rebuild. The settings in this
					// tier can be applied to the live destination, as UPDATE_OLD does in update.
					if(!isPropertyValueEqual("jco.client.lcheck", last, cached) ||
					   !isPropertyValueEqual("jco.destination.pool_capacity", last, cached) ||
					   !isPropertyValueEqual("jco.destination.peak_limit", last, cached) ||
					   !isPropertyValueEqual("jco.destination.expiration_time", last, cached) ||
					   !isPropertyValueEqual("jco.destination.expiration_check_period", last, cached) ||
					   !isPropertyValueEqual("jco.destination.max_get_client_time", last, cached) ||
					   !isPropertyValueEqual("jco.destination.repository_roundtrip_optimization", last, cached) ||
					   !isPropertyValueEqual("jco.destination.pool_check_connection", last, cached)) 
					result |= UPDATE_OLD;
					
					if(!isPropertyValueEqual("jco.destination.repository_destination", last, cached)) 
					result |= CHANGE_REP;
				}
			}
		}
		return result;
	}
	
	
	private boolean isPropertyValueEqual(String key, Properties cached, Properties actual)
	{
		// A key missing from both sets counts as equal, because both lookups return null; a key
		// set on one side only, or with different text, does not. The test gives the same answer
		// whichever set is passed first.
		String actualValue = (String)actual.getProperty(key);
		String cachedValue = (String)cached.getProperty(key);
		if(cachedValue == actualValue || (cachedValue != null && cachedValue.equals(actualValue)))
			return true;
		else
			return false;
	}
	
	protected Properties checkAndCopyProperties(Properties properties) throws JCoException 
    {
        // Returns a clone of the provider's properties with three changes: values under
        // securePropertyKeys become secure strings, non-String values become their toString()
        // text, and jco.destination.auth_type gets a default. The provider's own Properties object
        // is only read.
        Properties copied = (Properties)properties.clone();
        String skipKey = null;
        // Only one ticket key is skipped from conversion, and mysapsso2 wins over x509cert; the
        // skipped entry stays in the copy exactly as cloned.
        if(properties.containsKey("jco.client.mysapsso2"))
        	skipKey = "jco.client.mysapsso2";
        else if(properties.containsKey("jco.client.x509cert"))
        	skipKey = "jco.client.x509cert";
        
        Object objKey = null;
        Object objValue = null;
        String strKey = null;
        String strValue = null;
        for(Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();) {
            objKey = keys.nextElement();
            strKey = objKey.toString();
            if(skipKey != null && skipKey.equals(strKey))
            	continue;
            objValue = properties.get(objKey);
            if(securePropertyKeys.contains(strKey)) {
                strValue = objValue.toString();
                if(strValue.length() >= 48)
                    strValue = Obfuscator.decode(strValue);
                if(strValue == null) {
                    copied.remove(strKey);
                } else {
                     strValue = JCoRuntime.createSecureString(strValue);
                     copied.put(strKey, strValue);
                 }
            } else
            if(!(objValue instanceof java.lang.String)) {
                strValue = objValue.toString();
                copied.put(strKey, strValue);
            }
        }
        // if no auth_type is set, identify correct value
        if (copied.getProperty("jco.destination.auth_type") == null) {
        	// Example: inside the server environment the Environment check detects, a set with
        	// neither user nor alias_user gets CURRENT_USER, and a set with either gets
        	// CONFIGURED_USER; outside it the default is always CONFIGURED_USER. An auth type the
        	// provider already set is kept.
        	if (Environment.inSAPJ2EE()) {
        		if(copied.getProperty("jco.client.user") == null && copied.getProperty("jco.client.alias_user") == null)
	        		copied.setProperty("jco.destination.auth_type", "CURRENT_USER");
	        	else
	        		copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
        	} else {
        		copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
        	}
        }
        return copied;
    }
	
	public final List<String> getDestinationIDs(TenantContext context) {
		// Builds the list from a snapshot of the tenant's client factories, so it reflects
		// destinations that have a factory, not the name cache; repository factories are left out.
		List<String> destIDs = new ArrayList<String> ();
		ConnectionManager connMan = ConnectionManager.getConnectionManager();
		List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);
		for (ClientFactory cf : factories) {
			// no ordinary destination -> IDs of repository destinations are not contained
			if (!cf.repositoryFactory)
				destIDs.add(cf.destinationId);
		}
		return destIDs;
	}
	
	public final List<String> getCustomDestinationIDs (TenantContext context, String destinationID) throws JCoRuntimeException{
		if (destinationID == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
					"Destination ID is null, which is not allowed");
		// Collects the IDs of factories derived from the given destination: their origin ID
		// matches, but their own ID differs, which leaves out the destination itself.
		List<String> destIDs = new ArrayList<String> ();
		ConnectionManager connMan = ConnectionManager.getConnectionManager();
		List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);
		for (ClientFactory cf : factories) {
			if (destinationID.equals(cf.originDestinationId) && !destinationID.equals(cf.destinationId))
				destIDs.add(cf.destinationId);
		}
		return destIDs;
	}
	
	public final String getRepositoryDestinationID (TenantContext context, String destinationID) throws JCoRuntimeException{
		if (destinationID == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
					"Destination ID is null, which is not allowed");
		// Looks only in the name cache, so an ID known just to a factory fails with group 106;
		// null is returned when the destination has no repository destination monitor.
		InternalDestination dest = getDestinationByID(context, destinationID);
		if (dest == null)
			throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", 
					new StringBuilder(80).append("Destination with ID ").append(destinationID)
											.append(" does not exist").toString());
		JCoDestinationMonitor repoDestMonitor = dest.getRepositoryDestinationMonitor();
		if (repoDestMonitor == null)
			return null;
		else
			return repoDestMonitor.getDestinationID();
	}
	
	public final JCoDestinationMonitor getDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
					"Destination ID is null, which is not allowed");
		// A cached destination answers from its own monitor. Other IDs fall back to the
		// ConnectionManager, where a repository factory counts as not found. When the factory has
		// no monitor yet, a new RfcDestinationMonitor over that factory is returned.
		InternalDestination dest = getDestinationByID(context, destinationID);
		// is destination a destination initially retrieved from provider?
		if (dest != null)
			return dest.getMonitor();
		ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context, destinationID);
		if (factory == null || factory.repositoryFactory)
			throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", 
					new StringBuilder(80).append("Destination with ID ").append(destinationID)
											.append(" does not exist").toString());
		RfcDestinationMonitor monitor = factory.getDestinationMonitor();
		if (monitor != null)
			return monitor;
		return new RfcDestinationMonitor(factory);
	}
	
	public final JCoDestinationMonitor getRepositoryDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
					"Destination ID is null, which is not allowed");
		// Unlike getDestinationMonitor, there is no factory fallback: the ID must belong to a
		// cached destination, and the returned monitor may be null.
		InternalDestination dest = getDestinationByID(context, destinationID);
		if (dest == null)
			throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", 
					new StringBuilder(80).append("Destination with ID ").append(destinationID)
											.append(" does not exist").toString());
		return dest.getRepositoryDestinationMonitor();
	}
	
	final InternalDestination getDestinationByID(TenantContext context, String destinationID) throws JCoRuntimeException {
		InternalDestination dest = null;
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		// Linear scan over a snapshot of the current keys, comparing each destination's ID. An
		// entry removed between the snapshot and get gives null and is skipped, and null is
		// returned when no cached destination has that ID.
		List<String> destKeys = new ArrayList<String> (destinations.keySet());
		for (String destKey : destKeys) {
			dest = destinations.get(destKey);
			if (dest != null && dest.getDestinationID().equals(destinationID))
				return dest;
		}
		return null;
	}

}
