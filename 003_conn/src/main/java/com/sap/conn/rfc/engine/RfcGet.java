package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * RfcGet.java<br>
 * RfcGet is responsible to read received data from the socket.<br>
 * 
 */
public abstract class RfcGet {
	
	/**
	 * This enum contains the states in which the communication to the
	 * communication partner can be in this state the communication has
	 * to received a certain container. The states are used to get an
	 * error if a mandatory containers is missing.
	 *
	 */
	enum RfcGetState {
		FUNCTIONNAME, DATA, FIELDVALUE, TABLEINFO, TABLECONTENT, BASXML_DATA,BASXML_COMPRESSED_DATA
	}

	/**
	 * Method for decoding the RfcGet container.
	 * @param act_cntl
	 * @param rfcstate 
	 * @param info_p
	 * @return always 0
	 * @throws RfcGetException 
	 */
	public static int ab_rfcget(RfcIoOpenCntl act_cntl, RfcGetState rfcstate, RfcGetInfo info_p) throws RfcGetException {
		int rfcid = 0;
		int rfcleng = 0;
		int leave_run = 0;
		boolean brc = false;
		boolean receivedCDestAsSingleFields = false;
		do {
			byte[] header = new byte[2];
			rfcget_gethead(act_cntl, header);
			rfcid = get_RFCPRO_ID(header);
	
			rfcget_gethead(act_cntl, header);
			rfcleng = get_RFCPRO_LENG(header);
			if(rfcleng == 0xFFFF) {
				byte[] leng32 = new byte[4];
				rfcget_gethead(act_cntl, leng32);
				rfcleng = get_RFCPRO_LENG32(leng32);
				if (rfcleng < 0) {
					throw new RfcGetException(2,
							"Invalid container length " + rfcleng + " received for container: " + rfcid);
				}
			}
	
			// containers that are skipped via rfcget_skip already had their end check
			// and therefore continue the loop directly
			switch (rfcid) {
			/* Call communication */
			case 3:
			case 1104:
				act_cntl.sysid = RfcImp.readString(act_cntl, rfcleng, rfcid);
				receivedCDestAsSingleFields = true;
				break;
	
			case 2:
			case 1107:
				act_cntl.target = RfcImp.readString(act_cntl, rfcleng, rfcid);
				receivedCDestAsSingleFields = true;
				break;
				
			case 309:
			case 1105:
				act_cntl.licenseNr = RfcImp.readString(act_cntl, rfcleng, rfcid);
				receivedCDestAsSingleFields = true;
				break;
				
			case 16:
			case 1106:
				act_cntl.systnr = RfcImp.readString(act_cntl, rfcleng, rfcid);
				receivedCDestAsSingleFields = true;
				break;
				
			case 8:
				if(receivedCDestAsSingleFields) {
					//RfcDestinationEquivale was sent with separate containers
					//and needs no complete destination in this case
					//to prevent stopping communication with an exception
					//the data is read and dismissed
					rfcget_skip(act_cntl, rfcid, rfcleng);
					continue;
				}
				// fall through
			case 6:
			case 7:
			case 9:
			case 11:
			case 17:
			case 18:
			case 19:
			case 273:
			case 276:
			case 277:
			case 305:
			case 336:
			case 337:
			case 338:
				RfcImp.rfcSetRemoteInfo(act_cntl, rfcid, rfcleng);
				break;
	
			case 279:
				// The password is kept, still scrambled, only in server role.
				if (act_cntl.rfc_role != 'S') {
					rfcget_skip(act_cntl, rfcid, rfcleng);
					continue;
				}
				byte[] password = new byte[rfcleng];
				RfcValInfo passwordInfo = new RfcValInfo();
				passwordInfo.RfcSetValInfoScalar(password, password.length);
				RfcGetImp.ab_rfcvalue(act_cntl, passwordInfo, rfcleng);
				act_cntl.setPasswordAndItsCharset(password);
				break;

			case 1300:
				RfcImp.ab_rfccheck_uuid(act_cntl, rfcleng);
	
				break;
	
			/* Function call */
			case 258:
				if(rfcstate !=  RfcGetState.FUNCTIONNAME) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received function name at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfcFunctionName(act_cntl, info_p, rfcleng);
				leave_run = 1;
				break;
	
			case 513:
				if(rfcstate !=  RfcGetState.DATA) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received parameter name at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfcname(act_cntl, info_p, rfcleng);
				rfcstate = RfcGetState.FIELDVALUE;
				break;
	
			case 515:
				if(rfcstate !=  RfcGetState.FIELDVALUE)  {
					throw new RfcGetException(6,
							"Invalid container sequence: Received parameter value at an unexpected protocol state: " + rfcstate);
				}
				RfcGetImp.ab_rfcfvalue(act_cntl, info_p, rfcleng);
				rfcstate = RfcGetState.DATA;
				break;
	
			case 517:
				RfcImp.ab_rfcname(act_cntl, info_p, rfcleng);
				RfcGetImp.activateParameter(info_p);
				break;
	
			case 769:
				if(rfcstate !=  RfcGetState.DATA)  {
					throw new RfcGetException(6,
							"Invalid container sequence: Received table name at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfcname(act_cntl, info_p, rfcleng);
				rfcstate = RfcGetState.TABLEINFO;
				break;
	
			case 770:
				if(rfcstate !=  RfcGetState.TABLEINFO) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received table info at an unexpected protocol state: " + rfcstate);
				}
				brc = RfcImp.ab_rfctinfo(act_cntl, info_p, rfcleng);
				if(brc == false)
					rfcstate = RfcGetState.TABLECONTENT;
				else
					rfcstate = RfcGetState.DATA;
				break;
	
			case 771:
				if(rfcstate !=  RfcGetState.TABLECONTENT) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received table content at an unexpected protocol state: " + rfcstate);
				}
				brc = RfcImp.ab_rfctcontent(act_cntl, info_p, rfcleng);
				if(brc == false)
					rfcstate = RfcGetState.TABLECONTENT;
				else
					rfcstate = RfcGetState.DATA;
				break;
	
			case 772:
				if(rfcstate !=  RfcGetState.TABLECONTENT) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received space compressed table content at an unexpected protocol state: " + rfcstate);
				}
				brc = RfcImp.ab_rfctcompr(act_cntl, info_p, rfcleng);
				if(brc == false)
					rfcstate = RfcGetState.TABLECONTENT;
				else
					rfcstate = RfcGetState.DATA;
				break;
	
			case 773:
				if(rfcstate !=  RfcGetState.TABLECONTENT)  {
					throw new RfcGetException(6,
							"Invalid container sequence: Received compressed table content at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, false);
				rfcstate = RfcGetState.TABLECONTENT;
				break;
	
			case 774:
				if(rfcstate !=  RfcGetState.TABLECONTENT) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received end of compressed table content at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, true);
				rfcstate = RfcGetState.DATA;
				break;
	
			/* Delta management */
			case 816:
				rfcget_skip(act_cntl, rfcid, rfcleng);
				continue;
	
			case 817: {
				int tableId = RfcImp.receiveDeltaId(act_cntl, rfcleng);
				if (act_cntl.rfc_role == 'C') {
					IRfcTable tab = act_cntl.getDmTable(tableId);
					if (tab != null)
						tab.setDmState(IRfcTable.DeltaState.CONFIRM);
				}
	
				break;
			}
	
			case 818:
				RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
				if (act_cntl.rfc_role == 'C') {
					int tableId = info_p.dmLogEntry.objId;
					IRfcTable tab = act_cntl.getDmTable(tableId);
					try {
						info_p.dmLogEntry.playback(tab, null);
					} catch (RfcException e) {
						throw new RfcGetException(e.getRc(), e);
					}
				}
				break;
	
			case 819:
				// only the log entry is read here
				RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
				break;
	
			case 820:
				if (act_cntl.rfc_role == 'C') {
					byte[] rfcData = new byte[rfcleng];
					RfcValInfo valinfo = new RfcValInfo();
					valinfo.RfcSetValInfoScalar(rfcData, rfcleng);
					RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);
					int tableId = info_p.dmLogEntry.objId;
					IRfcTable tab = act_cntl.getDmTable(tableId);
					try {
						info_p.dmLogEntry.playback(tab, rfcData);
					} catch (RfcException e) {
						throw new RfcGetException(e.getRc(), e);
					}
				} else
					throw new RfcGetException(23,
							"Delta management is not available in the server role"); // Not available in the RFC server
				break;
	
			case 821:
				RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
				if (act_cntl.rfc_role == 'C') {
					int tableId = info_p.dmLogEntry.objId;
					IRfcTable tab = act_cntl.getDmTable(tableId);
					try {
						info_p.dmLogEntry.playback(tab, null);
					} catch (RfcException e) {
						throw new RfcGetException(e.getRc(), e);
					}
					info_p.tab_tabh_delta = tab;
					info_p.name = tab.getName();
					rfcstate = RfcGetState.TABLEINFO;
				}
				break;
	
			case 822: {
				int tableId = RfcImp.receiveDeltaId(act_cntl, rfcleng);
				if (act_cntl.rfc_role == 'C') {
					IRfcTable tab = act_cntl.getDmTable(tableId);
					if (tab != null)
						tab.setDmState(IRfcTable.DeltaState.WITHDRAW);
				}
				break;
			}
	
			/* RFC Control */
			case 1648:
			case 1649:
				if (rfcleng > 0)
					RfcImp.receiveSso2String(act_cntl, rfcleng);
				break;
				
			case 294:
				RfcImp.receivePasswordState(act_cntl, rfcleng);
	
				break;
				
			case 260:
				RfcImp.receiveTermIoData(act_cntl, rfcleng);
	
				break;
	
			case 1314:
				act_cntl.serverResetRequested = true;
				break;

			case 1315:
				act_cntl.resetStillNeeded = false;
				act_cntl.dmCounter = 0;
				act_cntl.dmStartCounter = 1;
				act_cntl.identified = false;
				act_cntl.th_client_id = null;
				
				break;
	
			case 257:
				RfcImp.ab_rfchead(act_cntl, rfcleng);
				if(!act_cntl.identified)
				{
					if (act_cntl.rfc_role == 'C') 
		            {
						RfcGetImp.updateParameterConverters(info_p, act_cntl); // add converter instance to every parameter
		            }
				}
				
				break;
	
			case 262:
				RfcImp.ab_rfcUnicodeHeader(act_cntl, rfcleng);
				break;
	
			case 15362:
				RfcImp.receiveXMLParameter(info_p);
				rfcget_skip(act_cntl, rfcid, rfcleng);
				continue;
	
			case 15365:
				brc = RfcImp.receiveXMLData(act_cntl, info_p, rfcleng);
				if (!brc) {
					rfcget_skip(act_cntl, rfcid, rfcleng);
					continue;
				}
	
				break;
	
			case 1026:
				if(rfcstate !=  RfcGetState.DATA) {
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
				if(rfcstate !=  RfcGetState.DATA) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received extended exception data at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
				break;
				
			case 1025:
				if(rfcstate !=  RfcGetState.DATA) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received ABAP exception at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.ab_rfcerror(act_cntl, info_p, 1025, rfcleng);
				break;
	
			case 1048:
				RfcImp.receiveCallStack(act_cntl, info_p, rfcleng);
				break;
			
				/* ABAP class exception */
            case 1057:
                if (rfcleng == 0) {
                    act_cntl.abapClassExceptionMode = AbapClassException.Mode.FULL;
                }
                else {
                    RfcValInfo valinfo = new RfcValInfo();
                    /**
                     * Buffer for getting the mode in move_in.
                     */
                    byte[] usageInfo = new byte[1];
                    valinfo.RfcSetValInfoScalar(usageInfo, rfcleng);
                    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);

                    act_cntl.abapClassExceptionMode = (usageInfo[0] == 2) ? AbapClassException.Mode.EXCEPTION_CHAIN : AbapClassException.Mode.FULL;
                }
                break;

            case 1058:
                RfcImp.receiveClassExceptionInfo(act_cntl, info_p, rfcleng);
                break;

            case 1059:
                rfcstate = RfcImp.receiveClassExceptionInit(act_cntl, info_p, rfcleng);
                break;

            case 1060:
                RfcImp.receiveClassExceptionEnd(act_cntl, info_p);
                break;
	
			case 1283:
				RfcImp.rfc_debug_stop(act_cntl, rfcleng);
	
				break;
	
			/* Misc */
			case 259:
				rfcget_protocol(act_cntl);
	
				break;
	
			case 1282:
				if(rfcstate == RfcGetState.DATA) {
					rfcget_skip(act_cntl, rfcid, rfcleng);
					throw new RfcGetException(9,
							"Received a callback from the communication partner");
				}
				break;
	
			case 1298:
				rfcstate = RfcGetState.DATA;
				act_cntl.receivedIsSupplied = true;
				rfcget_skip(act_cntl, rfcid, rfcleng);
				continue;
	
			case 65535:
				rfcget_skip(act_cntl, rfcid, rfcleng);
				leave_run = 1;
				continue;
	
			case 1280:
				rfcget_skip(act_cntl, rfcid, rfcleng);
				continue;
	
			case 16384:
				rfcstate = RfcImp.receiveBasXMLInit(act_cntl, info_p, rfcleng);
				break;
	
			case 16385:
				if(rfcstate !=  RfcGetState.BASXML_DATA) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received basXML segment at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.receiveBasXMLData(act_cntl, info_p, rfcleng);
				break;
	
			case 16386:
				if(rfcstate !=  RfcGetState.BASXML_COMPRESSED_DATA) {
					throw new RfcGetException(6,
							"Invalid container sequence: Received compressed basXML segment at an unexpected protocol state: " + rfcstate);
				}
				RfcImp.receiveBasXMLCompressedData(act_cntl, info_p, rfcleng);
				break;
	
			case 16387:
				// DO NOTHING
				break;
			
			case 16388:
				RfcImp.receiveBasXMLFinish(info_p);
				rfcstate = RfcGetState.DATA;
				break;
				
			case 20480:
			case 20481:
				// column-based parameters; the deserializer reads the following segments and end checks itself
				RfcImp.receiveCbRfcSerializedData(act_cntl, info_p, rfcid, rfcleng);
				continue;

			default:
				rfcget_skip(act_cntl, rfcid, rfcleng);
				continue;
			}
	
			rfcget_endcheck(act_cntl, rfcid);
		} while (leave_run == 0);
	
