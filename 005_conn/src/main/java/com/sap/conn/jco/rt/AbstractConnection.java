package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Codepage;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Common part of a client and a server connection: the RFC handle, the attributes of the partner,
 * the call statistics and the state byte. Bit 2 of the state marks a connected handle and bit 4 a
 * call in progress; the subclasses add their own bits.
 */
public abstract class AbstractConnection implements ConnectionAttributes.AttributesProvider, Cloneable
{
    /* return codes of the RFC layer, as the subclasses compare them */
    protected static final int RFC_OK              = RfcRc.RFC_OK;
    protected static final int RFC_EXCEPTION       = RfcRc.RFC_EXCEPTION;
    protected static final int RFC_SYS_EXCEPTION   = RfcRc.RFC_SYS_EXCEPTION;
    protected static final int RFC_CLOSED          = RfcRc.RFC_CLOSED;
    protected static final int RFC_RETRY           = RfcRc.RFC_RETRY;
    protected static final int RFC_CANCELED        = RfcRc.RFC_CANCELED;
    protected static final int RFC_CLASS_EXCEPTION = RfcRc.RFC_CLASS_EXCEPTION;
    protected static final int RFC_REG_DENIED      = RfcRc.RFC_REG_DENIED;

    /**
     * Parameter flag bits that keep a parameter out of a call.
     */
    private static final int IGNORE_PARAMETER = 0x0e;

    private static final String NO_CONVERSATION_ID = "00000000";

    RfcIoOpenCntl        rfcHandle;
    ConnectionAttributes attributes;
    Properties           properties;
    RfcOptions           logonParams;
    byte                 state;
    String               sessionId;
    DefaultThroughput    throughput;

    /**
     * Converter for the codepages of the partner; built by getAttributesAbstractConnection.
     * changeAttributes asks for reading the attributes again after the next call.
     */
    Converter            converter;
    boolean              changeAttributes = false;

    /* statistics and monitoring data of the current or last call */
    int                  callCounter;
    long                 start_time;
    long                 last_active_timestamp;
    long                 time_total;
    long                 time_middleware;
    long                 time_handle_request;
    long                 num_sent_bytes;
    long                 num_received_bytes;
    byte[]               passport_bytes;
    String               rfm_name;
    long                 threadId;
    String               threadName;
    String               threadAction;
    Jarm.Monitor         jarm_monitor;
    Dsr.Monitor          dsr_monitor;

    protected AbstractConnection()
    {
        attributes = new ConnectionAttributes(this);
        last_active_timestamp = System.currentTimeMillis();
    }

    // ---- abstract part ------------------------------------------------------

    public abstract JCoAttributes getAttributes() throws JCoException;

    protected abstract void disconnect() throws JCoException;

    // ---- state --------------------------------------------------------------

    public byte getState()
    {
        return state;
    }

    void setState(byte newState)
    {
        state = newState;
    }

