/*
 * Manages one client-side RFC connection: it connects, runs remote function calls and bgRFC units,
 * and pings, resets, cancels and disconnects it, each through a middleware client interface taken
 * from the runtime. The state byte is shared by all of these methods. Bit 4 marks the connection
 * busy, bit 8 marks a pending cancel, and bit 2 is set by connect and cleared by disconnect,
 * abort, hide and failed calls. Public operations that reach the middleware are wrapped in
 * acquireBusyState/releaseBusyState, so a second thread gets JCO_ERROR_CONCURRENT_CALL instead of
 * sharing the connection. Around each call, beginCall and endCall feed the passport manager, Jarm
 * and DSR monitors. Authorization tracing is driven through three back-end function modules, and
 * its enabled status is cached for 30 minutes, per pool master where one exists.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.jdsr.writer.DsrIPassport;

import java.util.Properties;

public class ClientConnection extends AbstractConnection
{
   public static final byte STATE_USED     = 0x10;

   /**
    * Every remote operation goes through this object. The constructors obtain it from the runtime
    * and throw when it is null. clone and hide give the copy its own createCopy() instance, and
    * free sets it to null, so calls that reach it after free fail with NullPointerException.
    */
   protected JCoMiddleware.Client middleware;

  /**
    * Authorization tracing state of this connection.
    */
   private String  authorizationTraceID            = null;
   /**
    * Cached result of the last AUTH_TRACE_GET_STATUS query, written together with lastCheck by
    * isAuthorizationTracingEnabled.
    */
   private boolean authorizationTracingEnabled     = false;
   /**
    * Starting at -1 makes the first check always due: now - (-1) is far larger than checkInterval.
    * Long.MAX_VALUE is stored for partners below release 620, and now - Long.MAX_VALUE is
    * negative, so no further check is ever made.
    */
   private long    lastCheck                       = -1;
   /**
    * Static, so the same interval applies to every connection in the JVM.
    */
   private static long checkInterval               = 1800000; //30 min

   /**
    * Parameter metadata for the three authorization-trace function modules, built once in the
    * static block below and locked before use. auth_trace_status has one structure field, RC,
    * typed by auth_trace_status_rc. isAuthorizationTracingEnabled reads it as structure 0, string
    * field 0.
    */
   static final DefaultListMetaData auth_trace_set;
   static final DefaultRecordMetaData auth_trace_status_rc;
   static final DefaultListMetaData auth_trace_status;

   TenantContext context;
   /**
    * Factory that handed out this connection. free returns the connection to it. When it is a
    * PoolingFactory, its master connection holds the shared authorization-trace cache.
    * getMonitoredData reports its destinationId as the group.
    */
   protected ClientFactory pool;
   /**
    * Lock for every read-modify-write of the state bits in acquireBusyState, releaseBusyState and
    * cancel, so that the busy and cancel bits change atomically with respect to each other.
    */
   Object semaphore = new Object();


   /**
    * Field order in these lists fixes the indexes used later: startAuthorizationTracing sets index
    * 0 to the service type and index 1 to the trace ID.
    */
   static
   {
      auth_trace_set = new DefaultListMetaData("AUTHTRACESET", 2);
      auth_trace_set.add("SERVICE_TYPE",   0, 16, 32, 2);
      auth_trace_set.add("SERVICE",  29, 0, 0, 2);
      auth_trace_set.lock();

      auth_trace_status_rc = new DefaultRecordMetaData("AUTHTRACESTATUSRC", 1);
      auth_trace_status_rc.add("BOOLE", 0, 1, 0, 2, 0);
      auth_trace_status_rc.setRecordLength(1, 2);
      auth_trace_status_rc.lock();

      auth_trace_status = new DefaultListMetaData("AUTHTRACESTATUS", 1);
      auth_trace_status.add("RC", 17, auth_trace_status_rc, 4);
      auth_trace_status.lock();
   }


// -------------------------------------------------------------------------
   ClientConnection(final Properties prop)
   {
      // The properties are stored before the middleware lookup, so they are in place even if that
      // lookup fails.
      properties = prop;
      // getClientInterface returns null instead of throwing, so the null check below is the only
      // point where a missing middleware stops construction.
      middleware = getClientInterface();
      if ( middleware == null )
         throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", "Could not get middleware interface");
   }

   protected ClientConnection(final ClientConnectionState storedState) throws JCoException
   {
      // Checked before anything else, so a null argument fails with NullPointerException rather
      // than inside restore.
      if ( storedState == null )
      {
         throw new NullPointerException("null passed as stored connection state");
      }
      middleware = getClientInterface();
      if ( middleware == null )
         throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", "Could not get middleware interface");

      // restore must run after middleware is assigned, because it hands the stored middleware
      // state to middleware.restoreConnection.
      restore(storedState);
   }


   protected ClientConnection(final JCoDestination destination)
   {
      // An RfcDestination contributes getAllProperties(); any other destination contributes only
      // getProperties().
      this(destination instanceof RfcDestination ? ((RfcDestination)destination).getAllProperties() : destination.getProperties());
   }
// -------------------------------------------------------------------------
// -------------------------------------------------------------------------
   protected static JCoMiddleware.Client getClientInterface()
   {
      // Every failure is turned into a critical trace and a null result. Callers treat null as an
      // internal error (code 108).
      try
      {
         return JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getClientInterface();
      }
      catch (Exception ex)
      {
         Trace.fireTraceCritical("[JCoAPI] JCoClient(): could not get middleware interface", ex);
      }
      return null;
   }
// -------------------------------------------------------------------------
   final void acquireBusyState(final String currentAction) throws JCoException
   {
      // The busy test and the setting of bit 4 happen under one lock, so of two threads entering
      // at once exactly one proceeds. The other throws with a message built from the thread fields
      // the first thread recorded.
      synchronized(semaphore)
      {
         // bit 4 marks the connection as busy
         if ((state & 4) != 0)
         {
            long now = System.currentTimeMillis();
            Thread currentThread = Thread.currentThread();

            StringBuilder buf = new StringBuilder(250)
               .append("Concurrent call detected. Connection [")
               .append(getConnectionHandle())
               .append("] currently used in another thread:")
               .append(threadName)
               .append(" [").append(threadId).append("] in ")
               .append(threadAction)
               .append(" since ")
               .append((now-start_time))
               .append(" ms. Current thread:")
               .append(currentThread.getName())
               .append(" [")
               .append(currentThread.getId())
               .append("], action: ")
               .append(currentAction)
               .append('.');

            throw new JCoException(132, "JCO_ERROR_CONCURRENT_CALL", buf.toString());
         }
         // This is the only place that sets bit 4. Each caller must pair it with releaseBusyState
         // in a finally block, or the connection stays busy and every later call throws
         // JCO_ERROR_CONCURRENT_CALL.
         state |= 4;
      }
      // Written after the lock is released. Only the thread that just set the busy bit reaches
      // this point, so the concurrent-call message of another thread reads these values.
      // start_time is also the base for the elapsed times in the ping and execute traces and in
      // the DSR record.
      start_time = System.currentTimeMillis();
      Thread currentThread = Thread.currentThread();
      threadId     = currentThread.getId();
      threadName   = currentThread.getName();
      threadAction = currentAction;
   }

   // -------------------------------------------------------------------------

   final void releaseBusyState()
   {
      // The busy bit is cleared before a pending cancel is handled, so disconnectInternal runs on
      // an idle connection.
      synchronized(semaphore)
      {
         // last_active_timestamp is refreshed on every release, whether the call succeeded or
         // failed.
         state &= ~4;
         last_active_timestamp = System.currentTimeMillis();
         // bit 8 marks a pending cancel
         if ((state & 8) != 0)
         {
            try
            {
               disconnectInternal();
            }
            catch (JCoException e)
            {
               if( Trace.isOn(2, true) )
               {
                  Trace.fireTrace(2, "[JCoAPI]  Exception during connection canceling", e);
               }
            }
            finally
            {
               state &= ~8;
            }
         }
      }
   }
