/*
 * Wraps a native conversation layer for an RFC driver: each instance method passes the 8-byte
 * conversation id in conv_id to a static native method, and writes trace begin and end lines
 * around the call when act_cntl.trace is set. Reads go through coxread, which calls cpic_coxread,
 * unpacks the three ints the native layer leaves in cmData, keeps the deallocated, broken and
 * all_received flags, and on the first packet after accept strips a login header or a trace flag
 * byte. write sends through CMSEND, and rflush discards pending input until the partner's status
 * reports send-received. Failures build their message from SAP_CMPERR in get_cpic_error. The
 * static initializer registers the natives and calls INIT once, and static helpers set
 * process-wide options such as tracing, timeouts, DNS caching and keep-alive pings, most of them
 * returning Integer.MIN_VALUE when the native entry point is missing.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.i18n.cp.ConvertXToC;

/**
 * Keeps per-conversation state in instance fields, while every native method is static and sees
 * the conversation only through the conv_id array passed to it. The integer return codes of
 * coxread, rflush, write and cancel (0, 5, 8, 10, 33, 34, 3) are passed back unchanged to the
 * calling engine code.
 */
public abstract class CpicDriver extends RfcDriver {

    /**
     * Reported by getPacketSize as the packet size of this driver.
     */
    static final int BUFFER_SIZE = 28000;	

    /**
     * Equals the literal 75 that coxread uses as the length of the login header it strips.
     */
    static final int sizeOfSAP_LOGON = 75;
    
    public static final int CM_INVALID_HDL = -1;
    public static final int CM_DONT_WAIT = -2;
        
    
    /**
     * Exactly 8 bytes, the same as SAP_CONV_ID_LN; info and restoreState each copy exactly 8 bytes
     * of it.
     */
    protected byte[] conv_id = new byte[8];
    /**
     * Last native return code seen by coxread, or the code handed to get_cpic_error(String, int)
     * and create_cpic_error.
     */
    protected int cm_retcode;
    /**
     * Stored one higher than the value the native layer reports: coxread and rflush both increment
     * it after reading cmData[0].
     */
    protected int cm_data_received;
    /**
     * Also stored one higher than the native value, but only once a read completes, so
     * CM_SEND_RECEIVED (1) from the native layer is kept as 2.
     */
    protected int cm_status_received;
    /**
     * Wall-clock milliseconds of the last successful read, write, flush or cancel; restoreState
     * resets it to 0.
     */
    long tOfLastIO;
    /**
     * True once the partner's status said send-received; rflush drains input only while this is
     * false.
     */
    protected boolean all_received;
    /**
     * Set when a read leaves no usable payload; blocks coxread, rflush and write, and unlike
     * deallocated is never excused by close_pending in rflush.
     */
    protected boolean broken;
    /**
     * Set on any non-OK native return code, including a normal deallocation, so every later read,
     * flush or write fails fast.
     */
    protected boolean deallocated;
    /**
     * One-shot flag: the next coxread checks the first packet for a login header or trace byte and
     * then clears it.
     */
    protected boolean accepted;
    /**
     * Changed only by proto when it is called in set mode, from bit 0x200 of the protocol mask.
     */
    protected boolean server_mode;

    /**
     * Output array for the native receive calls: index 0 is the data-received indicator, 1 the
     * status-received value, 2 the number of bytes received.
     */
    int[] cmData = new int[3];
    
    protected static final byte[] ebcdic_trace = { (byte) 0xe3, (byte) 0xd9,
            (byte) 0xc1, (byte) 0xc3, (byte) 0xc5 }; // TRACE
    protected static final byte[] ebcdic_conncpic = { (byte) 0xc3, (byte) 0xd6,
            (byte) 0xd5, (byte) 0xd5, (byte) 0xc3, (byte) 0xd7, (byte) 0xc9,
            (byte) 0xc3 }; // CONNCPIC
    /**
     * When a deallocation packet is at least APCDUMMY_LN bytes long and starts with these four
     * bytes, deallocated_normal_ext skips a 12-byte header before decoding the message text.
     */
    private static final byte[] appcfree = { (byte) 0xc6, (byte) 0xd9, (byte) 0xc5,
    											(byte) 0xc5 };                       
    /**
     * Set in the static initializer only after INIT has returned; deallocated_normal_ext uses it
     * to decode the text sent with a normal deallocation.
     */
    private static ConvertXToC converterBytesToChar0100;

    static final int SAP_CONV_ID_LN = 8;

    protected static final String INT_SOCK_COMM = "I";

    protected static final String REG_SOCK_COMM = "R";

    protected static final String EXT_SOCK_COMM = "E";

        /**
         * Length of the header that deallocated_normal_ext skips when the packet starts with the
         * appcfree bytes.
         */
        protected static final int APCDUMMY_LN = 12;

    public static final int RFCOPT_RFCHOST_LN = 100;

/* Return code values */
    public static final int CM_OK                     =  0;  /* OK                                    */
	/**
	 * isPartnerReachable repeats the keep-alive call while it gets this code, and SAP_CMLISTEN
	 * writes no trace end line for it.
	 */
	public static final int CM_SAP_TIMEOUT_RETRY      = 10001; 
	public static final int CM_SAP_PING_RECEIVED      = 10003; /* SAP PING packet was received in CMKEEPALIVE  */
	public static final int CM_SEND_RECEIVED          = 1;  /* send received and sendType changed    */
	public static final int CM_SECURITY_NOT_VALID     = 6;  /* cm_security_not_valid received        */
	public static final int CM_DEALLOCATED_NORMAL     = 18; /* cm_deallocated_normal received        */
	public static final int CM_PRODUCT_SPECIFIC_ERROR = 20; /* cm_product_specific_error received    */
	public static final int CM_PROGRAM_STATE_CHECK    = 25; /* program state check                   */
	/**
	 * Has the same value as CM_OK but is compared with the unincremented data-received indicator,
	 * not with a return code.
	 */
	public static final int CM_NO_DATA_RECEIVED       = 0;  /* no data received                      */

	/* COXREAD Flags */	
	public static final int COXREAD_WAIT = 0 ;
	/**
	 * Values for the wait argument of coxread, which passes it unchanged to the native read.
	 */
	public static final int COXREAD_NOBLOCK = 1;
	
