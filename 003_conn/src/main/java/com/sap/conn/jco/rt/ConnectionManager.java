/*
 * Keeps process-wide maps of connection pools (ClientFactory) keyed by destination ID or
 * repository key, hands out ClientConnections from them and takes them back. A call runs
 * getClient, which creates the factory lazily in getFactory and checks the backend password state.
 * The caller then returns the connection through releaseClient, releaseWithCancel or clearClient.
 * Connections without a pool are kept as detached clients and are attached to a pool once one is
 * created for their destination ID. The first allowed instance becomes the singleton and registers
 * a shutdown hook that clears pools and disconnects detached clients.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.rfc.engine.PasswordState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

//The abstract class for maintaining a pool of connections to R/3 as well as the actual function calls
abstract class ConnectionManager {

	//the map of factories, used for the actual calls. Factories maintain the actual pools
	private static HashMap<String, ClientFactory> mFactories = new HashMap<String, ClientFactory>();

	//a semaphore that is temporarily needed during the creation of a Factory
	private static HashMap<String, AtomicInteger> mCreationSemaphores = new HashMap<String, AtomicInteger>();

	//used for the monitoring of clients which are detached from any factory
	private static ArrayList<ClientConnection> mDetachedClients = new ArrayList<ClientConnection>();
	/**
	 * Parallel to mDetachedClients: entry i holds the destination ID and monitoring group name of
	 * the client at index i, so every add and remove must change all three lists together under
	 * the mDetachedClients lock.
	 */
	private static ArrayList<String> mDetachedClientDestinationIds = new ArrayList<String>();
	private static ArrayList<String> mDetachedClientGroupNames = new ArrayList<String>();

	private static final HashSet<String> friendlyClasses = getFriendlyClasses();
	private static ConnectionManager singleton = null;

	private static HashSet<String> getFriendlyClasses() {
		HashSet<String> friends = new HashSet<String>();
		friends.add("com.sap.conn.jco.rt.JCoJ2EERuntime");
		friends.add("com.sap.conn.jco.rt.DefaultJCoRuntime");
		friends.add("com.sap.conn.jco.rt.JCoVMCRuntime");
		friends.add("com.sap.conn.jco.rt.VMCConnectionManager");
		friends.add("com.sap.conn.jco.rt.DefaultConnectionManager");
		return friends;
	}

	/**
	 * Run by the shutdown hook: pools are cleared first, then clients kept outside any pool are
	 * disconnected.
	 */
	private class PoolFinalizer implements Runnable {

		public void run() {
			clearAllFactories();
			closeAllDetachedClients();
		}
	}

	ConnectionManager() {
		// Only classes listed in friendlyClasses may create instances; any other caller gets
		// UnsupportedOperationException.
		if (JCoRuntime.checkAccess(friendlyClasses, "com.sap.conn.jco.rt.ConnectionManager") == false)
			throw new UnsupportedOperationException("It is not allowed to extend the ConnectionManager class");
		synchronized (ConnectionManager.class) {
			// Only the first instance becomes the singleton and registers the shutdown hook; later
			// instances are not stored. A failure to register the hook is traced, not thrown.
			if (singleton == null) {
				singleton = this;
				try {
					Runtime.getRuntime().addShutdownHook(new Thread(JCoRuntime.jcoThreadGroup, new PoolFinalizer(), "JCoPoolFinalizerThread"));
				}
				catch (Throwable t) {
					Trace.fireTraceCritical("[JCoAPI] Exception while adding ConnectionManager shutdown hook:", t);
				}
			}
		}
	}

	static ConnectionManager getConnectionManager() {
		if (singleton == null) {
			// With no instance yet, the runtime is requested, and whatever singleton then holds is
			// returned, possibly still null.
			JCoRuntimeFactory.getRuntime();
		}
		return singleton;
	}

	protected final void clearAllFactories() {
		if (Trace.isOn(4))
			Trace.fireTrace(4, "[JCoAPI] Clearing all connection pools");
		// Works on a copy so the map lock is not held while pools are cleared; an exception from
		// one factory is swallowed so the others are still cleared.
		List<ClientFactory> factories = getCopyOfAllFactories();
		for (ClientFactory factory : factories) {
			try {
				factory.clear();
			}
			catch (Exception e) {
			}
		}
	}

	protected final void closeAllDetachedClients() {
		if (Trace.isOn(4))
			Trace.fireTrace(4, "[JCoAPI] Closing all detached clients");
		if (mDetachedClients.size() > 0) {
			ClientConnection[] clients = null;
			synchronized (mDetachedClients) {
				// The snapshot is taken under the lock and the disconnects run outside it; each
				// failure is ignored so the remaining clients are still closed.
				clients = mDetachedClients.toArray(new ClientConnection[mDetachedClients.size()]);
			}
			if (clients != null) {
				for (int i = 0; i < clients.length; i++) {
					try {
						clients[i].disconnect(false);
					}
					catch (Exception e) {
					}
				}
			}
		}
	}

	protected final ClientConnection getClient(JCoDestination destination) throws JCoException {
		return getClient((InternalDestination)destination, false, false);
	}

	protected final ClientConnection getClient(InternalDestination destination, boolean forRepository, boolean forChangePassword) throws JCoException {
		try {
			// create is true, so the factory for this destination is built on first use.
			ClientFactory factory = getFactory(destination, forRepository, true);
			ClientConnection client = factory.getClient();

			// Initial, expired or rule-violating passwords lead to the handling below; for any
			// other state, or null, the client is returned as is.
			PasswordState passwordState = client.rfcHandle.getPasswordState();
			if (//
			   (passwordState != null) //
			   && ((passwordState == PasswordState.INITIAL) //
			   || (passwordState == PasswordState.EXPIRED) //
			   || (passwordState == PasswordState.RULES_ENFORCED))) {

				PasswordChangeHandler changeHandler = RuntimeEnvironment.getPasswordChangeHandler();
				// Repository connections never go through the handler. The destination is flagged
				// while the handler runs, and the flag is cleared in finally whatever the outcome.
				if ((changeHandler != null) && (forRepository == false)) {
					destination.setInPasswordChangeHandler(true);
					try {
						if (doPasswortChangeWithHandler(changeHandler, destination, client)) {
							return client;
						}
					}
					catch (RuntimeException e) {
						// The client goes back to the pool before the handler's exception
						// propagates, so it does not stay checked out.
						releaseClient(client);
						throw e;
					}
					finally {
						destination.setInPasswordChangeHandler(false);
					}
				}

				// Reached when there is no handler or it did not change the password. Only with
				// jco.client.deny_initial_password set to "1", and not when the caller is itself
				// changing the password, is the client released and JCoException 138 thrown;
				// otherwise the client is handed out despite the password state.
				if (("1".equals(client.properties.getProperty("jco.client.deny_initial_password"))) && (forChangePassword == false)) {

					StringBuilder message = new StringBuilder(134);
					switch (passwordState) {
						case INITIAL :
							message.append("The current password is initial.");
							break;
						case EXPIRED :
							message.append("The current password has expired.");
							break;
						case RULES_ENFORCED :
							message.append("The password rules have changed.");
							break;
						default :
							break;
					}

					message.append(" Please change your password in the AS ABAP system as well as in the local destination configuration.");
					releaseClient(client);
					throw new JCoException(138, message.toString());
				}
			}
			return client;
		}
		catch (ClassCastException cce) {
			// A ClassCastException here is reported as an illegal argument (131) naming the
			// destination's class.
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", //
			   new StringBuilder(130).append("Unsupported class ") //
			   .append(destination.getClass().getName()) //
			   .append(" encountered. Use the DestinationManager to obtain destination instances").toString(), //
			   cce);
		}
	}

	private boolean doPasswortChangeWithHandler(PasswordChangeHandler changeHandler, InternalDestination destination, ClientConnection client) {

		boolean successfulChange = false;
		Exception previous = null;

		// At most 7 prompts. The handler gets the exception from the previous attempt, or null on
		// the first; from the second attempt on, a closed connection aborts with
		// JCoRuntimeException 136.
		for (int i = 0; i < 7; ++i) {

			if (i > 0) {
				if (client.isValid() == false) {
					throw new JCoRuntimeException(136, "Connection was closed when trying to change password", previous);
				}
			}

			String[] passwords = changeHandler.promptPassword(destination, previous);
			// A null answer or fewer than two entries means the handler gave up, and false is
			// returned.
			if ((passwords == null) || (passwords.length < 2)) {
				break;
			}

			try {
				// The first and second entries are passed as given; on success the loop ends with
				// true, on failure the exception is kept for the next prompt.
				client.changeBackendPassword(destination.getUser(), passwords[0], passwords[1]);
				successfulChange = true;
				break;
			}
			catch (Exception e) {
				previous = e;
			}
		}
		return successfulChange;
	}

	protected final void releaseClient(ClientConnection client) throws JCoException {

		if (client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseClient()", true);
			return;
		}

		// The session ID is reset before the client is handed back.
		client.sessionId = null;
		ClientFactory pool = client.pool;
		if (pool != null) {
			pool.releaseClient(client);

		}
		else {
			// A client without a pool is dropped from the detached lists and disconnected if still
			// alive, rather than kept for reuse.
			if (mDetachedClients.size() > 0) {
				removeDetachedClient(client);
			}

			if (client.isAlive()) {
				client.disconnect(false);
			}
		}
	}

	protected final void releaseWithCancel(ClientConnection client) throws JCoException {

		if (client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseWithCancel()", true);
			return;
		}

		client.sessionId = null;
		ClientFactory pool = client.pool;
		if (pool != null) {
			// The client is taken out of its pool, not returned to it, before the cancel, so the
			// pool does not hand it out again.
			pool.detachFromPool(client);
		}
		else {
			if (mDetachedClients.size() > 0) {
				removeDetachedClient(client);
			}
		}
		client.cancel();
	}

	protected final void clearClient(ClientConnection client) throws JCoException {

		if (client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in clearClient()", true);
			return;
		}

		ClientFactory pool = client.pool;
		if (pool != null) {
			// Same detach as in releaseWithCancel, but the client is freed instead of cancelled
			// and its session ID is left as it is.
			pool.detachFromPool(client);
		}
		else {
			if (mDetachedClients.size() > 0) {
				removeDetachedClient(client);
			}
		}
		client.free();
	}

	protected final void restoreClient(ClientConnection client, String destinationId) throws JCoException {

		if (client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in restoreClient()", true);
			return;
		}

		// If no factory exists for the ID, nothing happens and the client stays outside any pool.
		ClientFactory factory = mFactories.get(destinationId);
		if (factory != null) {
			factory.attachToPool(client);
		}
	}

	//get a ClientFactory for a destination - repository call or not according to parameter
	ClientFactory getFactory(InternalDestination destination, boolean forRepository, boolean create) throws JCoException {

		// Repository and normal connections to the same destination get separate pools because
		// they use different keys.
		String key = forRepository ? destination.getRepositoryKey() : destination.getDestinationID();
		ClientFactory factory = mFactories.get(key);
		if ((factory == null) && (create)) {
			// Each key gets an AtomicInteger counting the threads that want to create its factory;
			// it is registered under mCreationSemaphores so all of them lock the same object and
			// only one creates at a time.
			AtomicInteger semaphore = null;
			synchronized (mCreationSemaphores) {
				factory = mFactories.get(key);
				if (factory == null) {
					semaphore = mCreationSemaphores.get(key);
					if (semaphore == null) {
						semaphore = new AtomicInteger(1);
						mCreationSemaphores.put(key, semaphore);
					}
					else {
						semaphore.incrementAndGet();
					}
				}
			}
			if (semaphore != null) { //means, that a real creation is needed
				synchronized (semaphore) { //if we are waiting here, the factory may already have been created by another thread
					try {
						//check again, another thread may have created the factory meanwhile
						factory = mFactories.get(key);
						if (factory == null) {
							factory = createFactory(destination, forRepository); //throws JCoException
							//Now we have to put the newly created factory into the mapping
							synchronized (mFactories) {
								ClientFactory tmpFactory = mFactories.get(key);
								if (tmpFactory == null) { //standard case
									mFactories.put(key, factory);
								}
								else {
									factory.clear();
									factory = tmpFactory;
								}
								// Every detached client whose destination ID equals this key is
								// moved into the pool, one at a time until none is left.
								if (mDetachedClients.size() > 0) {
									//attach all detached clients of this destination to the factory
									ClientConnection client = removeDetachedClient(key);
									while (client != null) {
										factory.attachToPool(client);
										client = removeDetachedClient(key);
									}
								}
							}
						}
						//else - the other thread created it before us and successfully
					}
					finally {
						//the semaphore is removed only when no other thread is waiting on it any more;
						//waiting threads check mFactories again after acquiring the semaphore
						synchronized (mCreationSemaphores) {
							// The last thread out removes the counter: with two threads it goes 2,
							// then 1, then 0, at which point it is removed and a later creation
							// starts a new one.
							if (semaphore.decrementAndGet() == 0) {
								mCreationSemaphores.remove(key);
							}
						}
					}
				}
			}
		}
		return factory;
	}

	protected ClientFactory createFactory(InternalDestination destination, boolean forRepository) throws JCoException {

		ClientFactory factory = new PoolingFactory(destination, forRepository);
		factory.init(destination);
		return factory;
	}

	//remove all destinations and repository-factories from the map of factories for the given destination
	void removeFactories(InternalDestination destination) {
		// Both pools of a destination are taken out under the map lock, then cleared and their
		// monitors removed outside it.
		ClientFactory removed = null;
		ClientFactory removedRepositoryFactory = null;
		synchronized (mFactories) {
			removed = mFactories.remove(destination.getDestinationID());
			removedRepositoryFactory = mFactories.remove(destination.getRepositoryKey());
		}

		//clear the connection pool and remove its monitor
		if (removed != null) {
			removed.clear();
			removed.removeDestinationMonitor();
		}

		//clear the repository factory and remove its monitor
		if (removedRepositoryFactory != null) {
			removedRepositoryFactory.clear();
			removedRepositoryFactory.removeDestinationMonitor();
		}
	}

	//remove a concrete factory, if it is currently empty
	boolean removeFactory(ClientFactory factory) {

		// Checked once without and once with the map lock; a pool holding connections is kept and
		// false returned. The mapping is removed only if it still points to this exact instance,
		// yet true is returned whenever the pool is empty.
		if (factory.getCurrentPoolSize() > 0)
			return false;

		ClientFactory removed = null;

		synchronized (mFactories) {
			//check again, if there is really no more element in pool
			//which could be destroyed
			if (factory.getCurrentPoolSize() > 0)
				return false;

			String destinaionID = factory.getDestinationID();
			if (mFactories.get(destinaionID) == factory)
				removed = mFactories.remove(destinaionID);
		}

		if (removed != null)
			removed.removeDestinationMonitor();

		return true;
	}

	protected final void internalExecute(JCoFunction function, JCoDestination destination, boolean repositoryCall) throws JCoException {
		ClientConnection client = null;
		try {
			// A null destination throws JCoException 131 before any connection is taken; otherwise
			// the client is released in finally whether execute succeeds or throws.
			if (destination == null)
				throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null and not allowed, hence the call cannot be executed.");
			InternalDestination dest = (InternalDestination)destination;
			client = getConnectionManager().getClient(dest, repositoryCall, false);
			client.execute(function, dest);
		}
		finally {
			if (client != null)
				getConnectionManager().releaseClient(client);
		}
	}

	void addDetachedClient(String destinationId, ClientConnection client) {

		if (client != null) {
			synchronized (mDetachedClients) {
				mDetachedClients.add(client);
				// Null or empty IDs are stored as "" with group "single client"; other IDs get the
				// group "<id> (detached)", whose suffix is the 11 extra characters reserved in the
				// builder.
				if ((destinationId != null) && (destinationId.length() > 0)) {
					mDetachedClientDestinationIds.add(destinationId);
					mDetachedClientGroupNames.add(new StringBuilder(destinationId.length() + 11).append(destinationId).append(" (detached)").toString());
				}
				else {
					mDetachedClientDestinationIds.add("");
					mDetachedClientGroupNames.add("single client");
				}
			}
		}
	}

	private boolean removeDetachedClient(ClientConnection client) {

		if (client != null) {
			synchronized (mDetachedClients) {

				// indexOf uses equals; the same index is removed from all three lists to keep them
				// aligned.
				int index = mDetachedClients.indexOf(client);
				if (index < 0)
					return false;

				mDetachedClients.remove(index);
				mDetachedClientDestinationIds.remove(index);
				mDetachedClientGroupNames.remove(index);
			}
			return true;
		}
		return false;
	}

	private ClientConnection removeDetachedClient(String destinationId) {

		synchronized (mDetachedClients) {
			// Removes only the first client found for the ID; getFactory calls this repeatedly
			// until it returns null.
			int index = mDetachedClientDestinationIds.indexOf(destinationId);
			if (index >= 0) {
				mDetachedClientDestinationIds.remove(index);
				mDetachedClientGroupNames.remove(index);
				return mDetachedClients.remove(index);
			}
		}
		return null;
	}

	void getMonitoredData(List<MonitoredConnectionData> monitoredData) {

		List<ClientFactory> factories = null;
		ClientConnection[] clients = null;
		String[] groupNames = null;

		// The factory list and detached-client arrays are copied under the locks, then each
		// factory and client reports its data outside them, and detached clients get their stored
		// group name.
		synchronized (mFactories) {
			factories = getCopyOfAllFactories();
			if (mDetachedClients.size() > 0) {
				synchronized (mDetachedClients) {
					clients = mDetachedClients.toArray(new ClientConnection[mDetachedClients.size()]);
					groupNames = mDetachedClientGroupNames.toArray(new String[mDetachedClientGroupNames.size()]);
				}
			}
		}

		for (ClientFactory factory : factories) {
			factory.getMonitoredData(monitoredData);
		}

		if (clients != null) {
			for (int i = 0; i < clients.length; i++) {
				MonitoredConnectionData mcd = clients[i].getMonitoredData();
				mcd.group = groupNames[i];
				monitoredData.add(mcd);
			}
		}
	}

	List<ClientFactory> getCopyOfAllFactories() {
		List<ClientFactory> factories;
		synchronized (mFactories) {
			factories = new ArrayList<ClientFactory>(mFactories.size());
			factories.addAll(mFactories.values());
		}
		return factories;
	}

	ClientFactory getFactoryByDestinationID(String destinationID) {
		// Read without the map lock; a null ID returns null.
		if (destinationID != null) {
			return mFactories.get(destinationID);
		}
		return null;
	}
}
