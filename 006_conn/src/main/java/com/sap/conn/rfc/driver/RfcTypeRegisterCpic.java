/*
 * Runs the server side of a registered-program connection: it registers a program ID at a gateway,
 * accepts conversations from it, reads each incoming request and, after each reply, either ends
 * the conversation and waits for the next one or keeps listening. accept registers, records the
 * handle in a static table and blocks until a conversation arrives. listen then reads the request,
 * first fetching the conversation ID if needed and stripping any header from the first packet.
 * write and wflush finish each reply, and close ends any open conversation, unregisters and drops
 * the table entry. The static methods resolve handles through the same table to find the
 * connection that has work pending.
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
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

public final class RfcTypeRegisterCpic extends CpicDriver {

  public RfcTypeRegisterCpic(RfcIoOpenCntl iocntl) {
    super(iocntl);
  }

  /**
   * Connections of this driver only come into being through accept, so opening one as a client is
   * refused.
   */
  public RfcIoRc open(RfcOptions options) {
    throw new UnsupportedOperationException("open only available for client");
  }

  /**
   * Set after a successful SAP_CMLISTEN3 in wflush and cleared by every write, so each reply leads
   * to at most one listen call.
   */
  private boolean flushed = false;
  /**
   * True once receiveConversationID has succeeded; cosaccepttp and close clear it so the next
   * listen fetches a new conversation ID first.
   */
  private boolean readConvid = false;
  
  /**
   * Once a close is pending, the read is refused with RFCIO_ERROR_TOOLONG; otherwise the call is
   * passed to coxread.
   */
  public synchronized RfcIoRc read(byte[] buffer, int bufsize, int[] bytes_read) {

    if (act_cntl.close_pending) {
      if (act_cntl.trace)
        Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic) "
            + ":: read : (close_pending)" + JCoRuntime.CRLF);
      return RfcIoRc.RFCIO_ERROR_TOOLONG;
    }
    
    return coxread(buffer, bufsize, bytes_read, 0);
  }
  
  public synchronized RfcIoRc write(byte[] buffer, int buffersize, boolean last) {
    flushed = false;
    return super.write(buffer, buffersize, last);
  }

  /**
   * Runs after a reply is written and only matters in server mode with an open conversation. A
   * stateless, non-exclusive connection with no unanswered call, or one with a pending close, ends
   * the conversation and blocks until the next one. Any other connection stays open and listens
   * once.
   */
  public synchronized RfcIoRc wflush() {
    if (!deallocated && server_mode) {
      if ((!act_cntl.isStateful() &&
          !act_cntl.reg_exclusiv && act_cntl.unresp_call == 0)
          || act_cntl.close_pending) {
        int cpic_rc = CMDEAL();
        if (cpic_rc != 0) {
          // Nonzero return codes are mapped through RfcIoRc.CODES; unknown codes become
          // RFCIO_ERROR_DRV.
          RfcIoRc retVal = RfcIoRc.CODES.getOrDefault(cpic_rc, RfcIoRc.RFCIO_ERROR_DRV);
          if (act_cntl.trace)
            Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic)"
                + " in CMDEAL :: Error : " + retVal + JCoRuntime.CRLF);
          return retVal;
        }
        // The flags are reset before the new accept, so if cosaccepttp fails the driver is left in
        // the deallocated state.
        deallocated = true;
        accepted = false;
        act_cntl.identified = false;
        RfcIoRc retVal = cosaccepttp();
        if (retVal != RfcIoRc.RFCIO_O_K) {
          if (act_cntl.trace)
            Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic)"
                + " in cosaccepttp :: Error : " + retVal + JCoRuntime.CRLF);
          return retVal;
        }
      } else   if (!act_cntl.inCallback && !flushed) {
        int cpic_rc = SAP_CMLISTEN3();
        if (cpic_rc != 0) {
          RfcIoRc retVal = RfcIoRc.CODES.getOrDefault(cpic_rc, RfcIoRc.RFCIO_ERROR_DRV);
          if (act_cntl.trace)
            Trc.ab_rfctrc("wflush(RfcTypeRegisterCpic)"
                + " in SAP_CMLISTEN3 :: Error : " + retVal + JCoRuntime.CRLF);
          return retVal;
        }
        flushed = true;
      }
    }
    return RfcIoRc.RFCIO_O_K;
  }
  
  /**
   * Receives one request into buffer and puts the payload length in bytes_read[0], which stays 0
   * on every error path.
   */
  public synchronized RfcIoRc listen(byte buffer[], int bufsize, int[] bytes_read, int timeout) {
    int len;
    bytes_read[0] = 0;

    if (act_cntl.close_pending) {
      String text = "listen(RfcTypeRegisterCpic) :: Error : (close_pending)";
      if (act_cntl.trace)
        Trc.ab_rfctrc(text + JCoRuntime.CRLF);
      Trc.criticalTrace(act_cntl, text);
      return RfcIoRc.RFCIO_ERROR_TOOLONG;
    }
    if (broken) {
      if (act_cntl.trace)
        Trc.ab_rfctrc("listen :: Error : "
            + RfcIoRc.RFCIO_ERROR_DEALLOCATED + JCoRuntime.CRLF);
      return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
    }
    
    if (!readConvid) {
      final RfcIoRc rc = receiveConversationID(timeout);
      if (rc != RfcIoRc.RFCIO_O_K) {
        return rc;
      }
    }
    
    // cmData receives the raw data-received value, the status-received value and the length, at
    // indices 0, 1 and 2.
    int crv = cpic_coxread(0, buffer, cmData);
    // 10001 and -1 are reported as timeouts and 10003 as no data. Codes 0, 18 and any others fall
    // through to the checks below.
    switch (crv) {
    case 10001:
    case -1:
        return RfcIoRc.RFCIO_ON_TIMEOUT;

    case 10003:
        return RfcIoRc.RFCIO_NO_DATA;

    case 0:
    case 18:
    default:
      break;
    }

    cm_data_received = cmData[0];
    cm_status_received = cmData[1];
    len = cmData[2];
    // The raw data-received value is kept in cdr before the stored fields are shifted by one,
    // because deallocated_normal_ext needs the unshifted value.
    int cdr = cm_data_received;
    all_received = cm_status_received == 1 ? true : false;
    cm_data_received += 1;
    cm_status_received += 1;

    // A nonzero code means the conversation has ended. Only code 18 goes on to
    // deallocated_normal_ext. There, 2 maps to RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR, other nonzero
    // results map to RFCIO_ERROR_DEALLOCATED, and 0 lets the received data be delivered.
    if (crv != 0) {
      deallocated = true;
      if (crv != 18) {
        get_cpic_error("CMRCV", crv);
        return RfcIoRc.RFCIO_ERROR_SYSERROR;
      } else {
        int ret = deallocated_normal_ext(cdr, buffer, len);
        if (ret != 0) {
          RfcIoRc retVal = (ret == 2) ? RfcIoRc.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR
                                      : RfcIoRc.RFCIO_ERROR_DEALLOCATED;
          if (act_cntl.trace)
            Trc.ab_rfctrc("listen :: Error : " + retVal + JCoRuntime.CRLF);
          return retVal;
        }
      }
    }

    // The length reported by the read is capped at the buffer size.
    int input_size = Math.min(buffer.length, len);

    int input_ptr = 0;
    // Only the first packet after an accept is inspected, because accepted is cleared at once. A
    // packet starting with the ebcdic_conncpic prefix must be at least 75 bytes long. Its 5 bytes
    // at offset 45 can switch tracing on, and the 75-byte header is skipped. For example, a
    // 100-byte packet leaves input_size 25 at input_ptr 75.
    if (accepted) {
      accepted = false;
      if (RfcUtilities.byteArraySequenceEquals(buffer, 0, ebcdic_conncpic, 0, Math.min(ebcdic_conncpic.length, input_size))) {
        
        if (input_size < 75) {
          broken = true;
          setMessageTRC("CPIC-CALL: 'CMRCV'" + JCoRuntime.CRLF
              + "no login data received"
              + JCoRuntime.CRLF);
          if (act_cntl.trace)
            Trc.ab_rfctrc("listen :: Error : "
                + RfcIoRc.RFCIO_ERROR_NO_DATA + JCoRuntime.CRLF);
          return (RfcIoRc.RFCIO_ERROR_NO_DATA);
        }
        if ( RfcUtilities.byteArraySequenceEquals(buffer, 45, ebcdic_trace, 0, 5) )
          act_cntl.trace = true;
        input_size -= 75;
        input_ptr += 75;
      }
      else 
      {
        // Without the prefix, a first byte with one of these two values turns tracing on, marks it
        // as set by the partner and is itself skipped. Without that byte, tracing the partner had
        // turned on is turned off again.
        if (buffer[input_ptr] == 0x54 || buffer[input_ptr] == (byte) 0xE3){
          if (!act_cntl.trace){
            String text = 
                new StringBuilder("trace is turned on for the server connection via destination ")
                .append(act_cntl.destination)
                .toString();
            
            Trc.generalInfo(act_cntl, text);
            Trc.ab_rfctrc(text + JCoRuntime.CRLF);
          }
          act_cntl.traceSetByPartner = true;
          act_cntl.trace = true; 
          input_size -= 1;
          input_ptr += 1;
        }
        else  
        {
          if (act_cntl.trace && act_cntl.traceSetByPartner){
            Trc.generalInfo(act_cntl, "trace is turned off for the server connection via destination " + act_cntl.destination);
            act_cntl.trace = false; 
          }
        }
      }
    }

    bytes_read[0] = input_size;
    // If nothing is left after the header, the connection is marked broken, so later listen calls
    // return RFCIO_ERROR_DEALLOCATED at once.
    if (input_size <= 0) {
      broken = true;
      setMessage("CPIC-CALL: 'CMRCV'" + JCoRuntime.CRLF + getMessage() + JCoRuntime.CRLF);
      if (act_cntl.trace)
        Trc.ab_rfctrc("listen :: Error : "
            + RfcIoRc.RFCIO_ERROR_NO_DATA + JCoRuntime.CRLF);
      return (RfcIoRc.RFCIO_ERROR_NO_DATA);
    }

    // The payload is moved to the start of the buffer so callers read from index 0;
    // System.arraycopy handles the overlapping ranges.
    if (input_ptr > 0)
      System.arraycopy(buffer, input_ptr, buffer, 0, input_size);

    return (RfcIoRc.RFCIO_O_K);
  }
  
  /**
   * Kept for the error texts in accept and for getGatewayRegInfo.
   */
  private RfcRegisterInfo register_info;

  /**
   * Registration comes first, then the handle is recorded so getNextListener can map it back to
   * this connection. If the blocking accept then fails, close() unregisters and removes that entry
   * again.
   */
  public synchronized RfcIoRc accept(RfcAcceptInfo accept_info) {

    final RfcIoRc rc = registerConnection(accept_info);
    if (rc != RfcIoRc.RFCIO_O_K) {
      return rc;
    }
    
    // remember niHandle -> act_cntl mapping
    synchronized(niHandles) {
      niHandles.put(niHandle, act_cntl);
    }

    RfcIoRc retVal = cosaccepttp();
    if (retVal != RfcIoRc.RFCIO_O_K) {
      close();
      if (act_cntl.trace)
        Trc.ab_rfctrc("accept(RfcTypeRegisterCpic)"
            + " :: Error : " + retVal + JCoRuntime.CRLF);
      setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
      return RfcIoRc.RFCIO_ERROR_SYSERROR;
    }

    return RfcIoRc.RFCIO_O_K;
  }
  
  /**
   * deallocated stays true until a conversation is actually accepted. registered is set first and
   * reset if the registration call fails.
   */
  private RfcIoRc registerConnection(final RfcAcceptInfo accept_info) {
    register_info = (RfcRegisterInfo) accept_info;
    accepted = false;
    deallocated = true;
    registered = true;

    act_cntl.snc = register_info.usesSNC();

    // A null host becomes empty. A router string gets "/H/" appended unless it already ends with
    // it. For example, router "/H/r1" and host "gw" give "/H/r1/H/gw".
    String gwhost = register_info.getGatewayHost();
    if (gwhost == null)
      gwhost = "";
    String sapRouter = register_info.getSAPRouter();
    if (sapRouter != null && sapRouter.length() > 0) {
      StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
      gwhost_buf.append(sapRouter);
      if (!sapRouter.endsWith("/H/"))
        gwhost_buf.append("/H/");
      gwhost_buf.append(gwhost);
      gwhost = gwhost_buf.toString();
    }
    // Single-element in/out array: the current niHandle goes in and the value the call leaves in
    // it is stored back.
    int[] regHandle = {niHandle};
    int retVal = SAP_CMREGTP3(
        register_info.getProgramID(),
        gwhost,
        register_info.getGatewayService(),
        regHandle,
        register_info.getSNCMyName(),
        register_info.getSNCLibrary(),
        register_info.getSNCQuality(),
        register_info.usesSNC());
    niHandle = regHandle[0];

    if (retVal != 0) {
      registered = false;
      if (act_cntl.trace)
        Trc.ab_rfctrc("accept(RfcTypeRegisterCpic)"
            + " :: Error : " + retVal + JCoRuntime.CRLF);
      setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
      return RfcIoRc.RFCIO_ERROR_SYSERROR;
    }
    
    return RfcIoRc.RFCIO_O_K;
  }

  /**
   * Shared by all instances and static methods. Instance methods lock only their own object, so
   * every access locks the table itself.
   */
  private static final IntHashTable<RfcIoOpenCntl> niHandles = new IntHashTable<RfcIoOpenCntl>(89, 5);

  private int niHandle = 0;
  private boolean registered;

  /**
   * Retries timeouts (10001) up to 100 calls in all. Each failure code decides whether the
   * registration still stands: 18 and 20 drop it and remove the table entry, while 6, 10003, 28
   * and any other code keep it.
   */
  private RfcIoRc receiveConversationID(final int waitTime) {
    RfcIoRc rcVal = RfcIoRc.RFCIO_O_K;
    int loops = 0;
    int rc;
    do {
      rc = SAP_CMACCPTP3(niHandle, waitTime);
      if (act_cntl.trace) {
        Trc.ab_rfctrc(new StringBuilder(200)
            .append("receiveConversationID: SAP_CMACCPTP3(waitTime=")
            .append(waitTime).append(", conv_id=").append(Trc.convIDToString(conv_id))
            .append(", niHandle=").append(niHandle).append(") returns: ")
            .append(String.valueOf(rc)).append(JCoRuntime.CRLF).toString());
      }
    } while (rc == 10001 && ++loops < 100);
    if (rc != 0) {
      deallocated = true;
      switch (rc) {
      case 18:
        registered = false;
        rcVal = RfcIoRc.RFCIO_ERROR_CANCELLED;
        break;
      case 20:
        registered = false;
        get_cpic_error("SAP_CMACCPTP3", rc);
        rcVal = RfcIoRc.RFCIO_ERROR_SYSERROR;
        break;
      case 6: // registration denied by the gateway
          registered = true;
          get_cpic_error("SAP_CMACCPTP3", rc);
          rcVal = RfcIoRc.RFCIO_ERROR_REGISTRATION_DENIED;
          break;
      case 10003: // RC: no conversation is currently pending
        registered = true;
        rcVal = RfcIoRc.RFCIO_NO_DATA;
        break;
      case 28:
        registered = true;
        // no pong packet arrived in time; raised like a cancellation
        create_cpic_error("SAP_CMACCPTP3", 
            new StringBuilder(65)
            .append("No pong packet received for NI handle [").append(niHandle)
            .append("] within ").append(currentPongTimeoutInSec).append(" seconds")
            .toString(), rc);
        rcVal = RfcIoRc.RFCIO_ERROR_CANCELLED;
        break;
      default:
        registered = true;
        get_cpic_error("SAP_CMACCPTP3", rc);
        // For unexpected codes, the trace names the connection currently mapped to this handle,
        // which may be null.
        RfcIoOpenCntl cntl;
        synchronized (niHandles) {
          cntl = niHandles.get(niHandle);
        }
        Trc.criticalTrace(act_cntl.hrfc, "ERROR: receiveConversationID: SAP_CMACCPTP3(waitTime="
            + waitTime + ", niHandle=" + niHandle + ") returns: "
            + rc + " after " + loops + " attempts: RFC handle is ["
            + (cntl == null ? "null" : cntl.hrfc) + ']');
        rcVal = RfcIoRc.RFCIO_ERROR_INTERNAL;
        break;
      }
      if (!registered) {
        synchronized(niHandles) {
          niHandles.remove(niHandle);
        }
      }
    }
    else // rc == 0: conversation successfully accepted:
    {
      // Success opens the conversation and marks the ID as read, so later listen calls skip this
      // step until the next accept.
      deallocated = false;
      readConvid = true;
      act_cntl.updateConvID();
    }
    return rcVal;
  }

  /**
   * Clears the partner identity and logon data left from the previous conversation, then blocks. A
   * wait time of -2 is used and timeouts are retried without limit. Any other failure marks the
   * program as unregistered; 18 maps to cancelled and everything else to a system error.
   */
  private RfcIoRc cosaccepttp() {

    act_cntl.systnr = null;
    act_cntl.sysid = null;
    act_cntl.target = null;
    act_cntl.kernel_rel = null;
    act_cntl.partner_rel = null;
    act_cntl.partner_type = 0;
    act_cntl.userid = null;
    act_cntl.lang = null;
    act_cntl.mandt = null;
    act_cntl.logon_category = 0;
    act_cntl.th_client_id = null;
    act_cntl.rfc_uuid_set = false;
    act_cntl.rfc_uuid = null;

    deallocated = true;
    readConvid = false;
    
    int rc; 
    do {
      rc = SAP_CMACCPTP3(niHandle, -2);
      if (act_cntl.trace)
        Trc.ab_rfctrc("cosaccepttp: SAP_CMACCPTP3(waitTime=-2, conv_id="
            + Trc.convIDToString(conv_id) + ", niHandle="
            + niHandle + ") returns: " + rc + JCoRuntime.CRLF);
    }
    while (rc == 10001); // 10001: timeout

    if (rc != 0) {
      registered = false;
      get_cpic_error("SAP_CMACCPTP3", rc);
      if (rc == 18)
        return RfcIoRc.RFCIO_ERROR_CANCELLED;
      else
        return RfcIoRc.RFCIO_ERROR_SYSERROR;
    }

    // accepted makes the next listen inspect the first packet for a header or trace marker.
    server_mode = true;
    accepted = true;

    return RfcIoRc.RFCIO_O_K;
  }

  /**
   * Ends an open conversation, unregisters if still registered and always removes the table entry.
   * Failures of the calls are only traced, and the flags are reset anyway.
   */
  public synchronized void close() {
    if (!deallocated) {
      int rc = CMDEAL();
      if (rc != 0)
        Trc.criticalTrace(act_cntl, new StringBuilder(22)
            .append("CMDEAL returned ").append(rc).toString());
      deallocated = true;
    }
    readConvid = false;

    if (registered) {
      int rc = SAP_CMUNREGTP3(niHandle);
      if (rc != 0) {
        Trc.criticalTrace(act_cntl, new StringBuilder(40)
          .append("SAP_CMUNREGTP3 [").append(niHandle).append("] returned ").append(rc).toString());
      }
      registered = false;
    }

    synchronized(niHandles) {
      niHandles.remove(niHandle);
    }
  }

  public synchronized void abort() {
    close();
  }

  /**
   * Builds the error text from the given message, the connection parameters and the last error
   * text, or a fixed fallback when there is none.
   */
  private String get_rg_info(String text, RfcRegisterInfo register_info) {
    String errmsg = SAP_CMPERR();
    StringBuilder sb = new StringBuilder(128);
    sb.append(text).append(JCoRuntime.CRLF);
    sb.append("\tconnection parameters: ").append(register_info.toString()).append(JCoRuntime.CRLF);
    sb.append(errmsg != null ? errmsg : "No specific error info available");
    return sb.toString();
  }

  /**
   * Asks for the next handle with pending work and looks it up in the table. A handle of -1 is not
   * looked up, and an unknown handle or a nonzero return code is traced; in each of these cases
   * the result is null.
   */
  public static RfcIoOpenCntl getNextListener() {

    int[] regHandle = new int[1];
    int rc = SAP_CMGETNEXTHDL(regHandle);
    if (rc == 0) {
      RfcIoOpenCntl cntl = null;
      if (regHandle[0] != -1) {
        synchronized(niHandles) {
          cntl = niHandles.get(regHandle[0]);
        }
        if (cntl == null) {
          Trc.criticalTrace(null, new StringBuilder(54)
              .append("NI handle [").append(regHandle[0])
              .append("] cannot be resolved to an RFC handle")
              .toString());
          if (RfcIoOpenCntl.isGeneralTraceOn())
            Trc.ab_rfctrc(new StringBuilder(60).append("getNextListener()")
                .append(" failed to resolve NI handle [")
                .append(regHandle[0]).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF)
                .toString());
        }
        else if (RfcIoOpenCntl.isGeneralTraceOn()) {
          Trc.ab_rfctrc(new StringBuilder(70).append("getNextListener() resolved NI handle [")
              .append(regHandle[0]).append("] to RFC handle [")
              .append(cntl.hrfc).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF)
              .toString());
        }
      }
      return cntl;
    }
    else
    {
      Trc.criticalTrace(null, new StringBuilder(40)
        .append("SAP_CMGETNEXTHDL [").append(regHandle[0])
        .append("] returned ").append(rc).toString());
      return null;
    }
  }

  /**
   * Waits for any registered connection to receive work: 0 becomes RFC_CALL, a timeout becomes
   * RFC_RETRY and any other code becomes RFC_FAILURE.
   */
  public static RfcRc waitForRequest(long timeout) {
    int rc = SAP_CMLISTEN((int) timeout);
    switch (rc) {
    case 0:
      return RfcRc.RFC_CALL;
    case 10001: // timeout
      return RfcRc.RFC_RETRY;
    default:
      return RfcRc.RFC_FAILURE;
    }
  }

    /**
     * Checks the parameters first, then returns the first of the four counts reported by the
     * gateway.
     */
    public static int getNumServerConnections(RfcRegisterInfo registerInfo) throws RfcException {
      registerInfo.checkParameters();
      final int[] numberRegTPs = execute_SAP_CMNOREGTP(registerInfo);
      return numberRegTPs[0];
    }

  /**
   * A channel that is not of this driver type makes the cast fail, which is caught and yields
   * null; otherwise the four counts form a GatewayRegInfo.
   */
  public static GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException {
    GatewayRegInfo gwInfo = null;
    try {
      final RfcTypeRegisterCpic rfcRegistered = (RfcTypeRegisterCpic)cntl.getChannel();
      final int[] numberRegTPs = execute_SAP_CMNOREGTP(rfcRegistered.register_info);
      gwInfo = new GatewayRegInfo(numberRegTPs[0], numberRegTPs[1], numberRegTPs[2], numberRegTPs[3]);
    } catch (ClassCastException cce){
      gwInfo = null;
    }
    return gwInfo;
  }

  /**
   * Builds the gateway host the same way registerConnection does. A return code of 1 is reported
   * as an internal error with a fixed text; any other nonzero code becomes a communication error
   * carrying the last error text.
   */
  private static int[] execute_SAP_CMNOREGTP(RfcRegisterInfo regInfo) throws RfcException {
    String gwhost = regInfo.getGatewayHost();
    if (gwhost == null) {
      gwhost = "";
    }
    final String sapRouter = regInfo.getSAPRouter();
    if (sapRouter != null && sapRouter.length() > 0) {
      final StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
      gwhost_buf.append(sapRouter);
      if (!sapRouter.endsWith("/H/")){
        gwhost_buf.append("/H/");
      }
      gwhost_buf.append(gwhost);
      gwhost = gwhost_buf.toString();
    }
    final int[] numberRegTPs = new int[4];
    final int rc = SAP_CMNOREGTP(
      regInfo.getProgramID(),
      gwhost,
      regInfo.getGatewayService(),
      numberRegTPs);
    if (rc != 0) {
      String message = null;
      RfcErrorGroup group;
      if (rc == 1) {
        message = "Error in JNI operation; see the default error log"; 
        group = RfcErrorGroup.RFC_ERROR_INTERNAL;
      }
      else {
        message = SAP_CMPERR();
        group = RfcErrorGroup.RFC_ERROR_COMMUNICATION;
      }
      throw new RfcException(RfcRc.RFC_FAILURE, message, group, 0L, false, null);
    }
    return numberRegTPs;
  }
}
