/*
 * Keeps a registry of server instances in a subclass-supplied Hashtable, keyed by a group key
 * computed from the server properties. getServerForType looks up a server by that key or builds
 * one through the ServerFactory, stamping it with its key and the shared thread starter, but it
 * does not store it; addServer registers a server and releaseServer destroys and unregisters it.
 * Every change to the table, and every snapshot of it, happens while holding the table's own
 * monitor. The monitoring and ID queries copy the entries and filter them by tenant context unless
 * the caller is in the default context.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServerRunnable;
import com.sap.conn.jco.server.JCoServerThreadStarter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

abstract class AbstractServerManager implements IServerManager
{
  /**
   * Shared by every server created in getServerForType; it starts each runnable on a new thread in
   * the JCo thread group.
   */
  static final JCoServerThreadStarter defaultThreadStarter = new DefaultRunnableStarter();

  protected static final int LISTENING_TIMEOUT = 2000;

  private ServerFactory serverFactory = null;

  AbstractServerManager(ServerFactory serverFactory)
  {
    this.serverFactory = serverFactory;
  }

  protected abstract Hashtable<String, ServerInternal> getRunningServers();

  public final ServerInternal getServerForType(Properties serverProperties, boolean create,
      String serverType) throws JCoException
  {
    // The subclass rejects a server type it does not manage before any lookup, and null signals
    // that case; a missing group throws instead.
    if (isWrongType(serverType))
    {
      //This is definitely a wrong instance according caller's parameter
      return null;
    }

    String key = IServerManager.computeGroupKey(serverProperties);

    ServerInternal server;
    Hashtable<String, ServerInternal> runningServers = getRunningServers();
    // A newly built server is not put into the table here, so a later lookup with the same key
    // only finds it after addServer has been called.
    synchronized (runningServers)
    {
      server = runningServers.get(key);

      if (server == null)
      {
        if (!create)
        {
          // When create is false, a missing entry is reported as error 106 rather than returned as
          // null.
          throw new JCoRuntimeException(106,
              "JCO_ERROR_RESOURCE", "Server group does not exist [key = " + key + "]");
        }

        server = serverFactory.createServer(serverProperties, this);
        if (server == null)
        {
          // A factory that yields null is reported as extension error 120, naming the factory
          // class.
          throw new JCoRuntimeException(120,
              "JCO_ERROR_EXTENSION", serverFactory.getClass().getName()
                  + ".createServer() returns null");
        }
        server.setServerKey(key);
        server.setServerThreadStarter(defaultThreadStarter);
      }
    }
    return server;
  }

  protected abstract boolean isWrongType(String serverType);

  public final boolean isAvailable(String serverKey)
  {
    return getRunningServers().containsKey(serverKey);
  }

  public void addServer(ServerInternal server)
  {
    Hashtable<String, ServerInternal> runningServers = getRunningServers();
    String serverKey = server.getServerKey();

    synchronized (runningServers)
    {
      // A key that is already present keeps its existing server; the new one is dropped and only a
      // critical trace records it.
      if (runningServers.get(serverKey) == null)
      {
        runningServers.put(serverKey, server);
      }
      else
      {
        // We don't expect this.
        Trace
          .fireTraceCritical(new StringBuilder(200).append("Trying to add server ")
              .append(serverKey).append(" even though it already exists").toString(), true);
      }
    }
  }

  public final void releaseServer(ServerInternal server)
  {
    Hashtable<String, ServerInternal> runningServers = getRunningServers();
    String serverKey = server.getServerKey();

    boolean removed;
    synchronized (runningServers)
    {
      // The server is destroyed while the lock is held, before its entry is removed.
      server.destroy();

      // The two-argument remove deletes the entry only if the key still maps to a server equal to
      // this one, so a different instance registered under the same key stays and the trace below
      // fires.
      removed = runningServers.remove(serverKey, server);
    }

    if (!removed && Trace.isOn(1))
    {
      Trace.fireTrace(
          1,
          new StringBuilder(100)
              .append(
                  "[JCoAPI] Server with key ")
              .append(serverKey)
              .append(
                  " is not removed from the list of running server instances, because another server instance is running with this key. Please check your ")
              .append(ServerDataProvider.class.getName()).append(
                  " to return a unique property set for each server name.").toString());
    }
  }

  public final void getMonitoredData(List<MonitoredConnectionData> monitoredData)
  {
    // Values are copied under the lock, and each server is then queried outside it, so per-server
    // collection never holds the table monitor.
    List<ServerInternal> servers = new ArrayList<ServerInternal>();

    Hashtable<String, ServerInternal> runningServers = getRunningServers();
    synchronized (runningServers)
    {
      servers.addAll(runningServers.values());
    }

    Iterator<ServerInternal> it = servers.iterator();
    while (it.hasNext())
    {
      ServerInternal server = it.next();
      server.getMonitoredData(monitoredData);
    }
  }

  public final List<String> getServerIDs(TenantContext context)
  {
    Hashtable<String, ServerInternal> runningServers = getRunningServers();
    synchronized (runningServers)
    {
        // The default context sees every key; any other context sees only servers whose tenant
        // context is the same object, compared by identity.
        if (JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)) {
            return new ArrayList<String>(runningServers.keySet());
        }
        ArrayList<String> serversInCurrentTenant = new ArrayList<String>();
        for (Map.Entry<String, ServerInternal> entry : runningServers.entrySet()) {
            String serverKey = entry.getKey();
            if (runningServers.get(serverKey).getTenantContext() == context) {
                serversInCurrentTenant.add(serverKey);
            }
        }
        return serversInCurrentTenant;
    }
  }

  public final JCoServerMonitor getServerMonitor(TenantContext context, String serverID)
  {
    Hashtable<String, ServerInternal> runningServers = getRunningServers();
    // This read takes no explicit lock and relies on Hashtable's own synchronized get; an unknown
    // ID and a server from another tenant both yield null.
    ServerInternal srv = runningServers.get(serverID);
    if (srv != null && srv.getTenantContext() == context)
    {
      return srv.getMonitor();
    }
    else
    {
      return null;
    }
  }

  private static class DefaultRunnableStarter implements JCoServerThreadStarter
  {
    /**
     * The counter is static, so thread names are numbered from 1 across all starters, as in
     * JCoServerThread-1, JCoServerThread-2.
     */
    private static AtomicInteger threadNumber = new AtomicInteger(0);

    public void start(JCoServerRunnable starter) throws Exception
    {
      Thread thread = new Thread(JCoRuntime.jcoThreadGroup, starter, "JCoServerThread-"
          + threadNumber.incrementAndGet());
      // Non-daemon threads keep the JVM alive while servers are running.
      thread.setDaemon(false);
      thread.start();
    }
  }
}
