package com.sap.conn.jco.ext;

/**
 * Tells the runtime which tenant the current thread works for. An instance is registered with
 * {@link Environment#registerTenantProvider(TenantProvider)}.
 */
public interface TenantProvider
{
	/**
	 * @return the tenant of the current thread
	 */
	String getCurrentTenant();
}
