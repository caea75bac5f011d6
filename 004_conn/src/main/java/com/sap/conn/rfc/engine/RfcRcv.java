package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Receive side of a call and of its reply: reads the containers up to the end container into the
 * given parameters and tables.
 */
final class RfcRcv {

	private RfcRcv() {
	}

	/**
	 * Values arriving under a parameter name are stored into the matching importing or changing
	 * parameter; names of requested exporting parameters mark those active; tables are filled by
	 * name. An ABAP exception, error message or class exception arrives as RfcGetException.
	 */
	static void ab_rfcreceive(RfcIoOpenCntl act_cntl, IRfcParameter[] importing, IRfcParameter[] exporting,
			IRfcParameter[] changing, IRfcTable[] tables, RepositoryProvider repositoryProvider)
			throws RfcGetException {
		RfcGetInfo info = new RfcGetInfo();
		info.ddescr_imp = importing;
		info.ddescr_exp = exporting;
		info.ddescr_chn = changing;
		info.tdescr = tables;
		info.repositoryProvider = repositoryProvider;
		RfcGet.ab_rfcget(act_cntl, RfcGet.RfcGetState.DATA, info);
	}
}
