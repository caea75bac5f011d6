package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthenticationData;

/**
 * Authentication data of an incoming call that the server fills and clears again once the
 * security handler has seen it.
 */
interface ServerAuthenticationDataInternal extends JCoServerAuthenticationData
{
    void setSSOTicket(String ticket);

    void setX509Certificate(String certificate);

    void setUserAndPassword(String user, char[] password);

    void setSNCData(byte[] aclKey, String partnerName);
}
