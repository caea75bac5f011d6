package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.ObjectList;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Connection pool of one destination (or of its repository connections). Up to the pool capacity
 * idle connections are kept open; at most peak limit connections are in use at the same time.
 * A thread finding the pool exhausted waits up to the max get client time for a released
 * connection. Idle connections are closed once they were unused for the expiration time.
 */
class PoolingFactory extends ClientFactory
{
	/**
	 * The idle connections; the one released last is handed out first. Changed only under mutex.
	 */
	ObjectList<ClientConnection> available = new ObjectList<ClientConnection>(10, 10);

	private int capacity = 1;
	private int peakLimit = Integer.MAX_VALUE;
	private long maxGetClientTime = 30000;
	private boolean checkPooledConnection = false;
	private SSLContext sslContext;
	protected char destinationType;

	/**
	 * Threads waiting for a connection, and connections taken from the pool or being opened that
	 * are not yet allocated; the latter count against the peak limit.
	 */
	private int numWaitingThreads = 0;
	private int numPending = 0;

	PoolingFactory(InternalDestination dest, boolean forRepository)
	{
		super(dest, forRepository);
	}

	/**
	 * Takes the pool settings and the logon data of the destination and opens the first connection,
	 * the master, which checks the logon data and gives the attributes of the partner. The master
	 * goes into the pool afterwards. Only RfcDestination instances are accepted.
	 */
	@Override
	protected void init(InternalDestination dest) throws JCoException
	{
		RfcDestination destination = (RfcDestination) dest;
		Properties props = destination.getAllProperties();
		if (repositoryFactory)
			setRepositoryLogonData(props);
		sslContext = destination.getSslContext();
		destinationType = destination.getType();
		setPoolSettings(destination);

		ClientConnection client = new ClientConnection(props);
		client.context = context;
		client.pool = this;
		client.middleware.initialize(client.properties, sslContext);
		client.connect();
		master = client;
		setAttributes(client.getAttributes());

		if (Trace.isOn(16))
			Trace.fireTrace(16, new StringBuilder(160).append("[JCoAPI] Created pool ").append(getName())
				.append(" with capacity ").append(capacity).append(" and peak limit ").append(peakLimit).toString());

		boolean close;
		synchronized (mutex)
		{
			close = available.size() >= capacity;
			if (!close)
				available.push(client);
		}
		if (close)
			closeClient(client);
	}

	/**
	 * The repository connections log on with the repository user and password, if one is given,
	 * and without debugging or GUI.
	 */
	private static void setRepositoryLogonData(Properties props)
	{
		String repUser = props.getProperty("jco.destination.repository.user");
		if (repUser != null && repUser.length() > 0)
		{
			props.setProperty("jco.client.user", repUser);
			props.remove("jco.client.alias_user");
			String repPasswd = props.getProperty("jco.destination.repository.passwd");
			if (repPasswd != null)
				props.setProperty("jco.client.passwd", repPasswd);
			else
				props.remove("jco.client.passwd");
			props.remove("jco.client.mysapsso2");
			props.remove("jco.client.x509cert");
			props.remove("jco.client.oidc_bearer_token");
			props.setProperty("jco.client.snc_sso", "0");
		}
		String repSncMode = props.getProperty("jco.destination.repository.snc_mode");
		if (repSncMode != null && repSncMode.length() > 0)
			props.setProperty("jco.client.snc_mode", repSncMode);
		props.remove("jco.client.abap_debug");
		props.remove("jco.client.use_sapgui");
	}

	private void setPoolSettings(RfcDestination destination)
	{
		maxGetClientTime = destination.getMaxGetClientTime();
		checkPooledConnection = destination.isPooledConnectionChecked();
		expirationCheckPeriod = destination.getExpirationCheckPeriod();
		setExpirationTime(destination.getExpirationTime());
		setCapacity(destination.getPoolCapacity());
		setPeakLimit(destination.getPeakLimit());
	}

