package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestination;

/**
 * Asked for a new password when the logon of a destination requires a password change. An
 * instance is registered with
 * {@link Environment#registerPasswordChangeHandler(PasswordChangeHandler)}.
 */
public interface PasswordChangeHandler
{
	/**
	 * Returns the old and the new password for the user of the destination.
	 *
	 * @param destination the destination whose password has to be changed
	 * @param previous the failure of the previous attempt, <code>null</code> on the first attempt
	 * @return an array holding the old password at index 0 and the new one at index 1, or
	 *         <code>null</code> to give up
	 */
	String[] promptPassword(JCoDestination destination, Exception previous);
}
