/*
 * Holds the settings a registered RFC server uses to sign on at a gateway, read from jco.server.*
 * properties, and renders them as a connect string. setProperties must run first to fill the
 * fields. checkParameters then demands a program ID, gateway host and gateway service and checks
 * the service's format. It may replace a sapgw$$ or sapgw$$s placeholder with a concrete name
 * built from AbSysInfo.systemNumber. toString and the getters read the values as they stand after
 * these steps, so a rewritten service is what they report.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

public final class RfcRegisterInfo extends RfcAcceptInfo {
   protected String groupKey;
   protected String progid;
   protected String gwhost;
   protected String gwserv;
   protected String saprouter;
   /**
    * Set only in setProperties; when false the SNC name, quality and library are not read from the
    * properties at all.
    */
   protected boolean snc_mode = false;
   /**
    * Left at 0 unless SNC is on; with SNC on and no valid jco.server.snc_qop it becomes 8.
    */
   protected byte snc_qop;
   protected String snc_myname;
   protected String snc_lib;

   public String getDestination() {
      return this.progid;
   }

   /**
    * Required values are checked in the order progid, gwhost, gwserv, so only the first missing
    * one is reported; all errors here use code 19 with 101 and a non-retryable-style true flag as
    * passed to RfcException.
    */
   public void checkParameters() throws RfcException {
      if(this.progid == null) {
         throw new RfcException(19, "Parameter registered server program ID (\'jco.server.progid\') is missing", 101, 0L, true);
      } else if(this.gwhost == null) {
         throw new RfcException(19, "Parameter gateway host (\'jco.server.gwhost\') is missing", 101, 0L, true);
      } else if(this.gwserv == null) {
         throw new RfcException(19, "Parameter gateway service (\'jco.server.gwserv\') is missing", 101, 0L, true);
      } else {
         boolean throwException = false;
         int len = this.gwserv.length();
         char c;
         // A four-character service must be all digits, such as "3300"; "33a0" sets the error
         // flag.
         if(len == 4) {
            if(!isNumericString(this.gwserv, 4)) {
               throwException = true;
            }
         } else if(this.gwserv.startsWith("sapgw")) {
            // The condition is false only for exactly "sapgw$$" or "sapgw$$s" (36 is '$', 115 is
            // 's'), so every other sapgw value takes this literal-format branch.
            if(len <= 6 || this.gwserv.charAt(5) != 36 || this.gwserv.charAt(6) != 36 || len != 7 && (len != 8 || this.gwserv.charAt(7) != 115)) {
               // Only "sapgw##" (7 chars) or "sapgw##s" (8 chars) can pass; "sapgw1" or
               // "sapgw0001" fail on length alone.
               if(len < 7 || len > 8) {
                  throwException = true;
               } else {
                  c = 0;

                  // Positions 5 and 6 must be digits '0' to '9' (48 to 57), so "sapgw0a" fails.
                  for(int i = 5; i < 7; ++i) {
                     c = this.gwserv.charAt(i);
                     if(c < 48 || c > '\u0039') {
                        throwException = true;
                        break;
                     }
                  }

                  // An eighth character is allowed only as 's', as in "sapgw00s"; "sapgw00x"
                  // fails.
                  if(len == 8 && this.gwserv.charAt(7) != 115) {
                     throwException = true;
                  }
               }
            } else {
               // sapgw$$ / sapgw$$s: the instance number is taken from the environment
               if(AbSysInfo.systemNumber == null || AbSysInfo.systemNumber.length() == 0) {
                  throw new RfcException(19, "\'" + this.gwserv + "\' as value for \'" + "jco.server.gwserv" + "\' requires SAPSYSTEM to be set in the environment", 101, 0L, true);
               }

               // Under JStartup the placeholder is accepted only if the INSTANCE_NAME profile
               // parameter starts with 'D' (68); an empty or missing name also fails.
               if(Environment.inJStartup()) {
                  String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                  boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 68;
                  if(!isDualStack) {
                     throw new RfcException(19, "\'" + this.gwserv + "\' as value for \'" + "jco.server.gwserv" + "\' is only valid in a dual stack environment", 101, 0L, true);
                  }
               }

               // The system number must be exactly two digits: with "05", "sapgw$$" becomes
               // "sapgw05" and "sapgw$$s" becomes "sapgw05s"; a value like "5" leaves gwserv
               // unchanged and ends in the format error below.
               if(AbSysInfo.systemNumber.length() == 2 && isNumericString(AbSysInfo.systemNumber, 2)) {
                  if(len == 7) {
                     this.gwserv = (new StringBuilder(7)).append("sapgw").append(AbSysInfo.systemNumber).toString();
                  } else {
                     this.gwserv = (new StringBuilder(8)).append("sapgw").append(AbSysInfo.systemNumber).append('s').toString();
                  }
               } else {
                  throwException = true;
               }
            }
         }

         // One message covers every rejected format, quoting gwserv as it stands at this point.
         if(throwException) {
            throw new RfcException(19, "Parameter gateway service (\'jco.server.gwserv\') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of \'" + this.gwserv + "\'", 101, 0L, true);
         }

      }
   }

   /**
    * Checks only the first len characters, from the last one back; callers pass a len no larger
    * than the string, since a shorter string would throw StringIndexOutOfBoundsException.
    */
   private static boolean isNumericString(String str, int len) {
      for(int i = len - 1; i >= 0; --i) {
         char c = str.charAt(i);
         if(c < 48 || c > '\u0039') {
            return false;
         }
      }

      return true;
   }

   /**
    * The superclass reads its properties first; each field set here is overwritten, with absent
    * keys becoming null.
    */
   public void setProperties(Properties props) {
      super.setProperties(props);
      this.groupKey = props.getProperty("jco.server.group_key");
      this.progid = props.getProperty("jco.server.progid");
      this.gwhost = props.getProperty("jco.server.gwhost");
      this.gwserv = props.getProperty("jco.server.gwserv");
      this.saprouter = props.getProperty("jco.server.saprouter");
      this.snc_mode = JCoRuntime.toBoolean(props.getProperty("jco.server.snc_mode"));
      if(this.snc_mode) {
         this.snc_myname = props.getProperty("jco.server.snc_myname");
         String qop = props.getProperty("jco.server.snc_qop");
         if(qop != null) {
            try {
               // parseByte rejects non-numeric text and values outside -128..127, so "300" or
               // "high" fall back to 8.
               this.snc_qop = Byte.parseByte(qop);
            } catch (Exception ex) {
               this.snc_qop = 8;
            }
         } else {
            this.snc_qop = 8;
         }

         this.snc_lib = props.getProperty("jco.server.snc_lib");
      }

   }

   /**
    * Program ID, SAProuter string and SNC name are quoted when they contain a space (32), so "MY
    * PROG" yields PROGID="MY PROG"; a null program ID prints as PROGID=null.
    */
   public String toString() {
      StringBuilder buf = new StringBuilder(128);
      if(this.progid != null && this.progid.indexOf(32) >= 0) {
         buf.append("PROGID=\"").append(this.progid).append('\"');
      } else {
         buf.append("PROGID=").append(this.progid);
      }

      if(this.gwhost != null) {
         buf.append(" GWHOST=").append(this.gwhost);
      }

      if(this.gwserv != null) {
         buf.append(" GWSERV=").append(this.gwserv);
      }

      if(this.saprouter != null && this.saprouter.length() > 0) {
         if(this.saprouter.indexOf(32) < 0) {
            buf.append(" SAPROUTER=").append(this.saprouter);
         } else {
            buf.append(" SAPROUTER=\"").append(this.saprouter).append('\"');
         }
      }

      if(this.snc_mode) {
         buf.append(" SNC_MODE=1 SNC_QOP=").append(this.snc_qop);
         if(this.snc_myname != null && this.snc_myname.length() > 0) {
            if(this.snc_myname.indexOf(32) < 0) {
               buf.append(" SNC_MYNAME=").append(this.snc_myname);
            } else {
               buf.append(" SNC_MYNAME=\"").append(this.snc_myname).append('\"');
            }
         }
      }

      // rfc_trace is inherited from RfcAcceptInfo.
      if(this.rfc_trace) {
         buf.append(" TRACE=1");
      }

      return buf.toString();
   }

   public int getConnectionType() {
      return 12;
   }

   /**
    * Returns the character 'R'.
    */
   public char getOwnType() {
      return (char)82;
   }

   public String getGroupKey() {
      return this.groupKey;
   }

   public String getProgramID() {
      return this.progid;
   }

   public String getGatewayHost() {
      return this.gwhost;
   }

   public String getGatewayService() {
      return this.gwserv;
   }

   public String getSAPRouter() {
      return this.saprouter;
   }

   public String getSNCLibrary() {
      return this.snc_lib;
   }

   public String getSNCMyName() {
      return this.snc_myname;
   }

   public byte getSNCQuality() {
      return this.snc_qop;
   }

   public boolean usesSNC() {
      return this.snc_mode;
   }
}
