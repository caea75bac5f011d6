/*
 * Exposes pool statistics for one destination through the monitor interface. Values are read live
 * from an attached ClientFactory, or from snapshot fields when no factory is attached. The
 * constructor links monitor and factory both ways, and removeClientFactory copies the factory's
 * figures into the fields before it detaches. getClientFactory lazily reattaches a factory found
 * by destination ID and hands it the saved maxUsed. markChanged and markDeleted invalidate the
 * monitor for good; after that every statistics getter throws, while the three ID getters and
 * isValid keep working.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 *	Implementation of JCoDestinationMonitor interface. 
 */
final class RfcDestinationMonitor implements JCoDestinationMonitor {
	/**
	 * Starts VALID; only markChanged and markDeleted move it away, and nothing in this class sets
	 * it back.
	 */
	private DestinationState state = DestinationState.VALID;
	private ClientFactory clientFactory = null;
	String destinationId = null;
	String originDestinationId = null;
	String destinationName = null;
	/**
	 * Snapshot fields: each getter refreshes its field while a factory is attached, and
	 * removeClientFactory fills them on detach. With no factory they are returned unchanged.
	 */
	long lastActiveTimestamp = 0l;
	int maxUsed = 0;
	int peakLimit = 0;
	int capacity = 0;

	RfcDestinationMonitor(ClientFactory factory) {
		destinationId = factory.getDestinationID();
		originDestinationId = factory.getOriginDestinationID();
		destinationName = factory.getDestinationName();
		// Links both ways: the factory is told about this monitor, and the monitor keeps the
		// factory.
		factory.setDestinationMonitor(this);
		clientFactory = factory;
	}

	void markChanged() {
		state = DestinationState.CHANGED;
		if (clientFactory != null) {
			// Detaches from the factory. The null check makes a repeated mark call, or a mark
			// after detaching, skip this step.
			clientFactory.removeDestinationMonitor();
			clientFactory = null;
		}
	}

	void markDeleted() {
		state = DestinationState.DELETED;
		if (clientFactory != null) {
			clientFactory.removeDestinationMonitor();
			clientFactory = null;
		}
	}

	ClientFactory getClientFactory() {
		// Any non-VALID state throws error 180 before a factory lookup, so an invalidated monitor
		// never reattaches.
		if (state != DestinationState.VALID) {
			StringBuilder errmsg = new StringBuilder(128)
				.append("Destination monitor is invalid. The monitored destination with ID ")
				.append(destinationId)
				.append(" has been ").append(state == DestinationState.CHANGED ? "changed." : "removed.");
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoAPI] " + errmsg);
			}
			throw new JCoRuntimeException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", errmsg.toString());
		}
		// Lazy reattach: looks up the current tenant's factory with the same destination ID. If
		// none exists the method returns null, and callers fall back to snapshots or zero.
		if (clientFactory == null) {
			TenantContext context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
			ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context, destinationId);
			if (factory != null) {
				// Passes the high-water mark saved at detach time to the new factory, so a
				// previously reported maximum such as 7 is handed on instead of being lost.
				factory.setMaxUsed(maxUsed);
				factory.setDestinationMonitor(this);
				clientFactory = factory;
			}
		}
		return clientFactory;
	}

	void removeClientFactory(ClientFactory factory) {
		// Only the attached factory is detached; a call for any other factory leaves the state and
		// snapshots unchanged.
		if (clientFactory == factory) {
			originDestinationId = factory.getOriginDestinationID();
			lastActiveTimestamp = factory.getLastActivityTimestamp();
			maxUsed = factory.getMaxUsed();
			peakLimit = factory.getPeakLimit();
			capacity = factory.getCapacity();
			clientFactory = null;
		}
	}

	@Override
	public long getLastActivityTimestamp() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			lastActiveTimestamp = factory.getLastActivityTimestamp();
		}
		return lastActiveTimestamp;
	}

	@Override
	public int getMaxUsedCount() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			maxUsed = factory.getMaxUsed();
		}
		return maxUsed;
	}

	@Override
	public int getPeakLimit() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			peakLimit = factory.getPeakLimit();
		}
		return peakLimit;
	}

	@Override
	public int getPoolCapacity() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			capacity = factory.getCapacity();
		}
		return capacity;
	}

	@Override
	public int getPooledConnectionCount() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			return factory.getPooledConnectionCount();
		} else {
			// Live-only counts have no snapshot, so a detached monitor reports 0.
			return 0;
		}
	}

	@Override
	public int getUsedConnectionCount() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			return factory.getNumUsed();
		} else {
			return 0;
		}
	}

	@Override
	public int getWaitingThreadCount() {
		ClientFactory factory = getClientFactory();
		if (factory != null) {
			return factory.getNumWaitingThreads();
		} else {
			return 0;
		}
	}

	@Override
	public List<? extends JCoConnectionData> getConnectionsData() {
		ClientFactory factory = getClientFactory();
		// Returns a fresh list for each call, filled by the factory, and empty when no factory is
		// attached.
		List<MonitoredConnectionData> monitoredData = new ArrayList<>();
		if (factory != null) {
			factory.getMonitoredData(monitoredData);
		}
		return monitoredData;
	}

	@Override
	public String getDestinationID() {
		return destinationId;
	}

	@Override
	public String getOriginDestinationID() {
		return originDestinationId;
	}

	@Override
	public String getDestinationName() {
		return destinationName;
	}

	@Override
	public boolean isValid() {
		return (state == DestinationState.VALID);
	}

}
