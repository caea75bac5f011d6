package com.sap.conn.rfc.api;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.AbstractServerConnection;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.WebSocketTLSHandler;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

/**
 * This class contains static methods which correspond to RFC API
 * functions.
 */
public final class RfcApi
{
  // JCo Runtime
  public final static JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();
  // JCo RFC Engine Runtime
  public final static RfcRuntime runtime = jcoRuntime.getRfcRuntimeInstance();
  /**
   * Process-wide switch, shared by every caller of this class. It defaults to on.
   */
  private static boolean iDeltaManagementActive = true;
  
  // This class cannot be instantiated.
  private RfcApi() { }


  // --------------------------------------------------------------------------
  /**
   * Open an RFC connection in agreement with a call by the ABAP back-end. The
   * PROGID and the GWHOST and GWSERV (or MSID and R3Name together
   * with GROUP) must match.<br><br>
   *
   * @param   pRegisterInfo  information to open the RFC connection
   * @return  opened RFC connection / null
   * @throws  RfcException
   */
  public static RfcIoOpenCntl RfcAccept(RfcAcceptInfo pRegisterInfo, AbstractServerConnection pServerConn)
      throws RfcException
  {
    RfcIoOpenCntl     lpAct_cntl;

    // Validation runs before any trace or I/O, so a missing or malformed parameter fails with an
    // RfcException before anything is opened.
    pRegisterInfo.checkParameters();

    // TRACE-ON :
    if ((pRegisterInfo.isTraceOn()) || (RfcIoOpenCntl.isGeneralTraceOn()))
    {
      Trc.TRfcApiStart("RfcAccept" + JCoRuntime.CRLF + '\t' +
                       pRegisterInfo.toString());
    }

    // A null result is passed back to the caller as is. Only the trace records the failure, and
    // only when the accept info has tracing on.
    lpAct_cntl = RfcIoControl.ab_rfcaccept(pRegisterInfo, pServerConn);

    if (lpAct_cntl != null)
    {
      // rfc connection could be opened
      lpAct_cntl.ab_rfccount(0);
      lpAct_cntl.own_rel    = "754";
      lpAct_cntl.setAcceptInfo(pRegisterInfo);

      // TRACE-ON :
      if (lpAct_cntl.trace)
      {
        Trc.ab_rfctrc("<* RfcAccept  <successful>" + JCoRuntime.CRLF +
                      "\thandle = " + lpAct_cntl.hrfc + JCoRuntime.CRLF +
                      JCoRuntime.CRLF);
      }
    }
    else if (pRegisterInfo.isTraceOn())
    {
      // failed & trace is on :
      Trc.TRfcApiEnd("RfcAccept", false);
    }
    return lpAct_cntl;
  }


