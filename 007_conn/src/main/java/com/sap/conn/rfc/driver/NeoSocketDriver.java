package com.sap.conn.rfc.driver;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
* Driver that tunnels RFC traffic to the ABAP side through a socket connection to the Cloud Connector.
*<p>
* Host and port of the Cloud Connector are taken from the gateway host and service options.
* @see RfcDriver
*/
public final class NeoSocketDriver extends ClientSocketDriver
{
  //Flags used for some ABAP/Java Communication actions
  private static final byte OPEN_REQUEST = 0x0;
  private static final byte INVOKE_REQUEST = 0x1;
  private static final byte CLOSE_REQUEST = 0x2;
  private static final byte RFC_REQUEST = 0x3;
  private static final byte RFC_REQUEST_FINAL = 0x4;
  private static final byte SCC_RESPONSE = 0x5;
  private static final byte RFC_RESPONSE = 0x6;
  private static final byte SCC_ERROR = 0x7;
  private static final byte RFC_CANCEL = 0x8;
  private static final byte SCC_PING = 0x9;
  private static final byte INVOKE_REQUEST_WITH_DATA = 0xA;
  private static final byte INVOKE_UNIT = 0xB;
  
  /**
   * Shared by all instances and set only through setSocketFactory; when it is null, open creates a
   * plain Socket.
   */
  private static SocketFactory socketFactory;
  /**
   * Holds one frame header of 45 bytes: 1 action byte, 8 bytes conv_id, 32 bytes connection
   * identifier and a 4-byte payload length. Lengths are therefore read at offset 41.
   */
  private byte[] driverBuffer = new byte[48]; //buffer used for read/write operations
  /**
   * conv_id and this identifier are filled from the open reply and sent again at the start of
   * every later frame.
   */
  private byte[] connectionIdentifier = new byte[32]; //connection identifier returned from the backend to identify this connection
  private byte[] conv_id = new byte[8]; //driver internal converstation id
  //protocol version reported by the partner on open
  private byte partnerVersion = 0;
  
  //member required for required function-name exchange
  private boolean firstFunctionContainer = true; //set to false, when at least one functionName was sent
  /**
   * Counts the containers of the current request and is reset after the last one. Early decline
   * checks run when it reaches 5, 10 and 20.
   */
  private int containerCounter = 0; //counter of sent containers
  
  /**
  *Constructor: Creates the driver for the given control structure.
  *
  * @param iocntl    * Pointer to the RfcIoOpenCntl control structure.
  */
  public NeoSocketDriver(RfcIoOpenCntl iocntl)
  {
    super(iocntl);
  }
  
