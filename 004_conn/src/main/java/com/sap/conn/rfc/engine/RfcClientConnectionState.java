/*
 * Copies the connection-describing values of a client handle into final fields in one constructor
 * pass, reading most of them straight from RfcIoOpenCntl fields and a few through calls: the
 * communication code page through its getter, the IP address through the InetAddress, and the
 * driver state through the handle's channel. Nothing is computed beyond these conversions and the
 * array copies.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.driver.RfcDriverState;

/**
 * Snapshot of a client handle taken by RfcIoOpenCntl.getRfcConnectionState(). The byte arrays are
 * copied, so later changes to the handle do not alter the snapshot.
 */
final class RfcClientConnectionState implements RfcConnectionState {

	final int type;
	final String destination;
	final String communication_cp;
	final char partner_type;
	final String partner_rel;
	final String kernel_rel;
	final byte version;
	final byte intformat;
	final boolean isLittleEndian;
	final byte floatformat;
	final byte compression;
	final String charset;
	final String sysid;
	final String licenseNr;
	/**
	 * Bit set of negotiated protocol options, tested against flags such as RFCPROT_LZ_COMPRESSION
	 * and RFCPROT_SPACE_COMPRESSION the way RfcCall chooses a table encoding.
	 */
	final int protocol;
	final String target;
	final String ipAddress;
	final String mandt;
	final String lang;
	final String userid;
	final String systnr;
	final char logon_category;
	final boolean trace;
	final boolean snc;
	final byte allocationType;
	final boolean input;
	final boolean output;
	final boolean identified;
	final byte pcs;
	final byte real_pcs;
	final byte ignoreConvErr;
	/**
	 * The passport bytes that RfcCall sends in container 305 when they are non-empty.
	 */
	final byte[] th_client_id;
	final byte[] rfc_uuid;
	final boolean rfc_uuid_set;
	final int access_counter;
	/**
	 * A CPIC driver's state, CpicDriverState, holds its own copy of the conversation ID together
	 * with the server-mode flag.
	 */
	final RfcDriverState driverState;
	final int dmCounter;
	final int dmStartCounter;

	RfcClientConnectionState(RfcIoOpenCntl cntl) {
		type = cntl.type;
		destination = cntl.destination;
		communication_cp = cntl.getCommunicationCodepage();
		partner_type = cntl.partner_type;
		partner_rel = cntl.partner_rel;
		kernel_rel = cntl.kernel_rel;
		version = cntl.version;
		intformat = cntl.intformat;
		isLittleEndian = cntl.isLittleEndian;
		floatformat = cntl.floatformat;
		compression = cntl.compression;
		charset = cntl.charset;
		sysid = cntl.sysid;
		licenseNr = cntl.licenseNr;
		protocol = cntl.protocol;
		target = cntl.target;
		// Kept as the textual host address rather than the InetAddress; a handle without an
		// address gives null.
		ipAddress = cntl.inetAddress != null ? cntl.inetAddress.getHostAddress() : null;
		mandt = cntl.mandt;
		lang = cntl.lang;
		userid = cntl.userid;
		systnr = cntl.systnr;
		logon_category = cntl.logon_category;
		trace = cntl.trace;
		snc = cntl.snc;
		allocationType = cntl.allocationType;
		input = cntl.input;
		output = cntl.output;
		identified = cntl.identified;
		pcs = cntl.pcs;
		real_pcs = cntl.real_pcs;
		ignoreConvErr = cntl.ignoreConvErr;
		// A null array stays null rather than becoming an empty one.
		th_client_id = cntl.th_client_id != null ? cntl.th_client_id.clone() : null;
		rfc_uuid = cntl.rfc_uuid != null ? cntl.rfc_uuid.clone() : null;
		rfc_uuid_set = cntl.rfc_uuid_set;
		access_counter = cntl.access_counter;
		driverState = cntl.channel.getRfcDriverState();
		dmCounter = cntl.dmCounter;
		dmStartCounter = cntl.dmStartCounter;
	}
}
