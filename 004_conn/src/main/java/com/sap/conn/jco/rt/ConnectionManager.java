/*
 * Manages pooled client connections for every tenant context: the first instance constructed
 * becomes the process-wide singleton, registers a shutdown hook and starts a timeout checker job.
 * Callers get a connection through getClient, which finds or lazily creates a ClientFactory in the
 * tenant's factories map, keyed by destination ID or repository key, and may run a password-change
 * prompt before handing the connection out. Connections come back through releaseClient,
 * releaseWithCancel or clearClient, which route to the owning factory or, for clients with no
 * pool, to the tenant's detached-client list. Each factories map is guarded by synchronizing on
 * the map itself, and creation of a factory is serialized per key through counted lock objects.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.rfc.engine.PasswordState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The singleton to manage client connections.
 */
abstract class ConnectionManager {
	/**
	 * Set of class names passed to JCoRuntime.checkAccess in the constructor; a false result makes
	 * construction throw UnsupportedOperationException.
	 */
	private static final HashSet<String> friendlyClasses = getFriendlyClasses();
	/**
	 * Assigned once, by the first instance constructed, under the class lock; instances built
	 * later are not stored here.
	 */
	private static ConnectionManager singleton;
	/**
	 * Created together with the singleton; createFactory registers each new factory with it
	 * whenever it is non-null.
	 */
	private static DefaultTimeoutChecker timeoutChecker;

    private static HashSet<String> getFriendlyClasses() {
        HashSet<String> friends = new HashSet<String>();
        friends.add("com.sap.conn.jco.rt.JCoJ2EERuntime");
        friends.add("com.sap.conn.jco.rt.DefaultJCoRuntime");
        friends.add("com.sap.conn.jco.rt.DefaultConnectionManager");
        friends.add("com.sap.conn.jco.rt.NeoConnectionManager");
        friends.add("com.sap.conn.idoc.jco.SAPRepository$ConnectionProvider");
        friends.add("com.sap.conn.idoc.jco.rt.SAPRepository$ConnectionProvider");
        friends.add("com.sap.mw.jco.jra.JRA$JRAConnectionProvider");
        return friends;
    }

	/**
	 * Cleanup thread for removing non-referenced pools and client connections.
	 * <br>This thread is called from Runtime shutdown hook.
	 */
	private class PoolFinalizer implements Runnable {

		/**
		 * Runs at JVM shutdown; both steps swallow per-item exceptions, so one failing pool or
		 * client does not stop the rest from being cleaned up.
		 */
		@Override
		public void run() {
			clearAllFactories();
			closeAllDetachedClients();
		}

	}

	/**
	 * The access check runs before any singleton registration, so a rejected subclass never
	 * becomes the singleton or starts the checker job.
	 */
	ConnectionManager() {
		if (!JCoRuntime.checkAccess(friendlyClasses, ConnectionManager.class.getName())) {
			throw new UnsupportedOperationException(
					"It is not allowed to extend the ConnectionManager class");
		}
		// The class lock makes the null check and the assignment atomic when two constructors run
		// at once, so only one hook and one checker are installed.
		synchronized (ConnectionManager.class) {
			if(singleton == null) {
				singleton = this;

				// A failure to add the hook is only traced; construction still continues and the
				// timeout checker is started anyway.
				try {
					Runtime.getRuntime().addShutdownHook(
					new Thread(JCoRuntime.jcoThreadGroup, new PoolFinalizer(), "JCoPoolFinalizerThread"));
				} catch(Throwable t) {
					Trace.fireTraceCritical("[JCoAPI] Exception while adding ConnectionManager shutdown hook:", t);
				}
				timeoutChecker = new DefaultTimeoutChecker();
                JCoRuntimeFactory.getRuntime().startAutoJob(timeoutChecker);
			}
		}
	}
	
