package com.sap.conn.jco.rt;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Jarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class AbapRepository extends BasicRepository
{
    long lastTimestampsQueryTimestamp = 0;
    long lastOutdatedMetadataRemovalTimestamp = 0;
    SimpleDateFormat sdfTimestampRfc;
    HashMap<String, Long> functionTimestamps;
    HashMap<String, Long> ddicElementTimestamps;
    DestinationList<InternalDestination> destinationList;

    /**
     * @see com.sap.conn.jco.JCoRepository#removeOutdatedMetaDataFromCache()
     */
    @Override
    public synchronized int removeOutdatedMetaDataFromCache() throws JCoException
    {
        // Calls within 10,000 ms of the last completed run return 0 without contacting any
        // backend. The mark is set only at the end of a successful run, so a run that threw can be
        // retried at once.
        if ((lastOutdatedMetadataRemovalTimestamp + 10000) >= System.currentTimeMillis()) {
            if (Trace.isOn(8)) {
                StringBuilder sb = new StringBuilder(200);
                sb.append("[JCoAPI] JCoRepository.removeOutdatedMetaDataFromCache() for repository ")
                    .append(name);
                if (!(JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)))
                    sb.append(" for tenant ").append(context.getTenant());
                sb.append(" skipped invocation due to timing restriction");
                Trace.fireTrace(8, sb.toString());
            }
            return 0;
        }
        if (Trace.isOn(8)) {
            StringBuilder sb = new StringBuilder(160);
            sb.append("[JCoAPI] JCoRepository.removeOutdatedMetaDataFromCache() invoked for repository ")
                .append(name);
            if (!(JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)))
                sb.append(" for tenant ").append(context.getTenant());
            Trace.fireTrace(8, sb.toString());
        }
        if (functionTimestamps == null) {
            /* for the initial call, there is no functionTimestamps Hashmap available. We need to
             * create this and all depending objects at this point
             */
            sdfTimestampRfc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // Parsing uses the runtime's preserved time zone so the server date and time become
            // comparable millisecond values. The formatter is only used inside this synchronized
            // method.
            sdfTimestampRfc.setTimeZone(JCoRuntime.getPreservedTimeZone());
            functionTimestamps = new HashMap<String, Long>();
            ddicElementTimestamps = new HashMap<String, Long>();
        }
        /* the reference is the last timestamps query or, before the first one, the creation
         * time of the repository; the default timestamp lies 26 hours before it
         */
        long defaultTimestamp = ((lastTimestampsQueryTimestamp == 0 ? creationTimestamp :
            lastTimestampsQueryTimestamp) - 86400000) - 3600000;
        int numRemovedMetaDataObjects = 0;
        // NOTE: lastTimestampsQueryTimestamp is updated within queryTimestamps() itself
        HashMap<String, HashSet<String>> simpleParamsUsedInFunctions = new HashMap<String, HashSet<String>>();
        // This call fills simpleParamsUsedInFunctions, which the DDIC loop below depends on, so it
        // must run before that loop. If both caches are empty, the function comes back unexecuted
        // with empty tables and every loop is skipped.
        JCoFunction rfcMdGetTimestamp = queryTimestamps(simpleParamsUsedInFunctions);
        JCoTable FUNCTION_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().getTable("FUNCTION_TIMESTAMPS");
        JCoTable DDIC_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().getTable("DDIC_TIMESTAMPS");
        JCoTable FUNC_ERRORS = rfcMdGetTimestamp.getTableParameterList().getTable("FUNC_ERRORS");
        JCoTable DD_ERRORS = rfcMdGetTimestamp.getTableParameterList().getTable("DD_ERRORS");
        String funcName;
        if (FUNCTION_TIMESTAMPS.getNumRows() > 0) {
            String date, time;
            FUNCTION_TIMESTAMPS.firstRow();
            do {
                funcName = FUNCTION_TIMESTAMPS.getString(0);
                date = FUNCTION_TIMESTAMPS.getString(1);
                time = FUNCTION_TIMESTAMPS.getString(2);
                // Skipping with continue inside this do-while still evaluates nextRow(), so the
                // cursor advances; a row with a blank date or time records no timestamp and leaves
                // the cached template untouched.
                if ((date.length() == 0) || (time.length() == 0))
                    continue;
                // parse the timestamp information
                long newTimestamp;
                try {
                    // The pattern yyyyMMddHHmmss expects the date and time columns joined into 14
                    // characters. Any parse failure skips the row silently, like a blank value.
                    newTimestamp = sdfTimestampRfc.parse(new StringBuilder(14).append(date)
                        .append(time).toString()).getTime();
                } catch (Exception ex) {
                    continue;
                }
                Long oldTimestamp = functionTimestamps.get(funcName);
                // For a name already tracked, an equal or older timestamp keeps the cache entry. A
                // strictly newer one replaces the stored value and then falls through to the
                // removal below.
                if (oldTimestamp != null) {
                    // the function template is already in the hashmap, update the timestamp if needed
                    if (newTimestamp <= oldTimestamp)
                        continue;
                    functionTimestamps.put(funcName, new Long(newTimestamp));
                }
                else { // the function template is not yet in the hashmap, add it
                    // A name seen for the first time is stored and removed only if its timestamp
                    // is later than defaultTimestamp. For example, with a reference time R the
                    // cutoff is R - 86,400,000 - 3,600,000 = R - 93,600,000 ms (26 hours), so
                    // anything changed in the 26 hours before R counts as possibly newer than the
                    // cached copy.
                    functionTimestamps.put(funcName, new Long(newTimestamp));
                    // keep it in the cache unless it is newer than the default timestamp
                    if (newTimestamp <= defaultTimestamp)
                        continue;
                }
                removeFunctionTemplateFromCache(funcName);
                numRemovedMetaDataObjects += 1;
            } while (FUNCTION_TIMESTAMPS.nextRow());
        }
        if (FUNC_ERRORS.getNumRows() > 0) {
            String excName;
            FUNC_ERRORS.firstRow();
            do {
                funcName = FUNC_ERRORS.getString(0);
                excName = FUNC_ERRORS.getString(1);
                if (funcName.length() == 0)
                    continue;
                // Only FUNCTION_NOT_EXIST drops a cached template; any other reported error leaves
                // it cached.
                if (!("FUNCTION_NOT_EXIST".equals(excName)))
                    continue;
                // We remove it from our caches
                if ((functionTimestamps.remove(funcName)) != null) {
                    // The template is removed and counted only if a timestamp had been recorded
                    // for it; names never seen in FUNCTION_TIMESTAMPS stay cached.
                    removeFunctionTemplateFromCache(funcName);
                    numRemovedMetaDataObjects += 1;
                }
            } while (FUNC_ERRORS.nextRow());
        }
        if (DDIC_TIMESTAMPS.getNumRows() > 0) {
            String ddicName, timestamp;
            DDIC_TIMESTAMPS.firstRow();
            do {
                ddicName = DDIC_TIMESTAMPS.getString(0);
                timestamp = DDIC_TIMESTAMPS.getString(1);
                if (timestamp.length() == 0)
                    continue;
                // parse the timestamp information
                long newTimestamp;
                try {
                    newTimestamp = sdfTimestampRfc.parse(timestamp).getTime();
                } catch (Exception ex) {
                    continue;
                }
                Long oldTimestamp = ddicElementTimestamps.get(ddicName);
                if (oldTimestamp != null) {
                    // the ddic element is already in the hashmap, update the timestamp if needed
                    if (newTimestamp <= oldTimestamp)
                        continue;
                    ddicElementTimestamps.put(ddicName, new Long(newTimestamp));
                }
                else { // the ddic element is not yet in the hashmap, add it
                    ddicElementTimestamps.put(ddicName, new Long(newTimestamp));
                    // keep it in the cache unless it is newer than the default timestamp
                    if (newTimestamp <= defaultTimestamp)
                        continue;
                }
                /* we have to distinguish the source of the data type, whether it was a direct
                 * report from DDIC_TIMESTAMPS or because we need also to invalidate dependent
                 * function templates
                 */
                HashSet<String> functionNames = simpleParamsUsedInFunctions.get(ddicName);
                // Only simple parameter types are keys of this map; names collected from
                // structures, table parameters or cached record metadata are absent and are
                // treated as record metadata. The counter grows once per removal call, so a
                // template removed through several types or through FUNCTION_TIMESTAMPS is counted
                // more than once.
                if (functionNames == null) { // data type is from DDIC_TIMESTAMPS
                    removeRecordMetaDataFromCache(ddicName);
                    numRemovedMetaDataObjects += 1;
                }
                else { // data type is needed from related function templates
                    for (Iterator<String> iter = functionNames.iterator(); iter.hasNext();) {
                        funcName = iter.next();
                        removeFunctionTemplateFromCache(funcName);
                        numRemovedMetaDataObjects += 1;
                    }
                }
            } while (DDIC_TIMESTAMPS.nextRow());
        }
        if (DD_ERRORS.getNumRows() > 0) {
            String ddicName, excName;
            DD_ERRORS.firstRow();
            do {
                ddicName = DD_ERRORS.getString(0);
                // In DD_ERRORS the exception name is read from column 2; FUNC_ERRORS uses column
                // 1.
                excName = DD_ERRORS.getString(2);
                if (ddicName.length() == 0)
                    continue;
                if (!("NOT_FOUND".equals(excName)))
                    continue;
                // We remove it from our caches
                if ((ddicElementTimestamps.remove(ddicName)) != null) {
                    /* we have to distinguish the source of the data type, whether it was a direct
                     * report from DDIC_TIMESTAMPS or because we need also to invalidate dependent
                     * function templates
                     */
                    HashSet<String> functionNames = simpleParamsUsedInFunctions.get(ddicName);
                    // Same rule as for DDIC_TIMESTAMPS: a simple type invalidates every function
                    // template that used it instead of a record entry.
                    if (functionNames == null) { // data type is from DDIC_TIMESTAMPS
                        removeRecordMetaDataFromCache(ddicName);
                        numRemovedMetaDataObjects += 1;
                    }
                    else { // data type is needed from related function templates
                        for (Iterator<String> iter = functionNames.iterator(); iter.hasNext();) {
                            funcName = iter.next();
                            removeFunctionTemplateFromCache(funcName);
                            numRemovedMetaDataObjects += 1;
                        }
                    }
                }
            } while (DD_ERRORS.nextRow());
        }

        if (Trace.isOn(8)) {
            StringBuilder sb = new StringBuilder(230);
            sb.append("[JCoAPI] JCoRepository.removeOutdatedMetaDataFromCache() for repository ")
                .append(name);
            if (!(JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)))
                sb.append(" for tenant ").append(context.getTenant());
            if (numRemovedMetaDataObjects == 0)
                sb.append(" did not detect any outdated metadata in the local cache");
            else
                sb.append(" detected and removed ").append(numRemovedMetaDataObjects)
                    .append(" outdated metadata objects from the local cache");
            Trace.fireTrace(8, sb.toString());
        }
        // Reached only after all four tables were processed; an exception above leaves the
        // previous mark in place.
        lastOutdatedMetadataRemovalTimestamp = System.currentTimeMillis();
        return numRemovedMetaDataObjects;
    }

    /**
     * The RFC_METADATA_GET_TIMESTAMP allows for an efficient maintenance of the metadata provided by
     * a repository.
     *
     * @param simpleParamsUsedInFunctions if necessary, this method fills this HashMap with data type
     *   names of simple parameter types of functions, each mapped to the names of the functions
     *   using it. This information is needed to recognize functions in the cache that have to be
     *   invalidated because they depend on simple parameter types reported in DDIC_TIMESTAMPS.
     * @return the RFC_METADATA_GET_TIMESTAMP function filled with the content of the local cache
     */
    protected JCoFunction queryTimestamps(
        HashMap<String, HashSet<String>> simpleParamsUsedInFunctions
    ) throws JCoException
    {
        // The early return below hands back the function without executing it.
        JCoFunction rfcMdGetTimestamp =
            createRfcMetadataGetTimestampFunction(simpleParamsUsedInFunctions);
        /* in the case that all caches are empty, we won't be able to detect any outdated metadata,
         * so we return here immediately
         */
        if (rfcMdGetTimestamp.getTableParameterList().getTable("FUNCTION_TIMESTAMPS").isEmpty() &&
            rfcMdGetTimestamp.getTableParameterList().getTable("DDIC_TIMESTAMPS").isEmpty())
            return rfcMdGetTimestamp;
        // query the current destination first
        JCoException originException = null;
        InternalDestination currentDestination = destinationList.getCurrentDestination();
        try {
            queryTimestamps(rfcMdGetTimestamp, simpleParamsUsedInFunctions,
                currentDestination, true);
        } catch (JCoException ex) {
            // error groups for which another destination is tried
            switch (ex.getGroup()) {
                // For these groups the other destinations are tried, but only if the list holds
                // more than one. All other groups propagate unchanged. A null destination raises
                // group 106 and is therefore also treated this way.
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) {
                        originException = ex; // in case that we can't continue with another destination, we will rethrow it
                        break;
                    }
                    else
                        throw ex;
                default:
                    throw ex;
            }
        }
        if (originException != null) {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);
            boolean throwException = true;
            // Destinations are tried in list order, skipping the one that already failed. The loop
            // ends at the first success.
            Iterator<InternalDestination> it = destinationList.iterator();
            while (throwException && it.hasNext()) {
                InternalDestination destination = it.next();
                // Identity comparison; only the exact current instance is skipped.
                if (destination == currentDestination) {
                    continue; // this was already checked
                }
                try {
                    queryTimestamps(rfcMdGetTimestamp, simpleParamsUsedInFunctions, destination, true);
                } catch (JCoException ex2) {
                    switch (ex2.getGroup()) {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            excList.add(ex2); // we store these exceptions and proceed the loop, we'll also throw it later on
                            break;
                        default:
                            throw ex2;
                    }
                    // The loop continues with throwException still true, so the next destination
                    // is tried.
                    continue;
                }
                /* we got a successful metadata query here, so we replace the old current destination
                 * with this one
                 */
                throwException = false;
                // The destination that answered becomes the current one for later calls.
                destinationList.replaceCurrentDestination(currentDestination, destination);
            }
            if (throwException) { // we collected several exceptions and have to throw one of them
                StringBuilder sb = new StringBuilder("Unable to query metadata timestamps, caused by:");
                for (Iterator<JCoException> it2 = excList.iterator(); it2.hasNext();)
                    sb.append(JCoRuntime.CRLF).append("  ").append(it2.next().toString());
                // The combined exception keeps the group and key of the first failure. The message
                // lists every collected failure in the order it was tried.
                throw new JCoException(originException.getGroup(), originException.getKey(),
                    sb.toString());
            }
        }
        // Updated only after a successful query; the early return for empty caches leaves it
        // unchanged.
        lastTimestampsQueryTimestamp = System.currentTimeMillis();
        return rfcMdGetTimestamp;
    }

    /**
     * Execute the RFC_METADATA_GET_TIMESTAMP function on a specific destination
     *
     * @param rfcMdGetTimestamp the RFC_METADATA_GET_TIMESTAMP function
     * @param simpleParamsUsedInFunctions a HashMap that will be filled up with a list of used simple
     *   parameter types
     * @param destForQueries used destination for the query
     * @param useRepositoryPool determines whether the repository or the destination pool will be used
     */
    void queryTimestamps(
        JCoFunction rfcMdGetTimestamp,
        HashMap<String, HashSet<String>> simpleParamsUsedInFunctions,
        InternalDestination destForQueries,
        boolean useRepositoryPool)
    throws JCoException
    {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        ClientConnection client = null;

        if (destForQueries == null)
            throw new JCoException(106,
                "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");

        if (Trace.isOn(8, true)) {
            StringBuilder sb = new StringBuilder(150);
            sb.append("[JCoAPI] JCoRepository.queryTimestamps() for repository ").append(name)
                .append(" using ").append(useRepositoryPool ? "repository destination " : "destination ")
                .append(destForQueries.getDestinationName());
            if (!(JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)))
                sb.append(" for tenant ").append(context.getTenant());
            Trace.fireTrace(8, sb.toString());
        }

        // prepare jarm request monitoring
        if ((mode & 1) != 0) {
            // Monitoring failures are only traced and never stop the metadata query.
            try {
                jarm_monitor = Jarm.getRequestMonitor(null,
                    "com.sap.conn.jco.AbapRepository");
                if (null != jarm_monitor)
                    jarm_monitor.startComponent();
            } catch (Throwable th) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: "
                        + th.toString());
            }
        }

        try {
            // If getClient throws, client stays null and nothing is released. The client is
            // released before the monitor is closed.
            client = getClient(destForQueries, useRepositoryPool);
            client.execute(rfcMdGetTimestamp, this);
        } finally {
            if (client != null)
                releaseClient(client, destForQueries);
            if (jarm_monitor != null) {
                try {
                    jarm_monitor.compAction("queryTimestamps"); // measure time
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                } catch (Throwable th) {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: "
                            + th.toString());
                }
            }
        }
    }

    /**
     * Create a RFC_METADATA_GET_TIMESTAMP function that is filled with all metadata from the cache
     *
     * @param simpleParamsUsedInFunctions the HashMap that will filled with a list of used simple
     *   parameter types
     */
    JCoFunction createRfcMetadataGetTimestampFunction(
        HashMap<String, HashSet<String>> simpleParamsUsedInFunctions)
    {
        JCoFunction rfcMdGetTimestamp =
            StaticFunctionTemplates.getRFC_METADATA_GET_TIMESTAMPTemplate().getFunction();
        JCoTable FUNCTION_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().
            getTable("FUNCTION_TIMESTAMPS");
        JCoTable DDIC_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().
            getTable("DDIC_TIMESTAMPS");
        String funcName;
        // The names are a snapshot; a template may leave the cache before it is fetched below,
        // hence the null check.
        String[] funcNames = getCachedFunctionTemplateNames();
        String[] rmdNames = getCachedRecordMetaDataNames();

        // now iterate over all function templates
        HashSet<String> structNames = new HashSet<String>();
        if (funcNames != null) {
            for (int index = 0; index < funcNames.length; index++) {
                funcName = funcNames[index];
                JCoFunctionTemplate funcTemplate = getFunctionTemplateFromCache(funcName);
                if (funcTemplate == null)
                    continue; // the function template is no longer in the cache
                // Only the name column is filled here; the timestamp columns are read back after
                // execution.
                FUNCTION_TIMESTAMPS.appendRow();
                FUNCTION_TIMESTAMPS.setValue(0, funcName);
                // an internal method collects simple parameter types and structures from all parameter lists
                HashSet<String>[] ddicElements = getDdicElementsFromFunctionTemplate(funcTemplate);
                for (Iterator<String> iter = ddicElements[0].iterator(); iter.hasNext();) {
                    String structParam = iter.next();
                    // structNames keeps each structure name to a single DDIC_TIMESTAMPS row, even
                    // when several functions share it.
                    if (structNames.add(structParam)) {
                        DDIC_TIMESTAMPS.appendRow();
                        DDIC_TIMESTAMPS.setValue(0, structParam);
                    }
                }
                for (Iterator<String> iter = ddicElements[1].iterator(); iter.hasNext();) {
                    String simpleParam = iter.next();
                    // A simple type gets a DDIC_TIMESTAMPS row only the first time it is seen;
                    // later functions are just added to its set.
                    HashSet<String> funcNameSet = simpleParamsUsedInFunctions.get(simpleParam);
                    if (funcNameSet != null)
                        funcNameSet.add(funcName);
                    else {
                        funcNameSet = new HashSet<String>();
                        funcNameSet.add(funcName);
                        simpleParamsUsedInFunctions.put(simpleParam, funcNameSet);
                        DDIC_TIMESTAMPS.appendRow();
                        DDIC_TIMESTAMPS.setValue(0, simpleParam);
                    }
                }
            }
        }
        // finally add RecordMetaData information to the DDIC_TIMESTAMPS
        if (rmdNames != null) {
            for (int index = 0; index < rmdNames.length; index++) {
                String rmdName = rmdNames[index];
                // Record metadata already sent as a function's structure is not appended a second
                // time.
                if (structNames.add(rmdName)) {
                    DDIC_TIMESTAMPS.appendRow();
                    DDIC_TIMESTAMPS.setValue(0, rmdName);
                }
            }
        }
        return rfcMdGetTimestamp;
    }

    /**
     * Collect all structure and simple parameter types from a function template
     *
     * @param funcTemplate function template to be parsed
     * @return returns two HashSets, first with all structures and second with all simple parameter types
     */
    private static HashSet<String>[] getDdicElementsFromFunctionTemplate(
        JCoFunctionTemplate funcTemplate)
    {
        HashSet<String> structParams = new HashSet<String>();
        HashSet<String> simpleParams = new HashSet<String>();
        JCoListMetaData params;
        String ddicName;
        int numParams, type;

        // analyze import parameters; types 17 and 99 are structures and tables
        params = funcTemplate.getImportParameterList();
        if (params != null) {
            numParams = params.getFieldCount();
            for (int i = 0; i < numParams; i++) {
                ddicName = params.getRecordTypeName(i);
                if ((ddicName == null) || (ddicName.length() <= 0))
                    continue;
                // Types 17 and 99 are collected as structures. A name equal to the built-in name
                // for its type code is skipped, so a type-8 parameter typed "I" adds nothing,
                // while any other name is recorded as a simple type.
                type = params.getType(i);
                if ((type == 17) || (type == 99)) {
                    structParams.add(ddicName);
                }
                else if (!(ddicName.equals(toAbapType(type))))
                    simpleParams.add(ddicName);
            }
        }

        // analyze changing parameters
        params = funcTemplate.getChangingParameterList();
        if (params != null) {
            numParams = params.getFieldCount();
            for (int i = 0; i < numParams; i++) {
                ddicName = params.getRecordTypeName(i);
                if ((ddicName == null) || (ddicName.length() <= 0))
                    continue;
                type = params.getType(i);
                if ((type == 17) || (type == 99)) {
                    structParams.add(ddicName);
                }
                else if (!(ddicName.equals(toAbapType(type))))
                    simpleParams.add(ddicName);
            }
        }

        // analyze export parameters
        params = funcTemplate.getExportParameterList();
        if (params != null) {
            numParams = params.getFieldCount();
            for (int i = 0; i < numParams; i++) {
                ddicName = params.getRecordTypeName(i);
                if ((ddicName == null) || (ddicName.length() <= 0))
                    continue;
                type = params.getType(i);
                if ((type == 17) || (type == 99)) {
                    structParams.add(ddicName);
                }
                else if (!(ddicName.equals(toAbapType(type))))
                    simpleParams.add(ddicName);
            }
        }

        // analyze table parameters
        params = funcTemplate.getTableParameterList();
        if (params != null) {
            numParams = params.getFieldCount();
            for (int i = 0; i < numParams; i++) {
                ddicName = params.getRecordTypeName(i);
                // Every named table parameter counts as a structure, whatever its type code.
                if ((ddicName != null) && (ddicName.length() > 0))
                    structParams.add(ddicName);
            }
        }
        // Index 0 holds structure names and index 1 holds simple type names; callers rely on this
        // order.
        return new HashSet[]{structParams, simpleParams};
    }

    /**
     * @param jcoType the type code, e.g. JCoMetaData.TYPE_STRING, etc.
     * @return the type name related to the ABAP type
     */
    private static String toAbapType(int jcoType){
        // Unmapped codes return "", which never equals a non-empty record type name, so such
        // parameters are always collected as simple types.
        switch (jcoType) {
            case 0: return "C";
            case 1: return "D";
            case 2: return "P";
            case 3: return "T";
            case 4: return "X";
            case 6: return "N";
            case 7: return "F";
            case 8: return "I";
            case 9: return "s";
            case 10: return "b";
            case 17: return "u";
            case 23: return "DECFLOAT16";
            case 24: return "DECFLOAT34";
            case 29: return "STRING";
            case 30: return "XSTRING";
            case 31: return "BREF";
            case 32: return "BRFG";
            case 40: return "INT8";
            case 51: return "UTCLONG";
            case 52: return "UTCSECOND";
            case 53: return "UTCMINUTE";
            case 54: return "DTDAY";
            case 55: return "DTWEEK";
            case 56: return "DTMONTH";
            case 57: return "TSECOND";
            case 58: return "TMINUTE";
            case 59: return "CDAY";
            case 99: return "h";
            default: return "";
        }
    }
}
