/*
 * Server side of an RFC transport over WebSocket. accept() waits until another thread has read the
 * client's upgrade request into the accept info. It then checks the request lines in a fixed
 * order, answers with 101 or an HTTP error, records a TLS client certificate and starts
 * asynchronous reading. After that, data, ping, pong and close frames are written straight to the
 * output stream. Reads that time out send a ping and retry until the pong arrives, using the
 * waiting-for-pong flag in the accept info and switching the input timeout between the pong
 * timeout and the read timeout.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;
import com.sap.conn.rfc.driver.input.TotalLengthOutputStreamNIO;
import com.sap.conn.rfc.driver.ws.ServerHeaderReader;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class WebSocketServerDriver extends ServerSocketDriver {

  private static final String HEADER_SWITCHING_PROTOCOLS = "Switching Protocols";

  /**
   * Shared with the ServerHeaderReader; holds the index of the last matched header line
   * (currentHeaderIndex) and the initialReadRequest and sentClose flags used across the methods
   * below.
   */
  private final WebSocketHelper wsh;
  
  public WebSocketServerDriver(RfcIoOpenCntl iocntl) {
    super(iocntl);
    wsh = new WebSocketHelper(this, new ServerHeaderReader(this));
  }

  /**
   * Only an RfcWebSocketAcceptInfo is handled; any other type reaches the critical trace and
   * RFCIO_ERROR_INTERNAL. An RfcException with RFC_CLOSED maps to RFCIO_ERROR_ENDREAD, and every
   * other exception, including one rethrown from the reader thread, maps to
   * RFCIO_ERROR_DEALLOCATED.
   */
  public int accept(RfcAcceptInfo acceptInfo) {
    try {
      if (acceptInfo instanceof RfcWebSocketAcceptInfo) {
        this.acceptInfo = (RfcWebSocketAcceptInfo) acceptInfo;
        // Streams must exist before the handshake is checked, because both the error responses and
        // the 101 reply are written to os.
        createStreams();

        readAndCheckUpgradeHandshakeFromClient();

        // store the client certificate if TLS is used
        AsynchronousSocketChannel clientChannel = this.acceptInfo.getClientChannel();
        // unwrap one level of a wrapping channel to reach a possible TLSSocketChannelWrapperNIO
        if(clientChannel instanceof SocketChannelWrapperNIO) {
          storeX509CertIfGiven( ((SocketChannelWrapperNIO)clientChannel).getClientChannel() );
        } else {
          storeX509CertIfGiven( clientChannel );
        }

        // start async read of requests
        ((TotalLengthInputStreamNIO)totalLengthInputStream).startReadingAsync();

        // Reached only after the handshake was answered with 101 and asynchronous reading was
        // started.
        return RfcIoRc.RFCIO_O_K;
      }
    } catch (RfcException re) {
      setMessageTRC(String.format(
          RfcException.class.getSimpleName() + " during WebSocket handshake, msg: %s", 
          re.getMessage()));
      return (re.getRc() == RfcRc.RFC_CLOSED) ? RfcIoRc.RFCIO_ERROR_ENDREAD
                                              : RfcIoRc.RFCIO_ERROR_DEALLOCATED;
    } catch (Throwable th) {
      setMessageTRC(String.format(
          "%s during WebSocket handshake, msg: %s", th.getClass().getSimpleName(), 
          th.getMessage()));
      return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
    }

    Trace.fireTraceCritical("[JCoRFC] WebSocketServerDriver.accept() returned with " +
                            "RFC_ERROR_INTERNAL", true);
    return RfcIoRc.RFCIO_ERROR_INTERNAL;
  }

  /**
   * Leaves the stored certificate untouched unless the channel is a TLS wrapper that returns a
   * certificate; the stored form is the Base64 of its encoded bytes.
   */
  private void storeX509CertIfGiven(AsynchronousSocketChannel clientChannel) throws CertificateEncodingException {
    if (clientChannel instanceof TLSSocketChannelWrapperNIO) {
      X509Certificate cert = ((TLSSocketChannelWrapperNIO)clientChannel).getX509Certificate();
      if (cert != null) {
        act_cntl.setX509Certificate(Codecs.Base64.encode(cert.getEncoded()));
      }
    }
  }

  /**
   * Checks run in a fixed order, each on the line that the previous helper call left in
   * currentHeaderIndex; each consumed line is set to null before the next check. A failed check
   * sends an HTTP error, closes everything and throws RFC_INVALID_PROTOCOL.
   */
  private void readAndCheckUpgradeHandshakeFromClient() throws Throwable {
    // wait till handshake ready
    RfcWebSocketAcceptInfo ws_acceptInfo = (RfcWebSocketAcceptInfo)acceptInfo;
    // Polls every 100 ms with no upper bound; only a completed read or an exception stored by the
    // reader thread ends the wait.
    while(!ws_acceptInfo.isSuccessfullyReadHandshake() && ws_acceptInfo.getOccuredException() == null) {
      Thread.sleep(100);
    }
    if(ws_acceptInfo.getOccuredException() != null) {
      throw ws_acceptInfo.getOccuredException();
    }

    // decode request
    ByteBuffer handshakeBuffer = ws_acceptInfo.getHandshakeBuffer();
    // Only bytes up to the buffer's position are decoded, so the position must mark the end of the
    // received data and the buffer must be array-backed.
    String s_full_data = new String(handshakeBuffer.array(), 0, handshakeBuffer.position(), StandardCharsets.UTF_8);
    // CRLF is tried first so that it counts as one separator and not two; a bare CR, LF or a
    // Unicode line terminator also splits lines.
    String[] s_data = s_full_data.split("\r\n|[\n\r\u2028\u2029\u0085]");

    if (Trace.isOn(16)) {
      Trace.fireTrace(16,
          "[JCoRFC] Received handshake: " + s_full_data);
    }
    
    // (1) check if end tag was received
    if(ws_acceptInfo.isEndTagNotRead()) {
      // The reader flagged that the blank line ending the header never arrived, so the header is
      // incomplete and is answered with 400.
      sendHTTPFailureResponse(400, "Bad Request");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: end tag not read: "
          + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }

    // (2) the request line must start with GET
    if(!wsh.checkHeaderFieldMatches(s_data, 3 /* GET */, "GET")) {
      // The request line must start with GET.
      sendHTTPFailureResponse(405, "Method Not Allowed");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: not a GET request: "
          + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }

    // (3) GET field: "GET /sap/bc/rfc<space|?|#>... <version>"
    String currentField = s_data[wsh.currentHeaderIndex];
    char endCharOfResource;
    // Offset 4 skips "GET ". For "GET /sap/bc/rfc HTTP/1.1" the character at index 15 is a space,
    // so the line is accepted; "/sap/bc/rfcx" fails with 404. The length check rejects a line that
    // ends right after the resource before charAt could run past the end.
    if(!currentField.startsWith("/sap/bc/rfc", 4) ||
        currentField.length() == "/sap/bc/rfc".length() + 4 ||
        ((endCharOfResource = currentField.charAt("/sap/bc/rfc".length() + 4)) != ' ' &&
        endCharOfResource != '?' && endCharOfResource != '#')) {
      sendHTTPFailureResponse(404, "Not Found");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: not a valid resource: "
          + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }

    // (4) http version
    boolean isHTTP10 = false;
    // The version is taken from the same request line that carried the resource.
    currentField = s_data[wsh.currentHeaderIndex];
    // HTTP/1.1 and HTTP/1.0 are accepted, and isHTTP10 makes the 101 reply use the client's
    // version; anything else gets 505.
    if (!currentField.endsWith("HTTP/1.1")) {
      if (!currentField.endsWith("HTTP/1.0")) {
        sendHTTPFailureResponse(505, "HTTP Version not supported");
        throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
            "Handshake failed: HTTP Version not supported: " + s_full_data,
            RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
      }
      isHTTP10 = true;
    }
    
    // (5) Host: <host>
    s_data[wsh.currentHeaderIndex] = null;
    // A Host line is required; without one the request is answered with 400.
    if (!wsh.checkHeaderFieldStartsWith(s_data, "Host: ")) {
      sendHTTPFailureResponse(400, "Bad Request");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
          "Handshake failed: response does not contain host header: " + s_full_data,
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }
    // The host is compared only while tracing, and a mismatch is logged but never rejected.
    // Because a port stays in the value, "myhost:8443" is reported even when the local name is
    // "myhost.corp".
    if (act_cntl.trace) {
      String givenHostName = s_data[wsh.currentHeaderIndex].substring("Host: ".length());
      String localHostName = InetAddress.getLocalHost().getCanonicalHostName();
      if (!localHostName.contains(givenHostName)) {
        Trc.ab_rfctrc("Given host name " + givenHostName + " not part of " + localHostName);
      }
    }
    
    // (6) user-agent header ignored
    s_data[wsh.currentHeaderIndex] = null;
    // An optional user-agent line is consumed if present so that the following checks do not see
    // it.
    if (wsh.checkHeaderFieldStartsWith(s_data, "user-agent: ")) {
      s_data[wsh.currentHeaderIndex] = null;
    }

    // (7) Upgrade: websocket
    if (!wsh.checkHeaderFieldEquals(s_data, "Upgrade: websocket")) {
      // The Upgrade, Connection and Sec-WebSocket-Version lines must equal their expected text
      // exactly, otherwise the answer is 426.
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
          "Handshake failed: response does not contain upgrade WebSocket value: " + s_full_data,
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }
    
    // (8) Connection: Upgrade
    s_data[wsh.currentHeaderIndex] = null;
    if (!wsh.checkHeaderFieldEquals(s_data, "Connection: Upgrade")) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
          "Handshake failed: response does not contain connection upgrade value: " + s_full_data,
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }

    // (9) Sec-WebSocket-Version: 13
    s_data[wsh.currentHeaderIndex] = null;
    if (!wsh.checkHeaderFieldEquals(s_data, "Sec-WebSocket-Version: 13")) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
          "Handshake failed: response does not contain WebSocket version value: " + s_full_data,
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }
    
    // (10) Sec-WebSocket-Key:
    s_data[wsh.currentHeaderIndex] = null;
    if (!wsh.checkHeaderFieldMatches(s_data, "Sec-WebSocket-Key: ".length(), "Sec-WebSocket-Key: ")) {
      sendHTTPFailureResponse(426, "Upgrade Required");
      throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
          "Handshake failed: response does not contain Sec-WebSocket-Key value: " + s_full_data,
          RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
    }
    // The helper turns the client's key into the value sent back as Sec-WebSocket-Accept.
    String receivedSecWebSocketKey = WebSocketHelper.generateSecWebSocketKey(
                               s_data[wsh.currentHeaderIndex].substring("Sec-WebSocket-Key: ".length()));
    s_data[wsh.currentHeaderIndex] = null;

    // (11) sap-passport
    if (wsh.checkHeaderFieldMatches(s_data, "sap-passport: ".length(), "sap-passport: ")) {
      // An optional hex passport becomes th_client_id; invalid hex is only traced, the handshake
      // goes on and th_client_id keeps its earlier value.
      String passportHexStr = s_data[wsh.currentHeaderIndex].substring("sap-passport: ".length());
      try {
        act_cntl.th_client_id = Codecs.Hex.decode((CharSequence) passportHexStr);
      } catch (IllegalArgumentException iae) {
        if (act_cntl.trace) {
          Trc.ab_rfctrc(new StringBuilder(
                          256).append("Invalid passport received: ").append(iae.toString()).toString());
        }
      }
      s_data[wsh.currentHeaderIndex] = null;
    }

    // (12) return switching protocols
    StringBuilder sb = new StringBuilder(275)
           .append(isHTTP10 ? "HTTP/1.0 101" : "HTTP/1.1 101")
           .append(' ').append(HEADER_SWITCHING_PROTOCOLS)
           .append("\r\n")
           .append("Upgrade: websocket")
           .append("\r\n")
           .append("Connection: Upgrade")
           .append("\r\n")
           .append("Sec-WebSocket-Accept: ").append(receivedSecWebSocketKey)
           .append("\r\n");
    // The helper appends its own header fields and the terminating blank line; the full reply is
    // then sent with a single write and flush.
    wsh.addProprietaryHeaderFieldsAndFinishTag(sb);
    os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    os.flush();
  }

  /**
   * Always answers HTTP/1.1, whatever the request version. For example (405, "Method Not Allowed")
   * sends "HTTP/1.1 405 Method Not Allowed" plus a blank line. It then closes everything through
   * the helper, so the caller's exception follows an already closed connection.
   */
  private void sendHTTPFailureResponse(int statusCode, String message) throws IOException {
    StringBuilder sb = new StringBuilder(35)
                            .append("HTTP/1.1")
                            .append(' ')
                            .append(statusCode)
                            .append(' ')
                            .append(message)
                            .append("\r\n")
                            .append("\r\n");
    os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    os.flush();

    wsh.closeAll();
  }

  /**
   * Returns true as soon as a ping is sent; the pong itself is checked later in handlePong. A
   * second call before the pong arrives returns false, which is how read() detects an unanswered
   * ping.
   */
  public boolean isPartnerReachable() {
    // a ping is already pending
    if(((RfcWebSocketAcceptInfo)acceptInfo).isWaitingForPong()) {
      return false;
    }

    try {
      // (1) send ping request
      sendPing();

      // (2) wait for reading thread to receive pong response
      totalLengthInputStream.setTimeout(((RfcWebSocketAcceptInfo)acceptInfo)
                                            .getPongTimeout(), TimeUnit.MILLISECONDS);
      ((RfcWebSocketAcceptInfo)acceptInfo).setWaitForPong(true);

      // actually validation is done in handlePong
      return true;
    } catch (IOException ioe) {
      if (Trace.isOn(1)) {
        Trace.fireTrace(1, "[JCoRFC] isPartnerReachable: Connection is corrupted", ioe);
      }

      // the connection is unusable after an IO error, so close the socket and reset the state
      try {
        // After an IO error the connection cannot be used, so the socket is closed and all state
        // is reset.
        clientSocket.close();
      } catch (IOException ioec) {
        // ignore: this is a cleanup
      }
      clearAll();

      // return error code to higher level code
      return false;
    }
  }

  private void sendPing() throws IOException {
    // 137 is the FIN bit plus the ping opcode. The second byte holds the length with no mask bit,
    // so PING_DATA must be at most 125 bytes.
    os.write(137); // FIN + ping opcode
    os.write(WebSocketHelper.PING_DATA.length);
    os.write(WebSocketHelper.PING_DATA);
    os.flush();
  }

  @Override
  public boolean handlePong(byte[] recBuffer) {
    // A pong that was not asked for is accepted and changes nothing.
    if(!((RfcWebSocketAcceptInfo)acceptInfo).isWaitingForPong()) {
      return true;
    }

    ((RfcWebSocketAcceptInfo)acceptInfo).setWaitForPong(false);
    // Restores the normal read timeout that isPartnerReachable replaced with the pong timeout.
    totalLengthInputStream.setTimeout(acceptInfo.getReadTimeout(), TimeUnit.MILLISECONDS);
    
    // The pong must echo the ping payload byte for byte.
    if(!Arrays.equals(WebSocketHelper.PING_DATA, recBuffer)) {
      setMessageTRC("received ping data " + Arrays.toString(WebSocketHelper.PING_DATA) + " not equal to pong data " + Arrays.toString(recBuffer));
      return false;
    }
    return true;
  }

  @Override
  public void sendPong(byte[] recBuffer) throws IOException {
    // 138 is FIN plus the pong opcode; the received payload is echoed, and its length must fit in
    // the single length byte.
    os.write(138); // FIN + pong opcode
    os.write(recBuffer.length);
    os.write(recBuffer);
    os.flush();
  }

  @Override
  public void sendClose() throws IOException {
    // 136 is FIN plus the close opcode; sentClose is set only after the flush succeeds.
    os.write(136); // FIN + connection close opcode
    os.write(0); // no payload data
    os.flush();

    wsh.sentClose = true;
  }

  @Override
  public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
    // The flag is set only while the base listen runs; finally clears it even if listen throws.
    wsh.initialReadRequest = true;
    try {
      return super.listen(buffer, buffersize, bytes_read, timeout);
    } finally {
      wsh.initialReadRequest = false;
    }
  }

  @Override
  public int read(byte[] buffer, int buffersize, int[] bytes_read) {
    int rc;
    boolean timeoutOccured;
    do {
      // RFCIO_NO_DATA means the read timed out, which triggers a ping and another read with the
      // pong timeout. If that read also times out, a ping is still pending, isPartnerReachable
      // returns false and RFCIO_ERROR_DRV is returned. A pong in between clears the flag, so
      // reading goes on.
      rc = super.read(buffer, buffersize, bytes_read);
    } while((timeoutOccured = (rc == RfcIoRc.RFCIO_NO_DATA)) && isPartnerReachable());

    return (timeoutOccured ? RfcIoRc.RFCIO_ERROR_DRV : rc);
  }

  int internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
    // Ping and pong frames that arrive inside a request are handled by the helper and reading
    // starts again until a real result comes.
    bytes_read[0] = 0;
    int rc;
    do {
      rc = wsh.internalReadWS(is, buffer, bytes_read);
    } while(rc == RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST);

    return rc;
  }

  public int write(byte[] buffer, int payloadlength, boolean last) {
    try {
      // 130 is FIN plus the binary opcode, so each call sends one complete frame whatever the
      // value of last. Lengths up to 125 fit in one byte, 126 to 65535 use marker 126 plus two
      // bytes, and larger ones use 127 plus eight bytes; for example 300 is sent as 126 followed
      // by two length bytes.
      os.write(130); // FIN + binary opcode

      if(payloadlength > 0xFFFF) { // write 64-bit length
        os.write(127);
        os.write(RfcUtilities.longAsByteArray(payloadlength));
      } else if(payloadlength >= 126) { // write short
        os.write(126);
        os.write(RfcUtilities.shortAsByteArray(payloadlength));
      } else { // write int within byte
        os.write(payloadlength);
      }
      os.write(buffer, 0, payloadlength);
      os.flush();
    } catch (IOException ioe) {
      setMessage("WebSocketServerDriver write failed: " + ioe);
      // The IO error is kept in the message and reported as a system error.
      return RfcIoRc.RFCIO_ERROR_SYSERROR;
    }

    return RfcIoRc.RFCIO_O_K;
  }

  @Override
  public void close() {
    // no connection to close
    if (clientSocket == null) {
      return;
    }
    
    // Clears the passport and limits both stream timeouts to one second so that the close
    // handshake cannot block long.
    act_cntl.th_client_id = null;
    totalLengthInputStream.setTimeout(1, TimeUnit.SECONDS);
    ((TotalLengthOutputStreamNIO)os).setTimeout(1, TimeUnit.SECONDS);
    wsh.closeWS();
  }

  public int open(RfcOptions options) throws RfcException {
    // A server driver only accepts connections, so opening one is not supported.
    throw new UnsupportedOperationException("not needed for server");
  }

  @Override
  public void info(byte[] info) {}

  public TotalLengthInputStream getTotalLengthInputStream() {
    return totalLengthInputStream;
  }
}
