/*
 * Keeps the state of one RFC handle and moves its bytes. This covers the logon and partner
 * attributes, the negotiated formats, one packet buffer shared by reads and writes, and flags that
 * record which direction the buffer is serving. ab_rfcwrite fills the buffer and sends each full
 * packet, and the first write on a handle sends the connection identification first. ab_rfcread
 * flushes any pending output, then refills the buffer from the driver one packet at a time. The
 * public Rfc* methods validate the handle, hand container encoding and decoding to RfcPut, RfcRcv
 * and related engine classes, and turn their failures into RfcException codes.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.AbstractServerConnection;
import com.sap.conn.jco.rt.BasXMLWriter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Each handle is one instance. reset() sets the connection fields back to their initial values,
 * and restoreState rebuilds a client handle from a saved RfcClientConnectionState.
 */
public final class RfcIoOpenCntl {
	// member in common with other parts of the engine
	String name;
	int type;
	public String destination;

	RfcDriver channel;
	// cards and charsets
	private String codepage;
	private String communication_cp;
	public String charset;
	public char rfc_role; /*
						 * S - RFC Server C - RFC Client U - RFC User on server
						 * side
						 */
	public char own_type;
	public String own_rel;
	public char partner_type;
	public String partner_rel; // or kernel release
	public String kernel_rel;
	/**
	 * Holds the raw conversation id that the driver writes through updateConvID. Every place that
	 * writes this array also sets convIdAsString to null, so getCPICConversationID rebuilds its
	 * cached text.
	 */
	private byte[] conv_id = new byte[SAP_CONV_ID_LN];
	private String convIdAsString = null;

	public byte version;
	public byte intformat;
	public boolean isLittleEndian;
	byte floatformat;
	byte compression;

	public String sysid;
	String licenseNr; // License No

	int protocol; /*
				 * version 1, 2, 3, 4... with compression (RAR using OC_ZIP)
				 */

	public byte[] m_buffer;
	/**
	 * Index of the next byte to consume while reading, or of the next free slot while writing.
	 */
	public int m_buffer_ptr;
	/**
	 * A one-element array, so the driver can return the number of bytes it read through it.
	 */
	private int m_bytes_read[] = new int[1];
	/**
	 * Unread bytes left from the last driver read or listen; every flush sets this to zero.
	 */
	public int m_bytes_in_buffer;
	/**
	 * Free space left for output. It is set to zero after each read, and ab_rfcflush restores the
	 * full packet size when the direction changes.
	 */
	public int m_bytes_free;

	// server
	public String target;
	public String hostname;

	// rfc
	public String mandt;
	public String lang;
	public String userid;
	public String cuserid;
	private byte[] password;
	private String pw_charset;
	public String systnr;
	public char logon_category;
	public boolean trace;
	public boolean traceSetByPartner = false;
	public boolean signon;
	public boolean snc;
	public byte allocationType;

	boolean used; /* opencntl is used in call table */
	boolean accepted; /* RFC client has called RfcAccept() */
	boolean input; /* receive buffer read and used */
	boolean output; /* send buffer unflushed data */
	boolean closed; /* connection to SAP is closed clientside */
	public boolean close_pending; /*
								 * remote requested close but not executed yet
								 */
	public boolean identified;
	public boolean reg_exclusiv; /*
								 * register_exclusiv requested from remote
								 */
	public int unresp_call; /* in case of remote register unresponsiv calls */

	/**
	 * RfcIsValidHandle rejects a handle whose value is zero.
	 */
	public long hrfc; /* private handle for RFC handle table usage */
	public RfcIoOpenCntl htRFC; /* RFC handle table (re)linking */

	/**
	 * Incremented by each ab_rfclisten attempt and cleared when the listen returns a non-negative
	 * code, so the trace line shows how many waits came before a request.
	 */
	private int wcount; // Counter for number of tries to read request (waiting)

	// unicode
	public byte pcs;
	public byte real_pcs; // this value is not corrected if PCS is not 0
	byte ignoreConvErr;
	public byte[] unicodeHeader;

	public String mysapsso2; // password substitute
	boolean isX509CertificateLogonActive;
	private X509Certificate x509Certificate;

	public byte[] th_client_id;
	public byte[] rfc_uuid;
	public boolean rfc_uuid_set;

	// experimantal
	public boolean receivedIsSupplied = false;

	/**
	 * When false, ab_rfcid skips the RFC header, protocol and unicode header containers and sends
	 * only the caller information. restoreState clears this flag.
	 */
	private boolean send_conn_header_info;
	boolean read_conn_header_info;

	AbstractServerConnection serverConnRef; // reference to server connection

	int access_counter;
	Object access_counter_mutex;

	public String functionName;
	public String[] functionNames; // cache for dispatching libs;
	public boolean inCallback;
	public boolean usebASXML; // remote feature usebAsXML
	public int serializationFormatRead; // the serialization format used when
										// reading the data
	public int serializationFormatWrite; // the serialization format used when
											// writing data
	public int serializationFormatFix; // the serialization format used if no
										// negotiation allowed
	public int serializationFormat; // the column-based serialization format of the partner
	public boolean changeComm_cp; // the communication code page was changed by the partner
	public AbapClassException.Mode abapClassExceptionMode; // remote feature for
															// JCoAbapClassException
	public boolean useDeltaManagement = false;
	/**
	 * RfcCall sets this to true on every call, and callers read it through needsReset.
	 */
	boolean resetStillNeeded;
	boolean serverResetRequested; // container 1314 received: the partner asks to reset the server context
	public boolean sendServerResetDone; // the reply confirms the reset with container 1315
	public boolean send_logged_on_user; // the reply names the logged-on user in container 336
	boolean stateless;
	private boolean withGUI;
	boolean scrambleParameters;
	public InetAddress inetAddress;
	public boolean monitorEnabled;
	PasswordState pwdState;

	/**
	 * These two counters number the delta-management tables. getNextTableId gives out dmCounter+1,
	 * and a table's index in dmTables is its id minus dmStartCounter. Example: with start 1, three
	 * tables get ids 1, 2 and 3 at indexes 0 to 2; after the receive, the start moves to 4.
	 */
	int dmStartCounter = 1;
	int dmCounter = 0;

	// tables for delta management
	private List<IRfcTable> dmTables;

	public static final int RFC_TYPE_DIRECT_CPIC = 0;
	public static final int RFC_TYPE_EXTERNAL_R3 = 1;
	public static final int RFC_TYPE_NEO_ABAP = 2;
	public static final int RFC_TYPE_PLAYBACK = 3;
	public static final int RFC_TYPE_REGISTER_CPIC = 4;
	public static final int RFC_TYPE_RECORDER = 5;
	public static final int RFC_TYPE_WS_CLIENT = 6;
	public static final int RFC_TYPE_WS_SERVER = 7;

	private static final int PROTO_SET = 0;
	public static final int PROTO_GET = 1;
	private static final int RFCPROT_VERSION_3 = 0x0100;
	public static final int RFCPROT_SERVER_MODE = 0x0200; // Server invisible
	private static final int RFCPROT_VERSION_4 = 0x0400;
	public static final int RFCPROT_VERSION_5 = 0x0800;
	private static final int RFCPROT_SIMPLE = 0x0000; // don't compress
	static final int RFCPROT_SPACE_COMPRESSION = 0x0001; // compression by
															// spaces
	static final int RFCPROT_LZ_COMPRESSION = 0x0002; // LZ compression
	private static final int RFCPROT_DEBUGGING = 0x0008; // R/3 Server gdb
	/**
	 * Every protocol bit this side offers, 0x0800|0x0400|0x0200|0x0008|0x0002|0x0001 = 0x0E0B.
	 * ab_rfcid passes it to the driver and sends the mask the driver returns.
	 */
	private static final int RFCPROT_MAX = (RFCPROT_VERSION_5 | RFCPROT_VERSION_4 | RFCPROT_SERVER_MODE
			| RFCPROT_DEBUGGING | RFCPROT_LZ_COMPRESSION | RFCPROT_SPACE_COMPRESSION);

	private static final byte RFCHEADER_VERSION_1 = 1;
	private static final byte RFCHEADER_VERSION_3 = 3;
	static final byte RFCHEADER_VERSION_4 = 4;
	public static final byte RFCHEADER_VERSION_5 = 5; // V5: UNICODE support
	public static final byte RFCHEADER_MAXVERSION = 5;
	static final byte RFCHEADER_NOCOMPR_NOCRYPT = 1; // ASCII
	static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2 = 5; // UNICODE
	static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_4 = 6; // UNICODE

	/**
	 * Process-wide trace switch. rfcio_setopt and setAcceptInfo OR it into each handle's own trace
	 * flag, so a change only affects handles configured after it.
	 */
	private static boolean m_gRfcTrace = false;
	private static final int SAP_CONV_ID_LN = 8;

	private static final byte cp4102[] = { 0x04, 0x01, 0x00, 0x02 };
	private static final byte session[] = { 0x01 };

	/**
	 * Client connect timeout in seconds, shared by all handles through the static accessors.
	 */
	private static int m_clientConnectTimeout = 60;
	private boolean canceled = false;
	private String cancelStackTrace = null;

	long channelBytes;
	public long time_at_server;
	public long time_for_request;

	/**
	 * reset() assigns the same defaults to these fields, so a reset handle starts like a new one
	 * in these respects.
	 */
	RfcIoOpenCntl() {
		access_counter = 0;
		m_bytes_read = new int[1];
		access_counter_mutex = new Object();
		read_conn_header_info = true;
		send_conn_header_info = true;
		own_type = 'E';
		partner_type = 0;
		conv_id = new byte[SAP_CONV_ID_LN];
		inCallback = false;
		usebASXML = false;
		abapClassExceptionMode = AbapClassException.Mode.OFF;
		canceled = false;
		resetStillNeeded = true;
		withGUI = false;
		stateless = true;
		scrambleParameters = false;
		pwdState = null;
		monitorEnabled = false;
	}

