/*
 * Implements the client side of an RFC connection carried over WebSocket frames. open connects
 * directly or through an HTTP CONNECT proxy, using TLS when a socket factory is registered for the
 * destination, verifies the hostname, sends the HTTP upgrade request and checks the 101 reply and
 * accept key. After that, write sends masked binary frames, internalRead and readMinHeader receive
 * frames through the shared helper wsh, and pings and pongs keep the link alive. write,
 * internalRead, close, isPartnerReachable and the background PingResponder all synchronize on
 * inputStreamPingCheckMutex, so control frames do not interleave with data on the socket. clearAll
 * nulls inputStreamPingCheck, and that stops the responder.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.input.BufferAndCheckByteInputStream;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.security.verify.WSHostnameVerifier;
import com.sap.conn.rfc.driver.ws.ClientHeaderReader;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WebSocketClientDriver extends ClientSocketDriver
{

	/**
	 * Shared by all connections, both for the 16-byte handshake keys and for the frame masks.
	 */
	private static final Random random = new SecureRandom();

	private static final String HEADER_BLANK_HTTP11 = " HTTP/1.1";

	private static final char HEADER_COLON = ':';

	/**
	 * Second header byte with the mask bit set: 0x7f + 0x7f is 254, that is 0x80 | 126, which
	 * announces a 16-bit extended length. The next constant, 255, is 0x80 | 127 and announces a
	 * 64-bit length.
	 */
	private static final int PAYLOAD_LENGTH_16BIT_MASKED = 0x7f + 0x7f;
	private static final int PAYLOAD_LENGTH_64BIT_MASKED = 0x7f + 0x7f + 1;
	/**
	 * Mask bit plus the fixed ping payload length, sent as a single byte, so it is only valid
	 * while that length stays at or below 125.
	 */
	private static final int PING_DATA_LENGTH_MASKED = 0x80 | WebSocketHelper.PING_DATA.length;

	/**
	 * In milliseconds. It is used for every connection whose destination sets its ping-check
	 * interval to -1.
	 */
	private static long defaultPingCheckInterval;

	/**
	 * Takes seconds, so 60 becomes 60000 ms. getActualPingCheckInterval reads the value on each
	 * call, so running connections pick up the change.
	 */
	public static final void setDefaultPingCheckInterval(int newWsPingCheckInterval)
	{
		defaultPingCheckInterval = newWsPingCheckInterval * 1000;
	}

