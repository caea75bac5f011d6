/*
 * Reads a stream of RFC containers from a connection and dispatches each one by its numeric id.
 * Connection settings go onto the RfcIoOpenCntl, and call data goes onto the RfcGetInfo. The
 * single static method loops: read an id, read a length, handle the container, then call
 * readEndCheck unless the case used continue. A local RfcGetState value guards the order of
 * parameter, table, exception and basXML containers, and a container arriving in the wrong state
 * throws RfcGetException code 6. The loop ends only after a function name container, an error
 * message container or id 0xFFFF, or by an exception.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;

final class RfcGet {

    /**
     * States of the receive loop. FUNCTIONNAME accepts only a function name, and DATA is the
     * resting state between parameters and tables. FIELDVALUE, TABLEINFO and TABLECONTENT are
     * entered after a name or table container and left once the matching data is read. The basXML
     * states are returned by receiveBasXMLInit.
     */
    enum RfcGetState {
        FUNCTIONNAME,
        DATA,
        FIELDVALUE,
        TABLEINFO,
        TABLECONTENT,
        BASXML_DATA,
        BASXML_COMPRESSED_DATA
    }

    /**
     * Holds only the static receive loop, so no instances are made.
     */
    private RfcGet() {}

    /**
     * Handles containers until a terminating one arrives and always returns 0, signalling errors
     * by throwing RfcGetException. rfcstate is the caller's starting state, but changes to it stay
     * local, so the caller never sees the final state. For example, starting in DATA, the sequence
     * 513 then 515 goes DATA to FIELDVALUE and back to DATA.
     */
    static int ab_rfcget (RfcIoOpenCntl act_cntl, RfcGetState rfcstate, RfcGetInfo info_p) throws RfcGetException
      {
        int rfcid;
        int rfcleng;
        int leave_run=0;
        boolean brc;
        // Set once any single destination field is read in this call; a later container 8 is then
        // skipped, so it cannot overwrite those fields.
        boolean receivedCDestAsSingleFields=false;

         // A continue inside the switch jumps straight to the loop condition, so those cases
         // bypass readEndCheck, while cases that break fall through to it.
         do {
             
             // Each container starts with an id followed by its length; the length is handed to
             // whichever handler reads the body.
             rfcid  = act_cntl.readRFCID();
             rfcleng = act_cntl.readRFCLength();
              switch ( rfcid)
                {

                 /*** Header ***/
                 case 257:
                    RfcImp.ab_rfchead (act_cntl, rfcleng);
                    // Here we update the remapping information for the parameters of the function
                    if (!act_cntl.identified && act_cntl.rfc_role == 'C')
                    {
                        RfcGetImp.updateParameterConverters(info_p, act_cntl);
                    }
                    break;

                 case 262:
                    RfcImp.ab_rfcUnicodeHeader (act_cntl, rfcleng);
                    break;

                 /*** function name ***/
                 case 258:
                    // A function name is accepted only in the FUNCTIONNAME state, and receiving it
                    // ends the loop after its end check.
                    if ( rfcstate != RfcGetState.FUNCTIONNAME )
                       {
                          throw new RfcGetException (6,
                              "Invalid container sequence: Received function name at an unexpected protocol state: " + rfcstate );
                       }
                    RfcImp.ab_rfcFunctionName(act_cntl, info_p, rfcleng);
                    leave_run = 1;
                     break;

                case 1280:
                    act_cntl.skipData(rfcid, rfcleng);
                    continue;

                case 7:
                case 24:
                    RfcImp.receiveIpAddress(act_cntl, rfcleng, rfcid);
                    break;

                case 294:
                    RfcImp.receivePasswordState(act_cntl, rfcleng);
                    break;

                case 305:
                    RfcImp.receiveThClientIdEx(act_cntl, rfcleng);
                    break;

                case 276:
                case 337:
                    // Two ids carry the same value; either one overwrites mandt, so the last one
                    // read wins.
                    act_cntl.mandt = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    break;

                case 273:
                case 297:
                case 336:
                    // Three ids map to userid with the same last-one-wins rule.
                    act_cntl.userid = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    break;

                case 279:
                    // The password is kept only in the server role; a client skips the body but
                    // still reaches readEndCheck through break.
                    if (act_cntl.rfc_role == 'S')
                    {
                        act_cntl.setPasswordAndItsCharset(RfcImp.readByteArray(act_cntl, rfcleng, new RfcValInfo()));
                    }
                    else
                    {
                        act_cntl.skipData(rfcid, rfcleng);
                    }
                    break;

               case 1648:
               case 1649:
                   // A zero-length container leaves mysapsso2 unchanged and reads no body.
                   if (rfcleng > 0)
                       act_cntl.mysapsso2 = RfcImp.readString(act_cntl, rfcleng, rfcid);
                   break;

               case 355:
                   // Flag-only container: nothing is read here before readEndCheck.
                   act_cntl.isX509CertificateLogonActive = true;
                   break;

                 case 277:
                 case 338:
                    act_cntl.lang = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    break;

                 case 16:
                 case 1106:
                    act_cntl.systnr = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    // Marks that the destination arrived as single fields, so a container 8 later
                    // in this call is ignored.
                    receivedCDestAsSingleFields = true;
                    break;

                 case 309:
                 case 1105:
                    act_cntl.licenseNr = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    receivedCDestAsSingleFields = true;
                    break;

                 case 3:
                 case 1104:
                    act_cntl.sysid = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    receivedCDestAsSingleFields = true;
                    break;

                 case 2:
                 case 1107:
                    act_cntl.target = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    receivedCDestAsSingleFields = true;
                    break;

                 case 6:
                    RfcImp.receiveDestination(act_cntl, rfcleng);
                    break;

                 case 8:
                    // The destination was already received as single fields
                    if (receivedCDestAsSingleFields)
                    {
                        act_cntl.skipData(rfcid, rfcleng);
                        continue;
                    }
                    RfcImp.receiveCDestination(act_cntl, rfcleng);
                    break;

                 case 11:
                 case 18:
                    act_cntl.partner_rel = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    // The id is passed on as well, since two different ids reach this handler.
                    RfcImp.handleVersion(act_cntl, rfcid);
                    break;

                 case 17:
                    act_cntl.partner_type = RfcImp.readChar (act_cntl, rfcleng, rfcid);
                    break;

                 case 19:
                    act_cntl.kernel_rel = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    break;

                 case 259:
                    // Only a call on the control object; no body is read from the stream here.
                    act_cntl.save_protocol();
                    break;

                 case 816:
                    act_cntl.skipData(rfcid, rfcleng);
                    continue;

                case 513:
                    // A parameter name is valid only in DATA. Storing it in info_p.name and moving
                    // to FIELDVALUE makes the next 515 container apply to this name.
                    if ( rfcstate != RfcGetState.DATA)
                    {
                      throw new RfcGetException (6,
                                                 "Invalid container sequence: Received parameter name at an unexpected protocol state: "
                                                 + rfcstate );
                    }
                    info_p.name = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    rfcstate = RfcGetState.FIELDVALUE;
                    break;

                case 515:
                    if ( rfcstate != RfcGetState.FIELDVALUE)
                    {
                      throw new RfcGetException (6,
                                                 "Invalid container sequence: Received parameter value at an unexpected protocol state: "
                                                 + rfcstate );
                    }
                    // Reads the value for the name stored by container 513, then returns to DATA
                    // so another name or table can follow.
                    RfcGetImp.ab_rfcfvalue (act_cntl, info_p, rfcleng);
                    rfcstate = RfcGetState.DATA;
                    break;

                case 517:
                    // Unlike 513, this has no state check and no state change; it only marks the
                    // named parameter through activateParameter.
                    info_p.name = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    RfcGetImp.activateParameter (info_p);
                    break;

                case 769:
                    if ( rfcstate != RfcGetState.DATA)
                    {
                      throw new RfcGetException (6,
                                                 "Invalid container sequence: Received table name at an unexpected protocol state: "
                                                 + rfcstate );
                    }
                    // Moving to TABLEINFO is what allows a following 770 container to be accepted
                    // for this table.
                    info_p.name = RfcImp.readString (act_cntl, rfcleng, rfcid);
                    rfcstate = RfcGetState.TABLEINFO;
                    break;

                case 770:
                 {
                    if ( rfcstate != RfcGetState.TABLEINFO)
                    {
                      throw new RfcGetException (6,
                                                "Invalid container sequence: Received table info at an unexpected protocol state: "
                                                + rfcstate );
                    }
                    // A false result from ab_rfctinfo means content follows, so the state moves to
                    // TABLECONTENT. True returns straight to DATA, so no content container is
                    // expected for this table.
                    brc = RfcImp.ab_rfctinfo (act_cntl, info_p, rfcleng);
                    if (!brc)
                       rfcstate = RfcGetState.TABLECONTENT;
                    else
                       rfcstate = RfcGetState.DATA;
                  }
                  break;

                case 771:
                  {
                    if ( rfcstate != RfcGetState.TABLECONTENT)
                    {
                      throw new RfcGetException (6,
                                                "Invalid container sequence: Received table content at an unexpected protocol state: "
                                                + rfcstate );
                    }
                    // Same rule for each content block: false keeps TABLECONTENT for more blocks,
                    // and true closes the table.
                    brc = RfcImp.ab_rfctcontent(act_cntl, info_p, rfcleng);
                    if (!brc)
                      rfcstate = RfcGetState.TABLECONTENT;
                    else
                      rfcstate = RfcGetState.DATA;
                  }
                  break;

                case 772:
                    {
                      if ( rfcstate != RfcGetState.TABLECONTENT)
                      {
                        throw new RfcGetException (6,
                                                  "Invalid container sequence: Received space compressed table content at an unexpected protocol state: "
                                                  + rfcstate);
                      }
                      brc = RfcImp.ab_rfctcompr ( act_cntl, info_p, rfcleng);
                      if (!brc)
                        rfcstate = RfcGetState.TABLECONTENT;
                      else
                        rfcstate = RfcGetState.DATA;
                    }
                    break;

                case 773:
                    {
                      if ( rfcstate != RfcGetState.TABLECONTENT)
                      {
                        throw new RfcGetException (6,
                                                  "Invalid container sequence: Received compressed table content at an unexpected protocol state: "
                                                  + rfcstate);
                      }
                      // With the last flag false, the state stays TABLECONTENT, so more compressed
                      // segments or the closing 774 can follow.
                      RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, false);
                      rfcstate = RfcGetState.TABLECONTENT;
                    }
                    break;

                case 774:
                    {
                      if ( rfcstate != RfcGetState.TABLECONTENT)
                      {
                        throw new RfcGetException (6,
                                                  "Invalid container sequence: Received end of compressed table content at an unexpected protocol state: "
                                                  + rfcstate);
                      }
                      // The true flag marks the last compressed segment, after which the table is
                      // closed and DATA resumes.
                      RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, true);
                      rfcstate = RfcGetState.DATA;
                    }
                    break;

                case 352:
                {
                    // This container carries a second id value rather than a body read by a
                    // handler. The server keeps it as serializationFormat, which later decides
                    // whether 20480 and 20481 are parsed; the client reads and discards it.
                    if (act_cntl.rfc_role == 'S') // server/gateway
                        act_cntl.serializationFormat = act_cntl.readRFCID();
                    else // client
                        act_cntl.readRFCID();

                    // Protocol bit 0x0800 raises version to 5; without that bit, version is left
                    // unchanged.
                    if ( (act_cntl.protocol & 0x0800) != 0 )
                        act_cntl.version = 5;
                }
                break;

                case 817:
                    RfcImp.receiveDeltaId(act_cntl, rfcleng);
                    break;

                // Handled identically to 817.
                case 822:
                    RfcImp.receiveDeltaId(act_cntl, rfcleng);
                    break;

                case 818:
                    RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
                    // the client plays the log entry back into its table
                    if (act_cntl.rfc_role == 'C') { // client
                        // The table is looked up by the object id of the log entry just received,
                        // and the entry is applied with no extra data. An RfcException is rethrown
                        // as RfcGetException with the same return code.
                        int tableId = info_p.dmLogEntry.objId;
                        IRfcTable tab = act_cntl.getDmTable(tableId);
                        try {
                            info_p.dmLogEntry.playback(tab, null);
                        } catch (RfcException re) {
                            throw new RfcGetException(re.getRc(), re);
                        }
                    }
                    break;

                case 819:
                    // Received into info_p but not played back in either role.
                    RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
                    break;

                case 820:
                    // Delta data is accepted only in the client role; the server role throws code
                    // 23.
                    if(act_cntl.rfc_role == 'C') {
                        // client
                        if (rfcleng < 0)
                        {
                            // A negative length would make the array allocation throw, so it is
                            // rejected as code 6 first.
                            throw new RfcGetException(6,
                                "Invalid container length received for delta management data: " + rfcleng);
                        }
                        byte[] rfcData = new byte[rfcleng];

                        // the log entry keeps the ID of the table; with this ID
                        // the table is looked up and the entry is played back
                        // with the uninterpreted data that follows after the entry.
                        RfcValInfo valinfo=new RfcValInfo();
                        // The buffer is sized to the whole container and filled by ab_rfcvalue;
                        // for example, a 40-byte container yields a 40-byte array that is handed
                        // to playback.
                        valinfo.RfcSetValInfoScalar (rfcData, rfcleng);
                        RfcGetImp.ab_rfcvalue (act_cntl, valinfo, rfcleng);

                        int tableId = info_p.dmLogEntry.objId;
                        IRfcTable tab = act_cntl.getDmTable(tableId);
                        try {
                            info_p.dmLogEntry.playback(tab, rfcData);
                        } catch (RfcException re) {
                            throw new RfcGetException(re.getRc(), re);
                        }
                    } else
                         throw new RfcGetException(
                            23, "Delta management is not available in the server role");
                    break;

                case 1300:
                   RfcImp.ab_rfccheck_uuid(act_cntl, rfcleng);
                    break;

                case 821:
                    RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
                    if (act_cntl.rfc_role == 'C') { // client
                        int tableId = info_p.dmLogEntry.objId;
                        IRfcTable tab = act_cntl.getDmTable(tableId);
                        try {
                            info_p.dmLogEntry.playback(tab, null);
                        } catch (RfcException re) {
                            throw new RfcGetException(re.getRc(), re);
                        }
                        // After playback, the table and its name are set up as if container 769
                        // had arrived, and the state moves to TABLEINFO so a following 770 is
                        // accepted. In the server role only the log is received, and the state is
                        // unchanged.
                        info_p.tab_tabh_delta = tab;
                        info_p.name = tab.getName();
                        rfcstate = RfcGetState.TABLEINFO;
                    }
                    break;

                case 1298:
                    // Forces DATA regardless of the current state, records the flag, and skips the
                    // body without an end check.
                    rfcstate = RfcGetState.DATA;
                    
                    act_cntl.receivedIsSupplied = true;

                    // Skip over the container
                    act_cntl.skipData(rfcid, rfcleng);
                    continue;

                case 1315:
                    // Clearing identified means a later header container 257 in the client role
                    // updates the parameter converters again.
                    act_cntl.resetStillNeeded = false;
                    act_cntl.dmCounter = 0;
                    act_cntl.dmStartCounter = 1;
                    act_cntl.identified = false;
                    act_cntl.th_client_id = null;
                    break;

                case 1026:
                    // An error message is accepted only in DATA and ends the loop, as a function
                    // name does.
                    if ( rfcstate != RfcGetState.DATA)
                    {
                        throw new RfcGetException (6,
                                                  "Invalid container sequence: Received error message at an unexpected protocol state: "
                                                  + rfcstate );
                    }
                    RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
                  leave_run = 1;
                  break;

                case 1025:
                    if ( rfcstate != RfcGetState.DATA)
                    {
                        throw new RfcGetException (6,
                                                  "Invalid container sequence: Received ABAP exception at an unexpected protocol state: "
                                                  + rfcstate );
                    }
                    // Uses the same handler as 1026 but does not end the loop.
                    RfcImp.ab_rfcerror(act_cntl, info_p, 1025, rfcleng);
                  break;

                case 1058:
                    RfcImp.receiveClassExceptionInfo(act_cntl, info_p, rfcleng);
                    break;

                case 1059:
                    // receiveClassExceptionInit returns the next state, so that handler, not this
                    // switch, decides which containers are accepted next.
                    rfcstate = RfcImp.receiveClassExceptionInit(act_cntl, info_p, rfcleng);
                    break;

                case 1060:
                    RfcImp.receiveClassExceptionEnd(act_cntl, info_p);
                    break;

                case 1057:
                {
                    // An empty container selects FULL. Otherwise the first received byte decides:
                    // 0x02 selects EXCEPTION_CHAIN, and any other value selects FULL.
                    if(rfcleng == 0)
                    {
                        act_cntl.abapClassExceptionMode = AbapClassException.Mode.FULL;
                    }
                    else
                    {
                        RfcValInfo valinfo=new RfcValInfo();
                        byte[] usageInfo = new byte[1];
                        valinfo.RfcSetValInfoScalar (usageInfo, rfcleng);
                        RfcGetImp.ab_rfcvalue (act_cntl, valinfo, rfcleng);
                        boolean usingChainedExceptions = usageInfo[0] == 0x02;
                        act_cntl.abapClassExceptionMode = usingChainedExceptions ? AbapClassException.Mode.EXCEPTION_CHAIN : AbapClassException.Mode.FULL;
                    }
                    break;
                }

                case 1041:
                case 1042:
                case 1043:
                case 1044:
                case 1045:
                case 1046:
                case 1047:
                    {
                        // Seven ids share this path, and ab_rfcerror receives the actual id.
                        if ( rfcstate != RfcGetState.DATA)
                        {
                            throw new RfcGetException (6,
                                                      "Invalid container sequence: Received extended exception data at an unexpected protocol state: "
                                                      + rfcstate );
                        }
                        RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
                    }
                    break;

                case 1048:
                    RfcImp.receiveCallStack(act_cntl, info_p, rfcleng);
                    break;

                 case 0xFFFF:
                    // Skips the body and sets leave_run; continue goes to the loop condition,
                    // which then ends the loop without readEndCheck.
                    act_cntl.skipData(rfcid, rfcleng);
                    leave_run = 1;
                    continue;

                case 1282:
                    // In DATA the body is skipped before code 9 is thrown; in any other state the
                    // switch breaks straight to readEndCheck.
                    if (rfcstate == RfcGetState.DATA)
                    {
                        act_cntl.skipData(rfcid, rfcleng);
                        throw new RfcGetException(9, 
                                                  "Received a callback from the communication partner");
                    }

                    // In other states the container is ignored
                    break;

                 case 20480:
                 case 20481:
                   // The body is parsed only when container 352 stored a nonzero serialization
                   // format in the server role; otherwise it is skipped. Both paths bypass
                   // readEndCheck.
                   if (act_cntl.serializationFormat != 0)
                   {
                     RfcImp.receiveCbRfcSerializedData (act_cntl,info_p,rfcid, rfcleng);
                     continue;
                   }
                   act_cntl.skipData(rfcid, rfcleng);
                   continue;
                    
                case 16384:
                    // The init handler returns the new state, which decides whether plain 16385 or
                    // compressed 16386 segments are accepted.
                    rfcstate = RfcImp.receiveBasXMLInit(act_cntl, info_p, rfcleng);
                    break;
                    
                case 16385:
                    if (rfcstate != RfcGetState.BASXML_DATA)
                    {
                        throw new RfcGetException(6, "Invalid container sequence: " +
                                                  "Received basXML segment at an unexpected protocol state: " + rfcstate);
                    }

                    RfcImp.receiveBasXMLData(act_cntl, info_p, rfcleng);
                    break;

                case 16386:
                    if (rfcstate != RfcGetState.BASXML_COMPRESSED_DATA)
                    {
                        throw new RfcGetException(6, "Invalid container sequence: " +
                                                  "Received compressed basXML segment at an unexpected protocol state: " + rfcstate);
                    }

                    RfcImp.receiveBasXMLCompressedData(act_cntl, info_p, rfcleng);
                    break;

                case 16387:
                    // Accepted with no body read and no state change.
                    break;

                case 16388:
                    // Finishing basXML always returns the state to DATA.
                    RfcImp.receiveBasXMLFinish(info_p);
                    rfcstate = RfcGetState.DATA;
                    break;
                    
                case 15362:
                    // receiveXMLParameter takes no stream, so the body is skipped afterwards here.
                    RfcImp.receiveXMLParameter(info_p);
                
                    // Skip over the Container
                    act_cntl.skipData(rfcid, rfcleng);
                    continue;

                case 15365:
                    // A true result leads to readEndCheck through break, while false skips the
                    // container instead.
                    if (RfcImp.receiveXMLData(act_cntl, info_p, rfcleng))
                        break;
                    
                    // Skip over the Container
                    act_cntl.skipData(rfcid, rfcleng);
                    continue;

                default:
                       {
                           // Ids with no case are skipped, so they do not stop the loop.
                           act_cntl.skipData(rfcid, rfcleng);
                           continue;
                       }
                }

             // Runs after every case that breaks, as the closing check for the container just
             // handled.
             act_cntl.readEndCheck(rfcid);

         } while (leave_run == 0);

      // Reached only after a terminating container set leave_run.
      return 0;
      }


}
