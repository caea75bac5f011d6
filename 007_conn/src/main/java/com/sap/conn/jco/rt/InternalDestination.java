/*
 * Abstract base for destinations. It declares the execute variants and the identity, repository
 * and system lookups for subclasses, and holds state common to all destinations: throughput, user
 * ID, validity state and a password-change flag. Its defaults offer no monitor and no repository
 * destination, and unit confirmation and unit-state queries throw UnsupportedOperationException.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

abstract class InternalDestination implements JCoDestination, ConnectionAttributes.AttributesProvider, RepositoryProvider
{
  static final String STR0 = "0";
  static final String STR1 = "1";
  static final String STR2 = "2";
  static final String STR_MINUS1 = "-1";
  static final String STR_SECRET = "<secret>";

  static final String JCO_DESTINATION_USERID = "jco.destination.userid";

  // set while a password change handler is running for this destination
  private boolean inPasswordChangeHandler = false;
  
  abstract void execute(AbapFunction function) throws JCoException;
  abstract void execute(AbapFunctionUnit functionUnit) throws JCoException;
  abstract void execute(AbapFunction function, String unitID, String queueName) throws JCoException;
  
  @Override
  public abstract String getDestinationID();

  /**
   * Returns 0 in this base class, and subclasses may override it.
   */
  byte hasEntryAndSupportsTurboRepository()
  {
    return 0;
  }

  abstract String getRepositoryKey();

  abstract String getScopeType();

  abstract TenantContext getTenantContext();

  abstract String getSystemID() throws JCoException;
  
  /**
   * Stays null until setThroughput is called, and removeThroughput sets it back to null.
   */
  private DefaultThroughput throughput = null;
  private String userId = null;
  /**
   * Starts as VALID, and isValid checks only this field.
   */
  DestinationState state = DestinationState.VALID;
  
  @Override
  public DefaultThroughput getThroughput()
  {
    return throughput;
  }

  @Override
  public void removeThroughput()
  {
    throughput = null;
  }

  /**
   * A foreign JCoThroughput implementation raises runtime error 131. A null argument passes the
   * cast and clears the throughput.
   */
  @Override
  public void setThroughput(JCoThroughput aThroughput) throws JCoRuntimeException
  {
    try
    {
      throughput = (DefaultThroughput) aThroughput;
    }
    catch (ClassCastException cce)
    {
    throw new JCoRuntimeException(131,
        "Illegal instance passed to setThroughput() - use JCo.createThroughput()");
    }

  }

  String getUserId()
  {
    return userId;
  }

  void setUserId(String userID)
  {
    this.userId = userID;
  }

  /**
   * The base class offers no monitor, so callers get null unless a subclass overrides this.
   */
  @Override
  public JCoDestinationMonitor getMonitor()
  {
    return null;
  }

  @Override
  public JCoDestinationMonitor getRepositoryDestinationMonitor()
  {
    return null;
  }

  /**
   * Null unless a subclass supplies a repository destination.
   */
  InternalDestination getRepositoryDestination() throws JCoException
  {
    return null;
  }

  /**
   * Throws the unchecked UnsupportedOperationException rather than JCoException.
   */
  @Override
  public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException
  {
    throw new UnsupportedOperationException("confirmFunctionUnit() is only supported on RFC destinations");
  }

  @Override
  public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException
  {
    throw new UnsupportedOperationException("getFunctionUnitState() is only supported on RFC destinations");
  }

  @Override
  public abstract void ping() throws JCoException;

  /**
   * Returns the ID of the destination that the repository of this destination originates from.
   * @return the origin destination ID, or null by default
   */
  protected String getOriginDestinationID(boolean repositoryFactory)
  {
    return null;
  }

  @Override
  public boolean isValid()
  {
    return state == DestinationState.VALID;
  }
  
  String describeState()
  {
   // No separator is inserted between the name and the state text.
   return "Destination " + getDestinationName() + state.describe();   
  }

  /**
   * A plain field with no locking, written and read directly by this setter and the matching
   * getter.
   */
  final void setInPasswordChangeHandler(boolean isInPasswordChangeHandler)
  {
    inPasswordChangeHandler = isInPasswordChangeHandler;
  }

  final boolean isInPasswordChangeHandler()
  {
    return inPasswordChangeHandler;
  }
}
