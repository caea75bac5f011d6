package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.ObjectList;

import java.util.List;

/**
 * <p>ClientFactory is an abstract class that provides basic resource management functionality enabling 
 * clients.
 * </p> 
 * 
 */
abstract class ClientFactory
{	
	/**
	 * Id of this client factory (pool). This is the string used for the destination config lookup of the pool.
	 */
	protected String      destinationId;
	/**
	 * In case this client factory (pool) belongs to the shared pool, this is the original destination ID 
	 * or the original default destination ID or <code>null</code> otherwise.
	 */
	protected String      originDestinationId;
	
	/**
	 * Name of the destination the client factory (pool) belongs to. 
	 */
	protected String      destinationName;

	/**
	 * <code>true</code> if the client factory (pool) is created to service only repository requests that
	 * are internally issued by JCo and <code>false</code> if the client factory (pool) is created for 
	 * application requests. 
	 */
	boolean            repositoryFactory;
	
	/**
	 * milliseconds, when original factory (pool) was requested last time 
	 */
	protected long     lastActiveTimestamp;
	
	/**
	 * The delete counter for delayed timeout
	 */
	private int       delayedTimeout = 0;	
		
	/**
	 * The remote absolute allocated client timeout in millis. <code>0</code>, if no timeout to be applied.
	 */
	protected long    expirationTime   = 0;
	
	/**
	 * The check period in milliseconds in which the timeout is checked. See timeout. 
	 */
	protected long    expirationCheckPeriod  = 10 * 60 * 1000;
	
	/**
	 * This list holds all clients allocated from this client factory (pool).
	 */
	protected ObjectList<ClientConnection> allocated = new ObjectList<ClientConnection>(10, 10);

	/**
	 * The master connection for ClientConnection in this client factory (pool)
	 * 
	 */
	ClientConnection master;
	
	/**
	 * Lock for every read and change of allocated. delayedTimeout and lastActiveTimestamp are
	 * written outside it.
	 */
	final Object mutex = new Object();
	
	/** 
	 * {@link RfcDestinationMonitor} where information are provided for statistics.
	 * 
	 */
	RfcDestinationMonitor destMonitor = null;
	
	/** 
	 * the maximum number of simultaneous allocated clients 
	 */
	private int     maxUsed;

	/**
	 * The attributes of the last connection.
	 */
	protected ConnectionAttributes attributes = null;

	TenantContext context;
		
	/**
	 * Creates a client factory (pool).
	 * @param dest The destination configuration of the client factory (pool), there is no default.
	 * @param forRepository <code>true</code> if the client factory (pool) is created to service only repository 
	 *                      requests that are internally issued by JCo (repository handling).
	 */
	protected ClientFactory(InternalDestination dest, boolean forRepository)
	{			
		// Must be set before setDestinationID, which picks the repository key or the destination
		// ID from it.
		repositoryFactory = forRepository;
		setDestinationID(dest);
		originDestinationId = dest.getOriginDestinationID(forRepository);
		context = dest.getTenantContext();
		destinationName = dest.getDestinationName();
		lastActiveTimestamp = System.currentTimeMillis();
	}

	void updateDestination(InternalDestination dest)
	{
		setDestinationID(dest);
	}

	private void setDestinationID(InternalDestination dest)
	{
		// Keeps the monitor's destinationId in step with this factory's ID, also when
		// updateDestination changes it.
		destinationId = repositoryFactory ? dest.getRepositoryKey() : dest.getDestinationID();
		RfcDestinationMonitor action = getDestinationMonitor();
		if (action != null)
			action.destinationId = destinationId;
	}

	protected abstract void init(InternalDestination dest) throws JCoException;
	
	/**
	 * Returns the id of the client factory (pool).
	 */
	final String getName()
	{
		return destinationId;
	}
	
	/**
	 * Returns the limit of simultaneously used clients.
	 */
	protected abstract int getCapacity();
	
	/**
	 * @param capacity The new size limit for the client factory (pool)
	 */
	abstract void setCapacity(int capacity);
	
	/**
	 * @return The number of simultaneously used clients from client factory (pool).
	 */
	abstract int getPeakLimit();
	
	/**
	 * @param peak New peak limit for the client factory (pool)
	 */
	abstract void setPeakLimit(int peak);
	