	public String getCodepage() {
		return codepage;
	}

	public String getCommunicationCodepage() {
		return communication_cp;
	}

	public void setCodepage(String cp) {
		codepage = cp;
	}

	public void setCommunicationCodepage(String commCp) {
		// The flag becomes true only when a previous code page existed and differs from the new
		// one. Example: "1100" then "4102" gives true; null then "4102", or "4102" twice, gives
		// false.
		changeComm_cp = communication_cp != null && !communication_cp.equals(commCp);
		communication_cp = commCp;
	}

	public PasswordState getPasswordState() {
		return pwdState;
	}

	/**
	 * Consumes rfcleng bytes of the current container without copying them (ab_rfcread with a null
	 * target), then checks the trailing end id. An id of 0 is rejected with code 2 before anything
	 * is read.
	 */
	void skipData(int rfcid, int rfcleng) throws RfcGetException {
		if (rfcid == 0)
			throw new RfcGetException(2, "Tried to skip invalid container");
		try {
			ab_rfcread(null, rfcleng, 0);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
		readEndCheck(rfcid);
	}

	/**
	 * The container id is two bytes read as an unsigned short, so it ranges from 0 to 65535.
	 */
	public int readRFCID() throws RfcGetException {
		byte[] idBuffer = new byte[2];
		try {
			ab_rfcread(idBuffer, idBuffer.length, 0);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
		return RfcUtilities.byteArrayToUnsignedShort(idBuffer);
	}

	/**
	 * A two-byte length is used directly. The escape value 0xFFFF means the real length follows in
	 * four bytes, so a length of exactly 65535 must use the long form.
	 */
	public int readRFCLength() throws RfcGetException {
		byte[] lenBuffer = new byte[2];
		try {
			ab_rfcread(lenBuffer, lenBuffer.length, 0);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
		int rfcleng = RfcUtilities.byteArrayToUnsignedShort(lenBuffer);
		if (rfcleng == 0xFFFF) {
			lenBuffer = new byte[4];
			try {
				ab_rfcread(lenBuffer, lenBuffer.length, 0);
			} catch (RfcIoException ioEx) {
				throw new RfcGetException(ioEx);
			}
			rfcleng = RfcUtilities.byteArrayToInt(lenBuffer);
		}
		return rfcleng;
	}

	/*
	 * *************************************************************************
	 * * ab_rfcendcheck * **
	 * *************************************************************************
	 */
	public void readEndCheck(int rfcid) throws RfcGetException {
		byte[] end_buffer = new byte[2];
		int end_rfcid = 0;

		try {
			ab_rfcread(end_buffer, end_buffer.length, 0);
		} catch (RfcIoException ioEx) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("EndCheck cannot read end container for: ").append(rfcid).append(" rc: ")
					.append(ioEx.getIoRcAsString());
			throw new RfcGetException(sb.toString(), ioEx);
		}

		end_rfcid = RfcUtilities.byteArrayToUnsignedShort(end_buffer);
		if (end_rfcid != rfcid) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("EndCheck container chain broken for container expected: ").append(rfcid).append(" received: ")
					.append(end_rfcid);
			throw new RfcGetException(4, sb.toString());
		}
	}

	/**
	 * Reads the partner's four-byte protocol mask and lets the driver adjust it with PROTO_GET.
	 * The stored result decides later behaviour, such as whether raiseAbapClassException
	 * compresses its output.
	 */
	void save_protocol() throws RfcGetException {
		byte[] buffer = new byte[4];
		try {
			ab_rfcread(buffer, buffer.length, 0);
			int protocolVersionMask = RfcUtilities.byteArrayToInt(buffer);
			protocol = ab_rfcproto(PROTO_GET, protocolVersionMask);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
	}

	/**
	 * Copies length bytes into e_buffer starting at e_buffer_ptr and reads new packets whenever
	 * the buffer runs short. A null e_buffer only skips the bytes. Example: to read 10 bytes with
	 * 4 left, it copies 4, reads a packet, then copies 6 and moves m_buffer_ptr forward by 6.
	 */
	public void ab_rfcread(byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException {
		// In order to prevent reading from closed connections, the read part
		// of ab_rfcread checks the closed flag of the openCntl instance.

		if (output) {
			ab_rfcflush();
			output = false;
		}

		if (closed)
		{
			if (trace) {
				StringBuilder sb = new StringBuilder(64);
				sb.append("Error> ab_rfcread [").append(hrfc).append("] failed: connection already closed")
						.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}

			throw new RfcIoException(10, "connection already closed");
		}

		input = true;

		// A loop, because the remaining length can be larger than one packet. Each pass drains
		// what is left, then replaces the buffer contents with the next packet.
		while (length > m_bytes_in_buffer) {
			if (e_buffer != null)
				System.arraycopy(m_buffer, m_buffer_ptr, e_buffer, e_buffer_ptr, m_bytes_in_buffer);

			e_buffer_ptr += m_bytes_in_buffer;
			length -= m_bytes_in_buffer;

			int rc = channel.read(m_buffer, m_buffer.length, m_bytes_read);
			m_buffer_ptr = 0;
			m_bytes_in_buffer = m_bytes_read[0];
			m_bytes_free = 0;
			channelBytes += m_bytes_in_buffer;

			if (trace) {
				Trc.rfctrace(this, "READ", m_buffer, m_bytes_in_buffer);

				if (rc != 0 && m_bytes_in_buffer == 0) {
					String msg = channel.getMessage();

					if (msg != null) {
						byte msgBuffer[] = msg.getBytes(Utf8ByteToCharConverter.UTF_8);
						Trc.rfctrace(this, "FREE-Message", msgBuffer, msgBuffer.length);
					}
				}
			}

			// Return codes 10, 23 and 27 also tear the handle down before the throw: abort for
			// accepted handles, plain close otherwise. Other codes leave the connection open.
			if (rc != 0) {
				if (rc == 10 || rc == 23 || rc == 27) {
					if (accepted)
						ab_rfcabort2();
					else
						ab_rfcclose();
				}

				throw new RfcIoException(rc, channel.getMessage(), false);
			}

			// A successful read that returns no bytes must fail here; otherwise length would never
			// shrink and the loop would not end. The code is 5 when the driver gives a message,
			// else 8.
			if (m_bytes_in_buffer == 0) {
				String msg = channel.getMessage();

				if (msg != null) {
					if (trace) {
						StringBuilder sb = new StringBuilder(128);
						sb.append("Error> ab_rfcread [").append(hrfc).append("] channel read failed (").append(rc)
								.append(") with message: ").append(msg).append(JCoRuntime.CRLF);
						Trc.ab_rfctrc(sb.toString());
					}
					throw new RfcIoException(5, msg);
				}

				if (trace) {
					StringBuilder sb = new StringBuilder(64);
					sb.append("Error> ab_rfcread [").append(hrfc).append("] channel read failed (").append(rc)
							.append(") without receiving any data").append(JCoRuntime.CRLF);
					Trc.ab_rfctrc(sb.toString());
				}

				throw new RfcIoException(8, "no data received");
			}
		}

		// The rest fits in the current packet, so the read pointer only moves forward.
		if (length > 0) {
			if (e_buffer != null)
				System.arraycopy(m_buffer, m_buffer_ptr, e_buffer, e_buffer_ptr, length);

			m_buffer_ptr += length;
			m_bytes_in_buffer -= length;
		}
	}

	// Write Input/Output Buffer cut off
	void ab_rfcwrite(byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException {

		// Switching from reading to writing flushes the input side first; that also resets
		// m_bytes_free, which a read left at zero.
		if (input) {
			ab_rfcflush();
			input = false;
		}

		if (closed)
		{
			if (trace) {
				StringBuilder sb = new StringBuilder(64);
				sb.append("Error> ab_rfcwrite [").append(hrfc).append("] failed: connection already closed")
						.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}

			throw new RfcIoException(10, "connection already closed");
		}

		output = true;

		// identified is set before ab_rfcid runs, so any write that ab_rfcid makes on this handle
		// does not start identification again.
		if (!identified) {
			identified = true;
			ab_rfcid();
		}

		// The first full packet can combine bytes buffered by earlier calls with this call's
		// bytes, because the copy starts at m_buffer_ptr.
		while (length > m_bytes_free) {
			System.arraycopy(e_buffer, e_buffer_ptr, m_buffer, m_buffer_ptr, m_bytes_free);

			e_buffer_ptr += m_bytes_free;
			length -= m_bytes_free;

			if (trace)
				Trc.rfctrace(this, "WRITE", m_buffer, m_buffer.length);
			// channelBytes adds up traffic for the trace line that ab_rfcflush writes.
			channelBytes += m_buffer.length;
			int rc = channel.write(m_buffer, m_buffer.length, false);

			if (rc != 0) {
				String msg = channel.getMessage();

				if (trace) {
					StringBuilder sb = new StringBuilder(128);
					sb.append("Error> ab_rfcwrite [").append(hrfc).append("] channel write failed (").append(rc)
							.append(") with message: ").append(msg).append(JCoRuntime.CRLF);
					Trc.ab_rfctrc(sb.toString());
				}

				throw new RfcIoException(rc, msg);
			}

			m_buffer_ptr = 0;
			m_bytes_free = m_buffer.length;
			m_bytes_in_buffer = 0;
		}

		if (length > 0) {
			System.arraycopy(e_buffer, e_buffer_ptr, m_buffer, m_buffer_ptr, length);
			m_buffer_ptr += length;
			m_bytes_free -= length;
		}
	}

	/**
	 * Ends the current direction. Pending output is sent as the final packet, the buffer is reset
	 * to empty, and the driver's wflush or rflush runs depending on output. A failed data write
	 * keeps code 34 and turns any other code into 5. A failed driver flush also aborts or closes
	 * the handle before throwing 5. Callers clear the direction flag afterwards.
	 */
	void ab_rfcflush() throws RfcIoException {
		int rc;

		if (output && m_buffer_ptr != 0) {
			if (trace)
				Trc.rfctrace(this, "WRITE", m_buffer, m_buffer_ptr);
			channelBytes += m_buffer_ptr;

			rc = channel.write(m_buffer, m_buffer_ptr, true);

			if (rc != 0) {
				String msg = channel.getMessage();

				if (trace) {
					StringBuilder sb = new StringBuilder(128);
					sb.append("Error> ab_rfcflush [").append(hrfc).append("] channel write failed (").append(rc)
							.append(") with message: ").append(msg).append(JCoRuntime.CRLF);
					Trc.ab_rfctrc(sb.toString());
				}

				switch (rc) {
					case 34: {
						throw new RfcIoException(rc, msg);
					}
					default: {
						throw new RfcIoException(5, msg);
					}
				}
			}
		}

		m_buffer_ptr = 0;
		m_bytes_in_buffer = 0;
		// After ab_rfcclose the buffer is null, so free space falls back to the driver packet
		// size.
		m_bytes_free = m_buffer == null ? channel.getPacketSize() : m_buffer.length;

		if (output) {
			if (trace)
				Trc.rfctrace(this, "FLUSH(WRITE)", null, 0);
			rc = channel.wflush();
			// The traffic trace reports the total since the last output flush and restarts the
			// count.
			if (channelBytes > 0) {
				if (Trace.isOn(16))
					Trace.fireTrace(16, "[JCoRFC] [traffic] Sent " + channelBytes + " bytes for " + functionName);
				channelBytes = 0;
			}
		} else {
			if (trace)
				Trc.rfctrace(this, "FLUSH (READ)", null, 0);
			rc = channel.rflush();
		}

		if (rc != 0) {
			String msg = channel.getMessage();
			if (trace) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("Error> ab_rfcflush [").append(hrfc);

				if (output)
					sb.append("] channel wflush failed (");
				else
					sb.append("] channel rflush failed (");

				sb.append(rc).append(") with message: ").append(msg).append(JCoRuntime.CRLF);

				Trc.ab_rfctrc(sb.toString());
			}

			if (accepted)
				ab_rfcabort2();
			else
				ab_rfcclose();

			throw new RfcIoException(5, msg);
		}
	}

	/**
	 * The driver decides the final mask: PROTO_SET when offering our mask in ab_rfcid, PROTO_GET
	 * when storing the partner's mask in save_protocol. Without a driver it fails with code 18.
	 */
	int ab_rfcproto(int set_get_command, int protocolVersionMask) throws RfcIoException {
		if (channel != null)
			protocolVersionMask = channel.adjustProtocolVersion(set_get_command, protocolVersionMask);
		else
			throw new RfcIoException(18, "driver not initialized");
		return protocolVersionMask;
	}

	/**
	 * Sends container 1300 only when a UUID has been set. ab_rfcid calls it last.
	 */
	private void send_rfcuuid() throws RfcIoException {
		if (rfc_uuid_set) {
			if (trace) {
				Trc.ab_rfctrc(
						new StringBuilder(128).append("UUID: send_rfcuuid ").append(GUID.toString(rfc_uuid)).append(JCoRuntime.CRLF)
								.toString());
			}
			RfcPut.ab_rfcput(this, 1300, rfc_uuid, rfc_uuid.length, 0);
		}
	}

	/***************************************************************************************************************************************************
	 * Sends the connection identification: RFC header, protocol version,
	 * unicode header and the caller information
	 **************************************************************************************************************************************************/
	private void ab_rfcid() throws RfcIoException {
		byte buffer[];
		byte bufferCodepage[] = null;
		byte bufferCodepageUnicodeHeader[] = null;
		byte header[];
		int max_version = ab_rfcproto(PROTO_SET, RFCPROT_MAX);

		if (send_conn_header_info) {
			// RFC VERSION FORWARD COMPATIBILITY //
			header = new byte[8];
			// Version 0 means no version has been set. Header version 3 is chosen when the driver
			// kept the VERSION_3 bit, and 1 otherwise; any other version is sent as it is.
			switch (version) {
				case 0: {
					if ((max_version & RFCPROT_VERSION_3) != 0)
						header[0] = RFCHEADER_VERSION_3;
					else
						header[0] = RFCHEADER_VERSION_1;
					break;
				}
				default: {
					header[0] = version;
					break;
				}

			}

			// With pcs 1, the four ASCII digits of the communication code page become byte values
			// by subtracting '0'; "1100" becomes 1,1,0,0. rfcio_setopt always sets a value here.
			// Any other pcs uses the unicode compression type and the fixed cp4102 bytes.
			if (pcs == 1) {
				header[3] = RFCHEADER_NOCOMPR_NOCRYPT;
				try {
					bufferCodepage = communication_cp.getBytes("US-ASCII");
					bufferCodepage[0] -= '0';
					bufferCodepage[1] -= '0';
					bufferCodepage[2] -= '0';
					bufferCodepage[3] -= '0';
				} catch (UnsupportedEncodingException uee) {
					if (trace) {
						StringBuilder sb = new StringBuilder(90);
						sb.append("Error> ab_rfcid [").append(hrfc)
								.append("] failed to convert communication code page from binary to string")
								.append(JCoRuntime.CRLF);
						Trc.ab_rfctrc(sb.toString());
					}
					throw new RfcIoException(25,
							"failed to convert communication code page from binary to string");
				}
			} else {
				header[3] = RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2;
				bufferCodepage = cp4102;
			}

			header[4] = bufferCodepage[0];
			header[5] = bufferCodepage[1];
			header[6] = bufferCodepage[2];
			header[7] = bufferCodepage[3];
			// Bytes 1 and 2 are fixed values. The trace looks their names up in
			// AbSysInfo.intFormats and floatFormats.
			header[1] = 2;
			header[2] = 1;

			if (trace) {
				StringBuilder sb = new StringBuilder(128);

				sb.append("Send RFCHEADER [").append(hrfc).append("]: ").append(Codecs.Hex.encode(header[0]))
						.append('/').append(AbSysInfo.intFormats[header[1]]).append('/')
						.append(AbSysInfo.floatFormats[header[2]]).append('/')
						.append(AbSysInfo.compressionFormats[header[3]]).append('/').append(bufferCodepage[0])
						.append(bufferCodepage[1]).append(bufferCodepage[2]).append(bufferCodepage[3])
						.append(JCoRuntime.CRLF);

				Trc.ab_rfctrc(sb.toString());
			}

			RfcPut.ab_rfcput(this, 257, header, header.length, 0); // SEND
																	// RFCHEADER
			// V3: RFC PROTOCOL
			buffer = null;
			buffer = RfcUtilities.intAsByteArray(max_version);

			RfcPut.ab_rfcput(this, 259, buffer, buffer.length, 0);

			// Unicode header layout: bytes 0 to 3 are always cp4102, byte 4 is ignoreConvErr, and
			// byte 5 is 0x06 or 0x08 depending on Environment.inJStartup. Byte 6 is fixed at 2,
			// and bytes 7 to 10 hold the character '#' (code 35) as a four-byte int.
			byte uHeader[] = new byte[11];
			bufferCodepageUnicodeHeader = cp4102; // ALWAYS

			uHeader[6] = 2;
			uHeader[0] = bufferCodepageUnicodeHeader[0];
			uHeader[1] = bufferCodepageUnicodeHeader[1];
			uHeader[2] = bufferCodepageUnicodeHeader[2];
			uHeader[3] = bufferCodepageUnicodeHeader[3];
			uHeader[4] = ignoreConvErr;
			uHeader[5] = (byte) (Environment.inJStartup() ? 0x06 : 0x08);
			byte mySub[] = RfcUtilities.intAsByteArray('#');
			uHeader[7] = mySub[0];
			uHeader[8] = mySub[1];
			uHeader[9] = mySub[2];
			uHeader[10] = mySub[3];

			if (trace) {
				StringBuilder sb = new StringBuilder(128);

				sb.append("Send UNICODE-RFCHEADER [").append(hrfc).append("]: cp:").append(uHeader[0]).append(uHeader[1])
						.append(uHeader[2]).append(uHeader[3]).append("/ce:")
						.append(AbSysInfo.conversionErrorBehavior[ignoreConvErr]).append("/et:").append(uHeader[5])
						.append("/cs:").append(uHeader[6]).append("/rc:0x").append(Codecs.Hex.encode(uHeader[7]))
						.append(Codecs.Hex.encode(uHeader[8])).append(Codecs.Hex.encode(uHeader[9]))
						.append(Codecs.Hex.encode(uHeader[10]));

				sb.append(JCoRuntime.CRLF);

				Trc.ab_rfctrc(sb.toString());
			}

			RfcPut.ab_rfcput(this, 262, uHeader, uHeader.length, 0);
		}
		// Caller information goes out whether or not header info is sent: IPv4 and optional IPv6
		// address, own type, release "753", kernel release, caller id, program name and
		// destination, then the UUID.
		RfcPut.ab_rfcput_string(this, 7, AbSysInfo.ipAddress);
		if (AbSysInfo.ipv6Address != null) {
			RfcPut.ab_rfcput_string(this, 24, AbSysInfo.ipv6Address);
		}
		RfcPut.ab_rfcput(this, 17, new char[] { own_type }, 1, 0);
		RfcPut.ab_rfcput_string(this, 18, "753");
		RfcPut.ab_rfcput_string(this, 19, AbSysInfo.kernelRelease);
		RfcPut.ab_rfcput_string(this, 8, AbSysInfo.callerID);
		RfcPut.ab_rfcput_string(this, 304, AbSysInfo.getProgramName());
		RfcPut.ab_rfcput_string(this, 6, destination);

		send_rfcuuid();
	}

	/***************************************************************************************************************************************************
	 * Counts unresponsive rfc calls to an external program
	 **************************************************************************************************************************************************/
	public void ab_rfccount(int count) {
		switch (count) {
			case 0:
				unresp_call = 0;
				break; // Reset of counter after SendError or EPFFlush
			case 1:
				unresp_call++;
				break; // RfcCall called again
			default:
				if (unresp_call > 0)
					unresp_call--; // RfcCall received
				break;
		}
	}

	/**************************************************************************************************************************************************
	 * C R E A T E L O G O N D A T A
	 **************************************************************************************************************************************************/
	void rfcio_setopt(RfcOptions options) throws RfcInvalidConfigurationException {
		userid = options.getUser();
		mandt = options.getClient();
		lang = options.getLanguage();
		trace = options.isTrace() || m_gRfcTrace;

		mysapsso2 = options.getMysapsso2();
		pcs = (byte) options.getPcs();
		snc = options.getSncMode() > 0;
		withGUI = options.getUseSAPGui() != 0;
		stateless = !withGUI;
		serializationFormatFix = options.getSerializationFormat();
		serializationFormatWrite = serializationFormatFix;
		serializationFormatRead = serializationFormatFix;

		if (pcs == 1) {
			if (options.getCommunication_cp() != null)
				setCommunicationCodepage(options.getCommunication_cp());
			else
				setCommunicationCodepage("1100");
		} else
			setCommunicationCodepage("4102");

		RfcApi.runtime.initializeHandle(this);
	}

	/**************************************************************************************************************************************************
	 * R F C A C C E P T
	 **************************************************************************************************************************************************/
	public void setAcceptInfo(RfcAcceptInfo acceptInfo) {
		destination = acceptInfo.getDestination();
		trace = acceptInfo.isTraceOn() || m_gRfcTrace;
		allocationType = acceptInfo.getAllocationType();
		useDeltaManagement = false;
	}

	/**
	 * The driver is closed only once. closed becomes true only after channel.close returns, and
	 * the finally block ends the monitor task even if close throws. The buffer is dropped on every
	 * call, even when the handle was already closed.
	 */
	void ab_rfcclose() {
		if (!closed) {
			JCoRuntime rt = JCoRuntimeFactory.getRuntime();
			boolean isTaskMonitorOn = rt.isTaskMonitorOn();

			if (isTaskMonitorOn)
				rt.startTask(
						new StringBuilder((target != null ? target.length() : 0) + 64)
								.append("JCo closing connection to [").append(sysid == null ? "<noSID>" : sysid)
								.append('|').append(target).append("] for handle [").append(hrfc).append('/')
								.append(getCPICConversationID()).append(']').toString());

			Trc.rfctrace(this, "CLOSE", null, 0);

			try {
				channel.close();

				closed = true;
			} finally {
				if (isTaskMonitorOn)
					rt.endTask();
			}
		}

		m_buffer = null;
	}

	/**
	 * Pending output is flushed as far as possible and its failure ignored, then the driver aborts
	 * and the handle closes.
	 */
	private void ab_rfcabort2() {
		if (output) {
			try {
				ab_rfcflush();
			} catch (RfcIoException ex) {
			}
			output = false;
		}

		if (trace)
			Trc.rfctrace(this, "ABORT", null, 0);
		channel.abort();

		ab_rfcclose();
	}

	/***************************************************************************************************************************************************
	 * OPEN CHANNEL - allocate CPIC connection
	 **************************************************************************************************************************************************/
	int open_channel() {

		channel = RfcApi.runtime.createChannel(this);
		if (channel == null)
			return 1;
		m_buffer = new byte[channel.getPacketSize()];
		m_buffer_ptr = 0;
		m_bytes_read[0] = 0;
		m_bytes_in_buffer = 0;
		m_bytes_free = m_buffer.length;

		return 0;
	}

	public RfcDriver getChannel() {
		return channel;
	}
	/*****************************************************************************
	 * r c v
	 ****************************************************************************/

	/**************************************************************************************************************************************************
	 * ab_rfc_listen
	 **************************************************************************************************************************************************/
	public int ab_rfclisten(int timeout) throws RfcIoException {
		int rc = 0;

		if (output) {
			ab_rfcflush();
			output = false;
		}

		if (closed)
		{
			if (trace) {
				StringBuilder sb = new StringBuilder(64);
				sb.append("Error> ab_rfclisten [").append(hrfc).append("] failed: connection already closed")
						.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}

			return 10;
		}

		input = true;

		if (channel == null)
			throw new RfcIoException(18, "driver not initialized");

		wcount++;

		rc = channel.listen(m_buffer, m_buffer.length, m_bytes_read, timeout);

		m_buffer_ptr = 0;
		m_bytes_in_buffer = m_bytes_read[0];
		channelBytes += m_bytes_in_buffer;
		m_bytes_free = 0;

		// Non-negative codes cover both data and the handled codes; the trace shows the wait
		// count, which then restarts.
		if (rc >= 0) {
			if (trace) {

				Trc.ab_rfctrc(JCoRuntime.CRLF + ">>>> Listen/WaitForRequest" + " (counter = " + wcount + ')'
						+ JCoRuntime.CRLF);

				if (m_bytes_in_buffer > 0)
					Trc.rfctrace(this, "LISTEN", m_buffer, m_bytes_in_buffer);
			}

			wcount = 0;
		}

		if (rc > 0) {
			switch (rc) {
				case 10: {
					if (accepted)
						ab_rfcabort2();
					else
						ab_rfcclose();
					return rc;
				}

				case 17:
				case 29:
				case 36: {
					return rc;
				}
				default: {
					String msg = channel.getMessage();

					if (trace) {
						StringBuilder sb = new StringBuilder(128);
						sb.append("Error> ab_rfclisten [").append(hrfc).append("] channel listen failed (").append(rc)
								.append(") with message: ").append(msg).append(JCoRuntime.CRLF);
						Trc.ab_rfctrc(sb.toString());
					}
					throw new RfcIoException(rc, msg, accepted);
				}
			}
		} else if (rc < 0)
			return 17;

		return 0;
	}

	/**
	 * Empties the buffer for a new send and restarts delta-management numbering at start 1. The
	 * dmTables list is left as it is.
	 */
	public void ab_rfcreset_send() {
		m_buffer_ptr = 0;
		m_bytes_in_buffer = 0;
		m_bytes_read[0] = 0;
		m_bytes_free = m_buffer == null ? channel.getPacketSize() : m_buffer.length;
		dmCounter = 0;
		dmStartCounter = 1;
	}

	/*****************************************************************************
	 * c a l l
	 ****************************************************************************/

	/***************************************************************************************************************************************************
	 * Send RFCID_?_? - LOGON Information
	 **************************************************************************************************************************************************/
	public void ab_rfccon(RfcOptions options) throws RfcIoException, RfcInvalidConfigurationException {
		if (mysapsso2 != null) { // take this first before userid and passwd
			RfcPut.ab_rfcput_string(this, 1648, mysapsso2);
			mysapsso2 = null; // SSO2 ist nur einmalig
			if (userid != null)
				RfcPut.ab_rfcput_string(this, 273, userid);
		} else {
			String credential = options.getX509cert();
			if (credential != null) {
				RfcPut.ab_rfcput_string(this, 1650, credential);
				if (userid != null)
					RfcPut.ab_rfcput_string(this, 273, userid);
			} else {
				credential = options.getOIDCBearerToken();
				if (credential != null) {
					RfcPut.ab_rfcput_string(this, 20484, credential);
					if (userid != null)
						RfcPut.ab_rfcput_string(this, 273, userid);
				} else {
					if (options.getExtid_data() != null) {
						RfcPut.ab_rfcput_string(this, 1651, options.getExtid_data());
						RfcPut.ab_rfcput_string(this, 1652, options.getExtid_type());
						if (userid != null)
							RfcPut.ab_rfcput_string(this, 273, userid);
					} else {
						if (options.useTlsClientCertLogon())
							RfcPut.ab_rfcput(this, 355);
						else if (!options.usesPrincipalPropagation()) {
							if (userid != null)
								RfcPut.ab_rfcput_string(this, 273, userid);
							// The password is sent only for a sign-on with a stored value. A
							// cloned copy has its seventh byte inverted and is decrypted with the
							// process id as key argument. Any failure, including a value shorter
							// than seven bytes, becomes code 3. The clear text is sent through
							// ab_rfcscrput_string under 279.
							if (signon && options.getPassword() != null) {
								String str = null;
								try {
									byte passwd[] = options.getPassword().clone();
									passwd[6] ^= (byte) 0xffffffff;
									str = Codecs.AES.decryptAsString(passwd, GUID.getProcessID());
									passwd = null;
								} catch (Throwable th) {
									throw new RfcIoException(3,"Password decryption failed: "+th.toString());
								}

								RfcPut.ab_rfcscrput_string(this, 279, str);
								str = null;
							}
						}
					}
				}
			}
		}

		// These two flag containers are added after whichever credential was chosen.
		if (options.useSncWithoutSSO())
			RfcPut.ab_rfcput(this, 1653);

		if (options.isGetsso2())
			RfcPut.ab_rfcput(this, 1649);

		RfcPut.ab_rfcput_string(this, 276, mandt);
		String alias_user = options.getAlias();
		if (alias_user != null)
			RfcPut.ab_rfcput_string(this, 297, alias_user);
		RfcPut.ab_rfcput_string(this, 277, lang);

		RfcPut.ab_rfcput(this, 1281, session, session.length, 0);
	}

	/**
	 * Sets the connection state back to defaults. Password bytes are wiped by clearPassword and
	 * conv_id is zeroed in place. used, hrfc and allocationType keep their values, and the driver
	 * reference is dropped without closing it.
	 */
	void reset() {
		name = null;
		type = 0;
		destination = null;
		channel = null;
		codepage = null;
		communication_cp = null;
		changeComm_cp = false;
		rfc_role = 0;
		own_type = 'E';
		own_rel = null;
		partner_type = 0;
		partner_rel = null;
		kernel_rel = null;
		Arrays.fill(conv_id, (byte) 0);
		convIdAsString = null;
		version = 0;
		intformat = 0;
		isLittleEndian = false;
		floatformat = 0;
		compression = 0;
		charset = null;
		sysid = null;
		licenseNr = null;
		protocol = 0;
		m_buffer = null;
		m_buffer_ptr = 0;
		m_bytes_in_buffer = 0;
		m_bytes_free = 0;
		m_bytes_read[0] = 0;
		target = null;
		hostname = null;
		inetAddress = null;
		mandt = null;
		lang = null;
		userid = null;
		cuserid = null;
		clearPassword();
		systnr = null;
		logon_category = 0;
		trace = false;
		traceSetByPartner = false;
		signon = false;
		snc = false;
		accepted = false;
		input = false;
		output = false;
		closed = false;
		close_pending = false;
		identified = false;
		reg_exclusiv = false;
		unresp_call = 0;
		htRFC = null;
		wcount = 0;
		pcs = 0;
		real_pcs = 0;
		ignoreConvErr = 0;
		unicodeHeader = null;
		mysapsso2 = null;
		isX509CertificateLogonActive = false;
		th_client_id = null;
		rfc_uuid = null;
		rfc_uuid_set = false;
		access_counter = 0;
		send_conn_header_info = true;
		read_conn_header_info = true;
		serverConnRef = null;
		functionName = null;
		functionNames = null;
		inCallback = false;
		usebASXML = false;
		serializationFormatRead = 0;
		serializationFormatWrite = 0;
		serializationFormatFix = 0;
		serializationFormat = 0;
		abapClassExceptionMode = AbapClassException.Mode.OFF;
		dmCounter = 0;
		dmStartCounter = 1;
		useDeltaManagement = false;
		canceled = false;
		cancelStackTrace= null;
		resetStillNeeded = true;
		serverResetRequested = false;
		sendServerResetDone = false;
		send_logged_on_user = false;
		stateless = true;
		withGUI = false;
		scrambleParameters = false;
		pwdState = null;
		channelBytes = 0;
		monitorEnabled = false;
	}

	/**
	 * The driver writes the id into the existing conv_id array.
	 */
	public void updateConvID() {
		channel.info(conv_id);
		convIdAsString = null; // reset cache
	}

	/**
	 * Copies the id into the target's own array and clears the target's cached text.
	 */
	public void copyRawCPICConversationID(RfcIoOpenCntl targetHandle) {
		System.arraycopy(conv_id, 0, targetHandle.conv_id, 0, conv_id.length);
		targetHandle.convIdAsString = null; // reset cache
	}

	/**
	 * An id whose first byte is zero is shown as "<initial>", which includes an id zeroed by
	 * reset. Otherwise the eight bytes are decoded as ASCII and kept until a writer clears the
	 * cache.
	 */
	public String getCPICConversationID() {
		if (convIdAsString == null) {
			try {
				convIdAsString = conv_id[0] == 0 ? "<initial>"
						: new String(conv_id, "US-ASCII");
			} catch (UnsupportedEncodingException uee) {
				// we do not expect Exceptionhere because the charset should
				// exist
			}
		}
		return convIdAsString;
	}

	/**
	 * Returns the server connection object related to this RfcIoOpenCntl
	 * structure.
	 * 
	 * @return Server connection object reference.
	 */
	public AbstractServerConnection getServerConnectionReference() {
		return serverConnRef;
	}

	/**
	 * The connection object this handle serves, the server connection of an accepted handle.
	 */
	public Object getConnectionReference() {
		return serverConnRef;
	}

	public boolean isRegExclusive() {
		return reg_exclusiv;
	}

	public void setRegExclusive(boolean exclusive) {
		reg_exclusiv = exclusive;
	}

	/**
	 * Checks if this connection is stateful, i.e. whether the backend
	 * preserves the session setup by the client between different calls
	 * 
	 * @return 	<code>true</code> if the connection is stateful <br>
	 * 			<code>false</code> otherwise
	 */
	public boolean isStateful() {
		// Server connections decide by whether a session id exists; client handles use the
		// stateless flag. isStateless below applies the same rule inverted.
		if (serverConnRef != null)
			return serverConnRef.getSessionId() != null;
		return !stateless;
	}
	
	boolean isStateless() {
		if (serverConnRef != null)
			return serverConnRef.getSessionId() == null;
		return stateless;
	}
	
	
	/**
	 * Set this connection to stateful, i.e. the backend will preserve the session
	 * setup by the client for further different calls.
	 * 
	 * @param stateful <code>true</code> set the connection to stateful<br>
	 *          <code>false></code> set the connection to stateless
	 */
	public void setStateful(boolean stateful) {
		// Ignored for GUI connections, which rfcio_setopt made stateful.
		if (!withGUI)
			stateless = !stateful;
	}
	
	
	public void setScrambleParameters(boolean scramble) {
		scrambleParameters = scramble;
	}

	/**
	 * These three read from the driver, so channel must have been set by open_channel or
	 * restoreState.
	 */
	public boolean isSncMode() {
		return channel.isSncMode();
	}

	public byte[] getSncPartnerAclKey() {
		return channel.getSncPartnerAclKey();
	}

	public String getSncPartnerName() {
		return channel.getSncPartnerName();
	}

	static void setGeneralTrace(boolean useTrace) {
		m_gRfcTrace = useTrace;
	}

	public static boolean isGeneralTraceOn() {
		return m_gRfcTrace;
	}

	public boolean isUsed() {
		return used;
	}

	public boolean isPartnerReachable() {
		return channel.isPartnerReachable();
	}

	// Captures the state of this client connection so it can be restored later
	public RfcConnectionState getRfcConnectionState() {
		if (trace)
			Trc.rfctrace(this, "STORE", null, 0);
		return new RfcClientConnectionState(this);
	}

	/**
	 * Rebuilds a client handle from a snapshot. It copies the negotiated attributes, fixes role
	 * 'C', release "753" and code page "4102", and marks the handle used and open. It then opens a
	 * new driver, gives it the saved driver state and refreshes the conversation id. Without a
	 * driver it fails with code 3 and group 108.
	 */
	void restoreState(RfcConnectionState connectionState) throws RfcException {
		RfcClientConnectionState clientState = (RfcClientConnectionState) connectionState;

		name = "<JCo client>";
		type = clientState.type;
		destination = clientState.destination;
		codepage = "4102";
		communication_cp = clientState.communication_cp;
		rfc_role = 'C';
		own_type = 'E';
		own_rel = "753";
		partner_type = clientState.partner_type;
		partner_rel = clientState.partner_rel;
		kernel_rel = clientState.kernel_rel;
		version = clientState.version;
		intformat = clientState.intformat;
		isLittleEndian = clientState.isLittleEndian;
		floatformat = clientState.floatformat;
		compression = clientState.compression;
		charset = clientState.charset;
		sysid = clientState.sysid;
		licenseNr = clientState.licenseNr;
		protocol = clientState.protocol;
		target = clientState.target;

		try {
			inetAddress = clientState.ipAddress != null ? InetAddress.getByName(clientState.ipAddress) : null;
		} catch (UnknownHostException uhe) {
			// never expected according to life cycle
		}

		mandt = clientState.mandt;
		lang = clientState.lang;
		userid = clientState.userid;
		systnr = clientState.systnr;
		logon_category = clientState.logon_category;
		trace = clientState.trace;
		signon = true;
		snc = clientState.snc;
		allocationType = clientState.allocationType;
		used = true;
		accepted = false;
		input = clientState.input;
		output = clientState.output;
		closed = false;
		close_pending = false;
		identified = clientState.identified;
		reg_exclusiv = false;
		unresp_call = 0;
		htRFC = null;
		wcount = 0;
		pcs = clientState.pcs;
		real_pcs = clientState.real_pcs;
		ignoreConvErr = clientState.ignoreConvErr;
		unicodeHeader = null;
		mysapsso2 = null;
		isX509CertificateLogonActive = false;
		// The passport and UUID arrays are copied, so the snapshot and the handle do not share
		// arrays.
		if (clientState.th_client_id != null) {
			th_client_id = new byte[clientState.th_client_id.length];
			System.arraycopy(clientState.th_client_id, 0, th_client_id, 0, th_client_id.length);
		} else
			th_client_id = null;
		if (clientState.rfc_uuid != null) {
			rfc_uuid = new byte[clientState.rfc_uuid.length];
			System.arraycopy(clientState.rfc_uuid, 0, rfc_uuid, 0, rfc_uuid.length);
		} else
			rfc_uuid = null;
		rfc_uuid_set = clientState.rfc_uuid_set;
		receivedIsSupplied = false;
		send_conn_header_info = false; // don't resend !!!
		read_conn_header_info = false;
		serverConnRef = null;
		access_counter = clientState.access_counter;
		functionName = null;
		functionNames = null;
		inCallback = false;
		usebASXML = false; // remote feature usebAsXML
		serializationFormatRead = 0;
		serializationFormatWrite = 0;
		serializationFormatFix = 0;
		abapClassExceptionMode = AbapClassException.Mode.OFF; // remote feature
																// for
																// JCoServerFunctionHandler
		// Erzeuge neuen Treiber
		if (open_channel() > 0)
			throw new RfcException(3,
					"Failed to restore connection of type " + Trc.rfctype(type) + '(' + type + ')',
					108, hrfc, true);

		channel.restoreState(clientState.driverState);
		updateConvID();

		// Delta-management numbering continues from the snapshot values.
		dmCounter = clientState.dmCounter;
		dmStartCounter = clientState.dmStartCounter;
	}

	/**
	 * Sends the abort key and message and sets close_pending, so RfcIsValidHandle refuses later
	 * calls on this handle. The request time is added when asked for. The finally block aborts the
	 * driver even when ending the message fails. I/O errors are translated with rfcIOtoRC.
	 */
	private void rfcAbort(String message, boolean shouldSendRequestTime) throws RfcException {
		try {
			RfcPut.ab_rfcput_string(this, 1027, "RFC_EXTERNAL_ABORT");
			RfcPut.ab_rfcput_string(this, 1026, message);
			close_pending = true;

			if (shouldSendRequestTime) {
				RfcPut.put_request_time(this);
			}
			try {
				RfcPut.ab_rfcend(this);
			} finally {
				ab_rfcabort2();
			}

		} catch (RfcIoException ioEx) {
			throw new RfcException(RfcException.rfcIOtoRC(ioEx.getIoRc()), ioEx.getMessage(), ioEx.getErrorGroup(),
					hrfc, true, ioEx);
		}
	}

	// Aborts an RFC-Connection, sending the message to the partner
	public void RfcAbort(String message, boolean shouldSendRequestTime) throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcAbort");
		if (message == null)
			message = "External server aborted without message";

		RfcIsValidHandle();

		if (trace)
			Trc.TRfcAbort(hrfc, message);

		if (type == RFC_TYPE_PLAYBACK || type == RFC_TYPE_RECORDER) {
			if (trace)
				Trc.ab_rfctrc("<* RfcAbort" + JCoRuntime.CRLF + JCoRuntime.CRLF);
			return;
		}

		rfcAbort(message, shouldSendRequestTime);

		if (trace)
			Trc.ab_rfctrc("<* RfcAbort" + JCoRuntime.CRLF + JCoRuntime.CRLF);
	}

	public void RfcAbort(String message) throws RfcException {
		RfcAbort(message, false);
	}

	// Closes a RFC-Connection
	public void RfcClose() {
		if (trace)
			Trc.TRfcApiStart(this, "RfcClose");

		ab_rfcclose();

		if (trace)
			Trc.ab_rfctrc("<* RfcClose" + JCoRuntime.CRLF + JCoRuntime.CRLF);

	}

	// Canceles a running RFC-Connection
	public void RfcCancel() {
		if (trace)
			Trc.TRfcApiStart(this, "RfcCancel");
		canceled = true;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		(new Throwable()).printStackTrace(pw);
		pw.flush();
		pw.close();
		/* skip exception class line */
		cancelStackTrace = sw.getBuffer().substring( "java.lang.Throwable".length() ).toString();

		if (trace)
			Trc.ab_rfctrc("<* RfcCancel" + JCoRuntime.CRLF + JCoRuntime.CRLF);
	}

	public String getCancelStackTrace() {
		return cancelStackTrace;
	}
	
	public boolean RfcIsCanceled() {
		return canceled;
	}
	
	public void RfcCall(String function, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap,
			IRfcParameter[] changing, IRfcTable[] tables, boolean supportsASXML,
			AbapClassException.Mode classExceptionMode) throws RfcException {
		RfcCall(function, importing_abap, exporting_abap, changing, tables, supportsASXML, classExceptionMode, null);
	}

	/**
	 * Executes a RFC method synchron
	 * 
	 */
	public void
	RfcCall(
				String function,
				IRfcParameter[] importing_abap,
				IRfcParameter[] exporting_abap,
				IRfcParameter[] changing,
				IRfcTable[] tables,
				boolean supportsASXML,
				AbapClassException.Mode classExceptionMode,
				String tRFCFunction)
			throws RfcException
	{
		if (trace)
			Trc.TRfcApiStart(this, "RfcCall");

		RfcIsValidHandle();
		ab_rfccount(1); // One Waiting Backend

		if (accepted) {
			inCallback = true;
		}

		if (trace)
			Trc.TRfcCall(hrfc, function, importing_abap, changing, tables);

		resetStillNeeded = true;
		functionName = tRFCFunction == null ? function : tRFCFunction;
		
		try {
			RfcCall.ab_rfccxt2(
					this,
					function,
					importing_abap,
					exporting_abap,
					changing,
					tables,
					supportsASXML,
					classExceptionMode);
		} catch (RfcIoException ioEx) {
			if (trace)
				Trc.TRfcApiEnd("RfcCall", false);
			throw new RfcException(ioEx);
		}
		if (trace)
			Trc.TRfcApiEnd("RfcCall", true);
	}

	/**
	 * Reads the response from a synchron RFC call
	 * 
	 */
	public void
	RfcReceive(
			IRfcParameter[] exporting_abap,
			IRfcParameter[] changing,
			IRfcTable[] tables,
			RepositoryProvider repositoryProvider)
		throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcReceive");
		int rfc_rc = 0;

		try {
			RfcRcv.ab_rfcreceive(this, exporting_abap, null, changing, tables, repositoryProvider);
		} catch (RfcGetException getEx) {
			if (trace)
				Trc.TRfcApiEnd("RfcReceive", false);
			switch (getEx.getRc()) {
				case 0:
					break; // No Error extracted from the remote RFC

				case 7: {
					ab_rfcclose();
					throw new RfcException(getEx, hrfc); // Error extracted from
															// the remote RFC
				}

				case 8:
				case 22: {
					try {
						ab_rfcflush();
					} catch (RfcIoException ioEx) {
						ab_rfcclose();
						throw new RfcException(6, "Flush I/O buffer failed",
								ioEx.getErrorGroup(), hrfc, true, ioEx);
					}
					throw new RfcException(getEx, hrfc); // Error extracted from
															// the remote RFC
				}

				// The partner sent a callback request instead of the reply. Dispatch runs with
				// callback state set temporarily. A returned name means the callback was not
				// handled: the partner is aborted, then code 13 is thrown. Example message:
				// "Function module "X" not found." becomes "Function module "X" not found for
				// processing callback request."
				case 9: {
					boolean isInCallback = inCallback;
					String originalFunction = functionName;
					boolean originalUseBasXML = usebASXML;

					functionName = null;
					inCallback = true;
					usebASXML = false;

					try {
						String funcName = RfcGetName.ab_RfcDispatchLoc(this);
						if (funcName != null) {
							StringBuilder sb = new StringBuilder(100).append("Function module \"").append(funcName)
									.append("\" not found.");
							RfcAbort(sb.toString(), false);
							sb.setCharAt(sb.length() - 1, ' ');
							sb.append("for processing callback request.");

							char role = rfc_role;
							// rfc_role is set to 'S' only while the exception object is built,
							// then restored.
							rfc_role = 'S';
							RfcException ex = new RfcException(13, sb.toString(),
									104, hrfc, true);
							rfc_role = role;
							throw ex;
						}
					} finally {
						// restoring the previously valid values
						inCallback = isInCallback;
						functionName = originalFunction;
						usebASXML = originalUseBasXML;
					}

					// After the callback, the real reply is read by a nested receive. rfc_rc 4
					// stops the outer exception and the counter decrement, because the nested
					// call's finally has already decremented once.
					RfcReceive(exporting_abap, changing, tables, repositoryProvider);
					rfc_rc = 4;
					break;
				}

				case 11: {
					ab_rfcclose();
					rfc_rc = 6;
					break;
				}

				case 12: {
					rfc_rc = 11;
					break;
				}

				case 13: {
					rfc_rc = 19;
					break;
				}

				case 14: {
					rfc_rc = 21;
					break;
				}

				case 24: {
					ab_rfcclose();
					rfc_rc = 20;
					break;
				}

				default: {
					ab_rfcclose();

					rfc_rc = 3;
					break;
				}
			}

			if (rfc_rc != 4)
				throw new RfcException(rfc_rc, getEx.getMessage(), getEx.getErrorGroup(), hrfc, true, getEx);
		} finally {
			// Runs on every path. It moves the delta start past the ids already given out, empties
			// the table list and clears functionName.
			if (trace) {
				Trc.TRfcReceive(hrfc, exporting_abap, changing, tables);
			}
			inCallback = false;
			dmStartCounter = dmCounter+1; // increase start counter for next receive
			resetDmTables(); // clear table list
			functionName = null;	
			if (rfc_rc != 4)
				ab_rfccount(2); // RFC-Call received
		}

		if (trace)
			Trc.TRfcApiEnd("RfcReceive", true);
	}

	public void RfcCallReceive(String function, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap,
			IRfcParameter[] changing, IRfcTable[] tables) throws RfcException {
		RfcCallReceive(function, importing_abap, exporting_abap, changing, tables, null);
	}

	/**
	 * Calls then receives. The exception is held so the end trace is written first, and with
	 * tracing on the trace file is closed after SYSTEM_RESET_RFC_SERVER even when the call failed.
	 * functionName is set again after success because RfcReceive cleared it.
	 */
	public void RfcCallReceive(String function, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap,
			IRfcParameter[] changing, IRfcTable[] tables, String tRFCFunction) throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcCallReceive");

		RfcIsValidHandle();
		RfcException rfcExc = null;

		try {
			RfcCall(function, importing_abap, exporting_abap, changing, tables, false, AbapClassException.Mode.OFF,
					tRFCFunction);
			RfcReceive(exporting_abap, changing, tables, null);
			functionName = function;
		} catch (RfcException re) {
			rfcExc = re;
		}

		if (trace) {
			Trc.TRfcApiEnd("RfcCallReceive", rfcExc == null);

			if (function.equals("SYSTEM_RESET_RFC_SERVER"))
				Trc.closeTrace();
		}

		if (rfcExc != null) {
			throw rfcExc;
		}
	}

