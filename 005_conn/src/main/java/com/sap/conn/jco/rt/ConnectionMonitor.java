/*
 * Collects monitoring data for the current tenant's connections and the server manager, letting
 * only one thread gather at a time. Callers that arrive during a collection wait and then receive
 * the list that collection published.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;

import java.util.ArrayList;
import java.util.List;

final class ConnectionMonitor extends JCoConnectionMonitor {

  private final Object mutex = new Object();
  private boolean collecting = false;
  private List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();

  protected List<? extends JCoConnectionData> getConnsData() {
    // get tenant context up front, it is passed to the connection manager
    TenantContext context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
    // Waiters loop until collecting is false, then return the newly published list instead of
    // collecting again; an interrupt while waiting surfaces as a RuntimeException.
    synchronized (mutex) {
      if (collecting) {
        do {
          try {
            mutex.wait();
          } catch (InterruptedException ex) {
            throw new RuntimeException("operation was interrupted",ex);
          }
        } while(collecting);
        

        if (Trace.isOn(16, true)) {
          StringBuilder msg = new StringBuilder("[JCoAPI] ConnectionMonitor ");
          msg.append("reports ").append(monitoredData.size()).append(" connections. Data was collected by an other thread.");
          Trace.fireTrace(16,msg.toString());
        }
        return monitoredData;
      }
      collecting = true;
    }
    // Gathering runs outside the lock into a private list, so other threads block only in
    // mutex.wait, not on the collection itself.
    List<MonitoredConnectionData> monitoredDataTmp = new ArrayList<MonitoredConnectionData>();
    RuntimeException exception = null;
    try {
      ConnectionManager.getConnectionManager().getMonitoredData(context, monitoredDataTmp);
      JCoRuntimeFactory.getRuntime().getIServerManagerInstance().getMonitoredData(monitoredDataTmp);
    } catch (RuntimeException exc) {
      exception = exc;
    } finally {
      // Trace failures are swallowed so the publish step below always runs and waiters are
      // released. Failures trace at level 2 and successes at level 16.
      try {
        int traceLevel = exception == null ? 16 : 2;
        if (Trace.isOn(traceLevel,true)) {
          StringBuilder msg = new StringBuilder("[JCoAPI] ConnectionMonitor ");
          if (exception != null) {
            msg.append("thrown exception ").append(exception.toString());
          } else {
            msg.append("reports ").append(monitoredDataTmp.size()).append(" connections.");
          }
          Trace.fireTrace(traceLevel,msg.toString(), exception);
        }
      } catch (RuntimeException ex) {}
      // The list is published even after a failure, so waiting threads receive whatever was
      // gathered before the exception and get no exception of their own.
      synchronized (mutex) {
        monitoredData = monitoredDataTmp;
        collecting = false;
        mutex.notifyAll();
      }
    }
    if (exception != null) {
      throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", 
          "Unable to collect monitoring data, caused by " + exception.toString(), exception);
    }
    return monitoredData;
  }
  
}
