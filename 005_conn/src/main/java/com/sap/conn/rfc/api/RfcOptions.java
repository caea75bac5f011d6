package com.sap.conn.rfc.api;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;

import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Collects connection options and their validation rules for
 * RFC client and server connections.
 */
public final class RfcOptions {

  private Properties properties;
  private String propertyPrefix;

  // common options
  private String  destination = null;           // connection
  private char    type        = '?';            // connection
  private String  sysnr       = null;           // connection
  private int     trace;
  private int     cpicTrace;
  private boolean logonCheck  = true;           // connection
  private byte    allocationType;


  // routed connection options
  private String  ashost                = null; // connection
  private String  gwhost                = null; // connection
  private String  gwserv                = null; // connection
  private String  saprouter             = null; // connection
  private boolean useSymbolicService    = false;
  // logon options
  private String  user          = null;         // connection
  private String  alias_user    = null;         // connection
  private boolean usePrincipalPropagation = false;

  // client connection, logon options
  private String  client        = null;   // connection
  private String  language      = null;   // connection
  private byte[]  password      = null;   // connection
  private int     pcs           = 1;      // connection
  private int     useSAPGui     = 0;
  private boolean abapDebug     = false;

  // communication cp for standard logon
  private String communication_cp = null; // connection

  // other logon options
  private boolean getsso2       = false;
  private boolean containsMysapSSO2 = false;  // is mysapsso2 used?  mysapsso2 value is still in properties
  private boolean containsX509cert = false;   // is x509cert used?   x509cert value is still in properties
  private String  extid_data    = null;
  private String  extid_type    = null;

  // SNC options
  private static final int RFC_SNC_MODE_OFF = 0;
  private static final int RFC_SNC_MODE_ON  = 1;
  private int     snc_mode        = RFC_SNC_MODE_OFF; // connection
  private int     snc_qop         = 8; // connection
  private String  snc_myname      = null;             // connection
  private String  snc_partnername = null; // connection
  private String  snc_lib         = null; // connection
  private boolean sncUseSSO       = true; // connection

  // RFC client options
  private String  r3name  = null; // connection
  private String  group   = null; // connection

  private boolean sticky  = false; // connection

  // RFC server and RFC dispatcher options
  private String  mshost = null;  // connection
  private String  msserv = null;  // connection

  // RFC server options
  private String  reg_name  = null;   // connection
  private String  reg_host  = null;   // connection

  // RFC server options for delta management
  private boolean useDeltaManagement = true;

  private int cloudConnectorVersion = -1;
  private String cloudConnectorLocationId = "";


  // for logon group logon connection
  private String stickyAppserver;

  // WebSocket connection options; the ping times are in ms, -1 if not set
  private String  wshost = null;
  private int     wsport = 0;
  private boolean useTls = true;
  private boolean tlsTrustAll = false;
  private boolean tlsClientCertLogon = false;
  private boolean containsOIDCBearerToken = false; // value is still in properties
  private String  proxyHost = null;
  private int     proxyPort = 0;
  private String  proxyUser = null;
  private byte[]  proxyPasswd = null;
  private long    pingCheckInterval = -1;
  private long    pingPeriod = -1;
  private long    pongTimeout = -1;
  private SSLContext sslContext = null;

  private int     serializationFormat = 0; // 0: classic, else column based (bit 1) with compression bits
  private boolean basXMLAllowed = true;




  /**
   * Creates a new, empty configuration object
   * to be filled with {@link #setProperties(Properties, String) setProperties}.
   * @param type        Connection type of the target connection
   */
  public RfcOptions(char type) {
    super();
    this.type = type;
    this.allocationType = 3;
  }




  /**
   * Only the first len characters are checked, so the caller must guarantee str has at least len
   * characters.
   */
  private boolean isNumericString(String str, int len) {
    for(int i = 0; i < len; ++i) {
      char c = str.charAt(i);
      if(c < '0' || c > '9')
        return false;
    }
    return true;
  }


  private void throwConfigurationExceptionWithTrace(String message) throws RfcInvalidConfigurationException {
    throwConfigurationExceptionWithTrace(message, null);
  }


  private void throwConfigurationExceptionWithTrace(String message, Throwable cause) throws RfcInvalidConfigurationException {
    // The exception is traced before it is thrown, so configuration errors are logged even when
    // the caller swallows them.
    RfcInvalidConfigurationException ce = new RfcInvalidConfigurationException(message, this, cause);
    Trc.criticalTrace(message, ce);
    throw ce;
  }




  private void checkClient() throws RfcInvalidConfigurationException {
    if(client == null)
      throw new RfcInvalidConfigurationException("Parameter SAP client (\'client\') is missing", this);

    int len = client.length();

    boolean throwException = false;

    // Three characters must be all digits, except the placeholder "XXX".
    if(len == 3) {
      if(!client.equals("XXX") && !isNumericString(client, len))
        throwException = true;
    }
    else if(client.length() < 3) {
      char d1 = '0';
      char d2 = '0';
      if(client.length() == 2) {
        d1 = client.charAt(0);
        d2 = client.charAt(1);
      }
      else if(client.length() == 1) {
        d2 = client.charAt(0);
      }

      if(d1 < '0' || d1 > '9' || d2 < '0' || d2 > '9')
        throwException = true;
      else
        client = new StringBuilder(3).append('0').append(d1).append(d2).toString();
    }
    else
      throwException = true;

    if(throwException)
      throw new RfcInvalidConfigurationException("Parameter SAP client (\'client\') needs to be a three digit number string instead of \'"+client+"\'", this);
  }



