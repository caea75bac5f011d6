package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcApi;

/**
 * Requests the partner directs at the hosting runtime. Debugging and the GUI connection belong to
 * the virtual machine container of an application server; this runtime has neither and only
 * traces them.
 */
final class RfcSys {

	private RfcSys() {
	}

	static void ThVmcActivateDebugging(RfcIoOpenCntl act_cntl, boolean systemDebugging) {
		if (act_cntl.trace)
			Trc.ab_rfctrc("Debugging request (system debugging " + systemDebugging + ") not supported by this runtime"
					+ JCoRuntime.CRLF);
	}

	static void DiagSetGuiConnectData(RfcIoOpenCntl act_cntl, byte[] data, int length) {
		if (act_cntl.trace)
			Trc.ab_rfctrc("GUI connect data (" + length + " bytes) not supported by this runtime" + JCoRuntime.CRLF);
	}

	/**
	 * [0] kernel release, [1] code page of the local system.
	 */
	static String[] getKernelEnvironment() {
		return new String[] { AbSysInfo.kernelRelease, RfcApi.runtime.getOwnCodepage() };
	}
}