  /**
  * This method opens a connection to an ABAP system via the NeoSocketDriver.
  * @param options  * RfcOptions
  * @return returncode for result of open action
  * @throws RfcException if open action fails
  */
  public int open(RfcOptions options) throws RfcException
  {    
    act_cntl.rfc_uuid = GUID.createGUID();
    act_cntl.rfc_uuid_set = true;

    if (act_cntl.trace)
    {
      Trc.ab_rfctrc("UUID: Neo socket driver open create uuid:");
      Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
      Trc.ab_rfctrc(JCoRuntime.CRLF);
    }
    
    //some values required for call of get_com_head()
    act_cntl.signon = true;
    
    //get default com_head and set it
    byte[] communicationHeader = get_com_head(act_cntl.trace);
    // The header is copied because get_com_head returns a shared static array.
    System.arraycopy(communicationHeader, 0, act_cntl.m_buffer, 0, communicationHeader.length);
    act_cntl.m_buffer_ptr = communicationHeader.length;
    //reduce the amount of free bytes in the buffer
    act_cntl.m_bytes_free -= communicationHeader.length;

    
    String server_host = options.getGwhost();
    String server_port = options.getGwserv();
    
    act_cntl.target = new StringBuilder(30).append(server_host).append(':').append(server_port).toString();
    //could be any value, but for cntl must be set
    act_cntl.sysid = "<empty>";
    
    //get runtime
    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    boolean isTaskMonitorOn = rt.isTaskMonitorOn();
    if(isTaskMonitorOn)
    {
      StringBuilder msg = new StringBuilder(256).append("JCo executing connect [").append(act_cntl.sysid).append('|').append(act_cntl.target).append("|<empty>]");
      rt.startTask(msg.toString());
    }
    
    //open the socket to the Cloud Connector
    try
    {
      // An unset version (-1) means 2. Version 2 with principal propagation becomes 6.
      int cloudConnectorVersion = options.getCloudConnectorVersion();
      if(cloudConnectorVersion == -1)
        cloudConnectorVersion = 2;
      if(cloudConnectorVersion == 2 && options.usesPrincipalPropagation())
        cloudConnectorVersion += 4;

      // Without a gateway service the version number itself is the port. For example, with no
      // service, no version and principal propagation, the port is 6.
      int serverPort = (server_port == null) ? cloudConnectorVersion : Integer.parseInt(server_port);
      // Without a gateway host, the location id is used as the host name.
      String serverHost = (server_host == null) ? options.getCloudConnectorLocationId() : server_host;
      
      clientSocket = socketFactory == null ? new Socket(serverHost, serverPort) : socketFactory.createSocket(serverHost, serverPort);
      createStreams();
    }
    catch(IOException e)
    {
      throw new RfcException(6, "Opening socket to partner failed: " + e.getMessage(), 102, 0L, false, e);
    }
    finally
    {
      // Ends the monitor task whether or not the socket could be opened.
      if(isTaskMonitorOn)
        rt.endTask();
    }
    
    try
    {
      StringBuilder buf = new StringBuilder();
      
      // Fields are sent as one '&'-joined form string. The user part is left out when no user id
      // is set.
      if(act_cntl.userid != null)
        buf.append("userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8")).append('&');
      
      buf.append("abapClient=").append(URLEncoder.encode(act_cntl.mandt, "UTF-8")).append('&');
      
      // Type 'a' is addressed by ashost and sysNr. Type 'b' is addressed by mshost, then msserv
      // (or sysID when msserv is null), then group. Any other type fails the open.
      switch(options.getType())
      {
        case 'a':
          buf.append("ashost=").append(options.getAshost())
             .append("&sysNr=").append(options.getSysnr());
          break;
        case 'b':
          String msserv =  options.getMsserv();
          buf.append("mshost=").append(options.getMshost());
          if (msserv == null)
          {
            buf.append("&sysID=").append(options.getR3name());
          }
          else
          {
            buf.append("&msserv=").append(msserv);
          }
          buf.append("&group=").append(options.getGroup());
          break;
        default:
          throw new RfcException(1, "Unsupported type '" + options.getType() + "' for NeoSocketDriver", 101, 0L, false);
      }

      
      byte[] frame = buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8);
      // Flushed at once because the reply is read next.
      writeDatagram(OPEN_REQUEST, frame, frame.length);
      os.flush();
      
      //read first byte, we expect a identifier for analyzing the action required   
      int action = totalLengthInputStream.read();
      
