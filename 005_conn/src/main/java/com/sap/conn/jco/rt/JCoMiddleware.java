/*
 * Declares the contract a middleware implementation fulfils: a Connection interface for
 * per-connection operations such as disconnect, abort and cancel, a Client extension that
 * connects, executes functions and handles transaction IDs, units and session state, and accessors
 * for middleware properties and exception conversion. The inner CallContext holds the
 * transactional markers of one call. startQRfc or startBgRfcUnit record a TID and queue or a unit,
 * the is* checks validate them, and commit hands a started bgRFC unit to the connection's RFC
 * handle, converting failures through the subclass's generateJCoException.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * This abstract class needs to be implemented by all middleware implementations.
 */

public abstract class JCoMiddleware
{
    /**
     * Operations every middleware connection supports, each given the connection object it acts
     * on.
     */
    public static abstract interface Connection
    {
        public abstract void releaseHandle(AbstractConnection conn);

        public abstract boolean isAlive(AbstractConnection conn);

        public abstract void disconnect(AbstractConnection conn) throws JCoException;

        public abstract void abort(AbstractConnection conn, String clientId) throws JCoException;

        /**
         * Cancels the currently executed request
         */
        public abstract void cancel(AbstractConnection conn) throws JCoException;

        /**
         * Returns another instance of this interface; Client narrows the return type to Client.
         */
        public abstract Connection createCopy();
    }

    /**
     * Client-side operations plus the property keys listed below.
     */
    public static abstract interface Client extends Connection
    {
        /**
         * Destination name in the abap.
         */
        public static final String JCO_DESTINATION = "jco.client.destination";

        /**
         * Name of the client application.
         */
        public static final String JCO_APPLICATION = "jco.client.application";

        /**
         * ABAP debug setting.
         */
        public static final String JCO_ABAP_DEBUG = "jco.client.abap_debug";

        /**
         * Principal Name : SAP-specific SPN of the partner program
         */
        public static final String JCO_PRINCIPAL_NAME = "jco.client.principal_name";

        /**
         * Version of the Cloud Connector that has to be used
         */
        public static final String JCO_CLOUD_CONNECTOR_VERSION = "jco.client.cloud_connector_version";

        /**
         * Location ID of the Cloud Connector that has to be used
         */
        public static final String JCO_CLOUD_CONNECTOR_LOCATION_ID = "jco.client.cloud_connector_location_id";

        public abstract void connect(ClientConnection conn) throws JCoException;

        public abstract void initialize(Properties props, SSLContext sslContext) throws JCoException;

        /**
         * Release session.
         *
         * @param conn the client connection
         */
        public abstract void reset(ClientConnection conn) throws JCoException;

        public abstract void getAttributes(ClientConnection conn) throws JCoException;

        public abstract CallContext getCallContext(ClientConnection conn) throws JCoException;

        public abstract void execute(ClientConnection conn, String functionName, DefaultParameterList importParams, DefaultParameterList changingParams, DefaultParameterList tableParams,
            DefaultParameterList exportParams, boolean reset, AbapClassException.Mode abapExceptionHandlingMode) throws JCoException;

        public abstract void ping(ClientConnection conn) throws JCoException;

        public abstract void confirmTID(ClientConnection conn, String tid) throws JCoException;

        public abstract void confirmUnitID(ClientConnection conn, JCoUnitIdentifier unitId) throws JCoException;

        public abstract String createTID(ClientConnection conn) throws JCoException;

        public abstract Object getConnectionState(ClientConnection conn) throws JCoException;

        public abstract void restoreConnection(ClientConnection conn, Object connectionState) throws JCoException;

        public abstract void free(ClientConnection conn);

        public abstract Client createCopy();

        public abstract boolean isPartnerReachable(ClientConnection conn);
    }

    /**
     * Default upper bound of 3600 that subclasses may override.
     */
    protected int getMaxStartupDelay()
    {
        return 3600;
    }

    /**
     * Returns the {@link JCoMiddleware.Client} interface.
     */
    public abstract JCoMiddleware.Client getClientInterface();

    /**
     * Converts a low-level RFC failure into the JCoException that the public API throws; commit
     * relies on it.
     */
    protected abstract JCoException generateJCoException(RfcException rfcE);

    /**
     * Returns the middleware property value for a key, null if the key is not set.
     */
    public abstract String getProperty(String key);

