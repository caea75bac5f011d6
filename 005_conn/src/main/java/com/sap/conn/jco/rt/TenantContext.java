/*
 * Holds the per-tenant runtime registries: client factories, creation counters, destinations, a
 * repository manager, servers, server configurations, message server instances and detached client
 * connections. Most collections are handed out as live references, so callers share and lock them
 * themselves. Detached clients sit in three parallel lists: connection, destination ID and display
 * group name. The methods here update all three together under the detachedClients lock, so one
 * index names the same entry in each.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TenantContext {
	
	private String tenant;
	private HashMap<String, ClientFactory> factories;
	private HashMap<String,AtomicInteger> creationSemaphores;
	private ArrayList<ClientConnection> detachedClients;
	private ArrayList<String> detachedClientDestinationIds;
	private ArrayList<String> detachedClientGroupNames;
	private Hashtable<String, RfcDestination> destinations;
	private RepositoryManager repositoryManager;
	private Hashtable<String, ServerInternal> availableServers;
	private Hashtable<String, Properties> availableServerCfgs;
	/**
	 * Weak keys: an entry can vanish once its key string is no longer strongly referenced
	 * elsewhere.
	 */
	private WeakHashMap<String, MessageServerInternal> availableMessageServerInstances;
	
	TenantContext(final String tenant) {
		factories = new HashMap<>();
		creationSemaphores = new HashMap<>();
		detachedClients = new ArrayList<>();
		detachedClientDestinationIds = new ArrayList<>();
		detachedClientGroupNames = new ArrayList<>();
		// Hashtable synchronizes each call on its own; the HashMap and ArrayList fields above do
		// not.
		destinations = new Hashtable<>(29);
		repositoryManager = new RepositoryManager();
		availableServers = new Hashtable<>();
		availableServerCfgs = new Hashtable<>();
		availableMessageServerInstances = new WeakHashMap<>();
		this.tenant = tenant;
	}

	String getTenant() {
		return tenant;
	}
	
	HashMap<String, ClientFactory> getFactories() {
		return factories;
	}
	
	HashMap<String,AtomicInteger> getCreationSemaphores() {
		return creationSemaphores;
	}

	ArrayList<ClientConnection> getDetachedClients() {
		return detachedClients;
	}
	
	Object[][] getDetachedConnectionsForMonitor() {
		Object[][] returnArray = null;
		// Returns null rather than an empty array when there are no detached clients. Otherwise
		// row 0 holds the connections and row 1 their group names at matching indexes.
		if (detachedClients.size() > 0)
		{
			returnArray = new Object[2][];
			synchronized (detachedClients) {
				returnArray[0] = detachedClients.toArray(new ClientConnection[detachedClients.size()]);
				returnArray[1] = detachedClientGroupNames.toArray(new String[detachedClientGroupNames.size()]);
			}
		}
		return returnArray;
	}

	void addDetachedClient(final String destinationId, final ClientConnection client) {
		synchronized (detachedClients) {
			detachedClients.add(client);
			// A missing or empty destination ID is stored as an empty string with the group name
			// "single client"; otherwise an ID such as ABC becomes "ABC (detached)".
			if (destinationId != null && destinationId.length() > 0) {
				detachedClientDestinationIds.add(destinationId);
				detachedClientGroupNames.add(new StringBuilder(destinationId.length() + 11).append(destinationId).append(" (detached)").toString());
			} else {
				detachedClientDestinationIds.add("");
				detachedClientGroupNames.add("single client");
			}
		}
	}
	
	boolean removeDetachedClient(final ClientConnection client) {
		synchronized (detachedClients) {
			if (detachedClients.size() > 0) {
				// indexOf compares with equals; the first match is removed from all three lists at
				// the same index.
				int index = detachedClients.indexOf(client);
				if (index >= 0) {
					detachedClients.remove(index);
					detachedClientDestinationIds.remove(index);
					detachedClientGroupNames.remove(index);
					return true;
				}
			}
			return false;
		}
	}

	ClientConnection removeDetachedClient(final String destinationId) {
		synchronized (detachedClients) {
			if (detachedClients.size() > 0) {
				// Matches the first entry stored with this ID, so an empty ID finds the first
				// single client; returns null if nothing matches.
				int index = detachedClientDestinationIds.indexOf(destinationId);
				if (index >= 0) {
					detachedClientDestinationIds.remove(index);
					detachedClientGroupNames.remove(index);
					return detachedClients.remove(index);
				}
			}
			return null;
		}
	}

	Hashtable<String, RfcDestination> getDestinations() {
		return destinations;
	}

	RepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	Hashtable<String, ServerInternal> getAvailableServers() {
		return availableServers;
	}
	
	Hashtable<String, Properties> getAvailableServerCfgs() {
		return availableServerCfgs;
	}

	WeakHashMap<String, MessageServerInternal> getAvailableMessageServerInstances() {
		return availableMessageServerInstances;
	}

	@Override
	public String toString() {
		// Trace summary with counts of destinations, client factories and repositories, for
		// example "Tenant T1 D: 3, P:2 ,R1".
		return
			new StringBuilder("Tenant ").append(tenant).append(" D: ")
				.append(destinations.size()).append(", P:")
				.append(factories.size()).append(" ,R")
				.append(repositoryManager.size()).toString();
	}
}
