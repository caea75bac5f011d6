package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

/**
 * Neo communication driver implementation.
 */
public class NeoSocketDriver extends RfcDriver {

  /**
   * OPEN_REQUEST comes from client to server and contains connection parameters
   * (host, port, etc.). It is answered with SCC_RESPONSE if connect was
   * successful, or with SCC_ERROR if connect failed.
   */
  private static final byte OPEN_REQUEST = 0;
  /**
   * INVOKE_REQUEST comes from client and contains information about the remote
   * enabled function to be called. Sent with protocol version 0, the response
   * is awaited before sending the request data.
   */
  private static final byte INVOKE_REQUEST = 1;
  /**
   * INVOKE_REQUEST_WITH_DATA comes from client and contains information about
   * the remote enabled function to be called. Sent with protocol version > 0,
   * directly followed by the request data without waiting for a response.
   */
  private static final byte INVOKE_REQUEST_WITH_DATA = 10;
  /**
   * CLOSE_REQUEST comes from client and closes the current connection to
   * backend.
   */
  private static final byte CLOSE_REQUEST = 2;
  /**
   * RFC_REQUEST comes from client and contains the RFC protocol request
   * (function parameter) data. There may be more than one RFC_REQUEST for a
   * remote enabled function call.
   */
  private static final byte RFC_REQUEST = 3;
  /**
   * RFC_REQUEST_FINAL comes from client and contains the RFC protocol request
   * (function parameter) data. This marks the last RFC_REQUEST of a remote
   * enabled function call.
   */
  private static final byte RFC_REQUEST_FINAL = 4;
  /**
   * SCC_RESPONSE is answer to OPEN_REQUEST,RFC_REQUEST,etc. and indicates that
   * function was called successfully.
   */
  private static final byte SCC_RESPONSE = 5;
  /**
   * RFC_RESPONSE is answer to RFC_REQUEST. It contains the RFC protocol
   * response data.
   */
  private static final byte RFC_RESPONSE = 6;
  /**
   * SCC_ERROR is answer to OPEN_REQUEST,RFC_REQUEST,etc and indicates that a
   * error occured during function call.
   */
  private static final byte SCC_ERROR = 7;
  /**
   * RFC_CANCEL closes connection to backend even when a data exchange is
   * currently running. It is sent by the client if the request was canceled.
   */
  private static final byte RFC_CANCEL = 8;
  /**
   * SCC_PING contains no data and only checks if connection is accessible.
   */
  private static final byte SCC_PING = 9;
  static final int BUFFER_SIZE = 28000;
  OutputStream os;
  InputStream is;
  byte[] driverBuffer;
  byte[] connectionIdentifier;
  byte[] conv_id;
  byte partnerVersion = 0;
  long timeOfLastIO;
  private Socket clientSocket;
  // stores information if first function container is send, indicating the
  // beginning of a a new function
  boolean firstFunctionContainer;
  // counts the written rfc containers, used to check periodically for declines
  int containerCounter = 0;

  public NeoSocketDriver(RfcIoOpenCntl iocntl) {
    super(iocntl);
    driverBuffer = new byte[48];
    conv_id = new byte[8];
    connectionIdentifier = new byte[32];
    firstFunctionContainer = true;
  }