  private void checkGatewayService() throws RfcInvalidConfigurationException {
    if(gwserv == null)
      return;

    boolean throwException = false;
    // check if 4-digits
    int len = gwserv.length();
    // Accepted forms are four digits such as "3300", "sapgw##", "sapgw##s", or the "$$" wildcard
    // in place of ##.
    if(len == 4) {
      if(!isNumericString(gwserv, len)) 
        throwException = true;
    }
    // check if sapgw with optional 's' suffix
    else if(gwserv.startsWith("sapgw")) {
      // check if wildcard
      if( len > 6 &&
          gwserv.charAt(5) == '$' &&
          gwserv.charAt(6) == '$' &&
        ( len == 7 ||
          len == 8 &&
          gwserv.charAt(7) == 's'
        )
      ) {
        // This call always throws, so the code below runs only with a non-empty system number.
        if(AbSysInfo.systemNumber == null || AbSysInfo.systemNumber.length() == 0)
          throwConfigurationExceptionWithTrace("\'"+gwserv+"\' as value for \'gwserv\' requires SAPSYSTEM to be set in the environment");
        
        if(Environment.inJStartup()) {
          String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
          // Under JStartup the "$$" wildcard is accepted only when INSTANCE_NAME starts with 'D'.
          boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
          if(!isDualStack)
            throwConfigurationExceptionWithTrace("\'"+gwserv+"\' as value for \'gwserv\' is only valid in a dual stack environment");
        }
          
        if(!isNumericString(AbSysInfo.systemNumber, 2))
          throwException = true;
        else if(len == 7)
          gwserv = new StringBuilder(7).append("sapgw").append(AbSysInfo.systemNumber).toString();
        else
          gwserv = new StringBuilder(8).append("sapgw").append(AbSysInfo.systemNumber).append('s').toString();
      }
      else if(len >= 7 && len <= 8) {
        char c = 0;
        for(int i = 5; i < 7; ++i) {
          c = gwserv.charAt(i);
          if(c < '0' || c > '9') {
            throwException = true;
            break;
          }
        }
        if(len == 8 && gwserv.charAt(7) != 's')
          throwException = true;
      }
      else
        throwException = true;
    }

    if(throwException)
      throwConfigurationExceptionWithTrace("Parameter gateway service (\'gwserv\') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of \'"+gwserv+"\'");
  }



  private void checkSystemNumber() throws RfcInvalidConfigurationException {
    if(sysnr == null)
      throwConfigurationExceptionWithTrace("Parameter ABAP system number (\'sysnr\') is missing");

    // "$$" takes the environment's system number. That value is not re-checked for being two
    // digits.
    if(sysnr.equals("$$")) {
      sysnr = AbSysInfo.systemNumber != null && AbSysInfo.systemNumber.length() > 0
            ? AbSysInfo.systemNumber
            : null;
      if(sysnr == null)
        throwConfigurationExceptionWithTrace("\'$$\' as value for \'sysnr\' requires SAPSYSTEM to be set in the environment");
      else if(Environment.inJStartup()) {
        String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
        boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
        if(!isDualStack)
          throwConfigurationExceptionWithTrace("\'$$\' as value for \'sysnr\' is only valid in a dual stack environment");
      }
    }
    else {
      boolean throwException = false;
      // check if 2-digits
      int len = sysnr.length();
      if(len == 2) {
        if(!isNumericString(sysnr, len)) 
          throwException = true;
      }
      else if(len < 2) {
        if(len == 1) {
          char c = sysnr.charAt(0);
          if(c < '0' || c > '9')
            throwException = true;
          else
            sysnr = new StringBuilder(2).append('0').append(c).toString();
        }
        else
          sysnr = "00";
      }
      else 
        throwException = true;

      if(throwException)
        throwConfigurationExceptionWithTrace("Parameter backend system number (\'sysnr\') needs to be a two digit number string instead of \'"+sysnr+"\'");
    }
  }



  private void checkLogonData() throws RfcInvalidConfigurationException {
    if(type == 'V') {
      password = null;
      return;
    }

    // Server types 'E' and 'R' never carry a password. When not configured, they default to user
    // "EXTERN" and language "E".
    if(type == 'E' || type == 'R') {
      //tpName, if available, was checked in the respective merthod
      password = null; // it doesn't matter if there was a password property
      if(user == null)
        user = "EXTERN";
      if(language == null)
        language = "E";
    }
    else {
      checkClient();

      if(user == null && alias_user == null) {
        // Without a user or alias, one of these must supply the identity: SSO2 ticket, X.509
        // certificate, both extid fields, SNC with SSO, or principal propagation.
        if(!containsMysapSSO2 && !containsX509cert && !containsOIDCBearerToken && !tlsClientCertLogon && (extid_type == null || extid_data == null) && (snc_mode == RFC_SNC_MODE_OFF || snc_mode == RFC_SNC_MODE_ON && !sncUseSSO) && !usePrincipalPropagation) {
          throwConfigurationExceptionWithTrace("Parameter containing a user ID is missing: neither user nor user alias nor external ID nor SSO ticket nor X.509 certificate is specified");
        }
        // The password is dropped when there is no user or alias, because logon then relies on a
        // ticket, certificate, external ID or SNC.
        password = null;
      }
      else if(password == null && (snc_mode == RFC_SNC_MODE_OFF || snc_mode == RFC_SNC_MODE_ON && !sncUseSSO)) {
          throwConfigurationExceptionWithTrace("Parameter password (\'passwd\') is missing");
      }
    }
  }




