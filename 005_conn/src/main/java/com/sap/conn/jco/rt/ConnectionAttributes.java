/*
 * Holds the attributes of one RFC connection in package-visible fields that this class only reads,
 * and exposes them through the JCoAttributes getters. For partner host, partner address and system
 * number, the getters ask the AttributesProvider for a current value whenever it reports that
 * cached values may not be used. The CPIC conversation ID always comes from the provider. Release
 * strings are turned into integer release numbers on first demand and memoised, and toString
 * renders every attribute as a labelled line.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.rfc.driver.security.verify.InetAddressUtils;

import java.net.Inet6Address;
import java.net.InetAddress;

public final class ConnectionAttributes implements JCoAttributes {

  // the uid
  static final long serialVersionUID = 3010020140423L;

  String dest;
  String own_host;
  String partner_host;
  InetAddress partner_inetAddress;
  String systnr;
  String sysid;
  String client;
  String user;
  String language;
  String iso_language;
  String own_codepage;
  String partner_codepage;
  String own_charset;
  String partner_charset;
  String own_encoding;
  String partner_encoding;
  byte own_bytes_per_char;
  byte partner_bytes_per_char;
  String own_rel;
  String partner_rel;
  String kernel_rel;
  char partner_type;
  char trace;
  /**
   * 0x20 is the space character that isInitial tests for, so a fresh instance counts as initial
   * until rfc_role is set.
   */
  char rfc_role = 0x20;
  char own_type;
  String sso_ticket;
  /**
   * -1 marks a release number not yet computed; getPartnerReleaseNumber and getKernelReleaseNumber
   * fill these lazily.
   */
  int partner_rel_number = -1;
  int kernel_rel_number = -1;
  /*
   * non persistent fields
   */
  transient AttributesProvider attributesProvider = null;

  ConnectionAttributes(AttributesProvider attribProvider) {
    attributesProvider = attribProvider;
  }

  public final String getDestination() {
    return dest;
  }

  public final String getHost() {
    return own_host;
  }

  /**
   * When the provider allows cached values, the stored field is returned; otherwise the provider
   * supplies the current host. The same switch governs the partner address and the system number.
   */
  public final String getPartnerHost() {
    return attributesProvider.canUseCachedValues() ?
        partner_host                               :
        attributesProvider.getPartnerHost();
  }

  public final InetAddress getPartnerInetAddress() {
    return attributesProvider.canUseCachedValues() ?
        partner_inetAddress                        :
        attributesProvider.getPartnerInetAdress();
  }

  public final String getSystemID() {
    return sysid;
  }

  public final String getSystemNumber() {
    return attributesProvider.canUseCachedValues() ?
        systnr                                     :
        attributesProvider.getInstanceNumber();
  }

  public final String getClient() {
    return client;
  }

  public final String getUser() {
    return user;
  }

  public final String getLanguage() {
    return language;
  }

  public final String getISOLanguage() {
    return iso_language;
  }

  public final String getOwnCodepage() {
    return own_codepage;
  }

  public final String getOwnCharset() {
    return own_charset;
  }

  public final String getOwnEncoding() {
    return own_encoding;
  }

  public final int getOwnBytesPerChar() {
    return own_bytes_per_char;
  }

  public final String getPartnerCodepage() {
    return partner_codepage;
  }

  public final String getPartnerCharset() {
    return partner_charset;
  }

  public final String getPartnerEncoding() {
    return partner_encoding;
  }

  public final int getPartnerBytesPerChar() {
    return partner_bytes_per_char;
  }

  public final String getRelease() {
    return own_rel;
  }

  public final String getPartnerRelease() {
    return partner_rel;
  }

  public final String getKernelRelease() {
    return kernel_rel;
  }

  public final char getPartnerType() {
    return partner_type;
  }

  /**
   * Only 'X' or 'x' count as trace on; a space, the zero char or any other value means off.
   */
  public final boolean getTrace() {
    return ((trace == 'X') || (trace == 'x'));
  }

  public final char getRfcRole() {
    return rfc_role;
  }

  public final char getType() {
    return own_type;
  }

  /**
   * Never cached; each call asks the provider.
   */
  public final String getCPICConversationID() {
    return attributesProvider.getConversationID();
  }

  public final String getSSOTicket() {
    return sso_ticket;
  }
  
  
  /* (non-Javadoc)
   * @see com.sap.conn.jco.JCoAttributes#getPartnerReleaseNumber()
   */
  public final int getPartnerReleaseNumber() {
    // Checked twice, with the second check under the instance lock. A computed value of zero or
    // less is returned as 0 without being stored, so the field stays -1 and later calls recompute
    // it, for example while partner_rel is still null or empty.
    if (partner_rel_number < 0) {
      synchronized(this) {
        if (partner_rel_number < 0) {
          int relNumber = determineReleaseNumber(partner_rel);
          if(relNumber <= 0){
            return 0;
          }
          partner_rel_number =  relNumber;
          }
      }
    }
    return partner_rel_number;

  }
  
  /**
   * Same lazy scheme as the partner number, applied to kernel_rel.
   */
  final int getKernelReleaseNumber() {
    if (kernel_rel_number < 0) {
      synchronized(this) {
    		if (kernel_rel_number < 0) {
		    	int relNumber = determineReleaseNumber(kernel_rel);
			    if(relNumber <= 0){
    				return 0;
			    }
    			kernel_rel_number =  relNumber;
    		}
      }
    }
    return kernel_rel_number;
  }
  
  private int determineReleaseNumber(String releaseString){
    int releaseNumber = 0;
    if((releaseString == null) || (releaseString.length() <= 0)){
      return 0;
      }
    // The first two characters are read as digits weighted 100 and 10. The third counts as a digit
    // if it is one, and otherwise as its distance from 'A'. Example: "740" gives 700+40+0 = 740,
    // and "71B" gives 700+10+1 = 711.
    releaseNumber = (releaseString.charAt(0) - '0')*100;
    releaseNumber += (releaseString.charAt(1) - '0')*10;
    if(Character.isDigit(releaseString.charAt(2))){
      releaseNumber += (releaseString.charAt(2) - '0');
    }
    else{
      releaseNumber += (releaseString.charAt(2) - 'A');
    }
    return releaseNumber;
  }
  /**
   * Produces a string representation of this object containing a list
   * of all attributes names and their string representation values of this connection.
   * @return A string representation of attributes.
   */
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DEST:                  ");
    sb.append(dest);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_HOST:              ");
    sb.append(own_host);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARTNER_HOST:          ");
    // Partner host and system number go through their getters, so the text follows the provider's
    // current values, unlike the fields appended directly.
    sb.append(getPartnerHost());
    sb.append(JCoRuntime.CRLF);
    InetAddress partner_ipAddress = getPartnerInetAddress();
    if (partner_ipAddress != null) {
      String ipAsString = null;
      // An IPv4-compatible IPv6 address is printed in IPv4 form through InetAddressUtils. Every
      // other address uses getHostAddress, and a null address prints as Not available.
      if ((partner_ipAddress instanceof Inet6Address) && ((Inet6Address) partner_ipAddress).isIPv4CompatibleAddress()) {
        ipAsString = InetAddressUtils.getIPv4Address((Inet6Address) partner_ipAddress);
      } else {
        ipAsString = partner_ipAddress.getHostAddress();
      }
      sb.append("PARTNER_IP:            ");
      sb.append(ipAsString);
      sb.append(JCoRuntime.CRLF);
    } else {
      sb.append("PARTNER_IP:            ");
      sb.append("Not available");
      sb.append(JCoRuntime.CRLF);
    }
    sb.append("SYSTNR:                ");
    sb.append(getSystemNumber());
    sb.append(JCoRuntime.CRLF);
    sb.append("SYSID:                 ");
    sb.append(sysid);
    sb.append(JCoRuntime.CRLF);
    sb.append("CLIENT:                ");
    sb.append(client);
    sb.append(JCoRuntime.CRLF);
    sb.append("USER:                  ");
    sb.append(user);
    sb.append(JCoRuntime.CRLF);
    sb.append("LANGUAGE:              ");
    sb.append(language);
    sb.append(JCoRuntime.CRLF);
    sb.append("ISO_LANGUAGE:          ");
    sb.append(iso_language);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_CODEPAGE:          ");
    sb.append(own_codepage);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_CHARSET:           ");
    sb.append(own_charset);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_ENCODING:          ");
    sb.append(own_encoding);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_BYTES_PER_CHAR:    ");
    sb.append(own_bytes_per_char);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARTNER_CODEPAGE:      ");
    sb.append(partner_codepage);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARTNER_CHARSET:       ");
    sb.append(partner_charset);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARTNER_ENCODING:      ");
    sb.append(partner_encoding);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARNER_BYTES_PER_CHAR: ");
    sb.append(partner_bytes_per_char);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_REL:               ");
    sb.append(own_rel);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARTNER_REL:           ");
    sb.append(partner_rel);
    sb.append(JCoRuntime.CRLF);
    sb.append("PARTNER_TYPE:          ");
    sb.append(partner_type);
    sb.append(JCoRuntime.CRLF);
    sb.append("KERNEL_REL:            ");
    sb.append(kernel_rel);
    sb.append(JCoRuntime.CRLF);
    sb.append("TRACE:                 ");
    sb.append(trace);
    sb.append(JCoRuntime.CRLF);
    sb.append("RFC_ROLE:              ");
    sb.append(rfc_role);
    sb.append(JCoRuntime.CRLF);
    sb.append("OWN_TYPE:              ");
    sb.append(own_type);
    sb.append(JCoRuntime.CRLF);
    sb.append("CPIC_CONVID:           ");
    sb.append(getCPICConversationID());
    sb.append(JCoRuntime.CRLF);
    // Only the first ten characters of the SSO ticket are printed, followed by an ellipsis; the
    // line is omitted when there is no ticket.
    if(sso_ticket != null){
      sb.append("SSOTICKET:             ");
      sb.append(sso_ticket.substring(0, 10)+"...");
      sb.append(JCoRuntime.CRLF);
    }
    return sb.toString();
  }

  protected boolean isInitial() {
    return rfc_role == ' ';
  }

  /**
   * Supplies live values for attributes that can change over a connection's life.
   * canUseCachedValues decides, on each getter call, whether these live values or the stored
   * fields are returned.
   */
  interface AttributesProvider {
    public static final String STR_UNKNOWN = "<unknown>";

    /**
     * returns if this provide can use cached values for its connectionAttributes
     */
    boolean canUseCachedValues();
    
    /**
     * called when a current value of conversationID is needed
     */
    String getConversationID();

    /**
     * called when current value of partner host is needed
     */
    String getPartnerHost();

    /**
     * called when current value of partner inetaddress is needed
     */
    InetAddress getPartnerInetAdress();

    /**
     * called when current value of instance number is needed
     */
    String getInstanceNumber();

  }
}