  /**
   * Opens the socket to the cloud connector and sends the open request.
   */
  @Override
  public int open(RfcOptions options) throws RfcException {
    act_cntl.rfc_uuid = GUID.Factory.createGUID();
    act_cntl.rfc_uuid_set = true;
    if(act_cntl.trace){
      Trc.ab_rfctrc("UUID: Neo socket driver open create uuid:");
      Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
      Trc.ab_rfctrc("\n");
    }
    
    // add the first payload data (communication header)
    // to our internal M-Buffer
    act_cntl.signon = true;
    byte[] communicationHeader = get_com_head(act_cntl.trace);
    System.arraycopy(communicationHeader, 0, act_cntl.m_buffer, 0, communicationHeader.length);
    act_cntl.m_buffer_ptr = communicationHeader.length;
    act_cntl.m_bytes_free -= communicationHeader.length;

    // get connection parameters
    String server_host = options.getGwhost();
    String server_port = options.getGwserv();
    act_cntl.target = new StringBuilder(30).append(server_host).append(':').append(server_port).toString();
    act_cntl.sysid = "<empty>";
    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    boolean isTaskMonitorOn = rt.isTaskMonitorOn();
    if (isTaskMonitorOn) {
      StringBuilder msg = new StringBuilder(256).append("JCo executing connect [").append(act_cntl.sysid).append('|').append(
        act_cntl.target).append("|<empty>]");
      rt.startTask(msg.toString());
    }
    try {
      // open socket connection to neo cloud connector
      int cloudConnectorVersion = options.getCloudConnectorVersion();
      if(cloudConnectorVersion == -1){
        // apply default version
        cloudConnectorVersion = 2;
      }
      if(cloudConnectorVersion == 2 && options.usesPrincipalPropagation()){
        // apply principal propagation as the option is set
        cloudConnectorVersion = cloudConnectorVersion + 4;
      }
      int serverPort = server_port != null ? Integer.parseInt(server_port) : cloudConnectorVersion;
      String serverHost = server_host != null ? server_host : options.getCloudConnectorLocationId();
      clientSocket = socketFactory == null ? new Socket(serverHost, serverPort) : socketFactory.createSocket(
        serverHost, serverPort);
      clientSocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout()*1000);
      // setup stream based on socket connection
      os = new BufferedOutputStream(clientSocket.getOutputStream(), 32768);
      is = clientSocket.getInputStream();
     
    }
    catch (IOException e) {
      throw new RfcException(6, "Opening socket to partner failed: " + e.getMessage(),
        102, 0L, false, e);
    }
    finally {
      if (isTaskMonitorOn) {
        rt.endTask();
      }
    }