  /**
   * Checks if the mandatory parameters for the appropriate connection type are there.
   * @exception RfcInvalidConfigurationException
   *            if any parameter that is mandatory for the configured connection type is null
   *            or the logon parameters are contradictory
   */
  public void checkParameters() throws RfcInvalidConfigurationException {
    switch(type) {
      case 'F':
        // For 'F' the host is always the local machine, and the system number comes from the
        // environment; a missing SAPSYSTEM leaves sysnr null, which checkSystemNumber then
        // rejects.
        ashost = "localhost";
        sysnr = AbSysInfo.systemNumber != null && AbSysInfo.systemNumber.length() > 0
              ? AbSysInfo.systemNumber
              : null;
        // No break follows: type 'F' becomes 'A' here and falls through on purpose, so a local
        // connection gets the same ashost, sysnr and gwserv checks as an explicit 'A' connection.
        type = 'A';

      case 'a':
      case 'A':
        if(ashost == null)
          throwConfigurationExceptionWithTrace("Parameter backend host (\'ashost\') is missing");
        checkSystemNumber();
        checkGatewayService();
        break;

      case 'b':
      case 'B':
        if(mshost == null)
          throwConfigurationExceptionWithTrace("Parameter message server host (\'mshost\') is missing");
        if(r3name == null && msserv == null)
          throwConfigurationExceptionWithTrace("Either parameter ABAP system ID (\'r3name\')" 
                                + " or message server service (\'msserv\') needs to be provided. None of both is available."); 
        if(group == null)
          group = "PUBLIC";
        break;

      case 'E':
      case 'R':
        // Delta management is always off for server types, whatever the "delta" property said.
        useDeltaManagement = false;

        // registered server/external server
        if(type == 'E' && reg_host == null)
          throwConfigurationExceptionWithTrace("Parameter external server program host (\'tphost\') is missing");
        if(type == 'R' && gwhost == null)
          throwConfigurationExceptionWithTrace("Parameter gateway host (\'gwhost\') is missing");
        if(reg_name == null)
          if(type == 'R')
            throwConfigurationExceptionWithTrace("Parameter registered program ID (\'tpname\') is missing");
          else
            throwConfigurationExceptionWithTrace("Parameter external program path and name (\'tpname\') is missing");
        // Without gwserv, a given sysnr is validated instead. If both are missing, the error is
        // raised only when gwhost is set and the code is not running inDW.
        if(gwserv == null) {
          if(sysnr == null) {
            if(gwhost != null && !Environment.inDW())
              throwConfigurationExceptionWithTrace("Parameter gateway service (\'gwserv\') is missing");
          }
          else
            checkSystemNumber();
        }
        else
          checkGatewayService();
        break;

      case 'W':
        if(wshost == null)
          throwConfigurationExceptionWithTrace("Parameter WebSocket host (\'wshost\') is missing");
        if(wsport <= 0)
          throwConfigurationExceptionWithTrace("Parameter WebSocket port (\'wsport\') is missing");
        break;

      case 'V':
        if(!Environment.inDW())
          throwConfigurationExceptionWithTrace("Parameter connection type (\'type\') value \'V\' is not supported");
        break;

      case '?':
        throwConfigurationExceptionWithTrace("Parameter \'type\' is missing");

      case '2':
        throwConfigurationExceptionWithTrace("Parameter \'type\' value \'"+type+"\' is not supported");

      default:
        throwConfigurationExceptionWithTrace("Parameter \'type\' value \'"+type+"\' is invalid");
    }

    // Checked after the type switch, so an 'F' connection, which is 'A' by now, is also rejected.
    if(isSticky() && type != 'b' && type != 'B')
      throwConfigurationExceptionWithTrace("Sticky mode is only allowed for load balancing logon. Specify r3name and mshost.");
    
    // Runs after the type switch, so 'F' is already 'A' and the 'E'/'R' default user and language
    // are set before any later use.
    checkLogonData();

    switch(snc_mode) {
      case RFC_SNC_MODE_OFF:
        break;
        
      case RFC_SNC_MODE_ON:
        if(snc_qop < 1 || snc_qop > 9)
          throwConfigurationExceptionWithTrace("Parameter SNC quality of protection (\'snc_qop\') value "+"\'" + snc_qop + "\' is invalid");
        // Only upper-case 'B' is exempt from the partner name; lower-case 'b' and all other types
        // need one.
        if(snc_partnername == null && type != 'B')
          throwConfigurationExceptionWithTrace("Parameter SNC partner name (\'snc_partnername\') is missing");
        if(snc_myname == null)
          snc_myname = " ";
        if(snc_lib == null)
          snc_lib = "";
        break;
        
      default:
        // setProperties only yields 0 or 1; any other value set some other way is forced to off.
        snc_mode = RFC_SNC_MODE_OFF;
        break;
    }

    // This is the single range check for pcs, covering the lang, codepage and explicit pcs routes.
    if(pcs<1 || pcs>2)
      throwConfigurationExceptionWithTrace("Parameter partner's char size (\'pcs\') value \'" + pcs + "\' is invalid");

    if(communication_cp != null) {
      if(communication_cp.length() != 4 || !isNumericString(communication_cp, 4))
        throwConfigurationExceptionWithTrace("Parameter logon codepage (\'codepage\') needs to be a 4 digit number string instead of \'"+communication_cp+"\'");
    }
  } // checkParameters()




