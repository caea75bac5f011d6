package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.StringUtil;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Repository that fills its metadata cache by querying the backend through one or more
 * destinations. If the current destination fails with certain error groups, the query moves on to
 * the other destinations.
 */
public class AbapRepository extends BasicRepository
{
    /**
     * Zero means the release is not known yet. getVersion retries the lookup while it stays zero.
     */
    protected int repositoryVersion;
    long lastRemoteQueryTimestamp; // time of the last remote metadata query
    DestinationList<InternalDestination> destinationList;
    /**
     * Lock for changes to checkInterval and for the one-time version lookup.
     */
    Object semaphore;

    DDICHelper ddicHelper;

    protected AbapRepository(TenantContext context, String name)
    {
        super(context, name);
        semaphore = new Object();
        ddicHelper = null;
        repositoryVersion = 0;
        lastRemoteQueryTimestamp = 0;
        destinationList = new DestinationList<InternalDestination>(null);
    }

    /**
     * The version must be read before initDDICHelper runs, because the helper choice can depend on
     * repositoryVersion being 740 or higher.
     */
    protected AbapRepository(String name, InternalDestination dest) throws JCoException
    {
        super(dest.getTenantContext(), name);
        semaphore = new Object();
        ddicHelper = null;
        repositoryVersion = 0;
        lastRemoteQueryTimestamp = 0;
        destinationList = new DestinationList<InternalDestination>(dest);
        checkInterval = dest != null ? dest.getRepositoryCheckInterval() : 0;
        getVersion();
        ddicHelper = initDDICHelper();

        // Only a positive interval gets a checker. Zero means no expiry checks.
        if (checkInterval > 0)
            TaskScheduler.singleton().scheduleRepositoryChecker(this);
    }

