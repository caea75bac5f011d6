package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

import java.lang.reflect.Method;

/** 
 * Factory to create server instances.
 * A unique ServerName identifies Server Configuration in order to fetch the Properties.
 */
public abstract class JCoServerFactory {

  /**
   * The implementation is loaded by class name, so only the chosen class must be present at
   * runtime.
   */
  private static String STANDALONE_SERVER_FACTORY = "com.sap.conn.jco.rt.StandaloneServerFactory";
  private static String J2EE_SERVER_FACTORY = "com.sap.conn.jco.rt.J2EEServerFactory";
    
    private static JCoServerFactory runtime = null;

    /**
     * Creates the factory lazily on first use, under the class lock so there is one instance.
     * Environment.inSAPJ2EE() is consulted only on that first successful call.
     */
    private synchronized static JCoServerFactory get() {
        
        if (runtime == null) {

            try {
                String runtimeClassName = Environment.inSAPJ2EE() ? J2EE_SERVER_FACTORY : STANDALONE_SERVER_FACTORY;
                Class<?> runtimeClass = Class.forName(runtimeClassName);
                // The implementation must offer a public static no-argument get(). invoke(null)
                // calls it statically.
                Method getRuntime = runtimeClass.getMethod("get");
                runtime = (JCoServerFactory) getRuntime.invoke(null);
            } catch (Exception ex) {
                // Any lookup or invocation failure becomes unchecked. runtime stays null, so the
                // next call tries again.
                throw new RuntimeException(ex);
            }
            
        }

        return runtime;
    }

    protected JCoServerFactory() {
    }
    
    protected abstract JCoServer getServerInstance(String serverName) throws JCoException;

  /**
  * Returns the current number of server connections for the given Server name.
  */
    protected abstract int getNumServerConnections(String serverName) throws JCoException;

  /**
  * Returns the Server Instance registered under the specified name.
  */
    public static JCoServer getServer(String serverName) throws JCoException {

        return get().getServerInstance(serverName);

    }
  /**
  * Returns the current number of connections for the given ServerName.
  */
    public static int getNumberOfServerConnections(String serverName) throws JCoException {
        
        return get().getNumServerConnections(serverName);
        
    }
}