	/**
	 * Runs only when registerNatives returns true for this class. An UnsatisfiedLinkError from
	 * INIT fails class loading: it is rethrown as an UnsatisfiedLinkError under the startup
	 * framework and as an ExceptionInInitializerError otherwise. Any other Exception or Error is
	 * only traced, so the class still loads, though the converter may then be left unset.
	 */
	static 
	{
		if (JCoRuntime.registerNatives(CpicDriver.class)) 
		{
			try 
			{
			        INIT();
			        converterBytesToChar0100 = I18NConverters.getConvertXToC("0100");
			}
			catch (java.lang.UnsatisfiedLinkError ule)
			{
				if (Environment.inJStartup())
				{
					UnsatisfiedLinkError newule = new UnsatisfiedLinkError("Could not load native layer: startup framework did not register native methods correctly");
					newule.printStackTrace();
					throw newule;
				}
				ExceptionInInitializerError eiie = new ExceptionInInitializerError("The embedded JCo version can only be used within the SAP NetWeaver AS Java runtime environment. If you would like to run JCo applications in other Java runtime environments, make sure to include the archive sapjco3.jar in your class path.");
				eiie.printStackTrace();
				throw eiie;
			} 
			catch (Exception ex) 
			{
	    		Trc.criticalTrace("Class initialization failed:", ex);
			}
			catch (Error er)
			{
	    		Trc.criticalTrace("Class initialization failed:", er);
			}
		}
	}

	protected CpicDriver(RfcIoOpenCntl iocntl) {
		super(iocntl);
	}

	public int getPacketSize() {
		return BUFFER_SIZE;
	}

	/**
	 * Does no I/O: it reports zero bytes read and returns 0.
	 */
	public int wait(byte[] buffer, int bufsize, int[] bytes_read) {
		bytes_read[0] = 0;
		return 0;
	}

	/**
	 * Handles a normal deallocation by the partner and returns 0, 1 or 2, which coxread and rflush
	 * turn into "go on", 10 and 33. It returns 1 when no data came with it or only the 12-byte
	 * header did, 0 when the data ends in two 0xff bytes (or is a single 0xff byte), and 2 after
	 * decoding message text. Example: a 20-byte packet that starts with the appcfree bytes gives
	 * msgidx 12 and msglen 8, so bytes 12 to 19 become the message.
	 */
	protected int deallocated_normal_ext(int data_received, byte[] buffer,
			int received_leng) 
	{
		// Both flags are set before any checks, so each return path leaves the connection marked
		// as closing.
		deallocated = true;
		act_cntl.close_pending = true;
		// data_received is the raw native indicator, which is why the callers pass the value they
		// saved before incrementing it.
		if (data_received == CM_NO_DATA_RECEIVED) 
		{
			setMessageTRC("connection closed without message (CM_NO_DATA_RECEIVED)");
			return 1;
		}
		if (received_leng > 0) 
		{
			// A one-byte packet is checked separately so that buffer[received_leng - 2] is never
			// read at index -1.
			if (received_leng > 1) {
				if (buffer[received_leng - 1] == (byte) 0xff
						&& buffer[received_leng - 2] == (byte) 0xff) 
				{					
					setMessage("connection closed without message");
					return 0;
				}
			}
			else {
				if (buffer[0] == (byte) 0xff) {
					setMessage("connection closed without message");
					return 0;
				}
			}
			int msglen = received_leng;
			int msgidx = 0;
			if (received_leng >= CpicDriver.APCDUMMY_LN && RfcUtilities.byteArraySequenceEquals(buffer, 0, appcfree, 0, appcfree.length)) {
				msglen -= CpicDriver.APCDUMMY_LN;
				msgidx = CpicDriver.APCDUMMY_LN;								
			}
			if (msglen > 0) {
				// The end argument msgidx + msglen always equals received_leng, so the text runs
				// from after any header to the end of the received data.
				char[] msg = converterBytesToChar0100.ConvertArr(buffer, msgidx, msgidx + msglen);
				// A null result keeps the previous message, but the result is still 2, so the
				// caller returns 33.
				if (msg != null) {
					setMessage(new String(msg));
				}
				return 2;
			} else {
			    // only the dummy header was received, no message text follows
				clearMessage();
				return 1;
			}
		}
		setMessageTRC("connection closed without message");
		return 1;
	}