// -------------------------------------------------------------------------

   protected void cancel() throws JCoException
   {
      // When the connection is idle it is disconnected at once under the lock. When a call is
      // running, middleware.cancel interrupts it and bit 8 stays set, so releaseBusyState in the
      // calling thread performs the disconnect.
      synchronized(semaphore)
      {
         state |= 8;
         last_active_timestamp = System.currentTimeMillis();

         if( (state & 4) == 0 )
         {
            try
            {
               disconnectInternal();
            }
            finally
            {
               // Cleared even if disconnectInternal throws, so a failed immediate disconnect
               // leaves no pending cancel behind; the exception still reaches the caller.
               state &= ~8;
            }
         }
         else
         {
            middleware.cancel(this);
         }

         if (Trace.isOn(32, true))
         {
            StringBuilder buf = new StringBuilder(80);
            buf.append("[JCoAPI] Cancel client on handle [")
               .append(getConnectionHandle())
               .append('/')
               .append(getConversationID())
               .append("] with ");
            // Rechecks the busy bit to report which of the two paths above was taken. Both the
            // check and the trace run under the same lock as the decision.
            if ((state & 4) == 0)
            {
               buf.append("immediate disconnect");
            }
            else
            {
               buf.append("asynchronous cancel");
            }
            Trace.fireTrace(32, buf.toString());
         }
      }
   }

 // -------------------------------------------------------------------------


   protected void beginCall()
   {
      // The runtime mode is a bit set. In the code below, bit 0x10 makes passport failures
      // non-fatal, bit 1 enables the Jarm monitor and bit 2 enables the DSR record. Callers invoke
      // beginCall only when one of the low three bits is set.
      int mode = JCoRuntimeFactory.getRuntime().getInternalMode();

      try
      {
         ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
         if( pm != null )
         {
            try
            {
               // The connection is identified to the passport manager by its identity hash code.
               // endCall passes the same key to callFinished, which pairs the two calls.
               DsrIPassport passport = pm.callStarted(System.identityHashCode(this), attributes.getSystemID(), rfm_name);
               // Counts calls since the last disconnect or abort, both of which reset it to 0. The
               // value becomes the passport's connection counter.
               ++callCounter;

               if( passport != null )
               {
                  if( Trace.isOn(8) )
                  {
                     Trace.fireTrace(8,
                                     new StringBuilder(120)
                                           .append("[JCoAPI] JCoClient.beginCall() for '")
                                           .append(rfm_name)
                                           .append("' - Root context ID: ")
                                           .append(passport.getRootContextIdHex())
                                           .toString());
                  }

                  passport.setConnectionCounter(callCounter);

                  // The connection UUID is copied into the passport only when the handle has one
                  // set.
                  if( rfcHandle.rfc_uuid_set )
                  {
                     passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
                     if( Trace.isOn(8) )
                     {
                        Trace.fireTrace(16,
                              new StringBuilder(130).append("[JCoAPI] JCoClient.beginCall() for '")
                                                    .append(rfm_name)
                                                    .append("' - Connection ID set by JCo: ")
                                                    .append(Codecs.Hex.encode(rfcHandle.rfc_uuid))
                                                    .toString());

                        Trace.fireTrace(8,
                              new StringBuilder(130).append("[JCoAPI] JCoClient.beginCall() for '")
                                                    .append(rfm_name)
                                                    .append("' - Connection ID in passport: ")
                                                    .append(passport.getConnectionIdHex())
                                                    .toString());
                     }
                  }
               }
               // Called even with a null passport, which clears passport_bytes. endCall then skips
               // callFinished and the DSR record for this call.
               setDsrPassport(passport);
            }
            catch (Throwable th)
            {
              if( Trace.isOn(2) )
              {
                 String theText = new StringBuilder(150).append("[JCoAPI] JCoClient.beginCall(): cannot get jDSR passport for call '")
                                                        .append(rfm_name)
                                                        .append("', because of ")
                                                        .append(th.toString())
                                                        .toString();
                  if( Trace.isOn(8) )
                  {
                      Trace.fireTrace(2, theText);
                  }
                  else
                  {
                      Trace.fireTrace(2, theText, th);
                  }
              }
              // Without mode bit 0x10 a passport failure aborts the call, with checked throwables
              // wrapped in RuntimeException. With the bit set the failure is only traced and the
              // call proceeds without a passport.
              if( (mode & 0x10) == 0 )
              {
                 if(th instanceof RuntimeException)
                 {
                    throw (RuntimeException)th;
                 }
                 else if (th instanceof Error)
                 {
                    throw (Error)th;
                 }
                 else
                 {
                    throw new RuntimeException(th);
                 }
              }
            }
         }
         // A fresh request monitor is taken on every call, and endCall sets it back to null after
         // ending it.
         if( (mode & 1) != 0 )
         {
            jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoClient");
            if( jarm_monitor != null)
               jarm_monitor.startComponent("com.sap.conn.jco.JCoClient");
         }

         // A DSR record is opened only when a passport was stored by setDsrPassport. The monitor
         // is created lazily once and kept for later calls. The record is stamped with the
         // start_time set in acquireBusyState.
         if(((mode & 2) != 0) && (passport_bytes != null))
         {
            if(dsr_monitor == null)
                  dsr_monitor = Dsr.createMonitor();
            if(dsr_monitor != null)
            {
                  dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
            }
         }
       } catch (RuntimeException ex) {
           Trace.fireTraceCritical("[JCoAPI] JCoClient.beginCall() throws", ex);
           throw ex;
       }
   }
   // -------------------------------------------------------------------------

   protected void endCall()
   {
      // Mirrors beginCall: each step runs only if the matching beginCall step could have run. Jarm
      // failures are only traced, while passport-manager failures follow the same mode 0x10 rule
      // as in beginCall.
      int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
      try {
         ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
         // passport_bytes non-null means beginCall stored a valid passport, so callFinished is
         // reported only for calls whose start was reported with a passport.
         if( pm != null && passport_bytes != null)
         {
            try
            {
               pm.callFinished(System.identityHashCode(this), num_sent_bytes, num_received_bytes);
            }
            catch (Throwable th)
            {
               if( Trace.isOn(2) )
               {
                  Trace.fireTrace(2, new StringBuilder(150)
                                                         .append("[JCoAPI] JCoClient.endCall(): exception within jDSR service: ")
                                                         .append(th.toString())
                                                         .toString());
               }
               if( (mode & 0x10) == 0 )
               {
                  if(th instanceof RuntimeException)
                  {
                     throw (RuntimeException)th;
                  }
                  else if (th instanceof Error)
                  {
                     throw (Error)th;
                  }
                  else
                  {
                     throw new RuntimeException(th);
                  }
               }
            }
         }
         // Sent plus received bytes make up the size reported for both the component and the
         // request. For example, 120 sent and 880 received bytes give 1000.
         if( (mode & 1) != 0 && jarm_monitor != null)
         {
            try
            {
               jarm_monitor.setUser(attributes != null ? attributes.getUser() : null);

               long sum = num_sent_bytes + num_received_bytes;
               jarm_monitor.endComponent(sum);
               jarm_monitor.endRequest(sum);
               // Cleared so that a later endCall without a new beginCall does not end the same
               // request twice.
               jarm_monitor = null;
            }
            catch(Exception ex)
            {
               if( Trace.isOn(2) )
               {
                  Trace.fireTrace(2, "[JCoAPI] JCoClient.endCall() caught exception:", ex);
               }
            }
         }

         // The DSR record is closed under the same conditions under which beginCall opened it,
         // using the timing and byte counters of this call.
         if((mode & 2) != 0  && dsr_monitor != null && passport_bytes != null)
         {
            dsr_monitor.closeDsrRecord(getConnectionHandle(), 0, rfm_name, time_total, time_middleware, -1, num_sent_bytes, num_received_bytes);
         }
      } catch (RuntimeException ex) {
         if( Trace.isOn(2) )
         {
            Trace.fireTraceCritical("[JCoAPI] JCoClient.endCall() throws", ex);
         }
         throw ex;
      }
   }
