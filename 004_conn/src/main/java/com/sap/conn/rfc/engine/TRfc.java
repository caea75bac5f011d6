/*
 * Sends a function call as transactional, or queued when a queue name is given. rfcQueueInsert
 * fills one ARFCSSTATE row with the TID parts, destination, LUW counter, function name and the
 * optional queue flag. rfcRecord then runs the call on a temporary type-3 control whose
 * RfcTypePlayback channel has been given the ARFCSDATA table and header. Afterwards rfcQueueInsert
 * calls ab_rfcput on the original control and calls ARFC_DEST_SHIP with the state and data tables.
 * The temporary control is always closed and released.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.data.ARfcSDataHeader;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class TRfc
{
  public static final int RFC_PB_WITH_STATE = 1;
  public static final int RFC_PB_CHECK = 2;
  private TRfc()
  {
  }

  static void rfcQueueInsert(RfcIoOpenCntl act_cntl, String function,
                             IRfcParameter[] exporting,
                             IRfcTable[] tables,
                             String qname, String tid,
                             boolean supportsASXML, AbapClassException.Mode classExceptionMode)
                             throws RfcException, RfcInvalidConfigurationException
  {
    ARFCSDATA arfcsdata = new ARFCSDATA(act_cntl, "DATA");
    ARFCSSTATE arfcstate = new ARFCSSTATE(act_cntl, "STATE");
    ARfcSDataHeader arfc_header = new ARfcSDataHeader();
    // The state table gets exactly one row, and every column written below belongs to it.
    DefaultTable state = arfcstate.getTable();
    state.appendRow();
    // The TID is split into parts that fill columns 0 to 3 and the header; each encodeCHAR is
    // followed by setEdited for the same column.
    String [] tid_fields = ARFCTIDStructure.splitARFCFieldsFromTID(tid);
    arfc_header.setTIDFields(tid_fields);
    state.encodeCHAR(tid_fields[0],  0);
    state.setEdited(0);
    state.encodeCHAR(tid_fields[1], 1);
    state.setEdited(1);
    state.encodeCHAR(tid_fields[2], 2);
    state.setEdited(2);
    state.encodeCHAR(tid_fields[3], 3);
    state.setEdited(3);

    arfc_header.setDestination(act_cntl.destination);
    state.encodeCHAR(act_cntl.destination, 4);
    state.setEdited(4);

    // The LUW counter is 1 both in the header and in column 5; column 6 is left untouched.
    arfc_header.setLuwCounter(1);
    state.encodeNUM(1L, 5);
    state.setEdited(5);

    state.encodeCHAR(function, 7);
    state.setEdited(7);

    arfc_header.setBlockCounter(1);

    // For a queue name such as "myq", column 16 receives 48 chars: 44 '\0', then "IMYQ".
    if (qname != null)
    {
      // 44 leading zero chars, then the 'I' flag followed by the upper-cased queue name
      char[] fillBlanks = new char[44];
      // The capacity 45 plus the name length matches the final length exactly.
      StringBuilder qFlagNameBuf = new StringBuilder(45+qname.length());
      qFlagNameBuf.append(fillBlanks);
      qFlagNameBuf.append('I');
      for (int i = 0, n = qname.length(); i < n; i++)
        qFlagNameBuf.append(Character.toUpperCase(qname.charAt(i)));

      state.encodeCHAR(qFlagNameBuf.toString(), 16);
      state.setEdited(16);
    }

    // Recording happens before anything is sent, so a failed call stops before ARFC_DEST_SHIP.
    rfcRecord(function, exporting, tables, arfcsdata, arfc_header, act_cntl, supportsASXML, classExceptionMode);

    try
    {
      // An I/O failure is traced and rethrown as RfcException, and ARFC_DEST_SHIP is then not
      // called.
      RfcPut.ab_rfcput(act_cntl, 1284);
    } 
    catch (RfcIoException ioEx)
    {
      if (act_cntl.trace)
      {
        StringBuilder text = new StringBuilder(70);
        text.append("Error> rfcQueueInsert [");
        text.append(act_cntl.hrfc);
        text.append("] : failed to send ARFC_Agent container");
        text.append(JCoRuntime.CRLF);
        Trc.ab_rfctrc(text.toString());
      }
      throw new RfcException(ioEx);
    }

    
    // State table first, then data table, in the order given to ARFC_DEST_SHIP.
    TableParameter[] arfcTables = new TableParameter[2];
    arfcTables[0] = arfcstate;
    arfcTables[1] = arfcsdata;
    act_cntl.RfcCallReceive("ARFC_DEST_SHIP", null, null, null, arfcTables, function);
  }

  private static void rfcRecord(String function, IRfcParameter[] exporting, IRfcTable[] tables, ARFCSDATA itab_h, 
                                ARfcSDataHeader header, RfcIoOpenCntl org_cntl, boolean supportsASXML, AbapClassException.Mode classExceptionMode)
    throws RfcException, RfcInvalidConfigurationException  
  { 
    // Checked before opening, so no temporary control is taken for a null handle.
    if (org_cntl == null)
      throw new RfcException(18,"RFC handle is <null>",104,0L,true);

    RfcIoOpenCntl loc_cntl = null;
    
    try
    {
      // With null options, trace comes from the global setting, but it is overwritten from
      // org_cntl below.
      loc_cntl = RfcIoControl.ab_rfcopen("<trfc client>", org_cntl.destination, 3, null);
    
      // ab_rfcopen returns null when the new control ended up closed.
      if (loc_cntl == null)
        throw new  RfcException(18,"RfcOpen for tRFC failed",104,0L,true);
    
      // The cast requires the channel of a type-3 open to be RfcTypePlayback; otherwise a
      // ClassCastException is thrown.
      RfcTypePlayback cntl = (RfcTypePlayback) loc_cntl.channel;
      cntl.itab_h = itab_h;
      cntl.key = header;

      // Codepages, PCS, identity, partner and serialization settings are copied from the original
      // control, so the call on loc_cntl runs with the same settings.
      loc_cntl.setCodepage(org_cntl.getCodepage());
      loc_cntl.setCommunicationCodepage(org_cntl.getCommunicationCodepage());
      loc_cntl.pcs = org_cntl.pcs;
      loc_cntl.real_pcs = org_cntl.real_pcs;
      loc_cntl.trace = org_cntl.trace;
    
      loc_cntl.destination = org_cntl.destination;
      loc_cntl.userid = org_cntl.userid;
      loc_cntl.own_type = org_cntl.own_type;
      loc_cntl.own_rel = org_cntl.own_rel;
      loc_cntl.rfc_role = org_cntl.rfc_role;
      loc_cntl.target = org_cntl.target;
      loc_cntl.inetAddress = org_cntl.inetAddress;
      loc_cntl.mysapsso2 = org_cntl.mysapsso2;
      loc_cntl.th_client_id = org_cntl.th_client_id;
      loc_cntl.lang = org_cntl.lang;
      loc_cntl.version = org_cntl.version;
      loc_cntl.serializationFormatRead = org_cntl.serializationFormatRead;
      loc_cntl.serializationFormatWrite = org_cntl.serializationFormatWrite;
      loc_cntl.serializationFormatFix = org_cntl.serializationFormatFix;
      loc_cntl.stateless = false;
      loc_cntl.RfcCall(function, exporting, null, null, tables, supportsASXML, classExceptionMode, null);
    } finally 
    { 
      // Runs even when RfcCall throws, so the temporary control always goes back to the pool.
      if (loc_cntl != null)
      {
        loc_cntl.RfcClose(); 
        RfcIoControl.release(loc_cntl);  
      }
    }
  }
}
