package com.sap.conn.jco.session;

import java.io.Serializable;

/**
 * Serializable state of the connections of a session, kept in a {@link JCoSessionContainer}.
 */
public interface JCoConnectionState extends Serializable
{
}