// -------------------------------------------------------------------------
   public void setDsrPassport(DsrIPassport passport) throws Exception
   {
      // Cleared first, so a null or invalid passport never leaves the bytes of an earlier call in
      // place.
      passport_bytes = null;

      if(passport == null || ! passport.isValid())
      {
         if (Trace.isOn(8))
         {
            StringBuilder logText = new StringBuilder(50);
            logText.append("[JCoAPI] setDsrPassport: ");
            logText.append(passport == null ? "Dsr passport equals null." : "Dsr passport is not valid.");
            Trace.fireTrace(8, logText.toString());
         }
         return;
      }

      passport_bytes = passport.getNetPassport();
      if (Trace.isOn(8))
      {
         String passportStr = Codecs.Hex.encode(passport_bytes);
         Trace.fireTrace(8, new StringBuilder(110)
                                                               .append("[JCoAPI] setDsrPassport for connection with handle [")
                                                               .append(getConnectionHandle())
                                                               .append("], passport: ")
                                                               .append(passportStr)
                                                               .toString());
      }
   }

// -------------------------------------------------------------------------

   @Override
   public ClientConnection clone()
   {
      // The copy gets no handle and a zero state, so it starts disconnected and idle. Because of
      // its own middleware copy, later work on it does not go through this connection's middleware
      // instance.
      ClientConnection client = (ClientConnection)super.clone();
      client.rfcHandle  = null;
      client.state      = 0;
      client.middleware = middleware.createCopy();
      // The attributes object is assigned by reference, so both connections share it.
      client.attributes = attributes;

      return client;
   }

   /**
    * Hides the JCo connection from the connection pool.
    * This call does not physically disconnect the hidden connection.
    *
    * @return Cloned connection object with same connection data.
    */
   final ClientConnection hide()
   {
      ClientConnection hidden = null;
      // The connection object returned by hideConnection takes over the connection data. This
      // object then clears its bit 2, so it no longer counts as connected, although nothing is
      // disconnected.
      hidden            = (ClientConnection)super.hideConnection();
      hidden.middleware = middleware.createCopy();
      state &= ~2;
      hidden.attributes = attributes;
      return hidden;
   }

   
   public void  reset()  throws JCoException
   {
      // Wraps internalReset in the busy state. Callers that already hold the busy state must call
      // internalReset directly.
      acquireBusyState("reset");
      try
      {
         internalReset();
      }
      finally
      {
         releaseBusyState();
      }
   }

   void internalReset() throws JCoException
   {
      // A connection that is not alive is skipped silently. When the task monitor is on, the reset
      // is wrapped in a start/end task pair, and endTask runs even if middleware.reset throws.
      if (isAlive())
      {
         JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
         boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
         if(isTaskMonitorOn)
         {
            StringBuilder monitorText = new StringBuilder(80);
            monitorText.append("JCo resetting context [")
                       .append(attributes.sysid)
                       .append('|')
                       .append(attributes.getPartnerHost())
                       .append("] on handle [")
                       .append(getConnectionHandle())
                       .append('/')
                       .append(getConversationID())
                       .append(']');
            runtime.startTask(monitorText.toString());
         }
         try
         {
            middleware.reset(this);
         }
         finally
         {
            if(isTaskMonitorOn)
               runtime.endTask();
         }
      }
   }
// -------------------------------------------------------------------------
   @Override
   public byte getState()
   {
      return super.getState();
   }
// -------------------------------------------------------------------------
   @Override
   public final ConnectionAttributes getAttributes() throws JCoException
   {
      // Counts as activity even when it throws.
      last_active_timestamp = System.currentTimeMillis();

      // Initial attributes produce an error whose code depends on the handle:
      // JCO_ERROR_NULL_HANDLE when the connection is not valid, and an internal error when it is
      // valid but no attributes were filled.
      if ( attributes.isInitial() )
      {
         if ( !isValid() )
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
         throw new JCoException(108, "JCO_ERROR_INTERNAL", "Empty attributes on a valid/alive handle");
      }
      return attributes;
   }