    /**
     * Sets a middleware property; a null value removes it.
     */
    public abstract void setProperty(String key, String value);

    /*
     * Helper class for call context retrieval
     */
    class CallContext
    {
        /**
         * Unit handle returned by the connection's RFC handle in startBgRfcUnit; commit acts only
         * when it is set.
         */
        BgRfcUnit bgRfcUnit;
        String tid24; // kept as a string, a TID usually has 24 chars
        byte[] unitIdBytes;
        Set<String> queueSet;
        String queueName;
        /**
         * Connection whose rfcHandle is used; must be set through reset before startBgRfcUnit or
         * commit.
         */
        AbstractConnection conn;
        RepositoryProvider repositoryProvider;

        /**
         * Rebinds the context to a connection and clears the TID, unit id and queue fields;
         * bgRfcUnit and repositoryProvider are left as they are.
         */
        void reset(AbstractConnection connection)
        {
            conn = connection;
            tid24 = null;
            unitIdBytes = null;
            queueSet = null;
            queueName = null;
        }

        /**
         * Sets the unit id, queue set and unit attributes for a later call of commit() or confirm().
         */
        void startBgRfcUnit(AbapFunctionUnit unit)
        {
            // The GUID bytes are stored as given and later checked for a length of 16 by isBgRfc.
            unitIdBytes = unit.guid;
            queueSet = unit.queueSet;
            bgRfcUnit = conn.rfcHandle.RfcStartBgRfcUnit(unitIdBytes);
            bgRfcUnit.setQueueNames(unit.queueSet);
            bgRfcUnit.setAttributes(unit.unitAttributes);
        }

        /**
         * Sets the TID and queuename for a later call of confirm().
         */
        void startQRfc(String tid, String queue)
        {
            tid24 = tid;
            queueName = queue;
        }

        /**
         * A TID is accepted up to 24 characters and anything longer is rejected. A queue name
         * without a TID is rejected too, so a qRFC always also counts as tRFC. For example, tid
         * null with queue "Q1" throws, and tid null with queue null returns false.
         */
        boolean isTRfc() throws JCoException
        {
            if (tid24 != null) {
                if (tid24.length() > 24) {
                    throw new JCoException(101, "JCO_ERROR_PROGRAM", "Incorrect size of TID encountered [" + tid24 + "]");
                }
                return true;
            }
            if (queueName != null) {
                throw new JCoException(101, "JCO_ERROR_PROGRAM", "TID is null, even though queuename [" + queueName + "] has been provided");
            }
            return false;
        }

        /**
         * A unit GUID must be exactly 16 bytes. A non-empty queue set without a GUID is rejected,
         * while an empty or null set with no GUID simply yields false.
         */
        boolean isBgRfc() throws JCoException
        {
            if (unitIdBytes != null) {
                if (unitIdBytes.length != 16) {
                    throw new JCoException(101, "JCO_ERROR_PROGRAM", "Incorrect size of unit GUID encountered [" + Codecs.Hex.encode(unitIdBytes) + "]");
                }
                return true;
            }
            if (queueSet != null && !queueSet.isEmpty()) { 
                throw new JCoException(101, "JCO_ERROR_PROGRAM", "Unit GUID is null even though a non-empty queue set has been provided");
            }
            return false;
        }

        /**
         * Unlike isTRfc, this does not check the TID; a queue name of up to 24 characters is
         * enough.
         */
        boolean isQRfc() throws JCoException
        {
            if (queueName != null) {
                if (queueName.length() > 24) {
                    throw new JCoException(101, "JCO_ERROR_PROGRAM", "Incorrect size of queue name encountered [" + queueName + "]");
                }
                return true;
            }
            return false;
        }

        /**
         * isTRfc is checked first, so its validation errors come before those of isBgRfc, and a
         * valid TID skips the unit check altogether.
         */
        boolean isTransactional() throws JCoException
        {
            return isTRfc() || isBgRfc();
        }

        /**
         * Does nothing unless startBgRfcUnit has created a unit; RFC failures come out as
         * JCoException.
         */
        public void commit() throws JCoException
        {
            if (bgRfcUnit != null) {
                try {
                    conn.rfcHandle.RfcCommit(bgRfcUnit, repositoryProvider);
                } catch (RfcException re) {
                    throw generateJCoException(re);
                }
            }
        }
    }
}