	/**
	 * 
	 * @return ConnectionManager singleton.
	 */
	static ConnectionManager getConnectionManager() {
		// Relies on getRuntime constructing a manager as a side effect; if none is constructed,
		// null is returned.
		if(singleton == null) {
			// force init:
		    JCoRuntimeFactory.getRuntime();
		}
		return singleton;
	}

	/**
	 * Clears all client pools.
	 */
	protected final void clearAllFactories() {
		if(Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] Clearing all connection pools");
		}

		Iterator<TenantContext> tenantIterator = JCoRuntimeFactory.getRuntime().getTenantContextManager().getAllTenants().iterator();
		while (tenantIterator.hasNext()) {
		  TenantContext c = tenantIterator.next();
		
		  HashMap<String, ClientFactory> factories = c.getFactories();
		  // The values are copied under the map lock so the potentially slow clear calls below run
		  // without holding it.
		  List<ClientFactory> factoryList = new ArrayList<ClientFactory>();	
		  synchronized (factories) {
		    factoryList.addAll(factories.values());
		  }
		  Iterator<ClientFactory> factoryIterator = factoryList.iterator();
		  while(factoryIterator.hasNext()) {
			ClientFactory calcFactory = factoryIterator.next();
			try {
			  // Exceptions are ignored so the remaining factories of this and later tenants are
			  // still cleared.
			  calcFactory.clear();
		    } catch (Exception e) {
			}
		  }
		  // The map is emptied only after every copied factory has been cleared.
		  synchronized (factories) {
		    factories.clear();        
          }		    
		}
	}

	/**
	 * Closes all clients which were detached from pools.
	 */
	protected final void closeAllDetachedClients() {
		if(Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] Closing all detached clients");
		}
		Iterator<TenantContext> tenantIterator = JCoRuntimeFactory.getRuntime().getTenantContextManager().getAllTenants().iterator();
		while(tenantIterator.hasNext()) {
		  TenantContext c = tenantIterator.next();
		  ArrayList<ClientConnection> detachedClients = c.getDetachedClients();
		  // The unlocked size check only skips tenants that have no detached clients.
		  if(detachedClients.size() > 0) {
			ClientConnection[] arr = null;
			synchronized(detachedClients) {
			  // Snapshot taken under the list lock; disconnect is then called on each entry
			  // outside the lock.
			  arr = detachedClients.toArray(new ClientConnection[detachedClients.size()]);
			}
			if (arr != null) {
			  for (int i = 0; i < arr.length; i++) {
				try {
				  arr[i].disconnect();
				}
				catch(Exception ex) {
				}
			  }
			}
		  }
		}
	}

	/**
	 * Gets for the destination d an available connection from a connection pool
	 *
	 * @param destination
	 *            the destination object
	 * @param forRepository
	 *            if the factory should be used as a metadata factory
	 * @param forChangePassword
	 *            just a flag to give one more try to PASSWORD_EXPIRED
	 *            exception
	 * @return connection for use
	 * @throws JCoException
	 */
	protected final ClientConnection getClient(InternalDestination destination, boolean forRepository,
			boolean forChangePassword) throws JCoException {
		TenantContext c = destination.getTenantContext();
		return this.getClient(c, destination, forRepository, forChangePassword);
	}
	
	/**
	 * Takes the factory with create set to true, then checks the password state of the new
	 * connection. For INITIAL, EXPIRED or RULES_ENFORCED, non-repository clients first try the
	 * registered change handler; on success the client is returned. Otherwise, if the client
	 * property jco.client.deny_initial_password is "1" and forChangePassword is false, the client
	 * is released and JCoException 138 is thrown; in every other case the client is returned
	 * despite the state.
	 */
	protected final ClientConnection getClient(TenantContext c, InternalDestination destination, boolean forRepository,
			boolean forChangePassword) throws JCoException {
		try {
			ClientFactory f = getFactory(c, destination, forRepository, true);
			ClientConnection client = f.getClient();
			PasswordState passwordState;
			if((passwordState = client.rfcHandle.getPasswordState()) != null) {
				if(passwordState == PasswordState.INITIAL
						|| passwordState == PasswordState.EXPIRED
						|| passwordState == PasswordState.RULES_ENFORCED) {
					PasswordChangeHandler changeHandler = RuntimeEnvironment.getPasswordChangeHandler();
					if(changeHandler != null && !forRepository) {
						// The flag is set only while the handler runs and is reset in the finally
						// block, including on success and on exceptions.
						destination.setInPasswordChangeHandler(true);
						try {
							if(doPasswortChangeWithHandler(changeHandler, destination, client)) {
								return client;
							}
						} catch (RuntimeException e) {
							// The client is released before rethrowing so a handler failure does
							// not keep the connection out of its pool.
							releaseClient(client);
							throw e;
						} finally {
							destination.setInPasswordChangeHandler(false);
						}
					}
					//If not disabled -> we try to login anyway
					if("1".equals(client.properties.getProperty("jco.client.deny_initial_password"))
							&& !forChangePassword) {
						// The capacity is only a sizing hint; the message is built from the state
						// plus a fixed suffix.
						StringBuilder message = new StringBuilder(134);
						switch (passwordState) {
							case INITIAL:
								message.append("The current password is initial.");
								break;
							case EXPIRED:
								message.append("The current password has expired.");
								break;
							case RULES_ENFORCED:
								message.append("The password rules have changed.");
								break;
							default:
								break;
						}
						message.append(" Please change your password in the AS ABAP system as well as in the local destination configuration.");
						releaseClient(client);
						throw new JCoException(138, message.toString());
					}
				}
			}
			return client;
		} catch (ClassCastException cce) {
			// thrown in getFactory or f.getClient
			throw new JCoRuntimeException(131,"JCO_ERROR_ILLEGAL_ARGUMENT",
					new StringBuilder(130).append("Unsupported class ").append(destination.getClass().getName()).
							append(" encountered. Use the DestinationManager to obtain destination instances").toString(), cce);
		}
	}

	/**
	 * Makes at most 7 prompt-and-change attempts, passing the previous attempt's exception to the
	 * handler (null on the first). A null result or an array with fewer than two entries ends the
	 * loop and returns false. Entries 0 and 1 go to changeBackendPassword in that order. From the
	 * second attempt on, a connection that is no longer valid raises JCoRuntimeException 136 with
	 * the last failure as its cause. Example: seven rejected changes on a still-valid connection
	 * return false.
	 */
	private boolean doPasswortChangeWithHandler(PasswordChangeHandler changeHandler, InternalDestination destination,
			ClientConnection client) {
		boolean successfulChange = false;
		Exception previous = null;
		for(int i=0; i<7; i++) {
			if(i > 0 && !client.isValid()) {
				throw new JCoRuntimeException(136,
						"Connection was closed when trying to change password", previous);
			}
			String[] passwords = changeHandler.promptPassword(destination, previous);
			if(passwords == null || passwords.length<2) break;
			try {
				client.changeBackendPassword(destination.getUser(), passwords[0], passwords[1]);
				successfulChange = true;
				break;
			} catch (Exception ex) {
				previous = ex;
			}
		}
		return successfulChange;
	}

	/**
	 * Releases the given client and attaches it to the factory, if the last
	 * such attached.
	 *
	 * @param client
	 *            {@link ClientConnection} object to release
	 */
	protected final void releaseClient(ClientConnection client) throws JCoException {
		// A null client is only traced, not thrown.
		if(client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseClient()", true);
		} else {
			// The session ID is cleared before the client goes back to its pool or is closed.
			client.sessionId = null;
			ClientFactory pool = client.pool;
			if(pool != null) {
				pool.releaseClient(client);
			} else {
				// A client without a pool is removed from its tenant's detached list and
				// disconnected if still alive, never reused.
				client.context.removeDetachedClient(client);
				if(client.isAlive()) {
					client.disconnect();
				}
			}
		}
	}

	/**
	 * Cancels the given client and detach from pool.
	 *
	 * @param client
	 *            {@link ClientConnection} object to release
	 */
	protected final void releaseWithCancel(ClientConnection client) throws JCoException {
		// Unlike releaseClient, the client is detached from its pool instead of returned, and
		// cancel is called after it is unregistered.
		if(client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseWithCancel()", true);
		} else {
			client.sessionId = null;
			ClientFactory pool = client.pool;
			if(pool != null) {
				pool.detachFromPool(client);
			} else {
				client.context.removeDetachedClient(client);
			}
			client.cancel();
		}
	}

	/**
	 * Cleares the given client and detach from pool.
	 *
	 * @param client
	 *            {@link ClientConnection} object to release
	 */
	protected final void clearClient(ClientConnection client) throws JCoException {
		// Same routing as releaseWithCancel, but it keeps the session ID and ends with free
		// instead of cancel.
		if(client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in clearClient()", true);
		} else {
			ClientFactory pool = client.pool;
			if(pool != null) {
				pool.detachFromPool(client);
			} else {
				client.context.removeDetachedClient(client);
			}
			client.free();
		}
	}

	/**
	 * Entry point for client / factory restoration. By that, a client connection
	 * is attached again to an existing factory of the passed name.
	 *
	 * @param client
	 *            {@link ClientConnection} object to attach to a factory
	 * @param destinationId
	 *            Destination ID of the factory
	 */
	protected final void restoreClient(ClientConnection client,
								 String destinationId) throws JCoException {
		if(client == null) {
			Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in restoreClient()", true);
		} else {
			// Looks the factory up in the current thread's tenant context, not in the client's own
			// context; if none is found, nothing is done.
			ClientFactory factory = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext().getFactories().get(destinationId);
			if(factory != null) {
				factory.attachToPool(client);
			}
		}
	}

	ClientFactory getFactory(TenantContext c, InternalDestination destination, boolean forRepository,
			boolean create) throws JCoException {
		return getFactory(c, destination, forRepository, create, null);
	}

	/**
	 * Returns the factory for the destination ID or repository key, creating it only when create
	 * is true, and reports through wasCreated whether this call stored it. The first lookup has no
	 * lock; a miss re-checks under the creationSemaphores lock and joins or starts a per-key
	 * counter. Example: threads A and B miss key X together; A stores counter 1, B raises it to 2;
	 * A creates the factory while holding the counter's lock, and B then finds it and sets
	 * wasCreated to false. Both decrements bring the counter to 0 and remove it. With create false
	 * a miss returns null.
	 */
	ClientFactory getFactory(TenantContext c, InternalDestination destination, boolean forRepository,
			boolean create, AtomicBoolean wasCreated) throws JCoException {
		String key = forRepository ? destination.getRepositoryKey() : destination.getDestinationID();
		HashMap<String, ClientFactory> factories = c.getFactories();
		HashMap<String, AtomicInteger> creationSemaphores = c.getCreationSemaphores();
		ClientFactory factory = factories.get(key);
		if(factory == null && create) {
			AtomicInteger semaphore = null;
			// we should do something here, cause if we have multiple threads
			// and just one new connection per second
			// at this time we get one more connection before one more is
			// released
			// so we must obtain and create the pool
			synchronized (creationSemaphores) {
				factory = factories.get(key);
				if(factory == null) {
					semaphore = creationSemaphores.get(key);
					if(semaphore == null) {
						semaphore = new AtomicInteger(1);
						creationSemaphores.put(key, semaphore);
					} else {
						// someone else is creating.
						semaphore.incrementAndGet();
					}
				} else if (wasCreated != null){
					// Another thread finished creating between the unlocked read and this check;
					// semaphore stays null and that factory is returned.
					wasCreated.set(false);
				}
			}
			if(semaphore != null) {
				synchronized(semaphore) {
					try {
						// Re-read while holding the per-key lock, since a thread that held it
						// before may already have stored the factory.
						factory = factories.get(key);
						if(factory == null) {
							// Created outside the factories lock, so other keys can still be read
							// and written meanwhile.
							factory = createFactory(destination, forRepository);
							synchronized (factories) {
								ClientFactory tmpFactory = factories.get(key);
								if(tmpFactory == null) {
									factories.put(key, factory);
									if (wasCreated != null) {
										wasCreated.set(true);
									}
								} else {
									// someone else created in the meantime
									factory.clear(); // free resources
									factory = tmpFactory;
									if (wasCreated != null) {
										wasCreated.set(false);
									}
								}
								// Every detached client recorded under this key is moved into the
								// factory, looping until removeDetachedClient returns null.
								ClientConnection cc = c.removeDetachedClient(key);
								while (cc != null) {
									factory.attachToPool(cc);
									cc = c.removeDetachedClient(key);
								}
							}
						} else {
							if (wasCreated != null){
								wasCreated.set(false);
							}
						}
					} finally {
						synchronized (creationSemaphores) {
							// Runs even if creation throws, so the counter always drops; the last
							// holder removes the entry and the map does not keep stale keys.
							if(semaphore.decrementAndGet() == 0) {
								creationSemaphores.remove(key);
							}
						}
					}
				}
			}
		} else {
			if (wasCreated != null){
				wasCreated.set(false);
			}
		}
		return factory;
	}

	protected ClientFactory createFactory(InternalDestination destination, boolean forRepository) throws JCoException{
		// The factory is handed to the timeout checker only after init has completed.
		ClientFactory factory = getPoolingFactory(destination, forRepository);
		factory.init(destination);
		if(timeoutChecker != null) {
			timeoutChecker.addPool(factory);
		}
		return factory;
	}

	/**
	 * Overridable hook; this base version always returns a new PoolingFactory.
	 */
	protected PoolingFactory getPoolingFactory(InternalDestination destination, boolean forRepository) {
		return new PoolingFactory(destination, forRepository);
	}
	protected abstract void setLg_checkPeriod(long checkPeriod);
	
  /**
   * Both the destination and repository entries are removed in one lock hold; clearing and monitor
   * removal run after the lock is released.
   */
  void removeFactories(TenantContext c, InternalDestination destination) {
	  ClientFactory removed = null;
	  ClientFactory removedRepositoryFactory = null;
	  HashMap<String, ClientFactory> factories = c.getFactories();
	  synchronized (factories) {
		  removed = factories.remove(destination.getDestinationID());
		  removedRepositoryFactory = factories.remove(destination.getRepositoryKey());
	  }
	  if(removed != null) {
		  removed.clear();
		  removed.removeDestinationMonitor();
	  }
	  if (removedRepositoryFactory != null) {
		  removedRepositoryFactory.clear();
		  removedRepositoryFactory.removeDestinationMonitor();
	  }
  }

  /**
   * The identity check keeps a different factory registered under the same ID in the map; clear
   * still runs on the given factory either way, while the monitor is removed only when this
   * factory was in the map.
   */
  void removeAndClearFactory(TenantContext c, ClientFactory factory) {
	  ClientFactory removed = null;
	  HashMap<String, ClientFactory> factories  = c.getFactories();
	  synchronized (factories) {
		  String destinationID = factory.getDestinationID();
		  if(factories.get(destinationID) == factory) {
			  removed = factories.remove(destinationID);
		  }
	  }
	  factory.destinationId = factory.destinationName;
	  factory.clear();
	  if(removed != null) {
		  removed.removeDestinationMonitor();
	  }
  }

  /**
   * The pool size is checked once without the lock as a quick exit and again under it before
   * removal. True is returned when the factory is empty, even if another factory had already
   * replaced it in the map.
   */
  boolean removeFactoryIfEmpty(TenantContext c, ClientFactory factory) {
	  if(factory.getCurrentPoolSize() > 0) {
		  return false;
	  }
	  ClientFactory removed = null;
	  HashMap<String, ClientFactory> factories  = c.getFactories();
	  synchronized (factories) {
		  if(factory.getCurrentPoolSize() > 0) {
			  return false;
		  }
		  String destinationID = factory.getDestinationID();
		  if(factories.get(destinationID) == factory) {
			  removed = factories.remove(destinationID);
		  }
		  if (Trace.isOn(16)) {
              StringBuilder sb = new StringBuilder(200).append("[JCoRFC] Removed pooling factory ");
              sb.append(factory.getName());
              if(!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(factory.context)) {
                  sb.append(" belonging to tenant ").append(factory.context.getTenant());
              }
              sb.append(" due to timeout");
			  Trace.fireTrace(16, sb.toString());
		  }
	  }
	  if(removed != null) {
		  removed.removeDestinationMonitor();
	  }
	  return true;
  }

	/**
	 * Executes function on system, defined by given repository.
	 *
	 * @param function
	 *            method to be called
	 * @param destination
	 *            {@link JCoDestination} containing the {@link JCoRepository}
	 *            object
	 * @param repositoryCall
	 *            wether client must be from a metadata factory
	 */
	protected final void internalExecute(JCoFunction function, JCoDestination destination,
			boolean repositoryCall) throws JCoException {
		// Runs the function on a pooled client taken from the current thread's tenant context
		// through the singleton, not through this instance.
		ClientConnection client = null;
		if(destination == null) {
			throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Destination is null, which is not allowed, hence the call cannot be executed.");
		}
		try {
			InternalDestination dest = (InternalDestination) destination;
			// If getClient throws, client stays null and nothing is released.
			client = getConnectionManager().getClient(JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext(), dest, repositoryCall, false);
			client.execute(function, dest);
		} finally {
			if(client != null) {
				// Release happens in finally, so the connection goes back even when execute
				// throws.
				getConnectionManager().releaseClient(client);
			}
		}
	}

	/**
	 * Factories and detached clients are snapshotted under the map lock; per-factory data is
	 * gathered afterwards without it.
	 */
	void getMonitoredData(TenantContext c, List<MonitoredConnectionData> monitoredData) {
		Collection<ClientFactory> factories = new ArrayList<ClientFactory>();
		HashMap<String, ClientFactory> factoriesMap  = c.getFactories();
		ClientConnection[] clients = null;
		String[] groupNames = null;
		synchronized (factoriesMap) {
			factories.addAll(factoriesMap.values());
			Object[][] detachedClients = c.getDetachedConnectionsForMonitor();
			if(detachedClients != null) {
				// Element 0 holds the clients and element 1 their group names, matched by index,
				// so groupNames[i] labels clients[i].
				clients = (ClientConnection[])detachedClients[0];
				groupNames = (String[])detachedClients[1];
			}
		}
		for(ClientFactory f : factories) {
			f.getMonitoredData(monitoredData);
		}
		if(clients != null) {
			for(int i=0; i<clients.length; i++) {
				MonitoredConnectionData mcd = clients[i].getMonitoredData();
				mcd.group = groupNames[i];
				monitoredData.add(mcd);
			}
		}
	}

	/**
	 * Returns a copy made under the map lock, so callers can iterate while factories are added or
	 * removed.
	 */
	List<ClientFactory> getCopyOfAllFactories(TenantContext c) {
		List<ClientFactory> factories = new ArrayList<ClientFactory>();
		HashMap<String, ClientFactory> factoriesMap  = c.getFactories();
		synchronized (factoriesMap) {
			factories.addAll(factoriesMap.values());
		}
		return factories;
	}

	/**
	 * A null ID gives null without touching the map; the lookup itself takes no lock.
	 */
	ClientFactory getFactoryByDestinationID(TenantContext c, String destinationID) {
		if(destinationID != null) {
			HashMap<String, ClientFactory> factories  = c.getFactories();
			return factories.get(destinationID);
		}
		return null;
	}
}