// -------------------------------------------------------------------------
   public String getHashKey(boolean personalized)
   {
      StringBuilder sb;

      // Builds a key from client, optional user, language, then either the application-server pair
      // or, when ashost is absent, the message-server group, then optional gateway, GUI and debug
      // settings. For example, client 001, user U, lang EN, ashost h1, sysnr 00, personalized true
      // gives "001|U|EN|AS=[h1|00]".
      sb = new StringBuilder(100);
      sb.append(RfcDestination.getProperty(properties, "jco.client.client", "")).append('|');
      if( personalized )
         sb.append(RfcDestination.getProperty(properties, "jco.client.user", "")).append('|');
      sb.append(RfcDestination.getProperty(properties, "jco.client.lang", ""));

      // ashost takes precedence: when it is set, no message-server settings enter the key, even if
      // they are configured.
      if( RfcDestination.getProperty(properties, "jco.client.ashost") != null)
         sb.append("|AS=[").append(RfcDestination.getProperty(properties, "jco.client.ashost", ""))
           .append('|')    .append(RfcDestination.getProperty(properties, "jco.client.sysnr", ""))
           .append(']');

      else if( RfcDestination.getProperty(properties, "jco.client.mshost") != null)
         sb.append("|MS=[").append(RfcDestination.getProperty(properties, "jco.client.mshost", ""))
           .append('|')    .append(RfcDestination.getProperty(properties, "jco.client.msserv", ""))
           .append('|')    .append(RfcDestination.getProperty(properties, "jco.client.r3name", ""))
           .append('|')    .append(RfcDestination.getProperty(properties, "jco.client.group", ""))
           .append(']');

      // The gateway part is appended independently of the server choice above. Its three values
      // default to empty strings.
      if(RfcDestination.getProperty(properties, "jco.client.gwhost") != null)
         sb.append("|GW=[").append(RfcDestination.getProperty(properties, "jco.client.gwhost", ""))
           .append('|')    .append(RfcDestination.getProperty(properties, "jco.client.gwserv", ""))
           .append('|')    .append(RfcDestination.getProperty(properties, "jco.client.tpname", ""))
           .append(']');

      // The GUI and debug flags appear only when set, as "|G" or "|D" followed by their raw value,
      // so an unset and an empty value give different keys.
      String value = RfcDestination.getProperty(properties, "jco.client.use_sapgui");
      if( value != null )
         sb.append("|G").append(value);

      value = RfcDestination.getProperty(properties, "jco.client.abap_debug");
      if( value != null )
         sb.append("|D").append(value);

      return sb.toString();
   }
// -------------------------------------------------------------------------

   @Override
   public boolean isAlive()
   {
      return middleware.isAlive(this);
   }
// -------------------------------------------------------------------------

   @Override
   public boolean isPartnerReachable()
   {
      return middleware.isPartnerReachable(this);
   }
// -------------------------------------------------------------------------

   public void connect() throws JCoException
   {
      // A valid connection returns at once without a busy check. Otherwise the busy state is
      // taken, so connect must not be called while this thread already holds it.
      if( isValid() )
         return;

      acquireBusyState("connect");
      try
      {
         middleware.connect(this);
      }
      catch (JCoException ex)
      {
         // A failed connect is traced together with the connection properties and rethrown. The
         // state byte keeps its previous bits, because the assignment below is skipped.
         if ( Trace.isOn(2, true) )
            Trace.fireTrace(2, new StringBuilder(200).append("[JCoAPI] JCoClient.connect ")
                            .append(Trace.bufferForConnectionProperties(properties))
                            .append(" failed with ")
                            .append(ex.toString())
                            .toString());
         throw ex;
      }
      finally
      {
          releaseBusyState();
      }
      // Clears the low four bits and sets bit 2, keeping the higher bits. For example, 0x10
      // becomes 0x12. This runs after releaseBusyState, so the busy bit is already clear.
      state = ((byte)((state & ~0xf) | 2) );

      if (Trace.isOn(64, true))
      {
         Trace.fireTrace(64,
                         new StringBuilder(64).append("[JCoAPI] JCoClient.connect success with handle [")
                                              .append(getConnectionHandle())
                                              .append('/')
                                              .append(getConversationID())
                                              .append(']').toString());
      }
   }
// -------------------------------------------------------------------------

   public void setStateful(boolean stateful)
   {
      // Forwards to the handle, which is null after clone and before a connection is made.
      rfcHandle.setStateful(stateful);
   }
// -------------------------------------------------------------------------

   @Override
   public void disconnect() throws JCoException
   {
      if (Trace.isOn(64) )
      {
         Trace.fireTrace(64, new StringBuilder(60).append("[JCoAPI] JCoClient.disconnect() on handle [")
                         .append(getConnectionHandle())
                         .append('/')
                         .append(getConversationID())
                         .append(']')
                         .toString());
      }
      // Cleared before the busy check, so the trace ID and call counter are reset even when
      // acquireBusyState throws a concurrent-call error.
      authorizationTraceID = null;
      callCounter = 0;
      acquireBusyState("disconnect");
      try
      {
         disconnectInternal();
      }
      finally
      {
         releaseBusyState();
      }
   }
// -------------------------------------------------------------------------
   
   private void disconnectInternal() throws JCoException
   {
      try
      {
         // The middleware is asked to disconnect only when the connection is valid, but bit 2 is
         // cleared in every case, including when middleware.disconnect throws.
         if (isValid())
         {
            middleware.disconnect(this);
         }
      }
      finally
      {
         state &= ~2;
      }
   }
// -------------------------------------------------------------------------


   protected void free() throws JCoException
   {
      // Frees the middleware resources, then gives the connection back to its factory, if any. The
      // connection must not be used afterwards, because middleware is now null.
      middleware.free(this);
      middleware = null;
      if( pool != null)
      {
         pool.releaseClient(this);
      }
 }
// -------------------------------------------------------------------------

   @Override
   public void abort(String message) throws JCoException
   {
      // The middleware abort runs only for a valid connection. Bit 2 is cleared after the busy
      // state is released, whether or not the abort succeeded.
      acquireBusyState("abort");
      callCounter = 0;
      try
      {
         if( isValid() )
            middleware.abort(this, message);
      }
      finally
      {
          releaseBusyState();
          state &= ~2;
      }

   }
// -------------------------------------------------------------------------

   public String createTID() throws JCoException
   {
      // The result of createTID is returned only after the busy state is released. If the
      // middleware throws, no TID is returned and the exception propagates.
      String tid = null;

      acquireBusyState("createTID");
      try
      {
         tid = middleware.createTID(this);
      }
      finally
      {
         releaseBusyState();
      }
      return tid;
   }
// -------------------------------------------------------------------------

   public void confirmUnitID(JCoUnitIdentifier unitIdentifier) throws JCoException
   {
      acquireBusyState("confirmUnitID");
      try
      {
         middleware.confirmUnitID(this, unitIdentifier);
      }
      finally
      {
         releaseBusyState();
      }
   }