// Client specific
	private static final WSHostnameVerifier hnVerifier = new WSHostnameVerifier();

	private static final String HEADER_SAP_CLIENT = "sap-client: ";
	private static final String HEADER_SAP_LANGUAGE = "sap-language: ";

	/**
	 * Filled by setSSLSocketFactory and keyed by destination name. A destination with no entry
	 * gets a plain TCP socket.
	 */
	private static final Map<String, SSLSocketFactory> socketFactories = new ConcurrentHashMap<String, SSLSocketFactory>();

	/**
	 * True from sendPing until a matching pong is handled. readMinHeader passes it to the helper's
	 * ping-due and pong-timeout checks.
	 */
	private boolean pingSent;

	private final WebSocketHelper wsh;
	/**
	 * The key sent in the upgrade request. open derives currentTransformedSecWebSocketKey from it,
	 * and the server's Sec-WebSocket-Accept value must equal that derived key.
	 */
	private String currentSecWebSocketKey;
	private String currentTransformedSecWebSocketKey;

	private static ThreadGroup jcoThreadGroup;
	/**
	 * Pool with no core threads. Each task runs on a daemon thread in jcoThreadGroup; while no
	 * group has been set the field is null, and the Thread constructor then takes the creating
	 * thread's group.
	 */
	private static final ScheduledExecutorService pingResponders = Executors.newScheduledThreadPool(0, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(jcoThreadGroup, r, "JCoWSPingResponderThread");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Per-destination values in ms. A value of -1 means the global default is used, as resolved by
	 * the getActual methods.
	 */
	private long pingPeriodInMsPerDestination;
	private long pongTimeoutInMsPerDestination;
	private long pingCheckIntervalInMsPerDestination;

	/**
	 * Same object as totalLengthInputStream once createStreams has run. It is null after clearAll,
	 * which tells PingResponder to stop.
	 */
	private BufferAndCheckByteInputStream inputStreamPingCheck;

	private final Object inputStreamPingCheckMutex = new Object();

	public WebSocketClientDriver(RfcIoOpenCntl iocntl)
	{
		super(iocntl);
		this.wsh = new WebSocketHelper(this, new ClientHeaderReader(this));
		this.pingSent = false;
	}

	/**
	 * Refills wsh.currentMask in place. It is called before each outgoing frame, so every frame
	 * carries a fresh mask that maskData then applies.
	 */
	private void createNewMask() {
		random.nextBytes(this.wsh.currentMask);
	}

	/**
	 * The order matters here. The socket and connect timeout come first, the streams are created
	 * before PingResponder is scheduled, and the handshake runs under the mutex. Only after that
	 * does the default socket timeout replace the connect timeout. An RfcException from the
	 * handshake closes the driver and is rethrown as RFC_FAILURE.
	 */
	public int open(RfcOptions options) throws RfcException
	{
		// An existing UUID is kept; a new one is created only when none has been set.
		if(!act_cntl.rfc_uuid_set) {
			act_cntl.rfc_uuid = GUID.createGUID();
			act_cntl.rfc_uuid_set = true;
			if(act_cntl.trace)
				Trc.ab_rfctrc("UUID: WebSocket driver open create uuid: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
		}

		act_cntl.signon = true;

		String server_host = options.getWebSocketHost();
		int server_port = options.getWebSocketPort();

		// For example, host h1 with port 443 gives the target h1:443.
		act_cntl.target = new StringBuilder(30).append(server_host).append(':').append(server_port).toString();

		try {
			String proxyHost = options.getProxyHost();
			int proxyPort = options.getProxyPort();

			final SSLSocketFactory sf = socketFactories.get(options.getDestination());

			if(proxyHost != null && proxyPort != 0) {
				// using proxy
				clientSocket = ProxySocketUtil.createAndConnectProxySocket(proxyHost, proxyPort, options.getProxyUser(), options.getProxyPasswd(), server_host, server_port, sf);
			}
			else {
				// without proxy
				clientSocket = createAndConnectSocket(server_host, server_port, sf);
			}

			// The connect timeout, converted from seconds to ms, also bounds the handshake reads.
			// The default timeout replaces it at the end of open.
			clientSocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);

			if(!options.isTLSTrustAll()) { // hostname verification performed if not trust-all only
				// verifyHostName only checks TLS sockets; a plain socket always passes.
				if(!verifyHostName(server_host))
					throw new RfcException(RfcRc.RFC_FAILURE, "TLS failure or hostname verification failed. Please check the trace.", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
			}

			this.pingCheckIntervalInMsPerDestination = options.getPingCheckInterval();
			this.pingPeriodInMsPerDestination = options.getPingPeriod();
			this.pongTimeoutInMsPerDestination = options.getPongTimeout();

			this.createStreams();

			// The responder starts before the handshake, but its first run is one ping-check
			// interval later and waits for the lock. An interval of 0 turns it off.
			if (this.getActualPingCheckInterval() > 0)
				pingResponders.schedule(new PingResponder(), this.getActualPingCheckInterval(), TimeUnit.MILLISECONDS);
		}
		catch(IOException ioe) {
			throw new RfcException(RfcRc.RFC_FAILURE, "Opening socket to partner failed: " + ioe.getMessage(), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false, ioe);
		}

		synchronized (this.inputStreamPingCheckMutex) {
			try {
				writeUpgradeHandshake(options);
	
				// Must run after writeUpgradeHandshake, because that call creates the key being
				// transformed here.
				this.currentTransformedSecWebSocketKey = WebSocketHelper.generateSecWebSocketKey(this.currentSecWebSocketKey);
	
				readAndCheckUpgradeHandshakeFromServer();
			}
			catch(SocketTimeoutException ste)
			{
				// Only a timeout with no response bytes arrives here. readMinLength turns a
				// timeout after a partial reply into a plain IOException, which ends in the
				// generic IOException branch below.
				throw new RfcException(RfcRc.RFC_TIMEOUT,
					(new StringBuilder(180).append("Timeout occurred while establishing the connection to an ABAP system. Remote system accessed via destination ")
					.append(options.getDestination())
					.append(" did not reply within ")
					.append(RfcIoOpenCntl.getClientConnectTimeout())
					.append(" seconds.")
					).toString()
				, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
			}
			catch(RfcException re) {
				// This is the only branch that closes the connection before rethrowing.
				close();
				throw new RfcException(RfcRc.RFC_FAILURE, "RfcException on WebSocket during connect attempt", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false, re);
			}
			catch(IOException ioe) {
				throw new RfcException(RfcRc.RFC_FAILURE, "IOException on WebSocket during connect attempt", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false, ioe);
			}
			// Counts the handshake as I/O, so ping timing starts from this moment.
			this.lastIOInteractionTime = System.currentTimeMillis();
		} // isPartnerReachable()-synchronization end
		
		if(this.clientSocket != null) {
			try {
				setDefaultSOTimeout();
			}
			catch(SocketException se) {
				throw new RfcException(RfcRc.RFC_FAILURE, "SocketException on WebSocket when resetting socket timeout", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false, se);
			}
		}
		return RfcIoRc.RFCIO_O_K;
	}

	private static Socket createAndConnectSocket(String server_host, int server_port, SSLSocketFactory sf) throws IOException, SocketException {
		// With a factory the socket is a TLS socket; otherwise it is plain TCP.
		return (sf == null) ? new Socket(server_host, server_port) : sf.createSocket(server_host, server_port);
	}

	private boolean verifyHostName(String host) {
		if (this.clientSocket instanceof SSLSocket) {
			return hnVerifier.verify(host, ((SSLSocket) this.clientSocket).getSession());
		}
		return true;
	}

	void createStreams() throws IOException {
		super.createStreams();
		// Both inherited streams are wrapped. The normal one is also kept as inputStreamPingCheck
		// so that PingResponder can test it for waiting bytes.
		this.totalLengthInputStream = this.inputStreamPingCheck = new BufferAndCheckByteInputStream(this.totalLengthInputStream, 9, this.clientSocket);
		this.totalLengthCancelableInputStream = new BufferAndCheckByteInputStream(this.totalLengthCancelableInputStream, 9, this.clientSocket);
	}

	/**
	 * Builds the request line and the Host, Upgrade and Connection headers, a fresh random key,
	 * version 13, the user agent and the optional sap-client, sap-language and sap-passport lines.
	 * The helper then appends its own fields and the closing tag, and the whole request is written
	 * as UTF-8 with one flush.
	 */
	private void writeUpgradeHandshake(RfcOptions options) throws IOException {
		StringBuilder sb = new StringBuilder(400)
			.append("GET").append(' ')
			.append("/sap/bc/rfc").append(HEADER_BLANK_HTTP11).append("\r\n")
			.append("Host: ").append(options.getWebSocketHost()).append(HEADER_COLON).append(options.getWebSocketPort()).append("\r\n")
			.append("Upgrade: websocket").append("\r\n")
			.append("Connection: Upgrade").append("\r\n")
		;
		this.currentSecWebSocketKey = createNewSecWebSocketKey();
		sb.append("Sec-WebSocket-Key: ").append(this.currentSecWebSocketKey).append("\r\n");
		sb.append("Sec-WebSocket-Version: 13").append("\r\n");
		// Uses only the first three characters of the runtime version string.
		String majorVersion = JCoRuntime.getRuntimeVersion().substring(0, 3); 
		sb.append("user-agent: ").append("SAPConnector (JCo/").append(majorVersion).append(')').append("\r\n");

		if(options.getClient() != null)
			sb.append(HEADER_SAP_CLIENT).append(options.getClient()).append("\r\n");

		if(options.getLanguage() != null)
			sb.append(HEADER_SAP_LANGUAGE).append(options.getLanguage()).append("\r\n");

		if (act_cntl.th_client_id != null) {
			sb.append("sap-passport: ");
			// th_client_id is hex encoded straight onto sb. encode returns the builder, so the
			// CRLF follows the hex text.
			Codecs.Hex.encode(act_cntl.th_client_id, sb).append("\r\n");
		}

		this.wsh.addProprietaryHeaderFieldsAndFinishTag(sb);

		this.os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		this.os.flush();
	}

	private static String createNewSecWebSocketKey() {
		// 16 random bytes Base64 encode to 24 characters, the nonce form the WebSocket upgrade
		// uses.
		byte[] data = new byte[16];
		random.nextBytes(data);
		return Codecs.Base64.encode(data);
	}

	private void readAndCheckUpgradeHandshakeFromServer() throws RfcException, IOException
	{

		// The reply is read into a fixed 8192-byte buffer. The whole buffer, including unused zero
		// bytes, is decoded into s_full_data.
		byte[] data = new byte[8192];
		boolean endTagNotRead = readMinLength(data, 129); // the complete minimal HTTP upgrade response
		String s_full_data = new String(data, StandardCharsets.UTF_8);

		// Splits on CRLF or on any single line separator, giving one header line per element.
		String[] s_data = s_full_data.split("\r\n|[\n\r\u2028\u2029\u0085]");

		if (endTagNotRead) {
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: end tag not read: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
		}

		// 12 is the length of "HTTP/1.1 101", so only the status line prefix is compared. A 101
		// reply is accepted under HTTP/1.0 or 1.1.
		if (
			!this.wsh.checkHeaderFieldMatches(s_data, 12, "HTTP/1.0 101") &&
			!this.wsh.checkHeaderFieldMatches(s_data, 12, "HTTP/1.1 101")
		){
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: invalid upgrade response header or status code: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
		}
		// currentHeaderIndex points at the line the last check found. That line is nulled in the
		// array before the next check runs.
		s_data[this.wsh.currentHeaderIndex] = null;

		if (!this.wsh.checkHeaderFieldEquals(s_data, "Upgrade: websocket")) {
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain upgrade WebSocket value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
		}
		s_data[this.wsh.currentHeaderIndex] = null;

		if (!this.wsh.checkHeaderFieldEquals(s_data, "Connection: Upgrade")) {
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain connection upgrade value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
		}
		s_data[this.wsh.currentHeaderIndex] = null;

		if (!this.wsh.checkHeaderFieldMatches(s_data, 22, "Sec-WebSocket-Accept: ")) {
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain Sec-WebSocket-Accept value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
		}
		// 22 is the length of "Sec-WebSocket-Accept: ", so the rest of the line is the value.
		String receivedSecWebSocketKey = s_data[this.wsh.currentHeaderIndex].substring(22);
		if (!receivedSecWebSocketKey.equals(this.currentTransformedSecWebSocketKey)) {
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: Sec-WebSocket-Key does not match: " + this.currentSecWebSocketKey + " | " + receivedSecWebSocketKey, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
		}

	}

	/**
	 * Reads until at least minLength bytes are in and the helper finds the end tag at readOffset,
	 * or until the buffer is full. endTagNotRead is only re-evaluated once minLength is reached.
	 * If the buffer fills without an end tag, the loop stops and true is returned.
	 */
	private final boolean readMinLength(byte[] data, int minLength) throws IOException, RfcException {

		int readOffset = 0;
		int readBytes;
		boolean endTagNotRead = true;

		while ((readOffset < data.length) && ((readOffset < minLength) || ((endTagNotRead = !WebSocketHelper.isEndTag(data, readOffset)) == true))) {
			try {
				readBytes = this.inputStream.read(data, readOffset, data.length - readOffset);
				if (readBytes == -1) {
					throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: end of stream, read: " + readOffset + " bytes," + System.lineSeparator() + new String(data, 0, readOffset, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
				}
				readOffset += readBytes;
			}
			catch (SocketTimeoutException ste) {
				// A timeout after partial data becomes a plain IOException that carries the text
				// received. open therefore reports it as a failure rather than as a timeout.
				if (readOffset != 0) {
					throw new IOException("Returned server response:" + System.lineSeparator() + new String(data, 0, readOffset, StandardCharsets.UTF_8), ste);
				}
				throw ste; // no initial bytes, just time-out
			};
		}

		return endTagNotRead;
	}
	/**
	 * Nulling inputStreamPingCheck is what stops PingResponder on its next run.
	 */
	void clearAll()
	{
		super.clearAll();
		this.inputStreamPingCheck = null;
	}

	/**
	 * Can be invoked from server and client. Redefine for specific implementation in client. 
	 *
	 */
	public boolean isPartnerReachable() {
		synchronized (this.inputStreamPingCheckMutex) { // on inner buffered input stream lock
			try {
				sendPing();
				boolean pongResponse = handleServerPong(WebSocketHelper.PING_DATA);
				this.lastIOInteractionTime = System.currentTimeMillis();
				return pongResponse;
			}
			catch (IOException ioe) {
				if (Trace.isOn(1)) {
					Trace.fireTrace(1, "[JCoRFC] isPartnerReachable: Connection is corrupted", ioe);
				}
				try {
					this.clientSocket.close();
				}
				catch (IOException ioex) {
					//Noop, try best effort to close socket but do not report 
				}
				clearAll();
				return false;
			}
		}
	}

	/**
	 * Callback for a pong seen while reading. Any payload is accepted; only pingSent is reset.
	 */
	public boolean handlePong(byte[] recBuffer) {
		this.pingSent = false;
		return true;
	}

	/**
	 * Checks three things in order: opcode 0xA in the low four bits of the first byte, the low
	 * seven bits of the second byte equal to the ping length, and the payload equal to the
	 * unmasked ping data. A mismatch returns false after consuming the bytes read so far; a match
	 * clears pingSent.
	 */
	private boolean handleServerPong(byte[] pingData) throws IOException {
		int finRSVOpcode = this.totalLengthInputStream.read();
		if ((finRSVOpcode & 0xf) != 0xA) {
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoRFC] Received opcode " + (finRSVOpcode & 0xf) + " does not match while receiving pong");
			}
			return false;
		}  
		int payloadLength = this.totalLengthInputStream.read() & 0x7f;
		if (payloadLength != pingData.length) {
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoRFC] Received pong size " + payloadLength + " has to be the same as ping size " + pingData.length); 
			}
			return false;
		}
		byte[] recBuffer = this.totalLengthInputStream.read(payloadLength); // payloadLength checked to be <= 125 (7bits)
		if (!Arrays.equals(pingData, recBuffer)) {
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoRFC] Received ping data " + Arrays.toString(pingData) + " not equal to pong data " + Arrays.toString(recBuffer)); 
			}
			return false;
		}
		this.pingSent = false;
		return true;
	}

	/**
	 * Sends the payload as one final binary frame (first byte 130, which is 0x82) and masks it in
	 * place in the caller's buffer. For example, a length of 100 gives the byte 0xE4, 1000 gives
	 * 0xFE plus two length bytes, and 70000 gives 0xFF plus eight. I/O failures return
	 * RFCIO_ERROR_SYSERROR with a message rather than throwing.
	 */
	public int write(byte[] buffer, int payloadlength, boolean last)
	{
		try {
			synchronized (this.inputStreamPingCheckMutex) { // on inner buffered input stream lock
				this.os.write(130);

				if(payloadlength > 0xffff) { // needs 64-bit extended length
					this.os.write(PAYLOAD_LENGTH_64BIT_MASKED);
					this.os.write(RfcUtilities.longAsByteArray(payloadlength));
				}
				else if (payloadlength >= 0x7E) {  // 126 or more: 16-bit extended length
					this.os.write(PAYLOAD_LENGTH_16BIT_MASKED);
					this.os.write(RfcUtilities.shortAsByteArray(payloadlength));
				}
				else {
					this.os.write(0x80 | payloadlength);
				}
				createNewMask();
				this.os.write(this.wsh.currentMask);
				this.wsh.maskData(buffer, payloadlength);
				this.os.write(buffer, 0, payloadlength);
				this.os.flush();
				this.lastIOInteractionTime = System.currentTimeMillis();
			}
		}
		catch (IOException ioe) {
			setMessage("WebSocketClientDriver write failed: " + ioe);
			return RfcIoRc.RFCIO_ERROR_SYSERROR;
		}
		return RfcIoRc.RFCIO_O_K;
	}
	
	/**
	 * Returns the first two frame header bytes. With a ping period, the loop relies on the socket
	 * timeout to wake up. Each timeout first checks for cancellation, then sends a ping when one
	 * is due, and otherwise throws CanceledException once the pong limit has passed. The limit is
	 * pingInterval + pongTimeout, so a period of 30000 with a timeout of 10000 passes 40000.
	 */
	public final byte[] readMinHeader() throws IOException {
		byte[] minHeader = null;
		long pingInterval = this.getActualPingPeriod();
		long pongTimeout = this.getActualPongTimeout();
		boolean isPingPeriodOn = pingInterval > 0L;
		if (!isPingPeriodOn) {
			// Without a ping period, the cancelable stream is used instead of the manual timeout
			// loop.
			minHeader = this.totalLengthCancelableInputStream.read(2); // Maybe canceled by PingResponder after an otherwise successful PongTimeout
		}
		else {
			minHeader = new byte[2];
			final boolean isPongTimeoutOn = pongTimeout > 0L;
			int readOffset = 0;
			int bytesRead = 0;
			while (readOffset != 2) {
				try {
					bytesRead = this.totalLengthInputStream.read(minHeader, readOffset, 2 - readOffset);
				}
				catch (SocketTimeoutException ste) {
					if (this.act_cntl.RfcIsCanceled())
						throw new CanceledException();
					final long now = System.currentTimeMillis();
					if (WebSocketHelper.isPingDue(this.pingSent, this.lastIOInteractionTime, pingInterval, now)) {
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, "[JCoRFC] Sending ping on " + GUID.toString(this.act_cntl.rfc_uuid) + ". Last received on " + this.lastIOInteractionTime + ". Now is " + now);
						}
						sendPing();
					}
					else if (isPongTimeoutOn && WebSocketHelper.isPongTimeoutExpired(this.pingSent, this.lastIOInteractionTime, pingInterval + pongTimeout, now)) {
						throw new CanceledException("No pong received within " + pongTimeout + "ms");
					}
				}
				if (bytesRead == -1)
					throw new IOException("End of stream while reading WebSocket frame header");
				if (bytesRead > 0) {
					readOffset += bytesRead;
					this.lastIOInteractionTime = System.currentTimeMillis();
				}
				// Reset on every pass, so a timeout does not reuse the previous count.
				bytesRead = 0;
			}
		}
		return minHeader;
	}

	/**
	 * The helper handles ping or pong frames that arrive inside a request, and reading then
	 * continues. Each pass refreshes lastIOInteractionTime. RFCIO_NO_DATA is reported to the
	 * caller as RFCIO_ERROR_DRV.
	 */
	int internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read)
	{
    	bytes_read[0] = 0;
	    // It may happen that we have just received a ping before finishing reading the request
	    int rc;
    	synchronized (this.inputStreamPingCheckMutex) { // on inner buffered input stream lock
    		do {
    			rc = this.wsh.internalReadWS(is, buffer, bytes_read);
    			this.lastIOInteractionTime = System.currentTimeMillis(); // this is the time of the last IO interaction with foreign client/server to check ping
    		} while (rc == RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST); // repeat reading till we receive request response
    	}
        return rc == RfcIoRc.RFCIO_NO_DATA ? RfcIoRc.RFCIO_ERROR_DRV : rc; 
	}

	/**
	 * Close frame: 136 is 0x88, FIN plus close. It is followed by the mask bit with length 0 and a
	 * mask, but no payload. sentClose is set even when there is no output stream.
	 */
	public void sendClose() throws IOException
	{
		if (this.os != null) {
			this.os.write(136);
			this.os.write(128); // payload length 0
			createNewMask();
			this.os.write(this.wsh.currentMask);
			this.os.flush();
	    }
		this.wsh.sentClose = true;
	}

	/**
	 * Without a socket there is nothing to close. Otherwise the helper closes under the mutex, so
	 * it cannot run in the middle of a frame that PingResponder is reading.
	 */
	public void close()
	{
		if(this.clientSocket == null)
			return;
		synchronized (this.inputStreamPingCheckMutex) { // on inner buffered input stream lock
			this.wsh.closeWS();
		}
	}
	
	public void sendPong(byte[] recBuffer) throws IOException {
		// 138 = 0x8A is FIN plus pong. A new mask is created in currentMask, and recBuffer is
		// masked in place.
		this.os.write(138);
		this.os.write(0x80 | recBuffer.length); // mask + payload length (7bits)
		createNewMask();
		this.os.write(this.wsh.currentMask);
		this.wsh.maskData(recBuffer, recBuffer.length);
		this.os.write(recBuffer); // written, even when payload length is expected to be 0
		this.os.flush();
	}

	/**
	 * 137 is 0x89, FIN plus ping. The method sets pingSent, which isPingDue and the pong handlers
	 * read.
	 */
	private void sendPing() throws IOException {
		this.os.write(137);
		this.os.write(PING_DATA_LENGTH_MASKED);
		createNewMask();
		this.os.write(this.wsh.currentMask);
		// masked on a copy, the shared ping data is needed unmasked to check the pong
		byte[] ping_data = WebSocketHelper.PING_DATA.clone();
		this.wsh.maskData(ping_data, WebSocketHelper.PING_DATA.length);
		this.os.write(ping_data);
		this.os.flush();
		this.pingSent = true;
	}

	/**
	 * -1 selects defaultPingCheckInterval. A result of 0 makes open skip scheduling PingResponder.
	 */
	long getActualPingCheckInterval() {
		return (this.pingCheckIntervalInMsPerDestination == -1L) ? defaultPingCheckInterval : this.pingCheckIntervalInMsPerDestination;
	}

	long getActualPingPeriod() {
		// -1 selects the default from RfcWebSocketAcceptInfo; 0 switches readMinHeader to the
		// cancelable stream.
		return (this.pingPeriodInMsPerDestination == -1L) ? RfcWebSocketAcceptInfo.getDefaultPingPeriod() : this.pingPeriodInMsPerDestination;
	}

	long getActualPongTimeout() {
		// -1 selects the default from RfcWebSocketAcceptInfo; 0 turns off the pong-timeout check
		// in readMinHeader.
		return (this.pongTimeoutInMsPerDestination == -1L) ? RfcWebSocketAcceptInfo.getDefaultPongTimeout() : this.pongTimeoutInMsPerDestination;
	}

	/**
	 * Self-rescheduling task, one chain per connection. If there was I/O within the last check
	 * interval, it only waits out the remainder: with an interval of 60000 and the last I/O 45000
	 * ms ago, it reschedules in 15000 ms. Otherwise it takes the mutex and, when
	 * isTestByteOnStream reports true, reads the length byte and lets the helper handle the ping.
	 * It then reschedules a full interval, and the chain ends on a null stream or an IOException.
	 */
	private final class PingResponder implements Runnable
	{

		public void run() {
			if (WebSocketClientDriver.this.inputStreamPingCheck == null) {
				return;
			}
			long newExecutionTimeAccordingToLastIO = WebSocketClientDriver.this.lastIOInteractionTime + getActualPingCheckInterval();
			long now = System.currentTimeMillis();
			if (newExecutionTimeAccordingToLastIO > now) {
				pingResponders.schedule(this, newExecutionTimeAccordingToLastIO - now, TimeUnit.MILLISECONDS);
			}
			else {
				try {
					synchronized (WebSocketClientDriver.this.inputStreamPingCheckMutex) {
						// Checked again under the lock, because clearAll may have run in the
						// meantime.
						if (WebSocketClientDriver.this.inputStreamPingCheck != null && WebSocketClientDriver.this.inputStreamPingCheck.isTestByteOnStream()) {
							int maskAndPayloadlength = WebSocketClientDriver.this.totalLengthInputStream.read();
							boolean isMasked = WebSocketClientDriver.this.wsh.readIfMasked(WebSocketClientDriver.this.totalLengthInputStream, maskAndPayloadlength); 
							WebSocketClientDriver.this.wsh.handlePing(WebSocketClientDriver.this.totalLengthInputStream, maskAndPayloadlength & 0x7f, isMasked);
						} 
					}
					if (WebSocketClientDriver.this.inputStreamPingCheck != null) {
						WebSocketClientDriver.this.lastIOInteractionTime = System.currentTimeMillis();
						pingResponders.schedule(this, getActualPingCheckInterval(), TimeUnit.MILLISECONDS);
					}
				}
				catch (IOException ioe) {
					// Only traced; the responder is not rescheduled
					if (Trace.isOn(1)) {
						Trace.fireTrace(1, "[JCoRFC] PingResponder failed", ioe);
					}
				}
			}
		}

	}