  /**
   * Takes over the connection parameter values from a Java <tt>Properties</tt> instance.
   * @param prop Properties instance that contains the parameter values
   * @param prefix Prefix that is prepended to each parameter key when looking it up
   * @exception RfcInvalidConfigurationException
   *            if any of the parameter values is not valid
   */
  public void setProperties(Properties prop, String prefix) throws RfcInvalidConfigurationException {
    properties = prop;
    propertyPrefix = prefix;

    sysnr = getTrimmedProperty(prop, prefix, "sysnr");

    String reader = getTrimmedProperty(prop, prefix, "trace");
    if("1".equals(reader))
      this.trace = 1;
    else
      this.trace = 0;

    // -1 means not set. A non-numeric cpic_trace is ignored and leaves -1 in place.
    cpicTrace = -1;
    reader = getTrimmedProperty(prop, prefix, "cpic_trace");
    if (reader != null) {
      // cpic_trace property is set
      try {
        cpicTrace = Integer.parseInt(reader);
      } catch (NumberFormatException e) {
        // ignore
    }
    }

    reader = getTrimmedProperty(prop, prefix, "lcheck");
    // Logon check defaults to true when lcheck is absent. Any value other than 1, true or yes
    // turns it off.
    this.logonCheck = reader == null ? true : toBoolean(reader);

    this.ashost     = getTrimmedProperty(prop, prefix, "ashost");
    this.gwhost     = getTrimmedProperty(prop, prefix, "gwhost");
    this.gwserv     = getTrimmedProperty(prop, prefix, "gwserv");
    this.useSymbolicService = toBoolean(getTrimmedProperty(prop, prefix, "use_symbolic_service"));
    this.saprouter  = getTrimmedProperty(prop, prefix, "saprouter");

    // Only presence is recorded. The ticket and certificate values stay in properties and are read
    // on demand by getMysapsso2 and getX509cert.
    this.containsMysapSSO2 = containsProperty(prop, prefix, "mysapsso2");
    this.containsX509cert = containsProperty(prop, prefix, "x509cert");

    // USER property
    this.user  = getRightTrimmedProperty(prop, prefix, "user");
    // The user is right-trimmed only, then upper-cased one char at a time, so "jdoe " becomes
    // "JDOE".
    if(this.user != null) {
      int strlen = this.user.length();
      StringBuilder strBuf = new StringBuilder(strlen);
      for(int i = 0; i < strlen; i++)
        strBuf.append(Character.toUpperCase(user.charAt(i)));
      this.user = strBuf.toString();
    }
    this.alias_user = getTrimmedProperty(prop, prefix, "alias_user");

    // PASSWD property
    if(containsProperty(prop, prefix, "passwd")) {
      // passwd is set
      reader = getRightTrimmedProperty(prop, prefix, "passwd");
      if(reader != null) {
        // The password is stored only as Base64-decoded bytes. It is right-trimmed but not
        // left-trimmed before decoding.
        this.password  = Codecs.Base64.decode(reader);
      }
    }

    // CLIENT property
    this.client = getTrimmedProperty(prop, prefix, "client");
    // A "client" key whose value is empty or blank becomes "XXX", which checkClient accepts as a
    // valid three-character client.
    if(this.client == null && containsProperty(prop, prefix, "client"))
        client = "XXX";

    // LANG property
    reader = getTrimmedProperty(prop, prefix, "lang");
    if(reader != null) {
      this.language = Language.getSAPLanguage(reader);
      if(this.language == null)
        throwConfigurationExceptionWithTrace("Parameter logon language (\'lang\') code \'" 
                              + reader + "\' is invalid");
      // A language code whose first character is above 0xAC00 selects pcs 2. The codepage and pcs
      // properties below may still change it.
      if(this.language.charAt(0) > 0xAC00)
        this.pcs = 2;
      else
        this.pcs = 1;
    }
    else {
      this.language = null;
      this.pcs = 1;
    }

    this.communication_cp = getTrimmedProperty( prop, prefix, "codepage");
    if(this.communication_cp != null) {
      // A four-digit codepage beginning with "410" selects pcs 2, and any other codepage selects
      // pcs 1. This overrides the value derived from the language, and an explicit "pcs" property
      // read next overrides both.
      if(this.communication_cp.length() == 4 && this.communication_cp.charAt(0) == '4' && this.communication_cp.charAt(1) == '1' && this.communication_cp.charAt(2) == '0')
        this.pcs = 2;
      else
        this.pcs = 1;
    }

    // PCS property
    reader = getTrimmedProperty(prop, prefix, "pcs");
    if(reader != null) {
      try {
        // Only whether the value parses is checked here. The 1..2 range is enforced later in
        // checkParameters.
        this.pcs = Integer.parseInt(reader);
      } catch(NumberFormatException e) {
        throwConfigurationExceptionWithTrace("Parameter partner's char size (\'pcs\') value \'" + reader + "\' is invalid");
      }
    }

    // SAP GUI and ABAP debug are read only in standalone mode and only for 'A' or 'B'. use_sapgui
    // is clamped to 0..2, and a non-number gives 0.
    if(Environment.inStandalone()) {
      if(this.type == 'A' || this.type == 'B') {
        reader = getTrimmedProperty(prop, prefix, "use_sapgui");
        if(reader != null) {
          try {
            this.useSAPGui = Integer.parseInt(reader);
            if(this.useSAPGui < 0)
              this.useSAPGui = 0;
            else if(this.useSAPGui > 2)
              this.useSAPGui = 2;
          }
          catch(NumberFormatException ex) {
            this.useSAPGui = 0;
          }
        }
        else
          this.useSAPGui = 0;

        reader = getTrimmedProperty(prop, prefix, "abap_debug");
        // ABAP debugging forces use_sapgui to 1, replacing any value read above.
        if("1".equals(reader)) {
          this.abapDebug = true;
          this.useSAPGui = 1;
        }
        else
          this.abapDebug = false;
      }
      else {
        this.useSAPGui = 0;
        this.abapDebug = false;
      }
    }

    reader = getTrimmedProperty(prop, prefix, "getsso2");
    getsso2 = toBoolean(reader);

    extid_data = getTrimmedProperty(prop, prefix, "extid_data");
    extid_type = getTrimmedProperty(prop, prefix, "extid_type");

    reader = getTrimmedProperty(prop, prefix, "snc_mode");
    // Only 1, true or yes enable SNC. An absent or other value leaves it off.
    this.snc_mode = toBoolean(reader) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;
    reader = getTrimmedProperty(prop, prefix, "snc_qop");
    if(reader != null) {
      try {
        this.snc_qop = Integer.parseInt(reader);
      } catch(NumberFormatException e) {
        throwConfigurationExceptionWithTrace("Parameter SNC quality of protection (\'snc_qop\') value "+"\'" + reader + "\' is invalid");
      }
    }
    else
      this.snc_qop = 8;
    this.snc_myname = getTrimmedProperty(prop, prefix, "snc_myname");
    this.snc_partnername = getTrimmedProperty(prop, prefix, "snc_partnername");
    this.snc_lib = getTrimmedProperty(prop, prefix, "snc_lib");
    reader = getTrimmedProperty(prop, prefix, "snc_sso");
    // SNC SSO defaults to true when snc_sso is absent.
    this.sncUseSSO = reader == null ? true : toBoolean(reader);

    // RFC options
    r3name  = getTrimmedProperty(prop, prefix, "r3name");
    group   = getTrimmedProperty(prop, prefix, "group");

    // RFC server and R/3 dispatcher options
    mshost  = getTrimmedProperty(prop, prefix, "mshost");
    msserv  = getTrimmedProperty(prop, prefix, "msserv");

    // RFC server options
    reg_name  = getTrimmedProperty(prop, prefix, "tpname");
    reg_host  = getTrimmedProperty(prop, prefix, "tphost");

    // RFC options for delta management
    reader = getTrimmedProperty(prop, prefix, "delta");
    // An absent "delta" uses the global setting, "0" turns delta off, and any other value turns it
    // on.
    if(reader == null)
      useDeltaManagement = RfcApi.isDeltaManagementActive();
    else if("0".equals(reader))
      useDeltaManagement = false;
    else
      useDeltaManagement = true;

    // Options used for troubleshouting
    destination = getTrimmedProperty(prop, prefix, "destination");
    if(destination == null) {
      destination = "<Java Rfc client>";
      // Side effect: the default destination is written back into the caller's Properties under
      // the prefixed key.
      properties.setProperty(prefix + "destination", destination);
    }

    this.sticky  = toBoolean(getTrimmedProperty(prop, prefix, "sticky"));

    // WebSocket options; a missing use_tls means TLS
    wshost = getTrimmedProperty(prop, prefix, "wshost");
    wsport = toInt(prop, prefix, "wsport", 0);
    reader = getTrimmedProperty(prop, prefix, "use_tls");
    useTls = reader == null || toBoolean(reader);
    tlsTrustAll = toBoolean(getTrimmedProperty(prop, prefix, "tls_trust_all"));
    tlsClientCertLogon = toBoolean(getTrimmedProperty(prop, prefix, "tls_client_certificate_logon"));
    containsOIDCBearerToken = containsProperty(prop, prefix, "oidc_bearer_token");
    proxyHost = getTrimmedProperty(prop, prefix, "proxy_host");
    proxyPort = toInt(prop, prefix, "proxy_port", 0);
    proxyUser = getTrimmedProperty(prop, prefix, "proxy_user");
    reader = getRightTrimmedProperty(prop, prefix, "proxy_passwd");
    proxyPasswd = reader == null ? null : Codecs.Base64.decode(reader);
    // given in seconds under jco.destination.*, which findProperty also finds without the prefix
    pingCheckInterval = toMillis(prop, prefix, "jco.destination.ws_ping_check_interval");
    pingPeriod = toMillis(prop, prefix, "jco.destination.ws_ping_period");
    pongTimeout = toMillis(prop, prefix, "jco.destination.ws_pong_timeout");

    // column based serialization; on a network other than a LAN its data is compressed
    serializationFormat = 0;
    if("columnBased".equalsIgnoreCase(getTrimmedProperty(prop, prefix, "serialization_format"))) {
      reader = getTrimmedProperty(prop, prefix, "network");
      serializationFormat = reader == null || reader.equalsIgnoreCase("lan") ? 1
          : 1 | NgRfcUtilCompression.NgRfcCompressionMode.ZLIB.getValue() | NgRfcUtilCompression.NgRfcCompMask.NGRFC_COMP_OPT.getValue();
    }
    basXMLAllowed = !"0".equals(getTrimmedProperty(prop, prefix, "use_basxml"));

    // Cloud connector options are read only for lower-case 'a' and 'b'. The version, when given,
    // must be exactly 2.
    if((type == 'a') || (type == 'b')) {
      reader = getTrimmedProperty(prop, prefix, "cloud_connector_version");
      if (reader != null) {
          try {
              cloudConnectorVersion = Integer.parseInt(reader);
              if (cloudConnectorVersion != 2) {
                  // This exception is not a NumberFormatException, so it passes through the catch
                  // below unchanged.
                  throwConfigurationExceptionWithTrace(
                          "Parameter jco.client.cloud_connector_version may only be used with value 2.");
              }
          } catch (NumberFormatException nfe) {
              throwConfigurationExceptionWithTrace(
                      "Parameter jco.client.cloud_connector_version must be a number: 2.");
          }
      } else {
          cloudConnectorVersion = -1;
      }

      reader = getTrimmedProperty(prop, prefix, "principal_name");
      // Principal propagation is used only when principal_name is set and user or password is
      // missing. For this reason user and passwd must be read before this line.
      usePrincipalPropagation = reader != null && (user == null || password == null);
      
      reader = getTrimmedProperty(prop, prefix, "cloud_connector_location_id");
      if ((reader != null) && (reader.length() > 0)) {
          cloudConnectorLocationId = reader;
      }
    }
  } // setProperties()