// -------------------------------------------------------------------------

   public void confirmTID(final String tid) throws JCoException
   {
      acquireBusyState("confirmTID");
      try
      {
         middleware.confirmTID(this, tid);
      }
      finally
      {
         releaseBusyState();
      }

   }
// -------------------------------------------------------------------------

   public void  ping() throws JCoException
   {
      JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
      // An invalid connection is connected before the busy state is taken, because connect takes
      // and releases the busy state on its own.
      if( !isValid())
      {
         connect();
      }

      acquireBusyState("ping");
      boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
      try
      {
         // The name is stored before beginCall, so the passport manager and the DSR record see
         // RFC_PING as the function name.
         rfm_name = "RFC_PING";
         if( (runtime.getInternalMode() & 7) != 0)
         {
            beginCall();
         }

         if(isTaskMonitorOn)
            runtime.startTask(new StringBuilder(100)
               .append("JCo executing RFC_PING at [")
               .append(attributes.sysid)
               .append('|')
               .append(attributes.getPartnerHost())
               .append("] on handle [")
               .append(getConnectionHandle())
               .append('/')
               .append(getConversationID())
               .append(']')
               .toString());
         try
         {
            if( Trace.isOn(32) )
               Trace.fireTrace(32, new StringBuilder(60)
                  .append("[JCoAPI] JCoClient before ping() on handle [")
                  .append(getConnectionHandle())
                  .append('/')
                  .append(getConversationID())
                  .append(']')
                  .toString());

            middleware.ping(this);

            if( Trace.isOn(32) )
               Trace.fireTrace(32, new StringBuilder(80)
                  .append("[JCoAPI] JCoClient after ping() on handle [")
                  .append(getConnectionHandle())
                  .append('/')
                  .append(getConversationID())
                  .append("] returns after ")
                  .append(System.currentTimeMillis() - start_time)
                  .append(" ms")
                  .toString());
         }
         catch (AbapException ex)
         {
            if( Trace.isOn(4) )
               Trace.fireTrace(4, new StringBuilder(140)
                  .append("[JCoAPI] JCoClient.ping() threw an ABAP exception: ")
                  .append(ex.toString())
                  .toString());

            // An ABAP exception comes from the partner after a completed round trip, so the
            // connection is kept open and only the exception is passed on.
            throw ex;
         }
         catch (JCoException ex)
         {
            if( Trace.isOn(2) )
               Trace.fireTrace(2, new StringBuilder(140)
                  .append("[JCoAPI] JCoClient.ping() threw a non-ABAP exception: ")
                  .append(ex.toString())
                  .toString());

            // Any other JCo error leaves the connection state unknown, so bit 2 is cleared and the
            // middleware disconnects before rethrowing.
            state &= ~2;
            middleware.disconnect(this);
            throw ex;
         }
         catch(Exception ex)
         {
            Trace.fireTraceCritical(new StringBuilder(80)
               .append("[JCoAPI] JCoClient.ping() threw an exception:")
               .toString(), ex);

            state &= ~2;
            middleware.disconnect(this);
            // Unexpected exceptions are treated like communication errors and then wrapped as
            // JCO_ERROR_INTERNAL, with the original as cause.
            throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
         }
      }
      finally
      {
         // Runs on success and on failure. The busy state is released before endCall, so monitor
         // reporting happens after the connection is free again.
         releaseBusyState();
         if(isTaskMonitorOn)
            runtime.endTask();

         if( (runtime.getInternalMode() & 7) != 0)
         {
            endCall();
         }
      }
   }
 // -------------------------------------------------------------------------

   public void  execute(final JCoFunction function, RepositoryProvider repositoryProvider) throws JCoException
   {
      execute(function, null, null, repositoryProvider);
   }
