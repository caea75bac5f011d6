/*
 * Manages the pool of registered connections that one `CPICServer` keeps at one gateway.
 * Construction derives the registration data from the server's properties, splitting a router
 * prefix off the gateway host and adding a default SNC library when needed.
 * `adjustConnectionCount` asks the server how far the pool is from its target count and opens or
 * closes the difference. After communication failures, `startupDelay` doubles up to the server's
 * maximum and postpones the next adjustment. Closing picks only stateless connections not yet
 * marked closed, while `destroy` shuts down all of them; the connection list is locked for every
 * change.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcRegisterInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class GatewayEntry {
   private final CPICServer server;
   private RfcRegisterInfo registerInfo;
   private final List<CPICServerConnection> connections = new ArrayList<>();
   /**
    * Target size set by the owner through `setConnectionCount`, which can differ from the list
    * size shown in `toString`.
    */
   private int connectionCount;
   /**
    * Seconds to wait after the last adjustment before trying again; zero means no waiting.
    */
   private int startupDelay;
   private final Object startupDelayMutex = new Object();
   /**
    * Millisecond timestamp of the last adjustment that got as far as computing a delta.
    */
   private long lastRegisterTime;
   /**
    * Set once the target count is zero at an adjustment and never reset in this class.
    */
   private boolean canBeRemoved = false;
   /**
    * True after the latest open attempt failed, false after one succeeded.
    */
   private boolean gwBroken = false;

   protected GatewayEntry(CPICServer server) {
      this.server = server;
      this.createAndSetRfcRegisterInfo(null, null);
   }

   protected GatewayEntry(CPICServer server, String gwHost, String gwPort) {
      this.server = server;
      this.createAndSetRfcRegisterInfo(gwHost, gwPort);
   }

   /**
    * The server's properties may be rewritten here: a router prefix on the gateway host is moved
    * to its own key and a missing SNC library path is filled from the middleware setting.
    */
   private void createAndSetRfcRegisterInfo(String gwHost, String gwPort) {
      Properties params = this.server.getProperties();
      // An explicit router property wins; only without it is the router parsed out of the gateway
      // host.
      String routerString = params.getProperty("jco.server.saprouter");
      if(routerString == null) {
         String gwhost = params.getProperty("jco.server.gwhost");
         routerString = AbstractConnection.extractRouterString(gwhost);
         if(routerString != null) {
            // The plain host starts after the router string plus three further characters.
            params.put("jco.server.gwhost", AbstractConnection.getPlainHost(gwhost, routerString.length() + 3));
            params.put("jco.server.saprouter", routerString);
         }
      }

      if(JCoRuntime.toBoolean(params.getProperty("jco.server.snc_mode"))) {
         if(!params.containsKey("jco.server.snc_lib")) {
            String pathToSncLib = AbstractServer.jcoRuntime.getMiddlewarePropertyValue("jco.middleware.snc_lib");
            if(pathToSncLib != null) {
               params.put("jco.server.snc_lib", pathToSncLib);
            }
         }
      }

      this.registerInfo = new RfcRegisterInfo();
      // Type "B" uses the gateway host and port passed to the constructor; other types take the
      // gateway from the properties only.
      if("B".equals(params.getProperty("jco.server.type"))) {
         this.registerInfo.setProperties(params, gwHost, gwPort);
      } else {
         this.registerInfo.setProperties(params);
      }

      // The `jco.jra_conn` flag selects allocation type 1, otherwise 3.
      this.registerInfo.setAllocationType(JCoRuntime.toBoolean(params.getProperty("jco.jra_conn"))?(byte)1:(byte)3);
   }

   protected boolean remove(AbstractServerConnection conn) {
      synchronized(this.connections) {
         return this.connections.remove(conn);
      }
   }

   /**
    * Pops from the end until empty; each connection not having state bit 4 gets bit 1 set under
    * its own lock before it is closed.
    */
   protected void destroy() {
      synchronized(this.connections) {
         while(!this.connections.isEmpty()) {
            CPICServerConnection conn = this.connections.remove(this.connections.size() - 1);
            synchronized(conn) {
               if((conn.getState() & 4) == 0) {
                  conn.setState((byte)(conn.getState() | 1));
               }
            }

            this.closeConnection(conn);
         }

      }
   }

   /**
    * Reads the list size without locking, so the count may be stale during concurrent changes.
    */
   protected int size() {
      return this.connections.size();
   }

   protected int sizeStatelessOnly() {
      int stateless = 0;
      synchronized(this.connections) {
         Iterator<CPICServerConnection> iterator = this.connections.iterator();

         while(iterator.hasNext()) {
            CPICServerConnection conn = iterator.next();
            // A connection with no session id counts as stateless.
            if(conn.getSessionId() == null) {
               ++stateless;
            }
         }

         return stateless;
      }
   }

   /**
    * Does nothing until `startupDelay` seconds have passed, e.g. after a delay of 4 set at time t,
    * calls before t + 4000 ms return at once.
    */
   protected void adjustConnectionCount() throws JCoException {
      long now = System.currentTimeMillis();
      if(now > this.lastRegisterTime + (long)this.startupDelay * 1000L) {
         try {
            int delta = this.server.computeConnectionDelta(this.connections, this.connectionCount);
            // Set only after the delta is computed, so a runtime exception from the server leaves
            // the old time and the next call retries immediately.
            this.lastRegisterTime = now;
            if(delta > 0) {
               this.openConnections(delta);
            } else if(delta < 0) {
               this.closeConnections(-delta);
            }

            // Checked even after a failed open, so a zero target always marks the entry removable.
            if(this.connectionCount == 0) {
               this.canBeRemoved = true;
            }
         } catch (RuntimeException rex) {
            if(Trace.isOn(2)) {
               Trace.fireTrace(2, "[JCoAPI] RuntimeException in adjustConnectionCount", rex);
            }
         }

      }
   }

   /**
    * Opens up to `count` connections; a failure with a pending startup delay stops the loop, so
    * the rest waits for the next adjustment.
    */
   private void openConnections(int count) throws JCoException {
      CPICServerConnection conn = null;

      for(int i = 0; i < count; ++i) {
         conn = this.openConnection();
         // `openConnection` can return an unaccepted connection on failure, so validity decides
         // whether it joins the pool.
         if(conn != null && conn.isValid()) {
            synchronized(this.connections) {
               conn.setThroughput(this.server.getThroughput());
               this.connections.add(conn);
            }

            this.gwBroken = false;
         } else {
            this.gwBroken = true;
            if(this.startupDelay > 0) {
               break;
            }
         }
      }

   }

   private CPICServerConnection openConnection() throws JCoException {
      CPICServerConnection conn = null;
      // Becomes false once repeated failures have built up a delay of two or more seconds,
      // silencing the failure trace in `finally`.
      boolean tracingEnabled = true;
      String lastErrorMsg = null;

      try {
         conn = new CPICServerConnection(this.server);
         conn.attributes.partner_host = this.registerInfo.getGatewayHost();
         conn.attributes.systnr = this.registerInfo.getGatewayService();
         conn.accept(this.registerInfo);
         // A successful accept ends any backoff, so the next adjustment is not delayed.
         synchronized(this.startupDelayMutex) {
            this.startupDelay = 0;
         }
      } catch (JCoException e) {
         JCoException jex = e;
         switch(jex.getGroup()) {
         // For group 101 the error is rewrapped, reported to the server listeners and rethrown,
         // which ends `openConnections` and reaches the caller of `adjustConnectionCount`.
         case 101:
            String message = "Server startup failed at " + new Date() + '.' + JCoRuntime.CRLF + "This is caused by an erroneous server configuration. The server will be stopped." + JCoRuntime.CRLF + jex.getMessage();
            if(Trace.isOn(2)) {
               Trace.fireTrace(1, "[JCoAPI] " + message);
            }

            JCoException configException = new JCoException(jex.getGroup(), jex.getKey(), message);
            this.server.fireServerExceptionOccurred(null, conn, configException);
            throw configException;
         case 129:
            // communication failure: back off exponentially, capped by the server's maximum delay
            synchronized(this.startupDelayMutex) {
               // Delay grows 1, 2, 4, 8, ... seconds per failure; with a maximum of 20 the step
               // after 16 gives 20 and stays there.
               this.startupDelay = this.startupDelay == 0?1:this.startupDelay * 2;
               this.server.updateMaxStartupDelay();
               if(this.startupDelay > this.server.getMaxStartupDelay()) {
                  this.startupDelay = this.server.getMaxStartupDelay();
               }
            }

            jex = new JCoException(jex.getGroup(), jex.getKey(), "Server startup failed at " + new Date() + '.' + JCoRuntime.CRLF + "This is caused by either a) erroneous server configuration, b) the backend system has been shutdown, or c) network problems." + (this.startupDelay > 0?" The next startup attempt will be done in " + this.startupDelay + (this.startupDelay == 1?" second.":" seconds."):"") + JCoRuntime.CRLF + jex.getMessage(), jex);
            this.server.fireServerExceptionOccurred(null, conn, jex);
            // From the second consecutive failure on, each failure is reported to listeners but
            // not traced; the notice below appears only when the delay is exactly two.
            if(this.startupDelay >= 2) {
               tracingEnabled = false;
               if(this.startupDelay == 2 && Trace.isOn(2)) {
                  Trace.fireTrace(2, "Server startup failed repeatedly; subsequent failures will not be traced");
               }
            }
            break;
         default:
            // Other errors reset the delay, so the next adjustment retries at once.
            this.startupDelay = 0;
            this.server.fireServerExceptionOccurred(null, conn, jex);
            break;
         }

         // Recorded for the failure trace in `finally`; the possibly unaccepted connection is
         // returned for the caller to check.
         lastErrorMsg = (new StringBuilder(jex.getKey())).append(": ").append(jex.getMessage()).toString();
         return conn;
      } catch (Exception ex) {
         this.startupDelay = 0;
         this.server.fireServerExceptionOccurred(null, conn, ex);
         lastErrorMsg = ex.toString();
         return conn;
      } catch (Error err) {
         this.startupDelay = 0;
         this.server.fireServerErrorOccurred(null, conn, err);
         lastErrorMsg = err.toString();
         return conn;
      } finally {
         if(tracingEnabled && lastErrorMsg != null && Trace.isOn(2)) {
            Trace.fireTrace(2, "[JCoApi] JCoServer open connection failed: " + lastErrorMsg);
         }

      }

      // Reached only on success.
      return conn;
   }

   /**
    * Closes up to `count` connections, one per pass; stops early when no stateless, unmarked
    * connection remains, so fewer than `count` may close.
    */
   private void closeConnections(int count) {
      CPICServerConnection conn = null;
      int i = 0;

      while(i < count) {
         boolean removed = false;
         synchronized(this.connections) {
            Iterator<CPICServerConnection> it = this.connections.iterator();

            while(it.hasNext()) {
               conn = it.next();
               synchronized(conn) {
                  // Skips connections with state bit 4 set or holding a session id; the first
                  // remaining one gets bit 1, leaves the list and ends the search.
                  if((conn.getState() & 4) != 0 || conn.getSessionId() != null) {
                     continue;
                  }

                  conn.setState((byte)(conn.getState() | 1));
                  it.remove();
                  removed = true;
               }
               break;
            }

            // Disconnects while still holding the list lock.
            if(removed) {
               this.closeConnection(conn);
            }
         }

         // Nothing left to close, so further passes would find nothing either.
         if(!removed) {
            if(Trace.isOn(2)) {
               Trace.fireTrace(2, "[JCoAPI] Server group: cannot find free handle to disconnect");
            }
            break;
         }

         ++i;
      }

   }

   private void closeConnection(CPICServerConnection conn) {
      // Connections with state bit 4 set are not disconnected again.
      if((conn.getState() & 4) == 0) {
         try {
            conn.disconnect();
         } catch (Exception ex) {
            this.server.fireServerExceptionOccurred(null, conn, ex);
         }

      }
   }

   protected void setConnectionCount(int count) {
      this.connectionCount = count;
   }

   /**
    * Updates only the connections now in the list; ones opened later get the server's current
    * throughput in `openConnections`.
    */
   protected void setThroughput(DefaultThroughput throughput) {
      synchronized(this.connections) {
         Iterator<CPICServerConnection> iterator = this.connections.iterator();

         while(iterator.hasNext()) {
            CPICServerConnection conn = iterator.next();
            conn.setThroughput(throughput);
         }

      }
   }

   protected boolean canBeRemoved() {
      return this.canBeRemoved;
   }

   protected RfcRegisterInfo getRegisterInfo() {
      return this.registerInfo;
   }

   protected boolean isBroken() {
      return this.gwBroken;
   }

   /**
    * Returns a snapshot taken under the lock so callers can iterate while the pool changes.
    */
   protected List<CPICServerConnection> getConnectionsCopy() {
      synchronized(this.connections) {
         return new ArrayList<>(this.connections);
      }
   }

   /**
    * Shows the target count next to the actual list size, which differ while an adjustment is
    * pending.
    */
   public String toString() {
      return "connectionCount=" + this.connectionCount + JCoRuntime.CRLF + "actualConnectionCount=" + this.connections.size() + JCoRuntime.CRLF + this.registerInfo.toString();
   }
}
