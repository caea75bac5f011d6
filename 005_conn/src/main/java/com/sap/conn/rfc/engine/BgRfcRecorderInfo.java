package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;

/**
 * Accepts a recorder connection that replays one function of a background unit; the function's
 * data is handed to the driver by BgRfcUnit.setCurrentFunctionData.
 */
public final class BgRfcRecorderInfo extends RfcAcceptInfo {

	@Override
	public void checkParameters() {
	}

	@Override
	public int getConnectionType() {
		return RfcIoOpenCntl.RFC_TYPE_RECORDER;
	}
}
