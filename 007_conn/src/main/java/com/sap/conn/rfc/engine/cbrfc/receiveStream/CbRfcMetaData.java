/*
 * Decodes the metadata header that precedes a CbRfc value in a received stream and keeps the
 * result for the reader that consumes the values. readMetaData reads a mode byte and, unless it is
 * 'I', hands over to readColumnMetaData, which reads a flag word, an optional delta ID, an
 * optional name, one type and length per column, and for tables a row count. All bytes come from
 * the shared decompression reader in strict order. The object is reused across entries: when the
 * flag says metadata was already sent, the previous columns and type stay in force.
 */
package com.sap.conn.rfc.engine.cbrfc.receiveStream;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcTableDeltaStates;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcTypeReader;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.exceptions.RfcGetException;

public final class CbRfcMetaData {

	private final CbRfcDecompressionReader decompressorReader;

	private final CbRfcTypeReader typeReader;

	private final boolean trace;

	private final boolean partnerIsUnicode;

	/**
	 * One entry per column, filled in order through pos; its length is the declared column count,
	 * not the number filled so far.
	 */
	private CbRfcColumnMetaData[] columnsData;

	private int pos;

	private CbRfcType type;

	/**
	 * Reset to 0 by resize and reset; only set from the stream when delta mode is requested or the
	 * entry is a table.
	 */
	private int deltaID;

	private long rowCount;

	public CbRfcMetaData(CbRfcDecompressionReader decompressorReader, CbRfcTypeReader typeReader, boolean trace, boolean partnerIsUnicode) {
		this.decompressorReader = decompressorReader;
		this.typeReader = typeReader;
		this.trace = trace;
		this.partnerIsUnicode = partnerIsUnicode;
	}

	private final class CbRfcColumnMetaData {
		private final int length;
		private final CbRfcType type;

		private CbRfcColumnMetaData(int length, CbRfcType type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public String toString() {
			return "Type: " + this.type + " Length: " + this.length;
		}
	}

	/**
	 * The mode byte must be read before the flag word, because both come from the same sequential
	 * reader.
	 */
	public void readMetaData(boolean useDelta, CbRfcTableDeltaStates state) throws RfcGetException {
		byte compMode = this.decompressorReader.readByte();
	
		if (compMode == 'I') {
			// Clears columns, deltaID and rowCount but keeps the type from the previous entry.
			this.resize(0);
			if (this.trace) {
				Trc.ab_rfctrc("MetaData: read comp mode is initial" + JCoRuntime.CRLF);
			}
		} else {
			if (this.trace) {
				Trc.ab_rfctrc("MetaData: read comp mode " + compMode + JCoRuntime.CRLF);
			}
			readColumnMetaData(useDelta, state);
		}
	}

	/**
	 * The flag word packs bits and a column count; for example, 0xC003 has the name bit cleared to
	 * give 0x8003, then the table bit cleared to give a TABLE with 3 columns. The 0x2000 bit is
	 * never cleared, but the count is only used when that bit is off.
	 */
	public void readColumnMetaData(boolean useDelta, CbRfcTableDeltaStates state) throws RfcGetException {
		int tableFlag = this.decompressorReader.readUnsignedShort();
		boolean mdAlreadySent = (tableFlag & 0x2000) != 0;
		boolean mdContainsName = (tableFlag & 0x4000) != 0;
		boolean mdContainsType = (tableFlag & 0x1000) != 0;

		if (mdContainsName) {
			tableFlag ^= 0x4000;
		}
		if (mdContainsType) {
			tableFlag ^= 0x1000;
		}

		if (this.trace) {
			Trc.ab_rfctrc("MetaData: read table flag 0x" + Integer.toHexString(tableFlag) + (mdAlreadySent ? ", MetaData has been already sent" : "")
					+ JCoRuntime.CRLF);
		}

		if (!mdAlreadySent) {

			// With the table bit removed, what is left of tableFlag is the column count.
			if ((tableFlag & 0x8000) != 0) {
				tableFlag ^= 0x8000;
				this.type = CbRfcType.CBRFC_TABLE;
				if (this.trace) {
					Trc.ab_rfctrc("MetaData: column count " + tableFlag + JCoRuntime.CRLF);
				}
			} else if (tableFlag > 1) { // don't make it a structure if it has only single field column
				this.type = CbRfcType.CBRFC_STRUCTURE;
			}
			this.resize(tableFlag);
		}

		// When metadata was already sent, this test uses the type left over from an earlier entry.
		if (useDelta || this.type == CbRfcType.CBRFC_TABLE) {
			this.deltaID = this.decompressorReader.readUnsignedShort();
			if (this.trace) {
				Trc.ab_rfctrc("MetaData: deltaID " + this.deltaID + JCoRuntime.CRLF);
			}
		}

		if (mdContainsName) {
			String name = this.typeReader.readName();
			if (this.trace) {
				Trc.ab_rfctrc("MetaData: name " + name + JCoRuntime.CRLF);
			}
		}

		// The name bit makes readName consume a name above; the type bit makes skipName discard
		// one per column here, keeping the reader aligned with the stream.
		if (!mdAlreadySent) {
			for (int i = 0; i < tableFlag; i++) {
				final CbRfcType type = CbRfcType.getTypeForValue(this.decompressorReader.readByte());
				
				// An unknown type byte would leave the stream position unreliable, so decoding
				// stops here.
				if(type == null){
					throw new CbRfcException("Wrong CbRfc type read at readMetaData");
				}
				final int length = this.readTypeLength(type);

				if (this.trace) {
					Trc.ab_rfctrc("MetaData: column " + i + " - length " + length + " type " + type + JCoRuntime.CRLF);
				}

				if (mdContainsType) {
					this.typeReader.skipName();
				}
				this.addColumnMetaData(type, length);
			}
		}

		if (this.trace) {
			Trc.ab_rfctrc("MetaData: entry type " + this.type + JCoRuntime.CRLF);
		}

		// Line-delta entries carry no row count, so rowCount keeps its earlier value for them.
		if (this.type == CbRfcType.CBRFC_TABLE && state != CbRfcTableDeltaStates.LINE_DELTA) {

			// If the table has at least one column
			if (this.columnsData != null && this.columnsData.length > 0) {
				this.rowCount = decompressorReader.readUnsignedShort();
				// 0xFFFF is an escape: the real count follows as a long, so 65535 or more rows
				// still fit.
				if (this.rowCount == 0xFFFFL) {
					this.rowCount = this.decompressorReader.readLong();
				}
			} else {
				this.rowCount = 0;
			}

			if (this.trace) {
				Trc.ab_rfctrc("MetaData: row count " + this.rowCount + JCoRuntime.CRLF);
			}
		}
	}

