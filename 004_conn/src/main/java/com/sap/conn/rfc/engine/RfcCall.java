package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.BasXMLWriter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;

/**
 * Send side of a call and of the reply to a call, the counterpart of RfcRcv and RfcGet.
 * <p>
 * A call is written as: the callback mark (1282) when it is a callback into the partner; function
 * name (258); use of class exceptions (1057, empty for FULL, one
 * byte 2 for EXCEPTION_CHAIN) unless the mode is OFF; the passport (305) when one is set; a
 * server reset request (1314) on stateless connections; is-supplied enabling (1298) followed by
 * the name of every requested exporting parameter (517); then the data, and the end container
 * (65535) with a flush.
 * <p>
 * Data is the importing, then the changing parameters, then the tables. A parameter is its name
 * (513) and its value (515); an XML parameter (type 42) is its XML stream between two 15362
 * containers. A table is its name (769), its info (770: row length and row count, 4 bytes each,
 * big-endian) and, when it has rows, the rows: LZ compressed in pieces of at most 250 bytes
 * (773) closed by an empty 774 when LZ compression was negotiated, else one row per container,
 * with trailing repeated bytes cut (772) when space compression was negotiated, or full (771).
 * When binary XML is used, parameters and tables that can write themselves into binary XML go
 * into one binary XML document after the others instead.
 * <p>
 * A reply is the data of the exporting and changing parameters and the tables, without an end
 * container; flushServerConnection ends it.
 */
final class RfcCall {

	private static final int LZ_PIECE = LZTable.TABLE_LZ_SIZE;

	private RfcCall() {
	}

	static void ab_rfccxt2(RfcIoOpenCntl act_cntl, String function, IRfcParameter[] importing,
			IRfcParameter[] exporting, IRfcParameter[] changing, IRfcTable[] tables, boolean supportsASXML,
			AbapClassException.Mode classExceptionMode) throws RfcIoException {
		if (act_cntl.inCallback)
			RfcPut.ab_rfcput(act_cntl, 1282);
		RfcPut.ab_rfcput_string(act_cntl, 258, function);

		if (classExceptionMode == AbapClassException.Mode.FULL)
			RfcPut.ab_rfcput(act_cntl, 1057);
		else if (classExceptionMode == AbapClassException.Mode.EXCEPTION_CHAIN)
			RfcPut.ab_rfcput(act_cntl, 1057, new byte[] { 2 }, 1, 0);

		if (act_cntl.th_client_id != null && act_cntl.th_client_id.length > 0)
			RfcPut.ab_rfcput(act_cntl, 305, act_cntl.th_client_id, act_cntl.th_client_id.length, 0);

		if (act_cntl.isStateless())
			RfcPut.ab_rfcput(act_cntl, 1314);

		RfcPut.ab_rfcput(act_cntl, 1298);
		if (exporting != null) {
			for (int i = 0; i < exporting.length; i++) {
				if (exporting[i] != null)
					RfcPut.ab_rfcput_string(act_cntl, 517, exporting[i].getName());
			}
		}

		putData(act_cntl, importing, changing, tables, supportsASXML && act_cntl.usebASXML);

		RfcPut.ab_rfcend(act_cntl);
	}

	static void ab_rfcbxt_withoutFlush(RfcIoOpenCntl act_cntl, IRfcParameter[] exporting, IRfcParameter[] changing,
			IRfcTable[] tables) throws RfcIoException {
		putData(act_cntl, exporting, changing, tables, act_cntl.usebASXML);
	}

