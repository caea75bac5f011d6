/*
 * Opens an outbound conversation to a gateway and moves bytes over it for the RFC engine. open()
 * stores a new conversation UUID and sends a head block. It then calls cox_cpic_init, which turns
 * the options for connection type 'A', 'B', 'E' or 'R' into protocol, LU, TP, gateway host and
 * gateway service, starts the conversation and fills act_cntl.target and act_cntl.sysid. After
 * that open() allocates the conversation. The deallocated flag is shared by open, abort, close and
 * wflush, so the conversation is deallocated at most once. read() polls coxread in short slices so
 * that cancellation and a lost partner are noticed. accept() returns 1, so this driver cannot take
 * inbound connections.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * This is the CPIC implementation of a {@link CpicDriver}.
 */
public final class RfcTypeDirectCpic extends CpicDriver {

    /**
     * One-byte head that open sends for 'E' and 'R' connections, and only when tracing is on.
     */
    private static byte[] traceHead = new byte[]{'T'};

    
    public RfcTypeDirectCpic(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }
    

    // (CPIC) read with the given timeout, no real 'peek'
    public synchronized int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
        // Data is taken off the connection here, so whatever listen returns is consumed and will
        // not show up again in a later read.
        return coxread(buffer, bufsize, bytes_read, timeout);
    }


    // blocking read, waiting until ANY data received, also checks for cancel
    public synchronized int read(byte[] buffer, int bufsize, int[] bytes_read) {
        // Starting the counter at 1 puts the first reachability check after 99 timed-out slices.
        // Each later check comes after 100 more slices, because the counter is reset to 0 and then
        // incremented.
        int counter = 1;
        // Each slice waits with timeout 100. Only rc -1 keeps the loop going; any other code,
        // whether data or error, goes straight back to the caller.
        int rc = coxread(buffer, bufsize, bytes_read, 100);
        while (rc == -1) {
            if (act_cntl.RfcIsCanceled()) {
                // The count is cleared so the caller does not take leftover bytes from an aborted
                // read as data.
                bytes_read[0] = 0;
                // propagate connection termination
                rc = cancel();
                // A successful cancel (rc 0) becomes 34; any other cancel result is passed through
                // unchanged.
                if (rc == 0)
                    return 34; // finished, canceled
                else
                    return rc; // connection broken...
            }
            // every 100th iteration check for broken partner
            if (counter == 100) {
                // A partner that cannot be reached ends the wait with 10 instead of polling
                // forever.
                if (!isPartnerReachable())
                    return 10;
                counter = 0;
            }
            counter++;
            rc = coxread(buffer, bufsize, bytes_read, 100);
        }
        return rc;
    }


    /**
     * Returns 0 once the conversation is allocated. Every failure before that returns 1, but
     * cox_cpic_init can also throw RfcException for a bad type or a bad port from the logon group
     * lookup.
     */
    public synchronized int open(RfcOptions options) throws RfcException {
        int rc = 0;
        
        // create conversation id (uuid)
        act_cntl.rfc_uuid = GUID.createGUID();
        act_cntl.rfc_uuid_set = true;
        if (act_cntl.trace)
            Trc.ab_rfctrc("UUID: ab_coxopen create uuid: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
        // initialize "CPIC" connection
        deallocated = true;
        server_mode = false;
        act_cntl.signon = true;

        // send the head information (external and registered programs only with trace)
        switch (options.getType()) {
            case 'E' :
            case 'R' :
                if (act_cntl.trace)
                    rc = ab_drvfill(traceHead);
                break;
            default :
                rc = ab_drvfill(get_com_head(act_cntl.trace));
                break;
        }
        // Failure codes from the head send are not passed on; any nonzero result becomes 1.
        if (rc != 0)
            return 1;
        // initialize cpic connection       
        rc = cox_cpic_init(options);
        if (rc != 0)
            return 1;
        // allocate conversation
        rc = CMALLC();
        if (rc != 0) {
            // The message adds the connection parameters and the CPIC error text, through
            // getErrorInfo, to the fixed text.
            setMessageTRC(getErrorInfo("Connect from SAP gateway to RFC server failed", options));
            return 1;
        }
        // The conversation id is refreshed only after allocation succeeds.
        act_cntl.updateConvID();
        deallocated = false;
        return 0;
    }


    /**
     * abort and close do the same thing: deallocate once and mark the driver deallocated, so
     * repeated calls do nothing.
     */
    public synchronized void abort() {
        if (!deallocated) {
            CMDEAL();
            deallocated = true;
        }
    }

    public synchronized void close() {
        if (!deallocated) {
            CMDEAL();
            deallocated = true;
        }
    }

    /**
     * Sends nothing; it only reports 1 when the conversation is deallocated or marked broken, and
     * 0 otherwise.
     */
    public synchronized int wflush() {
        if (deallocated || broken) {
            if (act_cntl.trace)
                Trc.ab_rfctrc("wflush :: Error : (deallocated or broken)");
            return 1;
        }
        return 0;
    }


    /**
     * Always fails with 1 without looking at acceptInfo.
     */
    public synchronized int accept(RfcAcceptInfo acceptInfo) {
        return 1;
    }


    // sets cpic specific parameters in act_drv
    private int cox_cpic_init(RfcOptions options) throws RfcException {
        String proto = null, lu = null, tp = null;
        String sysnr = null;
        String gwhost = null, gwserv = null;
        String target = null;
        int rc = 0;
        // A nonzero SNC mode switches each derived gateway service to its other form: the symbolic
        // name gains an 's' suffix, and the numeric prefix 48 replaces 33.
        int sncMode = options.getSncMode();
        String sncPartnerName = options.getSncPartnerName();
        // set SAPROUTER information
        String sapRouter = options.getSaprouter();
        // Set Destination parameter (gwhost etc.)
        switch (options.getType()) {
            // With sysnr "00" the TP becomes "sapdp00". When no gwhost is given, the gateway is
            // assumed to be on the application server itself.
            case 'A' : // application server
                proto = "I";
                target = options.getAshost();
                if (target == null)
                    target = "";
                sysnr = options.getSysnr();
                if (sysnr == null)
                    sysnr = "";
                tp = new StringBuilder(7).append("sapdp").append(sysnr).toString();
                lu = target;
                gwhost = options.getGwhost();
                if (gwhost == null)
                    gwhost = target;
                // A router string is prepended with one "/H/" separator between it and the host,
                // e.g. "/H/r1" plus host "gw" gives "/H/r1/H/gw". A router that already ends in
                // "/H/" gets no second separator.
                if (sapRouter != null && sapRouter.length() > 0) {
                    StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
                    gwhost_buf.append(sapRouter);
                    if (!sapRouter.endsWith("/H/"))
                        gwhost_buf.append("/H/");
                    gwhost_buf.append(gwhost);
                    gwhost = gwhost_buf.toString();
                }
                // An explicit gwserv always wins. With an empty sysnr the service is empty. For
                // sysnr "00" the derived service is "sapgw00", "sapgw00s", "3300" or "4800",
                // chosen by the symbolic-service setting and the SNC mode.
                gwserv = options.getGwserv();
                if (gwserv == null) {
                    if (sysnr.length() == 0)
                        gwserv = "";
                    else if (options.useSymbolicService()) {
                        if (sncMode == 0) {
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        } else {
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
                        }
                    } else {
                        if (sncMode == 0)
                            gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
                        else
                            gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
                    }
                }
                // The target is recorded as "host|sysnr", for example "app1|00".
                act_cntl.target = new StringBuilder(target.length() + 3).append(target).append('|').append(sysnr).toString();
                act_cntl.sysid = "<noSID>";
                break;
            // A sticky destination that already remembers an application server reuses it and
            // skips the message server. Otherwise the group is resolved and, when sticky, the
            // result is stored for the next open.
            case 'B' : // logon with logon groups
                proto = "I";
                // check whether we use sticky or load-balanced connetction
                if (options.isSticky() && options.getStickyAppserver() != null) {
                    target = options.getStickyAppserver();
                    sysnr = options.getSysnr();
                    gwserv = options.getGwserv();
                    if (act_cntl.trace)
                        Trc.ab_rfctrc(new StringBuilder(target.length() + 81).append("RfcTypeDirectCpic.open(): sticky destination uses lu=").append(
                                target).append(", sysnr=").append(sysnr).append(", gwserv=").append(gwserv).append(JCoRuntime.CRLF).toString());
                } else {
                    // The message server host gets the same router prefixing as the gateway host.
                    String mshost = options.getMshost();;
                    if (mshost == null)
                        mshost = "";
                    if (sapRouter != null && sapRouter.length() > 0) {
                        StringBuilder mshost_buf = new StringBuilder(sapRouter.length() + mshost.length() + 3);
                        mshost_buf.append(sapRouter);
                        if (!sapRouter.endsWith("/H/"))
                            mshost_buf.append("/H/");
                        mshost_buf.append(mshost);
                        mshost = mshost_buf.toString();
                    }
                    String msserv = options.getDerivedMsserv();
                    // The IP address buffer and the port array are output parameters. The address
                    // is read back below as a zero-terminated UTF-8 string.
                    byte[] ipAdr = new byte[1024];
                    int[] port = new int[1];
                    // get gw information from message server
                    if (sncMode == 0) {
                        // A nonzero rc is turned into the error text from LG.createErrorMessage,
                        // and open fails with 1.
                        rc = LG.get_MS(options.getGroup(), mshost, msserv, ipAdr, port, act_cntl);
                        if (rc != 0) {
                            setMessageTRC(getErrorInfo(LG.createErrorMessage(rc, options), options));
                            return 1;
                        }
                        int portNr = port[0];
                        // A port below 1 cannot give a valid system number, so it raises an
                        // RfcException with the message server and group in the text.
                        if (portNr < 1)
                            throw new RfcException(19, new StringBuilder(
                                    "Illegal SAP gateway port number " + portNr+ " received from message server " + mshost
                                    + '/' + msserv + " for logon group \"" + options.getGroup() + '"').toString(),
                                    101, 0L, true);
                        // The gateway port sets the system number, e.g. port 3301 gives "01", then
                        // "sapgw01" or "3301".
                        sysnr = extractSysNr(portNr);
                        if (options.useSymbolicService())
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        else
                            gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
                    } else {
                        // In SNC mode the lookup also returns the partner name, in a 256-byte
                        // buffer. The service then takes its SNC form, e.g. "sapgw01s" or "4801".
                        byte[] sncNameApp = new byte[256];
                        rc = LG.get_MS_SNC(options.getGroup(), mshost, msserv, sncNameApp, ipAdr, port, act_cntl);
                        if (rc != 0) {
                            setMessageTRC(getErrorInfo(LG.createErrorMessage(rc, options), options));
                            return 1;
                        }
                        int portNr = port[0];
                        if (portNr < 1)
                            throw new RfcException(19, new StringBuilder(
                                    "Illegal SAP gateway port number " + portNr + " received from message server " + mshost
                                    + '/' + msserv + " for logon group \"" + options.getGroup() + '"').toString(),
                                    101, 0L, true);
                        sysnr = extractSysNr(portNr);
                        if (options.useSymbolicService())
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
                        else
                            gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
                        // CodePage for SncPartnername is always UTF-8
                        sncPartnerName = new String(sncNameApp, Utf8ByteToCharConverter.UTF_8);
                        // The buffer is cut at the first zero byte so the padding after the name
                        // is dropped.
                        int endIdx = sncPartnerName.indexOf(0);
                        if (endIdx >= 0)
                            sncPartnerName = sncPartnerName.substring(0, endIdx);
                        // The partner name is written back to options, and the local copy is what
                        // is passed to the conversation start below.
                        options.setSncPartnerName(sncPartnerName);
                    }
                    // CodePage for AppserverHost is always UTF-8
                    target = new String(ipAdr, Utf8ByteToCharConverter.UTF_8);
                    // remove 0-byte from the end of the string
                    int endIdx = target.indexOf(0);
                    if (endIdx >= 0)
                        target = target.substring(0, endIdx);
                    // set destination accordingly
                    options.setAshost(target);
                    // Remembering host, sysnr and gwserv makes the next open of this sticky
                    // destination take the branch that skips the message server.
                    if (options.isSticky()) {
                        // remember the chosen application server
                        options.setStickyAppserver(target);
                        options.setSysnr(sysnr);
                        options.setGwserv(gwserv);
                    }
                }
                // TP, LU and gateway host all come from the chosen application server. The gateway
                // host is then router-prefixed like the other types.
                tp = new StringBuilder(7).append("sapdp").append(sysnr).toString();
                lu = target;
                gwhost = target;
                if (sapRouter != null && sapRouter.length() > 0) {
                    StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
                    gwhost_buf.append(sapRouter);
                    if (!sapRouter.endsWith("/H/"))
                        gwhost_buf.append("/H/");
                    gwhost_buf.append(gwhost);
                    gwhost = gwhost_buf.toString();
                }
                act_cntl.target = new StringBuilder(target.length() + 3).append(target).append('|').append(sysnr).toString();
                act_cntl.sysid = options.getR3name();
                break;
            // The LU is the registration host, the TP is the program name, and the target keeps
            // the bare gateway host from before router prefixing.
            case 'E' : // external program
                proto = "E";
                lu = options.getReg_host();
                if (lu == null)
                    lu = "";
                tp = options.getReg_name();
                if (tp == null)
                    tp = "";
                gwhost = options.getGwhost();
                if (gwhost == null)
                    gwhost = "";
                target = gwhost;
                if (sapRouter != null && sapRouter.length() > 0) {
                    StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
                    gwhost_buf.append(sapRouter);
                    if (!sapRouter.endsWith("/H/"))
                        gwhost_buf.append("/H/");
                    gwhost_buf.append(gwhost);
                    gwhost = gwhost_buf.toString();
                }
                // Unlike type 'A', only a null sysnr, not an empty one, leads to an empty service.
                // For sysnr "00" the service again becomes "sapgw00", "sapgw00s", "3300" or
                // "4800".
                gwserv = options.getGwserv();
                if (gwserv == null) {
                    sysnr = options.getSysnr();
                    if (sysnr == null)
                        gwserv = "";
                    else if (options.useSymbolicService()) {
                        if (sncMode == 0) {
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        } else {
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
                        }
                    } else {
                        if (sncMode == 0)
                            gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
                        else
                            gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
                    }
                }
                // The target here is "gwhost|gwserv", e.g. "gw1|sapgw00", instead of host and
                // system number.
                act_cntl.target = new StringBuilder(target.length() + gwserv.length() + 1).append(target).append('|').append(gwserv).toString();
                act_cntl.sysid = "<extern>";
                break;
            case 'R' : // registered program
                proto = "R";
                // The empty LU means the partner LU name is never set for registered programs,
                // because of the length check after the conversation starts.
                lu = "";
                tp = options.getReg_name();
                if (tp == null)
                    tp = "";
                gwhost = options.getGwhost();
                if (gwhost == null)
                    gwhost = "";
                target = gwhost;
                if (sapRouter != null && sapRouter.length() > 0) {
                    StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
                    gwhost_buf.append(sapRouter);
                    if (!sapRouter.endsWith("/H/"))
                        gwhost_buf.append("/H/");
                    gwhost_buf.append(gwhost);
                    gwhost = gwhost_buf.toString();
                }
                gwserv = options.getGwserv();
                if (gwserv == null) {
                    sysnr = options.getSysnr();
                    if (sysnr == null)
                        gwserv = "";
                    else if (options.useSymbolicService()) {
                        if (sncMode == 0)
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        else
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
                    } else {
                        if (sncMode == 0)
                            gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
                        else
                            gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
                    }
                }
                act_cntl.target = new StringBuilder(target.length() + gwserv.length() + 1).append(target).append('|').append(gwserv).toString();
                act_cntl.sysid = "<extern>";
                break;
            default :
                // Any type other than 'A', 'B', 'E' or 'R' is rejected before a connection is
                // attempted.
                throw new RfcException(19, "Connection type '" + options.getType() + "' is invalid",
                        101, 0L, true);
        }
        act_cntl.useDeltaManagement = options.isDeltaManagementOn();
        act_cntl.usebASXML = options.isBasXMLAllowed();
        JCoRuntime rt = JCoRuntimeFactory.getRuntime();
        boolean isTaskMonitorOn = rt.isTaskMonitorOn();
        // When task monitoring is on, the conversation start is bracketed by startTask and
        // endTask. The task text is "JCo executing connect [sysid|target|conversation id]".
        if (isTaskMonitorOn)
            rt.startTask(new StringBuilder((act_cntl.target != null ? act_cntl.target.length() : 0) + 42).append("JCo executing connect [").append(
                    act_cntl.sysid).append('|').append(act_cntl.target).append('|').append(act_cntl.getCPICConversationID()).append(']').toString());
        rc = SAP_CMINIT3(options.getDestination(), lu, tp, gwhost, gwserv, proto, options.getCpicTrace(), sncMode, options.getSnc_qop(),
                options.getSnc_myname(), sncPartnerName, options.getSnc_lib());
        if (isTaskMonitorOn)
            rt.endTask();
        // On failure the message holds the connection parameters and the CPIC error text; the
        // numeric rc is traced only.
        if (rc != 0) {
            if (act_cntl.trace)
                Trc.ab_rfctrc("cox_cpic_init :: Error : " + Integer.toString(rc));
            setMessage(getErrorInfo("Connect to SAP gateway failed", options));
            return 1;
        }
        // The LU name is set only when it is non-empty: always for 'A' and 'B', for 'E' only when
        // a registration host is given, and never for 'R'.
        if (lu.length() > 0) {
            rc = CMSPLN(lu);
            if (rc != 0) {
                if (act_cntl.trace)
                    Trc.ab_rfctrc("cox_cpic_init :: Error : " + Integer.toString(rc));
                setMessage("Cannot set R/3 or external hostname");
                return 1;
            }
        }
        return 0;
    }


    /**
     * Keeps the last two decimal digits of the port, zero-padded, e.g. 3300 gives "00", 3307 gives
     * "07" and 3342 gives "42". The caller has already rejected ports below 1.
     */
    private static String extractSysNr(int portNr) throws RfcException {
        portNr = portNr % 100;
        if (portNr < 10) {
            if (portNr == 0)
                return "00";
            return new StringBuilder(2).append('0').append((char) ('0' + portNr)).toString();
        }
        return new StringBuilder(2).append((char) ('0' + (portNr / 10))).append((char) ('0' + portNr % 10)).toString();
    }


    /**
     * Builds three lines: the given message, the connection parameters from
     * options.toString(true), and the CPIC error text. When the CPIC text is null or empty, a
     * fixed fallback sentence replaces it.
     */
    private String getErrorInfo(String message, RfcOptions options) {
        String cpicMessage = SAP_CMPERR();
        StringBuilder sb = new StringBuilder(512);
        sb.append(message).append(JCoRuntime.CRLF);
        sb.append("\tconnection parameters: ").append(options.toString(true)).append(JCoRuntime.CRLF);
        sb.append((cpicMessage == null || cpicMessage.length() == 0) ? "No specific error info available" : cpicMessage);
        return sb.toString();
    }
}
