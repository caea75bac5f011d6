/*
 * Part of the backend stand-in (BackendStandIn): its answer to IDOCTYPE_READ_COMPLETE, the function
 * module the IDoc library's repository reads the metadata of an IDoc type with (imports PI_IDOCTYP,
 * PI_CIMTYP, PI_RELEASE, PI_APPLREL; exports PE_RELEASE, PE_APPLREL; tables PT_SEGMENTS, PT_FIELDS;
 * exception OBJECT_UNKNOWN). The repository file has no IDoc section, so IDoc types are read from
 * its structures:
 * - an IDoc type is a structure of the file; with an extension (PI_CIMTYP) the structure named by
 *   the extension is read instead (it holds all segments of the extended type), and both have to
 *   be structures of the file, else OBJECT_UNKNOWN
 * - each STRUCTURE or TABLE field of that structure is a top-level segment: the field name is the
 *   segment type, the name of the field's structure (a table's line) the segment definition, the
 *   field's description the segment's; a STRUCTURE field occurs exactly once (OCCMIN 1, OCCMAX 1),
 *   a TABLE field any number of times (OCCMIN 0, OCCMAX 9999999999)
 * - the elementary fields of a segment's structure are its fields, in their order, one after the
 *   other from offset 0, with their length in characters; DATATYPE is DATS, TIMS or NUMC for the
 *   types DATE, TIME and NUM, CHAR for all others
 * - the STRUCTURE and TABLE fields of a segment's structure are its child segments, by the same
 *   rules; PT_SEGMENTS lists a segment, then those below it
 * - the file holds no releases: PE_RELEASE and PE_APPLREL give back PI_RELEASE and PI_APPLREL
 */
package standin.backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

final class IDocTypeAnswer {

    static final String NAME = "IDOCTYPE_READ_COMPLETE";

    private IDocTypeAnswer() {
    }

    /**
     * The interface of IDOCTYPE_READ_COMPLETE: character fields, OCCMIN, OCCMAX, INTLEN and OFFSET
     * NUMC.
     */
    static JCoFunctionTemplate template() {
        JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
        imports.add("PI_IDOCTYP", JCoMetaData.TYPE_CHAR, 30, 60, 2);
        imports.add("PI_CIMTYP", JCoMetaData.TYPE_CHAR, 30, 60, 3);
        imports.add("PI_RELEASE", JCoMetaData.TYPE_CHAR, 4, 8, 3);
        imports.add("PI_APPLREL", JCoMetaData.TYPE_CHAR, 4, 8, 3);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("EXPORTS");
        exports.add("PE_RELEASE", JCoMetaData.TYPE_CHAR, 4, 8, 4);
        exports.add("PE_APPLREL", JCoMetaData.TYPE_CHAR, 4, 8, 4);
        exports.lock();
        JCoListMetaData tables = JCo.createListMetaData("TABLES");
        tables.add("PT_SEGMENTS", JCoMetaData.TYPE_TABLE, record("IDOC_SEGMENT_DEF",
            new String[] { "SEGMENTTYP", "SEGMENTDEF", "PARSEG", "OCCMIN", "OCCMAX", "DESCRP" },
            new int[] { 30, 30, 30, 10, 10, 60 }, new boolean[] { false, false, false, true, true, false }), 0);
        tables.add("PT_FIELDS", JCoMetaData.TYPE_TABLE, record("IDOC_FIELD_DEF",
            new String[] { "SEGMENTTYP", "FIELDNAME", "DATATYPE", "INTLEN", "OFFSET", "DESCRP" },
            new int[] { 30, 30, 4, 6, 6, 60 }, new boolean[] { false, false, false, true, true, false }), 0);
        tables.lock();
        return JCo.createFunctionTemplate(NAME, imports, exports, null, tables,
            new AbapException[] { new AbapException("OBJECT_UNKNOWN", "The IDoc type is unknown") });
    }

