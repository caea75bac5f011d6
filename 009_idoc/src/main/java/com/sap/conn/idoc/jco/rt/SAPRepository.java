package com.sap.conn.idoc.jco.rt;

import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.rt.DefaultIDocRecordMetaData;
import com.sap.conn.idoc.rt.DefaultIDocRepository;
import com.sap.conn.idoc.rt.DefaultIDocSegmentMetaData;
import com.sap.conn.idoc.rt.trace.Trace;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.DefaultConnectionManager;

import java.util.HashMap;

/**
 * An IDoc repository that reads the metadata of an IDoc type from the backend system when it is
 * first asked for, with the function IDOCTYPE_READ_COMPLETE over a repository connection of the
 * destination:
 * <ul>
 * <li>imports PI_IDOCTYP (CHAR 30, the IDoc type), PI_CIMTYP (CHAR 30, the extension), PI_RELEASE
 * (CHAR 4, the release; blank for the current one) and PI_APPLREL (CHAR 4, the application
 * release; blank for any), all but the first optional</li>
 * <li>exports PE_RELEASE and PE_APPLREL (CHAR 4): the releases of the metadata returned</li>
 * <li>table PT_SEGMENTS, one row per segment type in document order (a segment type, then the
 * types below it): SEGMENTTYP (CHAR 30), SEGMENTDEF (CHAR 30, the segment definition), PARSEG
 * (CHAR 30, the parent segment type, blank for a top-level segment), OCCMIN and OCCMAX (NUMC 10,
 * how often the segment occurs below one parent at least and at most), DESCRP (CHAR 60)</li>
 * <li>table PT_FIELDS, one row per field in the order of the segment data: SEGMENTTYP (CHAR 30),
 * FIELDNAME (CHAR 30), DATATYPE (CHAR 4, the dictionary type: DATS, TIMS and NUMC are dates, times
 * and digits, all others characters), INTLEN (NUMC 6, characters), OFFSET (NUMC 6, the position in
 * the segment data from 0), DESCRP (CHAR 60)</li>
 * <li>exception OBJECT_UNKNOWN: the system does not know the IDoc type or extension</li>
 * </ul>
 */
public class SAPRepository extends DefaultIDocRepository {

    static final long serialVersionUID = 1000L;

    /**
     * Gets the connections of the repository: a repository connection of the destination for each
     * call.
     */
    static final class ConnectionProvider extends DefaultConnectionManager {
        void execute(JCoFunction function, JCoDestination destination) throws JCoException {
            internalExecute(function, destination, true);
        }
    }

    private static ConnectionProvider connectionProvider = null;
    private static JCoFunctionTemplate metaDataTemplate = null;

    private final String destinationName;
    private transient JCoDestination destination;

    protected SAPRepository(JCoDestination destination) {
        super(destination.getDestinationName());
        this.destinationName = destination.getDestinationName();
        this.destination = destination;
    }

