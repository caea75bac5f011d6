/*
 * Supplies CbRfc input as a sequence of RFC segments loaded into the inherited buffer. initialize
 * loads the first block after its 14-byte header has been handled elsewhere, and getNextSegment is
 * called again and again to fetch later blocks until the last-segment ID has been seen. rfcID
 * carries that state from one call to the next.
 */
package com.sap.conn.rfc.engine.cbrfc.receiveStream;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcAbstractInputStream;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcReceiveStream extends CbRfcAbstractInputStream {

	private final RfcIoOpenCntl act_cntl;

	private int rfcLength;

	private int rfcID;

	public CbRfcReceiveStream(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		super(27994);
		this.act_cntl = act_cntl;
		this.rfcLength = rfcleng;
		this.rfcID = rfcid;
	}

	public void initialize() throws RfcGetException {
		try {
			// position is set to 14 afterward, so readers begin right after the 14 header bytes.
			this.act_cntl.ab_rfcread(this.buffer, this.rfcLength - 14, 14);
		} catch (RfcIoException ioEx) {
			if (this.act_cntl.trace) {
				Trc.criticalTrace("initial read of parameter not successful" + JCoRuntime.CRLF, ioEx);
			}
			throw new RfcGetException("initial read of parameter not successful", ioEx);
		}

		this.position = 14;
		this.act_cntl.readEndCheck(rfcID);
	}

	/**
	 * Each call reads an ID, a length and the data into the start of the buffer, then checks the
	 * block end. It returns the block length, which includes the one-byte marker it skips. Once ID
	 * 20481 has been read, the next call returns 0.
	 */
	@Override
	public int getNextSegment() throws RfcGetException {
		// 20481 marks the last segment
		if (this.rfcID == 20481) {
			return 0;
		}

		try {
			this.rfcID = this.act_cntl.readRFCID();

			// Only the normal ID 20480 and the last-segment ID 20481 are accepted; anything else
			// aborts.
			if (this.rfcID != 20480 && this.rfcID != 20481) {
				throw new CbRfcException("Invalid CbRfc data block received from RFC.");
			}

			this.rfcLength = this.act_cntl.readRFCLength();
			this.position = 0;
			this.act_cntl.ab_rfcread(this.buffer, this.rfcLength, this.position);
			this.act_cntl.readEndCheck(rfcID);
		} catch (RfcIoException e) {
			if (this.act_cntl.trace) {
				Trc.ab_rfctrc("RfcCall - getNextCbRfcSegment() not successful" + JCoRuntime.CRLF, e);
			}
			throw new RfcGetException("RfcCall - getNextCbRfcSegment() not successful", e);
		}

		if (this.buffer[this.position] != 94 && this.buffer[this.position] != 36) {
			throw new CbRfcException("Wrong field within stream: CBRFC_SEGMENT_BEGIN or CBRFC_LAST_SEGMENT_BEGIN");
		}

		this.position++;

		return this.rfcLength;
	}
}
