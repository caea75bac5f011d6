package com.sap.conn.jco.monitor;

import com.sap.conn.jco.JCo;

import java.util.List;

/**
 * Using JCoConnectionMonitor one can retrieve information about the pooled JCo client connections and SAP java
 * server connections.
 * 
 */
public abstract class JCoConnectionMonitor {
    private static volatile JCoConnectionMonitor singleInstance = null;
    
    protected abstract List<? extends JCoConnectionData> getConnsData();
    
    /**
     * Returns the JCoConnectionData objects containing the current status of the JCo connections.
     * 
     * @return List<JCoConnectionData> the return may be empty instance List.
     */
    public static List<? extends JCoConnectionData> getConnectionsData() {
        if (singleInstance == null) {
            synchronized (JCoConnectionMonitor.class) {
                // The second check under the lock lets only one thread fetch the monitor from JCo;
                // later calls reuse it.
                if (singleInstance == null) singleInstance = JCo.getConnectionMonitor(); 
            }
        }
        
        // Each call asks the cached monitor for current data.
        return singleInstance.getConnsData();
    }
}
