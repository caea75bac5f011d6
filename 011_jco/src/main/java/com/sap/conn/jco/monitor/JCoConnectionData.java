package com.sap.conn.jco.monitor;

import java.util.Calendar;

/**
 * Snapshot of the state of one client or server connection.
 */
public interface JCoConnectionData {

    /**
     * @return the client of the ABAP system
     */
    String getAbapClient();

    /**
     * @return the host of the ABAP system
     */
    String getAbapHost();

    /**
     * @return the system number of the ABAP system
     */
    String getAbapSystemNumber();

    /**
     * @return the system ID of the ABAP system
     */
    String getSystemID();

    /**
     * @return the user logged on to the ABAP system
     */
    String getAbapUser();

    /**
     * @return the logon language
     */
    String getAbapLanguage();

    /**
     * @return the name of the application using the connection
     */
    String getApplicationName();

    /**
     * @return whether this is a client or a server connection
     */
    String getConnectionType();

    /**
     * @return the conversation ID
     */
    String getConvId();

    /**
     * @return the DSR passport of the last call, or <code>null</code>
     */
    byte[] getDSRPassport();

    /**
     * @return the DSR passport of the last call as hexadecimal string, empty if there is none
     */
    String getDSRPassportAsString();

    /**
     * @return the name of the function module called last
     */
    String getFunctionModuleName();

    /**
     * @return the name of the group the connection belongs to
     */
    String getGroupName();

    /**
     * @return the protocol of the connection
     */
    String getProtocol();

    /**
     * @return the session ID
     */
    String getSessionId();

    /**
     * @return the state as bit set: 1 active, 2 stateful
     */
    int getState();

    /**
     * @return the state as text
     */
    String getStateAsString();

    /**
     * @return the time of the last activity in milliseconds
     */
    long getLastActivityTimestamp();

    /**
     * @param cal the calendar used for formatting; its time is overwritten
     * @return the time of the last activity as text
     */
    String getLastActivityTimestampAsString(Calendar cal);

    /**
     * @return the ID of the thread using the connection
     */
    long getThreadId();

    /**
     * @return the ID of the thread using the connection as text
     */
    String getThreadIdAsString();

    /**
     * @return the name of the thread using the connection
     */
    String getThreadName();

    /**
     * @return the handle of the connection
     */
    long getConnectionHandle();

    /**
     * @return the handle of the connection as text
     */
    String getConnectionHandleAsString();
}
