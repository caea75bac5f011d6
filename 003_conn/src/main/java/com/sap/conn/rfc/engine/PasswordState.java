package com.sap.conn.rfc.engine;

/**
 * State of the logon password as reported by the partner after logon.
 */
public enum PasswordState {
	INITIAL, EXPIRED, RULES_ENFORCED, CHANGE_NOT_ALLOWED, CHANGE_NOT_REQUIRED, CHANGE_NOT_TODAY
}
