package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.MessageServerQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class checks for changes of the routes to the application servers
 * available for a certain logon group periodically.
 */
final class LGChecker implements AutoJobRunner.AutoJob
{
    /**
     * Pools checked on each run. This list is only touched while its own lock is held inside
     * execute.
     */
    private ArrayList<PoolingFactory> clientFactories = new ArrayList<PoolingFactory>(); //this list are the client factories
    /**
     * Shared by all checkers and by isApplicationServerStillInLG, keyed by pool name. A pool's
     * entry is replaced on each successful query and dropped when the pool times out.
     */
    private static ConcurrentHashMap<String, HashSet<String>> lgAppserverInfoCache = new ConcurrentHashMap<String, HashSet<String>>(); //this map cache is filled by the check and used by all connections
    /**
     * Staging list with its own lock, so addPool never waits for a running check. Entries reach
     * clientFactories at the start of the next execute.
     */
    private ArrayList<PoolingFactory> toAdd = new ArrayList<PoolingFactory>();
    private long checkPeriod;
    private long lastExecution;
    private ConnectionManager connManager = ConnectionManager.getConnectionManager();

    /**
     * Constructor
     * @param checkPeriod period for change checks for routes to application servers in the same logon group directly connected to the message server
     */
    LGChecker(long checkPeriod)
    {
        this.checkPeriod = checkPeriod;
    }

    void setCheckPeriod(long checkPeriod)
    {
        this.checkPeriod = checkPeriod;
    }

    /**
     * Add a pool for execution
     * @param pool client connection factory to be added
     */
    final void addPool(PoolingFactory pool)
    {
        synchronized(toAdd)
        {
            toAdd.add(pool);
        }
    }