	/**
	 * Reuses the array only when its length equals the column count; otherwise a new one is made.
	 */
	private void resize(int columnCount) {
		if (this.columnsData == null || columnCount != this.columnsData.length) {
			this.columnsData = new CbRfcColumnMetaData[columnCount];
		}
		// Resetting pos makes addColumnMetaData start at slot 0 again; a reused array keeps its
		// old entries until they are overwritten.
		this.pos = 0;
		this.deltaID = 0;
		this.rowCount = 0;
	}

	/**
	 * Types that need a length read it as an unsigned short from the stream; other types take a
	 * fixed length that depends on whether the partner is Unicode.
	 */
	private int readTypeLength(CbRfcType type) throws RfcGetException {
		int length;
		if (CbRfcType.typeNeedsLength(type)) {
			length = this.decompressorReader.readUnsignedShort();
		} else {
			length = CbRfcType.getLengthOfCbRfcType(type, this.partnerIsUnicode);
		}

		// PBCD needs additional Skip
		if (type == CbRfcType.CBRFC_PBCD) {
			decompressorReader.skipByte();
		}

		return length;
	}

	public CbRfcType getType() {
		return this.type;
	}

	public CbRfcType getColumnType(int columnIndex) {
		return this.columnsData[columnIndex].type;
	}

	public int getColumnLength(int columnIndex) {
		return this.columnsData[columnIndex].length;
	}

	public int getDeltaID() {
		return this.deltaID;
	}

	public void setDeltaID(int deltaID) {
		this.deltaID = deltaID;
	}

	/**
	 * Callers may add at most the count passed to resize; one more add throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addColumnMetaData(CbRfcType type, int length) {
		this.columnsData[this.pos] = new CbRfcColumnMetaData(length, type);
		this.pos++;
	}

	public long getRowCount() {
		return this.rowCount;
	}

	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * Reports the declared size of the array, even if fewer columns have been added.
	 */
	public int getColumnCount() {
		return this.columnsData == null ? 0 : this.columnsData.length;
	}

	public void reset() {
		this.columnsData = null;
		this.pos = 0;
		this.type = null;
		this.deltaID = 0;
		this.rowCount = 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(CbRfcMetaData.class.getSimpleName() + " with" + JCoRuntime.CRLF + "\ttype: " + this.type + JCoRuntime.CRLF + "\tcolumnCount: "
				+ getColumnCount() + JCoRuntime.CRLF + "\tdeltaID: " + this.deltaID + JCoRuntime.CRLF + "\trowCount: " + this.rowCount + JCoRuntime.CRLF);

		// Columns are listed only for tables and structures that have at least one non-null entry;
		// unfilled slots print as null.
		if (this.type == CbRfcType.CBRFC_TABLE || this.type == CbRfcType.CBRFC_STRUCTURE) {
			if (!isEmpty()) {
				sb.append("\t" + CbRfcColumnMetaData.class.getSimpleName() + ":" + JCoRuntime.CRLF);
				for (CbRfcColumnMetaData cmd : this.columnsData) {
					sb.append("\t" + cmd + JCoRuntime.CRLF);
				}
			}
		}

		return sb.toString();
	}

	private boolean isEmpty() {
		if (this.columnsData == null || this.columnsData.length == 0) {
			return true;
		}

		// if ALL values in columnsData array are null then it's seen as empty
		for (int i = 0; i < this.columnsData.length; i++) {
			if (this.columnsData[i] != null) {
				return false;
			}
		}
		return true;
	}
}
