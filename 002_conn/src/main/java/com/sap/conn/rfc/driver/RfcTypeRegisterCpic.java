package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.IntHashTable;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.util.TreeSet;

/**
 * CPIC driver for server RFCs.
 */
public final
class RfcTypeRegisterCpic extends CpicDriver {

  /**
   * Hashtable for NI handles which are associated with RFC IO handles. 
   */
  private final static IntHashTable<RfcIoOpenCntl> niHandles = new IntHashTable<RfcIoOpenCntl>(89, 3);

  /**
   * Collection of NI handles which are currently being unregistered by <code>SAP_CMUNREGTP3</code>
   * in another thread.
   */
  private final static TreeSet<Integer> niHandlesInUnregTP = new TreeSet<Integer>();

  /**
   * for server mode only - flush performed
   */
  private boolean flushed = false;
  /**
   * for server mode only - read CONVID and accp_tp performed
   */
  private boolean readConvid = false;
  /**
   * for server mode only - registration successful
   */
  private boolean registered;
  /**
   * for server mode only - NI handle used to perform <code>cmregtp</code> and
   * to build a key to a map of pending drivers
   */
  private int niHandle = -1;
  /**
   * for server mode only - registration information
   */
  private RfcRegisterInfo register_info;

  /**
   * Waits for incoming data on the registered connection.
   */
  public synchronized RfcIoRc listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
    // bytes_read is reset first, so every early return reports zero bytes.
    bytes_read[0] = 0;
    if (act_cntl.close_pending) {
      String text = "listen :: Error : (close_pending)";
      if (act_cntl.trace)
        Trc.ab_rfctrc(text + JCoRuntime.CRLF);
      Trc.criticalTrace(act_cntl, text);
      return RfcIoRc.RFCIO_ERROR_TOOLONG;
    }
    if (broken) {
      if (act_cntl.trace)
        Trc.ab_rfctrc("listen :: Error : (broken)" + JCoRuntime.CRLF);
      return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
    }

    if (readConvid) {
      int loops = 0;
      RfcIoRc rc;
      do {
        // The first read uses the caller's timeout and later reads use 20 ms, with at most 25
        // reads in total. If every read returns NO_DATA, the conversation is cancelled below.
        rc = coxread(buffer, bufsize, bytes_read, loops == 0 ? timeout : 20);
      } while (rc == RfcIoRc.RFCIO_NO_DATA && ++loops < 25);

      if (rc == RfcIoRc.RFCIO_ERROR_CANCELLED) {
        // drain the conversation after a cancel request
        loops = 0;
        // The conversation is drained with up to 20 reads of 500 ms each, about 10 s at most,
        // while reads time out or return no data. Only DEALLOCATED is passed through; any other
        // result is reported as CANCELLED.
        do {
          rc = coxread(buffer, bufsize, bytes_read, 500);
        } while ((rc == RfcIoRc.RFCIO_ON_TIMEOUT || rc == RfcIoRc.RFCIO_NO_DATA) && ++loops < 20);
        if (rc == RfcIoRc.RFCIO_ERROR_DEALLOCATED)
          return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
        setMessage("CPIC-CALL: CMRCV on convId: " + act_cntl.getCPICConversationID()
            + " received a CANCEL request from the gateway followed by an unexpected " + rc.name());
        return RfcIoRc.RFCIO_ERROR_CANCELLED;
      }

      if (rc == RfcIoRc.RFCIO_ON_TIMEOUT) {
        // The result is ON_TIMEOUT only if the very first read timed out. If earlier reads
        // returned NO_DATA before the timeout, the caller gets NO_DATA.
        int retcode = SAP_CMLISTEN3_TIMEOUT(0);
        if (retcode != 0) {
          get_cpic_error("SAP_CMLISTEN3_TIMEOUT(listen)", retcode);
          return RfcIoRc.RFCIO_ERROR_SYSERROR;
        }
        return loops == 0 ? RfcIoRc.RFCIO_ON_TIMEOUT : RfcIoRc.RFCIO_NO_DATA;
      }

      if (rc == RfcIoRc.RFCIO_NO_DATA) {
        setMessage("CPIC-CALL: CMRCV on convId: " + act_cntl.getCPICConversationID() + " is canceled after receiving " + loops
            + " consecutive pings without any data");
        return RfcIoRc.RFCIO_ERROR_CANCELLED;
      }
      return rc;
    }

