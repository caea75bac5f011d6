package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAbapObject;

/**
 * What the partner sent about an ABAP class exception: the class name (may be null, then the
 * class of the exception instance names it), the message, the exception object with its
 * attributes and the remote context (call stack and exception info) if the partner sent one.
 */
public class AbapClassExceptionInfo
{
    private final String name;
    private final String message;
    private final JCoAbapObject exceptionInstance;
    private DefaultRemoteContext remoteContext;

    public AbapClassExceptionInfo(String name, String message, JCoAbapObject exceptionInstance)
    {
        this.name = name;
        this.message = message;
        this.exceptionInstance = exceptionInstance;
    }

    public String getName()
    {
        return name;
    }

    public String getMessage()
    {
        return message;
    }

    public JCoAbapObject getExceptionInstance()
    {
        return exceptionInstance;
    }

    public DefaultRemoteContext getRemoteContext()
    {
        return remoteContext;
    }

    public void setRemoteContext(DefaultRemoteContext remoteContext)
    {
        this.remoteContext = remoteContext;
    }
}