	/**
	 * Checks run in this order: handle value 0, then a handle that is not in use (both code 18,
	 * group 101), then closed or close pending (code 6, group 109).
	 */
	public void RfcIsValidHandle() throws RfcException {
		if (hrfc == 0)
			throw new RfcException(18, "Invalid RFC handle 0 is encountered", 101, 0, true);
		
		if (!isUsed())
			throw new RfcException(18,
					"Invalid RFC handle: handle " + hrfc + " is not referenced", 101, 0, true);

		if (closed || close_pending)
			throw new RfcException(6, "Handle close pending", 109, hrfc, true);
	}

	/**
	 * Drops the driver reference without closing or aborting it.
	 */
	public void clearRfcConnection() {
		if (trace) {
			Trc.TRfcApiStart(this, "clearRfcConnection");
			Trc.rfctrace(this, "CLEAR", null, 0);
		}

		channel = null;

		if (trace)
			Trc.ab_rfctrc("<* clearRfcConnection" + JCoRuntime.CRLF + JCoRuntime.CRLF);
	}

	// Inserts a transactional function technology function mode into a SAP
	// backend queue
	public void RfcQueueInsert(String function, IRfcParameter[] exporting, IRfcTable[] tables, String qname,
			String tid, boolean supportsASXML, AbapClassException.Mode classExceptionMode)
			throws RfcException, RfcInvalidConfigurationException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcQueueInsert");

