package com.sap.conn.rfc.driver;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.ws.HeaderReader;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public final class WebSocketHelper {

	/*
	 * currently supported opcodes: 2 = binary frame 8 = close 9 = ping 10 =
	 * pong
	 */
	private static final int CLOSE = 8;

	/**
	 * Definition for ping command.
	 */
	static final int PING = 9;

	/**
	 * Definition for pong command.
	 */
	static final int PONG = 10;
	private static final int BINARY_FRAME = 2;

	/**
	 * The first Byte of a WebSocket protocol data frame.
	 * The 3 bits after the MSB contain the RSV, if not used, they must be 0. 
	 * The 4LSB contain the current opcode. E.g. 0x88 = 1000 1000 means
	 * the opcode is 0x8 = 1000 as supported in the constants above.
	 * The set MSB in the first byte indicates the <tt>FIN</tt> bit, 
	 * which means that this frame is final.
	 */
	static final int CLOSE_FIN = 0x88;

	/**
	 * WebSocket protocol data frame of a final ping request.
	 * @see #CLOSE_FIN
	 */
	static final int PING_FIN = 0x89;

	/**
	 * WebSocket protocol data frame of a final pong response.
	 * @see #CLOSE_FIN
	 */
	static final int PONG_FIN = 0x8a;

	/**
	 * WebSocket protocol data frame of a final binary data chunk.
	 * @see #CLOSE_FIN
	 */
	static final int BINARY_FRAME_FIN = 0x82;

	/**
	 * Blank character.
	 */
	static final char BLANK = ' ';

	/**
	 * Carriage return line feed. Two of those indicate the end of the HTTP header.
	 */
	static final String CRLF = "\r\n";

	/**
	 * HTTP get header.
	 */
	static final String HEADER_GET = "GET";

	/**
	 * HTTP 1.0 header.
	 */
	static final String HEADER_HTTP10 = "HTTP/1.0";

	/**
	 * HTTP 1.1 header.
	 */
	static final String HEADER_HTTP11 = "HTTP/1.1";

	/**
	 * HTTP 1.0 response status indicating a protocol switch.
	 */
	static final String HEADER_HTTP10_101 = "HTTP/1.0 101";

	/**
	 * HTTP 1.1 response status indicating a protocol switch.
	 */
	static final String HEADER_HTTP11_101 = "HTTP/1.1 101";

	/**
	 * HTTP Host header.
	 */
	static final String HEADER_HOST = "Host: ";

	/**
	 * HTTP upgrade header for switching to the WebSocket protocol.
	 */
	static final String HEADER_UPGRADE_WEBSOCKET = "Upgrade: websocket";

	/**
	 * HTTP connection header used to switch the protocol.
	 */
	static final String HEADER_CONNECTION_UPGRADE = "Connection: Upgrade";

	/**
	 * HTTP header for the random seed for WebSocket protocol key.
	 */
	static final String HEADER_SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key: ";

	/**
	 * Identifier for Websocket.
	 */
	private static final String WEBSOCKET_ID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/**
	 * SHA-1 hash function.
	 */
	private static final String SHA1 = "SHA1";

	/**
	 * WebSocket version.
	 */
	static final String HEADER_SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version: 13";

	/**
	 * HTTP header containing the WebSocket protocol result.
	 */
	static final String HEADER_SEC_WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept: ";

	/**
	 * HTTP field identifying the user agent.
	 */
	static final String HEADER_USER_AGENT = "user-agent: ";

	/**
	 * WebSocket option containing the protocol the client will use.
	 */
	private static final String HEADER_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol: rfc.sap.com";

	/**
	 * RFC option that enables or disables delta calls.
	 */
	private static final String HEADER_RFC_OPTIONS_DELTA_OFF = "sap-rfc-options: rfc-delta=off";

	/**
	 * RFC option that enables synchronous RFC calls.
	 */
	private static final String HEADER_SAP_RFC_SUBTYPE_SYNC = "sap-rfc-subtype: sync";

	/**
	 * RFC PRO version option header (minimal and maximal compatible version).
	 */
	private static final String HEADER_RFCPRO_SUPPVERS = new StringBuilder(24).append("sap-rfcpro-suppvers: ")
			.append(5).append('-').append(5).toString();

	/**
	 * RFC Serialization version option header (minimal and maximal compatible version).
	 */
	private static final String HEADER_RFCSER_SUPPVERS = new StringBuilder(24).append("sap-rfcser-suppvers: ")
			.append(2).append('-').append(3).toString();

	/**
	 * RFC passport.
	 */
	static final String HEADER_SAP_PASSPORT = "sap-passport: ";

	/**
	 * Indicator for the 16bit payload length in the websocket frame header.
	 */
	static final int PAYLOAD_LENGTH_16BIT = 126;

	/**
	 * Indicator for the 64bit payload length in the websocket frame header.
	 */
	static final int PAYLOAD_LENGTH_64BIT = 127;
	/**
	 * Pattern for detecting new lines.
	 */
	static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085]";

	/**
	 *  mask if data is masked in websocket layer.
	 */
	final byte[] currentMask = new byte[4];

	/**
	 *  index of current header.
	 */
	int currentHeaderIndex;

	/**
	 * WebSocket PING byte array.
	 */
	static final byte[] PING_DATA = "PING".getBytes(StandardCharsets.UTF_8);

	static final int MIN_WS_UPGRADE_RESPONSE_HEADER_SIZE = 129;
	
	static final int MAX_WS_UPGRADE_RESPONSE_HEADER_SIZE = 8 * 1024;

	private AbstractSocketDriver driver ;
	private final HeaderReader headerReader;
	boolean sentClose;
	private boolean closeSuccessful ;

	boolean initialReadRequest = false;

	WebSocketHelper (AbstractSocketDriver driver, HeaderReader headerReader) {
		this.driver = driver;
		this.headerReader = headerReader;
		this.sentClose = false;
		this.closeSuccessful  = false;
	}

	public static final class WebSocketHeader {
		public int opCode;
		public int payloadlength;
		public byte[] b_extendedPayloadLength = null;
		public boolean isMasked;
		public byte[] currentMask = new byte[4];
	}

	static boolean isPingDue(final boolean sentPing, final long lastReceivedTime, final long pingIntervalInMillis,
			final long currentTime) {
		return !sentPing && (lastReceivedTime + pingIntervalInMillis) <= currentTime;
	}

	static boolean isPongTimeoutExpired(final boolean sentPing, final long lastReceivedTime,
			final long pongTimeoutInMillis, final long currentTime) {
		return sentPing && (lastReceivedTime + pongTimeoutInMillis) <= currentTime;
	}

	/**
	 * Masks the data according to the current mask.
	 *
	 * @param buffer the buffer
	 * @param length the number of bytes to mask; the mask is applied cyclically
	 * @see #currentMask
	 */
	final void maskData(byte[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) (buffer[i] ^ currentMask[i % currentMask.length]);
		}
	}

	/**
	 * Generates the WebSocket protocol key result.
	 *
	 * @param inputKey the input key
	 * @return the WebSocket protocol key result
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	static final String generateSecWebSocketKey(String inputKey) throws IOException {
		byte[] acc = new StringBuilder(52).append(inputKey).append(WEBSOCKET_ID).toString()
                .getBytes(StandardCharsets.UTF_8);
        try {
			MessageDigest md = MessageDigest.getInstance(SHA1);
			return Codecs.Base64.encode(md.digest(acc));
		} catch (NoSuchAlgorithmException nsae) {
			throw new IOException(nsae);
		}
	}

	/**
	 * Adds the proprietary header fields and finish tag.
	 *
	 * @param builder the builder
	 */
	final void addProprietaryHeaderFieldsAndFinishTag(StringBuilder builder) {
		builder.append(HEADER_SEC_WEBSOCKET_PROTOCOL).append(CRLF);
		// delta off mode
		builder.append(HEADER_RFC_OPTIONS_DELTA_OFF).append(CRLF);
		// synchronous subtype
		builder.append(HEADER_SAP_RFC_SUBTYPE_SYNC).append(CRLF);
		// version headers
        builder.append(HEADER_RFCPRO_SUPPVERS).append(CRLF);
        builder.append(HEADER_RFCSER_SUPPVERS).append(CRLF);
        builder.append(CRLF);
       }

	/**
	 * Checks whether the beginning of one line of the data, up to the given
	 * end index, equals the header field, ignoring case. Lines shorter than
	 * the end index are skipped.
	 *
	 * @param s_data the String[] to be evaluated
	 * @param endIndex the index until which the string is compared
	 * @param headerField one of the headers defined in this class
	 * @return true, if a matching line was found; its index is stored in
	 *         currentHeaderIndex
	 */
	final boolean checkHeaderFieldMatches(String[] s_data, int endIndex, String headerField) throws RfcException {
		for (int i = 0; i < s_data.length; i++) {
			try {
				if (s_data[i] != null && s_data[i].substring(0,endIndex).equalsIgnoreCase(headerField)) {
					currentHeaderIndex = i;
					return true;
				}
			} catch (IndexOutOfBoundsException iob) {
				// line too short, not found
			}
		}
		return false;
	}

	final boolean checkHeaderFieldEquals(String[] s_data, String headerField) {
		for (int i = 0; i < s_data.length; i++) {
			if (s_data[i] != null && s_data[i].equalsIgnoreCase(headerField)) {
				currentHeaderIndex = i;
				return true;
			}
		}
		return false;
	}

	final boolean checkHeaderFieldStartsWith(String[] s_data, String headerField) {
		headerField = headerField.toLowerCase(Locale.ROOT);
		for (int i = 0; i < s_data.length; i++) {
			if (s_data[i] != null && s_data[i].toLowerCase(Locale.ROOT).startsWith(headerField)) {
				currentHeaderIndex = i;
				return true;
			}
		}
		return false;
	}


	final void closeWS() {
		try {
			driver.sendClose();
			if(driver.totalLengthInputStream!=null){
				// answer pending pings until a non-ping frame arrives
				while(true){
					int finRSVOpcode = driver.totalLengthInputStream.read();
					int maskAndPayloadlength = driver.totalLengthInputStream.read();
					if((finRSVOpcode & 0x0F ) == PING){
						boolean isMasked = readIfMasked(driver.totalLengthInputStream, maskAndPayloadlength);
						handlePing(driver.totalLengthInputStream, maskAndPayloadlength & 127, isMasked);
					}else{
						break;
					}
				}
				closeSuccessful  = true;
				closeAll();
				return;
			}
		} catch (IOException ioe) {
			if(Trace.isOn(16)){
				Trace.fireTrace(16, "[JCoRFC] closeWS returned error", ioe);
			}
			closeSuccessful  = false;
			try {
				driver.clientSocket.close();
			} catch (IOException e1) {
				// ignored
			}
		}
		driver.clearAll();
	}

	final void closeAll() throws IOException{
			driver.clientSocket.close();
			driver.clearAll();
	}

	final void handlePing(TotalLengthInputStream is, int length, boolean isMasked) throws IOException {
		byte[] recBuffer = is.read(length);
		if(isMasked){
			maskData(recBuffer, length);
		}
		driver.sendPong(recBuffer);
	}

	final boolean handlePong(TotalLengthInputStream is, int length, boolean isMasked) throws IOException {
		byte[] recBuffer = is.read(length);
		if (isMasked) {
			maskData(recBuffer, length);
		}
		return driver.handlePong(recBuffer);
	}

	final int internalReadWS(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
		try {
			WebSocketHeader header = null;
			try {
				header = headerReader.read();
				driver.lastIOInteractionTime = System.currentTimeMillis();
			} catch (IllegalArgumentException iae) {
				driver.setMessageTRC("payload length does not fit to an int value: " + iae.getMessage());
				return RfcIoRc.RFCIO_ERROR_DRV;
			}

			if (header.isMasked) {
				System.arraycopy(header.currentMask, 0, currentMask, 0, currentMask.length);
			}
			switch (header.opCode) {
			case CLOSE:
				byte[] closedReason = is.read(header.payloadlength);
				if(header.isMasked){
					maskData(closedReason, header.payloadlength);
				}
				driver.setMessageTRC("Socket has been closed: "+ new String(closedReason, StandardCharsets.UTF_8));
				return closeWithoutWaitingForResponse();
			case PING:
				handlePing(is, header.payloadlength, header.isMasked);
				return initialReadRequest?RfcIoRc.RFCIO_PING_PONG_RECEIVED:RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST;
			case PONG:
				if(handlePong(is, header.payloadlength, header.isMasked)){
					return initialReadRequest?RfcIoRc.RFCIO_PING_PONG_RECEIVED:RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST;
				} else {
					return closeWithoutWaitingForResponse();
				}
			default:
				if (header.payloadlength < 0 || header.payloadlength > buffer.length) {
					driver.setMessageTRC("payload length " + header.payloadlength
							+ " does not fit into the read buffer of size " + buffer.length);
					return RfcIoRc.RFCIO_ERROR_DRV;
				}
				is.read(buffer, 0, header.payloadlength);
				bytes_read[0] += header.payloadlength;
				if (header.isMasked) {
					maskData(buffer, header.payloadlength);
				}
			}
		} catch (CanceledException ce) {
			return cancel(ce) ?  RfcIoRc.RFCIO_ERROR_CONNECTION_CANCELLED : RfcIoRc.RFCIO_ERROR_INTERNAL;
		} catch (IOException ioe) {
			driver.setMessage("read: Reading from InputStream failed: "+ioe.getMessage());
			if(ioe.getCause() instanceof TimeoutException){
				return RfcIoRc.RFCIO_NO_DATA;
			}
			return RfcIoRc.RFCIO_ERROR_DRV;
		}

		return RfcIoRc.RFCIO_O_K;
	}


	private final int closeWithoutWaitingForResponse() throws IOException {
		if (!sentClose) {
			try {
				driver.sendClose();
			} catch (IOException ioe) {
				// the partner has closed the connection already
			}
		}
		closeAll();
		return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
	}



	final boolean readIfMasked(TotalLengthInputStream is, int maskAndPayloadlength) throws IOException {
		boolean isMasked = (maskAndPayloadlength & 128) == 128;
		// get mask for the following message from the WebSocket
		if (isMasked) {
			is.read(currentMask);
		}
		return isMasked;
	}



	private final boolean cancel(CanceledException cex) {
		driver.close();
		String cst = driver.act_cntl.getCancelStackTrace();
		String cexMsg = cex.getMessage();

		StringBuilder errMsg = null;

		if(closeSuccessful ){
			errMsg = new StringBuilder((cst == null ? 52 : 74 + cst.length()) + (cexMsg == null ? 0 : cexMsg.length()));
			errMsg.append("Connection with handle [").append(driver.act_cntl.hrfc).append("] closed after cancel");
		} else {
			errMsg =  new StringBuilder((cst == null ? 68 : 92 + cst.length()) + (cexMsg == null ? 0 : cexMsg.length()));
			errMsg.append("Connection with handle [").append(driver.act_cntl.hrfc).append("] canceled, but close operation failed");
		}

		if (cexMsg != null && cexMsg.length() > 0) {
			errMsg.append(": ").append(cexMsg);
		}

		if (cst != null) {
			errMsg.append(JCoRuntime.CRLF).append("Cancel stack trace:").append(JCoRuntime.CRLF).append(cst);
		}
		driver.setMessage(errMsg.toString());

		return closeSuccessful ;
	}

	public static final boolean isEndTag(byte[] data, int readOffset){
		byte last = data[readOffset - 1];
		if ( last > 13 ) {       //quick pre-check
			  return false;
		}
		switch (last) {
		case (byte)0x85:
			//Check for [ 0xC2 0x85 0xC2 0x85 ]
			if(data[readOffset - 2]==(byte)0xC2 && data[readOffset - 3]==(byte)0x85 && data[readOffset - 4]==(byte)0xC2){
				return true;
			}
			break;
		case (byte)0xA9:
		case (byte)0xA8:
			//Check for two consecutive [ 0xE2 0x80 0xA9 ] or [ 0xE2 0x80 0xA8 ]
			if(data[readOffset - 2]==(byte)0x80 && data[readOffset - 3]==(byte)0xE2 && 
			   (data[readOffset - 4]==(byte)0xA8 || data[readOffset - 4]==(byte)0xA9) && data[readOffset - 5]==(byte)0x80 && data[readOffset - 6]==(byte)0xE2){
				return true;
			}
			break;
		case '\n':
			//Check for [ \r \n \r \n ]
			if(data[readOffset - 2]=='\r' && data[readOffset - 3]=='\n' && data[readOffset - 4]=='\r'){
				return true;
			}
			//Check for [ \n \n ]
			if(data[readOffset - 2]=='\n'){
				return true;
			}
			break;
		case '\r':
			//Check for [ \r \r ]
			if(data[readOffset - 2]=='\r'){
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	  }

	/**
	 * Checks ping period.
	 *
	 * @param periodInSec the period in sec
	 * @throws JCoException Throws exception, if the ping period is illegal
	 */
	public static final void checkPingPeriod(int periodInSec) throws JCoException {
		if (((periodInSec < 10) && (periodInSec != 0))
		|| (periodInSec > 86400)) {
			throw new JCoException(101, " is neither 0 nor in the allowed range of [10..86400]");
		}
	}

	/**
	 * Checks pong timeout.
	 *
	 * @param timeoutInSec the timeout in sec
	 * @throws JCoException Throws exception, if the pong timeout is illegal
	 */
	public static final void checkPongTimeout(int timeoutInSec) throws JCoException {
		if( ((timeoutInSec < 10) && (timeoutInSec != 0)) ||
		    timeoutInSec > 3600 ) {
				throw new JCoException(101, " is neither 0 nor in the allowed range of [10..3600]");
		}
	}




}