    /**
     * @return null if the backend does not know the IDoc type
     * @throws IDocRuntimeException if the call fails; its cause is the JCoException
     */
    @Override
    protected DefaultIDocSegmentMetaData loadRootSegmentMetaData(String iDocType, String iDocTypeExtension,
      String systemRelease, String applicationRelease) {
        final JCoFunction function = getMetaDataTemplate().getFunction();
        final JCoParameterList imports = function.getImportParameterList();
        imports.setValue("PI_IDOCTYP", iDocType);
        imports.setValue("PI_CIMTYP", iDocTypeExtension);
        imports.setValue("PI_RELEASE", systemRelease);
        imports.setValue("PI_APPLREL", applicationRelease);
        try {
            getConnectionProvider().execute(function, getDestination());
        }
        catch (AbapException ex) {
            if ("OBJECT_UNKNOWN".equals(ex.getKey())) {
                return null;
            }
            throw failed(iDocType, iDocTypeExtension, ex);
        }
        catch (JCoException ex) {
            throw failed(iDocType, iDocTypeExtension, ex);
        }
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[IDocRFC] Read the metadata of IDoc type " + iDocType + (iDocTypeExtension.length() > 0
              ? "|" + iDocTypeExtension : "") + " from destination " + destinationName);
        }

        final JCoParameterList exports = function.getExportParameterList();
        final DefaultIDocSegmentMetaData root = new DefaultIDocSegmentMetaData(iDocType, iDocTypeExtension,
          exports.getString("PE_RELEASE"), exports.getString("PE_APPLREL"));
        final HashMap<String, DefaultIDocRecordMetaData> records = new HashMap<String, DefaultIDocRecordMetaData>();
        final JCoTable fields = function.getTableParameterList().getTable("PT_FIELDS");
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            final String segmentType = fields.getString("SEGMENTTYP");
            DefaultIDocRecordMetaData record = records.get(segmentType);
            if (record == null) {
                record = new DefaultIDocRecordMetaData(segmentType);
                records.put(segmentType, record);
            }
            record.addField(fields.getString("FIELDNAME"), fields.getString("DESCRP"),
              getDatatype(fields.getString("DATATYPE")), fields.getInt("INTLEN"), fields.getInt("OFFSET"));
        }
        final HashMap<String, DefaultIDocSegmentMetaData> segmentTypes = new HashMap<String, DefaultIDocSegmentMetaData>();
        final JCoTable segments = function.getTableParameterList().getTable("PT_SEGMENTS");
        for (int i = 0; i < segments.getNumRows(); i++) {
            segments.setRow(i);
            final String segmentType = segments.getString("SEGMENTTYP");
            final String parentType = segments.getString("PARSEG");
            final DefaultIDocSegmentMetaData parent = (parentType.length() == 0) ? root : segmentTypes.get(parentType);
            if (parent == null) {
                throw new IDocRuntimeException("The metadata of IDoc type " + iDocType + " read from destination "
                  + destinationName + " names the parent " + parentType + " of segment type " + segmentType
                  + " after the segment type");
            }
            DefaultIDocRecordMetaData record = records.get(segmentType);
            if (record == null) {
                record = new DefaultIDocRecordMetaData(segmentType);
            }
            final DefaultIDocSegmentMetaData segment = new DefaultIDocSegmentMetaData(segmentType,
              segments.getString("SEGMENTDEF"), segments.getString("DESCRP"), segments.getLong("OCCMIN"),
              segments.getLong("OCCMAX"), record);
            parent.addChild(segment);
            segmentTypes.put(segmentType, segment);
        }
        return root;
    }

    private IDocRuntimeException failed(String iDocType, String iDocTypeExtension, JCoException ex) {
        return new IDocRuntimeException("Reading the metadata of IDoc type " + iDocType
          + (iDocTypeExtension.length() > 0 ? "|" + iDocTypeExtension : "") + " from destination " + destinationName
          + " failed: " + ex.getMessage(), ex);
    }

    /**
     * The destination given, or, once it is no longer valid, the destination now configured under
     * its name.
     */
    private synchronized JCoDestination getDestination() throws JCoException {
        if (destination == null || !destination.isValid()) {
            destination = JCoDestinationManager.getDestination(destinationName);
        }
        return destination;
    }

    private static synchronized ConnectionProvider getConnectionProvider() {
        if (connectionProvider == null) {
            connectionProvider = new ConnectionProvider();
        }
        return connectionProvider;
    }

    private static IDocDatatype getDatatype(String dictionaryType) {
        if ("DATS".equals(dictionaryType)) {
            return IDocDatatype.DATE;
        }
        if ("TIMS".equals(dictionaryType)) {
            return IDocDatatype.TIME;
        }
        if ("NUMC".equals(dictionaryType)) {
            return IDocDatatype.NUMERIC;
        }
        return IDocDatatype.STRING;
    }

    private static synchronized JCoFunctionTemplate getMetaDataTemplate() {
        if (metaDataTemplate == null) {
            final JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
            imports.add("PI_IDOCTYP", JCoMetaData.TYPE_CHAR, 30, 60, 2);
            imports.add("PI_CIMTYP", JCoMetaData.TYPE_CHAR, 30, 60, 3);
            imports.add("PI_RELEASE", JCoMetaData.TYPE_CHAR, 4, 8, 3);
            imports.add("PI_APPLREL", JCoMetaData.TYPE_CHAR, 4, 8, 3);
            imports.lock();
            final JCoListMetaData exports = JCo.createListMetaData("EXPORTS");
            exports.add("PE_RELEASE", JCoMetaData.TYPE_CHAR, 4, 8, 4);
            exports.add("PE_APPLREL", JCoMetaData.TYPE_CHAR, 4, 8, 4);
            exports.lock();
            final JCoListMetaData tables = JCo.createListMetaData("TABLES");
            tables.add("PT_SEGMENTS", JCoMetaData.TYPE_TABLE, createRecordMetaData("IDOC_SEGMENT_DEF",
              new String[] { "SEGMENTTYP", "SEGMENTDEF", "PARSEG", "OCCMIN", "OCCMAX", "DESCRP" },
              new int[] { 30, 30, 30, 10, 10, 60 }, 3, 4), 0);
            tables.add("PT_FIELDS", JCoMetaData.TYPE_TABLE, createRecordMetaData("IDOC_FIELD_DEF",
              new String[] { "SEGMENTTYP", "FIELDNAME", "DATATYPE", "INTLEN", "OFFSET", "DESCRP" },
              new int[] { 30, 30, 4, 6, 6, 60 }, 3, 4), 0);
            tables.lock();
            metaDataTemplate = JCo.createFunctionTemplate("IDOCTYPE_READ_COMPLETE", imports, exports, null, tables,
              new AbapException[] { new AbapException("OBJECT_UNKNOWN", "The IDoc type is unknown") });
        }
        return metaDataTemplate;
    }

    /**
     * Character fields one after the other; the fields from firstNumeric to lastNumeric are NUMC.
     */
    private static JCoRecordMetaData createRecordMetaData(String name, String[] fieldNames, int[] lengths,
      int firstNumeric, int lastNumeric) {
        final JCoRecordMetaData metaData = JCo.createRecordMetaData(name);
        int offset = 0;
        for (int i = 0; i < fieldNames.length; i++) {
            final int type = (i >= firstNumeric && i <= lastNumeric) ? JCoMetaData.TYPE_NUM : JCoMetaData.TYPE_CHAR;
            metaData.add(fieldNames[i], type, lengths[i], offset, 2 * lengths[i], 2 * offset);
            offset += lengths[i];
        }
        metaData.setRecordLength(offset, 2 * offset);
        metaData.lock();
        return metaData;
    }
}