		RfcIsValidHandle();

		try {
			TRfc.rfcQueueInsert(this, function, exporting, tables, qname, tid, supportsASXML, classExceptionMode);
		} catch (RfcException ex) {
			if (trace)
				Trc.TRfcApiEnd("RfcQueueInsert", false);
			throw ex;
		}

		if (trace)
			Trc.TRfcApiEnd("RfcQueueInsert", true);
	}

	// Confirms a transaction ID
	public void RfcConfirmTransId(String tid) throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcConfirmTransId");

		RfcIsValidHandle();
		IRfcParameter[] out = new IRfcParameter[1];
		ARFCTIDStructure out_tid = new ARFCTIDStructure(this, "TID");
		out_tid.setChars(tid);
		out[0] = out_tid;

		try {
			RfcPut.ab_rfcput(this, 1299);
		} catch (RfcIoException ioEx) {
			if (trace)
				Trc.TRfcApiEnd("RfcConfirmTransId", false);
			throw new RfcException(ioEx);
		}

		try {
			RfcCallReceive("API_CLEAR_TID", out, null, null, null, null);
		} catch (RfcException ex) {
			if (trace)
				Trc.TRfcApiEnd("RfcConfirmTransId", false);
			throw ex;
		}

		if (trace)
			Trc.TRfcApiEnd("RfcConfirmTransId", true);
	}

	// Starts a background RFC unit with the given id
	public BgRfcUnit RfcStartBgRfcUnit(byte[] unitId) {
		return BgRfcUnit.createUnit(this, unitId);
	}

	// Commit method of RfcStartBgRfcUnit
	public void RfcCommit(BgRfcUnit bgRfcUnit, RepositoryProvider repositoryProvider) throws RfcException {
		bgRfcUnit.commit(repositoryProvider);
	}

	// Receive the queued bgRFC and initialize the bgRfcUnit
	public BgRfcUnit RfcDispatchUnit(RepositoryProvider repositoryProvider) throws RfcException {
		return BgRfcUnit.dispatchUnit(this, repositoryProvider);
	}

	// Sending of ConfirmTID for the given bgRfcUnit
	public void RfcFinishDispatch(BgRfcUnit bgRfcUnit) throws RfcException {
		bgRfcUnit.finishDispatch();
	}

	// Creates a transaction ID for transactional function technology
	public String RfcCreateTransID() throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcCreateTransID");

		RfcIsValidHandle();
		IRfcParameter[] in = new IRfcParameter[1];
		ARFCTIDStructure tid = new ARFCTIDStructure(this, "TID");
		in[0] = tid;

		try {
			RfcCallReceive("API_CREATE_TID", null, in, null, null, null);
		} catch (RfcException ex) {
			if (trace)
				Trc.TRfcApiEnd("RfcCreateTransID", false);
			throw ex;
		}

		if (trace)
			Trc.TRfcApiEnd("RfcCreateTransID", true);

		return tid.toString();
	}

	/**
	 * Listens for client requests. This function works for RFC server programs and
	 * for the Java RFC runtime used as RFC client.
	 */
	public int
	RfcListen(
			int timeout
		)
		throws RfcException
	{
		int ioRc = 0;

		functionName = null;

		try {
			ioRc = ab_rfclisten(timeout);
		} catch (RfcIoException ioEx) {
			throw new RfcException(ioEx);
		}

		int rfc_rc = RfcException.rfcIOtoRC(ioRc);

		if (rfc_rc == 0) {
			String function = RfcGetName.ab_RfcDispatchLoc(this);

			if (function == null) { // System function
				if (trace)
					Trc.TRfcApiEnd("RfcListen got system function", true);

				return 7;
			} else {
				functionName = function;
				return 0;
			}
		}

		return rfc_rc;
	}

	/**
	 * Reads the function module or method name from an incoming request.
	 */
	public String RfcGetName() throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcGetName");
		String funcName = functionName != null ? functionName : RfcGetName.ab_RfcGetName(this);

		if (trace) {
			Trc.ab_rfctrc("\tGot function name: " + funcName + JCoRuntime.CRLF);
			Trc.TRfcApiEnd("RfcGetName", true);
		}

		return funcName;
	}

	/**
	 * Sends the given parameters and tables to the partner without flushing
	 * the connection.
	 */
	public void
	RfcSendData(
			IRfcParameter[] exporting,
			IRfcParameter[] changing,
			IRfcTable[] tables)
		throws RfcException
	{
		if (trace)
			Trc.TRfcApiStart(this, "RfcSendData");

		if (trace)
			Trc.TRfcSendData(hrfc, exporting, changing, tables);

		try {
			RfcCall.ab_rfcbxt_withoutFlush(this, exporting, changing, tables);
		} catch (RfcIoException ioEx) {
			if (trace)
				Trc.TRfcApiEnd("RfcSendData", false);
			throw new RfcException(ioEx);
		}

		if (trace)
			Trc.TRfcApiEnd("RfcSendData", true);
	}

	/**
	 * Completes a server reply. The reset confirmation and the logged-on user (empty when userid
	 * is null) are each sent once and their flags cleared. Then come the request time and the end
	 * marker. The finally block switches bAS-XML use and the class-exception mode off even when
	 * sending fails.
	 */
	public void flushServerConnection() throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "Flush and Listen");

		try {
			if (sendServerResetDone) {
				RfcPut.ab_rfcput(this, 1315);
				sendServerResetDone = false;
			}
			if (send_logged_on_user) {
				RfcPut.ab_rfcput_string(this, 336, userid == null ? "" : userid);
				send_logged_on_user = false;
			}
			RfcPut.put_request_time(this);
			RfcPut.ab_rfcend(this);
		} catch (RfcIoException ioEx) {
			if (trace)
				Trc.TRfcApiEnd("Flush and Listen", false);
			throw new RfcException(ioEx);
		} finally {
			usebASXML = false; // remote feature usebAsXML
			abapClassExceptionMode = AbapClassException.Mode.OFF; // remote
																	// feature
																	// for
																	// JCoServerFunctionHandler
		}

		if (trace)
			Trc.TRfcApiEnd("Flush and Listen", true);
	}

	/**
	 * Reads the parameters and tables of an incoming request.
	 */
	public void RfcGetData(IRfcParameter[] importing, IRfcParameter[] exporting, IRfcParameter[] changing,
			IRfcTable[] tables, RepositoryProvider repositoryProvider) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcGetData");
			Trc.TRfcGetData(hrfc, importing, changing, tables);
		}

		try {
			RfcRcv.ab_rfcreceive(this, importing, exporting, changing, tables, repositoryProvider);
		} catch (RfcGetException getEx) {
			if (trace)
				Trc.TRfcApiEnd("RfcGetData", false);
			switch (getEx.getRc()) {
				case 14:
					throw new RfcException(21, getEx.getMessage(), getEx.getErrorGroup(), hrfc,
							true, getEx);
				default:
					throw new RfcException(1, getEx.getMessage(), getEx.getErrorGroup(), hrfc,
							true, getEx);
			}
		}

		if (trace)
			Trc.TRfcApiEnd("RfcGetData", true);
	}

	public byte[] RfcSncPartnerAclKey() {
		if (trace)
			Trc.TRfcApiStart(this, "RfcSncPartnerAclKey");

		byte[] aclKey = getSncPartnerAclKey();

		if (trace)
			Trc.TRfcApiEnd("RfcSncPartnerAclKey", true);

		return aclKey;
	}

	/**
	 * Returns the name of the current partner.
	 */
	public String RfcSncPartnerName() {
		if (trace)
			Trc.TRfcApiStart(this, "RfcSncPartnerName");

		String partnerName = getSncPartnerName();

		if (trace)
			Trc.TRfcApiEnd("RfcSncPartnerName", true);

		return partnerName;
	}

	/**
	 * Checks whether or not a partner uses the SNC logic.
	 */
	public boolean RfcSncMode() {
		if (trace)
			Trc.TRfcApiStart(this, "RfcSncMode");

		boolean sncMode = isSncMode();

		if (trace)
			Trc.TRfcApiEnd("RfcSncMode", true);

		return sncMode;
	}

	/**
	 * May return null or an empty array; the trace only tells these cases apart.
	 */
	public byte[] RfcGetClientId() throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcGetClientId");

		RfcIsValidHandle();

		if (trace) {
			if (th_client_id != null && th_client_id.length != 0) {
				Trc.ab_rfctrc("Got passport with length " + th_client_id.length + JCoRuntime.CRLF);
				Trc.TRfcApiEnd("RfcGetClientId", true);
			} else {
				Trc.ab_rfctrc("No passport received [" + hrfc + ']' + JCoRuntime.CRLF);
				Trc.ab_rfctrc("<* RfcGetClientId [" + hrfc + "] *>" + JCoRuntime.CRLF);
			}
		}

		return th_client_id;
	}
	
	// Sets the passport of this connection; an empty passport is ignored
	public void RfcSetClientId(byte[] passport) throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcSetClientId");

		RfcIsValidHandle();

		if (passport == null)
			throw new RfcException(19, "Passport is null", 101, hrfc,
					false);

		if (passport.length > 0) {
			th_client_id = passport;

			if (trace) {
				Trc.ab_rfctrc("Set passport with length " + passport.length + JCoRuntime.CRLF);
			}
		}

		if (trace)
			Trc.TRfcApiEnd("RfcSetClientId", true);
	}

	// Sends an error message to the backend and raises the given exception there
	public void RfcRaiseErrorMessage(String exception, String errorMessage, String messageClass, char messageType,
			String messageNumber, String[] messageParameters) throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcRaiseErrorMessage");

		RfcIsValidHandle();

		if (messageClass != null && messageNumber != null) {
			if (trace)
				Trc.TRfcRaiseErrorMessage(hrfc, exception, messageClass, messageType, messageNumber, messageParameters);

			try {
				if (messageParameters == null) {
					RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber, null, null, null, null);
				} else {
					RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber, messageParameters[0],
							messageParameters[1], messageParameters[2], messageParameters[3]);
				}
			} catch (RfcIoException ioEx) {
				if (trace)
					Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
				throw new RfcException(ioEx);
			}
		} else {
			if (errorMessage != null && errorMessage.trim().length() > 0
					&& !(errorMessage.equalsIgnoreCase(exception))) {

				String[] messageParts = new String[4];
				int erLen = errorMessage.length();

				// Splits the text into four chunks of up to 50 characters. Example: 120 characters
				// give 50, 50, 20 and ""; anything after 200 characters is dropped.
				for (int i = 0; i < 4; i++) {
					if (erLen > 50) {
						messageParts[i] = errorMessage.substring(0, 50);
						errorMessage = errorMessage.substring(50);
						erLen = errorMessage.length();
					} else {
						messageParts[i] = errorMessage;
						errorMessage = "";
						erLen = 0;
					}
				}

				if (trace)
					Trc.TRfcRaiseErrorMessage(hrfc, exception, "00", 'E', "001", messageParts);

				try {
					RfcPut.ab_RfcPutSyMsg(this, "00", 'E', "001", messageParts[0], messageParts[1], messageParts[2],
							messageParts[3]);
				} catch (RfcIoException ioEx) {
					if (trace)
						Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
					throw new RfcException(ioEx);
				}
			}
		}

		try {
			RfcRaise(exception);
		} catch (RfcException ex) {
			if (trace)
				Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
			throw ex;
		}

		if (trace)
			Trc.TRfcApiEnd("RfcRaiseErrorMessage", true);
	}

	// Raises the given exception in the backend
	public void RfcRaise(String text) throws RfcException {
		if (trace)
			Trc.TRfcApiStart(this, "RfcRaise");

		RfcIsValidHandle();

		if (trace)
			Trc.TRfcRaise(hrfc, text);

		try {
			RfcPut.ab_rfcput(this, 1280);
			RfcPut.ab_rfcput_string(this, 1025, text);
			RfcPut.put_request_time(this);
			RfcPut.ab_rfcend(this);
		} catch (RfcIoException ioEx) {
			ab_rfcclose();
			if (trace)
				Trc.TRfcApiEnd("RfcRaise", false);
			throw new RfcException(ioEx);
		}

		if (trace)
			Trc.TRfcApiEnd("RfcRaise", true);
	}

	/**
	 * Raises a {@link AbapClassException}.
	 * 
	 * @param ace
	 *            the exception to be raised.
	 * @throws RfcException
	 */
	public void raiseAbapClassException(AbapClassException ace) throws RfcException {

		if (trace)
			Trc.TRfcApiStart(this, "RaiseAbapClassException");

		RfcIsValidHandle();

		if (trace)
			Trc.TRfcRaiseAbapClassException(hrfc, ace);

		try {
			RfcPut.ab_rfcput_string(this, 1048, ace.createCallStack());
			RfcPut.ab_rfcput_string(this, 1058, ace.createExceptionInfo());

			boolean compressionEnabledForConnection = (protocol & RFCPROT_LZ_COMPRESSION) != 0;
			BasXMLWriter writer = new BasXMLWriter(new BasXMLOutputStream(this, compressionEnabledForConnection, true));
			writer.encode(ace);
			writer.close();

			RfcPut.put_request_time(this);
			RfcPut.ab_rfcend(this);
		} catch (RfcIoException ioEx) {
			ab_rfcclose();
			if (trace)
				Trc.TRfcApiEnd("RaiseAbapClassException", false);
			throw new RfcException(ioEx);
		} catch (IOException ex) {
			// no exception, as it cannot occur
		}

		if (trace)
			Trc.TRfcApiEnd("RaiseAbapClassException", true);
	}

	/**
	 * Creates the list on first use and appends the table, so its index equals the returned id
	 * minus dmStartCounter.
	 */
	public int getNextTableId(IRfcTable table) {
		if (dmTables == null)
			dmTables = new ArrayList<IRfcTable>(10);

		dmCounter++;
		dmTables.add(table);
		return dmCounter;
	}

	/**
	 * Example: with start 4, id 5 maps to index 1. Ids outside the current list return null.
	 */
	public IRfcTable getDmTable(int tableId) {
		int idx = tableId - dmStartCounter;
		if (idx >= 0 && idx < dmTables.size())
			return dmTables.get(idx);
		return null;
	}

	public boolean needsReset() {
		return resetStillNeeded;
	}

	private void resetDmTables() {
		if (dmTables != null)
			dmTables.clear();
	}

	public static int getClientConnectTimeout() {
		return m_clientConnectTimeout;
	}

	/**
	 * Static, so the value applies to every handle.
	 */
	public static void setClientConnectTimeout(int seconds) {
		m_clientConnectTimeout = seconds;
	}

	public boolean isX509CertificateLogonActive() {
		return isX509CertificateLogonActive;
	}

	/**
	 * Clears both the certificate and the flag.
	 */
	public void clearX509CertificateLogonActive() {
		x509Certificate = null;
		isX509CertificateLogonActive = false;
	}
	
	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	/**
	 * Takes the certificate as Base64 of its DER encoding.
	 */
	public void setX509Certificate(String base64Certificate) throws CertificateEncodingException {
		try {
			this.x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Codecs.Base64.decode(base64Certificate)));
		} catch (CertificateException | RuntimeException ex) {
			throw new CertificateEncodingException("Invalid X.509 certificate: " + ex.getMessage());
		}
	}
	
	/**
	 * Re-encodes the stored certificate's DER bytes as Base64; returns null when no certificate is
	 * set.
	 */
	public String getX509Certificate() throws CertificateEncodingException {
		return x509Certificate != null ? Codecs.Base64.encode(x509Certificate.getEncoded()) : null;
	}

	/**
	 * Zeros the bytes before dropping the reference. The charset is cleared only when a password
	 * was present.
	 */
	public void clearPassword() {
		if (password != null) {
			Arrays.fill(password, (byte) 0);
			password = null;
			pw_charset = null;
		}
	}
	
	/**
	 * Stores the array by reference and records the charset in effect now, so getPWCharset still
	 * reports it if charset changes later.
	 */
	void setPasswordAndItsCharset(byte password[]) {
		this.password = password;
		this.pw_charset = charset;
	}
	
	public byte[] getPassword() {
		return password;
	}
	
	/**
	 * Reads and clears the flag, so a second call returns false until another reset request sets
	 * it again.
	 */
	public boolean resetServerContextRequested() {
		boolean requested = serverResetRequested;
		serverResetRequested = false;
		return requested;
	}

	public String getPWCharset() {
		return pw_charset;
	}
}