		return 0;
	}

	/**
	 * Reads a header field of a container, that is, the ID or the length of the
	 * container.
	 * @param act_cntl
	 *            RfcActCntl
	 * @param head
	 *            Header of the container.
	 * @throws RfcGetException
	 */
	private static void rfcget_gethead(RfcIoOpenCntl act_cntl, byte[] head) throws RfcGetException {
		try {
			act_cntl.ab_rfcread(head, head.length, 0);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
	}

	/**
	 * Skip a container if it is not required.
	 * 
	 * @param act_cntl
	 *            Defines the RFCIO connection of a RFC session.
	 * @param rid
	 *            Container ID
	 * @param rleng
	 *            Length of the data.
	 * @throws RfcGetException
	 */
	protected static void rfcget_skip(RfcIoOpenCntl act_cntl, int rid, int rleng) throws RfcGetException {
		if (rid == 0) {
			throw new RfcGetException(2,
					"Tried to skip invalid container");
		} else {
			rfcget_data(act_cntl, null, rleng);
			rfcget_endcheck(act_cntl, rid);
		}
	}

	/**
	 * Get data from the socket.
	 * @param act_cntl
	 * @param buffer
	 * @param length
	 * @throws RfcGetException
	 */
	private static void rfcget_data(RfcIoOpenCntl act_cntl, byte[] buffer, int length) throws RfcGetException {
		try {
			act_cntl.ab_rfcread(buffer, length, 0);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
	}

	/**
	 * Check the IDs of the received container.
	 * @param act_cntl
	 * @param rfcid
	 * @throws RfcGetException
	 */
	private static void rfcget_endcheck(RfcIoOpenCntl act_cntl, int rfcid) throws RfcGetException {
		byte[] end_buffer = new byte[2];
		int end_rfcid = 0;

		try {
			act_cntl.ab_rfcread(end_buffer, end_buffer.length, 0);
		} catch (RfcIoException ioEx) {
			StringBuilder msg = new StringBuilder(100);
			msg.append("EndCheck cannot read end container for: ");
			msg.append(rfcid);
			msg.append(" rc: ");
			msg.append(ioEx.getIoRcAsString());

			throw new RfcGetException(msg.toString(), ioEx);
		}

		end_rfcid = get_RFCPRO_ID(end_buffer);

		if (end_rfcid != rfcid) {
			StringBuilder msg = new StringBuilder(100);
			msg.append("EndCheck container chain broken for container expected: ");
			msg.append(rfcid);
			msg.append(" received: ");
			msg.append(end_rfcid);

			throw new RfcGetException(4, msg.toString());
		}
	}

	/**
	 * Get the Protocol version of the socket.
	 * 
	 * @param act_cntl
	 * @throws RfcGetException
	 */
	private static void rfcget_protocol(RfcIoOpenCntl act_cntl) throws RfcGetException {
		byte[] buffer = new byte[4];
				
		try {
			act_cntl.ab_rfcread(buffer, buffer.length, 0);
			int max_version = RfcUtilities.ICM15(buffer);
			act_cntl.protocol = act_cntl.ab_rfcproto(1, max_version);
		} catch (RfcIoException ioEx) {
			throw new RfcGetException(ioEx);
		}
	}
	

	/**
	 * Gets the container length field from the container header
	 * 
	 * @param rid
	 *            16bit with the container length
	 * @return the container length
	 */
	private static int get_RFCPRO_LENG(byte[] rid) {
		return RfcUtilities.ICM03(rid);
	}

	/**
	 * Gets the container length field from the container header
	 * 
	 * @param rid
	 *            32bit with the container length
	 * @return the container length
	 */
	private static int get_RFCPRO_LENG32(byte[] rid) {
		return RfcUtilities.ICM15(rid);
	}

	/**
	 * Gets the container id from the container header
	 * @param rid
	 * @return the container id
	 */
	private static int get_RFCPRO_ID(byte[] rid) {
		return RfcUtilities.ICM03(rid);
	}

}
