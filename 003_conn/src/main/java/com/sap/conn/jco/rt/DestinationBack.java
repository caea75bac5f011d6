/*
 * Destination named "BACK" that routes calls back to the partner of the server call running on the
 * current thread. Nearly every getter and execute first resolves the DefaultServerWorker bound to
 * that thread, then reads that worker's connection, server or attributes. These methods therefore
 * work only inside a server thread and otherwise throw a JCoRuntimeException. tRFC, bgRFC, TID,
 * password and custom-destination operations throw UnsupportedOperationException, and the pool
 * values are fixed.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

public class DestinationBack extends InternalDestination {

  /**
   * Shared lookup for the worker of the current thread. A null worker means the caller is not
   * inside a server call, and this is reported with group 128 and key JCO_ERROR_NOT_SUPPORTED.
   */
  static DefaultServerWorker getThreadLocalServerWorker() {
    DefaultServerWorker worker = DefaultServerWorker.getThreadLocalServerWorker();
    if (worker == null) {
      throw new JCoRuntimeException(128,
          "JCO_ERROR_NOT_SUPPORTED", "A callback can only be executed in a server thread");
    }
    return worker;
  }

  /**
   * Synchronous calls go through the callback handler of the current worker rather than through a
   * connection pool.
   */
  void execute(AbapFunction fct) throws JCoException {
    getThreadLocalServerWorker().getCallbackHandler().execute(fct);
  }

  void execute(AbapFunction fct, String tid, String queueName) {
    throw new UnsupportedOperationException("tRFC calls are not allowed on the destination BACK");
  }

  public String getDestinationName() {
    return "BACK";
  }

  public String getDestinationID() {
    return "BACK";
  }

  String getRepositoryKey() {
    return "BACK";
  }
  
  String getScopeType() {
    return null;
  }
  
  void execute(AbapFunctionUnit unit) {
    throw new UnsupportedOperationException("bgRFC calls are not allowed on the destination BACK");
  }
  
  public char getType() {
    return 'Z';
  }

  public String getAliasUser() {
    return null;
  }

  public String getApplicationServerHost() {
    try {
      // Logon values are read from the worker's attributes. Any JCoException is rethrown as a
      // JCoRuntimeException that keeps the same group, key, message and cause, because these
      // getters declare no checked exception; the other attribute getters below follow the same
      // pattern.
      return getAttributes().getHost();
    }
    catch (JCoException je) {
      throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
    }
  }

  public String getClient() {
    try {
      return getAttributes().getClient();
    }
    catch (JCoException je) {
      throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
    }
  }

  /**
   * Fixed at 1, the same value getPoolCapacity returns.
   */
  public int getPeakLimit() {
    return 1;
  }

  public String getExternalIDData() {
    return null;
  }

  public String getExternalIDType() {
    return null;
  }

  public String getGatewayHost() {
    // Gateway, SNC and repository values come from the server that owns the current connection.
    // Partner host, conversation ID and instance number come from the connection itself.
    return getThreadLocalServerWorker().conn.getServer().getGatewayHost();
  }

  public String getGatewayService() {
    return getThreadLocalServerWorker().conn.getServer().getGatewayService();
  }

  public String getLanguage() {
    try {
      return getAttributes().getLanguage();
    }
    catch (JCoException je) {
      throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
    }
  }

  public String getLogonCheck() {
    return "0";
  }

  public String getLogonGroup() {
    return null;
  }

  public long getMaxGetClientTime() {
    return 0;
  }

  public String getMessageServerHost() {
    return null;
  }

  public String getMessageServerService() {
    return null;
  }

  public String getPartnerHost() {
    return getThreadLocalServerWorker().conn.getPartnerHost();
  }

  public String getR3Name() {
    try {
      return getAttributes().getSystemID();
    }
    catch (JCoException je) {
      throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
    }
  }

  public String getSAPRouterString() {
    return null;
  }

  public String getSncLibrary() {
    return getThreadLocalServerWorker().conn.getServer().getSncLibrary();
  }

  public String getSncMode() {
    // The numeric SNC mode is returned as its decimal string, and getSncQOP does the same for the
    // QOP.
    return String.valueOf(getThreadLocalServerWorker().conn.getServer().getSncMode());
  }

  public String getSncMyName() {
    return null;
  }

  public String getSncPartnerName() {
    return null;
  }

  public String getSncQOP() {
    return String.valueOf(getThreadLocalServerWorker().conn.getServer().getSncQOP());
  }

  public String getSncSSO() {
    return null;
  }

  public String getSystemNumber() {
    try {
      return getAttributes().getSystemNumber();
    }
    catch (JCoException je) {
      throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
    }
  }

  public String getTPHost() {
    return null;
  }

  public String getTPName() {
    return null;
  }

  public String getUser() {
    try {
      return getAttributes().getUser();
    }
    catch (JCoException je) {
      throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
    }
  }

  public String getRepositoryUser() {
    return null;
  }

  public int getPoolCapacity() {
    return 1;
  }

  public String getConversationID() {
    return getThreadLocalServerWorker().conn.getConversationID();
  }

  public String getInstanceNumber() {
    return getThreadLocalServerWorker().conn.getInstanceNumber();
  }

  public Properties getProperties() {
    return null;
  }

  /**
   * Both expiration time and expiration check period are reported as zero.
   */
  public long getExpirationTime() {
    return 0;
  }

  public long getExpirationCheckPeriod() {
    return 0;
  }

  public JCoAttributes getAttributes() throws JCoException {
    return getThreadLocalServerWorker().getAttributes();
  }

  /**
   * Reads the same attribute as getR3Name, but passes any JCoException on unchanged instead of
   * wrapping it.
   */
  String getSystemID() throws JCoException {
    return getThreadLocalServerWorker().getAttributes().getSystemID();
  }

  public JCoRepository getRepository() {
    return getThreadLocalServerWorker().conn.getServer().getRepository();
  }

  public JCoCustomDestination createCustomDestination() {
    throw new UnsupportedOperationException("createCustomDestination() not allowed on the destination BACK");
  }

  public void confirmTID(String tid) {
    throw new UnsupportedOperationException("confirmTID() not allowed on the destination BACK");
  }

  public String createTID() {
    throw new UnsupportedOperationException("createTID() not allowed on the destination BACK");
  }

  public void changePassword(String oldPassword, String newPassword) {
    throw new UnsupportedOperationException("changePassword() not allowed on the destination BACK");
  }

  public void ping() throws JCoException {
    // Pings by executing RFC_PING, with every other constructor argument null, through the
    // callback path of execute, so it also needs a server thread.
    execute(new AbapFunction("RFC_PING", null, null, null, null));
  }
  
  public boolean canUseCachedValues() {
    return true;
  }
}
