/*
 * Collects the engine's trace output and sends it to the runtime's trace writer. Debug text
 * funnels through ab_rfctrc, errors through criticalTrace and info through generalInfo. Each entry
 * point looks up the writer again on every call and writes nothing while there is none. rfctrace
 * and the handle overloads check the handle's trace flag themselves, while the TRfc and native
 * builders write whenever a writer exists. Every entry uses CRLF as its line separator.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcRuntime;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Trace entries of the RFC engine. Handle traces go to the trace writer of the runtime as debug
 * trace; critical entries go to its error log. The API entries (TRfc...) are written by the
 * callers only when the handle traces.
 */
public final class Trc {

	private static final String CRLF = JCoRuntime.CRLF;
	/**
	 * Upper-case hex digits, indexed by a nibble value of 0 to 15.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Trc() {
	}

	/**
	 * Null while the runtime is still being set up, so nothing is written then.
	 */
	private static RfcTraceWriter writer() {
		// Read on every call rather than cached, so a runtime that is set later is picked up.
		RfcRuntime runtime = RfcApi.runtime;
		return runtime == null ? null : runtime.getRfcTraceWriter();
	}

	private static String stackTrace(Throwable th) {
		// A null throwable gives an empty string, so ab_rfctrc(text, null) writes the text
		// followed by a bare CRLF.
		if (th == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static void ab_rfctrc(String text) {
		RfcTraceWriter w = writer();
		if (w != null)
			w.debugTrace(text);
	}

	public static void ab_rfctrc(String text, Throwable th) {
		ab_rfctrc(text + CRLF + stackTrace(th));
	}

	/**
	 * Traces an IO action of the handle, with a hex dump of the data when there is any. Nothing is
	 * written unless the handle traces.
	 */
	public static void rfctrace(RfcIoOpenCntl cntl, String action, byte[] buffer, int length) {
		if (cntl == null || !cntl.trace)
			return;
		// Sized as 64 chars for the header plus 80 per 16-byte row; a row takes 75 chars (6
		// offset, 2 blanks, 48 hex, 1 blank, 16 ASCII, 2 CRLF). For example, 20 bytes give 2 rows
		// and a capacity of 224.
		StringBuilder sb = new StringBuilder(64 + 80 * ((length + 15) / 16));
		sb.append(CRLF).append(">>> ").append(action).append(" [").append(cntl.hrfc).append('/')
				.append(cntl.getCPICConversationID()).append("] type ").append(rfctype(cntl.type));
		if (buffer != null && length > 0) {
			sb.append(", ").append(length).append(" bytes").append(CRLF);
			// Each row shows a hex offset, 16 hex pairs and an ASCII column.
			for (int line = 0; line < length; line += 16) {
				String offset = Integer.toHexString(line);
				// Left-pads the offset with zeros to six digits, so 0x10 becomes "000010"; longer
				// offsets are not cut.
				for (int i = offset.length(); i < 6; i++)
					sb.append('0');
				sb.append(offset).append("  ");
				int end = Math.min(line + 16, length);
				// Runs to line + 16 rather than end, so a short last row is padded with blanks and
				// its ASCII column stays aligned.
				for (int i = line; i < line + 16; i++) {
					if (i < end)
						sb.append(HEX[(buffer[i] >> 4) & 0x0f]).append(HEX[buffer[i] & 0x0f]).append(' ');
					else
						sb.append("   ");
				}
				sb.append(' ');
				for (int i = line; i < end; i++) {
					// Masking to 0..255 keeps negative bytes from passing the range test; only
					// 0x20 to 0x7E are shown as themselves and everything else becomes '.'.
					int c = buffer[i] & 0xff;
					sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
				}
				sb.append(CRLF);
			}
		} else {
			// Without data the entry is the header line alone.
			sb.append(CRLF);
		}
		ab_rfctrc(sb.toString());
	}

	/**
	 * Name of an RFC_TYPE_ value of RfcIoOpenCntl.
	 */
	public static String rfctype(int type) {
		// A type with no case here, including an unassigned one, gives "UNKNOWN".
		switch (type) {
			case RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC:
				return "DIRECT_CPIC";
			case RfcIoOpenCntl.RFC_TYPE_EXTERNAL_R3:
				return "EXTERNAL_R3";
			case RfcIoOpenCntl.RFC_TYPE_NEO_ABAP:
				return "NEO_ABAP";
			case RfcIoOpenCntl.RFC_TYPE_PLAYBACK:
				return "PLAYBACK";
			case RfcIoOpenCntl.RFC_TYPE_REGISTER_CPIC:
				return "REGISTER_CPIC";
			case RfcIoOpenCntl.RFC_TYPE_RECORDER:
				return "RECORDER";
			case RfcIoOpenCntl.RFC_TYPE_WS_CLIENT:
				return "WS_CLIENT";
			case RfcIoOpenCntl.RFC_TYPE_WS_SERVER:
				return "WS_SERVER";
			default:
				return "UNKNOWN";
		}
	}

	public static void closeTrace() {
		RfcTraceWriter w = writer();
		if (w != null)
			w.closeTrace();
	}

	/**
	 * The conversation id as text, "<initial>" before one is assigned.
	 */
	public static String convIDToString(byte[] convId) {
		// A leading zero byte counts as an empty id.
		if (convId == null || convId.length == 0 || convId[0] == 0)
			return "<initial>";
		StringBuilder sb = new StringBuilder(convId.length);
		// Stops at the first zero byte and maps each byte to the char of the same value, so
		// {'4','2',0,'x'} gives "42".
		for (int i = 0; i < convId.length && convId[i] != 0; i++)
			sb.append((char) (convId[i] & 0xff));
		return sb.toString();
	}

	public static void criticalTrace(String text, Throwable th) {
		RfcTraceWriter w = writer();
		if (w != null)
			w.criticalTrace(th == null ? text : text + CRLF + stackTrace(th));
	}

	/**
	 * Also written to the handle trace when the handle traces.
	 */
	public static void criticalTrace(RfcIoOpenCntl cntl, String text) {
		// A null handle is logged as handle 0, which gets no prefix.
		if (cntl == null) {
			criticalTrace(0L, text);
			return;
		}
		// The error log entry is written whether or not the handle traces; only the "Error> " copy
		// depends on the trace flag.
		criticalTrace(cntl.hrfc, text);
		if (cntl.trace)
			ab_rfctrc("Error> " + text + CRLF);
	}

	public static void criticalTrace(long hrfc, String text) {
		RfcTraceWriter w = writer();
		// A handle of 0 leaves the text without a "[hrfc] " prefix.
		if (w != null)
			w.criticalTrace(hrfc == 0 ? text : "[" + hrfc + "] " + text);
	}

	/**
	 * Goes to the info log and, when the handle traces, to its trace.
	 */
	public static void generalInfo(RfcIoOpenCntl cntl, String text) {
		RfcTraceWriter w = writer();
		if (w == null)
			return;
		// Only the info log entry gets the handle prefix; the trace copy below is the bare text.
		w.infoLog(cntl == null ? text : "[" + cntl.hrfc + "] " + text);
		if (cntl != null && cntl.trace)
			w.debugTrace(text + CRLF);
	}

	public static void TRfcApiStart(String text) {
		ab_rfctrc(CRLF + ">* " + text + CRLF);
	}

	public static void TRfcApiStart(RfcIoOpenCntl cntl, String function) {
		// cntl is dereferenced, so it must not be null here, unlike in criticalTrace and
		// generalInfo.
		ab_rfctrc(new StringBuilder(64).append(CRLF).append(">* ").append(function).append(" [").append(cntl.hrfc)
				.append('/').append(cntl.getCPICConversationID()).append("] *>").append(CRLF).toString());
	}

	public static void TRfcApiEnd(String function, boolean successful) {
		// The second CRLF leaves a blank line after each API block.
		ab_rfctrc("<* " + function + (successful ? " <successful>" : " <failed>") + CRLF + CRLF);
	}

	private static void appendParameters(StringBuilder sb, String kind, IRfcParameter[] params) {
		// A null array or null entry is skipped; only the names are traced, never the values.
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null)
				sb.append('\t').append(kind).append(' ').append(params[i].getName()).append(CRLF);
		}
	}