    // The conversation ID is received only once per conversation. On success readConvid is set, so
    // later listen calls go straight to reading.
    RfcIoRc rc = receiveConversationID(timeout);
    if (rc != RfcIoRc.RFCIO_O_K)
      return rc;

    int readTimeout = maxReadTimeoutInMillis;
    long startTime = System.currentTimeMillis();
    while (true) {
      rc = coxread(buffer, bufsize, bytes_read, readTimeout);
      if (rc != RfcIoRc.RFCIO_NO_DATA)
        break;
      // The remaining budget is recomputed from the start time, so repeated NO_DATA results never
      // stretch the total wait past maxReadTimeoutInMillis. For example, with a 60000 ms budget
      // and 59999 ms already elapsed, 1 ms remains and the loop stops.
      readTimeout = maxReadTimeoutInMillis - (int) (System.currentTimeMillis() - startTime);
      if (readTimeout <= 1)
        break;
    }

    // A timeout and an exhausted budget are both reported to the caller as CANCELLED.
    if (rc == RfcIoRc.RFCIO_ON_TIMEOUT || rc == RfcIoRc.RFCIO_NO_DATA) {
      setMessage("CPIC-CALL: CMRCV on convId: " + act_cntl.getCPICConversationID() + " got stuck without receiving any data for "
          + maxReadTimeoutInMillis + " ms");
      return RfcIoRc.RFCIO_ERROR_CANCELLED;

    } else if (rc == RfcIoRc.RFCIO_ERROR_CANCELLED) {
      setMessage("CPIC-CALL: CMRCV on convId: " + act_cntl.getCPICConversationID() + " received a CANCEL request from the gateway while waiting for incoming data");
    }
    return rc;
  }
  
  //client only
  public RfcIoRc open(RfcOptions options){
    // Server drivers are opened through accept, so this method always throws.
    throw new UnsupportedOperationException("open only available for client");
  }
  
  
  public RfcTypeRegisterCpic(RfcIoOpenCntl ioopencntl) {
    super(ioopencntl);
  }

  /**
   * Accepts new JCO connection by means of registration to the SAP gateway.
   */
  public synchronized RfcIoRc accept(RfcAcceptInfo acceptInfo) {
	  
    RfcIoRc rc = registerConnection(acceptInfo);
    
    if (rc == RfcIoRc.RFCIO_O_K) {
    	// Any failure to accept is reported as SYSERROR after close, which also unregisters the
    	// handle.
    	rc = cosaccepttp();
        if (rc != RfcIoRc.RFCIO_O_K) {
          close();
          if (act_cntl.trace)
            Trc.ab_rfctrc("accept :: Error : " + rc + JCoRuntime.CRLF);
          setMessageTRC(get_rg_info("Connect to SAP gateway failed", register_info));
          return RfcIoRc.RFCIO_ERROR_SYSERROR;
        }
        return RfcIoRc.RFCIO_O_K;
    }
    
    return rc;
  }
  
  
  
  
  private RfcIoRc registerConnection(RfcAcceptInfo acceptInfo){
	  // acceptInfo must be an RfcRegisterInfo, otherwise this cast throws ClassCastException.
	  this.register_info = (RfcRegisterInfo) acceptInfo;
	  accepted = false; /* not accepted yet */
	  // deallocated stays true until a conversation is accepted. registered is set up front and
	  // reset if SAP_CMREGTP3 fails.
	  deallocated = true;
	  this.registered = true;

	  act_cntl.snc = this.register_info.usesSNC();
	  
	  String gwhost = this.register_info.getGatewayHost();
	  if (gwhost == null)
		gwhost = "";
	  String sapRouter = this.register_info.getSAPRouter();
	  // "/H/" is inserted between the router string and the gateway host unless the router already
	  // ends with it. For example, router "/H/r1" and host "gw" give "/H/r1/H/gw". The extra
	  // capacity of 3 covers the "/H/".
	  if (sapRouter != null && sapRouter.length() > 0) {
	    StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
	    gwhost_buf.append(sapRouter);
	    if (!sapRouter.endsWith("/H/"))
	      gwhost_buf.append("/H/");
	    gwhost_buf.append(gwhost);
	    gwhost = gwhost_buf.toString();
	  }
	  int[] regHandle = new int[1];
	  int rc = SAP_CMREGTP3(this.register_info.getProgramID(), gwhost, this.register_info.getGatewayService(), regHandle, this.register_info
	      .getSNCMyName(), this.register_info.getSNCLibrary(), this.register_info.getSNCQuality(), this.register_info.usesSNC());
	  if (rc != 0) {
		this.registered = false;
	    if (act_cntl.trace)
	      Trc.ab_rfctrc("registerConnection :: Error : " + rc + JCoRuntime.CRLF);
	    setMessageTRC(get_rg_info("Connect to SAP gateway failed", this.register_info));
	    return RfcIoRc.RFCIO_ERROR_SYSERROR;
	  }
	  // The handle is mapped to act_cntl only after a successful registration, so getNextListener
	  // can resolve it to this connection.
	  synchronized (niHandles) {
	    this.niHandle = regHandle[0];
	    niHandles.put(this.niHandle, act_cntl);
	  }
	  
	  return RfcIoRc.RFCIO_O_K;
  }
  
  
  public synchronized RfcIoRc read(byte[] buffer, int bufsize, int[] bytes_read) {
    if (act_cntl.close_pending) {
      if (act_cntl.trace)
        Trc.ab_rfctrc("read :: Error : (close_pending)" + JCoRuntime.CRLF);
      return RfcIoRc.RFCIO_ERROR_TOOLONG;
    }
    
    int readTimeout = maxReadTimeoutInMillis;
    long startTime = System.currentTimeMillis();
    RfcIoRc rc;
    while (true) {
      rc = coxread(buffer, bufsize, bytes_read, readTimeout);
      if (rc != RfcIoRc.RFCIO_NO_DATA)
        break;
      readTimeout = maxReadTimeoutInMillis - (int) (System.currentTimeMillis() - startTime);
      if (readTimeout <= 1)
        break;
    }

    if (rc == RfcIoRc.RFCIO_ON_TIMEOUT || rc == RfcIoRc.RFCIO_NO_DATA) {
      setMessage("CPIC-CALL: CMRCV on convId: " + act_cntl.getCPICConversationID() + " got stuck without receiving further data for "
          + maxReadTimeoutInMillis + " ms");
      return RfcIoRc.RFCIO_ERROR_CANCELLED;
      
    } else if (rc ==  RfcIoRc.RFCIO_ERROR_CANCELLED) {
      setMessage("CPIC-CALL: CMRCV on convId: " + act_cntl.getCPICConversationID() + " received a CANCEL request from the gateway while reading incoming data");
    }
    return rc;
  }

  /**
   * Overwritten to reset the flush flag before any
   * write operation.
   * @see #flushed
   */
  public synchronized RfcIoRc write(byte[] buffer, int buffersize, boolean last) {
    // Every write clears the flush flag, so the next wflush calls SAP_CMLISTEN3 again.
    flushed = false;
    return super.write(buffer, buffersize, last);
  }

  /**
   * To be called just before "cont".
   */
  public synchronized RfcIoRc wflush() {
    if (!deallocated) {
      if (server_mode) {
        // The conversation is deallocated when it is neither stateful nor reg-exclusive and has no
        // unresponded call, or when a close is pending. The next conversation is then accepted on
        // the same NI handle.
        if ((!act_cntl.isStateful() && !act_cntl.isRegExclusive()&& (act_cntl.unresp_call == 0)) || act_cntl.close_pending) {
          int rc = CMDEAL();
          if (rc != 0) {
            get_cpic_error("CMDEAL(wflush)", rc);
            return RfcIoRc.RFCIO_ERROR_SYSERROR;
          }

          // These flags are reset before re-accepting, so a failed cosaccepttp leaves the driver
          // deallocated and not accepted.
          deallocated = true;
          accepted = false;
          act_cntl.identified = false;
          RfcIoRc retVal = cosaccepttp();
          if (retVal != RfcIoRc.RFCIO_O_K) {
            if (act_cntl.trace)
              Trc.ab_rfctrc("wflush :: Error : " + retVal + JCoRuntime.CRLF);
            return retVal;
          }
          return RfcIoRc.RFCIO_O_K;
        } else if(!act_cntl.inCallback) {
          // no flush within an RFC callback
          if (!flushed) {
            int rc = SAP_CMLISTEN3();
            if (rc != 0) {
              get_cpic_error("SAP_CMLISTEN3(wflush)", rc);
              return RfcIoRc.RFCIO_ERROR_SYSERROR;
            }
          }
          flushed = true;
        }
      }
    }
    return RfcIoRc.RFCIO_O_K;
  }

  /**
   * Waits for and reads the conversion ID from the open CPIC Conversation.
   * @param timeout maximum waiting time
   * @return IO operation result
   */
  private RfcIoRc receiveConversationID(int timeout) {
    int rc, loops = 0;
    do {
      // The first attempt uses the caller's timeout and retries use 100 ms, with at most 5
      // attempts while the result stays 10001.
      rc = SAP_CMACCPTP3(niHandle, loops == 0 ? timeout : 100);
      if (act_cntl.trace)
        Trc.ab_rfctrc(new StringBuilder(200).append("receiveConversationID: SAP_CMACCPTP3(timeout=").append(loops == 0 ? timeout : 100).append(
          ", conv_id=").append(Trc.convIDToString(conv_id)).append(", niHandle=").append(niHandle).append(") returns: ").append(String.valueOf(rc))
          .append(JCoRuntime.CRLF).toString());

      // retry a limited number of times with a short timeout
    } while (rc == 10001 && ++loops < 5);

    RfcIoRc rcVal;
    if (rc == 0) {
      deallocated = false;
      readConvid = true;
      act_cntl.updateConvID();
      rcVal = RfcIoRc.RFCIO_O_K;
    } else {
      // Each case sets registered, which decides whether the handle mapping is kept. Only codes 20
      // and 18 clear it and drop the mapping below.
      deallocated = true;
      switch (rc) {
        case 6: // RFC_QUOTA
          registered = true;
          get_cpic_error("SAP_CMACCPTP3", rc);
          rcVal = RfcIoRc.RFCIO_ERROR_REGISTRATION_DENIED;
          break;

        case 10003: // NO_DATA_RECEIVED
          registered = true; 
          rcVal = RfcIoRc.RFCIO_NO_DATA;
          break;

        case 28: // ping and pong failed
          registered = true;
          create_cpic_error("SAP_CMACCPTP3", new StringBuilder(65).append("No pong packet received for NI handle [").append(niHandle).append("] within ").append(
            currentPongTimeoutInSec).append(" seconds").toString(), rc);
          rcVal = RfcIoRc.RFCIO_ERROR_CANCELLED;
          break;

        case 20: // RFC_ILLEGAL
        	registered = false;
            get_cpic_error("SAP_CMACCPTP3", rc);
            rcVal = RfcIoRc.RFCIO_ERROR_SYSERROR;
            break;

        case 18: // canceled
        	registered = false;
          rcVal = RfcIoRc.RFCIO_ERROR_CANCELLED;
          break;

        default:
          registered = true;
          get_cpic_error("SAP_CMACCPTP3", rc);

          RfcIoOpenCntl cntl;
          synchronized (niHandles) {
            // This lookup only feeds the trace message.
            cntl = niHandles.get(niHandle);
          }
          Trc.criticalTrace(act_cntl.hrfc, "ERROR: receiveConversationID: SAP_CMACCPTP3(timeout=" + timeout + ", niHandle=" + niHandle + ") returns: " + rc
              + " after " + loops + " attempts: RFC handle is [" + (cntl == null ? "null" : cntl.hrfc) + ']');

          rcVal = RfcIoRc.RFCIO_ERROR_INTERNAL;
          break;
      }

      // check for missing registration
      if (!registered) {
        synchronized (niHandles) {
          niHandles.remove(niHandle);
          niHandle = -1;
        }
      }
    }
    return rcVal;
  }

  private RfcIoRc cosaccepttp() {
    // Partner and session data from the previous conversation are cleared, so none of it carries
    // over to the next caller.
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
    // With readConvid false, the next listen call goes through receiveConversationID again.
    readConvid = false;

    int rc;
    do {
      // There is no retry limit: this thread stays here for as long as the native call keeps
      // returning 10001.
      rc = SAP_CMACCPTP3(niHandle, -2);
      if (act_cntl.trace)
        Trc.ab_rfctrc("cosaccepttp: SAP_CMACCPTP3(waitTime=-2, conv_id=" + Trc.convIDToString(conv_id) + ", niHandle=" + niHandle + ") returns: " + rc + JCoRuntime.CRLF);
    } while (rc == 10001);

    if (rc != 0) {
    	// Once registered is false, close only removes the handle mapping and does not call
    	// SAP_CMUNREGTP3.
    	registered = false;
      get_cpic_error("SAP_CMACCPTP3(cosaccepttp)", rc);
      if (rc == 18) {
        return RfcIoRc.RFCIO_ERROR_CANCELLED;
      } else {
        return RfcIoRc.RFCIO_ERROR_SYSERROR;
      }
    }

    server_mode = true;

    /* now we are accepted */
    accepted = true;
    return RfcIoRc.RFCIO_O_K;
  }

  /**
   * makes a string message out of rg information
   * 
   * @param text
   *          to prepend to the message
   * @return the resulting message
   */
  private String get_rg_info(String text, RfcRegisterInfo register_info) {
    // SAP_CMPERR may return null, in which case a fixed text is used instead.
    String errmsg = SAP_CMPERR();
    StringBuilder sb = new StringBuilder(128);
    sb.append(text).append(JCoRuntime.CRLF);
    sb.append("\tconnection parameters: ").append(register_info.toString()).append(JCoRuntime.CRLF);
    sb.append((errmsg != null) ? errmsg : "No specific error info available");
    return sb.toString();
  }

  /**
   * Reads the next NI handle by calling <code>SAP_CMGETNEXTHDL</code> native method. The <code>RfcIoOpenCntl</code>
   * object which is associated with this NI handle is returned. 
   * 
   * @return The <code>RfcIoOpenCntl</code> object for the next NI handle returned by <code>SAP_CMGETNEXTHDL</code>
   */
  public static RfcIoOpenCntl getNextListener() {

    int[] regHandle = new int[1];
    int rc = SAP_CMGETNEXTHDL(regHandle);
    int nextHandle = regHandle[0];

    if (rc != 0) {
      Trc.criticalTrace(null, new StringBuilder(40).append("SAP_CMGETNEXTHDL [").append(nextHandle).append("] returned ").append(rc).toString());
      return null;
    }

    // A handle of -1 yields null without a trace entry.
    if (nextHandle == -1) {
      return null;
    }

    RfcIoOpenCntl cntl = null;
    boolean isHandleInUnregTP = false;

    synchronized (niHandles) {
      // Immediate case, the control is registered already
      cntl = niHandles.get(nextHandle);
      
      if (cntl == null) {
        // Register might still be in progress, or NI handle might be already deleted in another thread
        isHandleInUnregTP = niHandlesInUnregTP.contains(nextHandle);
      }
    }

    // registerConnection maps the handle only after SAP_CMREGTP3 returns, so the native layer can
    // report a handle before it is mapped. The code polls 100 times with a 10 ms sleep, about one
    // second, but never for a handle that is being unregistered.
    if (cntl == null && !isHandleInUnregTP) {
      // Registration might not be finished yet, so poll for up to about one second
      int i = 100;
      while (cntl == null && i > 0) {
        try {
          // An interrupt only cuts that single sleep short; the loop still runs its full count.
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // nothing to do
        }
        // synch each time as otherwise we might not see the change
        synchronized (niHandles) {
          cntl = niHandles.get(nextHandle);
        }
        i--;
      }
    }

    // Check for errors
    if (cntl == null) {
      if (isHandleInUnregTP) {
        Trc.criticalTrace(null, new StringBuilder(87).append("NI handle [").append(nextHandle).append("] is currently closed in another thread and cannot be processed anymore").toString());
      } else {
        Trc.criticalTrace(null, new StringBuilder(68).append("NI handle [").append(nextHandle).append("] is unknown and cannot be resolved to an RFC handle").toString());
      }
    }
    
    if (RfcIoOpenCntl.isGeneralTraceOn()) {
      if (cntl != null) {
        Trc.ab_rfctrc(new StringBuilder(70).append("getNextListener() resolved NI handle [").append(
            nextHandle).append("] to RFC handle [").append(cntl.hrfc).append(']').append(
            JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
        
      } else if (isHandleInUnregTP) {
        Trc.ab_rfctrc(new StringBuilder(90).append("getNextListener() skipped NI handle [").append(
            nextHandle).append("] as it is currently closed in another thread")
            .append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
        
      } else {
        Trc.ab_rfctrc(new StringBuilder(60).append("getNextListener() failed to resolve NI handle [")
            .append(nextHandle).append(']').append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
      }
    }
    
    return cntl;
  }

  /**
   * Waits for next CPIC request for the specified amount of time.
   * 
   * @param timeout
   *          in ms
   * @return <code>RFC_CALL</code> if there is some new request. <code>RFC_RETRY</code> if timeout occurred.
   *         <code>RFC_FAILURE</code> otherwise
   */
  public static RfcRc waitForRequest(long timeout) {

    // The narrowing cast keeps only the low 32 bits, so a timeout above Integer.MAX_VALUE is not
    // clamped.
    int rc = SAP_CMLISTEN((int) timeout);

    switch (rc) {
      case 0:
        return RfcRc.RFC_CALL;
      // 10001 is the same code that the accept loops retry on, and here it means no request
      // arrived yet.
      case 10001:
        return RfcRc.RFC_RETRY;
      default:
        return RfcRc.RFC_FAILURE;
    }
  }

	/**
	 * Deallocates the conversation and unregisters the NI handle at the gateway.
	 */
	public synchronized void close() {

	    // The conversation is deallocated at most once. A CMDEAL error is only traced, and close
	    // carries on.
	    if (!deallocated) {

			int rc = CMDEAL();
			if (rc != 0) {
			  Trc.criticalTrace(act_cntl, new StringBuilder(22).append("CMDEAL returned ").append(rc).toString());
			}

      deallocated = true;
	    }

	    // reset state
	    readConvid = false;

		if (this.registered) {
		  // check for registered TP
	      if (niHandle >= 0) {
	        
	        // but first remember the NI handle
	        int regHandle;
	        
	        // The handle moves from niHandles to niHandlesInUnregTP under one lock, so
	        // getNextListener always finds it in one of the two. Without the marker,
	        // getNextListener would spend about a second polling for a handle that is being
	        // closed.
	        synchronized (niHandles) {
	          regHandle = niHandle;
	          // mark as being unregistered so that getNextListener() can skip it
	          niHandlesInUnregTP.add(regHandle);
	          niHandles.remove(regHandle);
	          niHandle = -1;
	        }
	        
	        // then get rid of it
	        if (regHandle >= 0){
		          // The native unregister runs outside the niHandles lock, so other threads can
		          // still look up and register handles while it is in progress.
		          int rc = SAP_CMUNREGTP3(regHandle);
		          if (rc != 0) {
		            Trc.criticalTrace(act_cntl, new StringBuilder(40).append("SAP_CMUNREGTP3 [").append(regHandle).append("] returned ").append(rc).toString());
		          }
	        }
	        registered = false;
	        
			// unregistration is finished, even if it failed
	        synchronized(niHandles) {
	          // The unregistering marker is cleared even when SAP_CMUNREGTP3 fails, so a failed
	          // unregister never leaves the handle marked.
	          niHandlesInUnregTP.remove(regHandle);
	        }

	      } else {
	        // no niHandle yet, simple case
	        registered = false;
	      }
	    } else if (niHandle >= 0) {
	      // A handle that is mapped but no longer registered, for example after a failed accept,
	      // is only removed from the map.
	      synchronized (niHandles) {
	        // simply remove;
	        niHandles.remove(niHandle);
	        niHandle = -1;
	      }
	    }
	}

	public synchronized void abort() {
		close();
	}

  /**
   * Calls the static method execute_SAP_CMNOREGTP to read the number of server connections.
   * 
   * @param registerInfo
   *          used to know which gateway we need to connect to.
   * @return the number of server connections
   * @throws RfcException
   */
  public static int getNumServerConnections(RfcRegisterInfo registerInfo) throws RfcException {
    // Parameters are checked before any native call is made.
    registerInfo.checkParameters();
    int[] numberRegTPs = execute_SAP_CMNOREGTP(registerInfo);
    return numberRegTPs[0];
  }

  /**
   * Calls the static method execute_SAP_CMNOREGTP to gather the gateway registration information.
   * 
   * @return the collected registration information, or <code>null</code> if the channel is not a registered one
   * @throws RfcException
   */
  public static GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException {
    GatewayRegInfo gwInfo = null;

    try {
      // For a channel of another type the cast fails, and the method returns null.
      RfcTypeRegisterCpic rfcRegistered = (RfcTypeRegisterCpic) cntl.getChannel();
      int[] numberRegTPs = execute_SAP_CMNOREGTP(rfcRegistered.register_info);

      // The four counters are passed on in the order SAP_CMNOREGTP fills them.
      gwInfo = new GatewayRegInfo(numberRegTPs[0], numberRegTPs[1], numberRegTPs[2], numberRegTPs[3]);

    } catch (ClassCastException cce) {
      // mute
    }

    return gwInfo;
  }

  /**
   * Performs the SAP specific native call SAP_CMNOREGTP
   * 
   * @param regInfo
   *          used to know which gateway we need to connect to.
   * @return an array with the four counters returned by SAP_CMNOREGTP
   * @throws RfcException
   */
  private static int[] execute_SAP_CMNOREGTP(RfcRegisterInfo regInfo) throws RfcException {

    String gwhost = regInfo.getGatewayHost();
    if (gwhost == null)
      gwhost = "";

    String sapRouter = regInfo.getSAPRouter();
    if (sapRouter != null && sapRouter.length() > 0) {
      StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
      gwhost_buf.append(sapRouter);
      if (!sapRouter.endsWith("/H/"))
        gwhost_buf.append("/H/");
      gwhost_buf.append(gwhost);
      gwhost = gwhost_buf.toString();
    }

    int[] numberRegTPs = new int[4];

    int rc = SAP_CMNOREGTP(regInfo.getProgramID(), gwhost, regInfo.getGatewayService(), numberRegTPs);

    if (rc != 0) {
      String message = null;
      RfcErrorGroup group;
      switch (rc) {
        case 1: // error in the JNI wrapper
          message = "Error in JNI operation; see the default error log";
          group = RfcErrorGroup.RFC_ERROR_INTERNAL;
          break;
        default:
          message = SAP_CMPERR();
          group = RfcErrorGroup.RFC_ERROR_COMMUNICATION;

      }
      throw new RfcException(RfcRc.RFC_FAILURE, message, group, 0, false, null);
    }

    return numberRegTPs;
  }

}
