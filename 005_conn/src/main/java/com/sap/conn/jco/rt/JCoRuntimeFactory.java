package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;

/**
 * Creates the runtime once: the implementation class named by RuntimeEnvironment is instantiated,
 * initialized, given the system properties and registered as the runtime of the connector.
 */
public final class JCoRuntimeFactory
{
    /**
     * The runtime, set before it is initialized, so calls made by the initialization itself get
     * the instance under construction.
     */
    private static JCoRuntime runtime = null;

    /**
     * The runtime once its initialization has completed; other threads wait until then.
     */
    private static volatile JCoRuntime initializedRuntime = null;

    private JCoRuntimeFactory()
    {
    }

    public static JCoRuntime getRuntime()
    {
        JCoRuntime rt = initializedRuntime;
        if (rt != null)
            return rt;

        synchronized (JCoRuntimeFactory.class)
        {
            if (runtime == null)
            {
                Class<? extends JCoRuntime> implementation = RuntimeEnvironment.getRuntimeImplementation();
                JCoRuntime newRuntime;
                try
                {
                    newRuntime = implementation.getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException ex)
                {
                    throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                        "Runtime implementation " + implementation.getName() + " cannot be instantiated: " + ex.toString(), ex);
                }

                runtime = newRuntime;
                try
                {
                    newRuntime.initialize();
                    newRuntime.readSystemProperties();
                    JCoRuntime.setRuntimeInterface(newRuntime);
                }
                catch (RuntimeException | Error ex)
                {
                    // a failed start leaves no runtime behind, so a later call tries again
                    runtime = null;
                    throw ex;
                }
                initializedRuntime = newRuntime;
                if (Trace.isOn(4))
                    Trace.fireTrace(4, "[JCoAPI] Runtime " + implementation.getName() + " started, version " + JCoRuntime.getRuntimeVersion());
            }
            return runtime;
        }
    }
}