    private static JCoRecordMetaData record(String name, String[] fields, int[] lengths, boolean[] numeric) {
        JCoRecordMetaData record = JCo.createRecordMetaData(name);
        int offset = 0;
        for (int i = 0; i < fields.length; i++) {
            record.add(fields[i], numeric[i] ? JCoMetaData.TYPE_NUM : JCoMetaData.TYPE_CHAR, lengths[i], offset,
                2 * lengths[i], 2 * offset);
            offset += lengths[i];
        }
        record.setRecordLength(offset, 2 * offset);
        record.lock();
        return record;
    }

    static void answer(JCoFunction function, BackendStandIn.Repository repository) throws AbapException {
        JCoParameterList imports = function.getImportParameterList();
        String iDocType = imports.getString("PI_IDOCTYP");
        String extension = imports.getString("PI_CIMTYP");
        JCoRecordMetaData type = structure(repository, iDocType);
        if (type != null && extension.length() > 0)
            type = structure(repository, extension);
        if (type == null)
            throw new AbapException("OBJECT_UNKNOWN", "IDoc type " + iDocType
                + (extension.length() > 0 ? "|" + extension : "") + " is unknown");
        function.getExportParameterList().setValue("PE_RELEASE", imports.getString("PI_RELEASE"));
        function.getExportParameterList().setValue("PE_APPLREL", imports.getString("PI_APPLREL"));
        JCoParameterList tables = function.getTableParameterList();
        appendSegments(tables.getTable("PT_SEGMENTS"), tables.getTable("PT_FIELDS"), repository, type, "");
    }

    private static JCoRecordMetaData structure(BackendStandIn.Repository repository, String name) {
        JCoRecordMetaData record = repository.record(name);
        return record == null || BackendStandIn.isTableType(record) ? null : record;
    }

    /**
     * The segments below parent (blank for the top level) that the structure and table fields of
     * record stand for, each followed by its fields and the segments below it.
     */
    private static void appendSegments(JCoTable segments, JCoTable fields, BackendStandIn.Repository repository,
        JCoRecordMetaData record, String parent) {
        for (int i = 0; i < record.getFieldCount(); i++) {
            int type = record.getType(i);
            if (!BackendStandIn.isNested(type))
                continue;
            JCoRecordMetaData segment = record.getRecordMetaData(i);
            if (segment == null)
                segment = repository.record(record.getRecordTypeName(i));
            if (segment == null)
                continue;
            segments.appendRow();
            segments.setValue("SEGMENTTYP", record.getName(i));
            segments.setValue("SEGMENTDEF", segment.getName());
            segments.setValue("PARSEG", parent);
            segments.setValue("OCCMIN", type == JCoMetaData.TYPE_STRUCTURE ? "1" : "0");
            segments.setValue("OCCMAX", type == JCoMetaData.TYPE_STRUCTURE ? "1" : "9999999999");
            segments.setValue("DESCRP", record.getDescription(i));
            int offset = 0;
            for (int f = 0; f < segment.getFieldCount(); f++) {
                int fieldType = segment.getType(f);
                if (BackendStandIn.isNested(fieldType))
                    continue;
                fields.appendRow();
                fields.setValue("SEGMENTTYP", record.getName(i));
                fields.setValue("FIELDNAME", segment.getName(f));
                fields.setValue("DATATYPE", fieldType == JCoMetaData.TYPE_DATE ? "DATS"
                    : fieldType == JCoMetaData.TYPE_TIME ? "TIMS" : fieldType == JCoMetaData.TYPE_NUM ? "NUMC" : "CHAR");
                fields.setValue("INTLEN", segment.getLength(f));
                fields.setValue("OFFSET", offset);
                fields.setValue("DESCRP", segment.getDescription(f));
                offset += segment.getLength(f);
            }
            appendSegments(segments, fields, repository, segment, record.getName(i));
        }
    }
}
