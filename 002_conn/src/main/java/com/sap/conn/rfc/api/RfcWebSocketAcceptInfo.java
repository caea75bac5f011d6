package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Accept info for a WebSocket connection. It reads the client's upgrade handshake asynchronously.
 * The outcome is then polled through isSuccessfullyReadHandshake, getOccuredException and
 * isEndTagNotRead.
 */
public final class RfcWebSocketAcceptInfo extends SocketAcceptInfo {
	
	// minimum size of handshake data to read before checking for the end tag:
	// GET /xxxxxxxxx/xxxxxxxxx/yyyyyyyyy/zzzzzzzzz HTTP/1.1
	// Host: sapxxxxxx.yyyy.yyy.yyyyy.yy.yy:50000
	// Sec-WebSocket-Version: 13<CR><LF>
	// Sec-WebSocket-Key: b<CR><LF>
	// <CR><LF>
	private static final int minUpgradeHandshakeSizeFromClient = 123;
		
	private int ping_period;             // property jco.server.ws_ping_period (stored in ms)
	private int pong_timeout;			 // property jco.server.ws_pong_timeout (stored in ms)
	private boolean waitForPong = false; // true if server waits for a pong
	
	private CompletionHandler<Integer, Integer> readMinLengthHandler; // callback for reading the minimum length handshake data
	private ByteBuffer handshakeBuffer; // buffer for handshake data from client
	private boolean endTagNotRead;		// true if end tag was not read yet
	private boolean successfullyReadHandshake;	// true after successfully read handshake
	private Throwable occuredException;			// if an exception occured during read
	
	public RfcWebSocketAcceptInfo(AsynchronousSocketChannel pClientChannel) {
		super(pClientChannel);
	}
	@Override
	public void checkParameters() throws RfcException {
		
	}

	@Override
	public int getConnectionType() {
		return 7;
	}

	public void startReadingHandshake() {
		// The buffer is allocated once. A second call is only traced and ignored.
		if (handshakeBuffer != null) {
			Trace.fireTraceCritical("[JCoRFC] Cannot read WebSocket handshake twice", true);
			return;
		}
		// Fixed 10000-byte buffer. A larger handshake is cut off, which is traced at level 2.
		handshakeBuffer = ByteBuffer.allocate(10000);
		successfullyReadHandshake = false;
		// The attachment carries the number of bytes read so far. Each further read continues at
		// the buffer position.
		this.readMinLengthHandler = new CompletionHandler<Integer,Integer>() {

			@Override
			public void completed(Integer read, Integer offset) {
				// End of stream leaves successfullyReadHandshake false and records an RFC_CLOSED
				// error with whatever text has arrived.
				if (read == -1) {
					// At this point the latest result from socketchannel.read was -1 (end of data)
					// and the connection to the client side was closed.
					occuredException = new RfcException(RfcRc.RFC_CLOSED, "Handshake failed: end of stream, read: "
							+ offset + " bytes"
							+ (offset == 0 ? "" : ("," + System.lineSeparator()) + 
									new String(handshakeBuffer.array(), 0, offset, StandardCharsets.UTF_8)),
							RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
					
					return;
				}
				
				// Reading goes on until at least 123 bytes and the end tag have arrived, or the
				// buffer is full. The end tag is checked only from 123 bytes on.
				offset += read;
				// if buffer still has remaining byte and remaining bytes is not ending tag => try again to read
				if (handshakeBuffer.hasRemaining() && (offset < minUpgradeHandshakeSizeFromClient 
						|| (endTagNotRead = !WebSocketHelper.isEndTag(handshakeBuffer.array(), offset)))) {
					// Each follow-up read gets the full read timeout again.
					getClientChannel().read(handshakeBuffer, getReadTimeout(), TimeUnit.MILLISECONDS, offset, readMinLengthHandler);
					return;
				}
				
				if (Trace.isOn(2) && !handshakeBuffer.hasRemaining()) {
					Trace.fireTrace(2,
							"[JCoRFC] WebSocket handshakeBuffer size " + handshakeBuffer.capacity() + " too small; "
									+ "received handshake data might be larger");
				}
				// Also reached when the buffer filled up, in which case the end tag may not have
				// been seen.
				successfullyReadHandshake = true;
				
			}

			@Override
			public void failed(Throwable exc, Integer attachment) {
				if (exc instanceof InterruptedByTimeoutException) {
					// With no bytes received, the original timeout is kept. Otherwise it is
					// replaced by one that carries the partial handshake text.
					if (attachment == 0) {
						occuredException = exc;
					} else {
						occuredException = new TimeoutException("Returned server response so far:" + System.lineSeparator()
								+ new String(handshakeBuffer.array(), 0, attachment, StandardCharsets.UTF_8));
					}					
				}
				else {
					occuredException = exc;
				}
			}
		};
		
		// Returns at once. The completion handler runs when data, end of stream or a timeout
		// arrives.
		getClientChannel().read(this.handshakeBuffer, getReadTimeout(), TimeUnit.MILLISECONDS,Integer.valueOf(0), this.readMinLengthHandler);
	}
	
	public Throwable getOccuredException() {
		return occuredException;
	}
	
	public boolean isSuccessfullyReadHandshake() {
		return this.successfullyReadHandshake;
	}
	
	public ByteBuffer getHandshakeBuffer() {
		return handshakeBuffer;
	}
	
	public boolean isEndTagNotRead() {
		return endTagNotRead;
	}
	
	@Override
	public void setProperties(Properties props)
	{
		super.setProperties(props);
		String value = props.getProperty("jco.server.ws_ping_period");
		if (value != null) {
			// Seconds are converted to milliseconds, e.g. 30 becomes 30000.
			ping_period = Integer.parseInt(value) * 1000;
		} else {
			ping_period = defaultPingPeriodInMs;
		}
		value = props.getProperty("jco.server.ws_pong_timeout");
		if (value != null) {
			pong_timeout = Integer.parseInt(value) * 1000;
		} else {
			pong_timeout = defaultPongTimeoutInMs;
		}		
	}
	
	@Override
	public int getReadTimeout() {
		// The ping period doubles as the read timeout, so handshake reads are bounded by it too.
		return ping_period;
	}
	
	@Override
	public int getWriteTimeout() {
		// Example: a 30000 ms ping period and a 10000 ms pong timeout give 40000 ms.
		return ping_period + pong_timeout;
	}
	
	public int getPongTimeout() {
		return pong_timeout;
	}
	
	public boolean isWaitingForPong() {
		return waitForPong;
	}
	
	public void setWaitForPong(boolean value) {
		waitForPong = value;
	}
	
	/**
	 * Both stay 0 until setDefaultWSPingPongParams is called.
	 */
	private static int defaultPingPeriodInMs;
	private static int defaultPongTimeoutInMs;
	
	// parameters in seconds, stored in milliseconds; overridden by jco.server.ws_ping_period/jco.server.ws_pong_timeout
	public static void setDefaultWSPingPongParams(int pWsPingPeriod, int pWsPongTimeout) {
		defaultPingPeriodInMs = pWsPingPeriod * 1000;
		defaultPongTimeoutInMs = pWsPongTimeout * 1000;
	}
	
	public static long getDefaultPingPeriod() {
		return defaultPingPeriodInMs;
	}
	
	public static long getDefaultPongTimeout() {
		return defaultPongTimeoutInMs;
	}

}
