/*
 * Abstract base for the RFC transport drivers, such as the Neo socket driver. It holds the control
 * block that every subclass reads and writes, a single last-error message, and a socket factory
 * shared by all drivers. Subclasses implement the abstract lifecycle methods and report most
 * failures as int codes plus setMessage.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import javax.net.SocketFactory;

/**
 * Adapter class to handle different methods of data communication.
 */
public abstract class RfcDriver {

  /**
   * Holds only the latest text: each setMessage overwrites it, and clearMessage resets it to null.
   */
  private String message = null;

  /**
   * Static, so setSocketFactory affects every driver created afterwards; while it is null, the Neo
   * driver opens a plain Socket.
   */
  static SocketFactory socketFactory = null;

  protected RfcIoOpenCntl act_cntl;

  public static void setSocketFactory(SocketFactory socketFactory) {
    RfcDriver.socketFactory = socketFactory;
  }

  /*
   * Communication header written at the start of the send buffer.
   */
  protected static final byte[] com_head = { (byte) 0xD9, (byte) 0xC6, (byte) 0xC3, (byte) 0xF0, //
      (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, //
      (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0 };

  /*
   * Communication header used when tracing is on; differs only in the last byte.
   */
  protected static final byte[] trace_com_head = { (byte) 0xD9, (byte) 0xC6, (byte) 0xC3, (byte) 0xF0, //
      (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, //
      (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xE3 };

  /**
   * Returns one of the shared static arrays, not a copy, so callers must copy its bytes rather
   * than modify it.
   */
  protected byte[] get_com_head(boolean trace) {
    return trace ? trace_com_head : com_head;
  }

  public RfcDriver(RfcIoOpenCntl iocntl) {
    act_cntl = iocntl;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String msg) {
    message = msg;
  }

  /**
   * Sets the message and writes it to the trace if tracing is on.
   */
  public void setMessageTRC(String msg) {
    message = msg;
    // The null check lets a driver built without a control block still store the message.
    if (act_cntl != null && act_cntl.trace)
      Trc.ab_rfctrc(msg);
  }

  public void clearMessage() {
    message = null;
  }

  public abstract int open(RfcOptions options) throws RfcException;

  public abstract int accept(RfcAcceptInfo ap);

  /**
   * When last is true, the Neo driver sends the final request marker and resets its per-call
   * container state.
   */
  public abstract int write(byte[] buffer, int buffersize, boolean last);

  public abstract int read(byte[] buffer, int buffersize, int[] bytes_read);

  public abstract int rflush();

  public abstract int wflush();

  public abstract void close();

  public abstract boolean isPartnerReachable();

  public abstract int wait(byte[] buffer, int bufsize, int[] bytes_read);

  public abstract void abort();

  public abstract int getPacketSize();

  public abstract void info(byte[] info);

  public abstract boolean isSncMode();

  public abstract byte[] getSncPartnerAclKey();

  public abstract String getSncPartnerName();

  public abstract int proto(int set_get, int proto);

  /**
   * The Neo driver passes msec_timeout straight to the socket read timeout, so it is in
   * milliseconds.
   */
  public abstract int listen(byte[] buffer, int buffersize, int[] bytes_read,int msec_timeout);
  public abstract RfcDriverState getRfcDriverState();
  public abstract void restoreState(RfcDriverState driverState);
}
