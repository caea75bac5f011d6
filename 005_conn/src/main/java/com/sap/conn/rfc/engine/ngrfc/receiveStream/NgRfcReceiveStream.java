/*
 * Supplies the decompression layer with data blocks read from an RFC connection. initialize
 * completes the first block after its header, and getNextSegment loads each later block into the
 * same buffer, resetting position. Block IDs and lengths are checked before use, and each later
 * block must begin with a '^' or '$' marker byte, which is skipped.
 */
package com.sap.conn.rfc.engine.ngrfc.receiveStream;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcAbstractInputStream;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class NgRfcReceiveStream extends NgRfcAbstractInputStream {

  private final RfcIoOpenCntl act_cntl;
  private int rfcLength;
  private int rfcID;

  public NgRfcReceiveStream(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
    super(27994);
    this.act_cntl = act_cntl;
    this.rfcLength = rfcleng;
    this.rfcID = rfcid;
  }

  /**
   * The length must lie between 14 and the buffer size. Reading resumes at offset 14, and the
   * block ID is checked after the data has been read.
   */
  public void initialize() {

    if (rfcLength < 14 || rfcLength > buffer.length) {
      throw new CbRfcException("Invalid NgRfc data block length received from RFC.");
    }
    try {
      // Fills the rest of the block from offset 14, where reading starts. I/O and end-check
      // failures are traced and reported as CbRfcException.
      act_cntl.ab_rfcread(buffer, rfcLength - 14, 14);
    } catch (RfcIoException ioEx) {
      if (act_cntl.trace) {
        Trc.criticalTrace("initial read of parameter not successful" + JCoRuntime.CRLF, ioEx);
      }
      throw new CbRfcException("Initial read of NgRfc data block not successful.");
    }
    position = 14;
    try {
      act_cntl.readEndCheck(rfcID);
    } catch (RfcGetException e) {
      if (act_cntl.trace) {
        Trc.criticalTrace("Read wrong rfcID" + JCoRuntime.CRLF, e);
      }
      throw new CbRfcException("Wrong NgRfc data block ID received from RFC.");
    }
  }

  /**
   * Loads the next block at offset 0 and returns its length, or 0 once a block with ID 20481 has
   * been loaded. An unexpected ID, an out-of-range length, an I/O failure or a failed end check
   * all end in CbRfcException.
   */
  @Override
  public int getNextSegment() {
    // 20481: last segment already received
    if (rfcID == 20481) {
      return 0;
    }

    try {
      rfcID = act_cntl.readRFCID();
      if (rfcID != 20480
          && rfcID != 20481) {
        throw new CbRfcException("Invalid NgRfc data block received from RFC.");
      }
      rfcLength = act_cntl.readRFCLength();
      if (rfcLength < 0 || rfcLength > buffer.length) {
        throw new CbRfcException("Invalid NgRfc data block length received from RFC.");
      }
      position = 0;
      act_cntl.ab_rfcread(buffer, rfcLength, position);
      act_cntl.readEndCheck(rfcID);
    } catch (RfcIoException e) {
      if (act_cntl.trace) {
        Trc.ab_rfctrc("RfcCall - getNextNgRfcSegment() not successful" + JCoRuntime.CRLF, e);
      }
      throw new CbRfcException("Reading NgRfc data block not successful.");
    } catch (RfcGetException e) {
      if (act_cntl.trace) {
        Trc.ab_rfctrc("RfcCall - getNextNgRfcSegment() not successful" + JCoRuntime.CRLF, e);
      }
      throw new CbRfcException("Wrong NgRfc data block ID received from RFC.");
    }

    // remove begin field
    if ((buffer[position] != '^') && (buffer[position] != '$')) {
      throw new CbRfcException(
          "Wrong field within stream: NGRFC_SEGMENT_BEGIN or NGRFC_LAST_SEGMENT_BEGIN");
    }
    position++;
    // The returned length includes the marker byte that was just skipped.
    return rfcLength;
  }
}
