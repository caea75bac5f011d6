/*
 * Represents the calling partner of the server request that the current thread is handling as a
 * destination, so function calls made here go back through that request. Live values are looked up
 * again on each call through the thread's server worker. Attributes such as host, client, user and
 * system ID come from the worker's attributes. Gateway, SNC and repository settings come from the
 * server that owns the worker's connection, and function execution goes through the worker's
 * callback handler. Pool, logon-group, proxy, TLS and similar settings return fixed values.
 * Operations that need transaction IDs, a custom destination or a password change throw
 * UnsupportedOperationException.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;

import java.net.InetAddress;
import java.util.Properties;

final class DestinationBack extends InternalDestination
{
    /**
     * Fetches the server worker bound to the calling thread. Every method that reaches the
     * connection, server or attributes goes through here, so all of them fail with a
     * JCoRuntimeException (group 128) when called from a thread that is not handling a server
     * request. Nothing is cached, so the result follows whichever request the thread is serving at
     * the moment.
     */
    static AbstractServerWorker getThreadLocalServerWorker()
    {
        AbstractServerWorker worker = AbstractServerWorker.getThreadLocalServerWorker();
        if ( worker == null ) {
            throw new JCoRuntimeException(
                128,
                "JCO_ERROR_NOT_SUPPORTED",
                "A callback can be executed in a server thread only");
        }
        return worker;
    }

    @Override
    void execute(AbapFunction fct) throws JCoException
    {
        // Synchronous calls are passed to the callback handler of the current thread's worker.
        // Outside a server thread the worker lookup throws before anything is sent.
        getThreadLocalServerWorker().getCallbackHandler().execute(fct);
    }

    @Override
    void execute(AbapFunction fct, String tid, String queueName)
    {
        // Transactional calls with a TID and an optional queue name are rejected outright; the
        // unit-based bgRFC overload below is rejected the same way.
        throw new UnsupportedOperationException("tRFC calls are not allowed on the destination BACK");
    }

    @Override
    public String getDestinationName()
    {
        return "BACK";
    }

    @Override
    public String getDestinationID()
    {
        return "BACK";
    }

    @Override
    String getRepositoryKey()
    {
        return "BACK";
    }

    @Override
    String getScopeType()
    {
        return null;
    }

    @Override
    void execute(AbapFunctionUnit unit)
    {
        throw new UnsupportedOperationException("bgRFC calls are not allowed on the destination BACK");
    }

    @Override
    public char getType()
    {
    	return 'Z';
    }

    /**
     * The four-argument JCoRuntimeException keeps the group, key, message and the original
     * JCoException as its cause, so callers of these getters, which declare no checked exception,
     * still see the same error identity. The same wrapping is repeated for system number, system
     * ID, client, language and user.
     */
    @Override
    public String getApplicationServerHost()
    {
        try {
            return getAttributes().getHost();
        }
        catch (JCoException je) {
            throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
        }
    }

    /**
     * Gateway host and service are taken from the server that owns the current connection, not
     * from the partner's attributes.
     */
    @Override
    public String getGatewayHost()
    {
        return getThreadLocalServerWorker().getConnection().getServer().getGatewayHost();
    }

    @Override
    public String getGatewayService()
    {
        return getThreadLocalServerWorker().getConnection().getServer().getGatewayService();
    }

    @Override
    public String getSystemNumber()
    {
        try {
            return getAttributes().getSystemNumber();
        }
        catch (JCoException je) {
            throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
        }
    }

    @Override
    public String getLogonGroup()
    {
        return null;
    }

    @Override
    public String getSAPRouterString()
    {
        return null;
    }

    @Override
    public String getMessageServerHost()
    {
        return null;
    }

    @Override
    public String getMessageServerService()
    {
        return null;
    }

    @Override
    public String getR3Name()
    {
        try {
            return getAttributes().getSystemID();
        }
        catch (JCoException je) {
            throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
        }
    }

    @Override
    public String getTPHost()
    {
        return null;
    }

    @Override
    public String getTPName()
    {
        return null;
    }

    @Override
    public String getWebSocketHost()
    {
        return null;
    }

    @Override
    public String getWebSocketPort()
    {
        return null;
    }

    @Override
    public String getProxyHost()
    {
        return null;
    }

    @Override
    public String getProxyPort()
    {
        return null;
    }

    @Override
    public String getProxyUser()
    {
        return null;
    }

    @Override
    public boolean usesTLS()
    {
        return false;
    }

    @Override
    public boolean trustAllForTLS() 
    {
        return false;
    }

    @Override
    public String getP12FilePath()
    {
        return null;
    }

    @Override
    public String getPingCheckInterval()
    {
        return null;
    }

    @Override
    public String getSncLibrary()
    {
        return getThreadLocalServerWorker().getConnection().getServer().getSncLibrary();
    }

    /**
     * SNC mode and QOP are read from the server and converted with String.valueOf, while the SNC
     * library is returned unchanged. The own and partner SNC names are reported as null.
     */
    @Override
    public String getSncMode()
    {
        return String.valueOf(getThreadLocalServerWorker().getConnection().getServer().getSncMode());
    }

    @Override
    public String getSncMyName()
    {
        return null;
    }

    @Override
    public String getSncPartnerName()
    {
        return null;
    }

    @Override
    public String getSncQOP()
    {
        return String.valueOf(getThreadLocalServerWorker().getConnection().getServer().getSncQOP());
    }

    @Override
    public String getSncSSO()
    {
        return null;
    }

    @Override
    public String getAliasUser()
    {
        return null;
    }

    @Override
    public String getClient()
    {
        try {
            return getAttributes().getClient();
        }
        catch (JCoException je) {
            throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
        }
    }

    @Override
    public String getLanguage()
    {
        try {
            return getAttributes().getLanguage();
        }
        catch (JCoException je) {
            throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
        }
    }

    @Override
    public String getUser()
    {
        try {
            return getAttributes().getUser();
        }
        catch (JCoException je) {
            throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
        }
    }

    @Override
    public String getRepositoryUser()
    {
        return null;
    }

    @Override
    public String getExternalIDData()
    {
        return null;
    }

    @Override
    public String getExternalIDType()
    {
        return null;
    }

    /**
     * Fixed values describe a single, unchecked connection: logon check "0", peak limit and pool
     * capacity 1, and zero for the expiration time, the check period and the maximum wait time.
     */
    @Override
    public String getLogonCheck()
    {
        return "0";
    }

    @Override
    public int getPeakLimit()
    {
        return 1;
    }

    @Override
    public int getPoolCapacity()
    {
        return 1;
    }

    @Override
    public long getExpirationTime()
    {
        return 0;
    }

    @Override
    public long getExpirationCheckPeriod()
    {
        return 0;
    }

    @Override
    public long getMaxGetClientTime()
    {
        return 0;
    }

    @Override
    public boolean isPooledConnectionChecked()
    {
        return false;
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }

    /**
     * Attributes come straight from the current worker, so calls made while serving different
     * requests can return different values.
     */
    @Override
    public JCoAttributes getAttributes() throws JCoException
    {
        return getThreadLocalServerWorker().getAttributes();
    }

    @Override
    String getSystemID() throws JCoException
    {
        return getThreadLocalServerWorker().getAttributes().getSystemID();
    }

    @Override
    public JCoRepository getRepository()
    {
        return getThreadLocalServerWorker().getConnection().getServer().getRepository();
    }

    @Override
    public JCoCustomDestination createCustomDestination()
    {
        throw new UnsupportedOperationException("createCustomDestination() not allowed on the destination BACK");
    }

    @Override
    public void confirmTID(String tid)
    {
        throw new UnsupportedOperationException("confirmTID() not allowed on the destination BACK");
    }

    @Override
    public String createTID()
    {
        throw new UnsupportedOperationException("createTID() not allowed on the destination BACK");
    }

    @Override
    public void changePassword(String oldPassword, String newPassword)
    {
        throw new UnsupportedOperationException("changePassword() not allowed on the destination BACK");
    }

    /**
     * A ping is an ordinary RFC_PING call built with null arguments and sent through the same
     * callback path as execute, so it also needs a server thread and can throw JCoException.
     */
    @Override
    public void ping() throws JCoException
    {
        this.execute(new AbapFunction("RFC_PING", null, null, null, null));
    }

    @Override
    public boolean canUseCachedValues()
    {
    	return true;
    }

	/**
	 * Conversation ID, instance number, partner host and partner address come from the current
	 * connection itself rather than from the server settings.
	 */
	@Override
	public String getConversationID() {
		return getThreadLocalServerWorker().getConnection().getConversationID();
	}

        @Override
        public String getInstanceNumber()
        {            
            return getThreadLocalServerWorker().getConnection().getInstanceNumber();
        }

        @Override
        public String getPartnerHost()
        {
            return getThreadLocalServerWorker().getConnection().getPartnerHost();
        }

        @Override
        public InetAddress getPartnerInetAdress()
        {
            return getThreadLocalServerWorker().getConnection().getPartnerInetAdress();
        }

        @Override
        TenantContext getTenantContext()
        {
            return getThreadLocalServerWorker().getConnection().getServer().getTenantContext();
        }
}