    @Override
    public final void execute()
    {
        // Taken once per run and used for every pool's timeout test, so all pools in one run are
        // judged against the same instant.
        lastExecution = System.currentTimeMillis();
        // Lock order is clientFactories, then toAdd, then each pool's mutex. addPool takes only
        // toAdd, so it cannot deadlock with a run.
        synchronized(clientFactories)
        {
            //move entries from toAdd to clientFactories
            moveFromToAddToClientFactories();

            // Walks backwards so remove(i) only shifts entries that were already visited.
            for (int i = clientFactories.size()-1; i >= 0; i--)
            {
                PoolingFactory pool = clientFactories.get(i);
                String poolName = pool.getName();
                if (pool.isTimedOut(lastExecution))
                {
                    clientFactories.remove(i);
                    // Dropping the entry makes a later pool with the same name start with a fresh
                    // query instead of the old server set.
                    lgAppserverInfoCache.remove(poolName);
                    if (Trace.isOn(16))
                        Trace.fireTrace(16, new StringBuilder(200)
                            .append("[JCoAPI] Removed pool factory ").append(poolName).append(" due to timeout").toString());
                }
                else
                {
                    // The message server query and the pruning of the available list both happen
                    // while the pool's mutex is held.
                    synchronized(pool.mutex)
                    {
                        // Queried through the pool's master connection, whose logon parameters
                        // give the group and the message server. Null means the query failed.
                        HashSet<String> appservers = refreshLogonGroupApplicationServers(pool.master);
                        if (appservers != null)
                        {
                            lgAppserverInfoCache.put(poolName, appservers);
                            if (Trace.isOn(16))
                                Trace.fireTrace(16, new StringBuilder(200)
                                    .append("[JCoAPI] Add appservers for pool factory ").append(poolName).append(" to cache: ").append(appservers).toString());
                        }
                        else
                        {
                            // On a failed query the last known set is used. If there is none, no
                            // connection is closed in this run.
                            appservers = lgAppserverInfoCache.get(poolName);
                            if (Trace.isOn(16))
                                Trace.fireTrace(16, new StringBuilder(200)
                                    .append("[JCoAPI] Got appservers for pool factory ").append(poolName).append(" out of cache: ").append(appservers).toString());
                        }
                        if (appservers != null) {
                            for (int j = pool.available.size() - 1; j >= 0; j--) {
                                ClientConnection currentConn = pool.available.get(j);
                                // An empty set from a successful query matches no target, so every
                                // available connection is then closed.
                                if (!isApplicationServerStillInCachedList(currentConn, appservers)) {
                                    //close this connection and remove it from pool
                                    pool.disconnectAndRemovePooledConnection(currentConn);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh hosts names of application servers for a certain logon group <code>connection</code> is connected to.
     * @param connection is needed to get message server data and logon group info
     * @return set of hosts names of application servers for a logon group
     */
    private static HashSet<String> refreshLogonGroupApplicationServers(ClientConnection connection)
    {
        String logonGroup = connection.logonParams.getGroup();
        String mshost = connection.logonParams.getMshost();
        String sapRouter = connection.logonParams.getSaprouter();
        // With a router string, the message server host is addressed through it. For example,
        // router "/H/gw" and host "ms1" give "/H/gw/H/ms1"; the +3 is for the added "/H/".
        if (sapRouter != null && sapRouter.length() > 0)
        {
            StringBuilder sb = new StringBuilder(sapRouter.length() + mshost.length() + 3);
            sb.append(sapRouter);
            if (!sapRouter.endsWith("/H/"))//$NON-NLS-1$
                sb.append("/H/");//$NON-NLS-1$
            sb.append(mshost);
            mshost = sb.toString();
        }
        String msserv = connection.logonParams.getDerivedMsserv();
        MessageServerInternal messageServer;
        try {
            messageServer = new DefaultMessageServer(mshost, msserv, null, sapRouter, false);
        } catch (JCoException jce) {
            if (Trace.isOn(2))
                Trace.fireTrace(2, "Wrong configuration or query at LGChecker", jce);
            // Configuration errors and query errors both yield null, which callers treat as
            // unknown rather than as an empty group.
            return null;
        }
        HashSet<String> appserverNames = new HashSet<String>(11);
        String name;
        List<JCoApplicationServer> appServers;
        try {
            appServers = messageServer.getApplicationServerForLgGroup(logonGroup);
        } catch (MessageServerQueryException me) {
            if (Trace.isOn(2))
                Trace.fireTrace(2, "message server information could not be refreshed", me);
            return null;
        }
        // Host name is preferred and target host is the fallback. Servers with neither are left
        // out.
        for (JCoApplicationServer jCoApplicationServer : appServers) {
            name = jCoApplicationServer.getHostName();
            if (name != null) {
                appserverNames.add(name);
            } else {
                name = jCoApplicationServer.getTargetHost();
                if (name != null)
                    appserverNames.add(name);
            }
        }
        return appserverNames;
    }

    /**
     * Checks, if <code>applSrvConn</code> is still part of the logon group checked before.
     * @param applSrvConn connection to be checked
     * @return true, if applSrvConn still in the same logon group like before
     */
    static boolean isApplicationServerStillInLG(ClientConnection applSrvConn)
    {
        String poolName = applSrvConn.pool.getName();
        HashSet<String> appservers = lgAppserverInfoCache.get(poolName);
        // Cache first. On a miss, the message server is queried synchronously on the caller's
        // thread and the result is cached for the pool.
        if (appservers != null)
            return isApplicationServerStillInCachedList(applSrvConn, appservers);
        else {
            appservers = refreshLogonGroupApplicationServers(applSrvConn);
            if (Trace.isOn(16))
                Trace.fireTrace(16, new StringBuilder(200)
                    .append("[JCoAPI] Refreshed appservers for ").append(applSrvConn).append(": ").append(appservers).toString());
            if (appservers != null) {
                lgAppserverInfoCache.put(poolName, appservers);
                return isApplicationServerStillInCachedList(applSrvConn, appservers);
            }
        }
        return true; //appservers is null now, if the connection failed. In this case, assume application server still in LG
    }

    /**
     * Checks, if <code>applSrvConn</code> is still part of the logon group
     * @param applSrvConn connection to be checked
     * @param appservers app servers to check
     * @return true, if applSrvConn still in the same logon group like before
     */
    private static boolean isApplicationServerStillInCachedList(ClientConnection applSrvConn, HashSet<String> appservers) {
        // Exact match on the connection target first, then on its part before the first dot. For
        // example, "host1.example.com" matches a set entry "host1". Set entries are never
        // shortened, and dotIndex > 0 ignores a leading dot.
        boolean stillExists = appservers.contains(applSrvConn.rfcHandle.target);
        if (!stillExists) {
            int dotIndex = applSrvConn.rfcHandle.target.indexOf('.');
            if (dotIndex > 0)
                stillExists = appservers.contains(applSrvConn.rfcHandle.target.substring(0, dotIndex));
        }
        return stillExists;
    }

    /**
     * move factories from toAdd to clientFactories
     */
    private void moveFromToAddToClientFactories()
    {
        synchronized(toAdd)
        {
            if (toAdd.size() > 0)
            {
                // move from toAdd to clientFactories
                for (int i = toAdd.size() - 1; i >= 0; i--)
                {
                    // Drained from the end. Only factories the connection manager still knows are
                    // taken over, and one already in clientFactories is not added twice.
                    PoolingFactory poolFactory = toAdd.remove(i);
                    // check, if the factory is still managed by the connection manager
                    // only then add the pool to the execution
                    if (connManager.getFactoryByDestinationID(poolFactory.getContext(), poolFactory.getDestinationID()) != null)
                    {
                        if (!clientFactories.contains(poolFactory))
                        {
                            clientFactories.add(poolFactory);
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.AutoJobRunner.AutoJob#getExecutePeriod()
     */
    @Override
    public long getExecutePeriod()
    {
        return checkPeriod;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.AutoJobRunner.AutoJob#getLastExecutionTime()
     */
    @Override
    public long getLastExecutionTime()
    {
        return lastExecution;
    }

}
