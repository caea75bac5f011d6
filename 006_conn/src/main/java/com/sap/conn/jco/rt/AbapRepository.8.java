package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.StringUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AbapRepository extends BasicRepository {

    /**
     * These texts mark a plain miss. queryFunctionTemplate and queryRecordMetaData compare against
     * them with equals to return null instead of throwing.
     */
    private static String STR_FUNC_NOT_FOUND = "function not found";
    private static String STR_TYPE_NOT_FOUND = "type not found";
    private static String STR_CLASS_NOT_FOUND = "class not found";

    /*
     * Resolves requested functions, types and classes one by one against the
     * repository cache and the backend.
     */
    class DDICHelper {

        /**
         *
         * @param functions a <code>List</code> of <code>String</code>s referencing function templates.
         *
         * @param types a <code>List</code> of <code>String</code>s referencing record meta data.
         *
         * @param destinationForQueries the destination for which this repository's functions and records are loaded.
         *
         */
        RepositoryLoadResult lookupMetadata(String function1, List<String> functions, String type1,
                List<String> types, String class1, List<String> classes,
                InternalDestination destinationForQueries, boolean useRepositoryPool)
                throws JCoException {

            // Each name is checked against the cache first, then queried on its own. An
            // AbapException becomes an error entry for that name and the loop goes on, while a
            // JCoException aborts the whole lookup. The single name is handled before its list.
            RepositoryLoadResult result = new RepositoryLoadResult();

            //////// functions

            if (function1 != null) {
                // query functions
                String function = StringUtil.rightTrim(function1);
                try {
                    if (AbapRepository.this.containsFunctionTemplate(function)) {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                    }
                    else if (queryFunctionTemplate(function, destinationForQueries, useRepositoryPool) != null) {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                    }
                    else {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, function, STR_FUNC_NOT_FOUND);
                    }
                }
                catch (AbapException ae) {
                    // The error text has the form "<key>: <message>".
                    result.add(RepositoryLoadResult.ElementType.FUNCTION, function, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if (functions != null) {
                // query functions
                String function;
                for (Iterator<String> i = functions.iterator(); i.hasNext();) {
                    function = i.next();
                    function = StringUtil.rightTrim(function);
                    try {
                        if (AbapRepository.this.containsFunctionTemplate(function)) {
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                        }
                        else if (queryFunctionTemplate(function, destinationForQueries, useRepositoryPool) != null) {
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                        }
                        else {
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, function, STR_FUNC_NOT_FOUND);
                        }
                    }
                    catch (AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, function, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }

            //////// types

            if (type1 != null) {
                // query records
                String type = StringUtil.rightTrim(type1);
                try {
                    if (AbapRepository.this.containsRecordMetaData(type)) {
                        result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                    }
                    else if (queryRecordMetaData(type, destinationForQueries, useRepositoryPool) != null) {
                        result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                    }
                    else {
                        result.add(RepositoryLoadResult.ElementType.TYPE, type, STR_TYPE_NOT_FOUND);
                    }
                }
                catch (AbapException ae) {
                    result.add(RepositoryLoadResult.ElementType.TYPE, type, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if (types != null) {
                // query records
                String type;
                for (Iterator<String> i = types.iterator(); i.hasNext();) {
                    type = i.next();
                    type = StringUtil.rightTrim(type);
                    try {
                        if (AbapRepository.this.containsRecordMetaData(type)) {
                            result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                        }
                        else if (queryRecordMetaData(type, destinationForQueries, useRepositoryPool) != null) {
                            result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                        }
                        else {
                            result.add(RepositoryLoadResult.ElementType.TYPE, type, STR_TYPE_NOT_FOUND);
                        }
                    }
                    catch (AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.TYPE, type, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }

           //////// classes

            if (class1 != null) {
                // query classes
                String tmpClass = StringUtil.rightTrim(class1);
                try {
                    if (AbapRepository.this.containsClassMetaData(tmpClass)) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                    }
                    else if (AbapRepository.this.queryClassMetaData(tmpClass, destinationForQueries, useRepositoryPool) != null) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                    }
                    else {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, STR_CLASS_NOT_FOUND);
                    }
                }
                catch (AbapException ae) {
                    result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if (classes != null) {
                // query classes
                String tmpClass;
                for (Iterator<String> i = classes.iterator(); i.hasNext();) {
                    tmpClass = i.next();
                    tmpClass = StringUtil.rightTrim(tmpClass);
                    try {
                        if (AbapRepository.this.containsClassMetaData(tmpClass)) {
                            result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                        }
                        else if (AbapRepository.this.queryClassMetaData(tmpClass, destinationForQueries, useRepositoryPool) != null) {
                            result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                        }
                        else {
                            result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, STR_CLASS_NOT_FOUND);
                        }
                    }
                    catch (AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }

            return result;
        }
    }

    /*
     * Batches the function and type lookups into a single RFC_METADATA_GET call.
     */
    class TurboDDICHelper extends DDICHelper {

        /**
         * returns null if the function is not found
         */
        @Override
        JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool)
                throws JCoException {
            // This class's lookupMetadata never calls queryFunctionTemplate, so there is no
            // recursion. The batch result is used only for its errors; the template itself is read
            // from the cache after the call.
            RepositoryLoadResult result = lookupMetadata(functionName, null, null, null, null, null, destForQueries, useRepositoryPool);
            JCoFunctionTemplate template = getFunctionTemplateFromCache(functionName);
            if (template != null) {
                return template;
            }
            // check if error returned
            if (functionName.length() > 30) {
                functionName = StringUtil.rightTrim(functionName.substring(0, 30));
            }
            String errorMessage = result.getFunctionQueryError(functionName);
            // A plain miss returns null. Any other recorded text becomes JCoException 126 carrying
            // the function name.
            if (STR_FUNC_NOT_FOUND.equals(errorMessage)) {
                return null;
            }
            if (errorMessage != null && errorMessage.length() > 0) {
                // The capacity is exact: name, one space, message.
                throw new JCoException(126, new StringBuilder(functionName.length() + errorMessage.length() +1).append(functionName).append(' ').append(errorMessage).toString());
            }
            // Nothing in the cache and no error recorded. 52 is the exact length of the appended
            // text.
            throw new JCoException(108, new StringBuilder(functionName.length() + 52).append(functionName).append(" function could not be queried for an unknown reason").toString());
        }

        /**
         * returns null if the type is not found
         */
        @Override
        DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool)
            throws JCoException {
            RepositoryLoadResult result = lookupMetadata(null, null, recordName, null, null, null, destination, useRepositoryPool);
            DefaultRecordMetaData rmd = getRecordMetaDataFromCache(recordName);
            if (rmd != null) {
                return rmd;
            }
            // check if error returned
            if (recordName.length() > 30) {
                recordName = StringUtil.rightTrim(recordName.substring(0, 30));
            }
            String errorMessage = result.getTypeQueryError(recordName);
            // A plain miss returns null. Any other recorded text becomes JCoException 126 carrying
            // the type name.
            if (STR_TYPE_NOT_FOUND.equals(errorMessage)) {
                return null;
            }
            if (errorMessage != null && errorMessage.length() > 0) {
                throw new JCoException(126, new StringBuilder(recordName.length() + errorMessage.length() +1).append(recordName).append(' ').append(errorMessage).toString());
            }
            // 48 is the exact length of the appended text.
            throw new JCoException(108, new StringBuilder(recordName.length() + 48).append(recordName).append(" type could not be queried for an unknown reason").toString());
        }

        /**
         * Collects all functions and types missing from the cache into one metadata call;
         * classes are still queried one by one.
         */
        @Override
        RepositoryLoadResult lookupMetadata(String function1, List<String> functions, String type1,
                List<String> types, String class1, List<String> classes,
                InternalDestination destinationForQueries, boolean useRepositoryPool)
                throws JCoException {
            RepositoryLoadResult result = new RepositoryLoadResult();

            // query functions
            TreeSet<String> queryFunctions = null;

            if (functions != null) {
                // A TreeSet sorts the names and collapses duplicates, so each missing function is
                // sent once, in ascending order. The matching walk after the call depends on that
                // order.
                queryFunctions = new TreeSet<String>();
                for (Iterator<String> i = functions.iterator(); i.hasNext();) {
                    String function = i.next();
                    function = StringUtil.rightTrim(function);
                    if (containsFunctionTemplate(function)) {
                        result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                    }
                    else {
                        queryFunctions.add(function);
                    }
                }
            }
            // The single name joins the same set, so it is sorted in with the list and not sent
            // twice.
            if (function1 != null) {
                String function = StringUtil.rightTrim(function1);
                if (containsFunctionTemplate(function)) {
                    result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
                }
                else {
                    if (queryFunctions == null) {
                        queryFunctions = new TreeSet<String>();
                    }
                    queryFunctions.add(function);
                }
            }

            JCoFunction rfcMdGet = StaticFunctionTemplates.getRFC_METADATA_GETTemplate().getFunction();
            JCoTable FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
            if (queryFunctions != null) {
                for (Iterator<String> i = queryFunctions.iterator(); i.hasNext();) {
                    FUNCTIONNAMES.appendRow();
                    FUNCTIONNAMES.setValue(0, i.next());
                }
            }

            // query records
            JCoTable DATATYPES = rfcMdGet.getTableParameterList().getTable("DATATYPES");
            // Types go into DATATYPES in request order, without sorting or deduplication.
            if (type1 != null) {
                String type = StringUtil.rightTrim(type1);
                if (containsRecordMetaData(type)) {
                    result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                }
                else {
                    DATATYPES.appendRow();
                    DATATYPES.setValue(0, type);
                }
            }
            if (types != null) {
                String type;
                for (Iterator<String> i = types.iterator(); i.hasNext();) {
                    type = i.next();
                    type = StringUtil.rightTrim(type);
                    if (containsRecordMetaData(type)) {
                        result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
                    }
                    else {
                        DATATYPES.appendRow();
                        DATATYPES.setValue(0, type);
                    }
                }
            }

            // Call the backend only when something is missing from the cache. Otherwise only
            // classes are resolved below.
            if (FUNCTIONNAMES.getNumRows() > 0
                    || DATATYPES.getNumRows() > 0) {
                rfcMdGet.getImportParameterList().setValue(0, "X");
                rfcMdGet.getImportParameterList().setValue(1, "X");
                rfcMdGet.getImportParameterList().setValue(3, "X");
                rfcMdGet.getImportParameterList().setValue(5, "X");

                boolean requiresUnicode;  // partner release above 467
                boolean isUnicode;
                String commentInfo;

                // The client is released in finally even when execute throws. The attributes are
                // read after execute, while the client is still held.
                ClientConnection client = getClient(destinationForQueries, useRepositoryPool);
                try {
                    ConnectionAttributes clientAttributes = client.getAttributes();
                    client.execute(rfcMdGet, AbapRepository.this);
                    // This tag is attached to the metadata built from this call: the system ID
                    // followed by " [TD]".
                    commentInfo = new StringBuilder(8).append(clientAttributes.getSystemID()).append(" [TD]").toString();
                    isUnicode = clientAttributes.getPartnerCodepage().startsWith("4");
                    requiresUnicode = clientAttributes.getPartnerReleaseNumber() > 467;
                }
                finally {
                    releaseClient(client, destinationForQueries);
                }
                JCoTable DATATYPESCONT = rfcMdGet.getTableParameterList().getTable("DATATYPESCONT");
                JCoTable INDIRECTTYPES = rfcMdGet.getTableParameterList().getTable("INDIRECTTYPES");

                Map<String, DefaultRecordMetaData> typesMap = processTypes(DATATYPESCONT, commentInfo);

                ArrayList<String> allRequestedTypes = new ArrayList<String>();
                if (DATATYPES.getNumRows() > 0) {
                    DATATYPES.firstRow();
                    String tabName, fieldName, indirectType;
                    do {
                        tabName = DATATYPES.getString(0);
                        fieldName = DATATYPES.getString(1);

                        // A row with a field name stands for a table field, keyed as "TAB-FIELD";
                        // T and F give "T-F". Its real type comes from INDIRECTTYPES and is
                        // skipped when none is found.
                        if (fieldName.length() > 0) {
                            tabName = new StringBuilder(tabName.length() + fieldName.length() + 1).append(tabName).append('-').append(fieldName).toString();
                            indirectType = findIndirectType(tabName, fieldName, INDIRECTTYPES);
                            if (indirectType != null) {
                                allRequestedTypes.add(indirectType);
                            }
                        }
                        else {
                            allRequestedTypes.add(tabName);
                        }
                        // Every requested type is first marked as found. Failures from DD_ERRORS
                        // are added afterwards under the same key format.
                        result.add(RepositoryLoadResult.ElementType.TYPE, tabName, null);
                    }
                    while (DATATYPES.nextRow());
                }
                addAllTypes(typesMap, allRequestedTypes);
                if (queryFunctions != null) {
                    JCoTable FUNC_ERRORS = rfcMdGet.getTableParameterList().getTable("FUNC_ERRORS");
                    // Both cursors start at the first row. An empty table gives null, and equals
                    // against null never matches.
                    FUNC_ERRORS.firstRow();
                    FUNCTIONNAMES.firstRow();
                    String error, errorFuncName, functionName;
                    errorFuncName = (FUNC_ERRORS.getNumRows() > 0) ? FUNC_ERRORS.getString(0) : null;
                    functionName = (FUNCTIONNAMES.getNumRows() > 0) ? FUNCTIONNAMES.getString(0) : null;
                    // Three cursors move together here: the sorted requested names, the current
                    // FUNC_ERRORS row and the current FUNCTIONNAMES row. Matching works only if
                    // both tables list names in the same ascending order as queryFunctions. A name
                    // that is out of step falls through to "no metadata returned".
                    for (Iterator<String> i = queryFunctions.iterator(); i.hasNext();) {
                        String queryFuncName = i.next();
                        // Compare on the first 30 characters, right-trimmed, the same key
                        // queryFunctionTemplate uses to read the error back. A 34-character name,
                        // for example, is matched by its first 30 characters.
                        if (queryFuncName.length() > 30) {
                            queryFuncName = StringUtil.rightTrim(queryFuncName.substring(0, 30));
                        }
                        if (queryFuncName.equals(errorFuncName)) {
                            // One function can have several error rows. Each is recorded, and the
                            // loop stops at the first row for another name or at the end of the
                            // table.
                            do {
                                error = FUNC_ERRORS.getString(1);
                                if ("FU_NOT_FOUND".equals(error)) {
                                    error = STR_FUNC_NOT_FOUND;
                                }
                                else if ("NO_RFC_FUNC".equals(error)) {
                                    error = "function not remote-enabled";
                                    if (queryFuncName.equals(functionName)) {
                                        // The failed name is the current FUNCTIONNAMES row.
                                        // Stepping past it keeps the row out of reach of the
                                        // deletion loop below.
                                        functionName = FUNCTIONNAMES.nextRow() ? FUNCTIONNAMES.getString(0) : null;
                                    }
                                    else {
                                        // keep the function in FUNCTIONNAMES so that its parameters are processed
                                        if (functionName == null) {
                                            FUNCTIONNAMES.appendRow();
                                        }
                                        else {
                                            // The name goes in at the cursor position and the
                                            // cursor then moves on, so functionName still refers
                                            // to the row under the cursor.
                                            FUNCTIONNAMES.insertRow(FUNCTIONNAMES.getRow());
                                        }
                                        FUNCTIONNAMES.setValue(0, errorFuncName);
                                        FUNCTIONNAMES.nextRow();
                                    }
                                }
                                else {
                                    error = "function could not be queried. Caused by "
                                           + error + ": " + FUNC_ERRORS.getString(2);
                                }
                                result.add(RepositoryLoadResult.ElementType.FUNCTION, errorFuncName, error);

                                errorFuncName = FUNC_ERRORS.nextRow() ? FUNC_ERRORS.getString(0) : null;
                            } while (queryFuncName.equals(errorFuncName));

                            // Remove this function's remaining FUNCTIONNAMES rows so
                            // processFunctions builds no template for a failed name. After a
                            // delete the cursor already sits on the following row. Deleting the
                            // last row leaves nothing to read, hence the explicit null and break.
                            // A function reported as not remote-enabled was already stepped past
                            // or re-inserted behind the cursor, so it survives this loop.
                            while (queryFuncName.equals(functionName)) {
                                if (FUNCTIONNAMES.isLastRow()) {
                                    FUNCTIONNAMES.deleteRow();
                                    functionName = null;
                                    break;
                                }
                                else {
                                    FUNCTIONNAMES.deleteRow();
                                    functionName = FUNCTIONNAMES.getString(0);
                                }
                            }
                        }
                        else if (queryFuncName.equals(functionName)) {
                            // Metadata was returned with no error. Advance to the next returned
                            // name.
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, functionName, null);
                            functionName = FUNCTIONNAMES.nextRow() ? FUNCTIONNAMES.getString(0) : null;
                        }
                        else {
                            // The name has neither an error row nor a metadata row at the cursor.
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, queryFuncName, "no metadata returned");
                        }
                    }
                }
                JCoTable PARAMETERS = rfcMdGet.getTableParameterList().getTable("PARAMETERS");
                // FUNCTIONNAMES now holds only functions returned without error and those reported
                // as not remote-enabled.
                processFunctions(FUNCTIONNAMES, PARAMETERS, INDIRECTTYPES, typesMap, requiresUnicode, isUnicode, commentInfo);
                JCoTable DD_ERRORS = rfcMdGet.getTableParameterList().getTable("DD_ERRORS");
                if (DD_ERRORS.getNumRows() > 0) {
                    DD_ERRORS.firstRow();
                    String typeName, fieldName, error;
                    do {
                        typeName = DD_ERRORS.getString(0);
                        fieldName = DD_ERRORS.getString(1);
                        // The key is built the same "TAB-FIELD" way as for DATATYPES, so the error
                        // lines up with the requested entry.
                        if (fieldName.length() > 0) {
                            typeName = new StringBuilder(typeName.length() + fieldName.length() + 1).append(typeName).append('-').append(fieldName).toString();
                        }
                        error = DD_ERRORS.getString(2);
                        // NOT_FOUND maps to the shared miss text so queryRecordMetaData returns
                        // null for it. Any other code is wrapped together with its message.
                        if ("NOT_FOUND".equals(error)) {
                            error = STR_TYPE_NOT_FOUND;
                        }
                        else {
                            error = "type could not be queried. Caused by "
                                  + error + ": " + DD_ERRORS.getString(3);
                        }
                        result.add(RepositoryLoadResult.ElementType.TYPE, typeName, error);
                    } while (DD_ERRORS.nextRow());
                }
            }

            // query classes
            if (class1 != null) {
                // query classes
                String tmpClass = StringUtil.rightTrim(class1);
                // Classes are not batched. Each is resolved on its own, exactly as in DDICHelper.
                try {
                    if (AbapRepository.this.containsClassMetaData(tmpClass)) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                    }
                    else if (AbapRepository.this.queryClassMetaData(tmpClass, destinationForQueries, useRepositoryPool) != null) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                    }
                    else {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, STR_CLASS_NOT_FOUND);
                    }
                }
                catch (AbapException ae) {
                    result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, ae.getKey() + ": " + ae.getMessage());
                }
            }
            if (classes != null) {
                // query classes
                String tmpClass;
                for (Iterator<String> i = classes.iterator(); i.hasNext();) {
                    tmpClass = i.next();
                    tmpClass = StringUtil.rightTrim(tmpClass);
                    try {
                        if (AbapRepository.this.containsClassMetaData(tmpClass)) {
                            result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                        }
                        else if (AbapRepository.this.queryClassMetaData(tmpClass, destinationForQueries, useRepositoryPool) != null) {
                            result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, null);
                        }
                        else {
                            result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, STR_CLASS_NOT_FOUND);
                        }
                    }
                    catch (AbapException ae) {
                        result.add(RepositoryLoadResult.ElementType.CLASS, tmpClass, ae.getKey() + ": " + ae.getMessage());
                    }
                }
            }

            return result;
        }

    }

}