    protected void finalize() throws Throwable
    {
        try
        {
            // The interval is cleared before the scheduler call, so the scheduler is notified with
            // a zero interval.
            if (checkInterval > 0)
            {
                checkInterval = 0;
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Keeps checkInterval at the smallest positive interval of the destinations. For example, with
     * a current 600 a new destination with 300 lowers it to 300 and reschedules, while one with
     * 900 changes nothing. Duplicates and null are ignored.
     */
    void addDestination(InternalDestination dest)
    {
        if (dest == null)
            return;

        if (!destinationList.add(dest))
            return;

        int checkIntervalOfNewDest = dest.getRepositoryCheckInterval();

        if (checkIntervalOfNewDest <= 0)
            return;

        synchronized (semaphore)
        {
            if (checkInterval == 0 || checkIntervalOfNewDest < checkInterval)
            {
                checkInterval = checkIntervalOfNewDest;
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
    }

    /**
     * Recomputes only if the removed destination's interval could have been the minimum. The
     * destination is already out of the list, so its own interval no longer counts.
     */
    void removeDestination(InternalDestination dest)
    {
        if (dest == null)
            return;

        if (!destinationList.remove(dest))
            return;

        int checkIntervalOfOldDest = dest.getRepositoryCheckInterval();

        if (checkIntervalOfOldDest <= 0)
            return;

        synchronized (semaphore)
        {
            if (checkIntervalOfOldDest <= checkInterval)
            {
                determineCheckInterval();
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
    }

    /**
     * Recomputes when checking was active or the updated destination now asks for it, since its
     * interval may have gone up, down or to zero.
     */
    void updateDestination(InternalDestination dest)
    {
        if (!destinationList.contains(dest))
            return;

        synchronized (semaphore)
        {
            if (checkInterval > 0 || dest.getRepositoryCheckInterval() > 0)
            {
                determineCheckInterval();
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
    }

    /**
     * determines the check interval for expired records in the cache
     **/
    protected void determineCheckInterval()
    {
        int minCheckInterval = Integer.MAX_VALUE;

        if (destinationList != null)
        {
            InternalDestination destination = destinationList.getCurrentDestination();
            int repositoryCheckInterval = destination != null ? destination.getRepositoryCheckInterval() : 0;

            if (repositoryCheckInterval > 0)
                minCheckInterval = repositoryCheckInterval;

            for (InternalDestination nextDest : destinationList)
            {
                repositoryCheckInterval = nextDest.getRepositoryCheckInterval();

                if (repositoryCheckInterval > 0 && repositoryCheckInterval < minCheckInterval)
                    minCheckInterval = repositoryCheckInterval;
            }
        }

        checkInterval = (minCheckInterval == Integer.MAX_VALUE) ? 0 : minCheckInterval;
    }

    /**
     * Picks the metadata query strategy. The property value "0" forces the plain DDICHelper.
     * Otherwise the destination's own answer is used: 1 selects turbo, 0 selects plain, and any
     * other value means undecided. Result stays null when there is no current destination.
     */
    final DDICHelper initDDICHelper() throws JCoException
    {
        DDICHelper result = null;

		if (!"0".equals(JCoRuntimeFactory.getRuntime().getPropertyValue("jco.use_repository_roundtrip_optimization")))
		{
			InternalDestination destination = destinationList.getCurrentDestination();

			if (destination != null)
			{
				byte supportsTurboRepository = destination.hasEntryAndSupportsTurboRepository();

				if (supportsTurboRepository == 1)
				{
					result = new TurboDDICHelper();
				}
				else if (supportsTurboRepository == 0)
				{
					result = new DDICHelper();
				}
				else if (repositoryVersion >= 740)
				{
					result = new TurboDDICHelper();
				}
				else
				{
					// Otherwise the backend is probed. RFC_METADATA_GET counts as usable only if
					// its interface has an INDIRECTTYPES table parameter.
					ClientConnection client = null;
					try
					{
						JCoFunction func = getRfcGetFunctionInterfaceTemplate().getFunction();
						func.getImportParameterList().setValue(0, "RFC_METADATA_GET");
						client = getClient(destination, true);
						client.execute(func, this);
						JCoTable params = func.getTableParameterList().getTable(0);

						boolean isValidRfcMetadataGet = false;

						for (int i = 0, n = params.getNumRows(); i < n; i++)
						{
							params.setRow(i);
							if ("INDIRECTTYPES".equals(params.getString("PARAMETER")))
							{
								isValidRfcMetadataGet = true;
								break;
							}
						}
						result = isValidRfcMetadataGet ? new TurboDDICHelper() : new DDICHelper();
					}
					catch (AbapException ae)
					{
						result = new DDICHelper();
					}
					finally
					{
						if (client != null)
						{
							try
							{
								releaseClient(client, destination);
							}
							catch (JCoException ex)
							{ // just ignore...
							}
						}
					}
				}
			}
		}
		else
		{
			result = new DDICHelper();
		}
		
		return result;
    }

    /**
     * Double-checked so only the first caller connects. Any failure leaves the version at 0, so a
     * later call tries again.
     */
    protected final int getVersion()
    {
        if (repositoryVersion == 0)
            synchronized (semaphore)
            {
                if (repositoryVersion == 0)
                {
                    InternalDestination destination = destinationList.getCurrentDestination();
                    if (destination != null)
                    {
                        ClientConnection client = null;
                        try
                        {
                            client = getClient(destination, true);
                            ConnectionAttributes attributes = client.getAttributes();
                            repositoryVersion = attributes.getPartnerReleaseNumber();
                            // A reported release of 0 is also treated as carrying unicode
                            // information.
                            containsUnicodeInfo = repositoryVersion > 463 || repositoryVersion == 0;
                        }
                        catch (Throwable t)
                        {
                            // version stays unknown
                        }
                        finally
                        {
                            if (client != null)
                            {
                                try
                                {
                                    releaseClient(client, destination);
                                }
                                catch (JCoException ex)
                                { // just ignore...
                                }
                            }
                        }
                    }
                }
            }
        return repositoryVersion;
    }

    /**
     * Failover lookup. Only error groups 102, 103, 104, 106 and 180 with more than one destination
     * start failover; any other error, or a single destination, is rethrown unchanged.
     */
    final JCoFunctionTemplate queryFunctionTemplate(String functionName) throws JCoException
    {
        JCoFunctionTemplate meta = null;
        JCoException         originException = null;

        InternalDestination currentDestination = destinationList.getCurrentDestination();

        try
        {
            meta = queryFunctionTemplate(functionName, currentDestination, true);
        }
        catch (JCoException ex)
        {
            switch (ex.getGroup())
            {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) // but only in multiple destination case (makes sense below)
                        originException = ex;
                    else
                        throw ex;
                    break;

                default:
                    throw ex;
            }
        }

        if (originException != null)
        {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);

            boolean throwException = true;
            // try all other destinations if previous one caused an exception
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();)
            {
                InternalDestination destination = it.next();

                if (destination == currentDestination)
                    continue; // avoid retry with previous failed destination

                try
                {
                    meta = queryFunctionTemplate(functionName, destination, true);
                }
                catch (JCoException ex)
                {
                    switch (ex.getGroup())
                    {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            {
                                excList.add(ex);
                                // Continues the for loop, skipping the success handling below, so
                                // the next destination is tried.
                                continue;
                            }
                        // An error outside the failover groups ends the search at once, and the
                        // earlier failures are dropped.
                        default:
                            throw ex;
                    }
                }

                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination); // make this one the current for next calls
            }

            if (throwException)
            {
                // throw with group and key of the first failure, listing all failures
                StringBuilder sb = new StringBuilder("Unable to query function template, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                {
                    sb.append(JCoRuntime.CRLF).append("  ").append((it.next()).toString());
                }
                // Callers still see the first failure's group and key. The message lists every
                // failure, one per line.
                throw new JCoException(originException.getGroup(), originException.getKey(), sb.toString());
            }
        }

        return meta;
    }

    /**
     * Same failover rules as queryFunctionTemplate, applied to record metadata.
     */
    protected DefaultRecordMetaData queryRecordMetaData(String structureName) throws JCoException
    {
        DefaultRecordMetaData meta = null;
        JCoException         originException = null;

        InternalDestination currentDestination = destinationList.getCurrentDestination();

        try
        {
            meta = queryRecordMetaData(structureName, currentDestination, true);
        }
        catch (JCoException ex)
        {
            switch (ex.getGroup())
            {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) // but only in multiple destination case (makes sense below)
                        originException = ex;
                    else
                        throw ex;
                    break;

                default:
                    throw ex;
            }
        }

        if (originException != null)
        {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);

            boolean throwException = true;
            // try all other destinations if previous one caused an exception
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();)
            {
                InternalDestination destination = it.next();

                if (destination == currentDestination)
                    continue; // avoid retry with previous failed destination

                try
                {
                    meta = queryRecordMetaData(structureName, destination, true);
                }
                catch (JCoException ex)
                {
                    switch (ex.getGroup())
                    {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            {
                                excList.add(ex);
                                continue;
                            }
                        default:
                            throw ex;
                    }
                }

                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination); // make this one the current for next calls
            }

            if (throwException)
            {
                // throw with group and key of the first failure, listing all failures
                StringBuilder sb = new StringBuilder("Unable to query record meta data, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                {
                    sb.append(JCoRuntime.CRLF).append("  ").append((it.next()).toString());
                }
                throw new JCoException(originException.getGroup(), originException.getKey(), sb.toString());
            }
        }

        return meta;
    }

    /**
     * Same failover rules as queryFunctionTemplate, applied to class metadata.
     */
    protected DefaultClassMetaData queryClassMetaData(String className) throws JCoException
    {
        DefaultClassMetaData meta = null;
        JCoException         originException = null;

        InternalDestination currentDestination = destinationList.getCurrentDestination();

        try
        {
            meta = queryClassMetaData(className, currentDestination, true);
        }
        catch (JCoException ex)
        {
            switch (ex.getGroup())
            {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) // but only in multiple destination case (makes sense below)
                        originException = ex;
                    else
                        throw ex;
                    break;

                default:
                    throw ex;
            }
        }

        if (originException != null)
        {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);

            boolean throwException = true;
            // try all other destinations if previous one caused an exception
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();)
            {
                InternalDestination destination = it.next();

                if (destination == currentDestination)
                    continue; // avoid retry with previous failed destination

                try
                {
                    meta = queryClassMetaData(className, destination, true);
                }
                catch (JCoException ex)
                {
                    switch (ex.getGroup())
                    {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            {
                                excList.add(ex);
                                continue;
                            }
                        default:
                            throw ex;
                    }
                }

                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination); // make this one the current for next calls
            }

            if (throwException)
            {
                // throw with group and key of the first failure, listing all failures
                StringBuilder sb = new StringBuilder("Unable to query class meta data, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                {
                    sb.append(JCoRuntime.CRLF).append("  ").append((it.next()).toString());
                }
                throw new JCoException(originException.getGroup(), originException.getKey(), sb.toString());
            }
        }

        return meta;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.BasicRepository#getFunctionTemplate(java.lang.String)
     */
    public JCoFunctionTemplate getFunctionTemplate(final String functionName) throws JCoException
    {
        // Cache hits are returned without a remote query. The name is right-trimmed only for the
        // remote lookup.
        lastAccessTimestamp = System.currentTimeMillis();

        JCoFunctionTemplate template = super.getFunctionTemplate(functionName);
        if (template != null)
            return template;

        JCoException exc = null;

        try
        {
            template = queryFunctionTemplate(StringUtil.rightTrim(functionName));
        }
        catch (AbapException ae)
        {
            // A missing function gives null instead of an exception. Other ABAP exceptions are
            // rethrown after the lookup; non-ABAP JCoExceptions propagate directly.
            if (!"FU_NOT_FOUND".equalsIgnoreCase(ae.getKey()))
                exc = ae;
        }

        if (template != null)
        {
            super.addFunctionTemplate(template);
            // Returns the instance held by the cache, looked up under the name the template itself
            // reports.
            template = super.getFunctionTemplate(template.getName());
        }
        else if (exc != null)
        {
            throw exc;
        }

        return template;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.BasicRepository#getRecordMetaData(java.lang.String)
     */
    public DefaultRecordMetaData getRecordMetaData(final String recordName) throws JCoException
    {
        lastAccessTimestamp = System.currentTimeMillis();

        DefaultRecordMetaData meta = super.getRecordMetaData(recordName);
        if (meta != null)
            return meta;

        JCoException exc = null;

        try
        {
            meta = queryRecordMetaData(StringUtil.rightTrim(recordName));
        }
        catch (AbapException ae)
        {
            // Both keys are compared ignoring case and both give null.
            if (!"NOT_FOUND".equalsIgnoreCase(ae.getKey()) && !"TABLE_NOT_ACTIVE".equalsIgnoreCase(ae.getKey()))
                exc = ae;
        }

        if (meta != null)
        {
            JCoRecordMetaData saved = super.getRecordMetaDataFromCache(meta.getName());
            // Identity comparison: the record is added only if the cache does not already hold
            // this very instance.
            if (saved != meta)
                super.addRecordMetaData(meta);
        }
        else if (exc != null)
        {
            throw exc;
        }

        return meta;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.BasicRepository#getClassMetaData(java.lang.String)
     */
    public DefaultClassMetaData getClassMetaData(final String className) throws JCoException
    {
        lastAccessTimestamp = System.currentTimeMillis();

        DefaultClassMetaData meta = super.getClassMetaData(className);
        if (meta != null)
            return meta;

        JCoException exc = null;

        try
        {
            meta = queryClassMetaData(StringUtil.rightTrim(className));
        }
        catch (AbapException ae)
        {
            // Unlike the other lookups, this key is compared case-sensitively.
            if (!"CLASS_NOT_FOUND".equals(ae.getKey()))
            	exc = ae;
        }

        if (meta != null)
        {
            // Class metadata still being built by a recursive query is returned but not cached
            // yet.
            if (!meta.isInRecursiveQuery())
            {
                DefaultClassMetaData saved = super.getClassMetaDataFromCache(meta.getName());
                if (saved != meta)
                    super.addClassMetaData(meta);
            }
        }
        else if (exc != null)
        {
            throw exc;
        }

        return meta;
    }

    ClientConnection getClient(InternalDestination dest, boolean useRepositoryPool) throws JCoException
    {
        return ConnectionManager.getConnectionManager().getClient(context, dest, useRepositoryPool, false);
    }

    void releaseClient(ClientConnection client, InternalDestination destination)throws JCoException
    {
        ConnectionManager.getConnectionManager().releaseClient(client);
    }

    /**
     * A null destination raises group 106, which the failover lookup treats as a reason to try the
     * next destination.
     */
    JCoFunctionTemplate queryFunctionTemplate( String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException
    {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        JCoFunctionTemplate functionTemplate;

        if (destForQueries == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE",
                                    "Invalid destination reference encountered (destination is null)");

        // The trace text is built only when trace level 8 is on.
        if (Trace.isOn(8, true))
        {
            StringBuilder sb = new StringBuilder(150).append("[JCoAPI] JCoRepository.queryFunctionTemplate(");
            sb.append(functionName).append(") for repository ").append(name).append(" using ");
            sb.append(useRepositoryPool ? "repository destination " : "destination ");
            sb.append(destForQueries.getDestinationName());
            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
            	sb.append(" for tenant ").append(context.getTenant());
            Trace.fireTrace(8, sb.toString());
        }

        // Bit 1 of the internal mode turns on JARM monitoring. Monitor errors are only traced and
        // never fail the query.
        if ((mode & 1) != 0)
        {
            try
            {   // start recording the current request
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");

                if (jarm_monitor != null)
                    jarm_monitor.startComponent();
            }
            catch (Throwable th)
            {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: "+th.toString());
            }
        }

        try
        {
        	functionTemplate = ddicHelper.queryFunctionTemplate(functionName, destForQueries, useRepositoryPool);
        }
        finally
        {
            if (jarm_monitor != null)
            {
                try
                {
                    jarm_monitor.compAction(functionName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch (Throwable th)
                {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            // Set in finally, so failed queries also count as a remote query.
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }

        return functionTemplate;
    }

    /**
     * Same null-destination, JARM and timestamp handling as the function template query, applied
     * to records.
     */
    DefaultRecordMetaData queryRecordMetaData( String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
    {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        DefaultRecordMetaData meta = null;
        
        if (destination == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE",
                "Invalid destination reference encountered (destination is null)");

        if ((mode & 1) != 0)
        {
            try
            {   // start recording the current request
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");

                if (jarm_monitor != null)
                    jarm_monitor.startComponent();
            }
            catch (Throwable th)
            {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: "+th.toString());
            }
        }

        try
        {
            meta = ddicHelper.queryRecordMetaData(recordName, destination, useRepositoryPool);
        }
        finally
        {
            if (jarm_monitor != null)
            {
                try
                {
                    jarm_monitor.compAction(recordName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch (Throwable th)
                {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }
        return meta;
    }
}