// Proxy socket util class

	private static final class ProxySocketUtil {

		private static final String CONNECT = "CONNECT ";
		private static final String PROXY_AUTH_BASIC = "Proxy-authorization: Basic ";
		/**
		 * Ten-character prefixes, so any 2xx status line under HTTP/1.0 or 1.1 matches.
		 */
		private static final String HEADER_HTTP11_2xx = "HTTP/1.1 2";
		private static final String HEADER_HTTP10_2xx = "HTTP/1.0 2";

		private static final int MAX_PROXY_RESPONSE_SIZE = 1024;

		/**
		 * Opens a plain socket to the proxy, applies the connect timeout, sends CONNECT and checks
		 * the reply, then optionally layers TLS over the tunnel. On any failure the proxy socket
		 * is closed and the exception is rethrown unchanged.
		 */
		private static Socket createAndConnectProxySocket(String proxyHost, int proxyPort, String proxyUser, byte[] proxyPasswd, String host, int port, SSLSocketFactory sf) throws IOException, RfcException {


			Socket proxySocket = new Socket(proxyHost, proxyPort);

			try {

				proxySocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);

				ProxySocketUtil.sendCONNECTHandshake(host, port, proxyUser, proxyPasswd, new BufferedOutputStream(proxySocket.getOutputStream(), 32768));

				ProxySocketUtil.readCONNECTResponse(proxySocket.getInputStream());

				if (sf != null) {
					// true makes closing the TLS socket also close the underlying proxy socket.
					proxySocket = sf.createSocket(proxySocket, host, port, true);
				}

				return proxySocket;

			} catch (RfcException | IOException ex) {

				try {
					proxySocket.close();
				} catch (IOException ioexc) {
					// no reaction at ioexc, try best effort to close socket
				};
				throw ex; 

			}
		}

		/**
		 * Sends the request line and the Host header, plus a Basic Proxy-authorization line when
		 * both user and password are given, then the blank line. Tracing at level 8 logs the
		 * request with the credentials hidden.
		 */
		private static void sendCONNECTHandshake(String host, int port, String proxyUser, byte[] proxyPasswd, OutputStream os) throws IOException {

			// The CONNECT protocol handshake 
			StringBuilder sb = new StringBuilder(256);
			sb.append(CONNECT).append(host).append(HEADER_COLON).append(port).append(HEADER_BLANK_HTTP11).append("\r\n");
			sb.append("Host: ").append(host).append("\r\n");
			int authStart = -1;
			if (proxyUser != null && proxyPasswd != null) {
				authStart = sb.length();
				sb.append(PROXY_AUTH_BASIC);
				try {
					// Works on a clone, so the caller's array is not changed.
					proxyPasswd = proxyPasswd.clone();
					proxyPasswd[6] ^= 0xffffffff; // Unmask a little
					Codecs.Base64.encode(
						(new StringBuilder(80).append(proxyUser).append(HEADER_COLON).append(Codecs.AES.decryptAsString(proxyPasswd, GUID.getProcessID())).toString()).getBytes(StandardCharsets.UTF_8), sb
					);
					proxyPasswd = null;
				}
				catch (Throwable th) {
					// Any failure while decoding the password or encoding the header becomes an
					// RfcIoException.
					throw new RfcIoException(RfcIoRc.RFCIO_ERROR_INTERNAL, "Password decryption failed: " + th.toString()); 
				}
				sb.append("\r\n");
			}
			// Important: after CRLF there are two CRLF at the end
			sb.append("\r\n");

			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));

			os.flush();

			if (Trace.isOn(8)) {
				// credentials are not written to the trace
				if (authStart >= 0) {
					// Replaces the Base64 credentials, between the header prefix and its CRLF,
					// with ***.
					sb.replace(authStart + PROXY_AUTH_BASIC.length(), sb.indexOf("\r\n", authStart), "***");
				}
				Trace.fireTrace(8, sb.insert(0,"[JCoRFC] Sent CONNECT handshake: ").toString());
			}

		}

		/**
		 * Reads up to 1024 bytes until at least 9 are in and the end tag is found. Only the first
		 * 10 bytes are compared, ignoring case: "HTTP/1.1 200 Connection established" starts with
		 * "HTTP/1.1 2" and passes, while a 407 reply fails.
		 */
		private static void readCONNECTResponse(InputStream is) throws IOException, RfcException {


			byte[] data = new byte[MAX_PROXY_RESPONSE_SIZE];
			int readOffset = 0;
			int readBytes;
			boolean endTagNotRead = true;

			while ((readOffset < data.length) && ((readOffset < 9) || ((endTagNotRead = !WebSocketHelper.isEndTag(data, readOffset)) == true))) {
				readBytes = is.read(data, readOffset, data.length - readOffset);
				if (readBytes == -1) {
					throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Proxy handshake failed: end of stream, read: " + readOffset + " bytes, " + new String(data, 0, readOffset, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
				}
				readOffset += readBytes;
			}

	 		String sdata = new String(data, 0, 10, StandardCharsets.UTF_8);

			if (endTagNotRead) {
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Proxy handshake failed: end tag not read: " + sdata, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
			}

			if (
				!sdata.equalsIgnoreCase(HEADER_HTTP10_2xx) &&
				!sdata.equalsIgnoreCase(HEADER_HTTP11_2xx)
			) {
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Proxy handshake failed: response does not return a 2xx status code: " + new String(data, 0, readOffset, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);
			}

		}

	}

	// --------- server mode, not supported for a web socket client

	public int accept(RfcAcceptInfo acceptInfo) {
		// A client driver cannot accept connections; this always throws.
		throw new UnsupportedOperationException("accept only available for server");
	}

	public final void info(byte[] info)
	{
		/*
		 * Server stuff that's not implemented for the WebSocket driver
		 */
	}
	public TotalLengthInputStream getTotalLengthCancelableInputStream() {
		return this.totalLengthCancelableInputStream;
	}
	/**
	 * Replaces any factory already stored for the same destination. The next open for that
	 * destination uses the new one.
	 */
	public static void setSSLSocketFactory(String destination, SSLSocketFactory factory) {
		socketFactories.put(destination, factory);
	}
	public static void setThreadGroup(ThreadGroup jcoThreadGroup)
	{
		// A null group is ignored, so the previous group stays. Only threads created after this
		// call use the new group.
		if(jcoThreadGroup != null)
		{
			WebSocketClientDriver.jcoThreadGroup = jcoThreadGroup;
		}
	}
}