  // --------------------------------------------------------------------------
  /**
   * Open a client RFC connection to the SAP system.
   * The function also processes the logon utility, which sends a pre-defined
   * RFC call to the SAP system, logs on the user and answers the logon
   * information back to the system.<br><br>
   *
   * @param  pRfcOpenInfo  information to open the RFC connection
   * @return opened connection / null if failure
   * @throws RfcException
   */
  public static RfcIoOpenCntl RfcOpen(RfcOptions pRfcOpenInfo)
    throws RfcException, RfcInvalidConfigurationException
  {
    RfcIoOpenCntl act_cntl = null;
    String ahost = "<client>";
    String funct = pRfcOpenInfo.getDestination();

    //TRACE ON:
    if ((pRfcOpenInfo.isTrace()) || (RfcIoOpenCntl.isGeneralTraceOn()))
    {
      Trc.TRfcApiStart("RfcOpen" + JCoRuntime.CRLF + '\t' + pRfcOpenInfo.toString());
    }

    // Taken before the open so that the logon wait below gets only what is left of the client
    // connect timeout, not a fresh one.
    long starttime = System.currentTimeMillis();

    // Any type letter not listed here, including 'E' and 'R', opens with mode 0.
    switch (pRfcOpenInfo.getType())
    {
    case 'W':
      // The TLS socket factory is installed before ab_rfcopen, so it is in place when that call
      // runs.
      if (pRfcOpenInfo.useTLS())
      {
      	WebSocketTLSHandler.setSSLSocketFactory(pRfcOpenInfo);
      }
      act_cntl = RfcIoControl.ab_rfcopen(ahost, funct, 6, pRfcOpenInfo);
      break;
      
    case 'a': case 'b': case 'w':
      act_cntl = RfcIoControl.ab_rfcopen(ahost, funct, 2, pRfcOpenInfo);
      break;

    case 'A': case 'B':
      act_cntl = RfcIoControl.ab_rfcopen(ahost, funct, 1, pRfcOpenInfo);
      break;

    default:
      act_cntl = RfcIoControl.ab_rfcopen(ahost, funct, 0, pRfcOpenInfo);
      break;
    }

    if (act_cntl != null)
    {
      // rfc connection could be opened
      act_cntl.own_rel     = "754";
      act_cntl.kernel_rel  = AbSysInfo.kernelRelease;
      act_cntl.allocationType = pRfcOpenInfo.getAllocationType();

      // If sending the connect data fails, the handle is closed and released and the I/O error is
      // rethrown wrapped. A half-opened handle never reaches the caller.
      try {
        act_cntl.ab_rfccon(pRfcOpenInfo);
        act_cntl.ab_rfccount(0);
      }
      catch (RfcIoException rioe)
      {
        if (act_cntl.trace)
        {
          Trc.ab_rfctrc("Error> RfcOpen failed at sending the connect data." +
            JCoRuntime.CRLF + '\t');
          Trc.ab_rfctrc(rioe.getMessage());
          Trc.ab_rfctrc(JCoRuntime.CRLF);
        }
        act_cntl.RfcClose();
        RfcIoControl.release(act_cntl);
        act_cntl = null;
        throw new RfcException(rioe);
      }

      try {
      	switch (pRfcOpenInfo.getType())
        {
      	// 'E' and 'R' never run the logon round trip.
      	case 'E': case 'R': break;
        default: //RPC Clients perform logon only if a logonCheck is configured or the connection is RemoteSapgui
          if (pRfcOpenInfo.executeLogonCheck() || pRfcOpenInfo.getUseSAPGui() != 0)
          {
            // execute logon utility:
            boolean isTaskMonitorOn = jcoRuntime.isTaskMonitorOn();
            if (isTaskMonitorOn)
            {
              jcoRuntime.startTask(new StringBuilder(60 + (act_cntl.target != null ? act_cntl.target.length() : 0))
                  .append("JCo executing logon at [").append(act_cntl.sysid == null ? "<noSID>" : act_cntl.sysid)
                  .append('|').append(act_cntl.target).append("] on handle [")
                  .append(act_cntl.hrfc).append('/').append(act_cntl.getCPICConversationID()).append(']').toString());
            }
            try
            {
              // The connection is stateful only for the ping and its logon reply. It is reset only
              // on success, because every failure path closes the handle.
              act_cntl.setStateful(true);

              // call the RFC for logon checking:
              act_cntl.RfcCall("RFCPING", null, null, null, null, false, AbapClassException.Mode.OFF, null);
              try
              {
                // The wait is the remainder of the connect timeout, at least 1000 ms. Example: a
                // 60 s timeout with 59.5 s already spent leaves 500 ms, which is raised to 1000.
                long timeout = (starttime + (RfcIoOpenCntl.getClientConnectTimeout() * 1000L)) - System.currentTimeMillis();
                if (timeout < 1000) timeout = 1000;

                // waiting for RFC return code on open call:
                int iorc = act_cntl.ab_rfclisten((int)timeout);

                // RFCIO_NO_DATA means nothing arrived within the wait. It is reported as
                // RFC_TIMEOUT, naming the configured seconds, not the remaining time.
                if (iorc == RfcIoRc.RFCIO_NO_DATA)
                {
                  throw new RfcException(RfcRc.RFC_TIMEOUT,
                    new StringBuilder(180).append("Timeout occurred while logging on to back-end system. Remote system [")
                    .append(act_cntl.sysid).append('|').append(act_cntl.target).append("] did not reply within ")
                    .append(RfcIoOpenCntl.getClientConnectTimeout()).append(" seconds on handle [").append(act_cntl.hrfc)
                    .append('/').append(act_cntl.getCPICConversationID()).append("].").toString(),
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, act_cntl.hrfc, false);
                }
              }
              catch (RfcIoException rioEx)
              {
                // The connection parameters go in front of the first CRLF of the message so they
                // follow its first line. Without a CRLF they are appended.
                String params = pRfcOpenInfo.toString();
                StringBuilder connparams = new StringBuilder(params.length() + 26);
                connparams.append(JCoRuntime.CRLF).append("\tconnection parameters: ").append(params);
                String msg = rioEx.getMessage();
                StringBuilder sb;
                int idx;
                if (msg != null && msg.startsWith("CPIC"))
                {
                  sb = new StringBuilder(msg.length() + connparams.length() + 59);
                  sb.append("Establishing connection to communication partner failed at ").append(msg);
                  // Searching from 63 skips the 59-character prefix plus the leading "CPIC" of the
                  // message.
                  idx = sb.indexOf(JCoRuntime.CRLF, 63); // "Establishing..CPIC/RFC XX {" 
                }
                else
                {
                  // The prefix is 68 characters. A null message appends "null", hence 4 characters
                  // of capacity.
                  sb = new StringBuilder((msg != null ? msg.length() : 4) + connparams.length() + 68); // "Establishing..cationPartner failed with error: XXXXX" (no CRLF)
                  sb.append("Establishing connection to communication partner failed with error: ").append(msg);
                  int i = sb.length() - 1;
                  char c = sb.charAt(i);
                  // Strips trailing blanks, control characters except tab through CR, and DEL
                  // through no-break space. The loop always stops at the latest at the colon of
                  // the fixed prefix.
                  while ((c < '!' && (c < '\t' || c > '\r')) || (c > '~' && c < '\u00a1')) // strip trailing blanks, control characters, DEL, no-break space
                  {
                    c = sb.charAt(--i);
                  }
                  sb.setLength(i + 1);
                  // Searching from 68 skips the fixed prefix.
                  idx = sb.indexOf(JCoRuntime.CRLF, 68); // "Establishing..ationPartner failed with error: {" 
                }
                if (idx < 0)
                  sb.append(connparams);
                else
                  sb.insert(idx, connparams);
                throw new RfcException(RfcException.rfcIOtoRC(rioEx.getIoRc()), sb.toString(),
                  RfcErrorGroup.RFC_ERROR_COMMUNICATION, act_cntl.hrfc, true, rioEx); 
              }

              // read the abap logon success message:
              act_cntl.RfcReceive(null, null, null, null);
              act_cntl.setStateful(false);
            }
            finally
            {
              if (isTaskMonitorOn) jcoRuntime.endTask();
            }
              
          }
        }
      }
      catch (RfcException re)
      {
        RfcException rfcEx;
        // A system failure during logon is reported as a logon failure. A configured alias is
        // added to the user id, separated by '|'.
        if (re.getErrorGroup() == RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE)
        {
          if ((pRfcOpenInfo.getAlias() != null)) {
            act_cntl.userid = act_cntl.userid == null ? pRfcOpenInfo.getAlias() 
                                                      : act_cntl.userid + '|' + pRfcOpenInfo.getAlias();
          }
          rfcEx = new RfcException(re.getRc(), re.getMessage(), RfcErrorGroup.RFC_ERROR_LOGON_FAILURE, act_cntl.hrfc, true, re);
        }
        else
          rfcEx = re;

        if (act_cntl.trace)
        {
          Trc.ab_rfctrc("Error> RfcOpen failed at logging on to the back-end system." +
          JCoRuntime.CRLF + '\t');
          Trc.ab_rfctrc(re.getMessage());
          Trc.ab_rfctrc(JCoRuntime.CRLF);
        }

        // The handle is closed and released before rethrowing, as after a connect-data failure.
        act_cntl.RfcClose();
        RfcIoControl.release(act_cntl);
        act_cntl = null;

        throw rfcEx;
      }

      if (act_cntl.trace)
      {
        // TRACE-ON :
        Trc.ab_rfctrc("<* RfcOpen  <successful>" + JCoRuntime.CRLF +
                      "\thandle = " + act_cntl.hrfc + JCoRuntime.CRLF +
                      JCoRuntime.CRLF);
      }
    }
    // Null only when ab_rfcopen returned null. Every later failure throws instead.
    return act_cntl;
  }


  // --------------------------------------------------------------------------
  /**
   * Return the version of the RFC library.<br><br>
   *
   * @return version of the RFC library
   */
  public static String RfcGetVersion()
  {
    return runtime.getVersion();
  }
  // --------------------------------------------------------------------------
  /**
   * Returns the next registered server handle with a waiting request.
   */
  public static RfcIoOpenCntl RfcGetNextListener()
  {
    return runtime.getNextListener();
  }

  // --------------------------------------------------------------------------
  /**
   * Waits up to timeout for a request on the registered server handles.
   */
  public static int RfcWaitForCpicRequest(int timeout)
  {
    return runtime.waitForCpicRequest(timeout);
  }

  // --------------------------------------------------------------------------
  public static void setDeltaManagementState(boolean activateDelta)
  {
    RfcApi.iDeltaManagementActive = activateDelta;
  }
  
  // --------------------------------------------------------------------------
  public static boolean isDeltaManagementActive()
  {
    return iDeltaManagementActive;
  }
}
