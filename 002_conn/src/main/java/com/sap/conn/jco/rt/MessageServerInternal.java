/*
 * Adds to the public message server interface the internal operations the runtime needs: listing
 * application servers for a logon group, marking the server valid, updated or deleted, and
 * replacing or matching its configuration properties.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoMessageServer;
import com.sap.conn.jco.ms.MessageServerQueryException;

import java.util.List;
import java.util.Properties;

interface MessageServerInternal extends JCoMessageServer
{

    List<JCoApplicationServer> getApplicationServerForLgGroup(String logonGroupName) throws
    MessageServerQueryException;

    void valid();

    void updated();

    void deleted();

    void setProperties(Properties properties) throws JCoException;

    boolean matchesProperties(Properties properties);

    boolean containsLogonGroup(String logonGroupName);
}
