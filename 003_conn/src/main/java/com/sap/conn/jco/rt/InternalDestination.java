/*
 * Abstract base for destinations. Subclasses supply the three execute variants, the destination
 * ID, repository key, scope type, system ID and ping. This class holds the throughput, user ID and
 * password-change flag, and gives defaults for the rest. Those defaults report no origin ID, no
 * turbo repository support, no monitors, no repository destination and a valid destination, and
 * the function-unit methods throw UnsupportedOperationException.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

abstract class InternalDestination implements JCoDestination, ConnectionAttributes.AttributesProvider, RepositoryProvider {

  static final String STR0 = "0";
  static final String STR1 = "1";
  static final String STR2 = "2";
  static final String STR_MINUS1 = "-1";
  static final String STR_SECRET = "<secret>";
  static final String JCO_DESTINATION_USERID = "jco.destination.userid";

  private boolean inPasswordChangeHandler = false;
  private DefaultThroughput throughput = null;
  private String userId = null;

  /**
   * The three execute forms take a single call, a call with TID and queue name, and a function
   * unit. DestinationBack implements only the first and throws for the other two.
   */
  abstract void execute(AbapFunction fct) throws JCoException;

  abstract void execute(AbapFunction fct, String tid, String queueName) throws JCoException;

  abstract void execute(AbapFunctionUnit unit) throws JCoException;

  public abstract String getDestinationID();
  
  public String getOriginDestinationID(boolean repositoryFactory) {
    return null;
  }

  Boolean supportsTurboRepository() {
    return new Boolean(false);
  }
  
  abstract String getRepositoryKey();
  
  abstract String getScopeType();
  
  abstract String getSystemID() throws JCoException;

  public DefaultThroughput getThroughput() {
    return throughput;
  }

  public void removeThroughput() {
    throughput = null;
  }

  /**
   * A null argument passes the cast and clears the throughput just as removeThroughput does. An
   * instance of any other class becomes a JCoRuntimeException with group 131.
   */
  public void setThroughput(JCoThroughput aThroughput) throws JCoRuntimeException {
    try {
      throughput = (DefaultThroughput) aThroughput;
    }
    catch (ClassCastException cce) {
      throw new JCoRuntimeException(131, 
        "JCO_ERROR_ILLEGAL_ARGUMENT",
        "Illegal instance passed to setThroughput() - use JCo.createThroughput()");
    }
  }
  
  String getUserId() {
    return userId;
  }
  
  void setUserId(String userID) {
    userId = userID;
  }
  
  public JCoDestinationMonitor getMonitor() {
    return null;
  }

  public JCoDestinationMonitor getRepositoryDestinationMonitor() {
    return null;
  }

  InternalDestination getRepositoryDestination() throws JCoException {
    return null;
  }
  
  public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
    throw new UnsupportedOperationException("confirmFunctionUnit() is only supported on RFC destinations");
  }

  public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException {
    throw new UnsupportedOperationException("getFunctionUnitState() is only supported on RFC destinations");
  }

  public abstract void ping() throws JCoException;
  
  public boolean isValid() {
    return true;
  }

  /**
   * Plain unsynchronized flag, touched only by this setter and the getter below.
   */
  final void setInPasswordChangeHandler(boolean isInPasswordChangeHandler) {
    inPasswordChangeHandler = isInPasswordChangeHandler;
  }

  final boolean isInPasswordChangeHandler() {
    return inPasswordChangeHandler;
  }

}
