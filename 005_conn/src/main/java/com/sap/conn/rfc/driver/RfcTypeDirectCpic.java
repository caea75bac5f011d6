package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.UnsupportedEncodingException;

public final class RfcTypeDirectCpic extends CpicDriver {

  private static byte[] traceHead = { 'T' };

  public RfcTypeDirectCpic(RfcIoOpenCntl iocntl) {
    super(iocntl);
  }

  @Override
  public synchronized int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
    return coxread(buffer, bufsize, bytes_read, timeout);
  }

  @Override
  public synchronized int read(byte[] buffer, int bufsize, int[] bytes_read) {
    int rc = coxread(buffer, bufsize, bytes_read, 100);

    int counter = 1;
    while (rc == -1) { // no data
      if (act_cntl.RfcIsCanceled()) {
        bytes_read[0] = 0;

        rc = cancel();

        if (rc == 0)
          return 34; // canceled

        return rc;
      } else if (counter == 100) { // check the partner every 100 polls
        if (!isPartnerReachable()) {
          return 10;
        }

        counter = 0;
      }

      rc = coxread(buffer, bufsize, bytes_read, 100);

      counter++;
    }

    return rc;
  }

  @Override
  public synchronized int open(RfcOptions options) throws RfcException {
    int rc = 0;

    /* create a new UUID for each connection------------------------- */
    act_cntl.rfc_uuid = GUID.Factory.createGUID();
    act_cntl.rfc_uuid_set = true;

    if (act_cntl.trace) {
      Trc.ab_rfctrc("UUID: ab_coxopen create uuid:");
      Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
      Trc.ab_rfctrc("\n");
    }

    deallocated = true; // suppress CMDEAL to a broken connection
    server_mode = false;

    act_cntl.signon = true;

    switch (options.getType()) {
      case 'E' :
      case 'R' :
        // external partners only get the trace head, no com head
        if (options.isTrace())
          rc = ab_drvfill(traceHead);
        break;

      default :
        rc = ab_drvfill(get_com_head(options.isTrace()));
        break;
    }

    if (rc != 0)
      return 1;

    if (cox_cpic_init(options) != 0) {
      return 1;
    }

    /* And allocate the conversation --------------------------------- */
    rc = CMALLC();

    if (rc != 0) {
      String msg =
          getErrorInfo("Connect from SAP gateway to RFC server failed", options);
      setMessageTRC(msg);
      return 1;
    }

    act_cntl.updateConvID();

    deallocated = false;

    return 0;
  }

  @Override
  public synchronized void abort() {
    if (!deallocated) {
      CMDEAL();
      deallocated = true;
    }

    tOfLastIO = System.currentTimeMillis();
  }

  @Override
  public synchronized void close() {
    if (!deallocated) {
      CMDEAL();
      deallocated = true;
    }

    tOfLastIO = System.currentTimeMillis();
  }

  @Override
  public int wflush() {
    if (deallocated || broken) {
      if (act_cntl.trace)
        Trc.ab_rfctrc("wflush :: Error : (deallocated or broken)");

      return 1;
    }

    return 0;
  }

  @Override
  public synchronized int accept(RfcAcceptInfo acceptInfo) {
    return 1;
  }

  protected int cox_cpic_init(RfcOptions options) throws RfcException {
    /* complete the opening of the connection over a CPIC connection */

    String proto = null;
    String lu = null;
    String tp = null;
    String sysnr = null;
    String gwhost = null;
    String gwserv = null;
    String target = null;

    int rc = 0;

    int sncMode = options.getSncMode();
    String sncPartnerName = options.getSncPartnerName();
    String sapRouter = options.getSaprouter();

    switch (options.getType()) {
      case 'A' :

        proto = "I";
        target = options.getAshost();
        gwhost = options.getGwhost();
        if (target == null)
          target = "";
        sysnr = options.getSysnr();

        if (sysnr == null)
          sysnr = "";
        lu = target;
        tp = new StringBuilder("sapdp" + sysnr).toString();
        if (gwhost == null)
          gwhost = target;
        if ((sapRouter != null) && (sapRouter.length() > 0)) {
          StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);

          gwhost_buf.append(sapRouter);

          if (!sapRouter.endsWith("/H/")) // sap router ends with '/H/' ?
            gwhost_buf.append("/H/");

          gwhost_buf.append(gwhost);
          gwhost = gwhost_buf.toString();
        }
        gwserv = options.getGwserv();

        if (gwserv == null) {
          if (sysnr.length() == 0)
            gwserv = "";
          else {
            if (options.useSymbolicService()) {
              if (sncMode == 0)
                gwserv = new StringBuilder("sapgw" + sysnr).toString();
              else
                gwserv = new StringBuilder("sapgw" + sysnr + 's').toString();
            } else {
              if (sncMode == 0)
                gwserv = new StringBuilder("33" + sysnr).toString();
              else
                gwserv = new StringBuilder("48" + sysnr).toString();
            }
          }
        }
        act_cntl.target = new StringBuilder(target.length() + 3).append(target).append('|').append(sysnr).toString();
        act_cntl.sysid = "<noSID>";

        break;

      case 'B' :
        {
          proto = "I";

          if ((options.isSticky()) && ( (options.getStickyAppserver()) != null)) {
            lu = options.getStickyAppserver();

            sysnr = options.getSysnr();
            gwserv = options.getGwserv();
            target = lu;

            if (act_cntl.trace) {
              StringBuilder sb = new StringBuilder(lu.length() + 81);

              sb.append("RfcTypeDirectCpic.open(): sticky destination, use lu=");
              sb.append(lu);
              sb.append(", sysnr=");
              sb.append(sysnr);
              sb.append(", gwserv=");
              sb.append(gwserv);
              sb.append('\n');

              Trc.ab_rfctrc(sb.toString());
            }
          } else {
            String mshost = options.getMshost();

            if (mshost == null)
              mshost = "";
            if ((sapRouter != null) && (sapRouter.length() > 0)) {
              StringBuilder mshost_buf = new StringBuilder(sapRouter.length() + mshost.length() + 3);

              mshost_buf.append(sapRouter);

              if (!sapRouter.endsWith("/H/")) // sap router ends with '/H/' ?
                mshost_buf.append("/H/");

              mshost_buf.append(mshost);
              mshost = mshost_buf.toString();
            }

            String msserv = options.getMsserv();

            if (msserv == null) {
              String r3name = options.getR3name();

              if (r3name == null)
                msserv = "sapms";
              else {
                // check if r3name equals a port (all digits)
                if (r3name.length() == 4) {
                  int i;

                  for (i = 0; i < 4; i++) {
                    char digit = r3name.charAt(i);

                    if ((digit < '0') || (digit > '9'))
                      break;
                  }

                  if (i == 4) // if all digits
                    msserv = r3name;
                  else
                    msserv = new StringBuilder("sapms" + r3name).toString();
                }

                else
                  msserv = new StringBuilder("sapms" + r3name).toString();
              }
            }

            byte[] ipAdr = new byte[100];
            int[] port = new int[1];

            if (sncMode == 0) { // non secure
              rc = LG.get_MS(options.getGroup(), mshost, msserv, ipAdr, port, act_cntl);

              if (rc != 0) {
                String msg = LG.createErrorMessage(rc, options);
                msg = getErrorInfo(msg, options);
                setMessageTRC(msg);
                return 1;
              }

              sysnr = RfcOptions.sysNrToString(port[0] % 100);

              if (options.useSymbolicService())
                gwserv = new StringBuilder("sapgw" + sysnr).toString();
              else
                gwserv = new StringBuilder("33" + sysnr).toString();
            } else { // secure
              byte[] sncNameApp = new byte[256];

              rc = LG.get_MS_SNC(options.getGroup(), mshost, msserv, sncNameApp, ipAdr, port, act_cntl);

              if (rc != 0) {
                String msg = LG.createErrorMessage(rc, options);
                msg = getErrorInfo(msg, options);
                setMessageTRC(msg);
                return 1;
              }

              sysnr = RfcOptions.sysNrToString(port[0] % 100);

              if (options.useSymbolicService())
                gwserv = new StringBuilder("sapgw" + sysnr + 's').toString();
              else
                gwserv = new StringBuilder("48" + sysnr).toString();

              try {
                sncPartnerName = new String(sncNameApp, "UTF-8");

                int endIdx = sncPartnerName.indexOf(0);

                if (endIdx >= 0)
                  sncPartnerName = sncPartnerName.substring(0, endIdx);
              } catch (UnsupportedEncodingException ignore) {
                /* ignore */
              }
            }

            try {
              target = new String(ipAdr, "UTF-8");

              // cut string at '\u0000' --------------------------------------------
              int endIdx = target.indexOf(0);

              if (endIdx >= 0)
                target = target.substring(0, endIdx);
            } catch (UnsupportedEncodingException ignore) {
              /* ignore */
            }

            lu = target;

            // give response to options:
            options.setAshost(lu);

            if ((sncMode != 0) && (sncPartnerName != null))
              options.setSncPartnerName(sncPartnerName);

            // save for sticky feature:
            if (options.isSticky()) {
              options.setStickyAppserver(lu);
              options.setSysnr(sysnr);
              options.setGwserv(gwserv);
            }

          }

          tp = new StringBuilder("sapdp" + sysnr).toString();
          gwhost = target;

          if ((sapRouter != null) && (sapRouter.length() > 0)) {
            StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);

            gwhost_buf.append(sapRouter);

            if (!sapRouter.endsWith("/H/")) // sap router ends with '/H/' ?
              gwhost_buf.append("/H/");

            gwhost_buf.append(gwhost);
            gwhost = gwhost_buf.toString();
          }

          act_cntl.target = new StringBuilder(target.length() + 3).append(target).append('|').append(sysnr).toString();
          act_cntl.sysid = options.getR3name();
        }

        break;

      case 'E' :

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

        if ((sapRouter != null) && (sapRouter.length() > 0)) {
          StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);

          gwhost_buf.append(sapRouter);

          if (!sapRouter.endsWith("/H/")) // sap router ends with '/H/' ?
            gwhost_buf.append("/H/");

          gwhost_buf.append(gwhost);
          gwhost = gwhost_buf.toString();
        }
        gwserv = options.getGwserv();

        if (gwserv == null) {
          sysnr = options.getSysnr();
          if (sysnr == null)
            gwserv = "";
          else {
            if (options.useSymbolicService()) {
              if (sncMode == 0)
                gwserv = new StringBuilder("sapgw" + sysnr).toString();
              else
                gwserv = new StringBuilder("sapgw" + sysnr + 's').toString();
            } else {
              if (sncMode == 0)
                gwserv = new StringBuilder("33" + sysnr).toString();
              else
                gwserv = new StringBuilder("48" + sysnr).toString();
            }
          }
        }
        act_cntl.target = new StringBuilder(target.length() + gwserv.length() + 1).append(target).append('|').append(gwserv).toString();
        act_cntl.sysid = "<extern>";
        break;

      case 'R' :

        proto = "R";
        lu = "";
        tp = options.getReg_name();
        if (tp == null)
          tp = "";
        gwhost = options.getGwhost();
        if (gwhost == null)
          gwhost = "";
        target = gwhost;

        if ((sapRouter != null) && (sapRouter.length() > 0)) {
          StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);

          gwhost_buf.append(sapRouter);

          if (!sapRouter.endsWith("/H/")) // sap router ends with '/H/' ?
            gwhost_buf.append("/H/");

          gwhost_buf.append(gwhost);
          gwhost = gwhost_buf.toString();
        }
        gwserv = options.getGwserv();

        if (gwserv == null) {
          sysnr = options.getSysnr();
          if (sysnr == null)
            gwserv = "";
          else {
            if (options.useSymbolicService()) {
              if (sncMode == 0)
                gwserv = new StringBuilder("sapgw" + sysnr).toString();
              else
                gwserv = new StringBuilder("sapgw" + sysnr + 's').toString();
            } else {
              if (sncMode == 0)
                gwserv = new StringBuilder("33" + sysnr).toString();
              else
                gwserv = new StringBuilder("48" + sysnr).toString();
            }
          }
        }
        act_cntl.target = new StringBuilder(target.length() + gwserv.length() + 1).append(target).append('|').append(gwserv).toString();
        act_cntl.sysid = "<extern>";
        break;

      default :
        assert false : "ConnectionType '" + options.getType() + "' invalid";
    }

	  act_cntl.useDeltaManagement = options.isDeltaManagementOn();
	  
    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    boolean isTaskMonitorOn = rt.isTaskMonitorOn();

    if (isTaskMonitorOn) {
      StringBuilder msg = new StringBuilder((act_cntl.target != null ? act_cntl.target.length() : 0) + 42);

      msg.append("JCo executing connect [").append(act_cntl.sysid).append('|').append(act_cntl.target).append('|').append(act_cntl.getCPICConversationID()).append(']');
      rt.startTask(msg.toString());
    }

    rc = SAP_CMINIT3(options.getDestination(), lu, tp, gwhost, gwserv, proto, options.getCpicTrace(), sncMode, options.getSnc_qop(), options.getSnc_myname(), sncPartnerName,
        options.getSnc_lib());

    if (isTaskMonitorOn)
      rt.endTask();

    if (rc != 0) {
      if (act_cntl.trace) {
        Trc.ab_rfctrc("cox_cpic_init :: Error : " + Integer.toString(rc));
      }

      String msg = getErrorInfo("Connect to SAP gateway failed", options);

      setMessage(msg);
      return 1;
    }

    if (lu.length() > 0) {
      rc = CMSPLN(lu);

      if (rc != 0) {
        if (act_cntl.trace) {
          Trc.ab_rfctrc("cox_cpic_init :: Error : " + Integer.toString(rc));
        }
        setMessage("Cannot set R/3 or external hostname");
        return 1;
      }
    }

    return 0;
  }

  private String getErrorInfo(String message, RfcOptions options) {

    StringBuilder buffer = new StringBuilder(512);
    String cpicMessage = SAP_CMPERR();

    buffer.append(message);

    // print out connection parameters:
    buffer.append("\nConnection parameters: ").append(options.toString(true)).append('\n');

    // print out error message of CPIC lib:
    if ((cpicMessage == null) || (cpicMessage.length() == 0))
      buffer.append("No specific error info available");
    else
      buffer.append(cpicMessage);

    return buffer.toString();
  }
}