	/**
	 * The pool settings of a changed destination take effect at once.
	 */
	@Override
	void updateDestination(InternalDestination dest)
	{
		super.updateDestination(dest);
		if (dest instanceof RfcDestination)
			setPoolSettings((RfcDestination) dest);
	}

	@Override
	protected int getCapacity()
	{
		return capacity;
	}

	/**
	 * Idle connections above a lowered capacity are closed.
	 */
	@Override
	void setCapacity(int newCapacity)
	{
		List<ClientConnection> toClose = new ArrayList<ClientConnection>();
		synchronized (mutex)
		{
			capacity = newCapacity < 0 ? 0 : newCapacity;
			while (available.size() > capacity)
				toClose.add(available.pop());
		}
		for (ClientConnection client : toClose)
			closeClient(client);
	}

	@Override
	int getPeakLimit()
	{
		return peakLimit;
	}

	/**
	 * Waiting threads are woken, since a raised limit may let them open a connection.
	 */
	@Override
	void setPeakLimit(int peak)
	{
		synchronized (mutex)
		{
			peakLimit = peak <= 0 ? Integer.MAX_VALUE : peak;
			mutex.notifyAll();
		}
	}

	/**
	 * Open connections of the pool, in use and idle.
	 */
	@Override
	int getCurrentPoolSize()
	{
		synchronized (mutex)
		{
			return allocated.size() + available.size();
		}
	}

	@Override
	int getPooledConnectionCount()
	{
		synchronized (mutex)
		{
			return available.size();
		}
	}

	@Override
	int getNumWaitingThreads()
	{
		return numWaitingThreads;
	}

	/**
	 * Hands out an idle connection or opens a new one while fewer than peak limit connections are
	 * in use. Otherwise the caller waits up to the max get client time and then gets
	 * JCO_ERROR_RESOURCE.
	 */
	@Override
	protected ClientConnection getClient() throws JCoException
	{
		ClientConnection client;
		long waitUntil = 0;
		synchronized (mutex)
		{
			while (true)
			{
				client = available.pop();
				if (client != null || allocated.size() + numPending < peakLimit)
				{
					numPending++;
					break;
				}
				long now = System.currentTimeMillis();
				if (waitUntil == 0)
					waitUntil = now + maxGetClientTime;
				long wait = waitUntil - now;
				if (wait <= 0)
				{
					throw new JCoException(106, "JCO_ERROR_RESOURCE", new StringBuilder(200)
						.append("Connection pool ").append(getName()).append(" is exhausted. The current pool size limit (peak limit) is ")
						.append(peakLimit).append(" connections.").toString());
				}
				numWaitingThreads++;
				try
				{
					mutex.wait(wait);
				}
				catch (InterruptedException ie)
				{
					Thread.currentThread().interrupt();
					throw new JCoException(106, "JCO_ERROR_RESOURCE", "Interrupted while waiting for a connection of pool " + getName(), ie);
				}
				finally
				{
					numWaitingThreads--;
				}
			}
		}

		boolean success = false;
		try
		{
			if (client == null)
				client = createClient();
			else
				revalidate(client);
			success = true;
		}
		finally
		{
			synchronized (mutex)
			{
				numPending--;
				if (success)
				{
					client.pool = this;
					client.state |= ClientConnection.STATE_USED;
					allocate(client);
					setMaxUsed(allocated.size());
				}
				else
				{
					mutex.notify();
				}
			}
			if (!success && client != null)
				closeClient(client);
		}
		return client;
	}

	private ClientConnection createClient() throws JCoException
	{
		ClientConnection client = new ClientConnection(master.properties);
		client.context = context;
		client.pool = this;
		client.middleware.initialize(client.properties, sslContext);
		client.connect();
		return client;
	}

	/**
	 * A pooled connection whose handle is gone or which may not be used any more is connected
	 * again; with jco.destination.pool_check_connection it is pinged first.
	 */
	private void revalidate(ClientConnection client) throws JCoException
	{
		if (client.isValid() && !isPooledConnectionUsable(client))
			client.disconnect();
		if (client.isValid() && checkPooledConnection)
		{
			try
			{
				client.ping();
			}
			catch (JCoException ex)
			{
				if (Trace.isOn(8))
					Trace.fireTrace(8, "[JCoAPI] Pooled connection of pool " + getName() + " failed the check and is opened again: " + ex.toString());
				if (client.isValid())
					client.disconnect();
			}
		}
		if (!client.isValid())
			client.connect();
	}