  /**
   * Only read for connection types 'a' and 'b'.
   *
   * @return The cloud_connector_version if it is set in the connection properties and it is used, -1 otherwise
   */
  public int getCloudConnectorVersion() {
      return cloudConnectorVersion;
  }

  /**
   * Only read for connection types 'a' and 'b'.
   *
   * @return The cloud_connector_location_id if it is set in the connection properties and it is used,
   *         an empty string in all other cases
   */
  public String getCloudConnectorLocationId() {
      return cloudConnectorLocationId;
  }


  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a <tt>String</tt> representation of this object,
   * which is an example of how the contained parameters would look
   * in a Java <tt>Properties</tt> instance.<br/>
   * The password is never shown; it is replaced by a placeholder.
   * @param onlyConnectionInfo <tt>true</tt> will remove all sensetive information like user parameters
   *        and password from the <tt>String</tt> representation.
   * @return a <tt>String</tt> representation of this object
   */
  public String toString(boolean onlyConnectionInfo) {
    StringBuilder buf = new StringBuilder(256);
    buf.append("TYPE=").append(this.type);

    // Values containing a space are quoted so the output stays parseable as key=value pairs.
    if(destination != null)
      if(destination.indexOf(' ') < 0)
        buf.append(" DEST=").append(destination);
      else
        buf.append(" DEST=\"").append(destination).append('\"');

    if(! onlyConnectionInfo) {
      if(client != null)
        buf.append(" CLIENT=").append(client);

      if(user != null)
        if(user.indexOf(' ') < 0)
          buf.append(" USER=").append(user);
        else
          buf.append(" USER=\"").append(user).append('\"');

      if(alias_user != null)
        if(alias_user.indexOf(' ') < 0)
          buf.append(" ALIAS_USER=").append(alias_user);
        else
          buf.append(" ALIAS_USER=\"").append(alias_user).append('\"');

      // The password bytes are never printed.
      if( password != null )
        buf.append(" PASSWD=<secret>");

      if(language != null)
        buf.append(" LANG=").append(Language.getISOLanguage(language));
    }

    switch(type) {
      case 'a':
      case 'A':
        buf.append(" ASHOST=").append(ashost);
        buf.append(" SYSNR=").append(sysnr);
        if(gwhost != null)
          buf.append(" GWHOST=").append(gwhost);
        if(gwserv != null)
          buf.append(" GWSERV=").append(gwserv);
        break;

      case 'b':
      case 'B':
        buf.append(" MSHOST=").append(mshost);
        if(msserv != null)
          buf.append(" MSSERV=").append(msserv);
        if(r3name != null)
          buf.append(" R3NAME=").append(r3name);
        buf.append(" GROUP=").append(group);
        break;

      case 'W':
        buf.append(" WSHOST=").append(wshost).append(" WSPORT=").append(wsport);
        if(proxyHost != null)
          buf.append(" PROXY_HOST=").append(proxyHost).append(" PROXY_PORT=").append(proxyPort);
        break;

      case 'E':
        buf.append(" TPHOST=").append(reg_host);

      // 'E' falls through into 'R' on purpose: both print TPNAME, GWHOST and GWSERV, and 'E' adds
      // TPHOST first.
      case 'R':
        if(reg_name != null && reg_name.indexOf(' ') >= 0)
          buf.append(" TPNAME=\"").append(reg_name).append('\"');
        else
          buf.append(" TPNAME=").append(reg_name);
        if(gwhost != null)
          buf.append(" GWHOST=").append(gwhost);
        if(gwserv != null)
          buf.append(" GWSERV=").append(gwserv);
        break;
    }

    if(saprouter != null)
      buf.append(" SAPROUTER=").append(saprouter);

    if(snc_mode == RFC_SNC_MODE_ON) {
      buf.append(" SNC_MODE=1 SNC_QOP=").append(Integer.toString(snc_qop));
      if(snc_partnername != null && type != 'B')
        if(snc_partnername.indexOf(' ') < 0)
          buf.append(" SNC_PARTNERNAME=").append(snc_partnername);
        else
          buf.append(" SNC_PARTNERNAME=\"").append(snc_partnername).append('\"');
      if(snc_myname != null && snc_myname.length() > 0)
        if(snc_myname.indexOf(' ') < 0)
          buf.append(" SNC_MYNAME=").append(snc_myname);
        else
          buf.append(" SNC_MYNAME=\"").append(snc_myname).append('\"');
      if(!sncUseSSO)
        buf.append(" SNC_SSO=0");
    }

    if(! onlyConnectionInfo) {
      if(isTrace())
        buf.append(" TRACE=").append(trace);

      if(cpicTrace != -1)
        buf.append(" CPIC_TRACE=").append(cpicTrace);

      if(getsso2)
        buf.append(" GETSSO2=1");

      if(containsMysapSSO2)
        buf.append(" MYSAPSSO2=<used>");

      if(containsX509cert)
        buf.append(" X509CERT=<used>");

      if(extid_type != null) {
        buf.append(" EXTIDTYPE=").append(extid_type);
      }
      if(extid_data != null) {
        // External ID data longer than 40 characters is not printed, only marked as used.
        if(extid_data.length() <= 40)
          if(extid_data.indexOf(' ') < 0)
            buf.append(" EXTIDDATA=").append(extid_data);
          else
            buf.append(" EXTIDDATA=\"").append(extid_data).append('\"');
        else
          buf.append(" EXTIDDATA=<used>");
      }
    }

    if(communication_cp != null)
      buf.append(" CODEPAGE=").append(communication_cp);
    buf.append(" PCS=").append(pcs);
    if(!useDeltaManagement)
      buf.append(" DELTA=0");

    if(abapDebug)
      buf.append(" ABAP_DEBUG=1");
    if(useSAPGui > 0)
      buf.append(" USE_SAPGUI=").append(useSAPGui);
    
    if (cloudConnectorVersion != -1) {
        buf.append(" SCCVERSION=").append(cloudConnectorVersion);
    }
    
    if (cloudConnectorLocationId.length() != 0) {
        buf.append(" SCCLOCATIONID=").append(cloudConnectorLocationId);
    }

    return buf.toString();
  }

