package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthorizationData;

/**
 * Authorization data of an incoming call as the server hands it to a security handler.
 */
interface ServerAuthorizationDataInternal extends JCoServerAuthorizationData
{
}