// -------------------------------------------------------------------------



   public void execute(JCoFunction function, String tid, String queue, RepositoryProvider repositoryProvider) throws JCoException
   {
      if (function == null)
         throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Function is null");

      // Takes the middleware call context for this connection. The finally block resets it, so the
      // repository provider and any qRFC settings never carry over to the next call.
      JCoMiddleware.CallContext ctx = middleware.getCallContext(this);
      try {
        ctx.repositoryProvider = repositoryProvider;

        if(tid != null)
        {
           // A non-null TID turns the call into a queued transactional call on the given queue. A
           // null TID leaves it a plain synchronous call.
           ctx.startQRfc(tid, queue);
        }
        // The parameter lists are cast to DefaultParameterList and the function to AbapFunction. A
        // function of another implementation therefore fails with ClassCastException.
        execute(function.getName(),
                 (DefaultParameterList)function.getImportParameterList(),
                 (DefaultParameterList)function.getTableParameterList(),
                 (DefaultParameterList)function.getChangingParameterList(),
                 (DefaultParameterList)function.getExportParameterList(),
                 ((AbapFunction) function).supportsASXML(),
                 ((AbapFunction) function).getAbapClassExceptionMode()
               );
       }
       finally {
           ctx.reset(this);
       }
   }
   // -------------------------------------------------------------------------

   protected void execute( AbapFunctionUnit unit, RepositoryProvider repositoryProvider) throws JCoException
   {
      // Requires a live connection up front and throws JCO_ERROR_INVALID_HANDLE otherwise, because
      // the unit is started on the existing context before the per-function calls run.
      if ( !isAlive())
         throw new JCoException(133, "JCO_ERROR_INVALID_HANDLE", "Connection is invalid");

      JCoMiddleware.CallContext ctx = middleware.getCallContext(this);
      try
      {
         ctx.repositoryProvider = repositoryProvider;
         ctx.startBgRfcUnit(unit);
         // Functions run in list order on one context. If any of them throws, commit is skipped
         // and only the context reset in the finally block runs. An empty list commits a unit with
         // no calls.
         for (JCoFunction function : unit.functionList)
         {
            execute(function.getName(),
                  (DefaultParameterList)function.getImportParameterList(),
                  (DefaultParameterList)function.getTableParameterList(),
                  (DefaultParameterList)function.getChangingParameterList(),
                  (DefaultParameterList)function.getExportParameterList(),
                  ((AbapFunction) function).supportsASXML(),
                  ((AbapFunction) function).getAbapClassExceptionMode()
            );
         }
         ctx.commit();
      }
      finally
      {
         ctx.reset(this);
      }
   }
   // -------------------------------------------------------------------------

   public JCoResponse execute(JCoRequest request, String tid, String queue, RepositoryProvider repositoryProvider) throws JCoException
   {
      if (request == null)
         throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Request is null");

      try
      {
         // The response is read only after the call returns. Any ClassCastException, whether from
         // casting the request or from the casts inside execute, is reported as an illegal
         // argument naming the request class.
         execute(((DefaultRequest)request).function,  tid, queue,repositoryProvider);
         return ((DefaultRequest)request).getResponse();
      }
      catch(ClassCastException cce)
      {
         throw new JCoRuntimeException(131,
                                       "JCO_ERROR_ILLEGAL_ARGUMENT",
                                       new StringBuilder(64).append("Illegal type detected: ")
                                                            .append(request.getClass().getName())
                                                            .toString());
      }
   }
   // -------------------------------------------------------------------------

   protected void execute(JCoRequestUnit unit, RepositoryProvider repositoryProvider) throws JCoException
   {
      try
      {
         // Only AbapRequestUnit is accepted. It is turned into a function unit and run through the
         // unit variant above.
         AbapRequestUnit aru = (AbapRequestUnit)unit;
         execute(aru.toAbapFunctionUnit(), repositoryProvider);
      }
      catch(ClassCastException cce)
      {
         throw new JCoRuntimeException(131,
                                       "JCO_ERROR_ILLEGAL_ARGUMENT",
                                       new StringBuilder(64).append("Illegal type detected: ")
                                                            .append(unit.getClass().getName())
                                                            .toString());
      }
   }

   // -------------------------------------------------------------------------
   private void execute(final String functionName, DefaultParameterList input, DefaultParameterList inputTables, DefaultParameterList changing,
                        DefaultParameterList output, boolean supportsASXML, AbapClassException.Mode classExceptionMode
                       )
    throws JCoException
   {
      JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

      // Reconnects before the busy state is taken, because connect takes the busy state itself.
      // Every public execute path, the authorization-trace calls and the password change pass
      // through here.
      if ( !isValid() )   // connection is not valid anymore
      {
         connect();                                  // connect will throw exception if anything is wrong
      }

      // From here until the final finally block, the connection is marked busy for this thread.
      acquireBusyState("execute");
      boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
      try
      {
         // Stored before beginCall so that the monitors see this function's name.
         rfm_name = functionName;
         if( (runtime.getInternalMode() & 7) != 0)
         {
            beginCall();
         }

         if(isTaskMonitorOn)
         {
            StringBuilder monitorText = new StringBuilder(100);
            monitorText.append("JCo executing ")
                       .append(functionName)
                       .append(" at [")
                       .append(attributes.sysid)
                       .append('|')
                       .append(attributes.getPartnerHost())
                       .append("] on handle [")
                       .append(getConnectionHandle())
                       .append('/')
                       .append(getConversationID())
                       .append(']');
            runtime.startTask(monitorText.toString());
         }

         if(input != null)
         {
            // Fails before anything is sent if the import list is not properly initialized. Import
            // fields that are inactive or not initialized get flag bit 8 for this call.
            input.checkIfInitialized();
            for( int i = 0; i<input.getMetaData().getFieldCount(); i++)
            {
                  if(!input.isActive(i) || !input.isInitialized(i))
                  {
                     // The same bit 8 is set per field on all four lists and cleared on all of
                     // them in the inner finally block, so it exists only for the duration of
                     // middleware.execute.
                     input.flags[i] |= 8;
                  }
            }
         }
         if(inputTables != null)
         {
            for( int i = 0; i<inputTables.getMetaData().getFieldCount(); i++)
            {
               // Table, changing and export fields are flagged only when inactive. Initialization
               // is not part of their test.
               if(!inputTables.isActive(i))
               {
                  inputTables.flags[i] |= 8;
               }
            }
         }
         if(changing != null)
         {
            changing.checkIfInitialized();
            for( int i = 0; i<changing.getMetaData().getFieldCount(); i++)
            {
               if(!changing.isActive(i))
               {
                  changing.flags[i] |= 8;
               }
            }
         }
         if(output != null)
         {
            for( int i = 0; i<output.getMetaData().getFieldCount(); i++)
            {
               if(!output.isActive(i))
                  output.flags[i] |= 8;
            }
         }

         try
         {
            if( Trace.isOn(32) )
            {
               StringBuilder buf = new StringBuilder(100)
                  .append("[JCoAPI] JCoClient before execute(")
                  .append(functionName)
                  .append(") on handle [")
                  .append(getConnectionHandle())
                  .append('/')
                  .append(getConversationID())
                  .append(']');

               if( Trace.isOn(8) )
                  Trace.dumpFunction(buf, Trace.isOn(128), true, false, functionName, input, changing, output, inputTables, inputTables, supportsASXML);
               Trace.fireTrace(32, buf.toString());
            }

            // The single round trip: imports, tables and changing values are sent, and exports,
            // tables and changing values are filled in place in the same list objects.
            middleware.execute(this, functionName, input, inputTables, changing, output, supportsASXML, classExceptionMode);


            if( Trace.isOn(32) )
            {
               StringBuilder buf = new StringBuilder(200)
                  .append("[JCoAPI] JCoClient after execute(")
                  .append(functionName)
                  .append(") on handle [")
                  .append(getConnectionHandle())
                  .append('/')
                  .append(getConversationID())
                  .append("] returns after ")
                  .append(System.currentTimeMillis() - start_time)
                  .append(" ms");
               if( Trace.isOn(8) )
                  Trace.dumpFunction(buf, false, false, true, functionName, input, changing, output, inputTables, inputTables, supportsASXML);
               Trace.fireTrace(32, buf.toString());
            }
         }
         catch (AbapException ex)
         {
            if( Trace.isOn(4) )
               Trace.fireTrace(4, new StringBuilder(140)
                  .append("[JCoAPI] JCoClient.execute(")
                  .append(functionName)
                  .append(") threw an ABAP exception: ")
                  .append(ex.toString())
                  .toString());

            throw ex;
         }
         catch (JCoException ex)
         {
            if( Trace.isOn(2) )
               Trace.fireTrace(2, new StringBuilder(140)
                  .append("[JCoAPI] JCoClient.execute(")
                  .append(functionName)
                  .append(") threw a non-ABAP exception: ")
                  .append(ex.toString())
                  .toString());

            // Same policy as ping: ABAP exceptions keep the connection, while any other JCo error
            // clears bit 2 and disconnects before rethrowing.
            state &= ~2;
            middleware.disconnect(this);
            throw ex;
         }
         catch(Exception ex)
         {
            Trace.fireTraceCritical(new StringBuilder(80)
               .append("[JCoAPI] JCoClient.execute(")
               .append(functionName)
               .append(") threw an exception: ")
               .toString(), ex);

            state &= ~2;
            middleware.disconnect(this);
            // Unexpected exceptions disconnect too, and are rethrown as JCO_ERROR_INTERNAL with
            // the original as cause.
            throw new JCoException(108,"JCO_ERROR_INTERNAL", ex.toString(), ex);
         }
         finally
         {
             // clear the flag set above, also when the call failed
             if (input != null)
                for( int i = 0; i<input.getMetaData().getFieldCount(); i++)
                    input.flags[i] &= ~8;

             // Clears bit 8 on every field, not only on those flagged above, so a bit 8 that was
             // already set before the call is also removed.
             if (inputTables != null)
                for( int i = 0; i<inputTables.getMetaData().getFieldCount(); i++)
                    inputTables.flags[i] &= ~8;

             if (changing != null)
                for( int i = 0; i<changing.getMetaData().getFieldCount(); i++)
                    changing.flags[i] &= ~8;

             if (output != null)
                for( int i = 0; i<output.getMetaData().getFieldCount(); i++)
                    output.flags[i] &= ~8;
         }

      }
      finally
      {
         // Released before endCall, as in ping. When the task monitor is on, its task ends here
         // whether the call succeeded or failed.
         releaseBusyState();
         if(isTaskMonitorOn)
            runtime.endTask();

         if( (runtime.getInternalMode() & 7) != 0)
         {
            endCall();
         }
      }
   }