  /**
   * Returns this connection's identifier as defined in the JCo configuration.
   * @return a <tt>String</tt> with the connection's identifier
   */
  public String getDestination() {
    return destination;
  }

  /**
   * Converts SAP system number <i>intNr</i> into two-digit numeric string.
   * @param intNr System number as integer
   * @return The two-digit string
   * @exception RfcException if the integer is less than 0 or greater than 99
   */
  public static String sysNrToString(int intNr) throws RfcException {
    if(intNr < 0 || intNr > 99)
       throw new RfcException(
           19
         , new StringBuilder(100)
             .append("Parameter ABAP system number ('sysnr') needs to be a two digit number string instead of '")
               .append(intNr)
               .append('\'')
             .toString()
         , 101
         , 0L
         , true
       );

    // For example, 7 gives "07" and 42 gives "42"; the range check above guarantees exactly two
    // digits.
    return new StringBuilder(2)
             .append((char)('0' + intNr/10))
             .append((char)('0' + intNr%10))
             .toString();
  }

  /**
   * Returns this configuration's ABAP system number.
   * @return The two-digit ABAP system number constituted from the configured value
   */
  public String getSysnr() {
    return sysnr;
  }

  /**
   * Returns this configuration's ABAP application server host name.
   * @return The configured IP address or host name of the ABAP application server
   */
  public String getAshost() {
    return ashost;
  }

  public void setAshost( String newAshost ) {
      ashost = newAshost;
  }

  public boolean isTrace() {
    return trace > 0;
  }

  /**
   * Returns the configured CPIC trace level.
   * @return The <tt>cpic_trace</tt> value, or -1 if it is not set or not a number
   */
  public int getCpicTrace() {
    return cpicTrace;
  }