	/**
	 * Returns 0 with bytes_read[0] set to the payload length now at the start of buffer, -1
	 * straight from the native read, 5 on a native error, 10 when the connection was already
	 * closed or closed without text, 33 when the partner closed with a message, and 8 when no
	 * payload is left.
	 */
	protected int coxread(byte[] buffer, int bufsize, int[] bytes_read,
			int wait) 
	{
		if (deallocated || broken) 
		{
			if (act_cntl.trace) {
				Trc.ab_rfctrc("coxread :: Error : " + Integer.toString(10) + JCoRuntime.CRLF);
			}
			return 10;
		}
		// Fills cmData with the data indicator, the status and the received length.
		int rc = cpic_coxread(wait, buffer, cmData);
		// A -1 return leaves every field untouched, including cmData-derived state, so the caller
		// can try again.
		if (rc == -1)
		{
			return rc;
		}
		cm_data_received   = cmData[0];
		cm_status_received = cmData[1];
		int received_leng  = cmData[2];
		// The unincremented value is kept for deallocated_normal_ext, which compares it with
		// CM_NO_DATA_RECEIVED.
		int cm_org_data_received = cm_data_received;
		// The comparison uses the raw status before the increment below; afterwards the stored
		// value is one higher.
		all_received = (cm_status_received == CM_SEND_RECEIVED);
		cm_retcode = rc;
		cm_data_received++;  
		cm_status_received++; 
		// Even CM_DEALLOCATED_NORMAL marks the conversation deallocated, so after a normal close
		// that still carried data, this read succeeds and the next one returns 10.
		if (rc != CM_OK) {
			deallocated = true;
		}
		if (rc != CM_OK && rc != CM_DEALLOCATED_NORMAL) 
		{
			get_cpic_error("CMRCV");
			return 5;
		}
		if (rc == CM_DEALLOCATED_NORMAL) 
		{
			// A result of 0 (trailing 0xff bytes) falls through, and the received bytes are
			// handled as ordinary input below.
			int d_rc = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);
			if (d_rc != 0) 
			{
				int ret = (d_rc == 2) ? 33 : 10;
				if (act_cntl.trace) {
					Trc.ab_rfctrc("coxread :: Error : "
							+ Integer.toString( ret ) + JCoRuntime.CRLF);
				}
				return ret;
			}
		}
		// Clamps to the array length so that the header checks and the copy below stay inside
		// buffer.
		int input_size = Math.min(buffer.length, received_leng);
		int input_ptr = 0;
		if ( accepted ) 
		{
			accepted = false;
			// Compares at most input_size bytes. Example: a 3-byte packet that matches the first 3
			// bytes of the marker goes into this branch and then fails the 75-byte length check
			// with rc 8.
			if ( RfcUtilities.byteArraySequenceEquals(buffer, 0, ebcdic_conncpic, 0, Math.min(ebcdic_conncpic.length, input_size) ))
			{
				// A login header is 75 bytes; a shorter packet that starts with the marker is
				// treated as a broken connection.
				if ( input_size < 75 ) {
					broken = true;
					setMessageTRC("CPIC-CALL: 'CMRCV'; no login data received"
							+ JCoRuntime.CRLF);
					if (act_cntl.trace) {
						Trc.ab_rfctrc("coxread :: Error : "
								+ Integer.toString(8) + JCoRuntime.CRLF);
					}
					return 8;
				}

				// The ebcdic_trace bytes at offset 45 inside the login header switch tracing on
				// for this connection.
				if (RfcUtilities.byteArraySequenceEquals(buffer, 45, ebcdic_trace, 0, 5 )) {
					act_cntl.trace = true;
				}
				// The header is dropped from the payload; for example a 100-byte packet leaves
				// input_size 25 at input_ptr 75.
				input_size -= 75;
				input_ptr += 75;
			} else {
				// Without the login marker, a first byte of 0x54 or 0xe3 switches tracing on and
				// is removed from the payload.
				if (buffer[input_ptr] == (byte) 0x54 || buffer[input_ptr] == (byte) 0xe3 ) {
					act_cntl.trace = true;
					input_size--;
					input_ptr++;
				}
			}
		}
		bytes_read[0] = input_size;
		// Reached when the packet was only a header or flag byte, or nothing was received; the
		// current message is wrapped with the call name before returning 8.
		if (input_size <= 0) {
			broken = true;
			setMessage("CPIC-CALL: 'CMRCV'; " + getMessage() + JCoRuntime.CRLF);
			if (act_cntl.trace)
				Trc.ab_rfctrc("coxread :: Error : " + Integer.toString(8)
						+ JCoRuntime.CRLF);
			return 8;
		}
		if (input_ptr > 0) {
			// Moves the payload to index 0 so callers always read from the start of the buffer; in
			// the 100-byte example, 25 bytes move from offset 75.
			System.arraycopy(buffer, input_ptr, buffer, 0, input_size);
		}
		tOfLastIO = System.currentTimeMillis();
		return 0;
	}

	/**
	 * In set mode (set_get == 1) server_mode becomes true exactly when bit 0x200 is set: 0x201
	 * gives true, 0x001 gives false. Any other set_get changes nothing, and the mask is always
	 * returned unchanged.
	 */
	public int proto(int set_get, int proto) {
		if (set_get == 1) {
			server_mode = false;
			if ((proto & 0x200) != 0)
				server_mode = true;
		}
		return proto;
	}

	public int adjustProtocolVersion(int set_get, int protocolVersionMask) {
		return proto(set_get, protocolVersionMask);
	}

	/**
	 * Copies the header to offset 0 of act_cntl.m_buffer and moves m_buffer_ptr forward and
	 * m_bytes_free down by its length; for example a 10-byte header with 100 bytes free leaves 90.
	 * Returns 1 without copying when the free space is too small.
	 */
	public int ab_drvfill(byte[] aComHead) 
	{
		int bufsize = aComHead.length;
		if (act_cntl.m_bytes_free >= bufsize) 
		{
			System.arraycopy( aComHead, 0, act_cntl.m_buffer, 0, bufsize);
			act_cntl.m_buffer_ptr += bufsize;
			act_cntl.m_bytes_free -= bufsize;
			return 0;
		}
		assert false: "initial communication buffer to small: " + bufsize
				+ '>' + act_cntl.m_bytes_free;
		return 1;
	}

	/**
	 * Returns 0 when nothing is left to read, 1 when the connection is closed or broken, 5 on a
	 * native error, and 33 or 10 when a normal deallocation arrives carrying a message or none.
	 */
	public synchronized int rflush() {
		if (deallocated || broken) 
		{
			// a partner that deallocated after its last data (close_pending) left nothing to discard
			if (!broken && act_cntl.close_pending)
				return 0;
			if (act_cntl.trace) {
				Trc.ab_rfctrc("rflush :: Error : (deallocated or broken)");
			}
			return 1;
		}
		if (all_received == false) {
			// Scratch buffer: the data read while flushing is discarded, and the loop runs until
			// the status reports send-received.
			byte[] buffer = new byte[1000];
			do {
				
				int cm_org_data_received = 0;
				int req_leng = buffer.length;
				int rc = rflushCMRCV(buffer, req_leng, cmData);
				cm_data_received   = cmData[0];
				cm_status_received = cmData[1];
				int received_leng  = cmData[2];
				cm_org_data_received = cm_data_received;
				// Only the data indicator is incremented inside the loop, so the loop condition
				// compares the raw native status with CM_SEND_RECEIVED.
				cm_data_received++;
				if (rc != CM_OK) {
					deallocated = true;
					get_cpic_error("CMRCV(flush)");
				}
				if (rc != CM_OK && rc != CM_DEALLOCATED_NORMAL) {
					cm_status_received++;
					get_cpic_error("CMRCV");
					return 5;
				}
				if (rc == CM_DEALLOCATED_NORMAL) {
					int d_rc = (deallocated_normal_ext(cm_org_data_received, buffer, received_leng));					
					if (d_rc != 0) {
						// The status is incremented here and after the loop so that it follows the
						// same one-higher rule as coxread.
						cm_status_received += 1;
						tOfLastIO = System.currentTimeMillis();
						if (act_cntl.trace)
							Trc.ab_rfctrc("rflush :: Error : "
									+ Integer.toString(d_rc));
						return (d_rc == 2) ? 33 : 10;
					}
				}
			} while (cm_status_received != CM_SEND_RECEIVED);

			// Brings the status in line with the one-higher rule once the partner has turned the
			// conversation around.
			cm_status_received++;
			all_received = true;
		}
		tOfLastIO = System.currentTimeMillis();		
		return 0;
	}

	/**
	 * Returns 5 when the connection is already closed or the native send fails, 34 after closing a
	 * connection whose control reports a cancel, and 0 once the data is sent.
	 */
	public synchronized int write(byte[] buffer, int buffersize, boolean last) 
	{
		if (deallocated || broken) 
		{
			setMessage("CPIC-CALL: 'CMSEND';" + JCoRuntime.CRLF + "connection closed" + JCoRuntime.CRLF);				
			return 5;
		}
		// The cancel check comes before CMSEND, so a canceled connection is closed and never sends
		// this buffer.
		if (act_cntl.RfcIsCanceled())
		{
			setMessage("CpicDriver write: Connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] was canceled by environment");
			close();
			return 34;
		}
		int rc = CMSEND(buffer, buffersize);
		if (rc != CM_OK) {
			deallocated = true;
			get_cpic_error("CMSEND");
			return 5;
		}
		tOfLastIO = System.currentTimeMillis();		
		return 0;
	}

	/**
	 * Repeats the keep-alive call with a 200 timeout while it returns CM_SAP_TIMEOUT_RETRY. When
	 * the native keep-alive is missing, SAP_CMKEEPALIVE returns 0, so the partner is reported as
	 * reachable.
	 */
	public boolean isPartnerReachable() {
		int rc;
		do {
			rc = SAP_CMKEEPALIVE(200);
		} while (rc == CM_SAP_TIMEOUT_RETRY);
		if (rc != CM_OK) {
			get_cpic_error("SAP_CMKEEPALIVE");
			return false;
		}
		return true;
	}

	public  synchronized void  info(byte[] info)
	{
		// The caller's array must hold at least 8 bytes, or arraycopy throws.
		System.arraycopy(conv_id, 0, info, 0, 8);
	}

	/**
	 * Like get_cpic_error(String), keeping the return code of the failed call.
	 */
	protected String get_cpic_error(String cpic_call, int rc) {
		// Overwrites cm_retcode, then appends the code to the call name so the shared message
		// format shows it.
		cm_retcode = rc;
		return get_cpic_error(cpic_call + " (rc " + rc + ')');
	}

	/**
	 * Like get_cpic_error(String, int), with the given text in place of the native error text.
	 */
	protected String create_cpic_error(String cpic_call, String text, int rc) {
		cm_retcode = rc;
		// Example: call "CMSEND", rc 5 gives "CPIC-CALL: CMSEND (rc 5) on convId: <id>", a line
		// break, then the text.
		String msg = new StringBuilder(100).append("CPIC-CALL: ").append(cpic_call).append(" (rc ").append(rc)
				.append(") on convId: ").append(Trc.convIDToString(conv_id)).append(JCoRuntime.CRLF).append(text)
				.toString();
		if (act_cntl != null && act_cntl.trace) {
			Trc.ab_rfctrc("create_cpic_error :: Error : " + msg);
		}
		setMessage( msg );
		return msg;
	}

	/**
	 * get formatted cpic error message (only after break)
	 * 
	 * @param cpic_call
	 *            String name of cpic call
	 * @return String error message
	 */
	protected String get_cpic_error( String cpic_call ) {
		// The native error text is fetched first so that it describes the call that just failed.
		String ptr = SAP_CMPERR();
		StringBuilder sb = new StringBuilder(100);
		sb.append("CPIC-CALL: ").append(cpic_call).append(" on convId: ").append(Trc.convIDToString(conv_id));
		sb.append(JCoRuntime.CRLF);
		if (ptr != null) {
			sb.append( ptr );			
		} else {
			sb.append("No specific info available");
		}
		String msg = sb.toString();
		// act_cntl is checked for null here, so error formatting also works when no control block
		// is attached.
		if (act_cntl != null && act_cntl.trace) {
			Trc.ab_rfctrc("get_cpic_error :: Error : " + msg);
		}
		setMessage( msg );
		return msg;
	}

	/**
	 * Wraps this driver in a CpicDriverState; restoreState reads conv_id and server_mode back from
	 * such an object.
	 */
	public RfcDriverState getRfcDriverState()
	{
		return new CpicDriverState(this);
	}

	/**
	 * Copies conv_id and server_mode from the saved state and resets the other flags to a fresh,
	 * idle conversation. all_received is set to true so that a later rflush has nothing to drain.
	 * Any state object of another class is rejected with IllegalArgumentException.
	 */
	public void restoreState(RfcDriverState driverState) 
	{
		try
		{
			CpicDriverState cpicDriverState = (CpicDriverState)driverState;
			System.arraycopy(cpicDriverState.conv_id, 0, this.conv_id, 0, 8);
			server_mode = cpicDriverState.server_mode;
		    cm_retcode = 0;
		    cm_data_received = 0;
		    cm_status_received = 0;
		    tOfLastIO = 0L;		    
		    all_received = true;
		    broken = false;
		    deallocated = false;
		    accepted = false;
		}
		catch (ClassCastException cce)
		{
			throw new IllegalArgumentException("A CpicDriver can only be restored with a CpicDriverState, not with a " + driverState.getClass().getName());
		}
	}

	public static native String getTraceFileName();
	
	private static synchronized native int INIT();

	/**
	 * A non-zero native code is traced with the native error text and returned; a missing native
	 * entry point gives Integer.MIN_VALUE.
	 */
	public static int setCpicConnectTimeout(int timeout) {
		try
		{
			int cpicRc = nativeSAP_CMCONNECTTIMEOUT(timeout);
			if ( cpicRc != 0)
			{
				Trc.criticalTrace("JNI call SAP_CMCONNECTTIMEOUT returns " + cpicRc + " with message: " + SAP_CMPERR(), (Exception)null);			
			}
			return cpicRc;
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "SAP_CMCONNECTTIMEOUT is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeSAP_CMCONNECTTIMEOUT(int timeout);

	/**
	 * Same as the full overload with return_code 0.
	 */
	protected int SAP_CMINIT3(String sym_dest_name, String lu, String tp, String gw_host, String gw_serv,
			String prot, int cpic_trace, int snc_mode, int snc_qop, String snc_myname, String snc_partnername,
			String snc_lib) {
		return SAP_CMINIT3(sym_dest_name, lu, tp, gw_host, gw_serv, prot, cpic_trace, snc_mode, snc_qop, snc_myname,
				snc_partnername, snc_lib, 0);
	}

	protected int SAP_CMINIT3(String sym_dest_name, String lu, String tp,
			String gw_host, String gw_serv, String prot, int cpic_trace, int snc_mode, int snc_qop, String snc_myname, String snc_partnername, String snc_lib, int return_code) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMINIT3", act_cntl.hrfc, conv_id);
			Trc.ab_rfctrc(new StringBuilder(256).append("\tsym_dest_name: ").append(sym_dest_name)
					.append(JCoRuntime.CRLF).append("\tlu: ").append(lu).append(JCoRuntime.CRLF)
					.append("\ttp: ").append(tp).append(JCoRuntime.CRLF)
					.append("\tgw_host: ").append(gw_host).append(JCoRuntime.CRLF)
					.append("\tgw_serv: ").append(gw_serv).append(JCoRuntime.CRLF)
					.append("\tprot: ").append(prot).append(JCoRuntime.CRLF)
					.append("\tsnc_mode: ").append(snc_mode).append(JCoRuntime.CRLF)
					.append("\tsnc_qop: ").append(snc_qop).append(JCoRuntime.CRLF)
					.append("\tsnc_myname: ").append(snc_myname).append(JCoRuntime.CRLF)
					.append("\tsnc_partnername: ").append(snc_partnername).append(JCoRuntime.CRLF)
					.append("\tsnc_lib: ").append(snc_lib).append(JCoRuntime.CRLF)
					.toString());
		}

		// destination name is truncated to at most 127 characters
		if ( sym_dest_name != null && sym_dest_name.length() > 127 )
			sym_dest_name = sym_dest_name.substring(0, 127);

		// The parameters go to the native call after tracing and truncation; its return code is
		// passed back unchanged.
		int rc = nativeSAP_CMINIT3(conv_id, sym_dest_name, lu, tp, gw_host,
				gw_serv, prot, cpic_trace, snc_mode, snc_qop, snc_myname, snc_partnername, snc_lib, return_code);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMINIT3", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMINIT3(byte[] conv_id,
			String sym_dest_name, String lu, String tp, String gw_host,
			String gw_serv, String prot, int cpic_trace, int snc_mode, int snc_qop, String snc_myname, String snc_partnername, String snc_lib, int return_code);

	/**
	 * niRc receives the network-layer code, which is used only in the trace line on failure; the
	 * result is the native return code, or Integer.MIN_VALUE when the entry point is missing.
	 */
	public static int setCpicLocalAddress(String ipAddress)
	{
		try
		{
	        int[] niRc = new int[1];	        
	        int cpicRc = nativeSAP_CMSETLOCALADDR(ipAddress, niRc);
	        if ((cpicRc != 0))
	        {
				Trc.criticalTrace("JNI call SAP_CMSETLOCALADDR returns " + cpicRc + "  with NI return code " + niRc[0], (Exception)null);
	        }
	        return cpicRc;
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "SAP_CMSETLOCALADDR is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeSAP_CMSETLOCALADDR(String ip_address, int[] ni_rc);

	/**
	 * Like the other instance wrappers: trace begin, native call on conv_id, trace end with the
	 * return code, and the code returned unchanged.
	 */
	protected int CMSPLN(String lu_buf) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMSPLN", act_cntl.hrfc, conv_id);
		}
		int rc = nativeCMSPLN(conv_id, lu_buf);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMSPLN", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeCMSPLN(byte[] conv_id, String lu_buf);

	protected int CMALLC() {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMALLC", act_cntl.hrfc, conv_id);
		}
		int rc = nativeCMALLC(conv_id);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMALLC", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeCMALLC(byte[] conv_id);

	protected int CMSEND(byte[] buffer, int buffersize) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMSEND", act_cntl.hrfc, conv_id);
		}
		int rc = nativeCMSEND(conv_id, buffer, buffersize);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMSEND", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeCMSEND(byte[] conv_id, byte[] buffer,
			int buffersize);

	/**
	 * Tri-state shared by all drivers: -1 not yet tried, 1 the native keep-alive exists, 0 it was
	 * missing on the first try and is skipped from then on.
	 */
	private static int use_CMKEEPALIVE = -1;

	/**
	 * When disabled, returns 0 at once and writes no trace lines.
	 */
	protected int SAP_CMKEEPALIVE(int timeout) {
		if (use_CMKEEPALIVE == 0)
			return 0;
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMKEEPALIVE", act_cntl.hrfc, conv_id);
		}
		int rc = 0;
		if (use_CMKEEPALIVE == 1) {
			rc = nativeSAP_CMKEEPALIVE(conv_id, timeout);
		} else {
			// The first call doubles as the availability probe; its UnsatisfiedLinkError is turned
			// into rc 0 and a one-time info message.
			try {
				rc = nativeSAP_CMKEEPALIVE(conv_id, timeout);
				use_CMKEEPALIVE = 1;
			} catch (java.lang.UnsatisfiedLinkError ule) {
				use_CMKEEPALIVE = 0;
				rc = 0;
				Trc.generalInfo(null, "SAP_CMKEEPALIVE is not available in the native layer. Updating the kernel will resolve this issue.");
			}
		}
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMKEEPALIVE", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMKEEPALIVE(byte[] conv_id, int timeout);

	/**
	 * Wrapper used by coxread; cm_data receives the three values unpacked there.
	 */
	protected int cpic_coxread(int wait, byte[] cpic_buffer, int[] cm_data) {
		if (act_cntl.trace) {
			Trc
					.TCpicNativeBegin(
							"cpic_coxread",
							act_cntl.hrfc, conv_id); 
		}
		int rc = nativeCpic_coxread(conv_id, wait, cpic_buffer, cm_data);
		if (act_cntl.trace) {
			Trc
					.TCpicNativeEnd(
							"cpic_coxread",
							act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeCpic_coxread(byte[] conv_id, int wait,
			byte[] cpic_buffer, int[] cm_data);

	/**
	 * Text of the native layer's last error, read by the error formatters and the static setup
	 * helpers.
	 */
	protected static native String SAP_CMPERR();

	/**
	 * Traced with the registration handle in place of hrfc; the end line shows reg_handle[0] as it
	 * stands after the native call.
	 */
	protected int SAP_CMREGTP3(String tpname, String gwhost, String gwserv,
			int[] reg_handle, String myname, String lib, byte qop,
			boolean snc_mode_on) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMREGTP3", reg_handle[0], conv_id);
		}
		int rc = nativeSAP_CMREGTP3(tpname, gwhost, gwserv, reg_handle, myname,
				lib, qop, snc_mode_on);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMREGTP3", reg_handle[0], conv_id, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMREGTP3(String tpname, String gwhost,
			String gwserv, int[] reg_handle, String myname, String lib,
			byte qop, boolean snc_mode_on);

	protected int SAP_CMUNREGTP3(int reg_handle) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMUNREGTP3", reg_handle, conv_id);
		}
		int rc = nativeSAP_CMUNREGTP3(reg_handle);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMUNREGTP3", reg_handle, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMUNREGTP3(int reg_handle);

	/**
	 * Last result of SAP_CMLISTEN while general trace is on, shared by all threads and used only
	 * to thin out trace lines.
	 */
	private static int lastrc_CMLISTEN = 0;

	protected static int SAP_CMLISTEN(int timeout) {
		if (RfcIoOpenCntl.isGeneralTraceOn()) 
		{
			// A run of timeouts writes one begin line and no end
			// lines until some other result comes back.
			if (lastrc_CMLISTEN != CM_SAP_TIMEOUT_RETRY) {
				// avoid trace flooding				
				Trc.TCpicNativeBegin(new StringBuilder(18).append("SAP_CMLISTEN(")
						.append(timeout).append(')').toString(), 0L, null);				
			}
			int rc = nativeSAP_CMLISTEN(timeout);
			lastrc_CMLISTEN = rc;
			if (rc != CM_SAP_TIMEOUT_RETRY) {				
				Trc.TCpicNativeEnd(new StringBuilder(18).append("SAP_CMLISTEN(")
						.append(timeout).append(')').toString(), 0L, null, rc);
			}
			return rc;
		}
		// Without general trace the native call is made directly and lastrc_CMLISTEN is not
		// updated.
		return nativeSAP_CMLISTEN(timeout);
	}
	private static native int nativeSAP_CMLISTEN(int timeout);

	protected int SAP_CMLISTEN3() {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMLISTEN3", act_cntl.hrfc, conv_id);
		}
		int rc = nativeSAP_CMLISTEN3(conv_id);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMLISTEN3", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMLISTEN3(byte[] conv_id);

	/**
	 * The timeout is part of the traced call name, so each trace line shows the wait used.
	 */
	protected int SAP_CMACCPTP3(int reg_handle, int timeout) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin(new StringBuilder(19).append("SAP_CMACCPTP3(")
					.append(timeout).append(')').toString(), reg_handle, conv_id);
		}
		int rc = nativeSAP_CMACCPTP3(conv_id, reg_handle, timeout);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd(new StringBuilder(19).append("SAP_CMACCPTP3(")
					.append(timeout).append(')').toString(), reg_handle, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMACCPTP3(byte[] conv_id,
			int reg_handle, int timeout);

	/**
	 * Static, so it checks the general trace switch rather than a connection's trace flag, before
	 * and after the call.
	 */
	protected static int SAP_CMGETNEXTHDL(int[] reg_handle) 
	{
		if (RfcIoOpenCntl.isGeneralTraceOn()) 
		{
			Trc.TCpicNativeBegin("SAP_CMGETNEXTHDL", reg_handle[0], null);
		}
		int rc = nativeSAP_CMGETNEXTHDL(reg_handle);
		if (RfcIoOpenCntl.isGeneralTraceOn()) 
		{
			Trc.TCpicNativeEnd("SAP_CMGETNEXTHDL", reg_handle[0], null, rc);
		}
		return rc;
	}
	private static native int nativeSAP_CMGETNEXTHDL(int[] reg_handle);

	/**
	 * Returns the native result, or Integer.MIN_VALUE with an info message when the entry point is
	 * missing; the helpers that follow up to setDNSNegativeCacheTTL work the same way, apart from
	 * setCpicTrace and getCpicTrace.
	 */
	public static int changeCpicTraceFile(String fileName)
	{
		try
		{
			return nativeChangeCpicTraceFile(fileName);
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "ChangeCpicTraceFile is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeChangeCpicTraceFile(String file_name);


	public static int changeCpicTraceLevel(int level)
	{
		try
		{
			return nativeChangeCpicTraceLevel(level);
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "ChangeCpicTraceLevel is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeChangeCpicTraceLevel(int level);

	public static int setCpicAcceptRemoteTrace(int acceptRemoteTrace)
	{
		try
		{
			return nativeSetAcceptRemoteTrace(acceptRemoteTrace);
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "SetAcceptRemoteTrace is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeSetAcceptRemoteTrace(int accept_remote_trace);


	/**
	 * Unlike the setters around it, this has no fallback: an UnsatisfiedLinkError reaches the
	 * caller.
	 */
	public static int setCpicTrace(int level, String fileName)
	{
		return nativeSetCpicTrace(level, fileName);
	}
	private static synchronized native int nativeSetCpicTrace(int level, String file_name);


	public static int getCpicTrace()
	{
		return nativeGetCpicTrace();
	}
	private static native int nativeGetCpicTrace();


	public static int setCpicTraceFileSize(int fileSize)
	{
		try
		{
			return nativeSetCpicTraceFileSize(fileSize);
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "SetCpicTraceFileSize is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeSetCpicTraceFileSize(int file_size);


	public static int getDNSCacheTTL()
	{
		try
		{
			return nativeGetDNSCacheTTL();
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "GetDNSCacheTTL is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static native int nativeGetDNSCacheTTL();


	public static int setDNSCacheTTL(int newDNSCacheTTL)
	{
		try
		{
			return nativeSetDNSCacheTTL(newDNSCacheTTL);
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "SetDNSCacheTTL is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeSetDNSCacheTTL(int dns_cache_ttl);


	public static int getDNSNegativeCacheTTL()
	{
		try
		{
			return nativeGetDNSNegativeCacheTTL();
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "GetDNSNegativeCacheTTL is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static native int nativeGetDNSNegativeCacheTTL();


	public static int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL)
	{
		try
		{
			return nativeSetDNSNegativeCacheTTL(newDNSNegativeCacheTTL);
		}
		catch (java.lang.UnsatisfiedLinkError ule)
		{
			Trc.generalInfo(null, "SetDNSNegativeCacheTTL is not available in the native layer. Updating the kernel will resolve this issue.");
			return Integer.MIN_VALUE;
		}
	}
	private static synchronized native int nativeSetDNSNegativeCacheTTL(int dns_negative_cache_ttl);

	/**
	 * Wrapper used by rflush; rc_arr receives the same three values as cmData in coxread.
	 */
	protected int rflushCMRCV(byte[] buffer, int req_leng, int[] rc_arr) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("rflushCMRCV",
					act_cntl.hrfc, conv_id); 
		}
		int rc = nativeRflushCMRCV(conv_id, buffer, req_leng, rc_arr);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("rflushCMRCV",
					act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeRflushCMRCV(byte[] conv_id, byte[] buffer, int req_leng, int[] rc_arr);

	protected int CMDEAL() {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMDEAL", act_cntl.hrfc, conv_id);
		}
		int rc = nativeCMDEAL(conv_id);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMDEAL", act_cntl.hrfc, conv_id, rc);
		}
		return rc;
	}
	private static native int nativeCMDEAL(byte[] conv_id);
	private static native int nativeSncMode(byte[] conv_id);
	private static native String nativeSncPartnerName(byte[] conv_id);
	private static native int nativeSncPartnerAclKey(byte[] conv_id, byte[] buffer);

	/**
	 * Joins the two ints filled by the native call with a dot: 3 and 1 give "3.1".
	 */
	public static String CpicGetVersion()
	{
		int[] version = new int[2];
		nativeCpicGetVersion(version);
		return new StringBuilder(8).append(version[0]).append('.').append(version[1]).toString();
	}
	private static native int nativeCpicGetVersion(int[] version);

	public boolean isSncMode() 
	{
		if (act_cntl.trace)    
			Trc.TCpicNativeBegin("sncMode", act_cntl.hrfc, conv_id);			   
		// Only a native result of 1 counts as SNC mode; any other value gives false.
		boolean sncMode = nativeSncMode(conv_id) == 1 ? true : false;
		if (act_cntl.trace)    
			Trc.TCpicNativeEnd("sncMode", act_cntl.hrfc, conv_id, "returns sncMode=" + sncMode);
		return sncMode;
	}

	/**
	 * Reads into a 2048-byte buffer and returns a copy trimmed to the reported length, for example
	 * 40 bytes for length 40; a length of 0 or less gives null.
	 */
	public byte[] getSncPartnerAclKey() 
	{
		if (act_cntl.trace)    
			Trc.TCpicNativeBegin("sncPartnerAclKey", act_cntl.hrfc, conv_id);			   
		byte[] buffer = new byte[2048];
		int keyLength = nativeSncPartnerAclKey(conv_id, buffer);
		if (act_cntl.trace)    
			Trc.TCpicNativeEnd("sncPartnerAclKey", act_cntl.hrfc, conv_id, keyLength);
		byte[] aclKey = null;
		if ( keyLength > 0 ) 
		{
			aclKey = new byte[keyLength];
			System.arraycopy(buffer, 0, aclKey, 0, keyLength);
		}
		return aclKey;
	}

	public String getSncPartnerName() 
	{
		if (act_cntl.trace)    
			Trc.TCpicNativeBegin("sncPartnerName", act_cntl.hrfc, conv_id);			   
		String partnerName = nativeSncPartnerName(conv_id);
		if (act_cntl.trace)    
			Trc.TCpicNativeEnd("sncPartnerName", act_cntl.hrfc, conv_id, "returns " + partnerName);
		return partnerName;
	}

	/**
	 * Passes the query straight to the native layer without tracing and returns its code
	 * unchanged.
	 */
	static int SAP_CMNOREGTP(String tpname, String gwhost, String gwserv,
			int[] numberRegTPs) 
	{
		return nativeSAP_CMNOREGTP(tpname, gwhost, gwserv, numberRegTPs);
	}

	private static native int nativeSAP_CMNOREGTP(String tpname, String gwhost,
			String gwserv, int[] number_reg_tps);

	/**
	 * Returns 0 on success. CM_PROGRAM_STATE_CHECK is traced and returned rather than thrown; any
	 * other non-zero code is traced and thrown as an RfcException carrying the native error text.
	 */
	public static int setCpicMaxConv(int no_elem) throws RfcException
	{
		int cpicRc = nativeSAP_CMMAXCONV(no_elem);
		if ( cpicRc != 0)
		{
			if (cpicRc == CM_PROGRAM_STATE_CHECK)
			 { 
				Trc.criticalTrace("JNI call SAP_CMMAXCONV returns " + cpicRc + " with message: Illegal program state; no CPIC connection may be allocated when calling this function", (Exception)null);
			 }
			 else
			 {
				String message = SAP_CMPERR();
				Trc.criticalTrace("JNI call SAP_CMMAXCONV returns " + cpicRc + " with message: " + message, (Exception)null);
				throw new RfcException(1, message, 108, 0L, false, null);
			 }
		}
		return cpicRc;
	}
	private static synchronized native int nativeSAP_CMMAXCONV(int no_elem);

	/**
	 * The pong timeout of the last setupRegKeepAlive, reported when a pong is missing.
	 */
	static int currentPongTimeoutInSec;

	/**
	 * No native call sets the NI socket buffer size, so this is reported as not available.
	 */
	public static int setNIBufferSize(int bufferSize)
	{
		Trc.generalInfo(null, "Setting the NI socket buffer size is not available in the native layer.");
		return Integer.MIN_VALUE;
	}

	/**
	 * The pong timeout is stored before any native call, so it is kept even when setup fails.
	 * SAP_CMSETPING2 is tried first; if it is missing, SAP_CMSETPING is called without the reply
	 * timeout. If that one is missing too, its UnsatisfiedLinkError reaches the outer catch, which
	 * logs an info message and returns without error. A non-zero code from either call throws an
	 * RfcException with the native error text.
	 */
	public static void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms) throws RfcException
	{
		currentPongTimeoutInSec = ping_reply_timeout_in_sec;
		try
		{
			// ping_reply_timeout_in_sec is passed when the native layer offers SAP_CMSETPING2.
			int cpicRc;
			try
			{
				cpicRc = nativeSAP_CMSETPING2(pingActivate ? 1 : 0, pingReply ? 1 : 0, ping_reply_timeout_in_sec, ping_period_in_sec, ping_write_timeout_in_ms);
			}
			catch (UnsatisfiedLinkError e2)
			{
				cpicRc = nativeSAP_CMSETPING(pingActivate ? 1 : 0, pingReply ? 1 : 0, ping_period_in_sec, ping_write_timeout_in_ms);
			}
			if ( cpicRc != 0)
			{
				 String message = SAP_CMPERR();
				 Trc.criticalTrace("JNI call SAP_CMSETPING returns " + cpicRc + " with message: " + message, (Exception)null);
				 throw new RfcException(1, message, 108, 0L, false, null);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			Trc.generalInfo(null, "SAP_CMSETPING is not available in the native layer. Updating the kernel will resolve this issue.");
			return;
		}
	}
	private static synchronized native int nativeSAP_CMSETPING(int ping_activate, int ping_reply, int ping_period_in_sec, int ping_write_timeout_in_ms);
	private static synchronized native int nativeSAP_CMSETPING2(int ping_activate, int ping_reply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms);

	/**
	 * Returns the native result array: a non-null first element means the launch succeeded, and
	 * the second holds the failure text shown in the trace.
	 */
	public String[] launchSapGui(String startCommand, String sapGuiId, String systemID, int systemNr)
	{
		if (act_cntl.trace)
			Trc.ab_rfctrc(new StringBuilder(256).append("Starting SAP GUI with '").append(startCommand).append("' GUI_ID='").append(sapGuiId).append("' for ").append(systemID).append('[').append(systemNr).append(']').append(JCoRuntime.CRLF).toString());
		if (act_cntl.trace) Trc.nativeBegin("nativeLaunchSapGui");
		String[] launchResults = nativeLaunchSapGui(startCommand, sapGuiId, systemID, systemNr);
		if (act_cntl.trace) Trc.nativeEnd("nativeLaunchSapGui");
		if (act_cntl.trace) Trc.ab_rfctrc(new StringBuilder(256).append("Starting SAP GUI ").append(launchResults[0] != null ? "successfully finished" : "failed: " + launchResults[1]).append(JCoRuntime.CRLF).toString());
		return launchResults;
	}
	private static native String[] nativeLaunchSapGui(String start_command, String sap_gui_id, String system_id, int system_nr);

	/**
	 * Returns a 16-byte id filled by the native call, or null when it returns a non-zero code.
	 */
	public static byte[] createUUID()
	{
		if (RfcIoOpenCntl.isGeneralTraceOn()) Trc.nativeBegin("createUUID");
		byte[] uuID = new byte[16];
		int rc = nativeCreateUUID(uuID);
		if (RfcIoOpenCntl.isGeneralTraceOn()) Trc.nativeEnd("createUUID");
		if (RfcIoOpenCntl.isGeneralTraceOn()) Trc.ab_rfctrc(new StringBuilder(256).append("createUUID ").append(rc == 0 ? "successfully finished" : "failed with rc="+rc).append(JCoRuntime.CRLF).toString());
		if (rc != 0)
			return null;
		return uuID;
	}	
	private static native int nativeCreateUUID(byte[] uuid);
	
	/**
	 * cancel always uses the hard mode.
	 */
	public static final int SAP_CM_CANCEL_SOFT = 1;
	public static final int SAP_CM_CANCEL_HARD = 0;
	private static native int nativeSAP_CMCANCEL(byte[] conv_id, int cancel_mode);
	
	/**
	 * The message, including the stack trace where the cancel came from, is set before the native
	 * call so that it is in place whatever the outcome. Returns 3 when the native cancel fails
	 * with a code other than CM_OK or CM_DEALLOCATED_NORMAL, or when it is missing from the native
	 * layer; otherwise it records the time and returns 0.
	 */
	protected int cancel()
	{
		int rc = 0;
		setMessage("connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] closed after cancel" + JCoRuntime.CRLF + act_cntl.getCancelStackTrace());		
		
		try {
			if (act_cntl.trace)
			{
				Trc.TCpicNativeBegin("SAP_CMCANCEL", act_cntl.hrfc, conv_id);			
			}
			rc = nativeSAP_CMCANCEL(conv_id, SAP_CM_CANCEL_HARD);
			if (rc != CM_OK && rc != CM_DEALLOCATED_NORMAL)
			{
				// got an error
				// remote connection close is ok
				String message = SAP_CMPERR();
				String errorText = "Connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] is closed, but cancel was not possible. CPIC layer returns (" + rc + ") "+ message;
				setMessage(errorText);
				Trc.criticalTrace(null, errorText);
				return 3;
			}
			if (act_cntl.trace)
			{
				Trc.TCpicNativeEnd("SAP_CMCANCEL", act_cntl.hrfc, conv_id, rc);
			}
		} catch (java.lang.UnsatisfiedLinkError ule) {
			Trc.generalInfo(null, "SAP_CMCANCEL is not available in the native layer. Updating the kernel will resolve this issue.");
			if (act_cntl.trace)
			{
				Trc.TCpicNativeEnd("ERROR: SAP_CMCANCEL is not available in the native layer. Updating the kernel will resolve this issue.", act_cntl.hrfc, conv_id, rc);
			}
			setMessage("Cancel is not available in the native layer. A kernel update is required. Connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] is closed, but cancel was not possible.");
			return 3;
		}
		tOfLastIO = System.currentTimeMillis();
		return 0;
	}
}