// -------------------------------------------------------------------------

    @Override
    void restore(ClientConnectionState aState) throws JCoException
    {
            // The base state is restored first, then the trace ID, then the middleware state, all
            // inside the busy state so no call can run meanwhile.
            acquireBusyState("restore");
            try
            {
               super.restore(aState);
               authorizationTraceID = aState.getAuthorizationTraceID();
               middleware.restoreConnection(this, aState.getMwConnectionState());
            }
            finally
            {
                releaseBusyState();
            }
    }
// -------------------------------------------------------------------------
    @Override
    ClientConnectionState store(ClientConnectionState aState) throws JCoException
    {
        // Fills the given state object in place and returns it, under the busy state so that the
        // snapshot is taken between calls.
        acquireBusyState("store");
        try
        {
           super.store(aState);
           aState.setAuthorizationTraceID(authorizationTraceID);
           aState.setMwConnectionState(middleware.getConnectionState(this));
           return aState;
        }
        finally
        {
           releaseBusyState();
        }
    }
// -------------------------------------------------------------------------
    public void startAuthorizationTracing(String traceID, String serviceType) throws JCoException
    {
        if( Trace.isOn(64) )
        {
           Trace.fireTrace(64, new StringBuilder(120)
                                                              .append("[JCoAPI] startAuthorizationTracing (")
                                                              .append(traceID)
                                                              .append(", ")
                                                              .append(serviceType)
                                                              .append(") for client with handle [")
                                                              .append(getConnectionHandle())
                                                              .append("] auth trace is ")
                                                              .append(isAuthorizationTracingEnabled()?"enabled ":"disabled ")
                                                              .toString());

        }
        // Returns silently when the runtime or the back end reports tracing as off. That check may
        // itself throw JCO_ERROR_COMMUNICATION when a status query is due on an unconnected
        // client.
        if(!isAuthorizationTracingEnabled())
        {
            return;
        }

        // Unlike the execute paths, this does not reconnect; an unconnected client is an error.
        if ( !isValid() )   // connection is not valid anymore
        {
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "JCoClient is not connected, although this is required for enabling authorization tracing");
        }
        try {
           if(attributes.isInitial())
               getAttributes();
           // Partners below release 620 are skipped. The trace ID is then not recorded, so
           // endAuthorizationTracing will not send a reset.
           if(attributes.getPartnerReleaseNumber() >= 620) {
                DefaultParameterList imports = new DefaultParameterList(auth_trace_set);
                imports.setValue(0, serviceType);
                imports.setValue(1, traceID);
                this.execute("AUTH_TRACE_SET_SERVICE", imports, null, null, null, false, AbapClassException.Mode.OFF);
                // Set only after AUTH_TRACE_SET_SERVICE returns normally, so a failed call leaves
                // the previous ID in place.
                authorizationTraceID = traceID;
           }
      } catch (AbapException ae) {
           // Back-end and other failures are traced and swallowed; the caller sees a normal
           // return.
           if( Trace.isOn(2) )
               Trace.fireTrace(2, new StringBuilder(120)
                                .append("[JCoAPI] startAuthorizationTracing (")
                                .append(traceID)
                                .append(", ")
                                .append(serviceType)
                                .append(") for client with handle [")
                                .append(getConnectionHandle())
                                .append("] failed in back-end: ")
                                .append(ae.getMessage())
                                .toString());
       }
       catch (Exception ex) {
           if( Trace.isOn(2) )
               Trace.fireTrace(2, new StringBuilder(120)
                                                .append("[JCoAPI] startAuthorizationTracing (")
                                                .append(traceID)
                                                .append(", ")
                                                .append(serviceType)
                                                .append(") for client with handle [")
                                                .append(getConnectionHandle())
                                                .append("] failed: ").append(ex.getMessage()).toString());
       }
       if( Trace.isOn(64) )
       {
            Trace.fireTrace(64, new StringBuilder(75)
                                .append("[JCoAPI] startAuthorizationTracing() for client with handle [")
                                .append(getConnectionHandle())
                                .append("] finished")
                                .toString());
       }
    }