	/**
	 * @return The current size of the client factory (pool)
	 */
	abstract int getCurrentPoolSize();
    
	int getPooledConnectionCount()
	{
	    return 0;
	}
    
	/**
	 * @return The max used number of allocated clients.
	 */
	final int getMaxUsed()
	{
		return maxUsed;
	}
	
	/**
	 * Only ever raises the value, so it is a high-water mark. For example, maxUsed 5 with currUsed
	 * 3 stays 5.
	 */
	protected void setMaxUsed(int currUsed)
	{
		if (maxUsed < currUsed)
			maxUsed = currUsed;
	}
	
	/**
	 * Get number of used clients.
	 * @return The number of clients which are currently used.
	 */
	final int getNumUsed()
	{
		return allocated.size();
	}
			
	/** Tells when the last activity occurred,
	 * where activity can mean: allocate a client from the pool, release a client to the pool, clear the pool.
	 * @return The time stamp of the last activity on this client factory (pool)
	 */
	final long getLastActivityTimestamp()
	{
		return lastActiveTimestamp;
	}
	
	/**
	 * Tell the client factory (pool) that a client is allocated.
	 * @param client the allocated client
	 */
	protected void allocate(ClientConnection client)
	{
		// Any allocation restarts the timeout countdown in isTimedOut and counts as activity.
		synchronized(mutex) {
			allocated.add(client);
		}
		delayedTimeout = 0;
		lastActiveTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Tell the client factory (pool) that a client is released.
	 * @param client the released client
	 */
	protected void deallocate(ClientConnection client)
	{
		synchronized(mutex) {
			allocated.remove(client);
		}
		delayedTimeout = 0;
		lastActiveTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * The header counts this factory's own allocated list, while the loop walks the list passed
	 * in, so the two numbers can differ. Null entries are skipped but still use up a position
	 * number.
	 */
	protected String describeAllocatedClients(ObjectList<ClientConnection> allocatedClients) {
		StringBuilder sb = new StringBuilder(250);
		sb.append("Pool ").append(getName());
		sb.append(" created ").append(getNumUsed()).append(" clients");
		if (allocatedClients.size() > 0) {
			long now = System.currentTimeMillis();
			sb.append(':');
			for (int i = 0; i < allocatedClients.size(); ++i) {
				ClientConnection client = allocatedClients.get(i);
				if (client != null) {
					byte state = client.getState();
					long lastUsed = client.last_active_timestamp;
					long lastCall = client.start_time;
					// Pads so the numbers right-align. i 0..8 gets 4 spaces ("    1)"), i 9..98
					// gets 3 ("   10)"), and from i 99 on it gets 2.
					sb.append(JCoRuntime.CRLF).append("    ", 0, i<9?4:i<99?3:2).append(i+1).append(") client [");
					sb.append(client.getConnectionHandle());
					sb.append('/');
					sb.append(client.getConversationID());
					sb.append(']');
					// A start_time of 0 or less means no call was ever made. An executing client
					// reports only time since call start. Idle and closed clients also report time
					// since last use.
					if (lastCall > 0) {
						if ((state & 4) != 0) {
							// Client is executing a function call
							sb.append(" is executing since ");
						} else {
							if ((state & 2) != 0) {
								// Client is idle
								sb.append(" is idle since ");
							} else {
								// Client is closed
								sb.append(" is closed since ");
							}											
							sb.append(now - lastUsed).append(" ms, time since last execution is ");
						}
						sb.append(now - lastCall).append(" ms, function ")
						.append(client.rfm_name);
					} else {
						sb.append(" was allocated, but no calls were performed");
					}
					if(client.getSessionId() == null) {
						sb.append(" [stateless]");
					}else{
						sb.append(" [stateful session id: ").append(client.getSessionId()).append(']');
					} 
				}
			}
			sb.append(JCoRuntime.CRLF);
			
		}
		
		return sb.toString();
	}
	
	/**
	 * The number of waiting threads on the client factory (pool).
	 */
	abstract int getNumWaitingThreads();
		
	/**
	 * sets the new timeout. If 0, no timeout will be used.
	 * @param newExpirationTime absolute remote allocated timeout
	 */
	final void setExpirationTime(long newExpirationTime)
	{
		if (Trace.isOn(8))
			Trace.fireTrace(8,
						new StringBuilder(100).append("[JCoAPI] ClientFactory.setExpirationTime(")
							.append(newExpirationTime).append(") on pool ").append(destinationId).toString());
		expirationTime = newExpirationTime;
	}
	
	/**
	 * @return the check period in milliseconds in which the timeout is checked. 
	 */
	final long getExpirationCheckPeriod()
	{
		return expirationCheckPeriod;
	}

	/**
	 * Clears the allocated client list and hands the clients over to the context as detached clients.
	 */
	protected void clear()
	{
		// Allocated clients are unlinked from this pool and handed to the tenant context as
		// detached clients, all while holding mutex. The timestamp changes only if there was
		// something to clear.
		synchronized(mutex) {
			if (allocated.size() > 0)
			{
				// The loop ends when pop returns null, so it drains the whole list.
				for (ClientConnection client = allocated.pop(); client != null; client = allocated.pop())
				{
					client.pool = null;
					// Clears state bit 0x10 on the client being handed off.
					client.state &= ~0x10;
					context.addDetachedClient(destinationId, client);
				}
				lastActiveTimestamp = System.currentTimeMillis();
			}
		}
	}
	
	protected abstract ClientConnection getClient()	throws JCoException;
	
	protected abstract void releaseClient(ClientConnection con) throws JCoException;
	
	/** The client factory (pool) is considered timed out after it was observed more than twice in a row
	 * that no client is used and no activity took place for expirationCheckPeriod + expirationTime.
	 * @param now current timestamp
	 * @return whether the client factory (pool) is timed out
	 */
	protected boolean isTimedOut(long now)
	{
		// Idle window is the last activity plus check period plus expirationTime. With the default
		// 600000 ms and an expirationTime of 60000, more than 660000 ms must pass with no client
		// in use. Any failed condition resets the counter, and so does allocate or deallocate.
		if (now > lastActiveTimestamp + expirationCheckPeriod + expirationTime &&
			getNumUsed() == 0)
			delayedTimeout++;
		else
			delayedTimeout = 0;
		
		// Returns true only from the third consecutive qualifying call onward.
		return delayedTimeout > 2;
	}

	protected void setAttributes(ConnectionAttributes attrs)
	{
		attributes = attrs;
	}

	protected ConnectionAttributes getAttributes()
	{
		return attributes;
	}

	protected abstract void detachFromPool(ClientConnection connection) throws JCoException;
	
	protected abstract void attachToPool(ClientConnection connection) throws JCoException;

	void getMonitoredData(List<MonitoredConnectionData> monitoredData)
	{
		ObjectList<ClientConnection> allocatedCopy;
		// Copies under the lock, so the per-connection getMonitoredData calls run without holding
		// mutex. An empty list adds nothing.
		synchronized(mutex) {
			if (allocated.isEmpty())
				return;
			allocatedCopy =  allocated.clone();
		}
		// Draining the copy leaves allocated itself untouched.
		for (ClientConnection conn = allocatedCopy.pop(); conn != null; conn = allocatedCopy.pop())
		{
			monitoredData.add(conn.getMonitoredData());
		}
	}

	RfcDestinationMonitor getDestinationMonitor()
	{
		return destMonitor;
	}

	void setDestinationMonitor(RfcDestinationMonitor monitor)
	{
		// Setting the same monitor again is a no-op. A different one, or null, first detaches this
		// factory from the old monitor.
		if (this.destMonitor != monitor) {
			if(this.destMonitor != null) {
				removeDestinationMonitor();
			}
			this.destMonitor = monitor;
		}
	}

	void removeDestinationMonitor()
	{
		// A local copy, so the null check and the calls use the same reference.
		final RfcDestinationMonitor action = destMonitor;
		if (action != null)
		{
			action.removeClientFactory(this);
			destMonitor = null;
		}
	}

	/**
	 * @return the destinationId 
	 */
	final String getDestinationID()
	{
		return this.destinationId;
	}

	/**
	 * @return the originDestinationId
	 */
	final String getOriginDestinationID()
	{
		return originDestinationId;
	}
	
	/**
	 * Returns the name of the destination configuration for which the client factory (pool) was created. 
	 */
	final String getDestinationName()
	{
		return this.destinationName;
	}
	
	final TenantContext getContext() {
		return context;
	}

}
