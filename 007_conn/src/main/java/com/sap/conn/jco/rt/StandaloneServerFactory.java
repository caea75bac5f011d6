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
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The server factory of the standalone runtime. Servers are cached per tenant context: the
 * configurations by server name, the servers by their group key.
 * See documentation of {@link #getServerInstance(String) getServerInstance()}.
 */
public final class StandaloneServerFactory extends JCoServerFactory implements ServerDataEventListener
{
  /**
   * Compare result used when updating a server object.
   */
  enum CompareResult { REMOVED, CHANGED_RESTART, CHANGED_UPDATE, EQUALS, CREATED };

  /**
   * Shared by every instance. Each call to updateServerDataProvider replaces it for the whole
   * runtime.
   */
  private static ServerDataProvider serverDataProvider;

  private static StandaloneServerFactory instance = null;

  private IFactoryServerManager serverManager = null;

  /**
   * Get the <code>StandaloneServerFactory</code> instance, created on first use with the server
   * manager of the runtime and the server data provider of the runtime environment: the registered
   * one, else the default one of the runtime, which reads <code>&lt;name&gt;.jcoServer</code> files.
   * @return The <code>StandaloneServerFactory</code> instance.
   */
  public static synchronized StandaloneServerFactory get()
  {
    if (instance == null)
    {
      // the runtime sets the default provider when it starts, so it is started first
      JCoRuntimeFactory.getRuntime();
      instance = new StandaloneServerFactory(RuntimeEnvironment.getServerDataProvider(), JCoRuntime.getJCoServerManager());
    }
    return instance;
  }

  private StandaloneServerFactory(ServerDataProvider provider, IFactoryServerManager serverManager)
  {
    // Set before updateServerDataProvider runs, because refreshing cached configurations asks the
    // server manager for servers.
    this.serverManager = serverManager;
    updateServerDataProvider(provider);
  }

  /**
   * Installs the provider, registers for its events if it supports them, then re-reads every
   * cached server configuration of every tenant. Each server is kept, updated, restarted or
   * dropped accordingly.
   */
  final void updateServerDataProvider(ServerDataProvider provider)
  {
    serverDataProvider = provider;
    if (provider == null)
      return;

    if (provider.supportsEvents())
      provider.setServerDataEventListener(this);

    Collection<TenantContext> all = JCoRuntimeFactory.getRuntime().tenantManager.getAllTenants();
    for (TenantContext context : all)
    {
      // Iterate over a copy, because update() and removeFromCache() change the configuration table.
      List<String> cachedServerCfgs = new ArrayList<String>();
      synchronized (this)
      {
        cachedServerCfgs.addAll(context.getAvailableServerCfgs().keySet());
      }
      for (String cachedCfg : cachedServerCfgs)
      {
        try
        {
          update(context, cachedCfg, context.getAvailableServerCfgs().get(cachedCfg));
        }
        catch (JCoException e)
        {
          // JCO_ERROR_RESOURCE means the new provider no longer knows this server.
          if (e.getGroup() == JCoException.JCO_ERROR_RESOURCE)
            removeFromCache(context, cachedCfg, true, null);
          else
            Trace.fireTraceCritical("[JCoAPI] Exception occurred while updating a cached server configuration", e);
        }
      }
    }
  }

  /**
   * A difference in gateway, message server, WebSocket, router, SNC, TLS, trace or repository
   * keys needs a new server. A difference only in delay, thread or connection counts can be
   * applied to the running server. Any other key is ignored, and keys absent on both sides count
   * as equal.
   */
  private CompareResult compareServerCfg(Properties current, Properties updated)
  {
    if (updated == null)
      return CompareResult.REMOVED;
    if (current == null)
      return CompareResult.CREATED;
    if (   isPropertyValueEqual("jco.server.gwhost", current, updated)
        && isPropertyValueEqual("jco.server.gwserv", current, updated)
        && isPropertyValueEqual("jco.server.mshost", current, updated)
        && isPropertyValueEqual("jco.server.msserv", current, updated)
        && isPropertyValueEqual("jco.server.system_id", current, updated)
        && isPropertyValueEqual("jco.server.group", current, updated)
        && isPropertyValueEqual("jco.server.wsport", current, updated)
        && isPropertyValueEqual("jco.server.progid", current, updated)
        && isPropertyValueEqual("jco.server.saprouter", current, updated)
        && isPropertyValueEqual("jco.server.snc_lib", current, updated)
        && isPropertyValueEqual("jco.server.snc_mode", current, updated)
        && isPropertyValueEqual("jco.server.snc_myname", current, updated)
        && isPropertyValueEqual("jco.server.snc_qop", current, updated)
        && isPropertyValueEqual("jco.server.tls_p12_file", current, updated)
        && isPropertyValueEqual("jco.server.tls_p12_passwd", current, updated)
        && isPropertyValueEqual("jco.server.tls_server_partner_auth", current, updated)
        && isPropertyValueEqual("jco.server.trace", current, updated)
        && isPropertyValueEqual("jco.server.repository_destination", current, updated)
        && isPropertyValueEqual("jco.server.repository_map", current, updated)
       )
    {
      if (   isPropertyValueEqual("jco.server.max_startup_delay", current, updated)
          && isPropertyValueEqual("jco.server.worker_thread_count", current, updated)
          && isPropertyValueEqual("jco.server.worker_thread_min_count", current, updated)
          && isPropertyValueEqual("jco.server.connection_count", current, updated)
          && isPropertyValueEqual("jco.server.max_connection_count", current, updated)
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
    return cachedValue == actualValue || (cachedValue != null && cachedValue.equals(actualValue));
  }

  /**
   * Retrieves a <code>JCoServer</code> instance. If the server instance is not available in cache,
   * the factory asks the <code>ServerDataProvider</code> for the server data and creates a new
   * <code>JCoServer</code> instance from it. Otherwise the cached instance is returned; without
   * event support of the provider, the provider is asked for changes first.
   * Each server name is associated with its own <code>JCoServer</code> instance.
   * @param serverName The server name identifying a <code>JCoServer</code> instance.
   * @see JCoServer
   */
  @Override
  public JCoServer getServerInstance(String serverName) throws JCoException
  {
    if (Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(150).append("[JCoAPI] JCoServerFactory.getServer(").append(serverName).append(") calls provider ").append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).toString());
    if (serverName == null)
      throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Server name is null when looking up the server data. Please specify a valid server name.");

    TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
    Properties serverCfg = null;
    // the provider is not called while the cache is locked
    synchronized (this)
    {
      serverCfg = context.getAvailableServerCfgs().get(serverName);
    }

    ServerInternal availableServer = null;
    if (serverCfg != null && serverDataProvider.supportsEvents())
    {
      // With event support the listener keeps the cache current.
      String serverKey = IServerManager.computeGroupKey(serverCfg);
      synchronized (this)
      {
        availableServer = context.getAvailableServers().get(serverKey);
      }
      if (availableServer == null)
        throw new JCoException(JCoException.JCO_ERROR_INTERNAL, "JCO_ERROR_INTERNAL", "Unable to find the server instance, although the server configuration is in cache.");
    }
    else
    {
      availableServer = update(context, serverName, serverCfg);
    }
    return availableServer;
  }

  /**
   * Returns the number of established open connections to the logical name <code>serverName</code>.
   * @param serverName The name of the server configuration.
   * @return The number of the established system connections.
   * @exception JCoException JCO_ERROR_RESOURCE if the given server name is null,
   *            JCO_ERROR_ILLEGAL_ARGUMENT if no server configuration was found for it
   */
  @Override
  public int getNumServerConnections(String serverName) throws JCoException
  {
    if (Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(180).append("[JCoAPI] JCoServerFactory.getNumServerConnections(").append(serverName).append(") calls provider ").append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName()).toString());
    if (serverName == null)
      throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Server name is null when looking up the server data. Please specify a valid server name.");

    Properties serverProperties = serverDataProvider.getServerProperties(serverName);
    if (serverProperties == null)
    {
      throw new JCoException(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
          "Server configuration for " + serverName + " was not found");
    }
    return serverManager.getNumServerConnections(serverProperties);
  }

  /**
   * Implementation of {@link ServerDataEventListener#deleted(String)}.
   */
  @Override
  public void deleted(String serverName)
  {
    if (Trace.isOn(8, true))
      Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] StandaloneServerFactory got deleted event for server ").append(serverName).toString());
    removeFromCache(JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext(), serverName, true, null);
  }

  /**
   * Removes the configuration and the server under its group key. With wasDeleted false the caller
   * passes an array of at least one element, which receives the removed server. Returns true only
   * if that server was running (neither STOPPED nor STOPPING), so the caller knows to start its replacement.
   */
  private boolean removeFromCache(TenantContext context, String serverName, boolean wasDeleted, ServerInternal[] removedServer)
  {
    boolean restartNecessary = false;
    synchronized (this)
    {
      Properties cfg = context.getAvailableServerCfgs().remove(serverName);
      if (cfg != null)
      {
        ServerInternal availableServer = context.getAvailableServers().remove(IServerManager.computeGroupKey(cfg));
        if (availableServer != null)
        {
          if (wasDeleted)
            availableServer.markDeleted();
          else
          {
            removedServer[0] = availableServer;
            availableServer.markChanged();
          }
          if (availableServer.getState() != JCoServerState.STOPPED && availableServer.getState() != JCoServerState.STOPPING)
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
    if (Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] StandaloneServerFactory got updated event for server ").append(serverName).toString());

    TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
    Properties currentCfg = null;
    synchronized (this)
    {
      currentCfg = context.getAvailableServerCfgs().get(serverName);
    }
    // Servers not in the cache are created on the first getServerInstance call.
    if (currentCfg != null)
    {
      try
      {
        update(context, serverName, currentCfg);
      }
      catch (JCoException je)
      {
        Trace.fireTraceCritical(
            new StringBuilder(512).append("[JCoAPI] ServerDataEventListener.updated(").append(serverName)
            .append(") called by provider ").append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName())
            .append(" threw ").append(je.toString()).toString());
      }
    }
  }

  /**
   * A null currentCfg means the server is to be created.
   */
  private ServerInternal update(TenantContext context, String serverName, Properties currentCfg) throws JCoException
  {
    Properties updatedCfg = null;
    Throwable serverProvidersException = null;
    try
    {
      updatedCfg = serverDataProvider.getServerProperties(serverName);
      if (Trace.isOn(8))
        Trace.fireTrace(8,
          new StringBuilder(512).append("[JCoAPI] StandaloneServerFactory.getServerInstance(").append(serverName).append(") got from provider ")
          .append(serverDataProvider.getClass().getName()).append(" the following properties: ").append(Trace.bufferForConnectionProperties(updatedCfg)).toString());
    }
    catch (DataProviderException dpe)
    {
      if (Trace.isOn(4))
        Trace.fireTrace(4,
          new StringBuilder(512).append("[JCoAPI] StandaloneServerFactory.getServerInstance(").append(serverName).append(") called on provider ")
          .append(serverDataProvider.getClass().getName()).append(" threw ").append(dpe.toString()).toString(), dpe);
      if (dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
        throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, dpe.getMessage(), dpe);
      else
        throw new JCoException(156, dpe.getMessage(), dpe);
    }
    catch (Throwable th)
    {
      serverProvidersException = th;
      if (Trace.isOn(32, true))
        Trace.fireTrace(32,
          new StringBuilder(512).append("[JCoAPI] Server ").append(serverName).append(" called on provider ")
          .append(serverDataProvider.getClass().getName()).append(" could not be created: ").append(th.getMessage()).toString(), th);
    }

    ServerInternal availableServer = null;
    if (currentCfg == null)
    {
      if (updatedCfg == null)
      {
        throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
            new StringBuilder(100).append("Server ").append(serverName).append(" does not exist").toString(), serverProvidersException);
      }
      if (Trace.isOn(128))
        Trace.fireTrace(128, new StringBuilder(150).append("[JCoAPI] StandaloneServerFactory.searchServer(").append(serverName).append(") ").append(CompareResult.CREATED).toString());
      availableServer = createServer(context, serverName, updatedCfg);
    }
    else
    {
      CompareResult cmpResult = compareServerCfg(currentCfg, updatedCfg);
      if (Trace.isOn(128))
        Trace.fireTrace(128,
          new StringBuilder(256).append("[JCoAPI] StandaloneServerFactory.searchServer(").append(serverName).append(") got from provider ")
          .append(serverDataProvider.getClass().getName()).append(' ')
          .append(cmpResult == CompareResult.EQUALS ? "NO ACTION - properties are not changed" : cmpResult).toString());
      ServerInternal[] changedAndToRestart = new ServerInternal[1];
      switch (cmpResult)
      {
        case REMOVED:
          removeFromCache(context, serverName, true, null);
          throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
              new StringBuilder(100).append("Server ").append(serverName).append(" does no longer exist").toString(), serverProvidersException);
        case CHANGED_RESTART:
          boolean restart = removeFromCache(context, serverName, false, changedAndToRestart);
          ServerInternal oldServer = changedAndToRestart[0];
          if (oldServer != null)
          {
            oldServer.releaseAndSetToStopped();
            // waits up to 5 seconds for the old server to stop
            for (int i = 0; serverManager.isAvailable(oldServer.getServerKey()) && i < 10; i++)
            {
              try
              {
                Thread.sleep(500);
              }
              catch (InterruptedException e)
              {
                // stop waiting and keep the interrupt for the caller
                Thread.currentThread().interrupt();
                break;
              }
              oldServer.releaseAndSetToStopped();
            }
          }
          availableServer = createServer(context, serverName, updatedCfg);
          if (oldServer != null)
          {
            // A custom repository, or any repository other than an AbapRepository, moves to the
            // new server.
            JCoRepository serverRepo = oldServer.getRepository();
            if (serverRepo instanceof JCoCustomRepository || !(serverRepo instanceof AbapRepository))
              availableServer.setRepository(serverRepo);
            try
            {
              availableServer.updateOnChange(oldServer);
            }
            catch (Exception ex)
            {
              throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION", ex.getMessage(), ex);
            }
          }
          if (restart)
            availableServer.start();
          break;
        case CHANGED_UPDATE:
          synchronized (this)
          {
            availableServer = context.getAvailableServers().get(IServerManager.computeGroupKey(updatedCfg));
          }
          if (availableServer == null)
            throw new JCoException(JCoException.JCO_ERROR_INTERNAL, "JCO_ERROR_INTERNAL", "Unable to find the server instance, although the server configuration is in cache.");
          availableServer.updateRunning(updatedCfg);
          synchronized (this)
          {
            // replaced only after the running server has accepted the new values
            context.getAvailableServerCfgs().put(serverName, updatedCfg);
          }
          break;
        case EQUALS:
          synchronized (this)
          {
            availableServer = context.getAvailableServers().get(IServerManager.computeGroupKey(updatedCfg));
          }
          break;
        default:
          break;
      }
    }
    return availableServer;
  }

  /**
   * Creates the server of a configuration through the server manager and caches both. A
   * configuration whose group key is used by a running server is refused. The group key is stored
   * in the configuration itself, for the server manager.
   */
  private ServerInternal createServer(TenantContext context, String serverName, Properties cfg) throws JCoException
  {
    String serverKey = IServerManager.computeGroupKey(cfg);
    synchronized (this)
    {
      Properties cachedCfg = context.getAvailableServerCfgs().get(serverName);
      if (cachedCfg != null)
      {
        ServerInternal cachedServer = context.getAvailableServers().get(IServerManager.computeGroupKey(cachedCfg));
        if (cachedServer != null)
          return cachedServer;
      }
      if (serverManager.isAvailable(serverKey))
      {
        throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "JCO_ERROR_CONFIGURATION",
            new StringBuilder(120).append("Server configuration for ").append(serverName).append(" is already used for a running server").toString());
      }
      cfg.setProperty("jco.server.group_key", serverKey);
      ServerInternal server = serverManager.getServer(cfg, true);
      server.setServerName(serverName);
      context.getAvailableServers().put(serverKey, server);
      context.getAvailableServerCfgs().put(serverName, cfg);
      return server;
    }
  }
}
