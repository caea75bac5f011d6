package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class AbapRepository extends BasicRepository {

    /**
     * Passed as import parameter 3 of the field info call; this value asks the first call for the
     * NUC layout.
     */
    protected static final byte[] ddifFieldInfoGetNUC = new byte[]{(byte) 1};
    /**
     * Passed as import parameter 3 of the second field info call, which asks for the UC layout.
     */
    protected static final byte[] ddifFieldInfoGetUC = new byte[]{(byte) 2};

    class DDICHelper {

        DefaultRecordMetaData queryRecordMetaData(String recordName,
                                                  InternalDestination destination,
                                                  boolean useRepositoryPool) throws JCoException {

            DefaultRecordMetaData meta = null;
            ClientConnection client = null;
            try {
                // The version picks one of four query paths; a version below 200 matches none of
                // them, so the method returns null without executing a query.
                final int version = getVersion();

                if (Trace.isOn(8))
                {
                    final StringBuilder sb =
                        new StringBuilder(150).append("[JCoAPI] JCoRepository.queryRecordMetaData(")
                                              .append(recordName).append(") for repository ").append(name)
                                              .append(" version ").append(version).append(" using ")
                                              .append(useRepositoryPool ? "repository destination " : "destination ")
                                              .append(destination != null ? destination.getDestinationName() : "<null>");
                    // The tenant is named in the trace only outside the default context.
                    if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
                        sb.append(" for tenant ").append(context.getTenant());

                    Trace.fireTrace(8, sb.toString());
                }

                // Acquired before the try body runs any query, so the finally block can always
                // release it; it stays null if getClient throws.
                client = getClient(destination, useRepositoryPool);
                String commentInfo = client.getAttributes().getSystemID();
                if (version >= 200 && version < 300) {
                    JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction();
                    rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
                    client.execute(rfcGetStructureDefinition, AbapRepository.this);
                    JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0); // FIELDS, IMPORT
                    final int num_rows = fields.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    for (int irow = 0; irow < num_rows; irow++) {
                        fields.setRow(irow);
                        String stype = fields.getString(6);
                        // An empty type string maps to a blank character, because charAt(0) would
                        // throw on it.
                        int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
                        meta.add(fields.getString(1), ptype,        // FIELDNAME, IMPORT
                                 fields.getInt(4),                  // OFFSET, IMPORT (nuc)
                                 fields.getInt(3), 0, 0,            // LENGTH, IMPORT (nuc)
                                 fields.getInt(5), null, null, null);
                    }
                    meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0);
                    // Resets the table cursor after the loop left it on the last row.
                    fields.firstRow();
                } else if (version >= 300 && version < 400) {
                    JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction();
                    rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
                    client.execute(rfcGetStructureDefinition, AbapRepository.this);
                    JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0); // FIELDS, IMPORT
                    final int num_rows = fields.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0); // EXIT_LEN
                    for (int irow = 0; irow < num_rows; irow++) {
                        fields.setRow(irow);
                        String stype = fields.getString(6);
                        int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
                        meta.add(fields.getString(1), ptype,        // FIELDNAME, IMPORT
                                 fields.getInt(4),                  // OFFSET, IMPORT (nuc)
                                 fields.getInt(3), 0, 0,            // LENGTH, IMPORT (nuc)
                                 fields.getInt(5), null, null, null);
                    }
                    fields.firstRow();
                } else if (version >= 400 && version < 462) {
                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
                    ddifImports.setValue(0, recordName); // TABNAME, IMPORT
                    ddifImports.setValue(1, "X"); // all, IMPORT
                    ddifImports.setActive(2, false); // LANGU, IMPORT
                    ddifImports.setActive(3, false);
                    ddifExports.setActive(2, false); // NOT_FOUND, EXPORT
                    ddifExports.setActive(3, false); // KEYFIELDS, EXPORT
                    client.execute(ddifFieldInfoGet, AbapRepository.this);
                    JCoStructure x030l_wa = ddifExports.getStructure(1); // GLOBTYPE, EXPORT, x030l
                    JCoStructure dfies_wa = ddifExports.getStructure(0);
                    JCoTable dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0); // DFIES_TAB, EXPORT
                    int num_rows = dfies_tab.getNumRows();
                    // An empty field table means the name had no fields, so the call is repeated
                    // with ROLLNAME from the work area. The other imports keep their values from
                    // the first call.
                    if (num_rows == 0) {
                        ddifImports.setValue(0, dfies_wa.getString(6)); // ROLLNAME
                        client.execute(ddifFieldInfoGet, AbapRepository.this);
                    }
                    // Read again because the second call may have filled the table.
                    num_rows = dfies_tab.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    // The record length is read after the retry, so it describes whichever call
                    // ran last.
                    meta.setRecordLength(x030l_wa.getInt(7), 0); // LENG
                    for (int irow = 0; irow < num_rows; irow++) {
                        dfies_tab.setRow(irow);
                        String stype = dfies_tab.getString(13); // DATATYPE
                        int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
                        meta.add(dfies_tab.getString(1), ptype,     // FIELDNAME
                                 dfies_tab.getInt(9),               // OFFSET
                                 dfies_tab.getInt(4), 0, 0,         // LENG
                                 dfies_tab.getInt(11),              // DECIMALS
                                 dfies_tab.getString(27),           // CONVEXIT
                                 dfies_tab.getString(6), null);     // ROLLNAME
                    }
                    dfies_tab.firstRow();
                } else if (version >= 462) {
                    JCoStructure dfies_wa;
                    JCoTable             dfies_tab = null;  // DFIES_TAB, EXPORT

                    JCoTable dfies_tab_UC = null;
                    JCoStructure x030l_wa;       // GLOBTYPE, EXPORT, x030l

                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();

                    // Without Unicode info, parameter 3 is switched off and only one call is made,
                    // leaving every UC variable null.
                    if (containsUnicodeInfo) {
                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                    } else {
                        ddifImports.setActive(3, false);
                    }

                    // first call of ddif_fieldinfo_get
                    ddifImports.setValue(0, recordName); // TABNAME, IMPORT
                    ddifImports.setValue(1, "X"); // all, IMPORT
                    ddifImports.setActive(2, false); // LANGU, IMPORT
                    ddifExports.setActive(2, false); // NOT_FOUND, EXPORT

                    client.execute(ddifFieldInfoGet, AbapRepository.this);

                    dfies_wa = ddifExports.getStructure(0);
                    x030l_wa = ddifExports.getStructure(1);
                    JCoTable lines_descr = ddifExports.getTable(3);
                    dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);

                    JCoStructure dfies_wa_UC = null;
                    JCoStructure x030l_wa_UC = null; // GLOBTYPE, EXPORT, x030l_UC
                    JCoTable lines_descr_UC = null;

                    if (containsUnicodeInfo) {

                        // second call of ddif_fieldinfo_get
                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                        ddifExports = ddifFieldInfoGet.getExportParameterList();

                        ddifImports.setValue(0, recordName); // TABNAME, IMPORT
                        ddifImports.setValue(1, "X"); // all, IMPORT
                        ddifImports.setActive(2, false); // LANGU, IMPORT
                        ddifImports.setValue(3, ddifFieldInfoGetUC);
                        ddifExports.setActive(2, false); // NOT_FOUND, EXPORT

                        client.execute(ddifFieldInfoGet, AbapRepository.this);

                        dfies_wa_UC = ddifExports.getStructure(0);
                        x030l_wa_UC = ddifExports.getStructure(1);
                        lines_descr_UC = ddifExports.getTable(3);
                        dfies_tab_UC = ddifFieldInfoGet.getTableParameterList().getTable(0);
                    }

                    meta = new DefaultRecordMetaData(recordName);
                    boolean isStructureLineType = false;
                    // 'L' marks a table type. If its single line is a structure, the fields come
                    // from that line's nested table, and the line type name becomes typeName.
                    if (x030l_wa.getChar(11) == 'L') { // DATATYPE
                        if (lines_descr.getNumRows() == 1 && "STRU".equals(lines_descr.getString(1))) { // DDTYPE
                            dfies_tab = lines_descr.getTable(2);
                            if (lines_descr_UC != null) {
                                dfies_tab_UC = lines_descr_UC.getTable(2);
                            }
                            meta.typeName = lines_descr.getString(0); // TYPENAME
                            isStructureLineType = true;

                        } else if (dfies_tab.getNumRows() == 0) { // if nuc info missing
                            dfies_tab.copyFrom(dfies_wa);
                            if (dfies_wa_UC != null) {
                                dfies_tab_UC.copyFrom(dfies_wa_UC);
                            }
                            if (lines_descr.getNumRows() == 0) {
                                String rollName = dfies_wa.getString(6); // ROLLNAME
                                if (rollName.length() > 0) {
                                    meta.typeName = rollName;
                                }
                            }
                        }
                    }

                    // Nested type 1 means bit 0 of FLAG3 is set and bit 1 is clear. For example,
                    // 0x01 qualifies, while 0x03 does not.
                    byte flag3 = x030l_wa.getByteArray(16)[0]; // FLAG3, EXPORT, x030l
                    boolean isNestedType1 = ((flag3 & 0x01) != 0 && (flag3 & 0x02) == 0); //ABAP_TYPE1: CHECK(FLAG3 BIT0) and nested flag

                    // The UC length is 0 when no second call was made.
                    meta.setRecordLength(x030l_wa.getInt(7), x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7)); //LENG

                    // Flat metadata exists only for nested type 1, and it is filled after
                    // constructMetaData has added the fields.
                    meta.flatMetaData = isNestedType1 ? new DefaultRecordMetaData.FlatMetaData(true) : null;
                    meta = constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC,
                                             meta, null, 0, 0, 1);

                    if (meta.flatMetaData != null) {
                        meta.flatMetaData.constructMetaData(meta);
                    }

                    // The structure line type is also registered under its own name, as a copy
                    // whose typeName is cleared.
                    if (isStructureLineType) {
                        DefaultRecordMetaData meta_new = new DefaultRecordMetaData(meta.typeName);
                        meta_new.copy(meta);
                        meta_new.recName = meta.typeName;
                        meta_new.typeName = null;
                        if (meta_new.numOdata > 0 && checkNestedType1(meta_new)) {
                            meta_new.createFlatMetaData(true);
                        }
                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
                        // A copy is stored only when it differs from the one already cached, so
                        // repeated queries leave equal entries untouched.
                        if (!meta_new.equals(cached)) {
                            addRecordMetaData(meta_new);
                        }
                    }
                    meta.comment = commentInfo;
                    DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
                    if (!meta.equals(cached)) {
                        addRecordMetaData(meta);
                    }
                }
            } finally {
                if (client != null) {
                    // Release happens even when a query throws.
                    releaseClient(client, destination);
                }
            }
            if (meta != null) {
                // Locked only after the connection is released and all fields have been added;
                // nothing may be added to it afterwards.
                meta.lock();
            }
            return meta;
        }
    }
}