	private static void putData(RfcIoOpenCntl act_cntl, IRfcParameter[] params, IRfcParameter[] changing,
			IRfcTable[] tables, boolean basXML) throws RfcIoException {
		putParameters(act_cntl, params, basXML);
		putParameters(act_cntl, changing, basXML);
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				if (tables[i] != null && !(basXML && tables[i] instanceof BasXMLAware))
					putTable(act_cntl, tables[i]);
			}
		}
		if (basXML)
			putBasXML(act_cntl, params, changing, tables);
	}

	private static void putParameters(RfcIoOpenCntl act_cntl, IRfcParameter[] params, boolean basXML)
			throws RfcIoException {
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			IRfcParameter param = params[i];
			if (param == null || (basXML && param instanceof BasXMLAware))
				continue;
			if (param.getType() == 42) {
				RfcPut.ab_rfcput(act_cntl, 15362);
				((IRfcComplexParameter) param).sendXmlDataStream(act_cntl);
				RfcPut.ab_rfcput(act_cntl, 15362);
			} else {
				RfcPut.ab_rfcput_string(act_cntl, 513, param.getName());
				byte[] value = param.getBytes();
				RfcPut.ab_rfcput(act_cntl, 515, value, value.length, 0);
			}
		}
	}

	private static void putTable(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
		RfcPut.ab_rfcput_string(act_cntl, 769, table.getName());

		int rows = table.getNumRows();
		byte[] info = new byte[8];
		RfcUtilities.intAsByteArray(table.getRowLength(), info);
		System.arraycopy(RfcUtilities.intAsByteArray(rows), 0, info, 4, 4);
		RfcPut.ab_rfcput(act_cntl, 770, info, info.length, 0);
		if (rows == 0)
			return;

		if ((act_cntl.protocol & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION) != 0 && putTableLZ(act_cntl, table))
			return;

		boolean spaceCompression = (act_cntl.protocol & RfcIoOpenCntl.RFCPROT_SPACE_COMPRESSION) != 0;
		for (int row = 0; row < rows; row++) {
			byte[] line = table.getBytes(row);
			if (spaceCompression) {
				// the receiver fills the cut part with the last byte sent
				int length = line.length;
				while (length > 1 && line[length - 2] == line[length - 1])
					length--;
				RfcPut.ab_rfcput(act_cntl, 772, line, length, 0);
			} else {
				RfcPut.ab_rfcput(act_cntl, 771, line, line.length, 0);
			}
		}
	}

	/**
	 * Returns false without writing anything when the rows cannot be compressed; they are then
	 * sent uncompressed.
	 */
	private static boolean putTableLZ(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
		LZTable lzTable = new LZTable("*LZ*");
		int rc = ItStream.compress(lzTable, table);
		if (rc != 0) {
			if (act_cntl.trace)
				Trc.ab_rfctrc("LZ compression of table " + table.getName() + " failed (" + rc
						+ "), sending it uncompressed" + JCoRuntime.CRLF);
			return false;
		}
		// the size in the stream header counts every byte of the compressed stream
		int size = RfcUtilities.byteArrayToInt(lzTable.getBytes(0), 4);
		for (int row = 0, sent = 0; sent < size; row++, sent += LZ_PIECE) {
			RfcPut.ab_rfcput(act_cntl, 773, lzTable.getBytes(row), Math.min(LZ_PIECE, size - sent), 0);
		}
		RfcPut.ab_rfcput(act_cntl, 774);
		return true;
	}

	private static void putBasXML(RfcIoOpenCntl act_cntl, IRfcParameter[] params, IRfcParameter[] changing,
			IRfcTable[] tables) throws RfcIoException {
		boolean compressed = (act_cntl.protocol & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION) != 0;
		try {
			BasXMLWriter writer = new BasXMLWriter(new BasXMLOutputStream(act_cntl, compressed, false));
			writeBasXML(writer, params);
			writeBasXML(writer, changing);
			if (tables != null) {
				for (int i = 0; i < tables.length; i++) {
					if (tables[i] instanceof BasXMLAware)
						((BasXMLAware) tables[i]).writebASXML(writer);
				}
			}
			writer.close();
		} catch (RfcIoException ioEx) {
			throw ioEx;
		} catch (IOException ex) {
			throw new RfcIoException(3, "Writing binary XML failed: " + ex.getMessage());
		}
	}

	private static void writeBasXML(BasXMLWriter writer, IRfcParameter[] params) throws IOException {
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof BasXMLAware)
				((BasXMLAware) params[i]).writebASXML(writer);
		}
	}
}
