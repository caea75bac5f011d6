package com.sap.conn.jco.rt;

import java.io.Serializable;

/**
 * Where an ABAP class exception was raised: the destination and server instance of the call, and
 * the call stack and exception info texts the partner sent with it.
 */
public class DefaultRemoteContext implements Serializable
{
    static final long serialVersionUID = 1L;

    private String destination;
    private String serverInstance;
    private String callStack;
    private String classExceptionInfo;

    public DefaultRemoteContext()
    {
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public void setServerInstance(String serverInstance)
    {
        this.serverInstance = serverInstance;
    }

    /**
     * Keeps the call stack text as received.
     */
    public void scanCallStack(String callStack)
    {
        this.callStack = callStack;
    }

    /**
     * Keeps the exception info text as received.
     */
    public void scanClassExceptionInfo(String classExceptionInfo)
    {
        this.classExceptionInfo = classExceptionInfo;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("destination: ").append(destination).append(", server instance: ").append(serverInstance);
        if (classExceptionInfo != null)
            sb.append(JCoRuntime.CRLF).append(classExceptionInfo);
        if (callStack != null)
            sb.append(JCoRuntime.CRLF).append(callStack);
        return sb.toString();
    }
}
