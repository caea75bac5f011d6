/*
 * Keeps a process-wide table of RfcIoOpenCntl handles indexed by handle number, with a free list
 * of released controls for reuse. open_new hands out a recycled or newly created control and
 * release puts it back. ab_rfcaccept and ab_rfcopen take a control, open its channel and accept or
 * open it; if the control ends up closed, they release it and return null. restoreConnection
 * builds a control from saved state without opening a channel. freeHandles is also the lock for
 * handleList and the counters, which getConnectionsInfo and ab_rfccntl read.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.AbstractConnection;
import com.sap.conn.jco.rt.AbstractServerConnection;
import com.sap.conn.jco.util.ConnectionInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class RfcIoControl
{
  /**
   * Ceiling on handle numbers; open_new throws RfcException once lastInitializedHandle reaches it.
   */
  private static final int MAX_HANDLE_COUNT = 32768;
  /**
   * Current length of handleList; ab_rfccntl rejects handles at or above it.
   */
  private static int currentHandleCount = 1000;
  /**
   * Highest index handed out so far; it is incremented before use, so index 0 is never assigned
   * and handle 0 means no handle.
   */
  private static int lastInitializedHandle = 0;
  private static RfcIoOpenCntl[] handleList = new RfcIoOpenCntl[currentHandleCount];
  /**
   * release adds at the front and open_new takes from the back, so the control released longest
   * ago is reused first.
   */
  private static LinkedList<RfcIoOpenCntl> freeHandles = new LinkedList<RfcIoOpenCntl>();
  private RfcIoControl(){}

  public static RfcIoOpenCntl ab_rfcaccept(RfcAcceptInfo acceptInfo, AbstractServerConnection connection) throws RfcException
  {
    RfcIoOpenCntl act_cntl = null;
    try
    {
      act_cntl = open_new();
      act_cntl.name = "< accepted >";
      act_cntl.type = acceptInfo.getConnectionType();
      act_cntl.accepted = true;
      act_cntl.input = true;
      act_cntl.inCallback = false;
      act_cntl.rfc_role = 'S';
      // Tracing is on if either the accept info or the global setting asks for it.
      act_cntl.trace = acceptInfo.isTraceOn() || RfcIoOpenCntl.isGeneralTraceOn();
      int rc = 0;
      try
      {
        rc = act_cntl.open_channel();
        if (rc == 0)
        {
          act_cntl.serverConnRef = connection;
          Trc.rfctrace(act_cntl, "ACCEPT", null, 0);
          // Accept runs only if open_channel returned 0; a nonzero code from either step leads to
          // error_end.
          rc = act_cntl.channel.accept(acceptInfo);
        }
      } catch(RuntimeException re)
      {
        // Close before rethrowing so that the finally block can release the control if it is now
        // marked closed.
        act_cntl.ab_rfcclose();
        throw re;
      }
  
      if (rc != 0)
        error_end(act_cntl);
    } finally
    {
      // On every path that leaves the control closed, it goes back to the free list and null is
      // returned. Clearing serverConnRef stops the pooled control from holding the server
      // connection.
      if (act_cntl != null && act_cntl.closed)
      {
        act_cntl.serverConnRef = null;
        release(act_cntl);
        act_cntl = null;
      }
    }
    return act_cntl;
  }

  public static RfcIoOpenCntl ab_rfcopen(String key, String destination, int type, RfcOptions options)
  throws RfcException, RfcInvalidConfigurationException
  {
    RfcIoOpenCntl act_cntl = null;
    try
    {
      act_cntl = open_new();
      act_cntl.inCallback = false;
      if (destination != null)
        act_cntl.destination = destination;
      if (key != null)
        act_cntl.name = key;
      act_cntl.type = type;
      int rc = 0;
      try
      {
        // Options are both applied to the control here and passed to channel.open; without
        // options, tracing falls back to the global setting.
        if (options != null)
          act_cntl.rfcio_setopt(options);
        else
          act_cntl.trace = RfcIoOpenCntl.isGeneralTraceOn();
  
        rc = act_cntl.open_channel();
        if (rc == 0)
        {
          Trc.rfctrace(act_cntl, "OPEN", null, 0);
          rc = act_cntl.channel.open(options);
        }
      } catch(RuntimeException re)
      {
        act_cntl.ab_rfcclose();
        throw re;
      } catch (RfcException re)
      {
        act_cntl.ab_rfcclose();
        throw re;
      } catch (RfcInvalidConfigurationException re)
      {
        act_cntl.ab_rfcclose();
        throw re;
      }
  
      if (rc != 0)
        error_end(act_cntl);
      // Reached only on success, because error_end always throws.
      act_cntl.rfc_role = 'C';
    } finally
    {
      if (act_cntl != null && act_cntl.closed)
      {
        release(act_cntl);
        act_cntl = null;
      }
    }
    return act_cntl;
  }
  
  public static RfcIoOpenCntl restoreConnection(RfcConnectionState state) throws RfcException
  {
    RfcIoOpenCntl act_cntl = open_new();
    act_cntl.restoreState(state);
    
    if (act_cntl.trace)
      Trc.rfctrace(act_cntl, "RESTORE", null, 0);
    
    return act_cntl;
  }

  /**
   * The connection takes the restored handle over; the handle keeps no reference to it.
   */
  public static RfcIoOpenCntl restoreConnection(RfcConnectionState state, AbstractConnection connection) throws RfcException
  {
    return restoreConnection(state);
  }

  /**
   * One entry for every handle in use.
   */
  public static ConnectionInfo[] getConnectionsInfo()
  {
    List<ConnectionInfo> infos = new ArrayList<ConnectionInfo>();
    synchronized (freeHandles)
    {
      // Starts at 1 because slot 0 is never filled; stops at the array length as well as at the
      // last assigned index.
      for (int i = 1; i <= lastInitializedHandle && i < handleList.length; i++)
      {
        RfcIoOpenCntl cntl = handleList[i];
        if (cntl != null && cntl.used)
          infos.add(new ConnectionInfo(cntl.hrfc, cntl.rfc_role, cntl.destination, cntl.target));
      }
    }
    return infos.toArray(new ConnectionInfo[infos.size()]);
  }

  public static RfcIoOpenCntl ab_rfccntl(long handle)
  {
    // Handle 0, out-of-range handles and slots whose control has been released all yield null; the
    // table is read without taking the lock.
    if (handle == 0 || handle >= currentHandleCount || !handleList[(int)handle].used)
      return null;

    return handleList[(int)handle];
  }

  private static RfcIoOpenCntl open_new() throws RfcException
  {
    RfcIoOpenCntl act_cntl = null;
    synchronized (freeHandles)
    {
      if (freeHandles.size() > 0)
      {
        // A recycled control keeps its hrfc, so handle numbers are reused; reset clears its
        // previous state first.
        act_cntl = freeHandles.removeLast();
        act_cntl.reset();
      }
      else
      {
        lastInitializedHandle++;
        if (lastInitializedHandle >= currentHandleCount)
        {
          if (lastInitializedHandle >= MAX_HANDLE_COUNT)
            throw new RfcException(1, "Maximum number of RFC connections reached [" + MAX_HANDLE_COUNT + "]", 106, 0L, true);
          
          RfcIoOpenCntl newList[] = new RfcIoOpenCntl[Math.max((currentHandleCount + 1000), MAX_HANDLE_COUNT)];
          System.arraycopy(handleList, 0, newList, 0, lastInitializedHandle); 
          handleList = newList;
          currentHandleCount = newList.length;
        }

        act_cntl = new RfcIoOpenCntl();
        // hrfc equals the array index, which lets ab_rfccntl look the control up directly.
        act_cntl.hrfc = lastInitializedHandle;
        handleList[lastInitializedHandle] = act_cntl;
      }
      // These defaults are set on both new and recycled controls.
      act_cntl.used = true;
      act_cntl.pcs = 2;
      act_cntl.ignoreConvErr = 1;
      act_cntl.setCodepage("4102");
    }
    return act_cntl;
  }
  
  public static void release(RfcIoOpenCntl cntl)
  {
    if (cntl == null)
    {
      Trc.criticalTrace("Connection control object is null when trying to release it", new NullPointerException());
      return;
    }
    if (cntl.trace)
    {
      Trc.rfctrace(cntl, "FREE", null, 0);
      Trc.closeTrace();
    }
    // The channel is dropped before the control is pooled.
    cntl.channel = null;
    synchronized (freeHandles)
    {
      freeHandles.addFirst(cntl);
      cntl.used = false;
    }
  }

  private static void error_end(RfcIoOpenCntl act_cntl) throws RfcException
  {
    String msg;
    if (act_cntl != null)
    {
      msg = act_cntl.channel.getMessage();
      act_cntl.ab_rfcclose();
    }
    else
      msg = "no message";

    // Always throws, so callers never continue after a failed open or accept.
    throw new RfcException(1, msg, 102, 0L, true);
  }
}