  /**
   * Returns this configuration's ABAP gateway host name.
   * @return The configured IP address or host name of the SAP gateway
   */
  public String getGwhost() {
    return gwhost;
  }

  /**
   * Returns this configuration's ABAP gateway service number.
   * @return The configured gateway service number or the service name.
   * A wildcard definition (sapgw$$ or sapgw$$s) is replaced by the
   * service name formed from the environment's system number.
   */
  public String getGwserv() {
    return gwserv;
  }

  /**
   * Returns the configured <tt>use_symbolic_service</tt> value.
   * @return <tt>true</tt> if the gateway service is to be used by its symbolic name
   */
  public boolean useSymbolicService() {
    return useSymbolicService;
  }

  /**
   * Returns this configuration's SAPRouter string.
   * @return The configured SAPRouter string
   */
  public String getSaprouter() {
    return saprouter;
  }

  /**
   * Returns this configuration's ABAP system user name.
   * @return The configured user name
   */
  public String getUser() {
    return user;
  }

  /**
   * Returns this configuration's <tt>getsso2</tt> value.
   * @return The <tt>getsso2</tt> value
   */
  public boolean isGetsso2() {
    return getsso2;
  }

  /**
   * Returns the <tt>extid_data</tt> value of this configuration.
   * @return The <tt>extid_data</tt> property
   */
  public String getExtid_data() {
    return extid_data;
  }

  /**
   * Returns the <tt>mysapsso2</tt> value of this configuration.
   * @return The <tt>mysapsso2</tt> property
   * @throws RfcInvalidConfigurationException when access to <code>Properties</code> fails
   */
  public String getMysapsso2() throws RfcInvalidConfigurationException {
    // Read from the Properties instance stored by setProperties, so the value reflects that
    // instance at call time.
    return getTrimmedProperty(properties, propertyPrefix, "mysapsso2");
  }

  /**
   * Returns the <tt>extid_type</tt> value of this configuration.
   * @return The <tt>extid_type</tt> property
   */
  public String getExtid_type() {
    return extid_type;
  }

  /**
   * Returns the <tt>x509cert</tt> value of this configuration.
   * @return The <tt>x509cert</tt> property
   * @throws RfcInvalidConfigurationException when access to <code>Properties</code> fails
   */
  public String getX509cert() throws RfcInvalidConfigurationException {
    return getTrimmedProperty(properties, propertyPrefix, "x509cert");
  }

  /**
   * Returns SNC mode as defined for <tt>jco.client.snc_mode</tt> property.
   * @return 1 if SNC mode is activated and 0 otherwise.
   */
  public int getSncMode() {
    return snc_mode;
  }

  /**
   * Returns the own SNC name of this configuration.
   * @return SNC own name if defined in this configuration, <tt>null</tt> otherwise.
   */
  public String getSnc_myname() {
    return snc_myname;
  }

  /**
   * Returns <tt>snc_qop</tt> property of this configuration.
   * @return Integer value of <tt>snc_qop</tt> property.
   */
  public int getSnc_qop() {
    return snc_qop;
  }

  /**
   * Returns the <tt>snc_partnername</tt> value of this configuration.
   * @return the <tt>snc_partnername</tt> value that was specified
   */
  public String getSncPartnerName() {
    return snc_partnername;
  }

  /**
   * Returns name of SNC library of this configuration.
   * @return SNC library name if defined in this configuration, <tt>null</tt> otherwise.
   */
  public String getSnc_lib() {
    return snc_lib;
  }

  /**
   * Returns this configuration's ABAP system ID (r3name).
   * @return The configured three-character ABAP system ID
   */
  public String getR3name() {
    return r3name;
  }

  /**
   * Returns this configuration's logon group.
   * @return The configured logon group
   */
  public String getGroup() {
    return group;
  }

  /**
   * Returns this configuration's message server host name (mshost).
   * @return The configured host name of the message server
   */
  public String getMshost() {
    return mshost;
  }

  /**
   * Returns this configuration's message server service name (msserv).
   * @return The configured service of the message server
   */
  public String getMsserv() {
    return msserv;
  }

  /**
   * Returns this configuration's program ID (tpName).
   * @return Program ID
   */
  public String getReg_name() {
    return reg_name;
  }

  /**
   * Returns this configuration's gateway host name / TP host.
   * @return Name of the host
   */
  public String getReg_host() {
    return reg_host;
  }

  /**
   * Returns this configuration's connection type.
   * @return The configured type
   */
  public char getType() {
    return type;
  }

  /**
   * Returns true if parameters for Principal Propagation are set (<tt>principal_name</tt>).
   */
  public boolean usesPrincipalPropagation() {
    return usePrincipalPropagation;
  }
  
  /**
   * Returns this configuration's ABAP logon client.
   * @return The configured three-digit SAP client
   */
  public String getClient() {
    return client;
  }

  /**
   * Returns this configuration's logon language.
   * @return The configured language
   */
  public String getLanguage() {
    return language;
  }

  /**
   * Returns this configuration's logon password.
   * @return The configured password
   */
  public byte[] getPassword() {
    return password;
  }

  /**
   * Returns this configuration's partner's char size:
   * 1 for single-byte and 2 for double-byte character encoding.
   * Defaults to 1.
   * @return The PCS value
   */
  public int getPcs() {
    return pcs;
  }

  public int getUseSAPGui() {
    return useSAPGui;
  }

  public boolean usesAbapDebug() {
    return abapDebug;
  }

  public boolean executeLogonCheck() {
    return logonCheck;
  }

  public byte getAllocationType() {
    return allocationType;
  }

  public void setAllocationType(byte allocationType) {
    this.allocationType = allocationType;
  }

  public String getAlias() {
    return alias_user;
  }






  // Utility methods

