package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * See documentation of {@link #getServerInstance(String) getServerInstance()}.
 */
public final class J2EEServerFactory extends JCoServerFactory implements ServerDataEventListener
{
  /**
   * Compare result used when updating a server object.
   */
  enum CompareResult { REMOVED, CHANGED_RESTART, CHANGED_UPDATE, EQUALS, CREATED };

  //the data provider instance, this value is set from the outside of this class
  private static ServerDataProvider serverDataProvider;

  //reference to the default server manager instance
  private DefaultServerManager serverManager = null;
  
  //mapping group key to server instance
  private static Hashtable<String, DefaultServer> availableServers = new Hashtable<String, DefaultServer>();

  //mapping server name to its properties
  private static Hashtable<String, Properties> availableServerCfgs = new Hashtable<String, Properties>();
  
  /**
   * Get the <code>J2EEServerFactory</code> instance. It is only available in the SAP AS Java environment.
   * @return The <code>J2EEServerFactory</code> instance.
   */
  public static J2EEServerFactory get()
  {
    // Only the J2EE runtime carries a server factory. Any other runtime fails the cast below, and
    // that is reported as a RuntimeException instead of a ClassCastException.
    JCoRuntime r = JCoRuntimeFactory.getRuntime();
    try
    {
      return ((JCoJ2EERuntime)r).getServerFactory();
    }
    catch (ClassCastException ex)
    {
      throw new RuntimeException("J2EEServerFactory is only available in the SAP AS Java environment");
    }
  }

  //build class, could not be called from outside
  J2EEServerFactory(ServerDataProvider provider, DefaultServerManager serverManager)
  {
    // This must be set before updateServerDataProvider runs, because refreshing cached
    // configurations goes through update(), which asks serverManager for servers.
    this.serverManager = serverManager;
    if(provider != null)
      updateServerDataProvider(provider);
  }
  
  /**
   * The provider is static, so installing one replaces it for every factory instance. Each cached
   * server configuration is then re-read from the new provider, and its server is kept, updated,
   * restarted or dropped.
   */
  final void updateServerDataProvider(ServerDataProvider provider)
  {
    serverDataProvider = provider;
    if(serverDataProvider != null)
    {
      //set self as listener
      if(provider.supportsEvents())
        provider.setServerDataEventListener(this);
        
      //some servers were already started with old data information, lets update them with new data information here
      List<String> cachedServersCfgs = new ArrayList<String>();
      // Iterate over a copy, because update() and deleted() add and remove entries of
      // availableServerCfgs, which would break an iteration over the live key set.
      cachedServersCfgs.addAll(availableServerCfgs.keySet());
      for(String cachedCfg : cachedServersCfgs)
      {
        try
        {
          update(cachedCfg, availableServerCfgs.get(cachedCfg));
        }
        catch(JCoException e)
        {
          // JCO_ERROR_RESOURCE means the new provider no longer knows this server. Removing it
          // again is harmless, because removeFromCache does nothing once the configuration is
          // gone.
          if(e.getGroup() == JCoException.JCO_ERROR_RESOURCE)
            deleted(cachedCfg);
          else
            Trace.fireTraceCritical("[JCoAPI] Exception occurred while updating a cached server configuration", e);
        }
      }
    }
  }
  
  /**
   * Creates a <code>J2EEServerFactory</code> instance. It is only allowed to proprietary connectors, like SAP IDoc connector.
   * @return The <code>J2EEServerFactory</code> instance.
   */
  public synchronized static J2EEServerFactory createServerFactory(DefaultServerManager serverManager)
  {
    //only allow access for JCoIDoc
    HashSet<String> friends = new HashSet<String>();
    friends.add("com.sap.conn.idoc.jco.JCoIDoc");

    // Only the classes named in friends may create a factory; any other caller gets
    // UnsupportedOperationException.
    if (!JCoRuntime.checkAccess(friends, J2EEServerFactory.class.getName()) )
      throw new UnsupportedOperationException("It is not allowed to use the J2EEServerFactory");

    // Passing the static provider makes the new factory register itself as event listener and
    // refresh the cached servers at once.
    J2EEServerFactory serverFactory = new J2EEServerFactory(serverDataProvider, serverManager);
    
    //update the already created runtimes
    ((JCoJ2EERuntime)JCoRuntimeFactory.getRuntime()).adjustServerFactory(serverFactory);

    return serverFactory;
  }

  /**
   * Decides what a changed configuration needs. A null updated configuration is checked first, so
   * both null yields REMOVED. A difference in gateway, router, SNC, trace or repository keys needs
   * a new server. A difference only in delay, thread or connection counts can be applied to the
   * running server. Any other key is ignored, and keys absent on both sides count as equal.
   */
  private CompareResult compareServerCfg(Properties current, Properties updated)
  {
    if(updated == null)
      return CompareResult.REMOVED;
    if(current == null)
      return CompareResult.CREATED;
    if(    isPropertyValueEqual("jco.server.gwhost", current, updated)
        && isPropertyValueEqual("jco.server.gwserv", current, updated)
        && isPropertyValueEqual("jco.server.progid", current, updated)
        && isPropertyValueEqual("jco.server.saprouter", current, updated)
        && isPropertyValueEqual("jco.server.snc_lib", current, updated)
        && isPropertyValueEqual("jco.server.snc_mode", current, updated)
        && isPropertyValueEqual("jco.server.snc_myname", current, updated)
        && isPropertyValueEqual("jco.server.snc_qop", current, updated)
        && isPropertyValueEqual("jco.server.trace", current, updated)
        && isPropertyValueEqual("jco.server.repository_destination", current, updated)
        && isPropertyValueEqual("jco.server.repository_map", current, updated)
       )
    {
      if(    isPropertyValueEqual("jco.server.max_startup_delay", current, updated)
          && isPropertyValueEqual("jco.server.worker_thread_count", current, updated)
          && isPropertyValueEqual("jco.server.worker_thread_min_count", current, updated)
          && isPropertyValueEqual("jco.server.connection_count", current, updated)
        )
      {
        return CompareResult.EQUALS;
      }
      return CompareResult.CHANGED_UPDATE;
    }
    return CompareResult.CHANGED_RESTART;
  }

  private boolean isPropertyValueEqual(String key, Properties cached, Properties actual)
  {
    String actualValue = actual.getProperty(key);
    String cachedValue = cached.getProperty(key);
    // The identity check covers the case where both values are null; a single null value is never
    // equal.
    if (cachedValue == actualValue || ((cachedValue != null) && cachedValue.equals(actualValue)))
      return true;
    else
      return false;
  }

  /**
   * Retrieves a <code>JCoServer</code> instance. If the server instance is not available in cache, 
   * the <code>JCoServerFactory</code> will ask the associated <code>ServerDataProvider</code> for the server data and will 
   * create a new <code>JCoServer</code> instance based on the returned server data. 
   * If the server instance was already created successfully and is still available in cache, 
   * then the <code>JCoServerFactory</code> returns the server instance directly from the cache. 
   * The <code>JCoServerFactory</code> may also ask the <code>ServerDataProvider</code> for any updates. 
   * By default each <code>"server_name"</code> is associated with a distinct <code>JCoServer</code> instance, 
   * therefore if both <code>server_a</code> and <code>server_b</code> resolve to the same physical DP gateway,  
   * each of them is mapped to a separate <code>JCoServer</code> instance (that is, a separate TCP connection 
   * to the backend system). Of course, this mapping can be changed by proper server data configuration.
   * @param serverName The server name identifying a <code>JCoServer</code> instance.
   * @see JCoServer
   */
  @Override
public JCoServer getServerInstance(String serverName) throws JCoException
  {
    if(Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(150).append("[JCoAPI] JCoServerFactory.getServer(").append(serverName).append(") calls provider ").append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).toString());
    if(serverName == null)
      throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Server name is null when looking up the server data. Please specify a valid server name.");

    Properties serverCfg = null;
    //we do not want to hold lock on the hash table when acessing the data provider
    synchronized(this)
    {
      serverCfg = availableServerCfgs.get(serverName);
    }

    DefaultServer availableServer = null;
    //compute server instance key and check whether such server already in cache, if not request it from server provider
    if(serverCfg != null && serverDataProvider.supportsEvents())
    {
      // With event support the listener keeps the cache current, so a cached configuration is used
      // without asking the provider. Without events, or when nothing is cached, every call goes
      // through update() and polls the provider.
      String serverKey = DefaultServerManager.computeGroupKey(serverCfg);
      synchronized(this)
      {
        availableServer = availableServers.get(serverKey);
      }

      // A cached configuration must always have a server under its group key; anything else means
      // the two maps went out of step.
      if(availableServer == null)
        throw new JCoException(JCoException.JCO_ERROR_INTERNAL, "JCO_ERROR_INTERNAL", "Unable to find the server instance, although the server configuration is in cache.");
    }
    else
    {
      availableServer = update(serverName, serverCfg);
    }

    return availableServer;
  }

  /**
   * Returns the number of established open connections to the logical name <code>serverName</code>. 
   * @param serverName The ServerName the server object is registered.
   * @return The number of the established system connections.
   * @exception JCoException - This JCO_ERROR means one of the following errors:
   * <ul>
   * <li>JCO_ERROR_RESOURCE: The given server name is null</li>
   * <li>JCO_ERROR_ILLEGAL_ARGUMENT: No server configuration was found for the given server name</li>
   * </ul>
   */
  @Override
public int getNumServerConnections(String serverName) throws JCoException
  {
    if(Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(180).append("[JCoAPI] JCoServerFactory.getNumServerConnections(").append(serverName).append(") calls provider ").append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).toString());
    if(serverName == null)
      throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Server name is null when looking up the server data. Please specify a valid server name.");

    // This is read from the provider on every call, not from the cache, so a name the provider
    // does not know fails even if its server is running.
    Properties serverProperties = serverDataProvider.getServerProperties(serverName);
    if (serverProperties == null)
    {
      throw new JCoException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT
                            ,"JCO_ERROR_ILLEGAL_ARGUMENT"
                            ,"Server configuration for " + serverName + " was not found");
    }

    return serverManager.getNumServerConnections(serverProperties);
  }

  // - implementation ------------------------------------------------------------------------------------------------

  /**
   * Implementation of {@link ServerDataEventListener#deleted(String)}.
   */
  @Override
  public void deleted(String serverName)
  {
    if(Trace.isOn(8, true))
      Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] J2EEServerFactory got deleted event for server ").append(serverName).toString());

    // Passing null for removedServer is fine here, since the array is only written when wasDeleted
    // is false.
    removeFromCache(serverName, true, null);
  }

  /**
   * Removes the configuration and the server under its group key. With wasDeleted false the caller
   * must pass an array of at least one element, which receives the removed server. Returns true
   * only if that server was not yet STOPPED, so the caller knows to start its replacement.
   */
  private boolean removeFromCache(String serverName, boolean wasDeleted, DefaultServer[] removedServer)
  {
    boolean restartNecessary = false;
    synchronized(this)
    {
      Properties cfg = availableServerCfgs.remove(serverName);
      if(cfg != null)
      {
        String key = DefaultServerManager.computeGroupKey(cfg);
        DefaultServer availableServer = availableServers.remove(key);
        if(availableServer != null)
        {
          if(wasDeleted)
            availableServer.markDeleted();
          else
          {
            removedServer[0] = availableServer;
            availableServer.markChanged();
          }
          
          if(availableServer.getState() != JCoServerState.STOPPED)
          {
            availableServer.stop();
            restartNecessary = true;
          }
        }
      }
    }
    return restartNecessary;
  }

  /**
   * Implementation of {@link ServerDataEventListener#updated(String)}.
   */
  @Override
  public void updated(String serverName)
  {
    if(Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] J2EEServerFactory got updated event for server ").append(serverName).toString());

    Properties currentCfg = null;
    synchronized(this)
    {
      currentCfg = availableServerCfgs.get(serverName);
    }

    // Updates for servers not in the cache are ignored; such servers are created on the first
    // getServerInstance call.
    if(currentCfg != null)
    {
      try
      {
        update(serverName, currentCfg);
      }
      catch(JCoException je)
      {
        // This listener callback cannot throw a JCoException, so failures are only traced.
        Trace.fireTraceCritical(
            new StringBuilder(512).append("[JCoAPI] ServerDataEventListener.updated(").append(serverName)
            .append(") called by provider ").append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName())
            .append(" threw ").append(je.toString()).toString());
      }
    }
  }

  /**
   * A null currentCfg means the server is to be created. Provider failures other than
   * DataProviderException are kept as the cause and leave updatedCfg null, which then reads as a
   * missing or removed server.
   */
  private DefaultServer update(String serverName, Properties currentCfg) throws JCoException
  {
    Properties updatedCfg = null;
    Throwable serverProvidersException = null;
    try { // get possibly changed properties
      updatedCfg = serverDataProvider.getServerProperties(serverName);
      if(Trace.isOn(8))
        Trace.fireTrace(8,
          new StringBuilder(512).append("[JCoAPI] J2EEServerFactory.getServerInstance(").append(serverName).append(") got from provider ")
          .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).append(" the following properties: ").append(Trace.bufferForConnectionProperties(updatedCfg)).toString());
    }
    catch (DataProviderException dpe) {
      if(Trace.isOn(4))
        Trace.fireTrace(4,
          new StringBuilder(512).append("[JCoAPI] J2EEServerFactory.getServerInstance(").append(serverName).append(") called on provider ")
          .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).append(" threw ").append(dpe.toString()).toString(), dpe);
      // Only INVALID_CONFIGURATION maps to a configuration error; every other reason maps to group
      // 156.
      if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
        throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, dpe.getMessage(), dpe);
      else
        throw new JCoException(156, dpe.getMessage(), dpe);
    } catch (Throwable th) {
      serverProvidersException = th;
      if(Trace.isOn(32, true))
        Trace.fireTrace(32, 
          new StringBuilder(512).append("[JCoAPI] Server ").append(serverName).append(") called on provider ")
          .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).append(" could not be created: ").append(th.getMessage()).toString(), th);
    }
    
    DefaultServer availableServer = null;
    if (currentCfg == null) { // server create event?
      if (updatedCfg == null) { // no configuration found by server provider
        if(Trace.isOn(32))
          Trace.fireTrace(32,
            new StringBuilder(512).append("[JCoAPI] J2EEServerFactory.getServerInstance(").append(serverName).append(") called on provider ")
            .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).append(" returned ")
            .append(serverProvidersException).append(" on update").toString());
        throw new JCoException(JCoException.JCO_ERROR_RESOURCE
                          ,"JCO_ERROR_RESOURCE", new StringBuilder(100).append("Server ").append(serverName).append(" does not exist").toString(), serverProvidersException);
      }
  
      if(Trace.isOn(128))
        Trace.fireTrace(128, new StringBuilder(150).append("[JCoAPI] J2EEServerFactory.searchServer(").append(serverName).append(") ").append(CompareResult.CREATED).toString());
      String serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
      synchronized(this)
      {
        // Two server names whose configurations give the same group key would share one server, so
        // the second one is refused.
        if (serverManager.isAvailable(serverKey))
        {
          throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION,
                                 "JCO_ERROR_CONFIGURATION",
                                  new StringBuilder(120).append("Server configuration for ").append(serverName).append(" is already used for a running server").toString());
        }
        // The group key is stored in the configuration itself, which is also the copy cached
        // below; compareServerCfg does not look at this key.
        updatedCfg.setProperty("jco.server.group_key", serverKey); // for serverManager.getServer() 
        availableServer = serverManager.getServer(updatedCfg, true);
        availableServer.setServerName(serverName);
        // Both maps change under one lock, so getServerInstance never finds the configuration
        // without its server.
        availableServers.put(serverKey, availableServer);
        availableServerCfgs.put(serverName, updatedCfg);
      }
    } else { // server change or remove event and we have got configuration
      CompareResult cmpResult = compareServerCfg(currentCfg, updatedCfg);
      if(Trace.isOn(128))
        Trace.fireTrace(128, 
          new StringBuilder(256).append("[JCoAPI] J2EEServerFactory.searchServer(").append(serverName).append(") got from provider ")
          .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).append(' ')
          .append(cmpResult == CompareResult.EQUALS ? "NO ACTION - properties are not changed" : cmpResult).toString());
      String serverKey = null;
      boolean restart = false;
      DefaultServer[] changedAndToRestart = new DefaultServer[1];
      switch(cmpResult)
      {
        case REMOVED:
          // deleted() already stops the server. The exception still tells callers the server is
          // gone, which updateServerDataProvider turns into a removal.
          deleted(serverName); // remove from cache and stop the server
          throw new JCoException(JCoException.JCO_ERROR_RESOURCE
                                ,"JCO_ERROR_RESOURCE"
                                 , new StringBuilder(100).append("Server ").append(serverName).append(" does no longer exist").toString()
                                 , serverProvidersException);
        case CHANGED_RESTART: // stop server, remove from cache and recreate with new properties
          // restart records whether the old server was running, so the replacement is only started
          // in that case.
          restart = removeFromCache(serverName, false, changedAndToRestart);
          changedAndToRestart[0].releaseAndSetToStopped(); // remove connections to availableServer
          // Polls at most 10 times at 500 ms, about 5 seconds in all, while the manager still
          // lists the old key. An interruption ends the polling early and keeps the thread's
          // interrupt status set. If the old key is
          // still in use afterwards and equals the new one, the check below fails.
          for (int i = 0; (serverManager.isAvailable(changedAndToRestart[0].getServerKey())) && (i<10); i++) { // wait until server stopping or maximally 5 sec
            try {
              Thread.sleep(500);
            } 
            catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              break;
            }
            changedAndToRestart[0].releaseAndSetToStopped(); // remove connections to availableServer
          }
          // The new group key may differ from the old one.
          serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
          updatedCfg.setProperty("jco.server.group_key", serverKey); // for serverManager.getServer() 
          synchronized(this)
          {
            if (serverManager.isAvailable(serverKey))
            {
              throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION,
                                    "JCO_ERROR_CONFIGURATION",
                                     new StringBuilder(120).append("Server configuration for ").append(serverName).append(" is already used for a running server").toString());
            }
            availableServer = serverManager.getServer(updatedCfg, true);
            availableServer.setServerName(serverName);
            availableServers.put(serverKey, availableServer);
            availableServerCfgs.put(serverName, updatedCfg);
          }
          // A custom repository, or any repository other than an AbapRepository, moves to the new
          // server. An ABAP repository is left behind, and the new server keeps the one getServer
          // gave it.
          JCoRepository serverRepo = changedAndToRestart[0].getRepository();
          if (serverRepo instanceof JCoCustomRepository) // if customer repository, set to new availableServer
            availableServer.setRepository(serverRepo);
          else if (!(serverRepo instanceof AbapRepository)) // if not an ABAP repository, set to new availableServer
            availableServer.setRepository(serverRepo);
          try {
            // The new server is already cached at this point, so a failure here leaves it cached
            // but not started.
            availableServer.updateOnChange(changedAndToRestart[0]); // take over from the changed server
          } 
          catch (Exception ex) {
            throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION", ex.getMessage(), ex);
          }
          if (restart)
            availableServer.start();
          break;
        case CHANGED_UPDATE: // update existing server
          serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
          synchronized(this)
          {
            //get current server object
            availableServer = availableServers.get(serverKey);
          }
          if(availableServer == null)
            throw new JCoException(JCoException.JCO_ERROR_INTERNAL, "JCO_ERROR_INTERNAL", "Unable to find the server instance, although the server configuration is in cache.");
  
          //update its parameters
          availableServer.updateRunning(updatedCfg);
              
          //keep stuff consistent in cache
          synchronized(this)
          {
            // The cached configuration is replaced only after the running server has accepted the
            // new values.
            availableServerCfgs.put(serverName, updatedCfg);
          }
          break;
        case EQUALS: // return existing server
          // The cached configuration is left as it is.
          serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
          synchronized(this)
          {
            //get current server object
            availableServer = availableServers.get(serverKey);
          }
          break;
      }
    }
    return availableServer;
  }
}
