package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;

import java.util.HashMap;

/**
 * The interfaces of the IDoc functions, which are fixed, so they are described here instead of
 * being read from a repository. Every table parameter of a function taken from here is a
 * {@link RawTable}.
 * <ul>
 * <li>IDOC_INBOUND_ASYNCHRONOUS: tables IDOC_CONTROL_REC_40 (EDI_DC40) and IDOC_DATA_REC_40 (EDI_DD40)</li>
 * <li>IDOC_INBOUND_IN_QUEUE: import QUEUE_NAME, tables IDOC_CONTROL_REC_40 and IDOC_DATA_QUEUE
 * (EDI_DD40 followed by IDOCTYP and CIMTYP, the IDoc type and extension of the row's IDoc)</li>
 * <li>INBOUND_IDOC_PROCESS (IDoc version 2): tables IDOC_CONTROL (EDI_DC) and IDOC_DATA (EDI_DD),
 * laid out as EDI_DC40 and EDI_DD40</li>
 * </ul>
 * The _WITH_BINARY_DATA forms have the same parameters, but the segment data SDATA is a byte
 * field, which holds the characters in the partner's code page.
 */
public class JCoStaticRepository {

    /** Fields of a data record before the segment data, and their lengths. */
    private static final String[] DATA_FIELDS = { "SEGNAM", "MANDT", "DOCNUM", "SEGNUM", "PSGNUM", "HLEVEL" };
    private static final int[] DATA_LENGTHS = { 30, 3, 16, 6, 6, 2 };
    static final int SDATA_LENGTH = 1000;

    private final HashMap<String, JCoFunctionTemplate> templates = new HashMap<String, JCoFunctionTemplate>();

    JCoStaticRepository() {
        final JCoRecordMetaData control40 = createControlMetaData("EDI_DC40");
        final JCoRecordMetaData control = createControlMetaData("EDI_DC");
        for (int binary = 0; binary < 2; binary++) {
            final String suffix = (binary == 1) ? "_WITH_BINARY_DATA" : "";
            addTemplate("IDOC_INBOUND_ASYNCHRONOUS" + suffix, null, "IDOC_CONTROL_REC_40", control40,
                "IDOC_DATA_REC_40", createDataMetaData("EDI_DD40", binary == 1, false));
            addTemplate("IDOC_INBOUND_IN_QUEUE" + suffix, "QUEUE_NAME", "IDOC_CONTROL_REC_40", control40,
                "IDOC_DATA_QUEUE", createDataMetaData("EDI_DD40", binary == 1, true));
            addTemplate("INBOUND_IDOC_PROCESS" + suffix, null, "IDOC_CONTROL", control,
                "IDOC_DATA", createDataMetaData("EDI_DD", binary == 1, false));
        }
    }

    /**
     * @return a new function with RawTable table parameters, or null if name is no IDoc function
     */
    public JCoFunction getFunction(String name) {
        final JCoFunctionTemplate template = templates.get(name);
        if (template == null) {
            return null;
        }
        final JCoFunction function = template.getFunction();
        final JCoParameterList tables = function.getTableParameterList();
        for (int i = 0; i < tables.getFieldCount(); i++) {
            tables.setValue(i, new RawTable(tables.getMetaData().getRecordMetaData(i)));
        }
        return function;
    }

    private void addTemplate(String name, String queueParameter, String controlTable, JCoRecordMetaData control,
      String dataTable, JCoRecordMetaData data) {
        JCoListMetaData imports = null;
        if (queueParameter != null) {
            imports = JCo.createListMetaData("IMPORTS");
            imports.add(queueParameter, JCoMetaData.TYPE_CHAR, 24, 48, 2);
            imports.lock();
        }
        final JCoListMetaData tables = JCo.createListMetaData("TABLES");
        tables.add(controlTable, JCoMetaData.TYPE_TABLE, control, 0);
        tables.add(dataTable, JCoMetaData.TYPE_TABLE, data, 0);
        tables.lock();
        templates.put(name, JCo.createFunctionTemplate(name, imports, null, null, tables, null));
    }

    /**
     * The fields of the control record of the IDoc documents, all characters.
     */
    private static JCoRecordMetaData createControlMetaData(String name) {
        final IDocRecordMetaData controlRecord = JCoIDocDocument.getControlRecordMetaData();
        final JCoRecordMetaData metaData = JCo.createRecordMetaData(name);
        int offset = 0;
        for (int i = 0; i < controlRecord.getNumFields(); i++) {
            offset = addChar(metaData, controlRecord.getName(i), controlRecord.getByteLength(i), offset);
        }
        metaData.setRecordLength(offset, 2 * offset);
        metaData.lock();
        return metaData;
    }

    /**
     * SEGNAM, MANDT, DOCNUM, SEGNUM, PSGNUM, HLEVEL and SDATA; withTypes adds IDOCTYP and CIMTYP.
     */
    private static JCoRecordMetaData createDataMetaData(String name, boolean binary, boolean withTypes) {
        final JCoRecordMetaData metaData = JCo.createRecordMetaData(name);
        int offset = 0;
        for (int i = 0; i < DATA_FIELDS.length; i++) {
            offset = addChar(metaData, DATA_FIELDS[i], DATA_LENGTHS[i], offset);
        }
        int ucOffset = 2 * offset;
        if (binary) {
            metaData.add("SDATA", JCoMetaData.TYPE_BYTE, SDATA_LENGTH, offset, SDATA_LENGTH, ucOffset);
            offset += SDATA_LENGTH;
            ucOffset += SDATA_LENGTH;
        }
        else {
            metaData.add("SDATA", JCoMetaData.TYPE_CHAR, SDATA_LENGTH, offset, 2 * SDATA_LENGTH, ucOffset);
            offset += SDATA_LENGTH;
            ucOffset += 2 * SDATA_LENGTH;
        }
        if (withTypes) {
            metaData.add("IDOCTYP", JCoMetaData.TYPE_CHAR, 30, offset, 60, ucOffset);
            metaData.add("CIMTYP", JCoMetaData.TYPE_CHAR, 30, offset + 30, 60, ucOffset + 60);
            offset += 60;
            ucOffset += 120;
        }
        metaData.setRecordLength(offset, ucOffset);
        metaData.lock();
        return metaData;
    }

    private static int addChar(JCoRecordMetaData metaData, String fieldName, int length, int offset) {
        metaData.add(fieldName, JCoMetaData.TYPE_CHAR, length, offset, 2 * length, 2 * offset);
        return offset + length;
    }
}