// -------------------------------------------------------------------------

    public boolean isAuthorizationTracingEnabled() throws JCoException
    {
        boolean ret = false;
        ClientConnection masterClient = null;
        // For pooled connections, the pool's master connection holds the shared cache, so one
        // status query serves every connection of the pool.
        if(pool instanceof PoolingFactory)
        {
            masterClient = ((PoolingFactory)pool).master;
        }
        // When runtime-wide authorization tracing is off, no check runs and the result is false.
        if (JCoRuntime.authorizationTracingEnabled)
        {
            if( Trace.isOn(64) )
            {
                Trace.fireTrace( 64, new StringBuilder(75)
                                                                    .append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle ")
                                                                    .append(getConnectionHandle())
                                                                    .toString());
            }
            boolean check = false;
            long now = System.currentTimeMillis();
            if(masterClient != null)
            {
               // A check is due once more than checkInterval milliseconds have passed since the
               // master's last check. For example, lastCheck 1000 and now 1801001 give 1800001 >
               // 1800000, so the back end is queried.
               check = now - masterClient.lastCheck > checkInterval;
               if(!check)
               {
                   ret = masterClient.authorizationTracingEnabled;
               }
            }
            else
            {
                check = now - lastCheck > checkInterval;
                if(!check)
                {
                    ret = authorizationTracingEnabled;
                }
            }

            if(check) {
                // Only a due check needs the connection. A cached answer is returned even when the
                // client is not connected.
                if ( !isValid() )
                {
                    throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Client is not connected, although this is required authorization tracing");
                }
                try {
                    if(attributes.isInitial())
                    {
                        getAttributes();
                    }
                    if(attributes.getPartnerReleaseNumber() >= 620)    // prerequisite
                    {
                        DefaultParameterList exports = new DefaultParameterList(auth_trace_status);
                        this.execute("AUTH_TRACE_GET_STATUS", null, null, null, exports, false, AbapClassException.Mode.OFF);
                        // The status is "X" in the RC structure's first field. Any other value,
                        // including empty, counts as disabled.
                        ret = "X".equals(exports.getStructure(0).getString(0));


                        if(masterClient != null)
                        {
                            masterClient.lastCheck = now;
                            masterClient.authorizationTracingEnabled = ret;
                        }
                        lastCheck = now;
                        authorizationTracingEnabled = ret;
                    }
                    else
                    {
                        // Old partners are marked disabled with lastCheck at Long.MAX_VALUE, so no
                        // further check is made for them.
                        if(masterClient != null)
                        {
                            masterClient.lastCheck = Long.MAX_VALUE;
                            masterClient.authorizationTracingEnabled = false;
                        }
                        lastCheck = Long.MAX_VALUE;
                        authorizationTracingEnabled = false;
                    }
                }
                catch(Exception ex)
                {
                    // Failures count as disabled, but are cached only until the next interval, so
                    // the query is retried after 30 minutes.
                    if(masterClient != null)
                    {
                        masterClient.lastCheck = now;
                        masterClient.authorizationTracingEnabled = false;
                    }
                    lastCheck = now;
                    authorizationTracingEnabled = false;
                    if( Trace.isOn(2) )
                    {
                       Trace.fireTrace(2, new StringBuilder(200)
                                                             .append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [")
                                                             .append(getConnectionHandle())
                                                             .append("] failed: ")
                                                             .append(ex.getMessage())
                                                             .toString());
                    }
                }
        }
        if( Trace.isOn(64) )
        {
           Trace.fireTrace(64, new StringBuilder(200)
                                                .append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [")
                                                .append(getConnectionHandle())
                                                .append("] finished")
                                                .toString());
        }

      }

      return ret;
    }
// -------------------------------------------------------------------------
    public String getAuthorizationTraceID()
    {
        return authorizationTraceID;
    }
// -------------------------------------------------------------------------

    public void endAuthorizationTracing()
    {
        if( Trace.isOn(64) )
        {
           Trace.fireTrace(64, new StringBuilder(120)
                                                             .append("[JCoAPI] endAuthorizationTracing() for client with handle [")
                                                             .append(getConnectionHandle())
                                                             .append("] and authorizationTraceID=")
                                                             .append(authorizationTraceID)
                                                             .toString());
        }
        if (authorizationTraceID != null)
        {
            // Cleared before the back-end reset is attempted, so the ID is gone even when the
            // connection is invalid or AUTH_TRACE_RESET fails.
            authorizationTraceID = null;
            if ( isValid() )
            {
                try {
                    if(attributes.isInitial())
                        getAttributes();
                    if(attributes.getPartnerReleaseNumber() >= 620)
                        // prerequisite
                        this.execute("AUTH_TRACE_RESET", null, null, null, null, false, AbapClassException.Mode.OFF);
                }
                catch(Exception ex)
                {
                    if (Trace.isOn(2))
                    {
                        Trace.fireTrace(2, new StringBuilder(120)
                                    .append("[JCoAPI] endAuthorizationTracing() for client with handle [")
                                    .append(getConnectionHandle())
                                    .append("] failed: ")
                                    .append(ex.toString())
                                    .toString());
                    }
                }
            }
            if( Trace.isOn(64) )
            {
               Trace.fireTrace(64, new StringBuilder(75)
                                    .append("[JCoAPI] endAuthorizationTracing() for client with handle ")
                                    .append(getConnectionHandle())
                                    .append("] finished")
                                    .toString());
            }
        }
   }
// -------------------------------------------------------------------------

    static DefaultListMetaData susrUserChangePasswordRfcImports;
    static {
       // The indexes here follow the order of add: 0 is the user name, 1 the new password and 2
       // the old password. changeBackendPassword sets values by these indexes.
       susrUserChangePasswordRfcImports = new DefaultListMetaData("IMPORTS", 3);

       susrUserChangePasswordRfcImports.add("BNAME",        0, 12, 24, 3);
       susrUserChangePasswordRfcImports.add("NEW_PASSWORD", 0, 40, 80, 3);
       susrUserChangePasswordRfcImports.add("PASSWORD",     0, 40, 80, 2);    // this field contains the old password
       susrUserChangePasswordRfcImports.lock();
    }

    public void changeBackendPassword(String userName, String oldPassword, String newPassword) throws JCoException
    {
       if( Trace.isOn(64) )
       {
          Trace.fireTrace(64, new StringBuilder(82)
                                .append("[JCoAPI] changeBackendPassword(")
                                .append(userName)
                                .append(") for client with handle [")
                                .append(getConnectionHandle())
                                .append(']')
                                .toString());
       }
       // On an invalid connection nothing is sent and no exception is thrown; only the trace lines
       // run.
       if ( isValid() )
       {
          if(attributes.isInitial())
             getAttributes();
          // Partners below release 462 are rejected with code 136 before any parameter is built.
          if(attributes.getPartnerReleaseNumber() < 462)
             throw new JCoException(136, "Password change not possible --> Back-end system is too old");

          DefaultParameterList passwordChangeImports = new DefaultParameterList(susrUserChangePasswordRfcImports);
          passwordChangeImports.setValue(0, userName);
          passwordChangeImports.setValue(1, newPassword);
          passwordChangeImports.setValue(2, oldPassword);
          try
          {
             // Parameter scrambling is switched on for this one call and switched off in the
             // finally block, whether the call succeeds or throws.
             rfcHandle.setScrambleParameters(true);
             this.execute("SUSR_USER_CHANGE_PASSWORD_RFC", passwordChangeImports, null, null, null, false, AbapClassException.Mode.OFF);
          }
          finally
          {
             // Checked before use, because the handle may be null by the time the finally block
             // runs.
             if(rfcHandle != null)
             {
                rfcHandle.setScrambleParameters(false);
             }
          }
       }

       if( Trace.isOn(64) )
       {
          Trace.fireTrace(64, new StringBuilder(90)
                                .append("[JCoAPI] changeBackendPassword(")
                                .append(userName)
                                .append(") for client with handle ")
                                .append(getConnectionHandle())
                                .append("] finished")
                                .toString());
       }
    }
// -------------------------------------------------------------------------

    @Override
    MonitoredConnectionData getMonitoredData()
    {
        MonitoredConnectionData md = super.getMonitoredData();

        // A missing application property is reported as an empty string rather than null.
        md.application  = JCoRuntime.findProperty("jco.client.application", properties);
        if(md.application == null)
           md.application = "";

        md.connType = "CLIENT (conn)";
        // A connection without a factory reports an empty group.
        md.group = pool != null ? pool.destinationId : "";
        return md;
    }

    protected String getProperty(String key) {
        // Reads the stored properties directly, without the RfcDestination.getProperty lookup that
        // getHashKey uses.
        return properties.getProperty(key);
    }

}
