package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.ObjectList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbapRepository extends BasicRepository {

    protected static final DefaultListMetaData getFunctionInterfaceImports = new DefaultListMetaData("FUNINTIMP", 2);
    protected static final DefaultListMetaData getFunctionInterfaceExports = new DefaultListMetaData("FUNINTEXP", 1);
    protected static final DefaultListMetaData getFunctionInterfaceTables_v2 = new DefaultListMetaData("FUNINTTAB", 1);
    protected static final DefaultListMetaData getFunctionInterfaceTables_v3 = new DefaultListMetaData("FUNINTTAB", 1);
    /**
     * The v4 and v5 table lists are the same object as the v2 list, while v3 is a separate
     * instance. A change to one of v2, v4 or v5 affects all three.
     */
    protected static final DefaultListMetaData getFunctionInterfaceTables_v4 = getFunctionInterfaceTables_v2;
    protected static final DefaultListMetaData getFunctionInterfaceTables_v5 = getFunctionInterfaceTables_v4;

    protected static final DefaultListMetaData getStructureDefinitionImports_v2 = new DefaultListMetaData("STRDEFIMP", 1);
    protected static final DefaultListMetaData getStructureDefinitionImports_v3 = new DefaultListMetaData("STRDEFIMP", 1);
    protected static final DefaultListMetaData getStructureDefinitionExports = new DefaultListMetaData("STRDEFEXP", 1);
    protected static final DefaultListMetaData getStructureDefinitionTables_v2 = new DefaultListMetaData("STRDEFTAB", 1);
    protected static final DefaultListMetaData getStructureDefinitionTables_v3 = new DefaultListMetaData("STRDEFTAB", 1);

    // DDIF_FIELDINFO_GET function definition
    protected static final DefaultListMetaData ddifFieldInfoGetImports = new DefaultListMetaData("DDIFIMP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v4 = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v462 = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v5 = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetTables_v4 = new DefaultListMetaData("DDIFTAB", 1);
    protected static final DefaultListMetaData ddifFieldInfoGetTables_v5 = new DefaultListMetaData("DDIFTAB", 1);

    // FUNCTION_IMPORT_INTERFACE function definition
    protected static final DefaultListMetaData functionImportInterfaceImports = new DefaultListMetaData("FUNIMPINTIMP", 1);
    protected static final DefaultListMetaData functionImportInterfaceTables = new DefaultListMetaData("FUNIMPINTTAB", 2);

    // SEO_GET_CLIF_REMOTE
    protected static final DefaultListMetaData seoGetClifRemoteImports = new DefaultListMetaData("IMPORTS", 2);
    protected static final DefaultListMetaData seoGetClifRemoteExports = new DefaultListMetaData("EXPORTS", 3);

    // DD_GET_CLIDEP_STRUCT_REMOTE
    protected static final DefaultListMetaData ddGetClidepStructImports = new DefaultListMetaData("IMPORTS", 2);
    protected static final DefaultListMetaData ddGetClidepStructExports = new DefaultListMetaData("EXPORTS", 3);

    /*
     * recursion handling for ABAP classes:
     * The algorithm queries the AbapClass attributes with function SEO_GET_CLIF_REMOTE and
     * analyses their types. For class attributes recursively the AbapClassMetaData is queried.
     * We have to break recursion on this point, if a class is already in the query tree.
     * This information is kept per thread in the chain of classes currently being queried.
     */
    private static QueryClassHierarchy queryClassHierarchy;

    JCoFunctionTemplate getFunctionInterfaceTemplate;
    JCoFunctionTemplate functionImportInterfaceTemplate;
    JCoFunctionTemplate getStructureDefinitionTemplate;
    JCoFunctionTemplate ddifFieldInfoGetTemplate;
    JCoFunctionTemplate seoGetClifRemoteTemplate;
    JCoFunctionTemplate ddGetClidepStructTemplate;
    /**
     * Set after every remote class query attempt, whether it succeeded or not.
     */
    long lastRemoteQueryTimestamp = 0;
    DestinationList<InternalDestination> destinationList;

    DDICHelper ddicHelper = null;

    /**
     * Query the Class Meta Data for the given class from the Repository.
     * @param className
     * @return ClassMetaData
     */
    DefaultClassMetaData queryClassMetaData(String className, InternalDestination destForQueries, boolean useRepositoryPool /*repo queries*/) throws JCoException {
        // Below version 720 no remote call is made and null is returned, so callers must handle
        // null.
        int version = getVersion();
        if (version < 720)
            return null;

        // Recursion guard: if the class is already being queried further up this thread's chain,
        // return that ancestor's metadata, which is still being filled, instead of querying again.
        // For example, if A has an attribute of type B and B has one of type A, querying A pushes
        // A, then queries B, and B's attribute finds A here, so the cycle stops.
        ObjectList<DefaultClassMetaData> currentAncestors = queryClassHierarchy.get();
        for (int i = 0; i < currentAncestors.size(); i++) {
            DefaultClassMetaData ancestorClassMetaData = currentAncestors.get(i);
            if (ancestorClassMetaData.getName().equals(className)) {
                // we found a recursion
                // we do not have to query here it is already in the parent chain
                // but we flag our ancestor as recursive point
                // the whole query result is only completed if the most parent returns from the query
                ancestorClassMetaData.setInRecursiveQuery(true);
                return ancestorClassMetaData;
            }
        }

        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        ClientConnection client = null;

        DefaultClassMetaData meta = null;

        // Checked before any client is taken or JARM monitor started, so nothing needs releasing
        // on this path.
        if (destForQueries == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");

        // JARM monitoring active
        if ((mode & 1) != 0) {
            try {
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
                if (jarm_monitor != null)
                    jarm_monitor.startComponent();
            } catch (Throwable th) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
            }
        }

        try {
            if (Trace.isOn(8)) {
                StringBuilder sb = new StringBuilder(150).
                        append("[JCoAPI] JCoRepository.queryClassMetaData(").
                        append(className).
                        append(") for repository ").
                        append(name).
                        append(" version ").
                        append(version).
                        append(" using ").
                        append(useRepositoryPool ? "repository destination " : "destination ").
                        append(destForQueries.getDestinationName());
                if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
                    sb.append(" for tenant ").append(context.getTenant());
                Trace.fireTrace(8, sb.toString());
            }

            // Get ClassMetaData from Backend by SEO_GET_CLIF_REMOTE call
            client = getClient(destForQueries, useRepositoryPool);

            // The system ID is read while the client is held and becomes the metadata comment.
            String commentInfo = client.getAttributes().getSystemID();

            JCoFunction seoGetClifRemote = getSeoGetClifRemoteTemplate().getFunction();
            JCoParameterList seoRemoteImports = seoGetClifRemote.getImportParameterList();
            // Import 0 takes the class name and import 1 the flag 'X'.
            seoRemoteImports.setValue(0, className);
            seoRemoteImports.setValue(1, 'X');

            client.execute(seoGetClifRemote, this);

            JCoParameterList seoRemoteExports = seoGetClifRemote.getExportParameterList();

            // the parent classes
            JCoTable parentClassesTable = seoRemoteExports.getTable(2);
            // the implemented interfaces
            JCoTable implementedInterfacesTable = seoRemoteExports.getTable(1);
            // the attributes
            JCoTable attributes = seoRemoteExports.getTable(0);

            String[] parentClasses = new String[parentClassesTable.getNumRows()];
            String[] implementedInterfaces = new String[implementedInterfacesTable.getNumRows()];

            // parent classes
            for (int i = 0; i < parentClasses.length; i++) {
                parentClassesTable.setRow(i);
                // field 0 contains the parent class
                parentClasses[i] = parentClassesTable.getString(0);
            }
            // implemented interfaces
            for (int i = 0; i < implementedInterfaces.length; i++) {
                implementedInterfacesTable.setRow(i);
                // field 0 contains the implemented interface
                implementedInterfaces[i] = implementedInterfacesTable.getString(0);
            }
            // add the attributes
            int attributesCount = attributes.getNumRows();
            int publicAttributesCount = 0;
            for (int i = 0; i < attributesCount; i++) {
                attributes.setRow(i);
                // This first pass only counts rows to size the metadata. The second pass must
                // apply the same filter, or the number of attributes added will not match this
                // count.
                if (attributes.getChar(2) == '2' && attributes.getChar(3) != '2')
                    publicAttributesCount++;
            }
            meta = new DefaultClassMetaData(className, parentClasses, implementedInterfaces, publicAttributesCount);
            // Attributes are added in table row order, so the metadata keeps the backend's
            // attribute order.
            for (int i = 0; i < attributesCount; i++) {
                // same loop as above in order to add attributes in correct order
                attributes.setRow(i);
                if (attributes.getInt(2) == 2 && attributes.getChar(3) != '2') {
                    String declaringClass = attributes.getString(0);
                    String attributeName = attributes.getString(1);
                    String typeName = attributes.getString(7);
                    int jcoType = AbstractMetaData.getJCOType(attributes.getChar(6));
                    JCoClassMetaData.JCoAttributeKind kind;
                    switch (attributes.getChar(3)) {
                    case '0':
                        kind = JCoClassMetaData.JCoAttributeKind.INSTANCE;
                        break;
                    case '1':
                        kind = JCoClassMetaData.JCoAttributeKind.CLASS;
                        break;
                    case '2':
                        kind = JCoClassMetaData.JCoAttributeKind.CONSTANT;
                        break;
                    default:
                        throw new JCoException(128, "JCO_ERROR_NOT_SUPPORTED", "Unknown attribute kind '" + attributes.getChar(3) + "' for attribute " + declaringClass + "->" + attributeName + " in class " + className);
                    }
                    AbstractMetaData childMetaData = null;
                    switch (jcoType) {
                    case 17:
                    case 31:
                    case 99:
                        childMetaData = getRecordMetaData(typeName);
                        break;
                    case 16:
                        // Push this class before the nested query so the nested query can find it
                        // in the chain. Pop in finally so the chain stays balanced even if the
                        // nested query throws.
                        ObjectList<DefaultClassMetaData> recursionQuery = queryClassHierarchy.get();
                        // we are ready with meta (no new attributes possible)
                        recursionQuery.push(meta);
                        try {
                            childMetaData = getClassMetaData(typeName);
                            ((DefaultClassMetaData) childMetaData).setInRecursiveQuery(false);
                        } finally {
                            recursionQuery.pop();
                        }

                        break;
                    default:
                        break;
                    }

                    String description = attributes.getString(12);
                    String defaultValue = attributes.getString(11);
                    // An empty default value is stored as null, so "no default" and "empty
                    // default" are treated the same.
                    if (defaultValue.length() == 0)
                        defaultValue = null; // in case of no default value interpret null vs empty string
                    int length = attributes.getInt(9);
                    int decimals = attributes.getInt(10);
                    boolean readOnly = attributes.getChar(4) == 'X';
                    meta.add(declaringClass, attributeName, jcoType, length, decimals, description, childMetaData, null, kind, readOnly, defaultValue);
                }
            }
            meta.comment = commentInfo;
        } finally {
            // Runs on success and failure alike. The client is always returned, JARM is closed,
            // and the timestamp is updated even when the query threw.
            if (client != null)
                releaseClient(client, destForQueries);

            if (jarm_monitor != null) {
                try {
                    jarm_monitor.compAction(className);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                } catch (Throwable th) {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }
        // Reached only when no exception escaped, so meta is fully populated. No attributes can be
        // added after locking.
        meta.lock();
        return meta;
    }

    /**
     * Fetch list of JCoMetaData for given query names.
     * @param functions
     * @param types
     * @param classes
     * @throws JCoException
     */
    /* package-local access */
    JCoRepositoryQueryResult lookupMetadata(List<String> functions, List<String> types, List<String> classes) throws JCoException {
        // Queries the current destination first and fails over to the others only for groups 102,
        // 103, 104, 106 and 180. Failover happens only when more than one destination is
        // configured; any other group is rethrown at once.
        JCoRepositoryQueryResult result = null;
        JCoException origin_se = null;
        InternalDestination currentDestination;

        currentDestination = destinationList.getCurrentDestination();

        try {
            result = ddicHelper.lookupMetadata(null, functions, null, types, null, classes, currentDestination, true);
        } catch (JCoException e) {
            if (destinationList.size() > 1) {
                switch (e.getGroup()) {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    origin_se = e;
                    break;

                default:
                    throw e;
                }
            } else
                throw e;
        }

        if (origin_se != null) {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(origin_se);
            boolean throwException = true;
            // Try each other destination in list order and stop at the first success. That
            // destination replaces the current one, so later lookups start there. For example, if
            // the current destination fails with 102, the second with 104 and the third succeeds,
            // the third becomes current and its result is returned.
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();) {
                InternalDestination destination = it.next();
                if (destination == currentDestination)
                    continue;
                try {
                    result = ddicHelper.lookupMetadata(null, functions, null, types, null, classes, destination, true);
                } catch (JCoException e) {
                    switch (e.getGroup()) {
                    case 102:
                    case 103:
                    case 104:
                    case 106:
                    case 180:
                        excList.add(e);
                        continue;

                    default:
                        // A failure outside the failover groups ends the loop at once, and the
                        // remaining destinations are not tried.
                        throw e;
                    }
                }
                // only replace on success
                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination);
            }
            if (throwException) {
                StringBuilder sb = new StringBuilder("Unable to query function template, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                    sb.append(JCoRuntime.CRLF).append("  ").append(it.next().toString());
                // Keeps the group and key of the first failure. The message lists each collected
                // exception on its own line, in the order tried.
                throw new JCoException(origin_se.getGroup(), origin_se.getKey(), sb.toString());
            }
        }

        return result;
    }

    /**
     * @return <code>RFC_GET_FUNCTION_INTERFACE</code> for the target version.
     */
    JCoFunctionTemplate getRfcGetFunctionInterfaceTemplate() {
        // Built once and cached, so a later change of version does not rebuild it. Version 0 or
        // 702 and above use the export list with the v5 tables. A nonzero version below 200 builds
        // nothing and returns null, and the check then repeats on every call.
        if (getFunctionInterfaceTemplate == null) {
            int version = getVersion();
            if (version < 702 && version != 0) {
                if (version >= 500)
                    getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports, null, null,
                        getFunctionInterfaceTables_v5, (AbapExceptionModel[]) null, false);
                else if (version >= 400)
                    getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports, null, null,
                        getFunctionInterfaceTables_v4, (AbapExceptionModel[]) null, false);
                else if (version >= 300)
                    getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports, null, null,
                        getFunctionInterfaceTables_v3, (AbapExceptionModel[]) null, false);
                else if (version >= 200)
                    getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports, null, null,
                        getFunctionInterfaceTables_v2, (AbapExceptionModel[]) null, false);
            } else
                getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports, getFunctionInterfaceExports,
                    null, getFunctionInterfaceTables_v5, (AbapExceptionModel[]) null, false);
        }
        return getFunctionInterfaceTemplate;
    }

    /**
     * @return <code>DDIF_FIELDINFO_GET</code>
     */
    JCoFunctionTemplate getDdifFieldInfoGetTemplate() {
        if (ddifFieldInfoGetTemplate == null) {
            DefaultListMetaData exp = null;
            DefaultListMetaData tab = null;
            int version = getVersion();
            // Below 462 the v4 exports and tables are used. From 462 to 499 the v462 exports are
            // paired with the v5 tables, and from 500 up both are v5.
            if (version < 462) {
                exp = ddifFieldInfoGetExports_v4;
                tab = ddifFieldInfoGetTables_v4;
            } else if (version < 500) {
                exp = ddifFieldInfoGetExports_v462;
                tab = ddifFieldInfoGetTables_v5;
            } else {
                exp = ddifFieldInfoGetExports_v5;
                tab = ddifFieldInfoGetTables_v5;
            }
            ddifFieldInfoGetTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("DDIF_FIELDINFO_GET", ddifFieldInfoGetImports, exp, null, tab, (AbapExceptionModel[]) null, false);
        }

        return ddifFieldInfoGetTemplate;
    }

    JCoFunctionTemplate getFunctionImportInterfaceTemplate() {
        if (functionImportInterfaceTemplate == null) {
            functionImportInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("FUNCTION_IMPORT_INTERFACE", functionImportInterfaceImports, null, null,
                functionImportInterfaceTables, (AbapExceptionModel[]) null, false);
        }

        return functionImportInterfaceTemplate;
    }

    /**
     * @return <code>RFC_GET_STRUCTURE_DEFINITION</code> for target version 2 or 3.
     */
    JCoFunctionTemplate getRfcGetStructureDefinitionTemplate() {
        // Only versions 200 to 399 get a template. Any other version returns null and is rechecked
        // on each call.
        if (getStructureDefinitionTemplate == null) {
            int version = getVersion();
            if (version >= 200 && version < 300)
                getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION", getStructureDefinitionImports_v2, getStructureDefinitionExports,
                    null, getStructureDefinitionTables_v2, (AbapExceptionModel[]) null, false);
            else if (version >= 300 && version < 400)
                getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION", getStructureDefinitionImports_v3, getStructureDefinitionExports,
                    null, getStructureDefinitionTables_v3, (AbapExceptionModel[]) null, false);
        }
        return getStructureDefinitionTemplate;
    }

    JCoFunctionTemplate getSeoGetClifRemoteTemplate() {
        if (seoGetClifRemoteTemplate == null) {
            // Built directly rather than through the runtime, with CLASS_NOT_FOUND modeled as an
            // ABAP exception of the call.
            seoGetClifRemoteTemplate = new AbapFunctionTemplate("SEO_GET_CLIF_REMOTE", seoGetClifRemoteImports, seoGetClifRemoteExports, null, null, new AbapExceptionModel[] {new AbapExceptionModel("CLASS_NOT_FOUND", "class not found")}, false);
        }
        return seoGetClifRemoteTemplate;
    }

    JCoFunctionTemplate getDdGetClidepStructTemplate() {
        if (ddGetClidepStructTemplate == null) {
            // The four modeled ABAP exceptions let backend failures of this call be raised by
            // name.
            ddGetClidepStructTemplate = new AbapFunctionTemplate("DD_GET_CLIDEP_STRUCT_REMOTE", ddGetClidepStructImports, ddGetClidepStructExports, null, null,
                new AbapExceptionModel[] {new AbapExceptionModel("NO_GENERIC_BOX_EXISTS", "structure does not contain any generic boxes"),
                new AbapExceptionModel("WRONG_STATE_OF_CI", "WRONG_STATE_OF_CI"), new AbapExceptionModel("WRONG_STATE_OF_STRUCT", "WRONG_STATE_OF_STRUCT"),
                new AbapExceptionModel("NO_STRUC_IN_THIS_CLIENT", "no generic boxes defined in the current client")}, false);
        }
        return ddGetClidepStructTemplate;
    }
}
