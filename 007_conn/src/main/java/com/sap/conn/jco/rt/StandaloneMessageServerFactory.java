/*
 * Supplies message-server instances to the runtime from a pluggable data provider and caches them
 * per tenant in each tenant context's WeakHashMap, keyed by name. Lookups go through
 * getMessageServerInstance, which serves the cache or calls update. Update fetches properties via
 * getProperties and checkAndCopyProperties, then creates, re-configures, refreshes or evicts the
 * cached entry. When the provider supports events, the factory registers itself as its listener,
 * so deleted and updated callbacks keep the cache current instead of a refresh on every lookup.
 * The provider sits in a static field, so installing one re-checks every cached server in every
 * tenant.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.MessageServerDataEventListener;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ms.JCoMessageServerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.WeakHashMap;

public final class StandaloneMessageServerFactory extends JCoMessageServerFactory implements MessageServerDataEventListener
{
    /**
     * Static, so installing a provider through any instance changes the source for all lookups;
     * null means no provider, and lookups then fall back to the cache alone.
     */
    private static MessageServerDataProvider messageServerDataProvider;

    //==================== PUBLIC API ==========================================================

    public static StandaloneMessageServerFactory get()
    {
        // The cast succeeds only for the default standalone runtime; any other runtime type
        // surfaces as a ClassCastException, which is turned into an unchecked RuntimeException.
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        try
        {
            return ((DefaultJCoRuntime)rt).getMessageServerFactory();
        }
        catch (ClassCastException ex)
        {
            throw new RuntimeException("StandaloneMessageServerFactory is only available in standalone environment");
        }
    }

    //==========================================================================================

    StandaloneMessageServerFactory(MessageServerDataProvider provider)
    {
        // A null provider leaves the static field as it is, so constructing a factory never clears
        // a provider installed earlier.
        if (provider != null)
          updateMessageServerDataProvider(provider);
    }

    /**
     * Passing null here does clear the provider but leaves the caches untouched; cached servers
     * then stay reachable through getMessageServerInstance only.
     */
    final void updateMessageServerDataProvider(MessageServerDataProvider provider)
    {
        messageServerDataProvider = provider;

        if(provider != null)
        {
            // The listener is registered only when the provider can raise events; otherwise
            // getMessageServerInstance re-reads properties on each lookup.
            if (provider.supportsEvents())
              provider.setMessageServerDataEventListener(this);

            Collection<TenantContext> all = JCoRuntimeFactory.getRuntime().tenantManager.getAllTenants();
            for(TenantContext context : all)
            {
                // The keys are copied first because update and removeFromCache put into and remove
                // from this same map during the loop, which would break iteration over the live
                // key set.
                List<String> cachedServersCfgs = new ArrayList<String>();
                WeakHashMap<String,MessageServerInternal> availableMessageServerInstances = context.getAvailableMessageServerInstances();
                cachedServersCfgs.addAll(availableMessageServerInstances.keySet());

                for (String name : cachedServersCfgs)
                {
                    try
                    {
                        // Because the map is weak, an entry can vanish between the snapshot and
                        // this get; update then receives null and builds a fresh instance if the
                        // provider still knows the name.
                        update(context, name, availableMessageServerInstances.get(name));
                    }
                    catch(JCoException jex)
                    {
                        // A resource error means the provider no longer describes this server, so
                        // the entry is dropped from the iterated tenant; other errors are only
                        // traced and the entry is kept.
                        if(jex.getGroup() == JCoException.JCO_ERROR_RESOURCE)
                            removeFromCache(context, name);
                        else
                            Trace.fireTraceCritical("[JCoAPI] exception during update of cached JCoMessageServer " + name, jex);
                    }
                }
            }
        }
    }

    // ==== MessageServerDataEventListener ===

    /**
     * Delete this MessageServer object and remove it from the cache.
     *
     * @param name Name of the MessageServer
     */
    @Override
    public void deleted(String name)
    {
        // Events carry only a name, so they are applied to the context returned by the tenant
        // manager's getTenantContext(), not to every tenant.
        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();

        if(Trace.isOn(8, true))
            Trace.fireTrace(8, "[JCoAPI] StandaloneMessageServerFactory got event deleted for JCoMessageServer " + (name == null ? "null" : name) +
              ") ");
        removeFromCache(context, name);
    }


    private void removeFromCache(TenantContext context, String name)
    {
        // Removing first and then notifying the removed instance means an unknown name is a no-op.
        MessageServerInternal ms = context.getAvailableMessageServerInstances().remove(name);
        if (ms != null)
          ms.deleted();
    }
    

    @Override
    public void updated(String name)
    {
        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();

        if(Trace.isOn(8, true))
            Trace.fireTrace(8, "[JCoAPI] StandaloneMessageServerFactory got event updated for JCoMessageServer " + (name == null ? "null" : name));

        try
        {
            // For a name not yet cached, update receives null and adds a new instance if the
            // provider returns properties. Failures are traced, not thrown back to the provider.
            update(context, name, context.getAvailableMessageServerInstances().get(name));
        }
        catch(JCoException jex)
        {
             Trace.fireTraceCritical("[JCoAPI] MessageServerDataEventListener.updated(" + name +
              ") called on provider " + (messageServerDataProvider == null ? "null" : messageServerDataProvider.getClass().getName()) +
              " throws exception: " +
              jex.toString());
        }
    }

    /**
     * Outcomes by cached instance and properties: no instance and no properties throws
     * JCO_ERROR_RESOURCE; no instance with properties creates and caches one. An instance with no
     * properties is evicted, then the error is thrown. An instance with differing properties is
     * re-configured; one with equal properties is marked valid and refreshed. Returns the
     * resulting instance.
     */
    private MessageServerInternal update(TenantContext context, String name, MessageServerInternal res) throws JCoException
    {
        Properties props = null;
        Throwable msAT = null;
        try
        {
            props = getProperties(name);
        }
        catch(JCoException jex)
        {
            // Validation failures from checkAndCopyProperties are already JCoExceptions and are
            // rethrown unchanged.
            if(Trace.isOn(4))
                Trace.fireTrace(4, new StringBuilder(220).append("[JCoAPI] StandaloneMessageServerFactory.getMessageServerInstance(")
                                                        .append(name)
                                                        .append(") called provider ")
                                                        .append(messageServerDataProvider.getClass().getName())
                                                        .append(" which returned an invalid configuration:").toString(), jex);
            throw jex;
        }
        catch(DataProviderException dpe)
        {
            if(Trace.isOn(4))
                Trace.fireTrace(4, "[JCoAPI] StandaloneMessageServerFactory.getMessageServerInstance(" +
                                                        name +
                                                        ") called on provider " +
                                                        messageServerDataProvider.getClass().getName() +
                                                        " thrown " +
                                                        dpe.toString(), dpe);
                                                        
            // Provider failures are mapped to two different JCoException groups depending on
            // whether the provider reports an invalid configuration.
            if(dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
                throw new JCoException(101, dpe.getMessage(), dpe);

            throw new JCoException(156, dpe.getMessage(), dpe);
        }
        catch(Throwable ex)
        {
            // Any other throwable is swallowed here, leaving props null, so the code below treats
            // it like a missing server and keeps the throwable as the cause.
            msAT = ex;
            if(Trace.isOn(32, true))
            {
                Trace.fireTrace(32, "JCoMessageServer " + name +
                                " called on provider " +
                  (messageServerDataProvider == null ? "null" : messageServerDataProvider.getClass().getName()) +
                  " could not be created: " + ex.getMessage(), ex);
            }
        }

        //found still unknown message server
        if (res == null)
        {
            if (props == null)
            {
                if (Trace.isOn(32))
                    Trace.fireTrace(32, "[JCoAPI] StandaloneMessageServerFactory.getMessageServerInstance(" +
                                                            name +
                                                            ") called on provider " +
                                                            (messageServerDataProvider == null ? "null" : messageServerDataProvider.getClass().getName()) +
                                                            " returned " +
                                                            (msAT == null ? "null" : msAT.toString()) +
                                                            " on update");
                //resource allocation failed
                StringBuilder buf = new StringBuilder("JCoMessageServer ").append(name);
                // The message tells the two cases apart: the provider returned null, or it failed
                // while producing properties.
                if (msAT == null)
                    buf.append(" does not exist");
                else
                    buf.append(" could not be created: ").append(msAT.toString());                                    
                throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", buf.toString(), msAT);
            }

            if (Trace.isOn(128))
            {
                StringBuilder buffer = new StringBuilder(100);
                buffer.append("[JCoAPI] StandaloneMessageServerFactory.update(").append(name);
                buffer.append(") created");
                Trace.fireTrace(128, buffer.toString());
            }

            res = new DefaultMessageServer(name);
            res.setProperties(props);
            // Caching the instance lets later lookups, and updated or deleted events, find the
            // same object.
            context.getAvailableMessageServerInstances().put(name, res);
        }
        else
        {
            // An already known server whose properties come back null is removed from the cache
            // via deleted(name), which also notifies the instance. The caller still gets a
            // resource error.
            if (props == null)
            {
                //message server must be deleted from the cache
                deleted(name);
                if (Trace.isOn(32))
                    Trace.fireTrace(32, "[JCoAPI] StandaloneMessageServerFactory.update(" +
                                                            name +
                                                            ") called on provider " +
                                                            (messageServerDataProvider == null ? "null" : messageServerDataProvider.getClass().getName()) +
                                                            " returned " +
                                                            (msAT == null ? "null" : msAT.toString()) +
                                                            " on update - MasseageServer has been deleted ");

                //resource allocation failed
                StringBuilder buf = new StringBuilder("JCoMessageServer ").append(name)
                        .append(" does not exist anymore");
                throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", buf.toString(), msAT);
            }

            // Decides whether the provider's data changed. Unchanged properties only revalidate
            // and refresh the instance; changed ones are installed and announced through
            // updated().
            boolean equalProps = res.matchesProperties(props);

            if (Trace.isOn(128))
            {
                StringBuilder buffer = new StringBuilder(100);
                buffer.append("[JCoAPI] StandaloneMessageServerFactory.update(").append(name);
                buffer.append(") received ").append(equalProps ? " unchanged " : " updated ");
                buffer.append(" properties from provider")
                        .append(messageServerDataProvider == null ? "null" : messageServerDataProvider.getClass().getName());
                Trace.fireTrace(128, buffer.toString());
            }

            if (!equalProps)
            {
                res.setProperties(props);
                res.updated();
            }
            else
            {
                res.valid();
                res.refresh();
            }
        }

        return res;
    }

    /**
     * A null result passes straight through and means the server is no longer available. Non-null
     * properties are validated and replaced by a normalized copy.
     */
    private Properties getProperties(String name) throws JCoException
    {
        Properties props = messageServerDataProvider.getMessageServerProperties(name);

        if(Trace.isOn(8))
        {
            StringBuilder sb = new StringBuilder(256);
            sb.append("[JCoAPI] StandaloneMessageServerFactory.getMessageServerInstance(");
            sb.append(name).append(") got from provider ").append(messageServerDataProvider.getClass().getName());

            TenantContextManager tcm = JCoRuntimeFactory.getRuntime().getTenantContextManager();
            TenantContext context = tcm.getTenantContext();

            // The tenant is added to the trace only outside the default context.
            if(!tcm.isDefaultContext(context))
            {
                sb.append(" in tenant ").append(context.getTenant());
            }

            sb.append(" the following properties: ").append(Trace.bufferForConnectionProperties(props));
            Trace.fireTrace(8, sb.toString());
        }
        /*
          Null is a sign for the factory that this ms is no longer available
         */
        if (props != null)
            props = checkAndCopyProperties(name, props);

        return props;
    }

    /**
     * An empty Properties object is rejected outright rather than treated as missing, which is
     * what null signals.
     */
    private Properties checkAndCopyProperties(String name, Properties props) throws JCoException
    {
        if (props.isEmpty())
        {
            throw new JCoException(120, "JCO_ERROR_EXTENSION",
                (new StringBuilder(230))
                    .append("An empty Properties instance of class ")
                    .append(props.getClass().getName()).append(" was returned for message server ")
                    .append(name).toString());
        }

        // Writes go to a clone, so the provider's own object is never modified and the enumeration
        // over it is not disturbed by the puts below.
        Properties copy = (Properties)props.clone();

        Enumeration<Object> enumer = props.keys();
        while(enumer.hasMoreElements())
        {
            Object key = enumer.nextElement();
            String strKey = key.toString();
            Object val = props.get(key);
            // A null value for an enumerated key means the instance's keys and get disagree. It is
            // rejected as inconsistent instead of being copied.
            if(val == null)
            {
                throw new JCoException(120, "JCO_ERROR_EXTENSION",
                    (new StringBuilder(320))
                        .append("An inconsistent Properties instance of class ")
                        .append(props.getClass().getName()).append(" was returned from provider ")
                        .append(messageServerDataProvider.getClass().getName())
                        .append(" for message server ").append(name)
                        .append(": Illegal <null> value is stored for the contained key '")
                        .append(strKey).append('\'')
                        .toString());
            }
            // getProperty ignores non-String values, so each one is stored as its string form. For
            // example, an Integer 36 under a key becomes "36" and stays readable through
            // getProperty.
            if(!(val instanceof String))
            {
                // store the String representation of non-String values
                String strVal = val.toString();
                copy.put(strKey, strVal);
            }
        }

        // The three values are read from the normalized copy, so non-String entries from the
        // provider are already strings when checkProperties validates them.
        String msHost   = copy.getProperty("jco.message_server.host");
        String msserv   = copy.getProperty("jco.message_server.service");
        String sysid    = copy.getProperty("jco.message_server.system_id");

        DefaultMessageServer.checkProperties("jco.message_server.host", msHost, "jco.message_server.service", msserv, "jco.message_server.system_id", sysid);
        
        return copy;
    }

    //==== factory methods

    @Override
    protected MessageServerInternal getMessageServerInstance(String name) throws JCoException
    {
        if(Trace.isOn(32))
        {
            Trace.fireTrace(32, "[JCoAPI] StandaloneMessageServerFactory.getMessageServerInstance(" +
                                (name == null ? "null" : name) + ") calls on provider " +
                                (messageServerDataProvider == null ? "null" : messageServerDataProvider.getClass().getName()));
        }
        // A null name is rejected before touching the map, because the cache is keyed by name.
        if (name == null)
            throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
                "Message server name is null when looking up a JCoMessageServer. Please specify a message server name.");

        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
        WeakHashMap<String,MessageServerInternal> availableMessageServerInstances = context.getAvailableMessageServerInstances();
        // The cached instance, possibly null, is the fallback when no provider is installed and
        // the starting point for update otherwise.
        MessageServerInternal res = availableMessageServerInstances.get(name);

        // Without a provider, nothing can be created or refreshed: a cached instance is returned
        // as is, and an unknown name fails with a resource error.
        if (messageServerDataProvider == null)
        {
            boolean delme = Trace.isOn(2, true);
            if(delme)
            {
                Trace.fireTrace(2, new StringBuilder(200)
                    .append("[JCoAPI] StandaloneMessageServerFactory.getMessageServerInstance(")
                    .append(name)
                    .append(") called, but no provider is registered")
                    .append((res == null) ? " => throw MessageServerQueryException." : " => return a cached JCoMessageServer")
                    .toString());
            }
            //we have no provider, return an existing ms or throw
            if (res == null)
                throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "JCoMessageServer " + name +
                    " cannot be created, because no destination provider is installed");
        }
        else
        {
            // without events the cached instance has to be refreshed on every lookup
            if(res == null || !messageServerDataProvider.supportsEvents())
                res = update(context, name, res);
        }
        // With an event-capable provider, a cached instance is returned without asking the
        // provider again. Its freshness then depends on updated and deleted events.
        return res;
    }
    
    /**
     * Builds an instance straight from explicit connection values. It bypasses the provider and
     * the tenant cache, so repeated calls give separate, uncached objects.
     */
    protected MessageServerInternal getNewMessageServerInstance(String mshost, String msserv, String sysid, String saprouter) throws JCoException
    {
        return getNew(mshost, msserv, sysid, saprouter);
    }

    private MessageServerInternal getNew(String mshost, String msserv, String sysid, String saprouter) throws JCoException
    {
        if(Trace.isOn(128))
        {
            // Only the host is traced; service, system id and router are not logged here.
            Trace.fireTrace(128, new StringBuilder(100)   
                .append("[JCoAPI] StandaloneMessageServerFactory.getNew(")
                .append(mshost)
                .append(") created")
                .toString());
        }
        return new DefaultMessageServer(mshost, msserv, sysid, saprouter, true);
    }
}
