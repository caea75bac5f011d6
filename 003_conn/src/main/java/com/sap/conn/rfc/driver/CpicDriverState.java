package com.sap.conn.rfc.driver;

/**
 * Saved state of a CPIC driver: its conversation and whether it ran in server mode.
 */
final class CpicDriverState implements RfcDriverState
{
	final byte[] conv_id = new byte[CpicDriver.SAP_CONV_ID_LN];
	final boolean server_mode;

	CpicDriverState(CpicDriver driver)
	{
		System.arraycopy(driver.conv_id, 0, conv_id, 0, conv_id.length);
		server_mode = driver.server_mode;
	}
}