    /**
     * A connection is valid as long as it holds an RFC handle.
     */
    public boolean isValid()
    {
        return rfcHandle != null;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    void setThroughput(DefaultThroughput throughput)
    {
        this.throughput = throughput;
        if (rfcHandle != null)
            rfcHandle.monitorEnabled = throughput != null;
    }

    public long getConnectionHandle()
    {
        RfcIoOpenCntl handle = rfcHandle;
        return handle == null ? 0 : handle.hrfc;
    }

    // ---- ConnectionAttributes.AttributesProvider ----------------------------

    /**
     * The attributes ask the handle for partner host, address, system number and conversation ID,
     * so they report the current values; server connections keep the values of their attributes.
     */
    public boolean canUseCachedValues()
    {
        return false;
    }

    public String getConversationID()
    {
        RfcIoOpenCntl handle = rfcHandle;
        return handle == null ? NO_CONVERSATION_ID : handle.getCPICConversationID();
    }

    public String getPartnerHost()
    {
        RfcIoOpenCntl handle = rfcHandle;
        if (handle != null && handle.target != null)
            return handle.target;
        return attributes.partner_host != null ? attributes.partner_host : STR_UNKNOWN;
    }

    public InetAddress getPartnerInetAdress()
    {
        RfcIoOpenCntl handle = rfcHandle;
        if (handle != null && handle.inetAddress != null)
            return handle.inetAddress;
        return attributes.partner_inetAddress;
    }

    public String getInstanceNumber()
    {
        RfcIoOpenCntl handle = rfcHandle;
        if (handle != null && handle.systnr != null)
            return handle.systnr;
        return attributes.systnr != null ? attributes.systnr : STR_UNKNOWN;
    }

    // ---- handle operations --------------------------------------------------

    /**
     * Asks the RFC layer whether the handle still works. A closed handle (RFC_CLOSED) is closed
     * and released here; other failures only give false.
     */
    public boolean isAlive()
    {
        RfcIoOpenCntl handle = rfcHandle;
        if (handle != null)
        {
            try
            {
                handle.RfcIsValidHandle();
                return true;
            }
            catch (RfcException re)
            {
                if (re.getRc() == RFC_CLOSED)
                {
                    handle.RfcClose();
                    releaseHandle();
                }
                return false;
            }
        }
        return false;
    }

    public boolean isPartnerReachable()
    {
        RfcIoOpenCntl handle = rfcHandle;
        return handle != null && handle.isPartnerReachable();
    }

    /**
     * Aborts the connection with the given message; the handle is released even when the abort
     * fails.
     */
    public void abort(String message) throws JCoException
    {
        if (rfcHandle != null)
        {
            try
            {
                if (Trace.isOn(64))
                    Trace.fireTrace(64, "[JCoRFC] Abort before RfcAbort(" + getConnectionHandle() + ", " + message + ')');
                rfcHandle.RfcAbort(message);
                if (Trace.isOn(64))
                    Trace.fireTrace(64, "[JCoRFC] Abort after RfcAbort(" + getConnectionHandle() + ", " + message + ')');
            }
            catch (RfcException re)
            {
                throw generateJCoException(re);
            }
            finally
            {
                releaseHandle();
            }
        }
    }

    /**
     * Closes the handle and books the time in the throughput, if one is set.
     */
    protected void disconnectAbstractConnection()
    {
        long tstart;
        long tmiddleware = 0;
        long ttotal = System.currentTimeMillis();
        if (rfcHandle != null)
        {
            try
            {
                if (Trace.isOn(64))
                    Trace.fireTrace(64, "[JCoRFC] Disconnect before RfcClose(" + getConnectionHandle() + ')');
                tstart = System.currentTimeMillis();
                rfcHandle.RfcClose();
                tmiddleware = System.currentTimeMillis() - tstart;
                if (Trace.isOn(64))
                    Trace.fireTrace(64, "[JCoRFC] Disconnect after RfcClose(" + getConnectionHandle() + ')');
            }
            finally
            {
                releaseHandle();
            }
        }
        ttotal = System.currentTimeMillis() - ttotal;
        DefaultThroughput tp = throughput;
        if (tp != null)
        {
            synchronized (tp)
            {
                tp.time_middleware += tmiddleware;
                tp.time_total += ttotal;
            }
        }
    }

    /**
     * Gives the handle back to the RFC layer. rfcHandle is null afterwards, also when the release
     * fails; a second call, also one from another thread, does nothing.
     */
    final synchronized void releaseHandle()
    {
        if (rfcHandle != null)
        {
            if (Trace.isOn(64))
            {
                Thread currentThread = Thread.currentThread();
                Trace.fireTrace(64, new StringBuilder(120).append("[JCoRFC] Release RFC handle [")
                        .append(rfcHandle.hrfc).append('/').append(rfcHandle.getCPICConversationID())
                        .append("] in thread ").append(currentThread.getId()).append(": ")
                        .append(currentThread.getName()).append(" (").append(threadId).append(": ")
                        .append(threadName).append(')').toString());
            }
            try
            {
                RfcIoControl.release(rfcHandle);
            }
            finally
            {
                rfcHandle = null;
            }
        }
    }

    /**
     * Adds the time the partner reported for a call made while reading the attributes, when the
     * throughput is monitored; the handle's counter starts again at 0.
     */
    long increaseServerTimeForNewCall(long timeAtServer)
    {
        if (throughput != null && rfcHandle != null)
        {
            timeAtServer += rfcHandle.time_at_server;
            rfcHandle.time_at_server = 0;
        }
        return timeAtServer;
    }

    // ---- attributes ---------------------------------------------------------

    /**
     * Copies the data of the handle into the attributes, asks the partner for missing release
     * information and creates or updates the converter. Throws JCO_ERROR_NULL_HANDLE without a
     * handle.
     */
    protected void getAttributesAbstractConnection() throws JCoException
    {
        if (rfcHandle == null)
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");

        RfcIoOpenCntl handleAttributes = rfcHandle;
        attributes.sso_ticket = handleAttributes.mysapsso2;
        // a playback handle takes the destination of its communication handle
        if (handleAttributes.htRFC != null)
            attributes.dest = handleAttributes.htRFC.destination;
        else
            attributes.dest = handleAttributes.destination;
        attributes.own_host = AbSysInfo.host;
        attributes.partner_host = handleAttributes.target == null ? "UNKNOWN" : handleAttributes.target;
        attributes.partner_inetAddress = handleAttributes.inetAddress;
        attributes.systnr = handleAttributes.systnr;
        if (handleAttributes.sysid != null || handleAttributes.rfc_role == 'S')
            attributes.sysid = handleAttributes.sysid;
        attributes.client = handleAttributes.mandt;
        attributes.user = handleAttributes.userid != null ? handleAttributes.userid : "";
        attributes.language = handleAttributes.lang != null && handleAttributes.lang.length() > 0 ? handleAttributes.lang : " ";
        attributes.iso_language = Language.getISOLanguage(attributes.language);
        if (attributes.iso_language == null)
            attributes.iso_language = attributes.language.length() == 1 ? attributes.language + ' ' : attributes.language;
        attributes.own_rel = handleAttributes.own_rel;

        boolean updateAttributes = false;
        if (handleAttributes.partner_rel == null)
        {
            if (!changeAttributes && handleAttributes.rfc_role != 'C' || handleAttributes.partner_type != '3')
            {
                updateAttributes = true;
            }
            else
            {
                // query the missing release information from the partner
                RfcIoOpenCntl communicationHandle = handleAttributes.htRFC != null ? handleAttributes.htRFC : handleAttributes;
                try
                {
                    DefaultStructure rfcsi = new RfcSystemInfo().clientExecute(communicationHandle);
                    communicationHandle.kernel_rel = rfcsi.getString("RFCKERNRL");
                    communicationHandle.partner_rel = rfcsi.getString("RFCSAPRL");
                    communicationHandle.partner_type = rfcsi.getString("RFCDATABS").length() == 0 ? 'E' : '3';
                    handleAttributes.kernel_rel = communicationHandle.kernel_rel;
                    handleAttributes.partner_rel = communicationHandle.partner_rel;
                    handleAttributes.partner_type = communicationHandle.partner_type;
                }
                catch (RfcException re)
                {
                    Trc.criticalTrace("RfcException while querying missing attributes on [" + handleAttributes.hrfc + "]", re);
                }
            }
        }
        attributes.partner_rel = handleAttributes.partner_rel;
        attributes.kernel_rel = handleAttributes.kernel_rel;
        changeAttributes = false;

        if (handleAttributes.partner_type == '\0')
        {
            attributes.partner_type = 'E';
            if (handleAttributes.charset == null && handleAttributes.rfc_role == 'C' && this instanceof ClientConnection)
            {
                // take over the attributes known by the pool of the client connection
                ClientFactory pool = ((ClientConnection) this).pool;
                ConnectionAttributes poolAttributes = pool != null ? pool.getAttributes() : null;
                if (poolAttributes != null)
                {
                    handleAttributes.charset = poolAttributes.partner_codepage;
                    if (handleAttributes.getCommunicationCodepage() == null)
                        handleAttributes.setCommunicationCodepage(poolAttributes.partner_codepage);
                    attributes.dest = poolAttributes.dest;
                    attributes.partner_host = poolAttributes.partner_host;
                    attributes.partner_inetAddress = poolAttributes.partner_inetAddress;
                    attributes.systnr = poolAttributes.systnr;
                    attributes.sysid = "EXTERN";
                    attributes.own_codepage = poolAttributes.own_codepage;
                    attributes.own_charset = poolAttributes.own_charset;
                    attributes.own_encoding = poolAttributes.own_encoding;
                    attributes.own_bytes_per_char = poolAttributes.own_bytes_per_char;
                    attributes.partner_codepage = poolAttributes.partner_codepage;
                    attributes.partner_charset = poolAttributes.partner_charset;
                    attributes.partner_encoding = poolAttributes.partner_encoding;
                    attributes.partner_bytes_per_char = poolAttributes.partner_bytes_per_char;
                    attributes.partner_rel = poolAttributes.partner_rel;
                    attributes.partner_rel_number = poolAttributes.partner_rel_number;
                    attributes.partner_type = poolAttributes.partner_type;
                    attributes.trace = poolAttributes.trace;
                    attributes.rfc_role = poolAttributes.rfc_role;
                    attributes.own_type = poolAttributes.own_type;
                }
                else
                {
                    attributes.sysid = "EXTERN";
                }
            }
            updateAttributes = true;
        }
        else
        {
            attributes.partner_type = handleAttributes.partner_type;
        }

        attributes.own_codepage = handleAttributes.pcs == 2 ? handleAttributes.getCodepage() : handleAttributes.getCommunicationCodepage();
        attributes.partner_codepage = handleAttributes.getCommunicationCodepage();
        attributes.trace = handleAttributes.trace ? 'X' : ' ';
        attributes.rfc_role = handleAttributes.rfc_role;
        attributes.own_type = handleAttributes.own_type;
        if (handleAttributes.changeComm_cp || handleAttributes.unicodeHeader != null || updateAttributes)
            changeAttributes = true;

        Codepage.CPMap receiveCodepage = getCodepage(attributes.partner_codepage, handleAttributes.pcs, attributes.iso_language);
        Codepage.CPMap sendCodepage = Codepage.getCPMap(attributes.own_codepage);
        if (sendCodepage == null)
            sendCodepage = receiveCodepage;
        attributes.own_charset = sendCodepage.encoding;
        attributes.own_encoding = sendCodepage.mimeCharset;
        attributes.own_bytes_per_char = (byte) (sendCodepage.is2byte ? 2 : 1);
        attributes.partner_charset = receiveCodepage.encoding;
        attributes.partner_encoding = receiveCodepage.mimeCharset;
        attributes.partner_bytes_per_char = (byte) (receiveCodepage.is2byte ? 2 : 1);
        if (attributes.partner_codepage == null)
            attributes.partner_codepage = receiveCodepage.codepage;

        if (converter != null)
            converter.update(receiveCodepage.codepage, sendCodepage.codepage, 1 == handleAttributes.intformat);
        else
            converter = new Converter(receiveCodepage.codepage, sendCodepage.codepage, 1 == handleAttributes.intformat);

        if (Trace.isOn(16))
        {
            String strAttributes = attributes.toString();
            Trace.fireTrace(16, new StringBuilder(33 + strAttributes.length())
                    .append("[JCoRFC] Connection attributes:").append(JCoRuntime.CRLF).append(strAttributes).toString());
        }
    }

    /**
     * Codepage by partner codepage, then by logon language (pcs 1 only), then the local one, then
     * "4102".
     */
    private static Codepage.CPMap getCodepage(String partnerCodepage, int partnerPcs, String isoLanguage)
    {
        Codepage.CPMap cpmap = Codepage.getCPMap(partnerCodepage);
        if (cpmap == null && partnerPcs == 1)
        {
            if (Trace.isOn(2))
                Trace.fireTrace(2, "[JCoRFC] getCodepage trying logon language " + isoLanguage);
            cpmap = Codepage.getCPMap(isoLanguage);
        }
        if (cpmap == null)
        {
            if (Trace.isOn(2))
                Trace.fireTrace(2, "[JCoRFC] getCodepage using default codepage " + AbSysInfo.charset);
            cpmap = Codepage.getCPMap(AbSysInfo.charset);
            if (cpmap == null)
                cpmap = Codepage.getCPMap("4102");
        }
        return cpmap;
    }

    // ---- parameters ---------------------------------------------------------

    /**
     * Wraps a parameter of a list for the RFC layer, or gives null when one of the IGNORE_PARAMETER
     * bits is set. Structures become NestedStructure or FlatStructure; structures with object
     * fields, tables in parameter lists and the types 5 and 42 go as XML.
     */
    protected IRfcParameter getParameter(DefaultParameterList parameterList, int index)
    {
        if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0)
            return null;

        int type = parameterList.metaData.type[index];
        switch (type)
        {
            case 5:
            case 42:
            case 99:
                break;
            case 17:
            {
                DefaultStructure struct = (DefaultStructure) parameterList.odata[parameterList.metaData.oindex[index]];
                if (struct.getRecordMetaData().isNestedType1Structure())
                    return new NestedStructure(struct, parameterList.metaData.name[index], converter, index, parameterList.flags);
                if (struct.odata.length == 0)
                    return new FlatStructure(struct, parameterList.metaData.name[index], converter, index, parameterList.flags);
                break;
            }
            default:
                return new Parameter(parameterList, index, converter);
        }
        AbstractRecord record = (AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]];
        if (type == 99)
            return new ComplexTableParameter(record, parameterList.metaData.name[index], index, parameterList.flags);
        return new ComplexStructureParameter(record, parameterList.metaData.name[index], index, parameterList.flags);
    }

    /**
     * Payload of a call for the statistics: the parameter sizes and rows times row length of the
     * tables.
     */
    protected long countBytes(IRfcParameter[] paramList, IRfcParameter[] changings, IRfcTable[] tables)
    {
        long numBytes = 0;
        if (paramList != null)
            for (int i = 0; i < paramList.length; i++)
                numBytes += paramList[i].getNumBytes();
        if (changings != null)
            for (int i = 0; i < changings.length; i++)
                numBytes += changings[i].getNumBytes();
        if (tables != null)
            for (int i = 0; i < tables.length; i++)
                numBytes += (long) tables[i].getNumRows() * tables[i].getRowLength();
        return numBytes;
    }

    // ---- errors -------------------------------------------------------------

    /**
     * RFC_SYS_EXCEPTION keeps the ABAP message data; a timeout (rc 23) keeps it as well and becomes
     * error group 135. Every other rc keeps the message text only.
     */
    protected JCoException generateJCoException(RfcException rex)
    {
        JCoException jex;
        switch (rex.getRc())
        {
            case RFC_SYS_EXCEPTION:
                jex = new JCoException(rex.getErrorGroup(), rex.getMessage(), rex.getMessageClass(), rex.getMessageType(),
                        rex.getMessageNumber(), rex.getMessageParameters(), rex, rex.remoteSystemInfo());
                break;
            case RfcRc.RFC_TIMEOUT:
                jex = new JCoException(135, rex.getMessage(), rex.getMessageClass(), rex.getMessageType(),
                        rex.getMessageNumber(), rex.getMessageParameters(), rex, rex.remoteSystemInfo());
                break;
            default:
                jex = new JCoException(rex.getErrorGroup(), rex.getMessage(), null, (char) 0, null, null, rex, rex.remoteSystemInfo());
        }
        if (Trace.isOn(8))
            Trace.fireTrace(8, jex);
        return jex;
    }

    // ---- copies and stored state --------------------------------------------

    /**
     * Shallow copy; the subclasses decide which parts the copy shares.
     */
    @Override
    protected AbstractConnection clone()
    {
        try
        {
            return (AbstractConnection) super.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new InternalError(cnse.toString());
        }
    }

    /**
     * Gives a copy that carries the handle and the connection data on; this instance keeps no
     * handle afterwards. The handle itself stays open.
     */
    AbstractConnection hideConnection()
    {
        AbstractConnection hidden = clone();
        rfcHandle = null;
        converter = null;
        sessionId = null;
        return hidden;
    }

    ClientConnectionState store(ClientConnectionState aState) throws JCoException
    {
        aState.properties = properties;
        aState.attributes = attributes;
        aState.sessionId = sessionId;
        return aState;
    }

    void restore(ClientConnectionState aState) throws JCoException
    {
        if (aState.properties != null)
            properties = aState.properties;
        if (aState.attributes != null)
        {
            attributes = aState.attributes;
            attributes.attributesProvider = this;
        }
        sessionId = aState.sessionId;
    }

    // ---- monitoring ---------------------------------------------------------

    /**
     * Bit 1 of the monitored state tells a call in progress, bit 2 a session bound to the
     * connection.
     */
    MonitoredConnectionData getMonitoredData()
    {
        MonitoredConnectionData md = new MonitoredConnectionData();
        ConnectionAttributes attrs = attributes;
        if (attrs != null && !attrs.isInitial())
        {
            md.abapClient = attrs.client;
            md.abapHost = attrs.partner_host;
            md.abapNr = attrs.systnr;
            md.abapSID = attrs.sysid;
            md.abapUser = attrs.user;
            md.abapLanguage = attrs.language;
        }
        md.convId = getConversationID();
        md.dsrPassport = passport_bytes;
        md.function = rfm_name;
        md.sessionId = sessionId;
        md.state = ((state & 4) != 0 ? 1 : 0) | (sessionId != null ? 2 : 0);
        md.lastTimestamp = last_active_timestamp;
        md.threadId = threadId;
        md.threadName = threadName;
        md.rfcHandle = getConnectionHandle();
        return md;
    }

    // ---- router strings -----------------------------------------------------

    /**
     * The router part of a host with a router string, up to the last "/H/", or null when there is
     * none.
     */
    protected static String extractRouterString(String host)
    {
        if (host == null)
            return null;
        int where = host.lastIndexOf("/H/");
        return where > 0 ? host.substring(0, where) : null;
    }

    /**
     * The host name starting at hostNameOffset, without a trailing "/S/" service part.
     */
    protected static String getPlainHost(String host, int hostNameOffset)
    {
        if (host == null)
            return null;
        int where = host.indexOf("/S/", hostNameOffset);
        return where > 0 ? host.substring(hostNameOffset, where) : host.substring(hostNameOffset);
    }
}
