/*
 * Base class for JCo destinations. It keeps per-destination state that callers read and write
 * directly: the throughput object, the user id, the validity state, the repository check interval
 * and a flag marking a password-change handler in progress. Execution, identification, system ID
 * and ping are left abstract. The repository and monitor hooks default to null, and the
 * function-unit methods throw, so a concrete destination takes part in these only by overriding
 * them. RepositoryManager reads getSystemID, getRepositoryPreloadFilename and getTenantContext to
 * choose or build a destination's repository.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

abstract class InternalDestination implements JCoDestination,ConnectionAttributes.AttributesProvider,RepositoryProvider
{
  static final String STR0 = "0";
  static final String STR1 = "1";
  static final String STR2 = "2";
  static final String STR_SECRET = "<secret>";

  static final String JCO_DESTINATION_USERID = "jco.destination.userid";//$JL-I18N

  /**
   * Only the final setter and getter below touch this flag; it starts false for every new
   * destination.
   */
  private boolean inPasswordChangeHandler = false;

  private DefaultThroughput throughput = null;
  private String userId = null;

  /**
   * isValid and describeState both read this field; it starts as VALID and is package-visible so
   * other runtime classes can change it.
   */
  DestinationState state = DestinationState.VALID;
  /**
   * Stays 0 unless a subclass assigns it; getRepositoryCheckInterval returns it unchanged.
   */
  protected int repositoryCheckInterval = 0;

  abstract void execute(AbapFunction function) throws JCoException;
  abstract void execute(AbapFunctionUnit funit) throws JCoException;
  abstract void execute(AbapFunction function, String txId, String queueName) throws JCoException;
  public abstract String getDestinationID();
  protected String getOriginDestinationID(boolean repositoryFactory){
    return null;
  }
  /**
   * Default answer of 0 for destinations that do not override it.
   */
  byte hasEntryAndSupportsTurboRepository(){
    return (byte)0;
  }
  abstract String getRepositoryKey();
  abstract String getScopeType();
  abstract TenantContext getTenantContext();
  abstract String getSystemID() throws JCoException;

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
   * A null argument passes the cast and clears the throughput like removeThroughput; any object
   * that is not a DefaultThroughput fails the cast and is reported as JCoRuntimeException 131.
   */
  @Override
  public void setThroughput(JCoThroughput aThroughput) throws JCoRuntimeException {
    try {
      throughput = (DefaultThroughput) aThroughput;
    } catch (ClassCastException cce) {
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
   * Both monitor getters return null here, so a caller gets a monitor only from a subclass that
   * overrides them.
   */
  @Override
  public JCoDestinationMonitor getMonitor() {
    return null;
  }

  @Override
  public JCoDestinationMonitor getRepositoryDestinationMonitor() {
    return null;
  }

  InternalDestination getRepositoryDestination() throws JCoException {
    return null;
  }

  @Override
  public String getRepositoryPreloadFilename()
  {
    return null;
  }

  public int getRepositoryCheckInterval() {
    return repositoryCheckInterval;
  }

  /**
   * Both function-unit methods throw here; only an overriding destination supports them.
   */
  @Override
  public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
    throw new UnsupportedOperationException("confirmFunctionUnit() is only supported on RFC destinations");
  }

  @Override
  public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException {
    throw new UnsupportedOperationException("getFunctionUnitState() is only supported on RFC destinations");
  }

  @Override
  public abstract void ping() throws JCoException;

  @Override
  public boolean isValid()
  {
    // Any state other than VALID counts as invalid.
    return state == DestinationState.VALID;
  }

  String describeState()
  {
    // The state's own text is appended directly after the destination name, with no separator
    // added here.
    return "Destination " + getDestinationName() + state.describe();
  }

  final void setInPasswordChangeHandler(boolean isInPasswordChangeHandler) {
            this.inPasswordChangeHandler = isInPasswordChangeHandler;
        }

  final boolean isInPasswordChangeHandler() {
            return inPasswordChangeHandler;
        }
}
