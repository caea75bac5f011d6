/*
 * Queries a message server through native `LG` calls for its logon groups, application servers and
 * system id, caches the results, and exposes them through state-checked getters. Either
 * constructor or `setProperties` first validates the host and service or system-id inputs and
 * derives the service from the system id when no service is given, then `refresh` fills the two
 * lists and the system id. Every getter except `getName` throws unless `state` is `VALID`.
 * `deleted`, `updated` and `valid` move `state`, so a holder of this object learns of
 * configuration changes on its next call.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoLogonGroup;
import com.sap.conn.jco.ms.MessageServerQueryException;
import com.sap.conn.rfc.driver.LG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class DefaultMessageServer implements MessageServerInternal {
   private static final String mshostProp = "mshost";
   private static final String msservProp = "msserv";
   private static final String sysidProp = "sysid";
   private static final String saprouterProp = "saprouter";
   /**
    * Display name used in error messages; the host-based constructor sets it to the host.
    */
   private String name;
   private String mshost;
   private String msserv;
   /**
    * Filled by `refresh`, either from a parsed application server name or from a separate native
    * query; `setProperties` resets it so a new configuration gets its id again.
    */
   private String sid;
   private String saprouter;
   /**
    * Basis of `hashCode`, `equals` and `matchesProperties`; stays null when only the name
    * constructor ran.
    */
   private Properties properties;
   private List<JCoLogonGroup> logonGroups;
   private List<JCoApplicationServer> appServers;
   /**
    * Gate for every getter except `getName`; a server built by name starts `CHANGED` and must get
    * `setProperties` or `valid` before its data can be read.
    */
   private MessageServerState state;

   DefaultMessageServer(String name) {
      this.name = name;
      this.state = MessageServerState.CHANGED;
   }

   DefaultMessageServer(String mshost, String msserv, String sysid, String saprouter, boolean refresh) throws JCoException {
      // Fails before any field is set, so a rejected call leaves no half-built object.
      checkProperties("mshost", mshost, "msserv", msserv, "sysid", sysid);
      saprouter = stripSapRouterString(saprouter);
      this.name = mshost;
      this.mshost = mshost;
      // A missing service is derived from the system id, e.g. sysid "ABC" gives "sapmsABC"; the
      // check above guarantees one of the two is present.
      this.msserv = msserv != null ? msserv : computeMsServFromSid(sysid);
      this.saprouter = saprouter;
      // Only the values actually given are stored, so absent ones stay out of the map and do not
      // affect `equals` or `hashCode`.
      this.properties = new Properties();
      this.properties.put("mshost", mshost);
      if(msserv != null) {
         this.properties.put("msserv", msserv);
      }

      if(sysid != null) {
         this.properties.put("sysid", sysid);
      }

      if(saprouter != null) {
         this.properties.put("saprouter", saprouter);
      }

      if(refresh) {
         this.refresh();
      }

      // With `refresh` false the object becomes `VALID` while the lists and `sid` are still null,
      // so the getters return null until a refresh runs.
      this.state = MessageServerState.VALID;
   }

   public void setProperties(Properties props) throws JCoException {
      String mshost = props.getProperty("jco.message_server.host");
      String msserv = props.getProperty("jco.message_server.service");
      String sysid = props.getProperty("jco.message_server.system_id");
      checkProperties("jco.message_server.host", mshost, "jco.message_server.service", msserv, "jco.message_server.system_id", sysid);
      this.mshost = mshost;
      // Cleared before `refresh` so that refresh fetches the system id again instead of keeping
      // the one from a previous configuration.
      this.sid = null;
      this.msserv = msserv != null ? msserv : computeMsServFromSid(sysid);
      this.saprouter = stripSapRouterString(props.getProperty("jco.message_server.saprouter"));
      // The given object is kept as is and later compared by `matchesProperties`, `equals` and
      // `hashCode`.
      this.properties = props;
      // A failing refresh throws before `state` is set, so the object keeps its earlier state.
      this.refresh();
      this.state = MessageServerState.VALID;
   }

   /**
    * Only the host is mandatory; the service and system id may each be null as long as not both
    * are.
    */
   protected static void checkProperties(String mshostPropName, String mshost, String msservPropName, String msserv, String sysidPropName, String sysid) throws JCoException {
      if(mshost == null) {
         throw new JCoException(101, "Mandatory property " + mshostPropName + " is missing");
      } else if(msserv == null && sysid == null) {
         throw new JCoException(101, "Either " + msservPropName + " or " + sysidPropName + " must be specified");
      }
   }

   /**
    * Each of the four keys must have equal values in both sets, where absent in both counts as
    * equal.
    */
   public boolean matchesProperties(Properties toCheck) {
      return isPropertyValueEqual("jco.message_server.host", this.properties, toCheck) && isPropertyValueEqual("jco.message_server.service", this.properties, toCheck) && isPropertyValueEqual("jco.message_server.saprouter", this.properties, toCheck) && isPropertyValueEqual("jco.message_server.system_id", this.properties, toCheck);
   }

   private static boolean isPropertyValueEqual(String key, Properties cached, Properties actual) {
      String actualValue = actual.getProperty(key);
      String cachedValue = cached.getProperty(key);
      // The `==` test covers both values being null; otherwise equality needs a non-null cached
      // value.
      return cachedValue == actualValue || cachedValue != null && cachedValue.equals(actualValue);
   }

   protected static String computeMsServFromSid(String sid) {
      // Returns null for a null id, so `getServiceName` is null until the system id is known.
      return sid == null?null:(new StringBuilder(5 + sid.length())).append("sapms").append(sid).toString();
   }

   public String getName() {
      return this.name;
   }

   public String getHostName() {
      this.checkState();
      return this.mshost;
   }

   public String getServiceName() {
      this.checkState();
      // Derived from the system id, unlike `getServicePort`, which returns the stored service as
      // configured or derived.
      return computeMsServFromSid(this.sid);
   }

   public String getServicePort() {
      this.checkState();
      return this.msserv;
   }

   public String getSystemId() {
      this.checkState();
      return this.sid;
   }

   public String getSAPRouterString() {
      this.checkState();
      return this.saprouter;
   }

   /**
    * Null if the server was marked valid without a refresh.
    */
   public List<JCoLogonGroup> getLogonGroups() {
      this.checkState();
      return this.logonGroups;
   }

   /**
    * Safe to call before any refresh: a null name or an unfilled list gives false, and names are
    * matched exactly.
    */
   public boolean containsLogonGroup(String logonGroupName) {
      if(logonGroupName != null && this.logonGroups != null) {
         Iterator<JCoLogonGroup> iterator = this.logonGroups.iterator();

         while(iterator.hasNext()) {
            JCoLogonGroup lg = iterator.next();
            if(logonGroupName.equals(lg.getName())) {
               return true;
            }
         }
      }

      return false;
   }

   private void checkState() {
      if(this.state != MessageServerState.VALID) {
         // The state's `describe` text is appended directly to the name, e.g. "Message server X
         // was changed. ...".
         throw new JCoRuntimeException(182, "JCO_ERROR_MESSAGE_SERVER_DATA_INVALID", "Message server " + this.name + this.state.describe());
      }
   }

   public List<JCoApplicationServer> getApplicationServers() {
      this.checkState();
      return this.appServers;
   }

   /**
    * Synchronized so concurrent refreshes do not interleave their writes to the two lists and
    * `sid`.
    */
   public final synchronized void refresh() throws MessageServerQueryException {
      // With a router the address becomes router + "/H/" + host, e.g. "R" and "h" give "R/H/h";
      // without one the bare host is used.
      String mshostWithSapRouter = this.saprouter == null?this.mshost:(new StringBuilder(this.saprouter.length() + 3 + this.mshost.length())).append(this.saprouter).append("/H/").append(this.mshost).toString();
      // The native call fills slot 0 with logon group entries and slot 1 with application server
      // entries.
      String[][][][] outer_result = new String[2][][][];
      int rc = LG.nativeLgApplSrvInfo_Host(mshostWithSapRouter, this.msserv, outer_result);
      String errMsg;
      if(rc != 0) {
         errMsg = LG.createErrorMessage(rc, this.mshost, null);
         // Negative codes become a checked `MessageServerQueryException`, positive ones an
         // unchecked `JCoRuntimeException` with group 108.
         if(rc < 0) {
            throw new MessageServerQueryException(errMsg);
         } else {
            throw new JCoRuntimeException(108, errMsg);
         }
      } else {
         // Servers are parsed before the system id check below, because parsing may already set
         // `sid` from a server name and so skip the second native query.
         this.logonGroups = this.createLogonGroups(outer_result[0]);
         this.appServers = this.createApplicationServers(outer_result[1]);
         if(this.sid == null) {
            String[] SID_result = new String[1];
            rc = LG.nativeGetSID(mshostWithSapRouter, this.msserv, SID_result);
            if(rc != 0) {
               errMsg = LG.createErrorMessage(rc, this.mshost, null);
               if(rc < 0) {
                  throw new MessageServerQueryException(errMsg);
               } else {
                  throw new JCoRuntimeException(108, errMsg);
               }
            } else if(SID_result[0] != null && SID_result[0].length() != 0) {
               // Only a non-empty result is accepted; null or empty fails with a message saying
               // which of the two came back.
               this.sid = SID_result[0];
            } else {
               throw new JCoRuntimeException(108, (new StringBuilder(74 + this.mshost.length())).append("Request to message server on host ").append(this.mshost).append(" succeeded but ").append(SID_result[0] == null?"no":"an empty").append(" SID was returned").toString());
            }
         }
      }
   }

   /**
    * Each entry is an array of key/value rows; the first row keyed "group" yields one group and
    * later rows of that entry are ignored, while an entry without such a row adds nothing.
    */
   protected List<JCoLogonGroup> createLogonGroups(String[][][] lg_result) {
      if(lg_result != null && lg_result.length != 0) {
         ArrayList<JCoLogonGroup> lgs = new ArrayList<>(lg_result.length);
         String[][][] entries = lg_result;
         int entryCount = lg_result.length;

         // A null or empty result returns the shared immutable empty list rather than an
         // `ArrayList`.
         for(int entryIdx = 0; entryIdx < entryCount; ++entryIdx) {
            String[][] entry = entries[entryIdx];
            String[][] rows = entry;
            int rowCount = entry.length;

            for(int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
               String[] row = rows[rowIdx];
               if("group".equals(row[0])) {
                  lgs.add(new DefaultLogonGroup(this, row[1]));
                  break;
               }
            }
         }

         return lgs;
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * Builds one server per entry whatever its rows hold; a three-part server name fixes host and
    * system number and then takes precedence over hostname and port rows in that entry.
    */
   protected List<JCoApplicationServer> createApplicationServers(String[][][] as_result) {
      if(as_result != null && as_result.length != 0) {
         ArrayList<JCoApplicationServer> ass = new ArrayList<>(as_result.length);
         String[][][] entries = as_result;
         int entryCount = as_result.length;

         for(int entryIdx = 0; entryIdx < entryCount; ++entryIdx) {
            String[][] entry = entries[entryIdx];
            // Stays true until a server name splits into three parts; rows processed before the
            // name row still see true, so row order affects which fields get set.
            boolean usesNewASName = true;
            DefaultApplicationServer as = new DefaultApplicationServer(this);
            String[][] rows = entry;
            int rowCount = entry.length;

            for(int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
               String[] row = rows[rowIdx];
               String key = row[0];
               String value;
               if("asname".equals(key)) {
                  value = row[1];
                  as.setAppServerName(value);
                  String[] tokens = splitASName(value);
                  if(tokens != null && tokens.length == 3) {
                     usesNewASName = false;
                     // The first server whose name splits supplies the system id when none is
                     // known yet, e.g. "host_ABC_00" gives "ABC".
                     if(this.sid == null) {
                        this.sid = tokens[1];
                     }

                     as.setHostNameWithoutDomain(tokens[0]);
                     as.setSystemNumber(tokens[2]);
                  } else {
                     as.setHostNameWithoutDomain(value);
                  }
               } else if("hostname".equals(key) || "hadrstr".equals(key)) {
                  // With an unsplit name the short host is cut from the full name; with a split
                  // name the short host came from the name and only the full name is set.
                  if(usesNewASName) {
                     value = row[1];
                     as.setFullHostName(value);
                     as.setHostNameWithoutDomain(extractHostNameFromFQDN(value));
                  } else {
                     as.setFullHostName(row[1]);
                  }
               } else if(usesNewASName && ("port".equals(key) || "snrstr".equals(key))) {
                  // Port rows are used only when the name gave no system number, e.g. port "3312"
                  // gives "12".
                  as.setSystemNumber(extractSysNrFromPort(row[1]));
               } else if("sapserv".equals(key)) {
                  as.setSapServices(row[1]);
               } else if("snc".equals(key)) {
                  as.setSnc(row[1]);
               }
            }

            ass.add(as);
         }

         return ass;
      } else {
         return Collections.emptyList();
      }
   }

   private static String[] splitASName(String asName) {
      if(asName == null) {
         return null;
      } else {
         int len = asName.length();
         // Needs '_' seven and three chars from the end and two trailing digits, e.g.
         // "host_ABC_00" (length 11) splits into "host", "ABC", "00"; anything else gives null.
         return len > 7 && asName.charAt(len - 7) == 95 && asName.charAt(len - 3) == 95 && Character.isDigit(asName.charAt(len - 2)) && Character.isDigit(asName.charAt(len - 1))?new String[]{asName.substring(0, len - 7), asName.substring(len - 6, len - 3), asName.substring(len - 2)}:null;
      }
   }

   private static String extractSysNrFromPort(String port) {
      if(port == null) {
         return null;
      } else {
         int len = port.length();
         if(len > 3) {
            char c1 = port.charAt(len - 2);
            char c2 = port.charAt(len - 1);
            // Takes the last two characters only when both are ASCII digits and the port is longer
            // than three chars; otherwise null.
            if(c1 <= 57 && c1 >= 48 && c2 <= 57 && c2 >= 48) {
               return (new StringBuilder(2)).append(c1).append(c2).toString();
            }
         }

         return null;
      }
   }

   private static String extractHostNameFromFQDN(String fullHostName) {
      if(fullHostName == null) {
         return null;
      } else {
         int len = fullHostName.length();
         if(len == 0) {
            return null;
         } else {
            char ch = fullHostName.charAt(len - 1);
            if((ch < 97 || ch > 122) && (ch < 65 || ch > 90)) {
               return fullHostName;
            } else {
               int idx = fullHostName.indexOf(46, 0);
               // Cuts at the first '.', e.g. "node.corp.local" gives "node"; a name with no dot or
               // a leading dot is returned unchanged.
               return idx > 0?fullHostName.substring(0, idx):fullHostName;
            }
         }
      }
   }

   private static String stripSapRouterString(String saprouter) {
      if(saprouter == null) {
         return null;
      } else {
         int len = saprouter.length();
         if(len == 0) {
            return null;
         } else {
            // A trailing "/H/" is dropped because `refresh` and `getApplicationServerForLgGroup`
            // append their own; an empty string is treated as no router.
            return saprouter.endsWith("/H/")?saprouter.substring(0, len - 3):saprouter;
         }
      }
   }

   /**
    * Asks the message server live for the servers of one logon group instead of reading the cached
    * list, and needs `VALID` state.
    */
   public List<JCoApplicationServer> getApplicationServerForLgGroup(String logonGroupName) throws MessageServerQueryException {
      this.checkState();
      String mshostWithSapRouter = this.saprouter == null?this.mshost:(new StringBuilder(this.saprouter.length() + 3 + this.mshost.length())).append(this.saprouter).append("/H/").append(this.mshost).toString();
      String[][][][] outer_result = new String[1][][][];
      int rc = LG.nativeGetAsForLG(mshostWithSapRouter, this.msserv, logonGroupName, outer_result);
      if(rc != 0) {
         String errMsg;
         // Codes -6, -9 and -14 do not throw: they are only traced and parsing continues, which
         // gives an empty list when no entries came back.
         if(rc != -6 && rc != -9 && rc != -14) {
            errMsg = LG.createErrorMessage(rc, this.mshost, logonGroupName);
            if(rc < 0) {
               throw new MessageServerQueryException(errMsg);
            }

            throw new JCoRuntimeException(108, errMsg);
         }

         if(Trace.isOn(2)) {
            errMsg = LG.createErrorMessage(rc, this.mshost, logonGroupName);
            Trace.fireTrace(2, (new StringBuilder(errMsg.length() + 9)).append("[JCoAPI] ").append(errMsg).toString());
         }
      }

      // Parsing can also set `sid` when it is still unknown, as in `refresh`.
      List<JCoApplicationServer> applicationServers = this.createApplicationServers(outer_result[0]);
      if(Trace.isOn(16)) {
         Trace.fireTrace(16, (new StringBuilder(250)).append("[JCoAPI] Queried application servers from ").append(this.mshost).append(" for logon group \"").append(logonGroupName).append("\": ").append(applicationServers).toString());
      }

      return applicationServers;
   }

   public void deleted() {
      this.state = MessageServerState.DELETED;
   }

   public void updated() {
      this.state = MessageServerState.CHANGED;
   }

   public void valid() {
      this.state = MessageServerState.VALID;
   }

   /**
    * Hash uses only the properties while `equals` also compares state, so equal objects still get
    * equal hashes.
    */
   public int hashCode() {
      return this.properties.hashCode();
   }

   public boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else if(!(obj instanceof DefaultMessageServer)) {
         return false;
      } else {
         DefaultMessageServer ms = (DefaultMessageServer)obj;
         // Two servers with the same properties differ while one of them is in another state.
         return this.properties.equals(ms.properties) && this.state.equals(ms.state);
      }
   }

   public String toString() {
      return "name: " + this.name + ", state: " + this.state + ", props: " + this.properties.toString();
   }
}
