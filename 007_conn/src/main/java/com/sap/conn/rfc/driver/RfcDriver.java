package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

/**
*  Driver functionality provided to <code>RfcIo</code>.<br>
*/
public abstract class RfcDriver
{
  /**
  *  Convenience member to allow derived drivers to return messages.
  */
  private String message = null;

  // RfcIoOpenCntl
  // not owned
  // readonly
  /**
  *  Control structure that is used by <code>RfcIO</code> 
  *  to give all general connection information to this driver.
  */
  RfcIoOpenCntl act_cntl;                
  
  /************************************************************************
  * Data (private)
  ************************************************************************/
  /**
  *  Constant communication header; the trace variant differs in the last byte.
  */
  private static final byte[] com_head = {(byte)0xd9,(byte)0xc6,(byte)0xc3,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0};
  /**
   * Both arrays are shared by all drivers, so callers copy what get_com_head returns instead of
   * changing it.
   */
  private static final byte[] trace_com_head = {(byte)0xd9,(byte)0xc6,(byte)0xc3,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xf0,(byte)0xe3};



/**
* Returns the constant header part of the communication parameter (CPAR).
*
* @return 12 bytes communication header.
*/
   byte[] get_com_head(boolean trace)
   {
      // Returns the static array itself, not a copy.
      return ((trace==true) ?trace_com_head:com_head);
   }


/**
* Constructor: Set the control structure.
* @param iocntl          * Pointer to the RfcIoOpenCntl control structure.
*
*/
   RfcDriver(RfcIoOpenCntl iocntl) 
   {
      act_cntl = iocntl;
   }

/**
* Getter method for error message
*
* @return error message
*/
   public String getMessage()
   {
             // Null until a driver sets a message, and null again after clearMessage.
             return(message);
   }

/**
* Setter method for error message
*
* @param msg message to set
*/
   void setMessage(String msg)
   {
             message = msg;
   }
   
  void setMessageTRC(String msg)
  {
    message = msg;

    // Writes to the trace only when a control structure exists and tracing is on. The message is
    // stored in either case.
    if ((act_cntl != null) && (act_cntl.trace))
      Trc.ab_rfctrc(msg);
  }
   
/**
* Clears the error message
*/
   void clearMessage()
   {
      message = null;
   }
   
/************************************************************************
* Public methods
************************************************************************/
/**
* This method opens a connection to an ABAP system via a particular driver.
* @param options  * RfcOptions
* @return returncode for result of open action
* @throws RfcException if open action fails
*/
  public abstract int open(RfcOptions options) throws RfcException;
/**
* This method accepts a connection via a particular driver.
* @param acceptInfo  * RfcAcceptInfo
* @return returncode for result of open action
*/
   public abstract int accept(RfcAcceptInfo acceptInfo);

   /**
    * Returns 0 on success. Non-zero codes come with a text available from getMessage.
    */
   public abstract int write(byte[] buffer,         // I buffer with data
         int received,         // Number of bytes to be written
         boolean last);            // End of data flag

   public abstract int read (byte[] buffer,         // O: buffer for data to read
         int available,        // I: buffer size
         int[] actual);            // O: actual amount of data read in

   public abstract int rflush();

   public abstract int wflush();

   public abstract void close();

   public abstract boolean isPartnerReachable();

   public abstract void abort();
/**
* Get transmission protocol limits. 
* @return  *
*/
   public abstract int getPacketSize();
/**
* Listen on registered gateway and return data from the first arriving packet. 
* @param buffer  *
* @param received  *
* @param actual  *
* @param timeout  *
* @return  *
*/
   public abstract int listen(byte[] buffer,  
         int received,   
         int[] actual,
         int timeout);

   public abstract void info(byte[] info);

/**
* Return true if this driver runs in SNC mode.
*
*/
  public abstract boolean isSncMode();


/**
* Return SNC Partner Name in internal form.
*
*/
  public abstract String getSncPartnerName();


/**
* Return SNC Partner AclKey in internal form.
*
*/
  public abstract byte[] getSncPartnerAclKey();

/**
* Set and check the actual RFC protocol version. Rejects authority mismatching connections.
*
*/
  public abstract int adjustProtocolVersion(int partnerVersion, int clientAuthVersion);


  public abstract RfcDriverState getRfcDriverState();
  
  public abstract void restoreState(RfcDriverState state);
}