      switch(action)
      {
        case -1:
        {
          // End of Stream reached, Socket broken
          throw new RfcException(6, "Opening connection to backend failed. No data received from partner side.", 102, 0L, false);
        }
        
        case SCC_RESPONSE:
        {
          // The partner replies that the connection has been established.
          
          this.totalLengthInputStream.read(this.conv_id);
          this.totalLengthInputStream.read(this.connectionIdentifier);
        
          this.totalLengthInputStream.read(this.driverBuffer, 4);
          int messageLength = RfcUtilities.byteArrayToInt(this.driverBuffer, 0);
          // An empty message leaves partnerVersion at 0. With version 0, write waits for an invoke
          // reply before sending data.
          if(messageLength > 0)
          {
            //the first byte of the message carries the partner version
            byte[] messageBytes = this.totalLengthInputStream.read(messageLength);
            this.partnerVersion = messageBytes[0];
          }
          break;
        }
        case SCC_ERROR:
        {
          // Partner replies errors
          this.totalLengthInputStream.skip(40);
          // The 40 skipped bytes are conv_id and the connection identifier; the message length
          // follows.
          this.totalLengthInputStream.read(this.driverBuffer, 4);
          int messageLength = RfcUtilities.byteArrayToInt(this.driverBuffer, 0);
          byte[] messageBytes = this.totalLengthInputStream.read(messageLength);
          throw new RfcException(6, "Opening connection to backend failed: " + new String(messageBytes, "UTF8"), 102, 0L, false);
        }
        default:
        {
          throw new RfcException(new RfcIoException(3, "Invalid communication state on open (Action "+action+" not expected)"));
        }
      }
    }
    catch(SocketTimeoutException ste)
    {
      // This catch must stay ahead of the IOException catch because SocketTimeoutException is an
      // IOException. It maps a timeout to code 23 instead of 6.
      StringBuilder msgBuf = new StringBuilder(180)
          .append("Timeout occurred while establishing the connection to an ABAP system. Remote system accessed via destination ")
          .append(options.getDestination())
          .append(" did not reply within ")
          .append(RfcIoOpenCntl.getClientConnectTimeout())
          .append(" seconds.");

      throw new RfcException(23, msgBuf.toString(), 102, 0L, false);
    }
    catch (IOException ioe)
    {
      throw new RfcException(6, "IOError on tunnel socket during connect attempt.", 102, 0L, false, ioe);
    }
    
    try
    {
      // Resets the socket timeout once the open handshake has finished.
      setDefaultSOTimeout();
    }
    catch (SocketException se)
    {
      throw new RfcException(6, "SocketException on tunnel socket when resetting socket timeout.", 102, 0L, false, se);
    }
    
    // update conv_id
    act_cntl.updateConvID();
    
    return 0;
  }
  
  /**
  * This method accepts a connection via the NeoSocketDriver.
  * Not necessary in this mode. Do nothing.
  * @param acceptInfo  * RfcAcceptInfo
  * @return returncode for result of open action
  */
  public int accept(RfcAcceptInfo acceptInfo)
  {
    // This driver only opens outbound connections. accept does nothing and always returns 1.
    return 1;
  }
  
  /**
  *Close the connection.
  *<p>The close call
  *<ul>
  *<li>sends a close request to the partner
  *<li>closes the socket
  *</ul>
  */
  public void close()
  {
    // A null socket means the connection was already closed or never opened.
    if (clientSocket == null) return; // already closed
    
    try
    {
      os.write(CLOSE_REQUEST);
      os.write(conv_id);
      os.write(connectionIdentifier);
      //next 4 bytes are the "lengthOfAdditionalContainers" which we currently do not use
      driverBuffer[0] = 0x0;
      driverBuffer[1] = 0x0;
      driverBuffer[2] = 0x0;
      driverBuffer[3] = 0x0;
      os.write(driverBuffer, 0, 4);
      os.flush();
    }
    catch (IOException e)
    {
      // the socket is closed below in any case
    }
    try
    {
      clientSocket.close();
    }
    catch (IOException e) { /* ignore */ }
    
    // Runs even when sending the close request failed.
    clearAll();
  }
  
  /**
  * Ping the partner.
  *
  * @return  *  <ul>
  *      <li><code>true</code>: Partner is reachable
  *      <li><code>false</code>: Partner is not reachable
  *      </ul>
  */
  public boolean isPartnerReachable()
  {
    try
    {
      os.write(SCC_PING);
      os.write(conv_id);
      os.write(connectionIdentifier);
      //next 4 bytes are the "lengthOfAdditionalContainers" which we currently do not use
      driverBuffer[0] = 0x0;
      driverBuffer[1] = 0x0;
      driverBuffer[2] = 0x0;
      driverBuffer[3] = 0x0;
      os.write(driverBuffer, 0, 4);
      os.flush();
      
      //read first byte, we expect a identifier for analyzing the action required 
      int action = totalLengthInputStream.read();
      
      switch(action)
      {
        case -1:
        {
          if(Trace.isOn(1))
            Trace.fireTrace(1, "isPartnerReachable: No data received from partner side on ping.");
          return false;
        }
        
        case SCC_RESPONSE:
        {
          // ping successfull
          this.totalLengthInputStream.skip(40);
          this.totalLengthInputStream.read(this.driverBuffer, 4);
          return true;
          
        }
        // An error reply still shows the partner answered, so this returns true.
        case SCC_ERROR:
        {
          // ping successfull but partner answers with an error
          this.totalLengthInputStream.skip(40);
          this.totalLengthInputStream.read(this.driverBuffer, 4);
          int messageLength = RfcUtilities.byteArrayToInt(this.driverBuffer, 0);
          byte[] messageBytes = this.totalLengthInputStream.read(messageLength);          
          if(Trace.isOn(1))
            Trace.fireTrace(1, "isPartnerReachable: Cloud Connector reached, but replied with an error: " + new String(messageBytes, Utf8ByteToCharConverter.UTF_8));
          return true;
        }
        default:
        {
          if(Trace.isOn(1))
            Trace.fireTrace(1, "isPartnerReachable: Invalid communication state on ping (Action "+action+" not expected)");
          return false;
        }
      }
    }
    catch (IOException e)
    {
      if(Trace.isOn(1))
        Trace.fireTrace(1, "isPartnerReachable: Connection is corrupted", e);
      //ping didn't work, close socket now
  
      try
      {
        // A failed ping closes the socket and clears the driver state.
        clientSocket.close();
      }
      catch (IOException ioe) { /* ignore */ }
      clearAll();
      return false;
    }
  }
  
  
  /**
   * write method. Write actual data container to outputStream
   * @param buffer  * data to write
   * @param buffersize  * number of bytes to write
   * @param last  * end of data flag
   * @return  * return code
   */
  public int write(byte[] buffer, int buffersize, boolean last)
  {
    int rc = 0;
    
    ++containerCounter; //remember number of container sent
    
    try
    {
      // Function info is sent only in front of the first container of a request.
      if (firstFunctionContainer)
      {
        StringBuilder functionInfo = new StringBuilder();
        // A list of names is sent only to partners of version 2 or later; otherwise the single
        // functionName is used. Names are joined with '|', for example A|B|C.
        boolean sendUnit = act_cntl.functionNames != null && partnerVersion >= 2;
        if (sendUnit)
        {
          functionInfo.append("functionNames=").append(act_cntl.functionNames[0]);
          for(int i = 1; i < act_cntl.functionNames.length; ++i)
            functionInfo.append('|').append(act_cntl.functionNames[i]);
        }
        else
        {
          functionInfo.append("functionName=").append(act_cntl.functionName);
        }
        if(act_cntl.userid != null)
          functionInfo.append("&userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8"));
        
        byte[] functionInfoBuffer = functionInfo.toString().getBytes(Utf8ByteToCharConverter.UTF_8);
        // Version 0 partners get a separate, flushed invoke request and must reply before any data
        // is sent. Later versions get the function info in the same stream with no round trip.
        if (partnerVersion == 0)
        {
          writeDatagram(INVOKE_REQUEST, functionInfoBuffer, functionInfoBuffer.length);
          os.flush();

          // read initial response and check errors
          rc = checkForAccessException();
          if (rc != 0)
            return rc;
        }
        else
        {
          writeDatagram(sendUnit ? INVOKE_UNIT : INVOKE_REQUEST_WITH_DATA, functionInfoBuffer, functionInfoBuffer.length);
        }
        firstFunctionContainer = false;
      }
      
      // The final container is not flushed here.
      writeDatagram(last ? RFC_REQUEST_FINAL : RFC_REQUEST, buffer, buffersize);
      if(last)
      {
        // Resetting both fields makes the next write start a new request with fresh function info.
        firstFunctionContainer = true;
        containerCounter = 0;
      }
      else
      {
        os.flush();
        // Partners of version 1 or later may decline a request after data has started. After the
        // 5th, 10th and 20th container the stream is polled with a 1 ms timeout. A timeout means
        // no decline arrived; a reply sets rc.
        if(partnerVersion > 0
           && //only in version >=1
           (containerCounter == 5 || containerCounter == 10 || containerCounter == 20))
        {
          int oldTimeout = clientSocket.getSoTimeout();
          try
          {
            clientSocket.setSoTimeout(1);
            rc = checkForAccessException();
          }
          catch(SocketTimeoutException ste) //expected
          {
            if (act_cntl.trace)
              Trc.ab_rfctrc("No decline received after " + containerCounter + " containers for handle [" + act_cntl.hrfc + ']');
          }
          finally
          {
            // The previous timeout is restored even when the poll throws.
            clientSocket.setSoTimeout(oldTimeout);
          } 
        }
      }
    }
    catch (IOException ioe)
    {
      rc = 14;
      setMessage("Writing to OutputStream failed with " + ioe.getMessage());
    }
    return rc;
  }
  
  /**
   * Writes action, conv_id, connection identifier, the 4-byte length buffersize and buffersize
   * payload bytes. Nothing is flushed here; callers flush.
   */
  private void writeDatagram(byte action, byte[] buffer, int buffersize) throws IOException
  {
    os.write(action);
    os.write(conv_id);
    os.write(connectionIdentifier);
    
    //copy length in buffer (not written, to prevent flushes
    RfcUtilities.intAsByteArray(buffersize, this.driverBuffer);
    os.write(this.driverBuffer, 0, 4);
    os.write(buffer, 0, buffersize);    
  }

  /**
   * Reads one reply header. Returns 0 on success, 8 on end of stream, 5 with the partner's message
   * on error and 3 on any other action.
   */
  private int checkForAccessException() throws IOException, UnsupportedEncodingException
  {
    int rc = 0;
    
    //get response from partner
    int action = totalLengthInputStream.read();
    
    //read the 40 identifier bytes and the 4 bytes containing the length of the error message
    totalLengthInputStream.read(driverBuffer, 44);

    switch(action)
    {
      case -1 :
        rc = 8;
        setMessage("No data received when sending request for " + act_cntl.functionName + ": " + action);
        return rc;
        
      case SCC_RESPONSE:
        //request was fine, no addional info
        return rc;
        
      case SCC_ERROR:
        // The length is at offset 40 because the action byte was read separately.
        int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 40);
        byte[] messageBytes = totalLengthInputStream.read(messageLength);
        
        rc = 5;
        setMessage(new String(messageBytes, "UTF8"));        
        return rc;
       
      default :
        rc = 3;
        setMessage("Invalid communication response when sending request for " + act_cntl.functionName + ": " + action);
        return rc;
    }
    
  }
  
  /**
  *Reads one response container from the stream; starts a cancel if the read was canceled.
  *@param is InputStream to read from
  *@param buffer byte array to read into
  *@param bytes_read int [], containing number of read bytes
  *@return success or error
  */
  int internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read)
  {
    int rc = 0;
    
    try
    {
      int readOffset = 0;
      int readBytesCount = 0;
      
      //read exactly 45 header bytes from stream. If that fails, the data stream has been corrupted
      while(readOffset < 45)
      {
        try
        {
          // A read may return fewer bytes than asked, so the loop runs until all 45 header bytes
          // are in.
          readBytesCount =  is.read(driverBuffer, readOffset, 45 - readOffset);
          readOffset += readBytesCount;
        }
        catch(EOFException eofe)
        {
          rc = 14;
          setMessage("read: EndOfStream reached when trying to read SCC header");
          return rc;
        }
      }
      
      switch(driverBuffer[0])
      {
        case SCC_RESPONSE: //no data to return -> discard data
          // The length follows the action byte and the 40 id bytes. The payload is skipped, rc
          // stays 0 and bytes_read is left unchanged.
          int responseLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
          //discard the remaining data using skip
          is.skip(responseLength);
          break;
          
        case RFC_RESPONSE:
          int containerLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
          // Negative lengths and lengths larger than the caller's buffer are rejected before
          // anything is read into it.
          if (containerLength < 0 || containerLength > buffer.length)
          {
            rc = 3;
            setMessage("Invalid communication response on read: container length " + containerLength
                       + " does not fit into buffer of size " + buffer.length);
            return rc;
          }
          bytes_read[0] = containerLength;
          
          readBytesCount = 0;
          readOffset = 0;
          
          while(readOffset < bytes_read[0])
          {
            try
            {
              readBytesCount =  is.read(buffer, readOffset, bytes_read[0] - readOffset);
              readOffset += readBytesCount;
            }
            catch(EOFException eofe)
            {
              rc = 14;
              setMessage("read: EndOfStream reached when trying to read protocol buffer");
              return rc;
            }
          }          
          break;
          
        case SCC_ERROR:
          int messageLength = RfcUtilities.byteArrayToInt(this.driverBuffer, 41);
          if (messageLength < 0)
          {
            rc = 3;
            setMessage("Invalid communication response on read: error message length " + messageLength);
            return rc;
          }
          byte[] messageBytes = new byte[messageLength];
          is.read(messageBytes, 0, messageLength);
          
          rc = 5;
          setMessage("Partner signaled an error: " + new String(messageBytes, "UTF8"));
          break;
          
        default: //some data was written to the connection that was unexpected and has now been read
          rc = 3;
          setMessage("Invalid communication response on read: " + driverBuffer[0]);
          break;
      }
    }
    catch(CanceledException ce)
    {
      setMessage("read: Connection has been canceled "+ce.getMessage());
      // Returns 34 when the cancel was accepted or no answer came within the timeout, and 3
      // otherwise.
      return cancel() ? 34 : 3;
    }
    catch(IOException ioe)
    {
      rc = 14;
      setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
      return rc;
    }
    
    return rc;
  }
  
  private boolean cancel()
  {
    // sending cancel,
  
    setMessage("connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString(conv_id) 
              + "] closed after cancel" + JCoRuntime.CRLF 
              + "Stack trace: " + JCoRuntime.CRLF + act_cntl.getCancelStackTrace());
    
    try
    {
      // The cancel frame has no payload, only the header with length 0.
      os.write(RFC_CANCEL);
      os.write(conv_id);
      os.write(connectionIdentifier);
      //next 4 bytes are the "lengthOfAdditionalContainers" which we currently do not use
      driverBuffer[0] = 0x0;
      driverBuffer[1] = 0x0;
      driverBuffer[2] = 0x0;
      driverBuffer[3] = 0x0;
      os.write(driverBuffer, 0, 4);
      os.flush();
    
      //read response with short Timeout (10s)
      clientSocket.setSoTimeout(10000);
    
      //get response from partner
      int action = totalLengthInputStream.read();
      
      switch(action)
      {
        case -1 :
          setMessage("Cancel sent, but no response received.");
          return false;
        case SCC_RESPONSE:
          //cancel was accepted
          this.totalLengthInputStream.skip(40);
          this.totalLengthInputStream.read(this.driverBuffer, 4);        
          return true;
        case SCC_ERROR:
          // connection closed, but cancel was not possible
          this.totalLengthInputStream.skip(40);
          this.totalLengthInputStream.read(this.driverBuffer, 4);
          
          int messageLength = RfcUtilities.byteArrayToInt(this.driverBuffer, 0);
          byte[] messageBytes = this.totalLengthInputStream.read(messageLength);
          String errorText = "Connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString(conv_id) + "] is closed, but cancel was not possible. " +
                    "CPIC layer returned (" + new String(messageBytes, "UTF8") +  ')';
          setMessage(errorText);
          
          //write to the critical trace
          Trc.criticalTrace(null, errorText);
          return false;
        default :
          setMessage("Invalid communication state on cancel (Action "+action+" not expected)");
          return false;
      }
    }
    catch (SocketTimeoutException e)
    {
      // A timeout while waiting for the reply counts as accepted.
      return true;
    }
    catch (IOException e)
    {
      setMessage("Connection is corrupted, will close it: " + e);
      //cancel didn't work, close socket now
  
      try
      {
        clientSocket.close();
      }
      catch (IOException ioe) { /* ignore */ }
      clearAll();
      return false;
    }
  }

  /**
   * Method returns the converstationID (in Java-side, not the CPIC/RFCLIB ConvID)
   * 
   * @param info  * target array for the conversation id
   */

  public void info(byte[] info)
  {
    // Copies the 8-byte conv_id, so info must hold at least 8 bytes.
    System.arraycopy(conv_id, 0, info, 0, 8);
  }
  
  public static void setSocketFactory(SocketFactory socketFactory)
  {
    // Only plain socket factories are accepted. The factory is static and applies to every later
    // open.
    if (socketFactory instanceof SSLSocketFactory)
      throw new JCoRuntimeException(136, "for " + NeoSocketDriver.class.getName() + " only normal sockets are allowed");
    NeoSocketDriver.socketFactory = socketFactory;
  }
}