    try {
      StringBuilder buf = new StringBuilder();
      // prepare open request parameters
      if (act_cntl.userid != null) {
        buf.append("userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8")).append('&');
      }
      buf.append("abapClient=").append(URLEncoder.encode(act_cntl.mandt, "UTF-8")).append('&');
      switch (options.getType()) {
        case 'a':
          buf.append("ashost=").append(options.getAshost()).append("&sysNr=").append(options.getSysnr());
          break;
        case 'b':
          String msserv = options.getMsserv();
          buf.append("mshost=").append(options.getMshost());
          if (msserv == null) {
            buf.append("&sysID=").append(options.getR3name());
          }
          else {
            buf.append("&msserv=").append(msserv);
          }
          buf.append("&group=").append(options.getGroup());
          break;
        default:
          throw new RfcException(1, "Unsupported type '" + options.getType() + "' for NeoSocketDriver"
          	, 101, 0L, false);
      }
      byte[] frame = buf.toString().getBytes("UTF-8");
      writeDatagram(OPEN_REQUEST, frame, frame.length);
      os.flush();
      // get the response
      int action = is.read();
      switch (action) {
        case SCC_RESPONSE:
          is.read(connectionIdentifier);
          is.read(conv_id);
          is.read(driverBuffer, 0, 4);
          int messageLength = RfcUtilities.ICM15(driverBuffer, 0);
          if (messageLength > 0) {
            byte[] messageBytes = new byte[messageLength];
            is.read(messageBytes);
            partnerVersion = messageBytes[0];
          }
          break;
        case SCC_ERROR:
          is.skip(40); 
          is.read(driverBuffer, 0, 4);
          messageLength = RfcUtilities.ICM15(driverBuffer, 0);
          byte[] messageBytes = new byte[messageLength];
          is.read(messageBytes);
          throw new RfcException(6, "Opening connection to backend failed: " + new String(
            messageBytes, "UTF8"), 102, 0L, false);
        case -1:
          throw new RfcException(6,
            "Opening connection to backend failed. No data received from partner side.", 102, 0L, false);
        default:
          throw new RfcException(new RfcIoException(3,
            "Invalid communication state on open (Action " + action + " not expected)"));
      }
    }
    catch (SocketTimeoutException ste) {
      throw new RfcException(23,
          new StringBuilder(180).append("Timeout occurred while establishing the connection to an ABAP system. "
          + "Remote system accessed via destination ").append(options.getDestination()).append(
          " did not reply within ").append(
              RfcIoOpenCntl.getClientConnectTimeout()).append(" seconds.").toString(), 102, 0L, false);
    }
    catch (IOException e) {
      throw new RfcException(6, "IOError on tunnel socket during connect attempt.", 102,
        0L, false, e);
    }
    finally {
      try {
        clientSocket.setSoTimeout(0);
      }
      catch (SocketException e) {
        throw new RfcException(6, "SocketException on tunnel socket when resetting socket timeout.",
          102, 0L, false, e);
      }
    }
    act_cntl.updateConvID();
    return 0;
  }

  @Override
  public int accept(RfcAcceptInfo acceptInfo) {
    return 1;
  }

  /**
   * Sends the close request and closes the socket.
   */
  @Override
  public void close() {
    if (clientSocket == null) {
      return;
    }
    try {
      // send close
      os.write(CLOSE_REQUEST);
      os.write(connectionIdentifier);
      os.write(conv_id);
      driverBuffer[0] = 0;
      driverBuffer[1] = 0;
      driverBuffer[2] = 0;
      driverBuffer[3] = 0;
      os.write(driverBuffer, 0, 4);
      os.flush();
    }
    catch (IOException e1) {
      // ignore, we want to close anyway
    }
    try {
      clientSocket.close();
    }
    catch (IOException e1) {
      // ignore, we want to close anyway
    }
    clientSocket = null;
    os = null;
    is = null;
  }

  @Override
  public boolean isPartnerReachable() {
    if (clientSocket == null) {
      return false;
    }

    try {
      // send ping
      os.write(SCC_PING);
      os.write(connectionIdentifier);
      os.write(conv_id);
      driverBuffer[0] = 0;
      driverBuffer[1] = 0;
      driverBuffer[2] = 0;
      driverBuffer[3] = 0;
      os.write(driverBuffer, 0, 4);
      os.flush();
      timeOfLastIO = System.currentTimeMillis();
      // get the response
      int action = is.read();
      switch (action) {
      case SCC_RESPONSE:
        is.skip(40);
        is.read(driverBuffer, 0, 4);
        return true;
      case SCC_ERROR:
        is.skip(40);
        is.read(driverBuffer, 0, 4);
        int messageLength = RfcUtilities.ICM15(driverBuffer, 0);
        byte[] messageBytes = new byte[messageLength];
        is.read(messageBytes);
        setMessage("Cloud Connector reached, but replied with an error: " + new String(messageBytes, "UTF8"));
        return true;
      case -1:
        setMessage("No data received from partner side on ping.");
        return false;
      default:
        setMessage("Invalid communication state on ping (Action " + action + " not expected)");
      }
      return false;
    }
    catch (IOException e) {
      setMessage("Connection is corrupted: " + e);
    }
    try {
      clientSocket.close();
    }
    catch (IOException e) {
      // ignore, we want to close anyway
    }
    clientSocket = null;
    os = null;
    is = null;
    return false;
  }

  @Override
  public int wait(byte[] buffer, int bufsize, int[] bytes_read) {
    return 0;
  }

  @Override
  public void abort() {
    close();
  }

  @Override
  public int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
    int ret = 0;
    try {
      // adjust socket timeout to wait that time
      clientSocket.setSoTimeout(timeout);
      ret = internalRead(buffer, bytes_read);
    }
    catch (SocketException soe) {
      ret = 1;
    }
    finally {
      try {
        clientSocket.setSoTimeout(0);
      } catch (SocketException e1) {
        ret = 1;
      }
    }
    return ret;
  }

  @Override
  public int write(byte[] buffer, int buffersize, boolean last) {
    int rc = 0;
    containerCounter++;
    try {
      // check if this is first function container
      if (firstFunctionContainer) {
        StringBuilder functionInfo = new StringBuilder();
        functionInfo.append("functionName=").append(act_cntl.functionName);
        if (act_cntl.userid != null) {
          functionInfo.append("&userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8"));
        }
        functionInfo.append("&abapClient=").append(URLEncoder.encode(act_cntl.mandt, "UTF-8"));
        byte[] functionInfoBuffer = functionInfo.toString().getBytes("UTF-8");

        if (partnerVersion == 0) {
          // old protocol, send function information and check for response
          writeDatagram(INVOKE_REQUEST, functionInfoBuffer, functionInfoBuffer.length);
          os.flush();
          rc = checkForAccessException();
          if (rc != 0) {
            return rc;
          }
        }
        else {
          // new protocol, send function information with first container
          writeDatagram(INVOKE_REQUEST_WITH_DATA, functionInfoBuffer, functionInfoBuffer.length);
        }
        firstFunctionContainer = false;
      }
      writeDatagram(!last ? RFC_REQUEST : RFC_REQUEST_FINAL, buffer, buffersize);
      if (last) {
        firstFunctionContainer = true;
        containerCounter = 0;
      }
      else {
        // no yet last container, call flush to be sure container is send
        os.flush();
        // after 5, 10 and 20 containers, look if we already received a decline, with a small timeout for that
        if (partnerVersion > 0 && (containerCounter == 5 || containerCounter == 10 || containerCounter == 20)) {
          // we keep the actual socket timeout, then we change the timeout to 1 ms
          // read some data and put the socket time back to old value
          int oldTimeout = clientSocket.getSoTimeout();
          try {
            clientSocket.setSoTimeout(1);
            rc = checkForAccessException();
            if (rc != 0) {
              return rc;
            }
          }
          catch (SocketTimeoutException ste) {
            if (act_cntl.trace) {
              Trc.ab_rfctrc("No decline received after " + containerCounter + " containers for handle [" + act_cntl.hrfc + ']');
            }
          }
          finally {
            clientSocket.setSoTimeout(oldTimeout);
          }
        }
      }
    }
    catch (IOException ioe) {
      rc = 14;
      setMessage("Writing to OutputStream failed with " + ioe.getMessage());
    }
    return rc;
  }

  private void writeDatagram(byte action, byte[] buffer, int buffersize) throws IOException {
    os.write(action);
    os.write(connectionIdentifier);
    os.write(conv_id);
    RfcUtilities.intAsByteArray(buffersize, driverBuffer);
    os.write(driverBuffer, 0, 4);
    os.write(buffer, 0, buffersize);
    timeOfLastIO = System.currentTimeMillis();
  }

  private int checkForAccessException() throws IOException, UnsupportedEncodingException {
    int rc = 0;
    int action = is.read();
    is.read(driverBuffer, 0, 44); // 32 byte connection identifier + 8 byte conversation id + 4 byte data length
    timeOfLastIO = System.currentTimeMillis();
    switch (action) {
    case SCC_RESPONSE:
      return rc;
    case SCC_ERROR:
      int messageLength = RfcUtilities.ICM15(driverBuffer, 40);
      byte[] messageBytes = new byte[messageLength];
      is.read(messageBytes);
      rc = 5;
      setMessage(new String(messageBytes, "UTF8"));
      return rc;
    case -1:
      rc = 8;
      setMessage("No data received when sending request for " + act_cntl.functionName + ": " + action);
      return rc;
    default:
      rc = 3;
      setMessage("Invalid communication response when sending request for " + act_cntl.functionName + ": " + action);
      return rc;
    }
  }

  /**
   * Reads the response, polling in 100 ms intervals to check whether the
   * request was canceled.
   */
  @Override
  public int read(byte[] buffer, int buffersize, int[] bytes_read) {
    int rc = 0;
    try {
      // set default read timeout
      clientSocket.setSoTimeout(100);
      rc = internalRead(buffer, bytes_read);
      while (rc == 17) {
        // check if request was cancelled
        if (act_cntl.RfcIsCanceled()) {
          bytes_read[0] = 0;
          return cancel() ? 34 : 3;
        }
        else {
          rc = internalRead(buffer, bytes_read);
        }
      }
    }
    catch (SocketException se) {
      rc = 8;
      return rc;
    }
    finally {
      // restore old timeout
      try {
        if (clientSocket != null) {
          clientSocket.setSoTimeout(0);
        }
      } catch (SocketException e1) {
        rc = 8;
      }
    }
    return rc;
  }

  private int internalRead(byte[] buffer, int[] bytes_read) {
    int rc = 0;
    int readBytesCount = 0;
    int readOffset = 0;
    try {
      while (readOffset < 45) {
        try {
          readBytesCount = is.read(driverBuffer, readOffset, 45 - readOffset);
        }
        catch (SocketTimeoutException ste) {
          if (readOffset == 0) {
            throw ste;
          }
          continue;
        }
        if (readBytesCount == -1) {
          rc = 14;
          setMessage("read: EndOfStream reached when trying to read SCC header");
          return rc;
        }
        readOffset += readBytesCount;
      }
      switch (driverBuffer[0]) {
      case RFC_RESPONSE:
        int dataLength = RfcUtilities.ICM15(driverBuffer, 41);
        if (dataLength < 0 || dataLength > buffer.length) {
          bytes_read[0] = 0;
          rc = 3;
          setMessage("Invalid data length on read: " + dataLength);
          return rc;
        }
        bytes_read[0] = dataLength;
        readBytesCount = 0;
        readOffset = 0;
        while (readOffset < bytes_read[0]) {
          try {
            readBytesCount = is.read(buffer, readOffset, bytes_read[0] - readOffset);
          }
          catch (SocketTimeoutException ste) {
            continue;
          }
          if (readBytesCount == -1) {
            rc = 14;
            setMessage("read: EndOfStream reached when trying to read protocol buffer");
            return rc;
          }
          readOffset += readBytesCount;
        }
        break;
      case SCC_RESPONSE:
        int responseLength = RfcUtilities.ICM15(driverBuffer, 41); // responselength is after protocol header
        is.skip(responseLength);
        break;
      case SCC_ERROR:
        int messageLength = RfcUtilities.ICM15(driverBuffer, 41);
        byte[] messageBytes = new byte[messageLength];
        is.read(messageBytes);
        rc = 5;
        setMessage("Partner signaled an error: " + new String(messageBytes, "UTF8"));
        return rc;
      default:
        rc = 3;
        setMessage("Invalid communication response on read: " + driverBuffer[0]);
        return rc;
      }
    }
    catch (SocketTimeoutException ste) {
      return 17;
    }
    catch (IOException ioe) {
      rc = 14;
      setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
    }
    timeOfLastIO = System.currentTimeMillis();
    return rc;

  }

  /**
   * cancels current running backend function and checks for cancel
   * confirmation from server
   * @return true if cancel was successful, false otherwise
   */
  boolean cancel() {
    boolean isCanceled = true;
    if (clientSocket == null) {
      return isCanceled;
    }
    setMessage(new StringBuilder().append("connection with handle ").append(act_cntl.hrfc).append(" [").append(
      Trc.convIDToString(conv_id)).append("] closed after cancel").append("\nStack trace: \n").append(act_cntl.getCancelStackTrace()).toString());
    try {
      os.write(RFC_CANCEL);
      os.write(connectionIdentifier);
      os.write(conv_id);
      driverBuffer[0] = 0;
      driverBuffer[1] = 0;
      driverBuffer[2] = 0;
      driverBuffer[3] = 0;
      os.write(driverBuffer, 0, 4);
      os.flush();
      timeOfLastIO = System.currentTimeMillis();
      // get the response
      clientSocket.setSoTimeout(10000);
      int action = is.read();
      switch (action) {
      case SCC_RESPONSE:
        is.skip(40);
        is.read(driverBuffer, 0, 4);
        return isCanceled;
      case SCC_ERROR:
        is.skip(40);
        is.read(driverBuffer, 0, 4);
        int messageLength = RfcUtilities.ICM15(driverBuffer, 0);
        byte[] messageBytes = new byte[messageLength];
        is.read(messageBytes);
        String errorText = "Connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString(conv_id)
            + "] is closed, but cancel was not possible. CPIC layer returned (" + new String(messageBytes, "UTF8")
            + ')';
        setMessage(errorText);
        Trc.criticalTrace(null, errorText);
        return false;
      case -1:
        setMessage("Cancel sent, but no response received.");
        return false;
      default:
        setMessage("Invalid communication state on cancel (Action " + action + " not expected)");
        return false;
      }
    }
    catch (SocketTimeoutException ste) {
      return true;
    }
    catch (IOException e) {
      setMessage("Connection is corrupted, will close it: " + e);
    }
    try {
      clientSocket.close();
    }
    catch (IOException e) {
      // ignore, we want to close anyway
    }
    clientSocket = null;
    os = null;
    is = null;
    return false;
  }

  @Override
  public int rflush() {
    timeOfLastIO = System.currentTimeMillis();
    return 0;
  }

  @Override
  public int wflush() {
    int rc = 0;
    try {
      os.flush();
      timeOfLastIO = System.currentTimeMillis();
    }
    catch (IOException ioe) {
      rc = 14;
      setMessage("Flushing OutputStream failed: " + ioe.getMessage());
    }
    return rc;
  }

  @Override
  public int getPacketSize() {
    return BUFFER_SIZE;
  }

  @Override
  public void info(byte[] info) {
    System.arraycopy(conv_id, 0, info, 0, 8); // 64 bit conversation id
  }

  @Override
  public boolean isSncMode() {
    return false;
  }

  @Override
  public byte[] getSncPartnerAclKey() {
    return null;
  }

  @Override
  public String getSncPartnerName() {
    return null;
  }

  @Override
  public int proto(int set_get, int proto) {
    return proto;
  }

  @Override
  public RfcDriverState getRfcDriverState() {
    return null;
  }

  @Override
  public void restoreState(RfcDriverState driverState) {
  }
}
