/*
 * Drives an RFC client connection through a tunnel socket supplied by a static CloudSocketFactory,
 * exchanging framed datagrams with an SCC partner. Each datagram is one action byte, the 8-byte
 * conv_id, the 32-byte connectionIdentifier, a 4-byte length and that many payload bytes, so every
 * header is 45 bytes. open must run first: it sends the connection parameters and stores the
 * conv_id, connectionIdentifier and partnerVersion that write, read, ping, cancel and close then
 * reuse. While waiting for a reply, reads wake on socket timeouts to check for cancellation and to
 * send keep-alive pings, and an incoming pong is skipped before data is handed back.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.rt.neo.CloudSocketFactory;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class NeoSocketDriver extends ClientSocketDriver {

  /**
   * Property keys passed to the socket factory in open; PRINCIPAL_TOKEN is also removed from the
   * copy that becomes act_cntl.target.
   */
  private static final String SCC_VERSION = "SCC_VERSION";
  private static final String USE_PROPAGATION = "USE_PROP";
  private static final String PRINCIPAL_TYPE = "PRINCIPAL_TYPE";
  private static final String PRINCIPAL_TOKEN = "PRINCIPAL_TOKEN";
  private static final String SCC_LOCATION_ID = "SCC_LOCATION_ID";
  private static final String SCC_REGION_ID = "SCC_REGION_ID";

  /**
   * Action codes of the first header byte: the driver sends 0-4 and 8-11, and the partner answers
   * with 5-7.
   */
  private static final byte OPEN_REQUEST = 0;
  private static final byte INVOKE_REQUEST = 1;
  private static final byte CLOSE_REQUEST = 2;
  private static final byte RFC_REQUEST = 3;
  private static final byte RFC_REQUEST_FINAL = 4;

  private static final byte SCC_RESPONSE = 5;
  private static final byte RFC_RESPONSE = 6;
  private static final byte SCC_ERROR = 7;

  private static final byte RFC_CANCEL = 8;
  private static final byte SCC_PING = 9;

  private static final byte INVOKE_REQUEST_WITH_DATA = 10;
  private static final byte INVOKE_UNIT = 11;

  /**
   * Shared by every instance and volatile, so a factory set by setSocketFactory on one thread is
   * seen by open on another; open fails while it is null.
   */
  private static volatile CloudSocketFactory socketFactory;

  /**
   * Scratch space for outgoing length fields and for incoming headers; 48 bytes holds the 45-byte
   * header read by readBeginOfNewFrameAndCheckPingTimeout.
   */
  private byte[] driverBuffer;
  private byte[] connectionIdentifier;
  private byte[] conv_id;

  /**
   * Protocol level taken from the first message byte of the open reply; 0 means the partner sent
   * no message, which selects the flushed INVOKE_REQUEST handshake in write.
   */
  private byte partnerVersion = 0;

  /**
   * True until the first container of an invocation is written and reset by the final one, so the
   * function-info datagram is sent once per call sequence.
   */
  private boolean firstFunctionContainer;
  /**
   * Number of containers written in the current invocation, used to poll for an early decline
   * after the 5th, 10th and 20th.
   */
  private int containerCounter = 0;
  private final SccPing ping = new SccPing();

  public static final class SccPing {

    /**
     * Keep-alive timing: a ping becomes due 300000 ms after the last received data, and the
     * connection is given up 20000 ms after that if no pong arrived.
     */
    public static final long pingIntervalMs = 60 * 5 * 1000;
    public static final long pongTimeoutMs = 20 * 1000;
    public boolean pingSent = false;

    /**
     * Example: with last receipt at 1000 a ping is due from now = 301000, unless one is already
     * outstanding.
     */
    private boolean isDue(final long lastReceivedTime, final long now) {
      return !pingSent && (lastReceivedTime + pingIntervalMs) <= now;
    }

    /**
     * sendPing does not update lastIOInteractionTime, so the pong deadline counts from the last
     * receipt: receipt at 1000 expires at 321000.
     */
    private boolean isPongTimeoutExpired(final long lastReceivedTime, final long now) {
      return pingSent && (lastReceivedTime + pingIntervalMs + pongTimeoutMs) <= now;
    }
  }

  /**
   * Buffers are sized to the header fields: 8 bytes of conv_id, 32 of connectionIdentifier and
   * room for a 45-byte header.
   */
  public NeoSocketDriver(RfcIoOpenCntl iocntl) {

    super(iocntl);

    driverBuffer = new byte[48];
    conv_id = new byte[8];
    connectionIdentifier = new byte[32];
    firstFunctionContainer = true;
  }

  public RfcIoRc open(RfcOptions options) throws RfcException {
    if (socketFactory == null) {
      throw new RfcException(RfcRc.RFC_FAILURE,
          "Socket factory must be set for opening an on-prem connection",
          RfcErrorGroup.RFC_ERROR_INTERNAL, 0,
          true, null);
    }

    // A fresh UUID is created for each open and is later printed in the ping traces.
    act_cntl.rfc_uuid = GUID.createGUID();
    act_cntl.rfc_uuid_set = true;
    if (act_cntl.trace) {
      Trc.ab_rfctrc(
          "UUID: Neo socket driver open create uuid: " + GUID.toString(act_cntl.rfc_uuid)
              + JCoRuntime.CRLF);
    }

    act_cntl.signon = true;

    // Places the communication header at the start of m_buffer and advances the pointer and free
    // count by its length, so later protocol data is appended after it.
    byte[] communicationHeader = get_com_head(act_cntl.trace);
    System.arraycopy(communicationHeader, 0, act_cntl.m_buffer, 0, communicationHeader.length);
    act_cntl.m_buffer_ptr = communicationHeader.length;
    act_cntl.m_bytes_free -= communicationHeader.length;

    act_cntl.sysid = "<empty>";

    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    boolean isTaskMonitorOn = rt.isTaskMonitorOn();

    if (isTaskMonitorOn) {
      StringBuilder msg = new StringBuilder(256).append("JCo executing connect [") //
          .append(act_cntl.sysid) //
          .append('|') //
          .append(act_cntl.target) //
          .append("|<empty>]"); //
      rt.startTask(msg.toString());
    }
    // Connection properties are handed to the socket factory; the principal token is added only
    // when a principal type is present.
    Properties socketProperties = new Properties();

    socketProperties.setProperty(SCC_VERSION, String.valueOf(options.getCloudConnectorVersion()));
    socketProperties.setProperty(USE_PROPAGATION, String.valueOf(options.usesPropagation()));
    String principalType = options.getPrincipalType();
    if (principalType != null) {
      socketProperties.setProperty(PRINCIPAL_TYPE, principalType);
      String principalToken = options.getPrincipalToken();
      if (principalToken != null) {
        socketProperties.setProperty(PRINCIPAL_TOKEN, principalToken);
      }
    }
    socketProperties.setProperty(SCC_LOCATION_ID, options.getCloudConnectorLocationId());
    String regionId = options.getCloudConnectorRegionId();
    if (regionId != null) {
      socketProperties.setProperty(SCC_REGION_ID, regionId);
    }

    // A copy without PRINCIPAL_TOKEN becomes the target description, so the token does not appear
    // in the target string.
    Properties targetProperties = (Properties) socketProperties.clone();
    targetProperties.remove(PRINCIPAL_TOKEN);
    act_cntl.target = targetProperties.toString();

    try {
      // The task monitor entry is ended in the finally block whether or not socket creation
      // succeeds.
      clientSocket =
          socketFactory
              .createSocket(socketProperties);

      createStreams();

    } catch (IOException ioe) {
      throw new RfcException(RfcRc.RFC_CLOSED,
          "Opening socket to partner failed: " + ioe.getMessage(),
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0,
          false, ioe);
    } finally {
      if (isTaskMonitorOn) {
        rt.endTask();
      }
    }

    int action;

    try {
      // Builds a URL-style query such as userName=U&abapClient=100&ashost=H&sysNr=00; user, client
      // and group are URL-encoded, while host and number values are appended as given.
      StringBuilder sb = new StringBuilder(150);
      if (act_cntl.userid != null) {
        sb.append("userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8")).append('&');
      }
      sb.append("abapClient=");
      if (act_cntl.mandt != null) {
        sb.append(URLEncoder.encode(act_cntl.mandt, "UTF-8"));
      }
      switch (options.getType()) {
        case 'a':
          sb.append("&ashost=").append(options.getAshost()).append("&sysNr=")
              .append(options.getSysnr());
          break;

        case 'b':
          sb.append("&mshost=").append(options.getMshost());
          String msserv = options.getMsserv();
          // Without a message server service the system ID is sent instead, so the partner gets
          // one of the two.
          if (msserv == null) {
            sb.append("&sysID=").append(options.getR3name());
          } else {
            sb.append("&msserv=").append(msserv);
          }
          sb.append("&group=").append(URLEncoder.encode(options.getGroup(), "UTF-8"));
          break;
        case 'w':
          sb.append("&wshost=").append(options.getWebSocketHost()).append("&wsport=")
              .append(options.getWebSocketPort());
          break;

        // Only the option types 'a', 'b' and 'w' can be tunneled; any other type fails before
        // anything is written.
        default:
          throw new RfcException(RfcRc.RFC_FAILURE,
              "Unsupported type '" + options.getType() + "' for NeoSocketDriver",
              RfcErrorGroup.RFC_ERROR_PROGRAM, 0, false);
      }
      byte[] buffer = sb.toString().getBytes(StandardCharsets.UTF_8);
      // The flush is needed because open blocks on the reply right after.
      writeDatagram(OPEN_REQUEST, buffer, buffer.length);
      os.flush();

      action = totalLengthInputStream.read();

      switch (action) {
        // A successful reply carries the conv_id and connectionIdentifier that every later
        // datagram must repeat; when the message length is 0 the partnerVersion stays 0.
        case SCC_RESPONSE:
          totalLengthInputStream.read(conv_id);
          totalLengthInputStream.read(connectionIdentifier);
          totalLengthInputStream.read(driverBuffer, 4);
          int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
          if (messageLength > 0) {
            byte[] messageBytes = totalLengthInputStream.read(messageLength);
            partnerVersion = messageBytes[0];
          }
          break;
        case SCC_ERROR:
          // The error reply's 40 bytes of conv_id and identifier are skipped; only its length and
          // UTF-8 text are used.
          totalLengthInputStream.skip(40);
          totalLengthInputStream.read(driverBuffer, 4);
          messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
          byte[] messageBytes = totalLengthInputStream.read(messageLength);
          throw new RfcException(RfcRc.RFC_FAILURE,
              "Opening connection to back-end system failed: "
                  + new String(messageBytes, StandardCharsets.UTF_8),
              RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        // A -1 means the stream ended before any action byte arrived.
        case -1:
          throw new RfcException(RfcRc.RFC_FAILURE,
              "Opening connection to back-end system failed: "
                  + "No data received from partner side",
              RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        default:
          throw new RfcException(new RfcIoException(RfcIoRc.RFCIO_ERROR_INTERNAL,
              "Invalid communication state on open: Action " + action + " not expected"));
      }

    } catch (SocketTimeoutException ste) {
      throw new RfcException(RfcRc.RFC_TIMEOUT,
          new StringBuilder(180)
              .append("Timeout occurred while establishing the connection to back-end system. ")
              .append("Remote system accessed via destination ").append(options.getDestination())
              .append(" did not reply within ").append(RfcIoOpenCntl.getClientConnectTimeout())
              .append(" seconds.").toString(),
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    } catch (IOException ioe) {
      throw new RfcException(RfcRc.RFC_FAILURE,
          "IOException on tunnel socket occurred during connect attempt",
          RfcErrorGroup.RFC_ERROR_COMMUNICATION,
          0, false, ioe);
    }

    // Starts the keep-alive clock from the successful handshake.
    lastIOInteractionTime = System.currentTimeMillis();

    try {
      // Restores the default socket timeout; later reads depend on it to wake up periodically for
      // cancel and ping checks.
      setDefaultSOTimeout();
    } catch (SocketException se) {
      throw new RfcException(RfcRc.RFC_FAILURE,
          "SocketException on tunnel socket occurred when resetting socket timeout",
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, se);
    }

    act_cntl.updateConvID();

    return RfcIoRc.RFCIO_O_K;
  }

  public RfcIoRc accept(RfcAcceptInfo acceptInfo) {
    throw new UnsupportedOperationException("accept is only available for servers");
  }

  /**
   * A close with no socket does nothing; otherwise a CLOSE_REQUEST with zero payload length is
   * attempted, the socket is closed even if sending fails, and the driver state is cleared.
   */
  public void close() {
    if (clientSocket == null) {
      return;
    }

    try {
      os.write(CLOSE_REQUEST);
      os.write(conv_id);
      os.write(connectionIdentifier);
      driverBuffer[0] = 0;
      driverBuffer[1] = 0;
      driverBuffer[2] = 0;
      driverBuffer[3] = 0;
      os.write(driverBuffer, 0, 4);
      os.flush();
    } catch (IOException ioe) {
      // the socket is closed below in any case
    } finally {
      try {
        clientSocket.close();
      } catch (IOException ioIgnore) {
      }
    }

    clearAll();
  }

  /**
   * Sends an SCC_PING header with zero payload length and marks the ping as outstanding, so isDue
   * returns false until a pong clears the flag.
   */
  private void sendPing() throws IOException {
    os.write(SCC_PING);
    os.write(conv_id);
    os.write(connectionIdentifier);
    driverBuffer[0] = 0;
    driverBuffer[1] = 0;
    driverBuffer[2] = 0;
    driverBuffer[3] = 0;
    os.write(driverBuffer, 0, 4);
    os.flush();
    ping.pingSent = true;
  }

  /**
   * Sends a ping and waits for the reply on the current socket timeout. Any well-formed SCC answer
   * counts as reachable, including SCC_ERROR, since the partner did reply; end of stream or an
   * unexpected action returns false, and an IOException also closes the socket and clears the
   * state.
   */
  public boolean isPartnerReachable() {
    int action;
    try {
      sendPing();

      action = totalLengthInputStream.read();
      // Skips the 40 bytes of conv_id and identifier and then reads the 4-byte length, before the
      // action is evaluated.
      totalLengthInputStream.skip(40);
      totalLengthInputStream.read(driverBuffer, 4);
      this.lastIOInteractionTime = System.currentTimeMillis();
      int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
      switch (action) {
        case SCC_RESPONSE:
          ping.pingSent = false;
          return true;
        case SCC_ERROR:
          ping.pingSent = false;
          byte[] messageBytes = totalLengthInputStream.read(messageLength);
          if (Trace.isOn(1)) {
            Trace.fireTrace(1,
                "[JCoRFC] isPartnerReachable: Cloud Connector reached, but "
                    + "replied with an error: "
                    + new String(messageBytes, StandardCharsets.UTF_8));
          }

          return true;
        case -1:
          if (Trace.isOn(1)) {
            Trace.fireTrace(1,
                "[JCoRFC] isPartnerReachable: No data received from partner side on ping");
          }
          return false;
        default:
          if (Trace.isOn(1)) {
            // FAILED because there is a corrupted response received
            Trace.fireTrace(1,
                "[JCoRFC] isPartnerReachable: Invalid communication state on ping: Action "
                    + action + " not expected");
          }
          return false;
      }
    } catch (IOException ioe) {
      // FAILED because there is no successful connection established
      if (Trace.isOn(1)) {
        Trace.fireTrace(1, "[JCoRFC] isPartnerReachable: Connection is corrupted ["
            + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + ']', ioe);
      }
      try {
        clientSocket.close();
      } catch (IOException ioIgnore) {
      }
      clearAll();
    }
    return false;
  }

  /**
   * Writes one protocol container; last marks the final container of the request. On IOException
   * the result is RFCIO_ERROR_DRV with the exception text as the message.
   */
  public RfcIoRc write(byte[] buffer, int buffersize, boolean last) {
    RfcIoRc rc = RfcIoRc.RFCIO_O_K;

    containerCounter++;
    try {
      if (firstFunctionContainer) {
        int i;
        StringBuilder functionInfo = new StringBuilder();
        // Sends the full list of function names as a unit only when a list is set and the partner
        // is at version 2 or later; otherwise only the single functionName is sent.
        boolean sendUnit = act_cntl.functionNames != null && partnerVersion >= 2;
        if (sendUnit) {
          functionInfo.append("functionNames=").append(act_cntl.functionNames[0]);
          for (i = 1; i < act_cntl.functionNames.length; i++) {
            functionInfo.append('|').append(act_cntl.functionNames[i]);
          }
        } else {
          functionInfo.append("functionName=").append(act_cntl.functionName);
        }
        if (act_cntl.userid != null) {
          functionInfo.append("&userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8"));
        }
        byte[] functionInfoBuffer = functionInfo.toString().getBytes(StandardCharsets.UTF_8);

        // A version 0 partner must accept the invocation before any data is sent, so the info
        // datagram is flushed and its reply checked first; newer partners get the info datagram
        // followed directly by the data.
        if (partnerVersion == 0) {
          writeDatagram(INVOKE_REQUEST, functionInfoBuffer, functionInfoBuffer.length);
          os.flush();

          rc = checkForAccessException();
          if (rc != RfcIoRc.RFCIO_O_K) {
            return rc;
          }
        } else {
          writeDatagram(((sendUnit) ? INVOKE_UNIT : INVOKE_REQUEST_WITH_DATA), functionInfoBuffer,
              functionInfoBuffer.length);
        }
        firstFunctionContainer = false;
      }
      writeDatagram((!last) ? (byte) RFC_REQUEST : (byte) RFC_REQUEST_FINAL, buffer, buffersize);

      // After the final container the state is reset, so the next write starts a new invocation
      // with a new info datagram.
      if (last) {
        firstFunctionContainer = true;
        containerCounter = 0;
      } else {
        os.flush();

        if (partnerVersion > 0) {
          // At containers 5, 10 and 20 the socket timeout is briefly set to 1 ms to check whether
          // the partner has already sent a decline; a timeout means nothing arrived and writing
          // continues.
          if (containerCounter == 5 || containerCounter == 10 || containerCounter == 20) {
            int oldTimeout = clientSocket.getSoTimeout();

            try {
              clientSocket.setSoTimeout(1);
              rc = checkForAccessException();
              if (rc != RfcIoRc.RFCIO_O_K) {
                return rc;
              }
            } catch (SocketTimeoutException ste) {
              if (act_cntl.trace) {
                Trc.ab_rfctrc("No decline received after " + containerCounter + " containers "
                    + "on handle [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + ']');
              }
            } finally {
              // The previous timeout is restored even when a decline was read or the poll timed
              // out, so later blocking reads keep their normal timeout.
              clientSocket.setSoTimeout(oldTimeout);
            }
          }
        }
      }
    } catch (IOException ioe) {
      rc = RfcIoRc.RFCIO_ERROR_DRV;
      setMessage("Writing to OutputStream failed with " + ioe.getMessage());
    }

    return rc;
  }

  /**
   * Writes one datagram header and payload without flushing; buffersize is written as the 4-byte
   * length and also limits how many payload bytes are sent.
   */
  private void writeDatagram(byte action, byte[] buffer, int buffersize) throws IOException {
    os.write(action);
    os.write(conv_id);
    os.write(connectionIdentifier);
    RfcUtilities.intAsByteArray(buffersize, driverBuffer);
    os.write(driverBuffer, 0, 4);
    os.write(buffer, 0, buffersize);
  }

  /**
   * Reads one reply header as the action byte plus 44 bytes into driverBuffer, so the length sits
   * at offset 40 after the 8-byte conv_id and 32-byte identifier; SCC_RESPONSE means go on, and
   * SCC_ERROR turns the UTF-8 message into RFCIO_ERROR_SYSERROR.
   */
  private RfcIoRc checkForAccessException() throws IOException, UnsupportedEncodingException {
    RfcIoRc rc = RfcIoRc.RFCIO_O_K;
    int action = totalLengthInputStream.read();
    totalLengthInputStream.read(driverBuffer, 44);

    this.lastIOInteractionTime = System.currentTimeMillis();

    switch (action) {
      case SCC_RESPONSE:
        return rc;

      case SCC_ERROR:
        int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 40);
        byte[] messageBytes = totalLengthInputStream.read(messageLength);

        rc = RfcIoRc.RFCIO_ERROR_SYSERROR;
        setMessage(new String(messageBytes, StandardCharsets.UTF_8));
        return rc;

      case -1:
        rc = RfcIoRc.RFCIO_ERROR_NO_DATA;

        setMessage("No data received when sending request for " + act_cntl.functionName
            + ": " + action);

        return rc;

      default:
        rc = RfcIoRc.RFCIO_ERROR_INTERNAL;

        setMessage("Invalid communication response when sending request for "
            + act_cntl.functionName + ": " + action);

        return rc;
    }
  }

  /**
   * Gathers a 45-byte header into driverBuffer, possibly across several partial reads; only
   * EOFException ends the wait with an error.
   */
  private RfcIoRc readBeginOfNewFrameAndCheckPingTimeout() throws IOException {
    RfcIoRc rc = RfcIoRc.RFCIO_O_K;

    int readOffset = 0;
    int readBytesCount = 0;

    // wait for new frame and send ping if due, break on expired pong
    while (readOffset < 45) {
      // Reset to 0 so that a timed-out read adds nothing to the offset.
      readBytesCount = 0;
      try {
        readBytesCount = totalLengthInputStream
            .read(driverBuffer, readOffset, 45 - readOffset);
      } catch (EOFException eofe) {
        rc = RfcIoRc.RFCIO_ERROR_DRV;
        setMessage("read: Connection broken on handle [" + act_cntl.hrfc + '/' +
            Trc.convIDToString(conv_id) + "] when trying to read SCC header");
        return rc;
      } catch (SocketTimeoutException ste) {
        // A socket timeout is the point where a pending cancel is noticed; the CanceledException
        // reaches internalReadFrame, which sends the cancel request.
        if (act_cntl.RfcIsCanceled()) {

          throw new CanceledException();
        }

        long now = System.currentTimeMillis();

        // Past the ping interval with no ping outstanding, a ping is sent and the wait continues;
        // past the pong deadline the wait ends as a cancel; between the two the loop simply keeps
        // waiting.
        if (ping.isDue(lastIOInteractionTime, now)) {
          if (Trace.isOn(4)) {
            Trace.fireTrace(4,
                "[JCoRFC] Sending client ping on " + GUID.toString(act_cntl.rfc_uuid)
                    + ". Last received on " + lastIOInteractionTime + ". Now is " + now);
          }
          sendPing();
        } else if (ping.isPongTimeoutExpired(lastIOInteractionTime, now)) {
          throw new CanceledException("No pong received within " + SccPing.pongTimeoutMs + "ms");
        } // else ping in transit, wait
      }
      readOffset += readBytesCount;
      // Any received byte, even part of a header, resets the keep-alive clock.
      if (readBytesCount > 0) {
        this.lastIOInteractionTime = System.currentTimeMillis();
      }
    }
    return rc;
  }

  /**
   * Repeats frame reads while a frame is only a pong, so callers get data, an error, or an empty
   * SCC_RESPONSE with bytes_read set to 0.
   */
  RfcIoRc internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
    bytes_read[0] = 0;
    RfcIoRc rc;
    do {
      rc = internalReadFrame(is, buffer, bytes_read);
    } while (rc == RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST);
    return rc;
  }

  /**
   * Reads one frame: the header goes into driverBuffer with the action at index 0 and the length
   * at offset 41, then the payload is handled by action.
   */
  RfcIoRc internalReadFrame(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
    RfcIoRc rc = RfcIoRc.RFCIO_O_K;

    int readOffset = 0;
    int readBytesCount = 0;

    try {

      // driverBuffer[] receives the SCC header
      rc = readBeginOfNewFrameAndCheckPingTimeout();
      if (rc != RfcIoRc.RFCIO_O_K) {
        return rc;
      }

      switch (driverBuffer[0]) {
        case SCC_RESPONSE:
          int responseLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
          // A zero-length SCC_RESPONSE while a ping is outstanding is taken as the pong; any other
          // SCC_RESPONSE payload is skipped and returns RFCIO_O_K with no data.
          if (ping.pingSent && responseLength == 0) {
            ping.pingSent = false;
            bytes_read[0] = 0;
            // pong received, no data for the caller
            rc = RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST;
            if (Trace.isOn(4)) {
              Trace.fireTrace(4,
                  "[JCoRFC] Received ping on " + GUID.toString(act_cntl.rfc_uuid));
            }
          }
          is.skip(responseLength);
          break;

        case SCC_ERROR:
          int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
          // A negative length is rejected before it is used as an array size.
          if (messageLength < 0) {
            rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
            setMessage("Invalid error message length on handle [" + act_cntl.hrfc + '/' +
                Trc.convIDToString(conv_id) + "] on read: " + messageLength);
            return rc;
          }
          byte[] messageBytes = new byte[messageLength];

          is.read(messageBytes, 0, messageLength);

          rc = RfcIoRc.RFCIO_ERROR_SYSERROR;
          setMessage("Partner signaled an error on handle [" + act_cntl.hrfc + '/' +
              Trc.convIDToString(conv_id) + "]: "
              + new String(messageBytes, StandardCharsets.UTF_8));
          return rc;

        case RFC_RESPONSE:
          int payloadLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
          // The payload must fit the caller's buffer: with buffer.length 1024, a length of 2000 or
          // -1 gives RFCIO_ERROR_INTERNAL without reading the payload.
          if (payloadLength < 0 || payloadLength > buffer.length) {
            rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
            setMessage("Invalid payload length on handle [" + act_cntl.hrfc + '/' +
                Trc.convIDToString(conv_id) + "] on read: " + payloadLength);
            return rc;
          }
          bytes_read[0] = payloadLength;

          readBytesCount = readOffset = 0;
          // read until the announced payload length is complete
          while (readOffset < bytes_read[0]) {
            try {
              readBytesCount = is.read(buffer, readOffset, bytes_read[0] - readOffset);
              readOffset += readBytesCount;
            } catch (EOFException eofe) {
              rc = RfcIoRc.RFCIO_ERROR_DRV;
              setMessage("read: Connection broken on handle [" + act_cntl.hrfc + '/' +
                  Trc.convIDToString(conv_id) + "] when trying to read protocol buffer");
              return rc;
            }
          }
          break;

        default:
          // unknown action received
          rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
          setMessage("Invalid communication response on handle [" + act_cntl.hrfc + '/' +
              Trc.convIDToString(conv_id) + "] on read: " + driverBuffer[0]);

          return rc;
      }
    } catch (CanceledException ce) {
      // A cancel or pong timeout is turned into a cancel request to the partner; a confirmed
      // cancel gives RFCIO_ERROR_CONNECTION_CANCELLED and any other outcome gives
      // RFCIO_ERROR_INTERNAL.
      return cancel(ce) ? RfcIoRc.RFCIO_ERROR_CONNECTION_CANCELLED : RfcIoRc.RFCIO_ERROR_INTERNAL;
    } catch (IOException ioe) {
      rc = RfcIoRc.RFCIO_ERROR_DRV;
      setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
    }

    // Reached after a data frame, a skipped SCC_RESPONSE or pong, or an IOException, and resets
    // the keep-alive clock.
    this.lastIOInteractionTime = System.currentTimeMillis();

    return rc;
  }

  /**
   * Sends RFC_CANCEL with zero payload length and waits up to 10 s for the reply. It returns true
   * on SCC_RESPONSE or when the wait times out, and false on an SCC error, end of stream or an
   * unexpected action. An IOException closes the socket and clears all state. In every case the
   * message holds the handle, conv_id and cancel details.
   */
  private boolean cancel(CanceledException cex) {
    int action;
    try {
      os.write(RFC_CANCEL);
      os.write(conv_id);
      os.write(connectionIdentifier);
      driverBuffer[0] = 0;
      driverBuffer[1] = 0;
      driverBuffer[2] = 0;
      driverBuffer[3] = 0;
      os.write(driverBuffer, 0, 4);
      os.flush();

      clientSocket.setSoTimeout(10 * 1000);

      action = totalLengthInputStream.read();
      switch (action) {
        case SCC_RESPONSE:
          // The remaining 44 header bytes, conv_id, identifier and length, are skipped, so any
          // payload of this reply stays in the stream.
          totalLengthInputStream.skip(44);

          String cst = act_cntl.getCancelStackTrace();
          String cexMsg = cex.getMessage();

          StringBuilder errMsg = new StringBuilder( //
              (cst == null ? 60 : cst.length() + 84) //
                  + (cexMsg == null ? 0 : cexMsg.length()));
          errMsg.append("Connection with handle [") //
              .append(act_cntl.hrfc) //
              .append('/') //
              .append(Trc.convIDToString(conv_id)) //
              .append("] closed after cancel");
          if (cexMsg != null && cexMsg.length() > 0) {
            errMsg.append(": ").append(cexMsg);
          }
          if (cst != null) {
            errMsg.append(JCoRuntime.CRLF).append("Cancel stack trace:") //
                .append(JCoRuntime.CRLF) //
                .append(cst);
          }

          setMessage(errMsg.toString());
          break;

        case SCC_ERROR:
          totalLengthInputStream.skip(40);
          totalLengthInputStream.read(driverBuffer, 4);
          int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
          byte[] messageBytes = totalLengthInputStream.read(messageLength);
          String messageString = new String(messageBytes, StandardCharsets.UTF_8);

          errMsg = new StringBuilder( //
              messageString.length() + 90) //
              .append("Connection with handle [") //
              .append(act_cntl.hrfc) //
              .append('/') //
              .append(Trc.convIDToString(conv_id)) //
              .append("] closed, but cancel request failed." +
                  " SCC returned \"") //
              .append(messageString) //
              .append('\"');

          setMessage(errMsg.toString());
          // This failure is also written to the critical trace, unlike the other cancel outcomes.
          Trc.criticalTrace(null, errMsg.toString());
          // SCC closed connection with error
          return false;

        case -1:
          setMessage("No response received for cancel request on handle [" +
              act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + ']');

          return false;

        default:
          setMessage("Invalid communication state on cancel (Action " + action + " not expected)");
          return false;
      }
    } catch (SocketTimeoutException ste) {
      String cst = act_cntl.getCancelStackTrace();
      String cexMsg = cex.getMessage();
      // SCC didn't reply to cancel request within 10s
      StringBuilder errMsg = new StringBuilder( //
          (cst == null ? 60 : cst.length() + 82) //
              + (cexMsg == null ? 0 : cexMsg.length()));
      // connection closed
      errMsg.append("Connection for handle [") //
          .append(act_cntl.hrfc) //
          .append('/') //
          .append(Trc.convIDToString(conv_id)) //
          .append("] closed after cancel");
      if (cexMsg != null && cexMsg.length() > 0) {
        errMsg.append(": ").append(cexMsg);
      }
      if (cst != null) {
        errMsg.append(JCoRuntime.CRLF).append("Cancel stack trace:") //
            .append(JCoRuntime.CRLF) //
            .append(cst);
      }
      setMessage(errMsg.toString());
    } catch (IOException ioe) {
      String excString = ioe.toString();

      setMessage(new StringBuilder( //
          excString.length() + 72) //
              .append("Connection with handle [") //
              .append(act_cntl.hrfc) //
              .append('/') //
              .append(Trc.convIDToString(conv_id)) //
              .append("] is corrupted and will be closed: ") //
              .append(excString).toString());
      try {
        clientSocket.close();
      } catch (IOException ioe2) {
      }
      clearAll();
      return false;
    }

    this.lastIOInteractionTime = System.currentTimeMillis();
    return true;
  }

  /**
   * Copies the 8-byte conv_id into the first 8 bytes of info, which must be at least that long.
   */
  public void info(byte[] info) {
    System.arraycopy(conv_id, 0, info, 0, 8);
  }

  /**
   * Must be called before any open; the factory then serves every driver instance.
   */
  public static void setSocketFactory(CloudSocketFactory socketFactory) {
    NeoSocketDriver.socketFactory = socketFactory;
  }
}
