/*
 * Holds what a registered RFC server program needs to be accepted through a gateway: program ID,
 * gateway host and service, an optional router string and SNC settings. setProperties fills the
 * fields from a Properties object, with an overload that takes the gateway host and service
 * separately. checkParameters must run before the values are used; RfcApi.RfcAccept calls it
 * before opening the connection. toString turns the same fields into one line of KEY=value pairs
 * for trace output.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.util.Properties;

/**
 * This class is used during the registration of an RFC server program by a call
 * to {@linkplain com.sap.conn.rfc.api.RfcApi#RfcAccept RfcAccept}. The class is used to make information
 * such as the program ID available to the registration process in order to let
 * ABAP identify the RFC server program.
 */
public final class RfcRegisterInfo extends RfcAcceptInfo
{
  private String progid;
  private String gwhost;
  private String gwserv;
  private String saprouter;
  private boolean snc_mode = false;
  private byte    snc_qop;
  private String snc_myname;
  private String snc_lib;

  @Override
  public String getDestination()
  {
    return progid;
  }

  @Override
  public void checkParameters() throws RfcException
  {
    // The three required values are checked in order, so only the first missing one is reported.
    if (progid == null)
        throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter registered server program ID ('jco.server.progid') is missing", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);

    if (gwhost == null)
        throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter gateway host ('jco.server.gwhost') is missing", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);

    if (gwserv == null)
        throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter gateway service ('jco.server.gwserv') is missing", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);

    boolean throwException = false;
    int len = gwserv.length();
    // Two forms are checked. Four characters must all be digits, as in "3300". A value that starts
    // with "sapgw" must be 7 or 8 long, with digits at positions 5 and 6 and, if 8 long, an 's'
    // last, as in "sapgw00" or "sapgw00s". A value of any other length that does not start with
    // "sapgw" is not checked here.
    if (len == 4)
    {
       if (!isNumericString(gwserv, 4))
           throwException = true;
    }
    else if (gwserv.startsWith("sapgw"))
    {
       if (len < 7 || len > 8)
           throwException=true;
       else {
           char c = 0;
           for (int i=5 ; i<7 ; i++) {
               c = gwserv.charAt(i);
               if (c < '0' || c > '9') {
            	   throwException=true;
            	   break;
               }
           }
           if (len == 8 && gwserv.charAt(7) != 's')
               throwException=true;
       }
    }
    if (throwException)
        throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter gateway service ('jco.server.gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + "'", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);
  }

  /**
   * Only the first len characters are read, so the caller must make sure the string is at least
   * that long; here it is only called when the length is exactly 4.
   */
  private static boolean isNumericString(String str, int len)
  {
    for (int i=len-1 ; i>=0 ; i--) {
      char c = str.charAt(i);
      if (c < '0' || c > '9') return false;
    }
    return true;
  }

  @Override
  public void setProperties(Properties props)
  {
    // Gateway host and service come from the jco.server.gwhost and jco.server.gwserv properties
    // and go through the overload below.
    setProperties(props, props.getProperty("jco.server.gwhost"), props.getProperty("jco.server.gwserv"));
  }

  public void setProperties(Properties props, String gatewayHost, String gatewayService)
  {
    super.setProperties(props);
    gwhost = gatewayHost;
    gwserv = gatewayService;
    progid = props.getProperty("jco.server.progid");
    saprouter = props.getProperty("jco.server.saprouter");
    snc_mode = JCoRuntime.toBoolean(props.getProperty("jco.server.snc_mode"));
    // The SNC name, QOP and library are only read when SNC mode is on; otherwise their previous
    // values are left in place.
    if (snc_mode)
    {
      snc_myname = props.getProperty("jco.server.snc_myname");
      String qop = props.getProperty("jco.server.snc_qop");
      if (qop != null)
      {
        try {
          // A value that cannot be parsed as a byte falls back to 8, as does a missing one. For
          // example "abc" or "300", which is above the byte maximum of 127, both give 8.
          snc_qop = Byte.parseByte(qop);
        }
        catch (Exception ex) {
          snc_qop = 8;
        }
      }
      else
        snc_qop = 8;
      snc_lib = props.getProperty("jco.server.snc_lib");
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(128);

    // The program ID is put in quotes when it contains a space, so it stays one value in the line;
    // a null ID prints as PROGID=null.
    if (progid != null && progid.indexOf(' ') >= 0)
      sb.append("PROGID=\"").append(progid).append('\"');
    else
      sb.append("PROGID=").append(progid);

    if (gwhost != null)
      sb.append(" GWHOST=").append(gwhost);

    if (gwserv != null)
      sb.append(" GWSERV=").append(gwserv);

    if (saprouter != null && saprouter.length() > 0)
    {
      if (saprouter.indexOf(' ') < 0)
        sb.append(" SAPROUTER=").append(saprouter);
      else
        sb.append(" SAPROUTER=\"").append(saprouter).append('\"');
    }

    // The SNC library is set by setProperties but never written into this line.
    if (snc_mode)
    {
      sb.append(" SNC_MODE=1").append(" SNC_QOP=").append(snc_qop);

      if (snc_myname != null)
        sb.append(" SNC_MYNAME=\"").append(snc_myname).append('\"');
    }

    if (rfc_trace)
      sb.append(" TRACE=1");

    return sb.toString();
  }

  @Override
  public int getConnectionType()
  {
	return 4;
  }

  public String getProgramID()
  {
	return progid;
  }

  public String getGatewayHost()
  {
	return gwhost;
  }

  public String getGatewayService()
  {
	return gwserv;
  }

  public String getSAPRouter()
  {
	return saprouter;
  }

  public String getSNCLibrary()
  {
	return snc_lib;
  }

  public String getSNCMyName()
  {
	return snc_myname;
  }

  public byte getSNCQuality()
  {
  	return snc_qop;
  }

  public boolean usesSNC()
  {
  	return snc_mode;
  }
}
