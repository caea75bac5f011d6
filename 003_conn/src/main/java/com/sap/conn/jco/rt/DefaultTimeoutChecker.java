/*
 * Periodic job that drops expired client factories from the connection manager and tells its
 * runner how long to wait before the next run. addPool only queues a pool in toAdd. execute moves
 * queued pools into clientFactories, checks each for timeout, and recomputes checkPeriod when the
 * set changed. execute locks clientFactories before toAdd, while addPool takes only toAdd, so
 * pools can be queued while a check is running.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;

public class DefaultTimeoutChecker implements AutoJobRunner.AutoJob {
  
  private static final long minCheckPeriod = 120000L;
  private static final long maxCheckPeriod = 600000L;
  
  
  private ArrayList<ClientFactory> clientFactories = new ArrayList<ClientFactory>();
  private ArrayList<ClientFactory> toAdd = new ArrayList<ClientFactory>();
  /**
   * Starts at the upper bound and is what getExecutePeriod reports to the runner.
   */
  private long checkPeriod = maxCheckPeriod;
  private long lastExecution = 0;
  private ConnectionManager connManager;

  public DefaultTimeoutChecker() {
    connManager = ConnectionManager.getConnectionManager(); 
  }
  
  final void addPool(ClientFactory pool) {
    synchronized(toAdd) {
      toAdd.add(pool);
      // This only ever lowers the period and applies no lower bound: a pool reporting 30000 makes
      // checkPeriod 30000 until execute next recomputes it.
      if (pool.getExpirationCheckPeriod() < checkPeriod) {
        // remember the smallest period only
        checkPeriod = pool.getExpirationCheckPeriod(); 
      }
    }
  }
  
  public final void execute() {
    
    lastExecution = System.currentTimeMillis();
    boolean recomputeCheckPeriod = false;
    
    synchronized(clientFactories) {
      synchronized(toAdd) {
        int toAddSize = toAdd.size();
        if (toAddSize > 0) {
          // A queued pool is kept only if the connection manager still finds a factory for its
          // context and destination ID, and a pool already in the list is not added twice. The
          // queue ends empty either way.
          for (int i = toAddSize-1; i >= 0; --i) {
            ClientFactory factory = toAdd.remove(i); 
            if (connManager.getFactoryByDestinationID(factory.getContext(), factory.getDestinationID()) != null) {
              if (!clientFactories.contains(factory)) {
                clientFactories.add(factory);
              }
            }
          }
          recomputeCheckPeriod = true;
        }
      }


      // Walks backwards so that remove(i) does not shift entries that have not been visited yet.
      for (int i = clientFactories.size()-1; i >= 0; --i) {

        ClientFactory factory = clientFactories.get(i);
        

        if (factory.isTimedOut(lastExecution)) {
          // A timed-out factory leaves the list only if the manager actually removed it; otherwise
          // it stays and is checked again on the next run.
          if (connManager.removeFactoryIfEmpty(factory.getContext(), factory)) {
            clientFactories.remove(i);   
          }
          recomputeCheckPeriod = true;
        }
      }
      
      if (recomputeCheckPeriod) {
        // set of pools changed, recompute the min checkperiod within
        // minCheckPeriod and maxCheckPeriod 
        int size = clientFactories.size();
        checkPeriod = maxCheckPeriod;
        // Example: periods 300000 and 180000 give 180000, while any period under 120000 sets
        // 120000 and ends the scan.
        for (int i = 0; i < size; ++i) {
          long factoryCheckPeriod = clientFactories.get(i).getExpirationCheckPeriod();
          if (factoryCheckPeriod < minCheckPeriod) {
            // min period reached, stop here
            checkPeriod = minCheckPeriod;
            break;
          }
          else if (factoryCheckPeriod < checkPeriod) {
            // remember the smallest period only
            checkPeriod = factoryCheckPeriod;
          }
        }
        // pools queued by addPool meanwhile still count towards the period
        synchronized(toAdd) {
          for (ClientFactory pending : toAdd) {
            if (pending.getExpirationCheckPeriod() < checkPeriod) {
              checkPeriod = pending.getExpirationCheckPeriod();
            }
          }
        }
      }
    }
  }
    
  public long getExecutePeriod() {
    return checkPeriod;
  }
  
  public long getLastExecutionTime() {
    return lastExecution;
  }

}
