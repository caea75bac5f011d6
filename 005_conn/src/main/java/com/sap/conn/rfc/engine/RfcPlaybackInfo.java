package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Accepts a playback connection that replays the calls recorded in the rows of a tRFC data table.
 */
public final class RfcPlaybackInfo extends RfcAcceptInfo {

	public ARFCSDATA itab_h;

	@Override
	public void checkParameters() throws RfcException {
		if (itab_h == null)
			throw new RfcException(19, "No tRFC data table to play back", 101, 0L, true);
	}

	@Override
	public int getConnectionType() {
		return RfcIoOpenCntl.RFC_TYPE_PLAYBACK;
	}
}