	private static void appendTables(StringBuilder sb, IRfcTable[] tables) {
		if (tables == null)
			return;
		for (int i = 0; i < tables.length; i++) {
			// Only each table's name and row count are traced, not its contents.
			if (tables[i] != null)
				sb.append("\ttable ").append(tables[i].getName()).append(" rows=").append(tables[i].getNumRows())
						.append(CRLF);
		}
	}

	/**
	 * Every TRfc parameter entry has the same layout: an "api [hrfc]" line, then the params under
	 * the given kind, then the changing ones, then the tables.
	 */
	private static void traceParameters(String api, long hrfc, String kind, IRfcParameter[] params,
			IRfcParameter[] changing, IRfcTable[] tables) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(api).append(" [").append(hrfc).append(']').append(CRLF);
		appendParameters(sb, kind, params);
		appendParameters(sb, "changing", changing);
		appendTables(sb, tables);
		ab_rfctrc(sb.toString());
	}

	public static void TRfcCall(long hrfc, String function, IRfcParameter[] importing, IRfcParameter[] changing,
			IRfcTable[] tables) {
		// The function name is part of the header here; RfcReceive, RfcSendData and RfcGetData
		// carry none.
		traceParameters("RfcCall " + function, hrfc, "importing", importing, changing, tables);
	}

	public static void TRfcReceive(long hrfc, IRfcParameter[] exporting, IRfcParameter[] changing,
			IRfcTable[] tables) {
		traceParameters("RfcReceive", hrfc, "exporting", exporting, changing, tables);
	}

	public static void TRfcSendData(long hrfc, IRfcParameter[] exporting, IRfcParameter[] changing,
			IRfcTable[] tables) {
		traceParameters("RfcSendData", hrfc, "exporting", exporting, changing, tables);
	}

	public static void TRfcGetData(long hrfc, IRfcParameter[] importing, IRfcParameter[] changing,
			IRfcTable[] tables) {
		traceParameters("RfcGetData", hrfc, "importing", importing, changing, tables);
	}

	public static void TRfcAbort(long hrfc, String message) {
		ab_rfctrc("RfcAbort [" + hrfc + "] message: " + message + CRLF);
	}

	public static void TRfcRaise(long hrfc, String exception) {
		ab_rfctrc("RfcRaise [" + hrfc + "] exception: " + exception + CRLF);
	}

	public static void TRfcRaiseErrorMessage(long hrfc, String exception, String messageClass, char messageType,
			String messageNumber, String[] messageParameters) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("RfcRaiseErrorMessage [").append(hrfc).append("] exception: ").append(exception)
				.append(" message: ").append(messageClass).append('/').append(messageType).append('/')
				.append(messageNumber);
		if (messageParameters != null) {
			// Parameters are numbered from 1, and a null entry prints as "null".
			for (int i = 0; i < messageParameters.length; i++)
				sb.append(CRLF).append("\tparameter ").append(i + 1).append(": ").append(messageParameters[i]);
		}
		ab_rfctrc(sb.append(CRLF).toString());
	}

	public static void TRfcRaiseAbapClassException(long hrfc, AbapClassException exception) {
		ab_rfctrc("RaiseAbapClassException [" + hrfc + "] " + exception + CRLF);
	}

	public static void TCpicNativeBegin(String call, long handle, byte[] convId) {
		// ">>" marks a native call starting and "<<" its return, with the conversation id shown as
		// text.
		ab_rfctrc(">> " + call + " [" + handle + '/' + convIDToString(convId) + ']' + CRLF);
	}

	public static void TCpicNativeEnd(String call, long handle, byte[] convId, int rc) {
		ab_rfctrc("<< " + call + " [" + handle + '/' + convIDToString(convId) + "] rc=" + rc + CRLF);
	}

	public static void TCpicNativeEnd(String call, long handle, byte[] convId, String result) {
		ab_rfctrc("<< " + call + " [" + handle + '/' + convIDToString(convId) + "] " + result + CRLF);
	}

	public static void nativeBegin(String call) {
		ab_rfctrc(">> " + call + CRLF);
	}

	public static void nativeEnd(String call) {
		ab_rfctrc("<< " + call + CRLF);
	}
}
