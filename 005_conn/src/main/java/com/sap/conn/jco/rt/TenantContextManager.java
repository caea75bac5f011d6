package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.TenantProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to the tenant context of the current tenant, as reported by the registered tenant provider.
 */
public class TenantContextManager
{
	private ConcurrentHashMap<String, TenantContext> tenants = new ConcurrentHashMap<String, TenantContext>();
	private TenantContext                           defaultTenantContext = new TenantContext("JCoSingleTenant");

	/** Determines the current tenant; if null, the default context is used. */
	private TenantProvider                          tenantProvider;
	
	/**
	 * Clearing on null drops every per-tenant context. The default context is kept and is used
	 * from then on.
	 */
	void updateTenantProvider(TenantProvider provider)
	{
		tenantProvider = provider;
		if( provider==null )
		   tenants.clear();
	}
	
	/**
	 * Gets the tenant provider that is registered with the TenantContextManager.
	 *
	 * @return The registered TenantProvider, or null if none is registered
	 */
	TenantProvider getTenantProvider() {
		return tenantProvider;
	}

	TenantContext getTenantContext()
	{
		TenantProvider provider = tenantProvider;
		if( provider==null )
			return defaultTenantContext;
		
		String tenant = provider.getCurrentTenant();

		TenantContext context = tenants.get(tenant);
		if( context!=null )
			return context;

		// Second lookup under the lock, so concurrent first calls for one tenant create only one
		// context. The lock-free get above serves tenants that already exist.
		synchronized( tenants )
		{
			context = tenants.get(tenant);
			if( context!=null )
				return context;
			
			if( Trace.isOn(32) )
				Trace.fireTrace(32,new StringBuilder(200).append("[JCoAPI] TenantContextManager.getTenantContext(").append(tenant).append(") detected a new tenant and created a context for it").toString());
			
			context = new TenantContext(tenant);
			tenants.put(tenant, context);
			
			return context;
		}
	}
	
	boolean isDefaultContext(TenantContext tenantContext) {
		return tenantContext == defaultTenantContext;
	}

	/**
	 * With a provider this is the live values view of the map, not a copy. Without one it is a new
	 * list holding only the default context.
	 */
	Collection<TenantContext> getAllTenants()
	{
		if( tenantProvider==null )
		{
			ArrayList<TenantContext> wrapper = new ArrayList<TenantContext>();
			wrapper.add(defaultTenantContext);
			return wrapper;
		}
		return tenants.values();
	}
}
