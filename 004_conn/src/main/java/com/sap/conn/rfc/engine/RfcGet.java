/*
 * Reads one run of containers from the connection, each introduced by an id and a length, and
 * dispatches on the id. Depending on the id, the data is stored on the connection control object
 * (partner, logon and delta-management data), written into the RfcGetInfo, or skipped. A local
 * RfcGetState value checks the order of function name, parameter, table and basXML containers, and
 * any container out of order throws RfcGetException rc 6. The loop ends after the function name,
 * after error message container 1026, or after end container 65535.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;

final class RfcGet
{
	/**
	 * States of the container sequence. The current state decides which data containers are
	 * accepted next.
	 */
	enum RfcGetState
	{
		FUNCTIONNAME,
		DATA,
		FIELDVALUE,
		TABLEINFO,
		TABLECONTENT,
		BASXML_DATA,
		BASXML_COMPRESSED_DATA
	}

	private RfcGet() {}

	/**
	 * The start state comes from the caller, for example FUNCTIONNAME from RfcGetName. Later
	 * transitions only change the local copy, so the caller never sees them. The method always
	 * returns 0, and failures surface only as RfcGetException.
	 */
	static int ab_rfcget(final RfcIoOpenCntl act_cntl, RfcGetState rfcstate, final RfcGetInfo info_p) throws RfcGetException
	{
		int rfcid;
		int rfcleng;
		int leave_run = 0;
		boolean brc;
		boolean receivedCDestAsSingleFields = false;

		// Cleared first so that a value from an earlier read does not survive when container 1639
		// is absent.
		act_cntl.time_at_server = 0;

		do
		{
			rfcid = act_cntl.readRFCID();
			rfcleng = act_cntl.readRFCLength();

			switch(rfcid)
			{
				case 17:
					act_cntl.partner_type = RfcImp.readChar(act_cntl, rfcleng, rfcid);
					break;

				case 11:
				case 18:
					act_cntl.partner_rel = RfcImp.readString(act_cntl, rfcleng, rfcid);
					RfcImp.handleVersion(act_cntl, rfcid);
					break;

				case 19:
					act_cntl.kernel_rel = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;

				case 6:
					RfcImp.receiveDestination(act_cntl, rfcleng);
					break;

				case 8:
					// already received as single fields
					if (receivedCDestAsSingleFields)
					{
						act_cntl.skipData(rfcid, rfcleng);
						continue;
					}
					RfcImp.receiveCDestination(act_cntl, rfcleng);
					break;

				case 7:
				case 24:
					RfcImp.receiveIpAddress(act_cntl, rfcleng, rfcid);
					break;

				case 2:
				case 1107:
					act_cntl.target = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;

				case 3:
				case 1104:
					act_cntl.sysid = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;

				case 16:
				case 1106:
					act_cntl.systnr = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;

				case 309:
				case 1105:
					act_cntl.licenseNr = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;

				case 273:
				case 297:
				case 336:
					act_cntl.userid = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;

				case 276:
				case 337:
					act_cntl.mandt = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;

				case 279:
					// The password is read only in server role 'S'. In any other role its bytes
					// are skipped unread.
					if (act_cntl.rfc_role == 'S')
					{
						act_cntl.setPasswordAndItsCharset(RfcImp.readByteArray(act_cntl, rfcleng, new RfcValInfo()));
					}
					else
					{
						act_cntl.skipData(rfcid, rfcleng);
					}
					break;

				case 277:
				case 338:
					act_cntl.lang = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;

				case 1648:
				case 1649:
					// An empty container leaves mysapsso2 unchanged, and only the end check
					// follows.
					if (rfcleng > 0)
					{
						act_cntl.mysapsso2 = RfcImp.readString(act_cntl, rfcleng, rfcid);
					}
					break;

				case 305:
					RfcImp.receiveThClientIdEx(act_cntl, rfcleng);
					break;

				case 339:
					act_cntl.logon_category = RfcImp.readChar(act_cntl, rfcleng, rfcid);
					break;

				case 1639:
					byte[] buf = RfcImp.readByteArray(act_cntl, rfcleng, new RfcValInfo());
					// The bytes are taken as an IEEE double, with the byte order chosen by the
					// connection's endian flag, and then truncated to a long.
					act_cntl.time_at_server = (long) Double.longBitsToDouble(RfcUtilities.byteArrayToLong(buf, !act_cntl.isLittleEndian));
					// Uses kernel_rel as last set by id 19. For example, with a first character of
					// '7', 5000 becomes 5. With '6', the value stays 5000.
					if (act_cntl.kernel_rel.charAt(0) >= '7') { // kernel release 7 and later: scale down by 1000
						act_cntl.time_at_server = act_cntl.time_at_server / 1000L;
					}
					break;

				case 294:
					RfcImp.receivePasswordState(act_cntl, rfcleng);
					break;

				case 355:
					act_cntl.isX509CertificateLogonActive = true;
					break;

				case 1057:
					// An empty container selects FULL. Otherwise one byte is read, and only the
					// value 2 selects EXCEPTION_CHAIN; any other value selects FULL.
					if (rfcleng == 0) {
						act_cntl.abapClassExceptionMode = AbapClassException.Mode.FULL;
					} else {
						RfcValInfo valinfo = new RfcValInfo();
						byte[] usageInfo = new byte[1];
						valinfo.RfcSetValInfoScalar(usageInfo, rfcleng);
						RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);

						act_cntl.abapClassExceptionMode = usageInfo[0] == 2 ?
							AbapClassException.Mode.EXCEPTION_CHAIN : AbapClassException.Mode.FULL;
					}
					break;

				// HEADER
				case 257:
					RfcImp.ab_rfchead(act_cntl, rfcleng);
					// After the header, a client that is not yet identified updates the parameter
					// converters. Container 1315 clears identified, so this runs again after it.
					if (!act_cntl.identified && act_cntl.rfc_role == 'C')
					{
						RfcGetImp.updateParameterConverters(info_p, act_cntl);
					}
					break;

				case 259:
					act_cntl.save_protocol();
					break;

				// FUNCTION
				case 258:
					// The function name is accepted only in the start state FUNCTIONNAME, and
					// receiving it ends the loop.
					if (rfcstate != RfcGetState.FUNCTIONNAME)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received function name at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcFunctionName(act_cntl, info_p, rfcleng);
					leave_run = 1;
					break;

				// FIELD PARAMETER
				case 513:
					if (rfcstate != RfcGetState.DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received parameter name at an unexpected protocol state: " + rfcstate);
					}
					info_p.name = RfcImp.readString(act_cntl, rfcleng, rfcid);
					// Name and value alternate: the name moves DATA to FIELDVALUE, and the value
					// moves it back. A value without a preceding name therefore throws rc 6.
					rfcstate = RfcGetState.FIELDVALUE;
					break;

				case 515:
					if (rfcstate != RfcGetState.FIELDVALUE)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received parameter value at an unexpected protocol state: " + rfcstate);
					}
					RfcGetImp.ab_rfcfvalue(act_cntl, info_p, rfcleng);
					rfcstate = RfcGetState.DATA;
					break;

				case 517:
					// Reads a name and activates that parameter without touching the state, so it
					// is allowed in any state.
					info_p.name = RfcImp.readString(act_cntl, rfcleng, rfcid);
					RfcGetImp.activateParameter(info_p);
					break;

				// TABLE
				case 769:
					if (rfcstate != RfcGetState.DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received table name at an unexpected protocol state: " + rfcstate);
					}
					info_p.name = RfcImp.readString(act_cntl, rfcleng, rfcid);
					rfcstate = RfcGetState.TABLEINFO;
					break;

				case 770:
					if (rfcstate != RfcGetState.TABLEINFO)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received table info at an unexpected protocol state: " + rfcstate);
					}
					brc = RfcImp.ab_rfctinfo(act_cntl, info_p, rfcleng);
					// A true result goes back to DATA. A false result expects content containers
					// 771 to 774 next.
					rfcstate = (brc == true) ? RfcGetState.DATA : RfcGetState.TABLECONTENT;
					break;

				case 771:
					if (rfcstate != RfcGetState.TABLECONTENT)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received table content at an unexpected protocol state: " + rfcstate);
					}
					brc = RfcImp.ab_rfctcontent(act_cntl, info_p, rfcleng);
					// Content can span several containers, and the state stays TABLECONTENT until
					// ab_rfctcontent returns true.
					rfcstate = (brc == true) ? RfcGetState.DATA : RfcGetState.TABLECONTENT;
					break;

				case 772:
					if (rfcstate != RfcGetState.TABLECONTENT)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received space compressed table content at an unexpected protocol state: " + rfcstate);
					}
					brc = RfcImp.ab_rfctcompr(act_cntl, info_p, rfcleng);
					if (brc == true)
					{
						rfcstate = RfcGetState.DATA;
						// When the compressed content is complete, the byte count gathered in
						// info_p.numBytes is set on the table, but only if a table handle exists.
						if (info_p.tab_tabh != null)
						{
							info_p.tab_tabh.setNumBytes(info_p.numBytes);
						}
					}
					else
					{
						rfcstate = RfcGetState.TABLECONTENT;
					}
					break;

				case 773:
					if (rfcstate != RfcGetState.TABLECONTENT)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received compressed table content at an unexpected protocol state: " + rfcstate);
					}
					// An LZ chunk (last flag false) keeps TABLECONTENT, and only container 774
					// (last flag true) returns to DATA.
					RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, false);
					rfcstate = RfcGetState.TABLECONTENT;
					break;

				case 774:
					if (rfcstate != RfcGetState.TABLECONTENT)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received end of compressed table content at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, true);
					rfcstate = RfcGetState.DATA;
					break;

				// DELTA
				case 816:
					act_cntl.skipData(rfcid, rfcleng);
					continue;

				case 817:
				case 822:
					RfcImp.receiveDeltaId(act_cntl, rfcleng);
					break;

				case 818:
					RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
					// In client role, the log entry just received is replayed on the delta-managed
					// table found by its object id. An RfcException is rethrown as RfcGetException
					// with the same rc.
					if (act_cntl.rfc_role == 'C')
					{
						// play back delta log
						int tableId = info_p.dmLogEntry.objId;
						IRfcTable tab = act_cntl.getDmTable(tableId);
						try
						{
							info_p.dmLogEntry.playback(tab, null);
						}
						catch (RfcException re)
						{
							throw new RfcGetException(re.getRc(), re);
						}
					}
					break;

				case 819:
					RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
					break;

				case 820:
					if (act_cntl.rfc_role == 'C')
					{
						// Reads exactly rfcleng raw bytes and hands them to the playback of the
						// current log entry. In server role this container throws rc 23 instead.
						byte[] rfcData = new byte[rfcleng];
						RfcValInfo valinfo = new RfcValInfo();
						valinfo.RfcSetValInfoScalar(rfcData, rfcleng);
						RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);

						// play back delta log
						int tableId = info_p.dmLogEntry.objId;
						IRfcTable tab = act_cntl.getDmTable(tableId);
						try
						{
							info_p.dmLogEntry.playback(tab, rfcData);
						}
						catch (RfcException re)
						{
							throw new RfcGetException(re.getRc(), re);
						}
					}
					else
					{
						throw new RfcGetException(23,
								"Delta management is not available in the server role");
					}
					break;

				case 821:
					RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
					if (act_cntl.rfc_role == 'C')
					{
						// play back delta log
						int tableId = info_p.dmLogEntry.objId;
						IRfcTable tab = act_cntl.getDmTable(tableId);
						try
						{
							info_p.dmLogEntry.playback(tab, null);
						}
						catch (RfcException re)
						{
							throw new RfcGetException(re.getRc(), re);
						}
						// set table variables
						info_p.tab_tabh_delta = tab;
						info_p.name = tab.getName();
						rfcstate = RfcGetState.TABLEINFO;
					}
					break;

				// CLASS EXCEPTION
				case 1058:
					RfcImp.receiveClassExceptionInfo(act_cntl, info_p, rfcleng);
					break;

				case 1059:
					// The class exception init returns the state to continue in.
					rfcstate = RfcImp.receiveClassExceptionInit(act_cntl, info_p, rfcleng);
					break;

				case 1060:
					RfcImp.receiveClassExceptionEnd(act_cntl, info_p);
					break;

				// EXCEPTION
				case 1025:
					// An ABAP exception is read but does not end the loop. Only error message
					// container 1026 sets leave_run.
					if (rfcstate != RfcGetState.DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received ABAP exception at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcerror(act_cntl, info_p, 1025, rfcleng);
					break;

				// ERROR
				case 1026:
					if (rfcstate != RfcGetState.DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received error message at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
					leave_run = 1;
					break;

				case 1041:
				case 1042:
				case 1043:
				case 1044:
				case 1045:
				case 1046:
				case 1047:
					// Extended exception data follows the same DATA-state rule as 1025 and also
					// keeps the loop running.
					if (rfcstate != RfcGetState.DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received extended exception data at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
					break;

				case 1048:
					RfcImp.receiveCallStack(act_cntl, info_p, rfcleng);
					break;

				case 262:
					RfcImp.ab_rfcUnicodeHeader(act_cntl, rfcleng);
					break;

				case 1280:
					act_cntl.skipData(rfcid, rfcleng);
					continue;

				case 1282:
					// In DATA state, the data is skipped and rc 9 is thrown. In other states
					// nothing is read before the end check.
					if (rfcstate == RfcGetState.DATA)
					{
						act_cntl.skipData(rfcid, rfcleng);
						throw new RfcGetException(9, "Received a callback from the communication partner");
					}
					break;

				case 1298:
					// Forces DATA state whatever came before, marks receivedIsSupplied, and skips
					// the data without an end check.
					rfcstate = RfcGetState.DATA;
					act_cntl.receivedIsSupplied = true;
					act_cntl.skipData(rfcid, rfcleng);
					continue;

				case 1300:
					RfcImp.ab_rfccheck_uuid(act_cntl, rfcleng);
					break;

				case 1315:
					// Resets the delta-management counters, the client id and identified on the
					// connection control object.
					act_cntl.resetStillNeeded = false;
					act_cntl.dmCounter = 0;
					act_cntl.dmStartCounter = 1;
					act_cntl.identified = false;
					act_cntl.th_client_id = null;
					break;

				// basXML
				case 16384:
					// The basXML init returns BASXML_DATA or BASXML_COMPRESSED_DATA, which gates
					// 16385 or 16386. Finish container 16388 returns to DATA.
					rfcstate = RfcImp.receiveBasXMLInit(act_cntl, info_p, rfcleng);
					break;

				case 16385:
					if (rfcstate != RfcGetState.BASXML_DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received basXML segment at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.receiveBasXMLData(act_cntl, info_p, rfcleng);
					break;

				case 16386:
					if (rfcstate != RfcGetState.BASXML_COMPRESSED_DATA)
					{
						throw new RfcGetException(6,
								"Invalid container sequence: Received compressed basXML segment at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.receiveBasXMLCompressedData(act_cntl, info_p, rfcleng);
					break;

				case 16387:
					// nothing to do
					break;

				case 16388:
					RfcImp.receiveBasXMLFinish(info_p);
					rfcstate = RfcGetState.DATA;
					break;

				// BAPIXML RFC
				case 15365:
					brc = RfcImp.receiveXMLData(act_cntl, info_p, rfcleng);
					// When receiveXMLData returns true, the container is treated as handled and
					// gets the end check. Otherwise its data is skipped.
					if (brc)
					{
						break;
					}
					act_cntl.skipData(rfcid, rfcleng);
					continue;
				case 15362:
					RfcImp.receiveXMLParameter(info_p);
					act_cntl.skipData(rfcid, rfcleng);
					continue;

				case 20480:
				case 20481:
					// The data is consumed by receiveCbRfcSerializedData, and the loop continues
					// without an end check.
					RfcImp.receiveCbRfcSerializedData(act_cntl, info_p, rfcid, rfcleng);
					continue;

				case 65535:
					// The end container is skipped, and the loop condition then stops the loop.
					act_cntl.skipData(rfcid, rfcleng);
					leave_run = 1;
					continue;

				default:
					// Unknown ids are skipped, so they do not fail the read.
					act_cntl.skipData(rfcid, rfcleng);
					continue;
			}

			// Runs only for cases that end with break. Each continue bypasses it and goes straight
			// to the loop condition.
			act_cntl.readEndCheck(rfcid);

		}
		while (leave_run == 0);

		return 0;
	}
}