	/**
	 * Whether an idle connection may be handed out again as it is.
	 */
	boolean isPooledConnectionUsable(ClientConnection client)
	{
		return true;
	}

	/**
	 * Resets the session of the released connection and keeps it while fewer than capacity
	 * connections are idle; otherwise, or when the connection is broken, it is closed.
	 */
	@Override
	protected void releaseClient(ClientConnection client) throws JCoException
	{
		if (client.middleware != null && client.isValid())
		{
			try
			{
				client.reset();
			}
			catch (JCoException ex)
			{
				if (Trace.isOn(8))
					Trace.fireTrace(8, "[JCoAPI] Reset of a released connection of pool " + getName() + " failed: " + ex.toString());
				closeClient(client);
			}
		}
		boolean close;
		synchronized (mutex)
		{
			deallocate(client);
			client.state &= ~ClientConnection.STATE_USED;
			close = client.middleware == null || !client.isValid() || available.size() >= capacity;
			if (!close)
			{
				client.last_active_timestamp = System.currentTimeMillis();
				available.push(client);
			}
			mutex.notify();
		}
		if (close)
			closeClient(client);
	}

	@Override
	protected void detachFromPool(ClientConnection connection) throws JCoException
	{
		synchronized (mutex)
		{
			deallocate(connection);
			connection.pool = null;
			connection.state &= ~ClientConnection.STATE_USED;
			mutex.notify();
		}
	}

	@Override
	protected void attachToPool(ClientConnection connection) throws JCoException
	{
		synchronized (mutex)
		{
			connection.pool = this;
			connection.context = context;
			connection.state |= ClientConnection.STATE_USED;
			allocate(connection);
			setMaxUsed(allocated.size());
		}
	}

	/**
	 * Closes an idle connection and takes it out of the pool; the caller holds mutex.
	 */
	void disconnectAndRemovePooledConnection(ClientConnection connection)
	{
		available.remove(connection);
		closeClient(connection);
	}

	/**
	 * Closes the idle connections unused for longer than the expiration time before the timeout of
	 * the pool itself is checked.
	 */
	@Override
	protected boolean isTimedOut(long now)
	{
		if (expirationTime > 0)
		{
			List<ClientConnection> expired = new ArrayList<ClientConnection>();
			synchronized (mutex)
			{
				for (int i = available.size() - 1; i >= 0; --i)
				{
					ClientConnection client = available.get(i);
					if (now - client.last_active_timestamp > expirationTime)
					{
						available.remove(client);
						expired.add(client);
					}
				}
			}
			for (ClientConnection client : expired)
				closeClient(client);
			if (!expired.isEmpty() && Trace.isOn(16))
				Trace.fireTrace(16, new StringBuilder(100).append("[JCoAPI] Closed ").append(expired.size())
					.append(" expired connections of pool ").append(getName()).toString());
		}
		return super.isTimedOut(now);
	}

	/**
	 * Closes the idle connections; the connections in use are handed to the tenant context.
	 */
	@Override
	protected void clear()
	{
		List<ClientConnection> toClose = new ArrayList<ClientConnection>();
		synchronized (mutex)
		{
			for (ClientConnection client = available.pop(); client != null; client = available.pop())
				toClose.add(client);
			mutex.notifyAll();
		}
		for (ClientConnection client : toClose)
			closeClient(client);
		super.clear();
	}

	private void closeClient(ClientConnection client)
	{
		try
		{
			if (client.middleware != null && client.isValid())
				client.disconnect();
		}
		catch (JCoException ex)
		{
			if (Trace.isOn(8))
				Trace.fireTrace(8, "[JCoAPI] Closing a connection of pool " + getName() + " failed: " + ex.toString());
		}
	}
}
