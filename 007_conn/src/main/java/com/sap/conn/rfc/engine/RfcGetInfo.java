/*
 * Holds the per-call receive state that RfcGet fills container by container. It keeps parameter
 * and table arrays, the name currently being read, table counters and handles, complex and basXML
 * parsing state, exception message fields and the delta log entry.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.BasXMLParser;
import com.sap.conn.jco.rt.DefaultRemoteContext;
import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;

final class RfcGetInfo {
    static final int STATE_XRFC_INITIAL = 0x00;
    static final int STATE_XRFC_CHECK = 0x01;
    static final int STATE_XRFC_RECEIVING = 0x02;
    static final int STATE_XRFC_DISCARDING = 0x03;

    RfcValInfo fbInfo;
    // for the functions import, export and all that
    IRfcParameter exporting_abap[];
    IRfcParameter importing_abap[];
    IRfcParameter changing_abap[];
    // for the table parameters
    IRfcTable tables[];
    // parameter and table descriptions used by RfcGet, RfcImp and RfcGetImp
    IRfcParameter ddescr_imp[];
    IRfcParameter ddescr_exp[];
    IRfcParameter ddescr_chn[];
    IRfcTable tdescr[];
    /**
     * Set by containers 513, 517 and 769 and by delta container 821; the next value or table
     * container works on this name.
     */
    String name;
    int tab_fill, tab_leng;
    IRfcTable tab_tabh, tab_tabh_compr, tab_tabh_delta;
    int complexParameterState = 0;

    IRfcComplexParameter complexParameter;
    BasXMLParser basXmlParser;


        // for exception
    String msgId;
    char msgTy;
    String msgNo;
    String msgv1, msgv2, msgv3, msgv4;
    String errId;

        //for DM
    TableDeltaLogEntry dmLogEntry = new TableDeltaLogEntry();
    DefaultRemoteContext remoteContext=null;
    RepositoryProvider repositoryProvider;

}