  private String findProperty(Properties props, String prefix, String key) throws RfcInvalidConfigurationException {
    try {
      String value = props.getProperty(prefix + key);
      if(value == null) {
        // Lookup order is prefixed key, then bare key, then the bare key in upper case; the first
        // non-null value wins. Because key is reassigned below, an error in the last lookup
        // reports the upper-case name.
        value = props.getProperty(key); // version without prefix
        if(value == null) {
          // Locale.ENGLISH keeps the upper-casing independent of the default locale, so a key like
          // "lang" always maps to "LANG".
          key = key.toUpperCase(Locale.ENGLISH);
          value = props.getProperty(key);
        }
      }
      return value;
    } catch(Throwable th) {
      throwConfigurationExceptionWithTrace(th.getClass().getName()
                        + " occurred while obtaining the value for parameter \'"+key+"\' from Properties instance of class "
                        + props.getClass().getName(), th);
      // throwConfigurationExceptionWithTrace always throws, but the compiler cannot see that, so
      // this return is only there to satisfy it.
      return null; // never reached
    }
  }



  private boolean containsProperty(Properties props, String prefix, String key) throws RfcInvalidConfigurationException {
    try {
      return
        props.containsKey(prefix + key)
        || props.containsKey(key) // version without prefix
        || props.containsKey(key.toUpperCase(Locale.ENGLISH));
    } catch(Throwable th) {
        throwConfigurationExceptionWithTrace(th.getClass().getName()
                            +" occurred while checking the key existence for parameter \'"+key+"\' in Properties instance of class "
                            + props.getClass().getName(), th);
      // Only there for the compiler, as in findProperty; the preceding call always throws.
      return false; //never reached
    }
  }

  private int toInt(Properties props, String prefix, String key, int defaultValue) throws RfcInvalidConfigurationException {
    String value = getTrimmedProperty(props, prefix, key);
    if(value == null)
      return defaultValue;
    try {
      return Integer.parseInt(value);
    } catch(NumberFormatException nfe) {
      throwConfigurationExceptionWithTrace("Parameter \'" + key + "\' value \'" + value + "\' is not a number", nfe);
      return defaultValue; // never reached
    }
  }

  private long toMillis(Properties props, String prefix, String key) throws RfcInvalidConfigurationException {
    int seconds = toInt(props, prefix, key, -1);
    return seconds < 0 ? -1L : seconds * 1000L;
  }

  protected boolean toBoolean(String arg) {
    if(arg == null)
      return false;
    else {
      arg = arg.trim().toLowerCase(Locale.ENGLISH);
      // Case-insensitive, surrounding blanks are ignored, and only "1", "true" or "yes" count as
      // true. Null and all other values are false.
      return    arg.equals("1")
             || arg.equals("true")
             || arg.equals("yes");
    }
  }

  protected String getRightTrimmedProperty(Properties props, String prefix, String key) throws RfcInvalidConfigurationException {
    String value = findProperty(props, prefix, key);
    if(value != null) {
      value = rightTrim(value);
      // A value that is empty after trimming is treated as absent.
      if(value.length() == 0)
        value = null;
    }
    return value;
  }



  protected String getTrimmedProperty(Properties props, String prefix, String key) throws RfcInvalidConfigurationException {
    String value = findProperty(props, prefix, key);
    if(value != null) {
      value = value.trim();
      if(value.length() == 0)
        value = null;
    }
    return value;
  }



  protected String rightTrim(String str) {
    if(str != null) {
      int i;
      int last = str.length() - 1;
      // Any char up to ' ', including tabs and control chars, counts as trailing blank, as in
      // String.trim. An all-blank string becomes "".
      for(i = last; i >= 0 && str.charAt(i) <= ' '; --i);
      if(i < last)
        str = str.substring(0, i+1);
    }
    return str;
  }



  /**
   * Gets the <tt>communication_cp</tt> value of this configuration.
   * @return the <tt>communication_cp</tt> value that was specified, if any
   */
  public String getCommunication_cp() {
    return communication_cp;
  }

  /**
   * Provides information whether delta management is activated for this connection or not.
   * @return <tt>true</tt> if delta management is activated for this connection, <tt>false</tt> otherwise.
   */
  public boolean isDeltaManagementOn() {
    return useDeltaManagement;
  }

  public boolean useSncWithoutSSO() {
    return snc_mode == RFC_SNC_MODE_ON && !sncUseSSO;
  }

  public boolean isSticky() {
    return sticky;
  }

  public String getStickyAppserver() {
    return stickyAppserver;
  }

  public void setStickyAppserver( String newLU ) {
      stickyAppserver = newLU;
  }
    
  public void setSysnr( String newSysnr )  {
     sysnr = newSysnr;
  }

  public void setGwserv( String newGwserv )  {
     gwserv = newGwserv;
  }
  
  public void setSncPartnerName( String newSncPartnerName ) {
      snc_partnername = newSncPartnerName;
  }

  /**
   * The message server service, or "sapms" followed by the system ID if none is set.
   */
  public String getDerivedMsserv() {
    return msserv != null ? msserv : r3name != null ? "sapms" + r3name : null;
  }

  public boolean isBasXMLAllowed() {
    return basXMLAllowed;
  }

  /**
   * Serialization format the client asks for: 0 for the classic one, else bit 1 for column based
   * plus the compression bits of NgRfcUtilCompression.
   */
  public int getSerializationFormat() {
    return serializationFormat;
  }

  public String getOIDCBearerToken() throws RfcInvalidConfigurationException {
    return getTrimmedProperty(properties, propertyPrefix, "oidc_bearer_token");
  }

  public boolean useTlsClientCertLogon() {
    return tlsClientCertLogon;
  }

  public String getWebSocketHost() {
    return wshost;
  }

  public int getWebSocketPort() {
    return wsport;
  }

  public boolean useTLS() {
    return useTls;
  }

  public boolean isTLSTrustAll() {
    return tlsTrustAll;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  /**
   * The proxy password as stored, encrypted like the password.
   */
  public byte[] getProxyPasswd() {
    return proxyPasswd;
  }

  public long getPingCheckInterval() {
    return pingCheckInterval;
  }

  public long getPingPeriod() {
    return pingPeriod;
  }

  public long getPongTimeout() {
    return pongTimeout;
  }

  public SSLContext getSSLContext() {
    return sslContext;
  }

  public void setSSLContext(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

}
