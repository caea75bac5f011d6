package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * Keeps the state of the bgRFC units a server receives, so that each unit is executed once only.
 */
public interface JCoServerUnitIDHandler
{
	/**
	 * A unit arrives.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the identifier of the unit
	 * @return <code>true</code> if the unit is to be executed, <code>false</code> if it has been
	 *         executed already
	 */
	boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * The unit has been executed successfully.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the identifier of the unit
	 */
	void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * The unit has failed.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the identifier of the unit
	 */
	void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * The caller confirms the unit; its state need not be kept any longer.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the identifier of the unit
	 */
	void confirmUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * The caller asks for the state of a unit.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the identifier of the unit
	 * @return the state of the unit
	 */
	JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);
}
