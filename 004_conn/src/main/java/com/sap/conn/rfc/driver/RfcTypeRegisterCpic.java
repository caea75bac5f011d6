/*
 * Registers a server program at an SAP gateway under a program ID and carries RFC traffic over
 * CPIC conversations that the gateway hands to that registration. accept registers through
 * SAP_CMREGTP3, records the returned NI handle in a static table shared by all instances, then
 * waits for a first conversation via cosaccepttp. listen fetches the conversation ID once per
 * conversation, reads data, and strips a 75-byte login header or a one-byte trace flag from the
 * first packet after an accept. wflush either ends the conversation and at once accepts the next
 * one on the same registration, or keeps it and listens on it. close deallocates, unregisters and
 * drops the table entry, while static helpers map gateway handles back to control blocks and query
 * registration counts.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.IntHashTable;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

public final class RfcTypeRegisterCpic extends CpicDriver
{
    /**
     * Set by registerConnection from the accept info; reused for error texts and by
     * getGatewayRegInfo to query the gateway.
     */
    private RfcRegisterInfo register_info;
    /**
     * True while the gateway registration is held; close calls SAP_CMUNREGTP3 only then, and
     * receiveConversationID removes the handle from the table when this becomes false.
     */
    private boolean registered; //=false
    /**
     * Set once wflush has switched to listening and cleared by every write, so SAP_CMLISTEN3 runs
     * at most once per reply.
     */
    private boolean flushed=false;
    /**
     * Registration handle filled in by SAP_CMREGTP3 and used as the key into niHandles.
     */
    private int niHandle=0;

    /**
     * Shared by all instances so the static getNextListener can find the control block behind a
     * handle the gateway reports; every access locks the table itself.
     */
    private static final IntHashTable<RfcIoOpenCntl> niHandles =
        new IntHashTable<RfcIoOpenCntl>(89, 5);

    /**
     * False after cosaccepttp and close; listen then obtains the conversation ID before its first
     * read.
     */
    private boolean readConvid=false;


    public RfcTypeRegisterCpic(RfcIoOpenCntl cntl)
    {
        super(cntl);
    }

    /**
     * Copies the next request payload to the start of buffer and puts its length in bytesRead[0];
     * returns 0 on success, -1 on timeout, 17 on a ping and other codes for errors.
     */
    synchronized public int listen(byte[] buffer,int bufsize,int[] bytesRead,int timeout)
    {
        // Reset first so every early error return reports zero bytes.
        bytesRead[0]=0;
        if(act_cntl.close_pending)
        {
            String text="listen(RfcTypeRegisterCpic) :: Error : (close_pending)";
            if(act_cntl.trace)
                Trc.ab_rfctrc(text + JCoRuntime.CRLF);

            Trc.criticalTrace(act_cntl, text);
            return 1;
        }

        if(broken)
        {
            if(act_cntl.trace)
                Trc.ab_rfctrc("listen :: Error : 10" + JCoRuntime.CRLF);

            return 10;
        }

        int rc=0;
        // Only the first listen of a conversation waits for its ID; codes such as 17 or 23 from
        // that wait go straight to the caller.
        if(!readConvid)
        {
            rc=receiveConversationID(timeout);
            if(rc!=0)
                return rc;
        }

        // cmData returns data-received, status-received and the length in that order.
        rc=cpic_coxread(0, buffer, cmData);
        if(rc==-1 || rc==CM_SAP_TIMEOUT_RETRY)
            return -1;
        if(rc==CM_SAP_PING_RECEIVED)
            return 17;

        cm_data_received=cmData[0];
        cm_status_received=cmData[1];
        int receivedLength=cmData[2];
        // The raw value is kept for deallocated_normal_ext because the stored field is incremented
        // below.
        int originalDataReceived=cm_data_received;
        all_received=cm_status_received==1;
        cm_data_received++;
        cm_status_received++;

        // Any nonzero code marks the conversation deallocated; only 18 may still carry data and
        // goes to deallocated_normal_ext, whose 2 becomes 33 and other failures 10.
        if(rc!=0)
        {
            deallocated=true;
            if(rc!=18)
            {
                get_cpic_error("CMRCV", rc);
                return 5;
            }

            int ret=deallocated_normal_ext(originalDataReceived, buffer, receivedLength);
            if(ret!=0)
            {
                ret=ret==2 ? 33 : 10;
                if(act_cntl.trace)
                    Trc.ab_rfctrc("listen :: Error : " + ret + JCoRuntime.CRLF);

                return ret;
            }
        }

        // Never counts more bytes than the buffer holds.
        int inputSize=Math.min(buffer.length, receivedLength);
        int inputOffset=0;
        // Only the first packet after cosaccepttp is inspected; accepted is cleared so later
        // packets pass through unchanged.
        if(accepted)
        {
            accepted=false;
            // The prefix is compared over at most the shorter of the marker and the data, so a
            // short packet still gets compared.
            if(RfcUtilities.byteArraySequenceEquals(buffer, 0, ebcdic_conncpic, 0,
                                                    Math.min(ebcdic_conncpic.length, inputSize)))
            {
                // the data starts with a 75 byte login header
                if(inputSize<75)
                {
                    broken=true;
                    setMessageTRC("CPIC-CALL: 'CMRCV'" + JCoRuntime.CRLF + "no login data received" + JCoRuntime.CRLF);
                    if(act_cntl.trace)
                        Trc.ab_rfctrc("listen :: Error : 8" + JCoRuntime.CRLF);

                    return 8;
                }

                // Five bytes at offset 45 of the header are matched against ebcdic_trace to switch
                // tracing on.
                if(RfcUtilities.byteArraySequenceEquals(buffer, 45, ebcdic_trace, 0, 5))
                    act_cntl.trace=true;

                // Example: 200 bytes received with a header leave 125 payload bytes starting at
                // offset 75.
                inputSize-=75;
                inputOffset+=75;
            }
            // a leading 'T' (ASCII or EBCDIC) switches the trace on
            else if(buffer[inputOffset]!=84 && buffer[inputOffset]!=-29)
            {
                // Tracing is turned off only when the partner had turned it on, so a locally
                // enabled trace stays on.
                if(act_cntl.trace && act_cntl.traceSetByPartner)
                {
                    Trc.generalInfo(act_cntl, "trace is turned off for the server connection via destination "
                                              + act_cntl.destination);
                    act_cntl.trace=false;
                }
            }
            else
            {
                if(!act_cntl.trace)
                {
                    String text="trace is turned on for the server connection via destination " + act_cntl.destination;
                    Trc.generalInfo(act_cntl, text);
                    Trc.ab_rfctrc(text + JCoRuntime.CRLF);
                }
                act_cntl.traceSetByPartner=true;
                act_cntl.trace=true;
                // The flag byte is not payload; 100 bytes received leave 99 starting at offset 1.
                inputSize--;
                inputOffset++;
            }
        }

        bytesRead[0]=inputSize;
        // A packet with no payload left, such as a bare 75-byte header, breaks the connection with
        // code 8.
        if(inputSize<=0)
        {
            broken=true;
            setMessage("CPIC-CALL: 'CMRCV'" + JCoRuntime.CRLF + getMessage() + JCoRuntime.CRLF);
            if(act_cntl.trace)
                Trc.ab_rfctrc("listen :: Error : 8" + JCoRuntime.CRLF);

            return 8;
        }

        // Shifts the payload to index 0 so callers read from the start of buffer.
        if(inputOffset>0)
            System.arraycopy(buffer, inputOffset, buffer, 0, inputSize);

        return 0;
    }

    /**
     * Registers, publishes the handle and blocks for the first conversation; returns 0 or an error
     * code.
     */
    synchronized public int accept(RfcAcceptInfo acceptInfo)
    {
        int rc=registerConnection(acceptInfo);
        if(rc!=0)
            return rc;

        // Stored before waiting so getNextListener can resolve this handle while cosaccepttp
        // blocks.
        synchronized(niHandles)
        {
            niHandles.put(niHandle, act_cntl);
        }

        rc=cosaccepttp();
        if(rc!=0)
        {
            // close also unregisters and removes the table entry added above.
            close();
            if(act_cntl.trace)
                Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc + JCoRuntime.CRLF);

            setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
            return 5;
        }
        return 0;
    }

    /**
     * Casts the accept info to RfcRegisterInfo, builds the gateway host string and registers the
     * program; returns 0 or 5.
     */
    private int registerConnection(RfcAcceptInfo acceptInfo)
    {
        register_info=(RfcRegisterInfo)acceptInfo;
        // No conversation exists yet, so the first close or wflush must not deallocate one.
        accepted=false;
        deallocated=true;
        registered=true;
        act_cntl.snc=register_info.usesSNC();
        String gwhost = register_info.getGatewayHost();
        if (gwhost == null)
            gwhost = "";

        String sapRouter = register_info.getSAPRouter();
        // With a router, its route is prefixed: router "/H/rt" and host "gw" give "/H/rt/H/gw",
        // while a router already ending in "/H/" is joined directly.
        if (sapRouter != null && sapRouter.length() > 0)
        {
            StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
            gwhost_buf.append(sapRouter);

            if (!sapRouter.endsWith("/H/"))
                gwhost_buf.append("/H/");
            gwhost_buf.append(gwhost);
            gwhost = gwhost_buf.toString();
        }

        // One-element array lets the native call pass the new handle back.
        int[] regHndl = {niHandle};
        int rc=SAP_CMREGTP3(register_info.getProgramID(), gwhost, register_info.getGatewayService(), regHndl,
                            register_info.getSNCMyName(),register_info.getSNCLibrary(),
                            register_info.getSNCQuality(),register_info.usesSNC() );
        niHandle=regHndl[0];

        if(rc!=0)
        {
            // Cleared so close does not try to unregister a failed registration.
            registered=false;
            if(act_cntl.trace)
                Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc + JCoRuntime.CRLF);

            setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
            return 5;
        }
        return 0;
    }

    /**
     * Returns 1 for any options; connections of this type are only set up through accept.
     */
    public int open(RfcOptions options)
    {
        return 1;
    }

    synchronized public int read(byte[] buffer,int bufsize,int[] bytesRead)
    {
        // Refuses to read with code 1 once a close is pending.
        if ( act_cntl.close_pending )
        {
            if (act_cntl.trace)
                Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) :: " + "read" + " : (close_pending)" + JCoRuntime.CRLF);

            return 1;
        }

        return coxread(buffer,bufsize,bytesRead,0);
    }

    synchronized public int write(final byte[] buffer,int buffersize,final boolean last)
    {
        // A new reply is being written, so the next wflush must listen again.
        flushed=false;
        return super.write(buffer,buffersize,last);
    }

    synchronized public int wflush()
    {
        // Nothing to flush without an open conversation or outside server mode.
        if(deallocated || !server_mode)
            return 0;

        int rc=0;
        // The conversation ends when the connection is neither stateful nor exclusively registered
        // and has no unanswered call, or when a close is pending; partner identity is reset and
        // the next conversation is accepted.
        if((!act_cntl.isStateful() && !act_cntl.reg_exclusiv && act_cntl.unresp_call==0) || act_cntl.close_pending)
        {
            rc=CMDEAL();
            if(rc!=0)
            {
                if(act_cntl.trace)
                    Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) in CMDEAL :: Error : " + rc + JCoRuntime.CRLF);

                return rc;
            }
            deallocated=true;
            accepted=false;
            act_cntl.identified=false;
            rc=cosaccepttp();
            if(rc!=0)
            {
                if(act_cntl.trace)
                    Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) in cosaccepttp :: Error : " + rc + JCoRuntime.CRLF);

                return rc;
            }
        }
        else if(!act_cntl.inCallback && !flushed)
        {
            // Otherwise the conversation stays open and is listened on once; callbacks skip this,
            // and flushed prevents a repeat until the next write.
            rc=SAP_CMLISTEN3();
            if(rc!=0)
            {

                if(act_cntl.trace)
                    Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) in SAP_CMLISTEN3 :: Error : " + rc + JCoRuntime.CRLF);

                return rc;
            }
            flushed=true;
        }
        return 0;
    }
    
    /**
     * Retries SAP_CMACCPTP3 while it reports a timeout retry, up to 100 attempts, then maps its
     * code to an RFC return code.
     */
    private int receiveConversationID(int waitTime)
    {
        int loops=0;
        int rc;

        do
        {
            rc=SAP_CMACCPTP3(niHandle, waitTime);

            if(act_cntl.trace)
                Trc.ab_rfctrc(new StringBuilder(200).append("receiveConversationID: SAP_CMACCPTP3(waitTime=").append(waitTime).
                          append(", conv_id=").append(Trc.convIDToString(conv_id)).append(", niHandle=").append(niHandle).
                          append(") returns: ").append(Integer.toString(rc)).append(JCoRuntime.CRLF).toString());

        }while( (rc == CM_SAP_TIMEOUT_RETRY) && (++loops < 100) );

        // Mapping: ping gives 17, normal deallocation 23, code 28 (pong timeout) 23, security
        // failure 35, product-specific error 5, anything else 3; registered records whether the
        // registration survives.
        if(rc != 0)
        {
            deallocated=true;

            switch(rc)
            {
            case CM_SAP_PING_RECEIVED:
                {
                    registered=true;
                    rc=17;
                    break;
                }
            case CM_DEALLOCATED_NORMAL:
                {
                    registered=false;
                    rc=23;
                    break;
                }
            case 28:
                {
                    registered=true;
                	create_cpic_error("SAP_CMACCPTP3", "No pong packet received for NI handle [" + niHandle + "]" +
                			               " within " + currentPongTimeoutInSec + " seconds",rc);
                    rc = 23;
                    break;
                }
            case CM_SECURITY_NOT_VALID:
                {
                    registered=true;
                    get_cpic_error("SAP_CMACCPTP3", rc);
                    rc=35;
                    break;
                }
            case CM_PRODUCT_SPECIFIC_ERROR:
                {
                    registered=false;
                    get_cpic_error("SAP_CMACCPTP3", rc);
                    rc=5;
                    break;
                }
            default:
                {
                    registered=true;

                    get_cpic_error("SAP_CMACCPTP3", rc);

                    // The table lookup shows which control block, if any, is bound to the failing
                    // handle.
                    RfcIoOpenCntl cntl;
                    synchronized(niHandles)
                    {
                        cntl=niHandles.get(niHandle);
                    }
                    Trc.criticalTrace(act_cntl.hrfc, "ERROR: receiveConversationID: SAP_CMACCPTP3(waitTime=" + waitTime + ", niHandle=" + niHandle + ") " +
                                                     "returns: " + rc + " after " + loops + " attempts: " +
                                                     "RFC handle is [" + (cntl == null ? "null" : cntl.hrfc) + ']');
                    rc=3;
                    break;
                }
            }

            // Entries are removed only when the registration is lost, so a kept registration stays
            // resolvable by getNextListener.
            if(!registered)
            {
                synchronized(niHandles)
                {
                    niHandles.remove(niHandle);
                }
            }
        }
        else
        {
            // The conversation is open; later listen calls skip this step until cosaccepttp or
            // close reset readConvid.
            deallocated=false;
            readConvid=true;
            act_cntl.updateConvID();
        }
        return rc;
    }


    /**
     * Clears partner identity left from the previous conversation, then waits with waitTime -2
     * until a conversation is accepted, retrying on timeout retry without a limit.
     */
    private int cosaccepttp()
    {
        act_cntl.systnr=null;
        act_cntl.sysid=null;
        act_cntl.target=null;
        act_cntl.kernel_rel=null;
        act_cntl.partner_rel=null;
        act_cntl.partner_type='\0';
        act_cntl.userid=null;
        act_cntl.lang=null;
        act_cntl.mandt=null;
        act_cntl.logon_category='\0';
        act_cntl.th_client_id = null;
        act_cntl.rfc_uuid_set = false;
        act_cntl.rfc_uuid = null;
        deallocated=true;
        readConvid=false;

        int rc;
        do
        {
        	rc = SAP_CMACCPTP3(niHandle, -2);
            if(act_cntl.trace)
                Trc.ab_rfctrc("cosaccepttp: SAP_CMACCPTP3(" + "waitTime=" + -2 +
                              ", conv_id=" + Trc.convIDToString(conv_id) + ", niHandle=" + niHandle + ") returns: " + rc +  JCoRuntime.CRLF);
        } while (rc == CM_SAP_TIMEOUT_RETRY);

        // Any failure drops the registration flag; normal deallocation returns 23, other errors 5.
        if(rc!=0)
        {
            registered=false;

            get_cpic_error("SAP_CMACCPTP3", rc);
            if (rc == CM_DEALLOCATED_NORMAL)
                return 23;
            else
                return 5;
        }

        // Marks server mode and a fresh accept so listen inspects the first packet.
        server_mode=true;

        accepted=true;
        return 0;
    }

    /**
     * Builds the message text, the connection parameters and the last gateway error text or a
     * fallback, on three lines.
     */
    private String get_rg_info(String text, RfcRegisterInfo register_info)
    {
        String errmsg = SAP_CMPERR();

        StringBuilder sb = new StringBuilder(128);
        sb.append(text).append(JCoRuntime.CRLF);
        sb.append("\tconnection parameters: ").append(register_info.toString()).append(JCoRuntime.CRLF);
        sb.append(errmsg != null ? errmsg : "No specific error info available");
        return sb.toString();
    }

    /**
     * @param waitTime the number of milliseconds to wait for a request
     * @return an operation status code
     */
    public static int waitForRequest(long waitTime)
    {
        // Waits across registrations for a request: 0 maps to 4, timeout retry to 7 and anything
        // else to 1.
        int rc = SAP_CMLISTEN((int) waitTime);

        switch(rc)
        {
        case 0:
            return 4;
        case CM_SAP_TIMEOUT_RETRY:
            return 7;
        default:
            return 1;
        }
    }

    /**
     * Deallocates the conversation, then unregisters, then drops the table entry; errors are only
     * traced so later steps still run, and repeated calls skip the steps whose flags are already
     * reset.
     */
    synchronized public void close()
    {
        if(!deallocated)
        {
            int rc=CMDEAL();
            if(rc!=0)
            {
                Trc.criticalTrace(act_cntl, "CMDEAL returned " + rc);
            }
            deallocated=true;
        }
        readConvid=false;

        if(registered)
        {
            int rc=SAP_CMUNREGTP3(niHandle);
            if(rc!=0)
            {
                Trc.criticalTrace(act_cntl, "SAP_CMUNREGTP3 [" + niHandle + "] returned " + rc);
            }
            registered=false;
        }

        synchronized(niHandles)
        {
            niHandles.remove(niHandle);
        }
    }

    synchronized public void abort()
    {
        close();
    }

    /**
     * Asks the gateway layer which registration has a request and returns its control block; a
     * handle of -1, an unknown handle or a nonzero code all give null, the latter two with a
     * critical trace.
     */
    public static RfcIoOpenCntl getNextListener()
    {
        int[] regHndl = new int[1];
        int rc = SAP_CMGETNEXTHDL(regHndl);
        if (rc == 0)
        {
            RfcIoOpenCntl cntl = null;
            if (regHndl[0] != -1)
            {
                synchronized(niHandles)
                {
                    cntl=niHandles.get(regHndl[0]);
                }

                if (cntl == null)
                {
                    Trc.criticalTrace(null, "NI handle [" + regHndl[0] + "] cannot be resolved to an RFC handle");

                    if (RfcIoOpenCntl.isGeneralTraceOn())
                        Trc.ab_rfctrc(new StringBuilder(60).append("getNextListener() failed to resolve NI handle [").
                                                            append(regHndl[0]).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
                }
                else
                {
                    if (RfcIoOpenCntl.isGeneralTraceOn())
                        Trc.ab_rfctrc(new StringBuilder(70).append("getNextListener() resolved NI handle [").
                                                            append(regHndl[0]).append("] to RFC handle [").
                                                            append(cntl.hrfc).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
                }
            }

            return cntl;
        }

        Trc.criticalTrace(null, new StringBuilder(40).append("SAP_CMGETNEXTHDL [").
                                                      append(regHndl[0]).append("] returned ").
                                                      append(rc).toString());
        return null;
    }

    /**
     * Validates the parameters and returns the first of the four counts the gateway reports for
     * the program ID.
     */
    public static int getNumServerConnections(RfcRegisterInfo regInfo) throws RfcException
    {
        regInfo.checkParameters();

        int[] cnt = execute_SAP_CMNOREGTP(regInfo);

        return cnt[0];
    }

    /**
     * Queries the gateway with this connection's registration data; returns null when the channel
     * is not of this driver type.
     */
    public static GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException
    {
        GatewayRegInfo gwInfo;

        try
        {
        	RfcTypeRegisterCpic reg_connection = (RfcTypeRegisterCpic)cntl.getChannel();

        	int[] cnt = execute_SAP_CMNOREGTP(reg_connection.register_info);

        	gwInfo = new GatewayRegInfo(cnt[0], cnt[1], cnt[2], cnt[3]);
        }
        catch(ClassCastException cce)
        {
        	gwInfo = null;
        }

        return gwInfo;
    }


    /**
     * Builds the gateway host string as registerConnection does and asks for the registration
     * counts; throws RfcException on a nonzero code.
     */
    private static int[] execute_SAP_CMNOREGTP(RfcRegisterInfo regInfo) throws RfcException
    {
        String gwhost = regInfo.getGatewayHost();
        if (gwhost == null)
            gwhost = "";

        String sapRouter = regInfo.getSAPRouter();
        if (sapRouter != null && sapRouter.length() > 0)
        {
            StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
            gwhost_buf.append(sapRouter);

            if (!sapRouter.endsWith("/H/"))
                gwhost_buf.append("/H/");
            gwhost_buf.append(gwhost);
            gwhost = gwhost_buf.toString();
        }

        // Four slots filled by the native call and passed in order to GatewayRegInfo.
        int[] cnt = new int[4];

        int rc = SAP_CMNOREGTP(regInfo.getProgramID(), gwhost, regInfo.getGatewayService(), cnt);

        if (rc != 0)
        {
	        String message = null;
	        int group = 0;

	        // Code 1 comes from the JNI layer itself (group 108); other codes carry gateway error
	        // text (group 102).
	        if (rc == 1)
	        {
	            message = "Error in JNI operation; see the default error log";
	            group = 108;
	        }
	        else
	        {
	            message = SAP_CMPERR();
	            group = 102;
	        }

	        throw new RfcException(1, message, group, 0L, false, null);
        }

        return cnt;
    }

}
