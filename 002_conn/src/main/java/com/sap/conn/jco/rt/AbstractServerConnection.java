/*
 * Serves incoming RFC requests on one server connection. accept opens the RFC handle and sets
 * STATE_LISTENING. Each listen call then waits for one request, checks the caller's SNC and system
 * ID and authenticates it once per connection. The request then goes either to a tRFC/bgRFC
 * protocol handler or to dispatchRequest, which unmarshals the parameters, runs the worker's
 * handler and sends the results back. executeCallback lets a running handler call the partner over
 * the same handle, and a non-ABAP failure there is kept in callbackException, which cancels the
 * current request and blocks later callbacks. Playback of transactional units swaps rfcHandle for
 * a sub-handle and restores it in finally blocks, while beginCall and endCall bracket each
 * dispatched call for monitoring.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.server.JCoServerUserContext;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.BgRfcRecorderInfo;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcImp;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractServerConnection extends AbstractConnection {

    /**
     * Bit flags kept in the inherited state byte. accept starts the byte at 2 and ORs in
     * STATE_LISTENING, and the background flags are set and cleared around tRFC and bgRFC
     * playback.
     */
    protected static final byte STATE_TO_BE_CLOSED      = 1;
    protected static final byte STATE_LISTENING         = (1 << 3);
    protected static final byte STATE_BACKGROUND_TASK   = (1 << 4);
    protected static final byte STATE_BACKGROUND_UNIT   = (1 << 5);
    /**
     * Combined mask 0x10 | 0x20 = 0x30, which is true when either kind of background processing is
     * active. dispatchRequest writes the same two flags out explicitly when it decides between
     * replying to the caller and failing the unit.
     */
    protected static final byte STATE_TRANSACTION       = STATE_BACKGROUND_TASK | STATE_BACKGROUND_UNIT;

    // ---- state of JCoServer
    private RfcException                callbackException;
    private ServerInternal              server;
    /**
     * Built by accept as the connection handle, a dash and the server key, and null until an
     * accept has succeeded.
     */
    private String                      connectionId;

    /**
     * Set by listen after the worker's authenticate call returns, so later requests on the same
     * connection skip authentication. It is cleared by resetAuthentication on disconnect, on abort
     * and on each close path in listen.
     */
    boolean                             authenticated             = false;
    /**
     * Result of the worker's authenticate call, possibly null. dispatchRequest passes it to
     * checkAuthorization for every request while the connection stays authenticated.
     */
    private JCoServerUserContext        userContext               = null;
    /**
     * Filled by updateAuthorizationData only when the server uses the deprecated authorization
     * method, and set to null otherwise, so checkAuthorization then receives null.
     */
    private ServerAuthorizationData     authorizationData         = null;

    /**
     * The server is used here for removing the connection, reading properties and the server key,
     * and firing exception events.
     */
    AbstractServerConnection(ServerInternal server) {
        this.server = server;
    }

    protected String getConnectionId() {
        return connectionId;
    }

    protected ServerInternal getServer() {
        return server;
    }

    protected boolean isTLSClientCertRequested() {
        return false;
    }

    /**
     * Returns false in this class. createAuthenticationData consults it to decide whether an X.509
     * logon request without a certificate is a protocol error or is simply skipped.
     */
    protected boolean isTLSClientCertRequired() {
        return false;
    }

    /**
     * Clearing the flag makes the next request handled by listen call the worker's authenticate
     * again and rebuild the user context.
     */
    public final void resetAuthentication() {
        authenticated = false;
    }

    /**
     * The idle timestamp is refreshed before any check, even when the method then returns null or
     * throws. Attributes that were never fetched yield null without checking the handle; only
     * fetched attributes on an invalid handle raise error 121.
     */
    @Override
    public JCoAttributes getAttributes() throws JCoException {
        last_active_timestamp = System.currentTimeMillis();
        if (attributes.isInitial()) {
            return null;
        } else if (!isValid()) {
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
        }
        return attributes;
    }

    /**
     * Authentication, the state bit and the call counter are reset before the validity check. A
     * connection with an invalid handle therefore still loses its login and counter, but is not
     * removed from the server or closed.
     */
    @Override
    protected void disconnect() throws JCoException {
        resetAuthentication();
        // (state & 0xf0) | (state & ~2) equals state & ~2, because the 0xf0 part never contains
        // the bit with value 2. It clears only that bit, the value accept stores, and keeps the
        // listening and background flags. For example 0x0A becomes 0x08.
        setState((byte)((state & 0xf0) | (state & ~2)));
        // Restarts the per-connection counter that beginCall increments and writes into each
        // passport as the connection counter.
        callCounter = 0;
        if (!isValidForDisconnect()) {
            return;
        }
        server.removeConnection(this);
        disconnectAbstractConnection();
    }

    /**
     * Gate used by disconnect. In this class, removal from the server and closing happen only when
     * isValid reports a usable handle.
     */
    protected boolean isValidForDisconnect() {
        return isValid();
    }

    @Override
    public boolean canUseCachedValues() {
        return true;
    }

    /**
     * Turns the passport bytes received with the current request into a jDSR passport, or returns
     * null when no bytes arrived or parsing fails. A parse failure is traced with a hex dump at
     * level 2 when internal mode bit 0x10 is set, and otherwise only at level 32.
     */
    protected DsrIPassport getDsrPassport() {
        if (passport_bytes != null) {
            DsrIPassport passport = DsrFactory.makeDsrPassport();
            if (!passport.setByNetPassport(passport_bytes)) {
                int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
                int logLevel = (mode & 0x10) != 0  ?  2  :  32;
                // The capacity covers the fixed text plus two hex characters per passport byte. A
                // 230-byte passport reserves 60 + 460 = 520 characters.
                StringBuilder sb = new StringBuilder(60 + 2*passport_bytes.length)
                        .append("[JCoAPI] jDSR library cannot parse the received passport [");
                Codecs.Hex.encode(passport_bytes, sb).append(']');  // bounded length 2*passport_bytes.length
                Trace.fireTrace(logLevel, sb.toString());
                return null;
            }
            if (Trace.isOn(32)) {
                StringBuilder sb = new StringBuilder(80 + 2*passport_bytes.length)
                        .append("[JCoAPI] getDsrPassport for connection with handle [")
                        .append(getConnectionHandle()).append('/').append(getConversationID()).append("] passport=[");
                Codecs.Hex.encode(passport_bytes, sb).append(']');  // bounded length 2*passport_bytes.length
                Trace.fireTrace(32, sb.toString());
            }
            return passport;
        } else {
            if (Trace.isOn(32)) {
                Trace.fireTrace(32, "[JCoAPI] DSR Passport was not sent from client side");
            }
        }
        return null;
    }

    /**
     * Opens monitoring for one dispatched request. dispatchRequest calls it only when throughput
     * or middleware monitoring is on, after it has stored passport_bytes, rfm_name and start_time.
     * It hands the passport to the passport manager, starts a Jarm component when internal mode
     * bit 1 is set, and opens a DSR record when bit 2 is set and a passport arrived. endCall
     * closes each of these.
     */
    protected void beginCall() {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();

        try {
            ServerPassportManager pm = RuntimeEnvironment.getServerPassportManager();
            if(pm != null)
            {
                try {
                    DsrIPassport passport = getDsrPassport();
                    // Incremented whenever a passport manager exists, even when no passport was
                    // received. A second call on the connection thus carries counter 2 if a
                    // passport arrives then.
                    callCounter++;
                    if (passport != null) {
                        if (Trace.isOn(16)) {
                            StringBuilder sb = new StringBuilder(160)
                                .append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name);
                            Codecs.Hex.encode(passport.getRootContextIdBytes(), sb.append("' - Root context ID: "));
                            sb.append(" - Transaction ID: ").append(passport.getTransId());
                            Trace.fireTrace(16, sb.toString());
                        }
                        passport.setConnectionCounter(callCounter);
                        // When the handle has its own connection UUID, that UUID replaces the
                        // connection ID received in the passport. The passport forwarded to the
                        // manager and written back as client ID then names this connection.
                        if (rfcHandle.rfc_uuid_set) {
                            if (Trace.isOn(32)) {
                                StringBuilder sb = new StringBuilder(140)
                                    .append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name);
                                Codecs.Hex.encode(passport.getConnectionIdBytes(), sb.append("' - Received connection ID in passport: "));
                                Trace.fireTrace(32, sb.toString());
                            }
                            passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
                            if (Trace.isOn(32)) {
                                StringBuilder sb = new StringBuilder(130);
                                if (Trace.isOn(128)) {
                                    sb.append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name);
                                    Codecs.Hex.encode(rfcHandle.rfc_uuid, sb.append("' - Connection ID set by JCo : "));
                                    Trace.fireTrace(128, sb.toString());
                                    sb.setLength(0);  // reset size to 0 so we do not need another temporary StringBuilder
                                }
                                sb.append("[JCoAPI] JCoServer.beginCall() for '").append(rfm_name);
                                Codecs.Hex.encode(passport.getConnectionIdBytes(), sb.append("' - Connection ID in passport: "));
                                Trace.fireTrace(32, sb.toString());
                            }
                        }
                        // The updated passport becomes the handle's client ID before the manager
                        // is told the request started. The manager is keyed by this object's
                        // identity hash, which endCall uses again in requestFinished.
                        rfcHandle.RfcSetClientId(passport.getNetPassport());
                        pm.requestStarted(System.identityHashCode(this), passport, rfm_name);
                    }
                } catch (Throwable th) {
                    if (Trace.isOn(2)) {
                        String msg = new StringBuilder(200)
                              .append("[JCoAPI] JCoServer.beginCall(): cannot get jDSR passport for call '").append(rfm_name)
                              .append("', because of ").append(th.toString())
                              .toString();
                         if (Trace.isOn(32)) {
                             Trace.fireTrace(2, msg, th);
                         } else {
                             Trace.fireTrace(2, msg);
                         }

                    }
                    // Without internal mode bit 0x10, a passport failure is rethrown, with checked
                    // throwables wrapped in RuntimeException. With the bit set, the call goes on
                    // without passport tracking.
                    if ((mode & 0x10) == 0) {
                        if (th instanceof RuntimeException) {
                            throw (RuntimeException)th;
                        } else if (th instanceof Error) {
                            throw (Error)th;
                        } else {
                            throw new RuntimeException(th);
                        }
                    }
                }
            }
            // The Jarm monitor is requested fresh on every call. A null result skips the component
            // start, and endCall then has nothing to close.
            if ((mode & 1) != 0) {
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoServer");
                if (jarm_monitor != null) {
                    jarm_monitor.startComponent("com.sap.conn.jco.JCoServer");
                }
            }
            // The DSR monitor is created on the first call that carries a passport and is reused
            // afterwards. Calls without a passport open no record, matching the check in endCall.
            if ((mode & 2) != 0) {
                if (dsr_monitor == null && passport_bytes != null) {
                    // lazy init
                    dsr_monitor = Dsr.createMonitor();
                }
                if (dsr_monitor != null && passport_bytes != null) {
                    dsr_monitor.openDsrRecord(getConnectionHandle(), 1, passport_bytes, start_time);
                }
            }
        } catch (RuntimeException ex) {
            Trace.fireTraceCritical("[JCoAPI] JCoServer.beginCall() throws", ex);
            throw ex;
        }
    }

    /**
     * Closes what beginCall opened. It reports the request with its byte counts to the passport
     * manager, ends the Jarm component and request with the summed bytes, and closes the DSR
     * record with the timing fields dispatchRequest stored just before. The outer catch traces
     * every throwable and does not rethrow it, so a monitoring failure does not escape the finally
     * block in dispatchRequest.
     */
    private void endCall() {
        try {
            int mode = JCoRuntimeFactory.getRuntime().getInternalMode();

            try {
                ServerPassportManager pm = RuntimeEnvironment.getServerPassportManager();
                if(pm != null)
                {
                    try {
                        pm.requestFinished(System.identityHashCode(this), num_sent_bytes, num_received_bytes);
                    } catch (Throwable th) {
                        if (Trace.isOn(2)) {
                            Trace.fireTrace(2, new StringBuilder(200)
                                  .append("[JCoAPI] JCoServer.endCall(): exception within jDSR component '").append(rfm_name)
                                  .append("', because of ").append(th.toString())
                                  .toString());
                        }
                        // The same bit 0x10 rule as in beginCall applies. The rethrown throwable
                        // ends in the outer catch below, which stops it there.
                        if ((mode & 0x10) == 0) {
                            if (th instanceof RuntimeException) {
                                throw (RuntimeException)th;
                            } else if (th instanceof Error) {
                                throw (Error)th;
                            } else {
                                throw new RuntimeException(th);
                            }
                        }
                    }
                }
                if ((mode & 1) != 0) {
                    if (jarm_monitor != null) {
                        try {
                            // Retrieve user
                            jarm_monitor.setUser(attributes.getUser());

                            // Close monitor
                        	long sum = num_sent_bytes + num_received_bytes;
                            jarm_monitor.endComponent(sum);
                            jarm_monitor.endRequest(sum);
                            // Cleared only after a successful close. An exception from the Jarm
                            // calls leaves the field set, and the next beginCall overwrites it
                            // anyway.
                            jarm_monitor = null;
                        }
                        catch (Exception ex) {
                            if (Trace.isOn(2)) {
                                Trace.fireTrace(2, "[JCoAPI] JCoServer.endCall() caught exception:", ex);
                            }
                        }
                    }
                }
                if ((mode & 2) != 0) {
                    // Uses time_total, time_middleware, time_handle_request and the byte fields
                    // that dispatchRequest assigns when middleware monitoring is on.
                    if (dsr_monitor != null && passport_bytes != null) {
                        dsr_monitor.closeDsrRecord(getConnectionHandle(), 1, rfm_name, time_total, time_middleware, time_handle_request, num_sent_bytes, num_received_bytes);
                    }
                }
            } catch (RuntimeException ex) {
                Trace.fireTraceCritical("[JCoAPI] JCoServer.endCall() throws", ex);
                throw ex;
            }
        } catch (Throwable th) {
            Trace.fireTrace(2, "[JCoRFC] listen caught an exception or error of endCall() " + th.toString(), th);
            if (th instanceof Exception) {
                Trc.criticalTrace("Application has thrown an exception in endCall() ", (Exception)th);
            } else {
                Trc.criticalTrace("Application has thrown an error in endCall() ", (Error)th);
            }
        }
    }

    /**
     * Called by listen with the ID returned by fireSessionBegin, after authentication and before
     * dispatching the request.
     */
    protected abstract void setDefaultSessionState(String sessionID);

    /**
     * Binds the connection to at most one stateful session. The first stateful call stores the ID
     * and repeating the same ID is accepted. A different ID while one is stored fails with error
     * 136, and a stateless call clears the stored ID. For example, with "A" stored a request for
     * "B" fails, while a stateless call followed by "B" stores "B".
     */
    protected void setSessionState(boolean stateful, String currentSessionID) {
        if (!isValid()) {
            throw new JCoRuntimeException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered in setSessionState("+stateful+')');
        }

        if (stateful) {
            if (sessionId == null) {
                sessionId = currentSessionID;
            } else if (!sessionId.equals(currentSessionID)) {
                throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "Unable to set the session ID ["+currentSessionID+"] because the previous session ["+sessionId+"] has not been closed");
            }
        } else {
            sessionId = null;
        }
    }

    @Override
    protected MonitoredConnectionData getMonitoredData() {
        MonitoredConnectionData md = super.getMonitoredData();
        // A missing jco.server.application property becomes an empty string. The group field is
        // the server key, the same key used in connectionId.
        md.application = server.getProperty("jco.server.application");
        if (md.application == null) {
            md.application = "";
        }
        md.connType = "SERVER (conn)";
        md.group = server.getServerKey();
        return md;
    }

    /**
     * Sends a call to the partner over this connection's handle while a request is being served,
     * and reads the reply into exp, chn and imptab. The tables in imptab are used both to send and
     * to receive. Timings and byte counts go into throughput in the finally block, including when
     * the call fails.
     */
    protected void executeCallback(AbstractServerWorker server, String name, DefaultParameterList imp, DefaultParameterList imptab, DefaultParameterList chn, DefaultParameterList exp, boolean supportsASXML, AbapClassException.Mode classExceptionMode)
                        throws JCoException {
        IRfcParameter[]     changings_rfc = null;
        IRfcParameter[]     imports_rfc = null;
        IRfcParameter[]     exports_rfc = null;
        TableParameter[]    tables_rfc = null;
        long                tstart = 0,
                            ttotal = 0,
                            tmiddleware = 0,
                            tAtServer = 0,
                            tAtServerTemp,
                            tmarshall = 0,
                            tunmarshall = 0,
                            temp = 0,
                            receivedBytes = 0,
                            sentBytes = 0;


        // ---- Trace
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, "[JCoRFC] Executing " + name + " for handle " + getConnectionHandle());
        }

        // ---- Initialisation
        ttotal = System.currentTimeMillis();

        // ---- Prechecks
        if (callbackException != null) {
            // A non-ABAP failure in an earlier callback blocks every later one with error 102
            // until accept or dispatchRequest clears callbackException. These prechecks throw
            // before the try, so they are not counted in throughput.
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "connection closed due to the previous failure", callbackException);
        }
        if (rfcHandle == null) {
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
        }

        try {
            // ---- Initialisation
            if (converter == null) {
                // Runs only while no converter exists yet. Time that increaseServerTimeForNewCall
                // reports for fetching the attributes is added to the server time of this call.
                getAttributesInternal();
                tAtServer = increaseServerTimeForNewCall(tAtServer);
            }

            // ---- Prepare arguments
            tstart = System.currentTimeMillis();

            // Only parameters for which getParameter returns an object are sent. When none remain
            // the array stays null, and RfcCall receives null rather than an empty array.
            if (imp != null) {
                ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
                for (int i=0; i < imp.metaData.numFields; ++i) {
                    IRfcParameter param = getParameter(imp, i);
                    if (param != null) {
                        imports.add(param);
                    }
                }
                if (imports.size() > 0) {
                    imports_rfc = new IRfcParameter[imports.size()];
                    imports_rfc = imports.toArray(imports_rfc);
                }
            }
            if (chn != null) {
                ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
                for (int i=0; i < chn.metaData.numFields; ++i) {
                    IRfcParameter param = getParameter(chn, i);
                    if (param != null) {
                        changings.add(param);
                    }
                }
                if (changings.size() > 0) {
                    changings_rfc = new IRfcParameter[changings.size()];
                    changings_rfc = changings.toArray(changings_rfc);
                }
            }
            if (imptab != null) {
                ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
                for (int i=0; i < imptab.metaData.numFields; ++i) {
                    // Tables whose flags have bit 8 or bit 2 set are left out of the call
                    // entirely. They are neither sent nor received.
                    if (((imptab.flags[i] & 8)) == 0 &&
                          ((imptab.flags[i] & 2)) == 0 ) {
                        importTables.add(new TableParameter((DefaultTable)imptab.odata[imptab.metaData.oindex[i]], imptab.metaData.name[i], converter));
                    }
                }
                if (importTables.size() > 0) {
                    tables_rfc = new TableParameter[importTables.size()];
                    tables_rfc = importTables.toArray(tables_rfc);
                }
            }
            // Export wrappers are built before the call so that RfcReceive can fill them. The same
            // getParameter filter decides which exports are expected back.
            if (exp != null) {
                ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
                for (int i=0; i < exp.metaData.numFields; ++i) {
                    IRfcParameter param = getParameter(exp, i);
                    if (param != null) {
                        exports.add(param);
                    }
                }
                if (exports.size() > 0) {
                    exports_rfc = new IRfcParameter[exports.size()];
                    exports_rfc = exports.toArray(exports_rfc);
                }
            }

            temp = System.currentTimeMillis();
            // Measures only the building of the wrappers. For example, tstart 1000 and temp 1003
            // give tmarshall 3 ms, and tstart moves to 1003 so tmiddleware covers just the network
            // part.
            tmarshall = temp - tstart;
            tstart = temp;

            // ---- Do call
            if (passport_bytes != null) {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Execute before RfcSetClientId(" + getConnectionHandle() + ", " + passport_bytes.length+')');
                }
                // The passport received with the current request is forwarded as client ID, so the
                // callback carries the same passport to the partner.
                rfcHandle.RfcSetClientId(passport_bytes);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Execute after RfcSetClientId(" + getConnectionHandle() + ", " + passport_bytes.length+')');
                }
            }

            if (Trace.isOn(16)) {
                FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] Execute before RfcCall(").append(getConnectionHandle())
                   .append(", ");
                buf.append(name).append(", ");
                buf.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ");
                buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ");
                buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                buf.append(')');
                Trace.fireTrace(16, buf.toString());

                if (imports_rfc != null) {
                    if (Trace.isOn(32)) {
                        for (int i=0; i < imports_rfc.length; i++) {
                            Trace.fireTrace(32, "[JCoRFC] Sent Parameter " + imports_rfc[i].getName());
                        }
                    }
                }
                if (tables_rfc != null) {
                    if (Trace.isOn(32)) {
                        for (int i=0; i < tables_rfc.length; i++) {
                            Trace.fireTrace(32, "[JCoRFC] Sent Table " + tables_rfc[i].getName());
                        }
                    }
                }
            }

            rfcHandle.RfcCall(name,
                              imports_rfc,
                              exports_rfc,
                              changings_rfc,
                              tables_rfc,
                              supportsASXML,
                              classExceptionMode,
                              null);
            // Byte counting walks all parameters, so it happens only when throughput statistics
            // are collected.
            if (throughput != null) {
                sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
            }

            if (Trace.isOn(16)) {
                FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] Execute after RfcCall(").append(getConnectionHandle())
                   .append(", ");
                buf.append(name).append(", ");
                buf.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ");
                buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ");
                buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                buf.append(')');
                Trace.fireTrace(16, buf.toString());

                buf.reset();
                buf.append("[JCoRFC] Execute before RfcReceive(").append(getConnectionHandle())
                   .append(", ");
                buf.append(name).append(", ");
                buf.append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                buf.append(", ");
                buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ");
                buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                buf.append(')');
                Trace.fireTrace(16, buf.toString());

                if (exports_rfc != null) {
                    if (Trace.isOn(32)) {
                        for (int i=0; i < exports_rfc.length; i++) {
                            Trace.fireTrace(32, "[JCoRFC] Expecting Parameter " + exports_rfc[i].getName());
                        }
                    }
                }
                if (tables_rfc != null) {
                    if (Trace.isOn(32)) {
                        for (int i=0; i < tables_rfc.length; i++) {
                            Trace.fireTrace(32, "[JCoRFC] Expecting Table " + tables_rfc[i].getName());
                        }
                    }
                }
            }
            rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc, server);
            // Read unconditionally for the trace below. It is added and reset only with
            // throughput, so a reading of 40 adds 40 to tAtServer and sets the handle's field to 0
            // so the next callback does not count it again.
            tAtServerTemp = rfcHandle.time_at_server;
            if (throughput != null) {
                receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
                tAtServer += tAtServerTemp;
                rfcHandle.time_at_server = 0;
            }

            // the attributes may have changed during the call, so refresh them
            if (changeAttributes) {
                getAttributesInternal();
                tAtServer = increaseServerTimeForNewCall(tAtServer);
            }

            if (Trace.isOn(16)) {
                FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] Execute after RfcReceive(").append(getConnectionHandle())
                   .append(", ");
                buf.append(name).append(", ");
                buf.append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                buf.append(", ");
                buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ");
                buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                buf.append("), spent ").append(tAtServerTemp).append("ms at server");
                Trace.fireTrace(16, buf.toString());
            }
            if (tables_rfc != null) {
                for (int i=0; i < tables_rfc.length; ++i) {
                    // reset the row position
                    tables_rfc[i].table.row = 0;
                }
            }

            // Set only when the whole exchange succeeded. A failed call books its marshalling and
            // total time, while its middleware time stays zero.
            tmiddleware = System.currentTimeMillis() - tstart;

        } catch (RfcException re) {
            JCoException ex;
            switch (re.getRc()) {
                case RFC_EXCEPTION:
                    ex = new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(), re.getMessageNumber(), re.getMessageParameters());
                    break;
                case RFC_CLASS_EXCEPTION:
                    AbapClassExceptionInfo classExceptionInfo = re.getClassExceptionInfo();
                    // The class name comes from the exception info when it has one, and otherwise
                    // from the metadata of the received exception instance.
                    ex = new AbapClassException(classExceptionInfo.getMessage(), classExceptionInfo.getName() == null ? classExceptionInfo.getExceptionInstance().getClassMetaData().getName() : classExceptionInfo.getName(), classExceptionInfo.getExceptionInstance(), classExceptionInfo.getRemoteContext());
                    break;
                default:
                    callbackException = re;
                    ex = generateJCoException(re);
            }
            // Every failure kind is reported to server listeners before it is thrown to the
            // handler that made the callback.
            server.fireServerExceptionOccurred(ex);
            throw ex;
        } finally {
            ttotal = System.currentTimeMillis() - ttotal;
            if (throughput != null) {
                synchronized (throughput) {
                    ++throughput.num_calls;
                    throughput.time_marshall += tmarshall;
                    throughput.time_middleware += tmiddleware;
                    throughput.time_unmarshall += tunmarshall;
                    throughput.time_at_server += tAtServer;
                    throughput.time_total += ttotal;
                    throughput.num_sent_bytes += sentBytes;
                    throughput.num_received_bytes += receivedBytes;
                }
            }
        }
    }

    /**
     * Opens the RFC handle for a new partner connection under the object lock. It resets the state
     * byte to 2 and clears callbackException, then releases any handle still in use. Only when
     * RfcAccept succeeds does it set STATE_LISTENING and build connectionId; on failure the state
     * stays 2, so listen will not dispatch.
     */
    protected void accept(RfcAcceptInfo acceptInfo) throws JCoException, RfcException {
        synchronized(this) {
            state = 2;
            callbackException = null;
            if (rfcHandle != null && rfcHandle.isUsed()) {
                if (Trace.isOn(2, true)) {
                    Trace.fireTrace(2,"[JCoRFC] Accept was called with still used rfcHandle=" + rfcHandle.hrfc);
                }
                releaseHandle();
            }

            // Used only in the trace and error messages below.
            String connParams = acceptInfo.toString();
            if (Trace.isOn(16, true)) {
                Trace.fireTrace(16, "[JCoRFC] Accept before RfcAccept(" + connParams + ')');
            }
            try {
                rfcHandle = RfcApi.RfcAccept(acceptInfo, this);
                if (throughput != null) {
                    // Enables per-call monitoring on the handle only when this connection collects
                    // throughput.
                    rfcHandle.monitorEnabled = true;
                }
            } catch (RfcException re) {
                // When Environment.inCF() is true, a closed connection during accept is treated as
                // a health check and rethrown unchanged for the caller to ignore. Other RFC errors
                // map to 101 when their group is RFC_ERROR_PROGRAM and to 129 otherwise, and any
                // other throwable also maps to 129.
                if (re.getRc() == RfcRc.RFC_CLOSED && Environment.inCF()) {
                    if (Trace.isOn(8, true)) {
                        Trace.fireTrace(8, "[JCoRFC] Health check leads to ignorable exception in RfcAccept(" + connParams + "): " + re.toString());
                    }
                    throw re;
                } else {
                    if (Trace.isOn(1, true)) {
                        Trace.fireTrace(1, "[JCoRFC] Accept in RfcAccept(" + connParams + ") throws " + re.toString());
                    }
                    if (re.getErrorGroup() == RfcErrorGroup.RFC_ERROR_PROGRAM) {
                        throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Failed to register/start JCoServer connection: " + re.getMessage(), re);
                    } else {
                        throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "Failed to register/start JCoServer connection: " + re.getMessage(), re);
                    }
                }
            } catch (Throwable th) {
                if (Trace.isOn(1, true)) {
                    Trace.fireTrace(1, "[JCoRFC] Accept in RfcAccept(" + connParams + ") throws " + th.toString());
                }
                throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "Failed to register/start JCoServer connection: " + th.getMessage(), th);
            }
            if (Trace.isOn(16, true)) {
                Trace.fireTrace(16, "[JCoRFC] Accept after RfcAccept(" + connParams + ")=" + (rfcHandle != null ? rfcHandle.hrfc : "<null>"));
            }

            state |= AbstractServerConnection.STATE_LISTENING;
            // For example handle 17 on a server with key "SRV" gives "17-SRV".
            connectionId = new StringBuilder(100)
                    .append(getConnectionHandle())
                    .append('-')
                    .append(server.getServerKey())
                    .toString();
        }
    }

    /**
     * Does nothing without a handle. The handle is released in finally even when RfcAbort fails,
     * so a failed abort still leaves no handle behind. The RFC error is converted to a
     * JCoException.
     */
    private void abort(String message, boolean shouldSendRequestTime) throws JCoException {
        // ---- Abort connection
        if (rfcHandle != null) {
            try {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Abort before RfcAbort(" + getConnectionHandle() + ", " + message+')');
                }
                rfcHandle.RfcAbort(message, shouldSendRequestTime);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Abort after RfcAbort(" + getConnectionHandle() + ", " + message+')');
                }
            } catch (RfcException re) {
                throw generateJCoException(re);
            } finally {
                releaseHandle();
            }
        }
    }

    /**
     * Closes the worker's session and login state before tearing down the handle. Failures while
     * removing the handle or aborting are reported as server exception events instead of being
     * thrown, so callers inside catch blocks of listen and dispatchRequest continue normally.
     */
    protected void abort(AbstractServerWorker server, String message) {
        server.closeSession(message, true);
        resetAuthentication();
        try {
            server.removeConnectionHandle();
            abort(message, true);
        } catch (Exception ex) {
            server.fireServerExceptionOccurred(ex);
        }
    }

    /**
     * Processes at most one request per call and returns its RFC return code. RfcListen is given
     * 2000 as its wait argument. RFC_OK on a listening connection leads to authorization,
     * authentication and dispatch. Closed, cancelled and system-exception codes, whether returned
     * or thrown, close the session and release the handle.
     */
    protected int listen(AbstractServerWorker serverWorker) throws JCoException {
        int                rc = RfcRc.RFC_OK;
        boolean            sncMode;
        String             currentSessionID = null;           // the session id of the current session

        if (rfcHandle == null) {
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered in listen method");
        }

        // ---- Do listen
        try {
            rc = rfcHandle.RfcListen(2000);
            if (Trace.isOn(128)) {
                Trace.fireTrace(128, new StringBuilder().append("[JCoRFC] RfcListen(").append(getConnectionHandle()).append('/').append(getConversationID())
                   .append(", ").append(2000).append(") = ").append(rc)
                   .toString());
            }
        } catch(RfcException re) {
            int exrc = re.getRc();
            // RFC_OK and RFC_RETRY are returned without further work. A peer close passes false to
            // closeSession while the cancel, system-exception and registration-denied cases pass
            // true. Registration denial cleans up like a cancel but then throws, because the
            // server could not start.
            switch (exrc) {
                case RFC_OK: case RFC_RETRY:
                    return exrc;
                case RFC_CLOSED:
                    serverWorker.closeSession("Session was closed by peer", false);
                    serverWorker.removeConnectionHandle();
                    resetAuthentication();
                    rfcHandle.RfcClose();
                    releaseHandle();
                    return exrc;
                case RFC_CANCELED:
                case RFC_SYS_EXCEPTION:
                    serverWorker.closeSession(re.getMessage(), true);
                    serverWorker.removeConnectionHandle();
                    resetAuthentication();
                    rfcHandle.RfcClose();
                    releaseHandle();
                    return exrc;
                case RFC_REG_DENIED:
                    serverWorker.closeSession(re.getMessage(), true);
                    serverWorker.removeConnectionHandle();
                    resetAuthentication();
                    rfcHandle.RfcClose();
                    releaseHandle();
                    throw generateJCoException(re); // Startup failed!
                default:
                    if (Trace.isOn(2)) {
                        Trace.fireTrace(2, "[JCoRFC] Listen caught an exception from RfcListen(): return code " + exrc);
                    }
                    throw generateJCoException(re);
            }
        } catch (Throwable th) {
            if (Trace.isOn(2)) {
                Trace.fireTrace(2, "[JCoRFC] Error during communication: " + th.getMessage(), th);
            }
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Error during communication: " + th.getMessage(), th);
        }

        // A return of RFC_OK on a connection without STATE_LISTENING is passed back without
        // dispatching anything.
        if (rc == RfcRc.RFC_OK && (state & STATE_LISTENING) != 0) {
            // Checked before the session begins, so this error fires no session events. It also
            // guarantees that the string switch in dispatchProtocolFunction never sees null.
            if (rfcHandle.functionName == null || rfcHandle.functionName.length() == 0) {
                JCoException jex = new JCoException(102, "JCO_ERROR_COMMUNICATION", "Listen received no function module name on handle [" + getConnectionHandle() + '/' + getConversationID() + ']');
                if (Trace.isOn(2)) {
                    Trace.fireTrace(2, jex.getMessage());
                }
                throw jex;
            }

            // Stores the request start time and the serving thread's identity for monitoring.
            rfcHandle.time_for_request = System.currentTimeMillis();
            Thread currentThread = Thread.currentThread();
            threadId   = currentThread.getId();
            threadName = currentThread.getName();

            // ---- Find out whether we got connected through SNC
            sncMode = false;
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] Listen before RfcSncMode(" + getConnectionHandle() + '/' + getConversationID()+')');
            }
            sncMode = rfcHandle.RfcSncMode();
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] Listen after RfcSncMode(" + getConnectionHandle() + '/' + getConversationID()+")=" + (sncMode?"on":"off"));
            }

            // The SNC ACL check runs only on SNC connections. The system ID check runs for every
            // request and comes after it, so both must pass.
            if (sncMode) {
                checkAuthorizationBySNC(serverWorker);
            }

            checkAuthorizationBySystemID(serverWorker);

            // ---- Prepare for the call
            boolean fireSessionEnd = true; // for exception handling
            try {

                currentSessionID = serverWorker.fireSessionBegin();
                getAttributesInternal(); // must set rfc attributes before authenticate

                // authenticate only if not yet authenticated on this connection
                if (!authenticated) {
                    // The returned user is right-trimmed before it replaces the attributes' user.
                    // For example "USER1   " becomes "USER1", while an all-blank user becomes ""
                    // and leaves the handle's userid null.
                    userContext = serverWorker.authenticate(createAuthenticationData(sncMode));
                    if (userContext != null) {
                        String user = userContext.getUser();

                        if (user != null) {
                            user = StringUtil.rightTrim(user);
                            attributes.user = user;
                            rfcHandle.userid = user.length() > 0 ? user : null;
                            rfcHandle.send_logged_on_user = true;
                        }
                    }
                    if(server.usesDeprecatedAuthorizationMethod()) {
                        updateAuthorizationData(sncMode);
                    } else {
                        authorizationData = null;
                    }
                    // Reached only when authenticate returned without throwing. A failed
                    // authentication falls into the catch blocks below, aborts the connection and
                    // leaves the flag false.
                    authenticated = true;
                }
                setDefaultSessionState(currentSessionID);

                // Protocol functions are handled first. Only names that dispatchProtocolFunction
                // does not recognise reach the application dispatch.
                if (!dispatchProtocolFunction(serverWorker)) {
                    if (Trace.isOn(16)) {
                        Trace.fireTrace(16, "[JCoRFC] Listen before dispatchRequest(" + getConnectionHandle()+'/'+getConversationID()+", " + rfcHandle.functionName+')');
                    }
                    dispatchRequest(serverWorker, rfcHandle.functionName);
                    if (Trace.isOn(16)) {
                        Trace.fireTrace(16, "[JCoRFC] Listen after dispatchRequest(" + getConnectionHandle()+'/'+getConversationID()+", " + rfcHandle.functionName+')');
                    }
                }
                fireSessionEnd = false; // Prevent that we fire session end twice
                serverWorker.fireSessionEnd(currentSessionID);
                rfcHandle.flushServerConnection();
            } catch(DispatchException e) {
                // nothing to do
            } catch (RfcException re) {
                int exrc = re.getRc();
                // A peer close during the request cleans up like the closed case of RfcListen and
                // returns RFC_CLOSED. RFC_OK and RFC_RETRY are swallowed and rc stays RFC_OK,
                // while any other code is thrown after the session end in finally.
                if (exrc == RfcRc.RFC_CLOSED) {
                    serverWorker.removeConnectionHandle();
                    serverWorker.closeSession("Session was closed by peer", false);
                    resetAuthentication();
                    rfcHandle.RfcClose();
                    releaseHandle();
                    rc = exrc;
                } else if (exrc != RfcRc.RFC_OK && exrc != RfcRc.RFC_RETRY) {
                    if (Trace.isOn(2)) {
                        Trace.fireTrace(2, "[JCoRFC] Listen caught an internal exception: return code " + exrc);
                    }
                    throw generateJCoException(re);
                }
            } catch (Exception ex) {
                if (Trace.isOn(2)) {
                    Trace.fireTrace(2, "[JCoRFC] Listen caught a " + ex.toString(), ex);
                }
                Trc.criticalTrace("Exception thrown in JCoServer", ex);
                serverWorker.fireServerExceptionOccurred(ex);
                String message = ex.getMessage();
                if (message == null) {
                    message = ex.toString();
                }
                abort(serverWorker, message);
                rc = RfcRc.RFC_EXCEPTION;
            } catch (Error e) {
                if (Trace.isOn(1)) {
                    Trace.fireTrace(1, "[JCoRFC] Listen caught a " + e.toString(), e);
                }
                Trc.criticalTrace("Error thrown in JCoServer", e);
                serverWorker.fireServerErrorOccurred(e);
                String message = e.getMessage();
                if (message == null) {
                    message = e.toString();
                }
                abort(serverWorker, message);
                rc = RfcRc.RFC_FAILURE;
            } finally {
                if (fireSessionEnd) { // only if session end was not fired yet
                    serverWorker.fireSessionEnd(currentSessionID);
                }
            }

        } else if (rc == RfcRc.RFC_CLOSED ||
                   rc == RfcRc.RFC_CANCELED ||
                   rc == RfcRc.RFC_SYS_EXCEPTION) {
            serverWorker.removeConnectionHandle();
            if (rc == RfcRc.RFC_CLOSED) {
                serverWorker.closeSession("Session was closed by peer", false);
            } else {
                serverWorker.closeSession("Connection was closed by partner", true);
            }
            resetAuthentication();
            rfcHandle.RfcClose();
            releaseHandle();
        }

        return rc;
    }

    /**
     * On a playback sub-handle, htRFC points to the original handle (see createSubHandle). The
     * partner type of the real partner is then copied into the sub-handle and the attributes, and
     * createAuthenticationData compares that type with '3'.
     */
    private void getAttributesInternal() throws JCoException {
        getAttributesAbstractConnection();
        if (rfcHandle.htRFC != null) {
            char partnerTypeOnCommunicationHandle = rfcHandle.htRFC.partner_type;
            rfcHandle.partner_type = partnerTypeOnCommunicationHandle;
            attributes.partner_type = partnerTypeOnCommunicationHandle;
        }
    }

    /**
     * A null system ID is passed to isAuthorized as is, and a rejection then produces the non-ABAP
     * message. Both this check and the SNC check fail with error 183.
     */
    private void checkAuthorizationBySystemID(AbstractServerWorker serverWorker) throws JCoException {
        String sysID = rfcHandle.sysid;
        if (!serverWorker.server.isAuthorized(sysID)) {
            JCoException jex = new JCoException(183, "JCO_ERROR_SERVER_ACCESS_DENIED", sysID == null ? "Access denied for non-ABAP systems" : "Access denied for SAP system \"" + sysID + '"');
            if (Trace.isOn(2)) {
                Trace.fireTrace(2, jex.getMessage());
            }
            throw jex;
        }
    }

    private void checkAuthorizationBySNC(AbstractServerWorker serverWorker) throws JCoException {
        if (!serverWorker.server.isAuthorized(rfcHandle.RfcSncPartnerAclKey())) {
            JCoException jex = new JCoException(183, "JCO_ERROR_SERVER_ACCESS_DENIED", "Access denied for SNC partner \"" + rfcHandle.RfcSncPartnerName() + '"');
            if (Trace.isOn(2)) {
                Trace.fireTrace(2, jex.getMessage());
            }
            throw jex;
        }
    }

    /**
     * Reuses one ServerAuthorizationData per connection, resetting it between authentications. The
     * first argument is 0 with the SNC ACL key and partner name, or 1 with nulls when SNC is off.
     */
    private void updateAuthorizationData(boolean sncMode) {
        if(authorizationData == null) {
            authorizationData = new ServerAuthorizationData();    // lazy creation
        } else {
            authorizationData.reset();
        }

        authorizationData.setSSOTicket(attributes.getSSOTicket());
        if (sncMode) {
            authorizationData.setAuthorizationData(0, rfcHandle.RfcSncPartnerAclKey(), rfcHandle.RfcSncPartnerName());
        } else {
            authorizationData.setAuthorizationData(1, null, null);
        }
    }

    /**
     * Collects each credential the partner sent, in the fixed order SSO ticket, SNC, X.509
     * certificate, then user and password, each at most once. The array is empty when nothing
     * arrived. It also decides whether the attributes' user is kept. When the partner type is not
     * '3', the user is cleared if the password came with another credential or if no password came
     * at all.
     */
    private ServerAuthenticationDataInternal[] createAuthenticationData(boolean sncMode) throws JCoException, CertificateEncodingException {
        ServerAuthenticationData    ssoData;
        ServerAuthenticationData    sncData;
        ServerAuthenticationData    userPasswordData;
        ServerAuthenticationData    x509CertData;
        byte[]                      unscrambledPassword;
        char[]                      password;

        ArrayList<ServerAuthenticationData> data = new ArrayList<ServerAuthenticationData>(4);

        String ssoTicket = attributes.getSSOTicket();
        if (ssoTicket != null) {
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] Received SSO ticket for authentification");
            }
            ssoData = new ServerAuthenticationData(JCoServerAuthenticationData.Type.SSOTICKET);
            ssoData.setSSOTicket(ssoTicket);
            data.add(ssoData);
        }

        if (sncMode) {
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] Getting SNC partner name and ACL key for authentification");
            }
            sncData = new ServerAuthenticationData(JCoServerAuthenticationData.Type.SNCAUTH);
            sncData.setSNCData(rfcHandle.RfcSncPartnerAclKey(), rfcHandle.RfcSncPartnerName());
            data.add(sncData);
        }

        // The logon flag is cleared right after the certificate is read, so the certificate is
        // consumed by this one authentication. A logon request without a certificate is an error
        // only when isTLSClientCertRequired returns true.
        if (rfcHandle.isX509CertificateLogonActive()) {
            String x509Cert = rfcHandle.getX509Certificate();
            rfcHandle.clearX509CertificateLogonActive();

            if (x509Cert != null) {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Received X.509 certificate for authentification");
                }
                x509CertData = new ServerAuthenticationData(JCoServerAuthenticationData.Type.X509CERT);
                x509CertData.setX509Certificate(x509Cert);
                data.add(x509CertData);
            } else {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Received X.509 certificate logon request for authentification");
                }
                if (isTLSClientCertRequired()) {
                    throw new JCoException(107, "JCO_ERROR_PROTOCOL", "Server authentication: Required X.509 client certificate is not available");
                }
            }
        }

        byte[] scrambledPassword = rfcHandle.getPassword();
        if (scrambledPassword != null) {
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] Received user and password for authentification");
            }
            // The handle's endianness is passed inverted. A null result means the scrambled length
            // was invalid and fails with error 107.
            unscrambledPassword = RfcUtilities.ab_unScramblePwd(scrambledPassword, !rfcHandle.isLittleEndian);
            if (unscrambledPassword == null) {
                throw new JCoException(107, "JCO_ERROR_PROTOCOL", "Server authentication: Provided password length is invalid");
            }
            password = RfcImp.convertToCharArray(rfcHandle.getPWCharset(), unscrambledPassword, 0, unscrambledPassword.length);
            // The decoded bytes are zeroed as soon as the char array exists, and the handle's
            // scrambled copy is cleared too, so the password remains only in the authentication
            // data.
            Arrays.fill(unscrambledPassword, (byte)0); // clear unscrambled password before garbage collection
            rfcHandle.clearPassword();

            userPasswordData = new ServerAuthenticationData(JCoServerAuthenticationData.Type.USERPWD);
            userPasswordData.setUserAndPassword(attributes.getUser(), password);
            data.add(userPasswordData);

            // For example, a partner type other than '3' that sends an SSO ticket and a password
            // yields two entries and loses the user, while a password alone keeps it.
            if (rfcHandle.partner_type != '3' && data.size() > 1) {
                // if the partner type is not R/3 and there is more than one
                // authentication information, the user is ignored
                attributes.user = "";
                rfcHandle.userid = null;
                rfcHandle.send_logged_on_user = true;
            }
        } else {
            if (rfcHandle.partner_type != '3') {
                // If nothing was sent by the client and the partner type is not R/3,
                // the user is ignored
                attributes.user = "";
                rfcHandle.userid = null;
                rfcHandle.send_logged_on_user = true;
            }
        }

        // The list is declared with the public type and copied into the internal array type, which
        // toArray checks element by element.
        ServerAuthenticationDataInternal[] arr = new ServerAuthenticationDataInternal[data.size()];
        data.toArray(arr);
        return arr;
    }

    /**
     * Returns true when the function name is one of five RFC protocol functions and its handler
     * ran, or false so listen dispatches the request to the application. ARFC_DEST_CONFIRM and
     * API_CLEAR_TID share the tRFC confirm handler. Names replayed inside a unit do not pass
     * through here, because executePlayback calls dispatchRequest directly.
     */
    protected boolean dispatchProtocolFunction(AbstractServerWorker serverWorker) throws RfcException, JCoException {
        // ---- RFC protocol functions
        switch (rfcHandle.functionName) {
            case "ARFC_DEST_SHIP":
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen before handletRfcRequest(" + getConnectionHandle()+'/'+getConversationID()+')');
                }
                handletRfcRequest(serverWorker);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen after handletRfcRequest(" + getConnectionHandle()+'/'+getConversationID()+')');
                }
                return true;
            case "ARFC_DEST_CONFIRM":
            case "API_CLEAR_TID":
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen before handletRfcConfirm(" + getConnectionHandle()+'/'+getConversationID()+')');
                }
                handletRfcConfirm(serverWorker);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen after handletRfcConfirm(" + getConnectionHandle()+'/'+getConversationID()+')');
                }
                return true;
            case "BGRFC_DEST_SHIP":
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen before handleBgRfcRequest(" + getConnectionHandle()+'/' + getConversationID()
                    +')');
                }
                handleBgRfcRequest(serverWorker);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen after handleBgRfcRequest(" + getConnectionHandle()+'/' + getConversationID()
                    +')');
                }
                return true;
            case "BGRFC_DEST_CONFIRM":
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen before handleBgRfcConfirm(" + getConnectionHandle()+'/' + getConversationID()
                    +')');
                }
                handleBgRfcConfirm(serverWorker);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen after handleBgRfcConfirm(" + getConnectionHandle()+'/' + getConversationID()
                    +')');
                }
                return true;
            case "BGRFC_CHECK_UNIT_STATE_SERVER":
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen before handleBgRfcCheckUnitState(" + getConnectionHandle()+'/' + getConversationID()
                    +')');
                }
                handleBgRfcCheckUnitState(serverWorker);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] Listen after handleBgRfcCheckUnitState(" + getConnectionHandle()+'/' + getConversationID()
                    +')');
                }
                return true;
        }
        return false;
    }

    /**
     * Replays one tRFC logical unit of work from the DATA table. With dwFlag bit 1, the user, TID
     * and queue name come from the first row of the STATE table. With bit 2, onCheckTID decides
     * whether to run the unit, onCommit follows success and onRollback follows failure. Without
     * state, the handle's user and an all-zero TID are used, and bit 2 is then rejected.
     */
    private void playbackTRfc(RfcIoOpenCntl act_cntl, ARFCSDATA data, int dwFlag, ARFCSSTATE state, AbstractServerWorker serverWorker) throws RfcException {
        String arfcTid, arfcUser, arfcReserv, arfcQueueName = null;
        boolean executeTransaction;
        DefaultTable table;
        RfcIoOpenCntl tRfcHandle, origCntl;

        if ((dwFlag & 1) != 0) {
            if (!state.isActive()) {
                throw new RfcException(RfcRc.RFC_FAILURE, "With/Without state", RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
            }
            table = state.getTable();
            table.firstRow();
            arfcUser = table.decodeCHAR(11);
            // The TID is the concatenation of fields 0 to 3 of the state row, for which 24
            // characters are reserved.
            arfcTid = new StringBuilder(24)
                    .append(table.decodeCHAR(0))
                    .append(table.decodeCHAR(1))
                    .append(table.decodeCHAR(2))
                    .append(table.decodeCHAR(3))
                    .toString();
            arfcReserv = table.decodeCHAR(16);
            // The queue name sits at offset 45 of the reserve field. With more than 68 characters,
            // the 24 characters 45 to 68 are taken, right-trimmed and turned to null when blank.
            // With 46 to 68 characters the rest is taken untrimmed, and with 45 or fewer there is
            // no queue.
            if (arfcReserv.length() > 68) {
                arfcQueueName = StringUtil.rightTrim(arfcReserv.substring(45, 69));
                if (arfcQueueName.length() == 0) {
                    arfcQueueName = null;
                }
            } else if (arfcReserv.length() > 45) {
                arfcQueueName = arfcReserv.substring(45);
            }
        } else {
            arfcUser = act_cntl.userid;

            if ((dwFlag & 2) != 0) {
                throw new RfcException(RfcRc.RFC_FAILURE, "No State+NoTID+CheckTID", RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
            }
            arfcTid = "000000000000000000000000";
      }

      // An inactive DATA table ends the call silently and handletRfcRequest still sends its empty
      // reply. An active table without rows is an error.
      if (!data.isActive()) {
          return;
      }

      if (data.getNumRows() == 0) {
          throw new RfcException(RfcRc.RFC_FAILURE, "Empty LUW", RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
      }

      try {
          // Sets the worker state and context before any handler callback, so dispatchRequest sees
          // a background task and onCheckTID, onCommit and onRollback see the TID and queue. The
          // finally block restores SYNCHRONOUS and clears them even when the unit fails.
          serverWorker.setState((byte)(this.state | STATE_BACKGROUND_TASK));
          serverWorker.ctx.callType = JCoServerCallType.BACKGROUND_TASK;
          serverWorker.ctx.tid = arfcTid;
          serverWorker.ctx.queueName = arfcQueueName;

          // Defaults to true. Only onCheckTID, which runs only when bit 2 is set, can skip the
          // unit, for example when it returns false for a TID it has already processed.
          executeTransaction = true;
          if ((dwFlag & 2) != 0) {
              try {
                  if (Trace.isOn(16)) {
                      Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onCheckTID(" + getConnectionHandle() + ", " + arfcTid+')');
                  }
                  executeTransaction = serverWorker.onCheckTID(arfcTid);
                  if (Trace.isOn(16)) {
                      Trace.fireTrace(16, "[JCoRFC] playbackTRfc after onCheckTID(" + getConnectionHandle() + ", " + arfcTid + ")=" + executeTransaction);
                  }
              } catch (Exception ex) {
                  String message = ex.getMessage();
                  if (message == null) {
                      message = ex.toString();
                  }
                  if (Trace.isOn(16)) {
                      Trace.fireTrace(16, "[JCoRFC] playbackTRfc onCheckTID(" + getConnectionHandle() + ", " + arfcTid + ") failed with" + ex.toString());
                  }
                  throw new RfcException(RfcRc.RFC_FAILURE, "check TID fault: "+message, RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
              }
          }

          if (executeTransaction) {
              try {
                  RfcPlaybackInfo info = new RfcPlaybackInfo();
                  info.itab_h = data;
                  info.checkParameters();
                  // rfcHandle is switched to the sub-handle so that dispatchRequest and
                  // getAttributesInternal work on the replayed data. The finally block closes the
                  // sub-handle and restores the original whether the playback succeeds or not.
                  origCntl = rfcHandle;
                  tRfcHandle = createSubHandle(rfcHandle, info);
                  rfcHandle = tRfcHandle;

                  // A non-empty user from the state row overrides the sub-handle's userid.
                  // Otherwise the user of the handle that received the unit is used.
                  if (arfcUser != null && arfcUser.length() > 0) {
                      tRfcHandle.userid = arfcUser;
                  } else {
                      tRfcHandle.userid = act_cntl.userid;
                  }
                  try {
                      executePlayback(tRfcHandle, serverWorker);
                  } catch (RfcException re) {
                      if (origCntl.trace) {
                          Trc.ab_rfctrc("TRFC Error> playback ["+origCntl.hrfc+"] exited with: " + re.toString() +
                                  JCoRuntime.CRLF + ">>>>Abort." + JCoRuntime.CRLF);
                      }
                      throw re;
                  } finally {
                      if (rfcHandle != null) {
                          rfcHandle.RfcClose();
                          releaseHandle();
                      }
                      rfcHandle = origCntl;
                  }

                  if ((dwFlag & 2) != 0) {
                      try {
                          if (Trace.isOn(16)) {
                              Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onCommit(" + getConnectionHandle() + ", " + arfcTid+')');
                          }
                          serverWorker.onCommit(arfcTid);
                          if (Trace.isOn(16)) {
                              Trace.fireTrace(16, "[JCoRFC] playbackTRfc after onCommit(" + getConnectionHandle() + ", " + arfcTid+')');
                          }
                      } catch (Throwable th) {
                          if (act_cntl.trace) {
                              Trc.ab_rfctrc(new StringBuilder(87)
                                      .append("TRFC Error> server.onCommit(").append(arfcTid)
                                      .append(") failed with application exception")
                                      .toString(), th);
                          }
                          if (Trace.isOn(16)) {
                              Trace.fireTrace(16, "[JCoRFC] playbackTRfc onCommit(" + getConnectionHandle() + ", " + arfcTid + ") failed with" + th);
                          }
                          String message = th.getMessage();
                          // A failing onCommit becomes an RfcException, which the catch below
                          // turns into an onRollback for the same TID.
                          throw new RfcException(RfcRc.RFC_FAILURE, "Commit fault: "+(message == null ? th.toString() : message), RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
                      }
                  }
              } catch (RfcException re) {
                  if (re.getRc() != RfcRc.RFC_CLOSED) {
                      try {
                          if (Trace.isOn(16)) {
                              Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onRollback(" + getConnectionHandle() + ", " + arfcTid + ')');
                          }
                          serverWorker.onRollback(arfcTid);
                          if (Trace.isOn(16)) {
                              Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onRollback(" + getConnectionHandle() + ", " + arfcTid + ')');
                          }
                      } catch (Exception ex) {
                          if (act_cntl.trace) {
                              Trc.ab_rfctrc(new StringBuilder(89)
                                      .append("TRFC Error> server.onRollback(").append(arfcTid)
                                      .append(") failed with application exception")
                                      .toString(), ex);
                          }
                          if (Trace.isOn(16)) {
                              Trace.fireTrace(16, "[JCoRFC] playbackTRfc onRollback(" + getConnectionHandle() + ", " + arfcTid + ") failed with" + ex);
                          }
                          String message = ex.getMessage();
                          throw new RfcException(RfcRc.RFC_FAILURE, "Rollback fault: "+(message == null ? "no message" : message), RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
                      }
                  }
                  throw re;
              }
          }
      } finally {
          serverWorker.ctx.callType = JCoServerCallType.SYNCHRONOUS;
          serverWorker.ctx.tid = null;
          serverWorker.ctx.queueName = null;
          serverWorker.setState((byte)(this.state & ~STATE_BACKGROUND_TASK));
      }
    }

    /**
     * Reads and dispatches calls from a playback handle until the end of the data is reported as
     * RFC_CLOSED, which ends the loop normally. A null name is skipped and reading goes on. Any
     * other read error is rethrown, and every throwable from dispatching, including
     * DispatchException, becomes an RFC_FAILURE carrying the original as cause.
     */
    private void executePlayback(RfcIoOpenCntl cntl, AbstractServerWorker serverWorker) throws RfcException {
        String funcName;

        while (true) {
            funcName = null;
            try {
                funcName = RfcGetName.ab_RfcDispatchLoc(cntl);
            } catch (RfcException re) {
                if (re.getRc() == RfcRc.RFC_CLOSED) {
                    break;
                }

                if (cntl.trace) {
                    Trc.ab_rfctrc(new StringBuilder(66)
                            .append("TRFC> RfcGetName.ab_RfcDispatchLoc[").append(cntl.hrfc).append("] ex.getRC returned ")
                            .append(re.getRc()).append(JCoRuntime.CRLF)
                            .toString());
                }
                throw re;
            }

            if (funcName == null) {
                continue;
            }

            if (cntl.trace) {
                Trc.ab_rfctrc(new StringBuilder(35 + funcName.length())
                        .append("TRFC> Call [").append(cntl.hrfc).append("] dispatched to: ").append(funcName).append(JCoRuntime.CRLF)
                        .toString());
            }

            try {
                // Attributes are refreshed for each replayed call, and on a sub-handle this copies
                // the original partner type.
                getAttributesInternal();
                dispatchRequest(serverWorker, funcName);
                // Ends the reply as listen() does; the playback driver drops it, and the rest of
                // the call's last block is dropped with it, so the next call is read from its own.
                cntl.flushServerConnection();
            } catch (Throwable th) {
                String message = th.getMessage();
                if (message == null || message.length() == 0) {
                    message = th.toString();
                }

                throw new RfcException(RfcRc.RFC_FAILURE, message, RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, getConnectionHandle(), false, th);
            }
        }
    }

    /**
     * Receives the unit's DATA and STATE tables, replays the unit and sends an empty reply. When
     * the STATE table is inactive, dwFlag stays 0, so the unit runs without a TID check or commit
     * and rollback callbacks. Exceptions from playback propagate to listen before any reply is
     * sent.
     */
    private void handletRfcRequest(AbstractServerWorker serverWorker) throws RfcException {
        int                 dwFlag = 0;
        TableParameter[]    tables = new TableParameter[2];

        ARFCSDATA           data =  new ARFCSDATA(rfcHandle, "DATA");
        ARFCSSTATE          state = new ARFCSSTATE(rfcHandle, "STATE");

        tables[0] = data;
        tables[1] = state;

        rfcHandle.RfcGetData(null, null, null, tables, serverWorker);
        rfcHandle.ab_rfccount(1);

        if (state.isActive()) {
            dwFlag = 1 | 2; // With/Without state
        }
        playbackTRfc(rfcHandle, data, dwFlag, state, serverWorker);
        rfcHandle.RfcSendData(null, null, null);
    }

    /**
     * Handle transaction confirmation
     */
    private void handletRfcConfirm(AbstractServerWorker serverWorker) {
        // Reads CALLID and TID and passes CALLID to onConfirmTID when it is non-empty, and TID
        // otherwise. Checked exceptions from the handler are traced and swallowed, while runtime
        // exceptions and errors propagate. RFC failures while reading or replying are only traced,
        // so listen still ends the session normally.
        IRfcParameter[]     parameters = new IRfcParameter[2];

        ARFCTIDStructure    callid = new ARFCTIDStructure(rfcHandle, "CALLID");
        ARFCTIDStructure    tid    = new ARFCTIDStructure(rfcHandle, "TID");

        parameters[0] = callid;
        parameters[1] = tid;

        try {
            rfcHandle.RfcGetData(parameters, null, null, null, serverWorker);
            try {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] handletRfcConfirm calling onConfirm(" + getConnectionHandle() + ", " + (callid.getLength() == 0 ? tid.toString() : callid.toString())+')');
                }
                serverWorker.onConfirmTID(callid.getLength() == 0 ? tid.toString() : callid.toString());
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] handletRfcConfirm after onConfirm(" + getConnectionHandle() + ", " + (callid.getLength() == 0 ? tid.toString() : callid.toString())+')');
                }
            } catch (Throwable th) { // catch both Exceptions and Errors
                Trace.fireTraceCritical("[JCoRFC] onConfirm failed:", th);
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] handletRfcConfirm onConfirm(" + getConnectionHandle() + ", " + (callid.getLength() == 0 ? tid.toString() : callid.toString()) + ") failed with " + th);
                }
                if (th instanceof RuntimeException) {
                    throw (RuntimeException)th;
                }
                if (th instanceof Error) {
                    throw (Error)th;
                }
            }
            rfcHandle.ab_rfccount(0);

            // When the partner asked for a server context reset, resetSession runs. If it returns
            // false the stored session ID is cleared, and sendServerResetDone is set before the
            // reply is sent. dispatchRequest and both bgRFC handlers repeat this sequence.
            if (rfcHandle.resetServerContextRequested()) {
                if (!serverWorker.resetSession()) {
                    setSessionState(false, null);
                }
                rfcHandle.sendServerResetDone = true;
            }

            rfcHandle.RfcSendData(null, null, null);
        } catch (RfcException re) {
            Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + re.toString());
        }
    }


    // ---- bg(tr)RFC

    private void handleBgRfcRequest(AbstractServerWorker serverWorker) throws RfcException {
        // Receives a whole bgRFC unit with RfcDispatchUnit and fills the worker context with its
        // attributes, identifier and queue names. It then asks checkUnitID whether to run the
        // unit, replays each function on its own sub-handle and commits. RfcFinishDispatch
        // confirms the unit only when checkUnitID returned true, so a skipped unit gets no finish
        // from here.
        RfcIoOpenCntl        origCntl, origHandle;
        BgRfcUnit            unit;
        int i;
        RfcAcceptInfo        info;
        boolean              executeUnit;

        // Set before the unit is received, so the bit covers every callback. The finally block
        // clears it, resets the call type and clears the identifier and attributes.
        serverWorker.setState((byte) (state | STATE_BACKGROUND_UNIT));

        try {
            origHandle = rfcHandle;
            // now receive all RFM calls
            unit = rfcHandle.RfcDispatchUnit(serverWorker);

            info = new BgRfcRecorderInfo();

            // prepare ctx
            serverWorker.ctx.callType = JCoServerCallType.BACKGROUND_UNIT;
            serverWorker.ctx.bgRfcCallCtx.unitAttributes = unit.getAttributes();
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unit.getUnitId(), unit.getUnitType());
            serverWorker.ctx.bgRfcCallCtx.queueNames = unit.getQueueNames();

            // now we know all queue names and call onCheckUnitID
            try {
                executeUnit = serverWorker.unitIDHandler.checkUnitID(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
            } catch (Exception e) {
                if (Trace.isOn(2, true)) {
                    Trace.fireTrace(2, "Exception in onCheckUnitID: " + e.toString(), e);
                }
                String message = e.getMessage();
                if (message == null) {
                    message = e.toString();
                }
                throw new RfcException(RfcRc.RFC_FAILURE, "onCheckUnitID fault: " + message, RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, origHandle.hrfc, true);
            }
            // execute the functions of the unit
            if (executeUnit) {
                try {
                    origCntl = rfcHandle;
                    RfcIoOpenCntl bgRfcHandle;
                    // Each function gets a fresh sub-handle built with a BgRfcRecorderInfo. The
                    // finally block closes it and restores the original before the next function
                    // or the commit.
                    for(i = 0; i < unit.getFunctionCount(); ++i) {
                        try {
                            bgRfcHandle = createSubHandle(rfcHandle, info);
                            rfcHandle = bgRfcHandle;

                            unit.setCurrentFunctionData(i, bgRfcHandle);
                            executePlayback(bgRfcHandle, serverWorker);
                        } catch (RfcException re) {
                            if (origCntl.trace) {
                                Trc.ab_rfctrc("BGRFC Error> playback ["+origCntl.hrfc+"] exited with: " + re.toString() +
                                        JCoRuntime.CRLF + ">>>>Abort." + JCoRuntime.CRLF);
                            }
                            throw re;
                        } finally {
                            if (rfcHandle != null) {
                                rfcHandle.RfcClose();
                                releaseHandle();
                            }
                            rfcHandle = origCntl;
                        }
                    }

                    try {
                        if (Trace.isOn(16)) {
                            Trace.fireTrace(16, "[JCoRFC] playbackBgRfc calling onCommit(" + getConnectionHandle() + ", " + Arrays.toString(unit.getUnitId())+')');
                        }
                        serverWorker.unitIDHandler.commit(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
                    } catch (Throwable th) {
                        if (origHandle.trace) {
                            Trc.ab_rfctrc("BGRFC Error> server.onCommit(" + Arrays.toString(unit.getUnitId()) + ") failed." + th.toString(), th);
                        }
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.toString();
                        }
                        throw new RfcException(RfcRc.RFC_FAILURE, "Commit fault: " + message, RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, origHandle.hrfc, true);
                    }
                } catch (RfcException rex) {
                    if (rex.getRc() != RfcRc.RFC_CLOSED) {
                        try {
                            if (Trace.isOn(16)) {
                                Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onRollback(" + getConnectionHandle() + ", " + Arrays.toString(unit.getUnitId()) + ')');
                            }
                            serverWorker.unitIDHandler.rollback(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
                        } catch (Exception e) {
                            if (origHandle.trace) {
                                Trc.ab_rfctrc("BGRFC Error> server.onRollback(" + Arrays.toString(unit.getUnitId()) + ") failed." + e.toString(), e);
                            }
                        }
                    }
                    throw rex;
                }
                // and finally confirm unit execution
                rfcHandle.ab_rfccount(1);
                rfcHandle.RfcFinishDispatch(unit);
            }
        } finally {
            serverWorker.ctx.callType = JCoServerCallType.SYNCHRONOUS;
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
            serverWorker.ctx.bgRfcCallCtx.unitAttributes = null;
            serverWorker.setState((byte)(state & ~STATE_BACKGROUND_UNIT));
        }
    }

    /**
     * Reads UNIT_ID and UNIT_KIND through the import list of the BGRFC_DEST_CONFIRM template and
     * passes the identifier to confirmUnitID. Checked exceptions from the handler are traced and
     * swallowed, while runtime exceptions and errors propagate. RFC failures are only traced, and
     * the identifier is cleared in finally in every case.
     */
    private void handleBgRfcConfirm(AbstractServerWorker serverWorker) {
        Converter          conv;
        DefaultParameterList          importParams;
        JCoFunction	  bgRfcDestShip;
        IRfcParameter[]    imports;
        int i;
        byte[]             unitIDBytes;
        int                unitKind;

        conv = new Converter(rfcHandle);

        bgRfcDestShip = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
        importParams = ((DefaultParameterList)bgRfcDestShip.getImportParameterList());
        imports = new IRfcParameter[importParams.getFieldCount()];
        for (i=0; i<imports.length; ++i) {
            imports[i] = new Parameter(importParams, i, conv);
        }

        try {
            rfcHandle.RfcGetData(imports, null, null, null, serverWorker);
            unitIDBytes = importParams.getByteArray("UNIT_ID");
            unitKind = importParams.getInt("UNIT_KIND");

            if (Trace.isOn(16)) {
                StringBuilder sb = new StringBuilder(85).append("[JCoRFC] handleBgRfcConfirm calling confirmID(").append(getConnectionHandle()).append(", ");
                Codecs.Hex.encode(unitIDBytes, sb).append(')');
                Trace.fireTrace(16, sb.toString());
            }

            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
            try {
                serverWorker.unitIDHandler.confirmUnitID(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
            } catch (Throwable th) {
                Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from confirmUnitID: "+th.toString(), th);
                if (th instanceof RuntimeException) {
                    throw (RuntimeException)th;
                }
                if (th instanceof Error) {
                    throw (Error)th;
                }
            }

            rfcHandle.ab_rfccount(0);
            if (rfcHandle.resetServerContextRequested()) {
                if (!serverWorker.resetSession()) {
                    setSessionState(false, null);
                }
                rfcHandle.sendServerResetDone = true;
            }
            rfcHandle.RfcSendData(null, null, null);
        } catch (RfcException re) {
            Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + re.toString());
        } finally {
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
        }
    }

    /**
     * Answers a unit state query. It reads UNIT_ID and UNIT_KIND, asks getFunctionUnitState and
     * returns the result, converted by BgRfcUnit.convertState, in the STATE export. Unlike the
     * confirm handler, RFC failures are rethrown to listen after tracing.
     */
    private void handleBgRfcCheckUnitState(AbstractServerWorker serverWorker) throws RfcException {
        Converter          conv;
        DefaultParameterList          importParams;
        DefaultParameterList          exportParams;
        JCoFunction	  bgRfcDestShip;
        IRfcParameter[]    imports;
        int                i;
        byte[]             unitIDBytes;
        int                unitKind;
        JCoFunctionUnitState state;
        int                ababState;
        IRfcParameter[]    exports;

        conv = new Converter(rfcHandle);

        bgRfcDestShip = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();
        importParams = (DefaultParameterList)bgRfcDestShip.getImportParameterList();
        imports = new IRfcParameter[importParams.getFieldCount()];
        for (i=0; i<imports.length; ++i) {
            imports[i] = new Parameter(importParams, i, conv);
        }

        exportParams = (DefaultParameterList)bgRfcDestShip.getExportParameterList();
        exports = new IRfcParameter[exportParams.getFieldCount()];
        for (i=0; i<exports.length; ++i) {
            exports[i] = new Parameter(exportParams, i, conv);
        }

        try {
            rfcHandle.RfcGetData(imports, null, null, null, serverWorker);
            unitIDBytes = importParams.getByteArray("UNIT_ID");
            unitKind = importParams.getInt("UNIT_KIND");

            if (Trace.isOn(16)) {
                StringBuilder sb = new StringBuilder(96)
                        .append("[JCoRFC] handleBgRfcConfirm calling getFunctionUnitState(").append(getConnectionHandle()).append(", ");
                Codecs.Hex.encode(unitIDBytes, sb).append(')');
                Trace.fireTrace(16, sb.toString());
            }

            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
            state = null;
            try {
                // A checked exception from the handler is traced and swallowed. state keeps its
                // null initial value and is passed to convertState as is.
                state = serverWorker.unitIDHandler.getFunctionUnitState(serverWorker.ctx, serverWorker.ctx.bgRfcCallCtx.unitIdentifier);
            } catch (Throwable th) {
                Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from getFunctionUnitState: "+th.toString(), th);
                if (th instanceof RuntimeException) {
                    throw (RuntimeException)th;
                }
                if (th instanceof Error) {
                    throw (Error)th;
                }
            }
            ababState = BgRfcUnit.convertState(state);
            exportParams.setValue("STATE", ababState);

            rfcHandle.ab_rfccount(0);
            if (rfcHandle.resetServerContextRequested()) {
                if (!serverWorker.resetSession()) {
                    setSessionState(false, null);
                }
                rfcHandle.sendServerResetDone = true;
            }
            rfcHandle.RfcSendData(exports, null, null);
        } catch (RfcException re) {
            Trace.fireTraceCritical("[JCoRFC] getFunctionUnitState failed: " + re.toString());
            throw re;
        } finally {
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
        }
    }


    // ---- Internal methods

    private RfcIoOpenCntl createSubHandle(RfcIoOpenCntl orgCntl, RfcAcceptInfo info) throws RfcException {
        // Opens a stateful playback handle through ab_rfcaccept, or throws an internal RFC_FAILURE
        // when none is returned. It copies the original's conversation ID, client, language,
        // codepages, formats, partner and own identity, user and serialization settings, so
        // replayed calls are decoded as they would be on the original connection. htRFC links back
        // to the original.
        RfcIoOpenCntl rfcHandle = RfcIoControl.ab_rfcaccept(info, null);
        if (rfcHandle == null) {
            if (orgCntl.trace) {
                Trc.ab_rfctrc("Error> Could not open playback handle" + JCoRuntime.CRLF);
            }
            throw new RfcException(RfcRc.RFC_FAILURE, "Error> ab_rfcaccept failed" + JCoRuntime.CRLF,
                    RfcErrorGroup.RFC_ERROR_INTERNAL, orgCntl.hrfc, true);
        }
        rfcHandle.setStateful(true);
        rfcHandle.destination = orgCntl.destination;
        orgCntl.copyRawCPICConversationID(rfcHandle);
        rfcHandle.mandt = orgCntl.mandt;
        rfcHandle.lang = orgCntl.lang;
        rfcHandle.setCodepage(orgCntl.getCodepage());
        rfcHandle.intformat = orgCntl.intformat;
        rfcHandle.isLittleEndian = orgCntl.isLittleEndian;
        rfcHandle.setCommunicationCodepage(orgCntl.getCommunicationCodepage());
        rfcHandle.pcs = orgCntl.pcs;
        rfcHandle.real_pcs = orgCntl.real_pcs;
        rfcHandle.trace = orgCntl.trace;
        rfcHandle.htRFC = orgCntl;
        rfcHandle.th_client_id = orgCntl.th_client_id;
        rfcHandle.kernel_rel = orgCntl.kernel_rel;
        rfcHandle.partner_rel = orgCntl.partner_rel;
        rfcHandle.partner_type = orgCntl.partner_type;
        rfcHandle.own_type = orgCntl.own_type;
        rfcHandle.own_rel = orgCntl.own_rel;
        rfcHandle.rfc_role = orgCntl.rfc_role;
        rfcHandle.target = orgCntl.target;
        rfcHandle.hostname = orgCntl.hostname;
        rfcHandle.inetAddress = orgCntl.inetAddress;
        rfcHandle.mysapsso2 = orgCntl.mysapsso2;
        rfcHandle.userid = orgCntl.userid;
        rfcHandle.version = orgCntl.version;
        rfcHandle.serializationFormatRead = orgCntl.serializationFormatRead;
        rfcHandle.serializationFormatWrite = orgCntl.serializationFormatWrite;
        rfcHandle.serializationFormatFix = orgCntl.serializationFormatFix;
        return rfcHandle;
    }

    /**
     * Serves one function call. It checks authorization, looks up the function, builds parameter
     * wrappers, reads the call data, runs the worker's handler and sends exports, changings and
     * tables back. Handler failures become the matching reply or an abort followed by
     * DispatchException, or an RfcException inside background processing so the playback caller
     * rolls back. The finally block books throughput and runs endCall.
     */
    private void dispatchRequest(AbstractServerWorker serverWorker, String functionName) throws RfcException, Exception, DispatchException {
        JCoFunction         function = null;
        IRfcParameter[]     changings_rfc = null;
        IRfcParameter[]     imports_rfc = null;
        IRfcParameter[]     exports_rfc = null;
        TableParameter[]    tables_rfc = null;
        long                tstart = 0,
                            ttotal = System.currentTimeMillis(),
                            tmiddleware = 0,
                            tmarshall = 0,
                            tunmarshall = 0,
                            temp,
                            trequest = 0,
                            receivedBytes = 0,
                            sentBytes = 0;

        try {
            // ---- Logging
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, new StringBuilder(90)
                       .append("[JCoRFC] Dispatching request for handle [").append(getConnectionHandle())
                       .append('/').append(getConversationID())
                       .append("]: ").append(functionName)
                       .toString());
            }

            // ---- Authorization
            serverWorker.checkAuthorization(userContext, functionName, authorizationData);

            // ---- Find the function & its meta data
            try {
                function = serverWorker.getFunction(functionName);
            } catch (Exception ex) {
                // A lookup that throws and a lookup that returns null both fail with error 123,
                // the first keeping the cause.
                String message = '\'' + functionName + "' could not be queried from the server repository";    // bounded length is functionName.getLength() + 68
                Trace.fireTraceCritical("[JCoRFC] " + message + " because of:", ex);
                throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message, ex);
            }
            if (function == null) {
                String message = '\'' + functionName + "' could not be found in the server repository";    // bounded length is functionName.getLength() + 63
                Trace.fireTraceCritical("[JCoRFC] " + message);
                throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message);
            }
            // Copies the client's class exception mode to the function only when the handle
            // reports a mode other than OFF.
            if (rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
                function.setAbapClassExceptionMode(rfcHandle.abapClassExceptionMode);
            }

            // ---- Unmarshall arguments
            tstart = System.currentTimeMillis();

            DefaultParameterList imp = (DefaultParameterList)function.getImportParameterList();
            DefaultParameterList chn = (DefaultParameterList)function.getChangingParameterList();
            DefaultParameterList exp = (DefaultParameterList)function.getExportParameterList();
            DefaultParameterList tab = (DefaultParameterList)function.getTableParameterList();

            if (imp != null) {
                ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
                for (int i=0; i < imp.metaData.numFields; ++i) {
                    IRfcParameter param = getParameter(imp, i);
                    if (param != null) {
                        imports.add(param);
                    }
                }
                if (imports.size() > 0) {
                    imports_rfc = new IRfcParameter[imports.size()];
                    imports_rfc = imports.toArray(imports_rfc);
                }
            }
            if (chn != null) {
                ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
                for (int i=0; i < chn.metaData.numFields; ++i) {
                    IRfcParameter param = getParameter(chn, i);
                    if (param != null) {
                        changings.add(param);
                    }
                }
                if (changings.size() > 0) {
                    changings_rfc = new IRfcParameter[changings.size()];
                    changings_rfc = changings.toArray(changings_rfc);
                }
            }
            if (exp != null) {
                ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
                for (int i=0; i < exp.metaData.numFields; ++i) {
                    IRfcParameter param = getParameter(exp, i);
                    if (param != null) {
                        exports.add(param);
                    }
                }
                if (exports.size() > 0) {
                    exports_rfc = new IRfcParameter[exports.size()];
                    exports_rfc = exports.toArray(exports_rfc);
                }
            }
            if (tab != null) {
                ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
                for (int i=0; i < tab.metaData.numFields; ++i) {
                    if (((tab.flags[i] & 8)) == 0 &&
                        ((tab.flags[i] & 2)) == 0 ) {
                        // Unlike in executeCallback, the table wrappers keep the list index i, so
                        // the flag updates and the table rebinding below can find their entry.
                        tables.add(new TableParameter((DefaultTable)tab.odata[tab.metaData.oindex[i]], tab.metaData.name[i], converter, i));
                    }
                }
                if (tables.size() > 0) {
                    tables_rfc = new TableParameter[tables.size()];
                    tables_rfc = tables.toArray(tables_rfc);
                }
            }

            temp = System.currentTimeMillis();
            tmarshall = temp - tstart;
            tstart = temp;

            // ---- Do call
            if (Trace.isOn(16)) {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] DispatchRequest before RfcGetData(").append(getConnectionHandle())
                 .append(", ");
              buf.append(functionName).append(", ");
              buf.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
              buf.append(", ");
              buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
              buf.append(", ");
              buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
              buf.append(')');
              Trace.fireTrace(16, buf.toString());
            }

            rfcHandle.RfcGetData(imports_rfc, exports_rfc, changings_rfc, tables_rfc, serverWorker);

            if (Trace.isOn(16)) {
                FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] DispatchRequest after RfcGetData(").append(getConnectionHandle())
                   .append(", ");
                buf.append(functionName).append(", ");
                buf.append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ");
                buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ");
                buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
                buf.append(')');
                Trace.fireTrace(16, buf.toString());
            }

            // the attributes may have changed during the call, so refresh them but keep the SSO ticket
            if (changeAttributes) {
                String savedTicket = attributes.sso_ticket;
                getAttributesInternal();
                // A refreshed ticket wins when it is non-null. A null after refresh falls back to
                // the ticket saved before, so an SSO login keeps its ticket.
                if (attributes.sso_ticket == null && savedTicket != null) {
                    attributes.sso_ticket = savedTicket;
                }
            }

            temp = System.currentTimeMillis();
            tmiddleware = temp - tstart;
            tstart = temp;

            if (exports_rfc != null) {
                // Exports the client marked inactive get flag bits with values 1 and 2 set (|= 3).
                // The value 2 lies inside the 0xe mask of refetchParameter, so those exports are
                // not sent back.
                if (clientSupportsIsSupplied()) {
                    for (int i=0; i < exports_rfc.length; i++) {
                        if (!exports_rfc[i].isActive()) {
                          exp.flags[exports_rfc[i].getIndex()] |= 3;
                        }
                    }
                }
            }

            // Rebuilds the reply list. An inactive table gets flags |= 3 and is dropped. An active
            // table is kept, with flag bit 1 set when it is empty and cleared when it has rows.
            // For example [inactive, empty, 5 rows] leaves two tables, and when none remain the
            // array becomes null.
            if (tables_rfc != null) {
                ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
                for (int i=0; i < tables_rfc.length; ++i) {
                    if (!tables_rfc[i].isActive()) {
                        tab.flags[tables_rfc[i].getIndex()] |= 3;
                    } else if (tables_rfc[i].getNumRows() == 0) {
                        tab.flags[tables_rfc[i].getIndex()] |= 1;
                        tables.add(tables_rfc[i]);
                    } else {
                        tables.add(tables_rfc[i]);
                        tab.flags[tables_rfc[i].getIndex()] &= ~1;
                    }
                }
                if (tables.size() > 0) {
                    tables_rfc = new TableParameter[tables.size()];
                    tables_rfc = tables.toArray(tables_rfc);
                } else {
                    tables_rfc = null;
                }
            }

            if (throughput != null || Middleware.isMonitorOn()) {
                receivedBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
            }

            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] DispatchRequest before RfcGetClientId(" + getConnectionHandle()+')');
            }
            // The passport is read after the call data. beginCall parses it, and any callback
            // forwards it as client ID.
            passport_bytes = rfcHandle.RfcGetClientId();
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] DispatchRequest after RfcGetClientId(" + getConnectionHandle() + "), received "
                        + (passport_bytes == null  ?  "no passport"  :  "passport with length "+passport_bytes.length));
            }

            rfm_name = functionName;
            // At this point ttotal still holds the absolute start time, because it becomes a
            // duration only in the finally block.
            start_time = ttotal;  // ttotal is the absolute time stamp in milliseconds
            // beginCall runs under the same condition that later selects an endCall branch in the
            // finally block.
            if (throughput != null || Middleware.isMonitorOn()) {
                this.beginCall();
            }
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] DispatchRequest before ServerWorker.dispatchRequest(" + functionName+')');
            }

            // ---- Do it!
            try {
                serverWorker.dispatchRequest(function);
                // A callback that failed inside the handler counts as a failure even when the
                // handler returned normally, because the stored exception is thrown here.
                if (callbackException != null) {
                    throw callbackException;
                }
            } catch (Exception exc) {
                // A failed callback cancels the request without any reply. The session is closed,
                // the handle removed and the field cleared so the next request starts clean.
                if (callbackException != null) {
                    // communication error in callback
                    if (Trace.isOn(2)) {
                        Trace.fireTrace(2, "[JCoRFC] DispatchRequest cancels the request due to an exception during a callback: " + (callbackException.getCause() == null ? "<null>" : callbackException.getCause().toString()));
                    }
                    serverWorker.closeSession("Connection closed due to an exception during a callback", true);
                    serverWorker.removeConnectionHandle();
                    callbackException = null;
                    throw new DispatchException();
                }
                String message = exc.getMessage();
                if (message == null || message.length() == 0) {
                    message = exc.toString();
                }

                // Inside a tRFC task or bgRFC unit, no reply is sent per call. The failure is
                // thrown as RfcException so playback rolls back the whole unit.
                if ((serverWorker.getState() & (STATE_BACKGROUND_TASK | STATE_BACKGROUND_UNIT)) != 0) {
                    if (Trace.isOn(2)) {
                        Trace.fireTrace(2, "[JCoRFC] DispatchRequest in background transaction caught an application exception: " + exc.toString());
                    }
                    Trc.criticalTrace("Exception thrown by application running in JCoServer", exc);
                    throw new RfcException(RfcRc.RFC_FAILURE, message, RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, getConnectionHandle(), false, exc);
                }

                // no transaction in progress

                if (exc instanceof AbapException) {
                    // communicate ABAP exception back to the caller
                    AbapException ae = (AbapException)exc;
                    if (Trace.isOn(16)) {
                        Trace.fireTrace(16, "[JCoRFC] DispatchRequest caught an application ABAP exception: " + (message.equals(ae.getKey()) ? message : ae.getKey()+ ": "+ae.getMessage()));
                    }
                    try {
                        rfcHandle.RfcRaiseErrorMessage(ae.getKey(), ae.getMessage(), ae.getMessageClass(), ae.getMessageType(), ae.getMessageNumber(), ae.getMessageParameters());
                    } catch (RfcException re) {
                        if (Trace.isOn(2)) {
                            Trace.fireTrace(2, "[JCoRFC] DispatchRequest: RaiseErrorMessage failed: " + re);
                        }
                    }
                } else if (exc instanceof AbapClassException) {
                    // communicate ABAP class exception back to the caller
                    AbapClassException ace = (AbapClassException)exc;
                    if (Trace.isOn(16)) {
                        Trace.fireTrace(16, "[JCoRFC] DispatchRequest caught an application ABAP class exception: " + ace.getMessage());
                    }
                    // The class exception is sent back only when the client accepts class
                    // exceptions. Otherwise the connection is aborted with "class name: message".
                    if (rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
                        try {
                            // For CX_REMOTE_APPL_ERROR, a blank DESTINATION attribute is filled
                            // with this handle's destination before the exception is sent.
                            if ("CX_REMOTE_APPL_ERROR".equals(ace.getClassName())) {
                                DefaultAbapObject exceptionInstance = (DefaultAbapObject)ace.toAbapObject();
                                String destinationValue = exceptionInstance.getString("DESTINATION");
                                if (destinationValue == null || destinationValue.length() == 0) {
                                    exceptionInstance.internalUpdateAttribute("DESTINATION", rfcHandle.destination);
                                }
                            }
                            rfcHandle.raiseAbapClassException(ace);
                        } catch (RfcException re) {
                            if (Trace.isOn(2)) {
                                Trace.fireTrace(2, "[JCoRFC] DispatchRequest: RaiseAbapClassException failed: " + re);
                            }
                        }
                    } else {
                        // send a system failure instead
                        String abortMessage = ace.getClassName()+": "+ace.getMessage();
                        if (Trace.isOn(16)) {
                            Trace.fireTrace(16, "[JCoRFC] DispatchRequest: client does not expect ABAP class exceptions, sending a system failure instead: " + abortMessage);
                        }
                        abort(serverWorker, abortMessage);
                    }
                } else if (function.getException(message) != null) {
                   // communicate exception back to the caller
                    if (Trace.isOn(16)) {
                        Trace.fireTrace(16, "[JCoRFC] DispatchRequest caught an application exception: " + exc.toString());
                    }
                    try {
                        rfcHandle.RfcRaise(message);
                    } catch (RfcException re) {
                        if (Trace.isOn(2)) {
                            Trace.fireTrace(2, "[JCoRFC] DispatchRequest: Raise failed: " + re);
                        }
                    }
                } else { // everything else
                    // Application indicates error with runtime error/exception -- abort the connection
                    if (Trace.isOn(16)) {
                        Trace.fireTrace(2, "[JCoRFC] DispatchRequest caught an application non-ABAP exception: " + exc.toString(),exc);
                    } else if (Trace.isOn(2)) {
                        Trace.fireTrace(2, "[JCoRFC] DispatchRequest caught an application non-ABAP exception: " + exc.toString());
                    }
                    Trc.criticalTrace("Exception thrown by application running in JCoServer", exc);
                    abort(serverWorker, message);
                }
                // Each path above ends here, including those whose raise failed and was only
                // traced, so listen skips its normal reply handling.
                throw new DispatchException();
            } catch (Error e) {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(1, "[JCoRFC] DispatchRequest caught an application error: " + e.toString(), e);
                } else if (Trace.isOn(1)) {
                    Trace.fireTrace(1, "[JCoRFC] DispatchRequest caught an application error: " + e.toString());
                }
                Trc.criticalTrace("Error thrown by application running in JCoServer", e);
                String message = e.getMessage();
                if (message == null || message.length() == 0) {
                    message = e.toString();
                }

                // Application indicates error with runtime error/exception -- abort the connection
                if ((serverWorker.getState() & (STATE_BACKGROUND_TASK | STATE_BACKGROUND_UNIT)) != 0) {
                    throw new RfcException(RfcRc.RFC_FAILURE, message, RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, getConnectionHandle(), false, e);
                } else {
                    abort(serverWorker, message);
                }
                throw new DispatchException();
            } finally {
                // Any requested server context reset is honoured whether the handler succeeded or
                // failed.
                if (rfcHandle != null && rfcHandle.resetServerContextRequested()) {
                    if (!serverWorker.resetSession()) {
                        setSessionState(false, null);
                    }
                    rfcHandle.sendServerResetDone = true;
                }
            }
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] DispatchRequest after ServerWorker.dispatchRequest(" + functionName+')');
            }

            temp = System.currentTimeMillis();
            trequest = temp - tstart;
            tstart = temp;

            // Outside background processing, each export and changing wrapper is rebound to the
            // object now held in its parameter list, and tables are rebound by their index, so the
            // values the handler left are the ones sent. Inside a unit the reply carries no
            // parameters.
            if ((state & (STATE_BACKGROUND_TASK | STATE_BACKGROUND_UNIT)) == 0) {
                if (exports_rfc != null) {
                    ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exports_rfc.length);
                    for (int i=0; i < exports_rfc.length; ++i) {
                        IRfcParameter param = refetchParameter(exp, exports_rfc[i]);
                        if (param != null) {
                            exports.add(param);
                        }
                    }
                    if (exports.size() > 0) {
                        exports_rfc = new IRfcParameter[exports.size()];
                        exports_rfc = exports.toArray(exports_rfc);
                    } else {
                        exports_rfc = null;
                    }
                }
                if (changings_rfc != null) {
                    ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(changings_rfc.length);
                    for (int i=0; i < changings_rfc.length; ++i) {
                        IRfcParameter param = refetchParameter(chn, changings_rfc[i]);
                        if (param != null) {
                            changings.add(param);
                        }
                    }
                    if (changings.size() > 0) {
                        changings_rfc = new IRfcParameter[changings.size()];
                        changings_rfc = changings.toArray(changings_rfc);
                    } else {
                        changings_rfc = null;
                    }
                }
                if (tables_rfc != null) {
                    for (int i=0; i < tables_rfc.length; ++i) {
                        tables_rfc[i].setTable((DefaultTable)tab.odata[tab.metaData.oindex[tables_rfc[i].getIndex()]]);
                    }
                }
                temp = System.currentTimeMillis();
                // Both preparing the wrappers and rebinding them count as marshalling time.
                tmarshall += temp - tstart;
                tstart = temp;
            } else {
                tables_rfc = null;
                changings_rfc = null;
                exports_rfc = null;
            }

            if (Trace.isOn(16)) {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] DispatchRequest before RfcSendData(").append(getConnectionHandle())
                 .append(", ");
              buf.append(functionName).append(", ");
              buf.append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
              buf.append(", ");
              buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
              buf.append(", ");
              buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
              buf.append(')');
              Trace.fireTrace(16, buf.toString());
            }

            rfcHandle.RfcSendData(exports_rfc, changings_rfc, tables_rfc);

            if (throughput != null || Middleware.isMonitorOn()) {
                sentBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
            }

          if (Trace.isOn(16)) {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[JCoRFC] DispatchRequest after RfcSendData(").append(getConnectionHandle())
               .append(", ");
            buf.append(functionName).append(", ");
            buf.append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
            buf.append(", ");
            buf.append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
            buf.append(", ");
            buf.append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length));
            buf.append(')');
            Trace.fireTrace(16, buf.toString());
          }

          tmiddleware += System.currentTimeMillis() - tstart;

        } finally {
            // Books the statistics even when the call failed. endCall runs at most once: inside
            // the throughput lock when middleware monitoring is off, otherwise after the timings
            // are copied into the fields it reads. It also runs when a failure happened before
            // beginCall was reached.
            ttotal = System.currentTimeMillis() - ttotal;

            if (throughput != null) {
                synchronized (throughput) {
                    ++throughput.num_calls;
                    throughput.time_marshall += tmarshall;
                    throughput.time_unmarshall += tunmarshall;
                    throughput.time_middleware += tmiddleware;
                    throughput.time_handle_request += trequest;
                    throughput.time_total += ttotal;
                    throughput.num_sent_bytes += sentBytes;
                    throughput.num_received_bytes += receivedBytes;

                    if (!Middleware.isMonitorOn()) {
                        this.endCall();
                    }
                }
            }

            if (Middleware.isMonitorOn()) {
                // These fields hold the values of this request for the DSR record closed by
                // endCall.
                time_handle_request = trequest;
                time_middleware = tmiddleware;
                time_total = ttotal;
                num_sent_bytes= sentBytes;
                num_received_bytes = receivedBytes;

                this.endCall();
            }
        }
    }

    /**
     * Returns the refetched structure or table value for the parameter or null if the data are not to be sent.
     */
    private IRfcParameter refetchParameter(DefaultParameterList parameterList, IRfcParameter parameter)
    {
      // Returns null when any flag bit in 0xe is set for the parameter, so it is not sent. Type
      // codes 5, 42 and 99 are rebound with setRecord, and 17 with setStructure when the wrapper
      // is a FlatStructure and setRecord otherwise. Every other type is returned unchanged.
      int index = parameter.getIndex();
      if ((parameterList.flags[index] & 0xe) != 0) {
        return null;
      }

      switch (parameterList.metaData.type[index]) {
        case 5:
        case 42:
        case 99:
          break;

        case 17:
          if (parameter instanceof FlatStructure) {
              ((FlatStructure)parameter).setStructure((DefaultStructure)parameterList.odata[parameterList.metaData.oindex[index]]);
              return parameter;
          }
          break;

        default:
          return parameter;
      }

      ((ComplexParameter)parameter).setRecord((AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]]);
      return parameter;
    }

    /**
     * Indicates if the client supports state propagation for output parameters and tables.
     */
    private boolean clientSupportsIsSupplied()
    {
        // Without a handle, no client is assumed to report which outputs it expects, so export
        // flags are left untouched.
        if (rfcHandle != null) {
            return rfcHandle.receivedIsSupplied;
        }
        return false;
    }


    // ---- Inner classes

    private static class DispatchException extends Exception {
        static final long serialVersionUID = 310720220902L;

        /**
         * Carries no information of its own; listen catches it and does nothing, because the reply
         * or abort was already handled before it was thrown.
         */
        private DispatchException() {
            super("foo");
        }
    }



}
