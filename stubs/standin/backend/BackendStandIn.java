/*
 * Stand-in for the backend application system that the client side asks for function and type
 * metadata and on which it executes function modules, which can't be had here. It is a server of
 * this code base (JCoServerFactory, a function handler factory) with a repository read from a file
 * in the JSON form BasicRepository.save writes. It answers the metadata function modules the
 * client's repository calls (AbapRepository and its DDIC helpers) from that repository, in the
 * table layouts those helpers read: RFC_METADATA_GET (the batched "turbo" query),
 * RFC_GET_FUNCTION_INTERFACE, DDIF_FIELDINFO_GET, SEO_GET_CLIF_REMOTE, RFC_METADATA_GET_TIMESTAMP
 * and, for the IDoc library's repository, IDOCTYPE_READ_COMPLETE (IDocTypeAnswer).
 * Any other function of its repository it executes by handing it back
 * with its exports left at their default values; a function it does not know is refused by the
 * server framework. Unknown names in the metadata queries are answered with the keys the client
 * expects for them (FU_NOT_FOUND, NOT_FOUND, CLASS_NOT_FOUND, FUNCTION_NOT_EXIST).
 *
 * Start: java -cp target/classes:<dependencies> standin.backend.BackendStandIn repository=<file>
 *        wsport=<port> [gwhost=<host> gwserv=<port> progid=<program id>] [connections=<count>]
 * It listens for WebSocket RFC (no TLS) on the port, and registers at a gateway (the gateway
 * stand-in) under the program id when gwhost, gwserv and progid are given.
 *
 * It names itself as backend system BKD, number 00, by its caller ID (<host>_BKD_00); its own type
 * on the wire stays the one the runtime gives its server connections (W, R for the gateway). A
 * client destination with jco.client.wshost takes its repository from such a partner only with
 * jco.destination.repository.preload_file (a repository file, which may be empty).
 */
package standin.backend;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.rt.AbapExceptionModel;
import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.CustomRepository;
import com.sap.conn.jco.rt.StaticFunctionTemplates;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.engine.AbSysInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendStandIn {

    static final String SYSTEM_ID = "BKD";
    private static final ServerProperties SERVER_PROPERTIES = new ServerProperties();
    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private static boolean providerRegistered;

    private final Repository repository;
    private final List<JCoServer> servers = new ArrayList<JCoServer>();
    private final List<String> serverNames = new ArrayList<String>();
    private final int port;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (String arg : args) {
            int idx = arg.indexOf('=');
            if (idx > 0)
                options.put(arg.substring(0, idx), arg.substring(idx + 1));
        }
        String file = options.get("repository");
        if (file == null || (!options.containsKey("wsport") && !options.containsKey("progid"))) {
            System.out.println("Usage: java standin.backend.BackendStandIn repository=<file> wsport=<port>"
                + " [gwhost=<host> gwserv=<port> progid=<program id>] [connections=<count>]");
            return;
        }
        int wsPort = options.containsKey("wsport") ? Integer.parseInt(options.get("wsport")) : 0;
        int connections = Integer.parseInt(options.getOrDefault("connections", "2"));
        BackendStandIn backend = start(file, wsPort, options.get("gwhost"), options.get("gwserv"),
            options.get("progid"), connections);
        StringBuilder sb = new StringBuilder("Backend stand-in with repository ").append(backend.repository.getName())
            .append(" from ").append(file);
        if (wsPort > 0)
            sb.append(" listening on WebSocket port ").append(wsPort);
        if (options.get("progid") != null)
            sb.append(wsPort > 0 ? " and" : "").append(" registered at gateway ").append(options.get("gwhost"))
                .append(':').append(options.get("gwserv")).append(" as ").append(options.get("progid"));
        System.out.println(sb);
        new CountDownLatch(1).await();
    }

    /**
     * Starts the stand-in with the repository of the given file: a WebSocket server on wsPort (none
     * for 0), and a server registered at the gateway gwHost:gwServ under progId when all three are
     * given.
     */
    public static BackendStandIn start(String repositoryFile, int wsPort, String gwHost, String gwServ,
        String progId, int connectionCount) throws JCoException, IOException {
        // a backend system takes calls from the connector's clients, which are no ABAP systems; the
        // runtime reads this setting once, when it starts, so this has to come before its first use
        if (System.getProperty("jco.allow_non_abap_partner") == null)
            System.setProperty("jco.allow_non_abap_partner", "1");
        // a backend system names itself in its first reply by <host>_<system ID>_<system number>;
        // the client's repository is kept under that system ID
        AbSysInfo.callerID = AbSysInfo.host + '_' + SYSTEM_ID + "_00";
        return new BackendStandIn(new Repository(repositoryFile), wsPort, gwHost, gwServ, progId, connectionCount);
    }

    public static BackendStandIn start(String repositoryFile, int wsPort) throws JCoException, IOException {
        return start(repositoryFile, wsPort, null, null, null, 2);
    }

    private BackendStandIn(Repository repository, int wsPort, String gwHost, String gwServ, String progId,
        int connectionCount) throws JCoException {
        this.repository = repository;
        this.port = wsPort;
        registerProvider();
        DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        factory.registerGenericHandler(new Handler(repository));
        String id = "BACKEND_STANDIN_" + INSTANCES.incrementAndGet();
        try {
            if (wsPort > 0) {
                Properties ws = new Properties();
                ws.setProperty("jco.server.wsport", Integer.toString(wsPort));
                ws.setProperty("jco.server.connection_count", Integer.toString(connectionCount));
                startServer(id + "_WS", ws, factory);
            }
            if (gwHost != null && gwServ != null && progId != null) {
                Properties gw = new Properties();
                gw.setProperty("jco.server.gwhost", gwHost);
                gw.setProperty("jco.server.gwserv", gwServ);
                gw.setProperty("jco.server.progid", progId);
                gw.setProperty("jco.server.connection_count", Integer.toString(connectionCount));
                startServer(id + "_GW", gw, factory);
            }
        }
        catch (JCoException | RuntimeException ex) {
            stop();
            throw ex;
        }
    }

    private static synchronized void registerProvider() {
        if (!providerRegistered) {
            Environment.registerServerDataProvider(SERVER_PROPERTIES);
            providerRegistered = true;
        }
    }

    private void startServer(String name, Properties properties, DefaultServerHandlerFactory.FunctionHandlerFactory factory)
        throws JCoException {
        SERVER_PROPERTIES.servers.put(name, properties);
        serverNames.add(name);
        JCoServer server = JCoServerFactory.getServer(name);
        servers.add(server);
        // the repository file is loaded here, not by the server (jco.server.repository_file): the
        // templates of the metadata function modules have to be added to it
        server.setRepository(repository);
        server.setCallHandlerFactory(factory);
        server.addServerExceptionListener((srv, connectionID, ctx, ex) -> System.err.println(name + ": " + ex));
        server.addServerErrorListener((srv, connectionID, ctx, err) -> System.err.println(name + ": " + err));
        server.start();
        if (server.getState() == JCoServerState.STOPPED)
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                "Server " + name + " did not start, see the trace");
    }

    /**
     * @return the WebSocket port, 0 if the stand-in does not listen for WebSocket RFC
     */
    public int getPort() {
        return port;
    }

    public void stop() {
        for (JCoServer server : servers) {
            server.stop();
            server.release();
        }
        servers.clear();
        for (String name : serverNames)
            SERVER_PROPERTIES.servers.remove(name);
        serverNames.clear();
        unregisterProvider();
    }

    /**
     * The environment takes one server data provider, so the last stand-in of the process to stop
     * gives it back.
     */
    private static synchronized void unregisterProvider() {
        if (providerRegistered && SERVER_PROPERTIES.servers.isEmpty()) {
            Environment.unregisterServerDataProvider(SERVER_PROPERTIES);
            providerRegistered = false;
        }
    }

    /**
     * Server properties by server name, for the servers of the stand-ins of this process.
     */
    static final class ServerProperties implements ServerDataProvider {

        final Map<String, Properties> servers = new ConcurrentHashMap<String, Properties>();

        public Properties getServerProperties(String serverName) {
            Properties properties = servers.get(serverName);
            return properties == null ? null : (Properties) properties.clone();
        }

        public boolean supportsEvents() {
            return false;
        }

        public void setServerDataEventListener(ServerDataEventListener eventListener) {
        }
    }

    /**
     * The repository of the stand-in: the content of the repository file plus the interfaces of the
     * metadata function modules, with the layouts the client's repository uses for them.
     */
    static final class Repository extends CustomRepository {

        final long modified;

        Repository(String file) throws IOException {
            super(null);
            try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                load(reader);
            }
            if (name == null)
                name = file;
            modified = new File(file).lastModified();
            // the layouts of a backend of release 7.02 or higher
            addFunctionTemplateToCache(new AbapFunctionTemplate("RFC_GET_FUNCTION_INTERFACE", getFunctionInterfaceImports,
                getFunctionInterfaceExports, null, getFunctionInterfaceTables_v5, null, false));
            addFunctionTemplateToCache(new AbapFunctionTemplate("DDIF_FIELDINFO_GET", ddifFieldInfoGetImports,
                ddifFieldInfoGetExports_v5, null, ddifFieldInfoGetTables_v5, null, false));
            addFunctionTemplateToCache(new AbapFunctionTemplate("SEO_GET_CLIF_REMOTE", seoGetClifRemoteImports,
                seoGetClifRemoteExports, null, null,
                new AbapExceptionModel[] { new AbapExceptionModel("CLASS_NOT_FOUND", "class not found") }, false));
            // the interfaces the client's repository sends these two with
            addFunctionTemplateToCache(StaticFunctionTemplates.getRFC_METADATA_GETTemplate());
            addFunctionTemplateToCache(StaticFunctionTemplates.getRFC_METADATA_GET_TIMESTAMPTemplate());
            addFunctionTemplateToCache(IDocTypeAnswer.template());
        }

        JCoFunctionTemplate function(String functionName) {
            try {
                return getFunctionTemplate(functionName);
            }
            catch (JCoException ex) {
                return null;
            }
        }

        JCoRecordMetaData record(String recordName) {
            try {
                return recordName == null || recordName.length() == 0 ? null : getRecordMetaData(recordName);
            }
            catch (JCoException ex) {
                return null;
            }
        }

        JCoClassMetaData clazz(String className) {
            try {
                return getClassMetaData(className);
            }
            catch (JCoException ex) {
                return null;
            }
        }
    }

    /**
     * Answers the metadata function modules from the repository; any other function goes back with
     * its exports at their default values.
     */
    static final class Handler implements JCoServerFunctionHandler {

        private final Repository repository;

        Handler(Repository repository) {
            this.repository = repository;
        }

        public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException {
            switch (function.getName()) {
                case "RFC_METADATA_GET":
                    metadataGet(function, serverCtx.getConnectionAttributes().getOwnCodepage().startsWith("4"));
                    break;
                case "RFC_GET_FUNCTION_INTERFACE":
                    getFunctionInterface(function, serverCtx.getConnectionAttributes().getOwnCodepage().startsWith("4"));
                    break;
                case IDocTypeAnswer.NAME:
                    IDocTypeAnswer.answer(function, repository);
                    break;
                case "DDIF_FIELDINFO_GET":
                    fieldInfoGet(function);
                    break;
                case "SEO_GET_CLIF_REMOTE":
                    getClassInterface(function);
                    break;
                case "RFC_METADATA_GET_TIMESTAMP":
                    metadataGetTimestamp(function);
                    break;
                default:
                    break;
            }
        }

        /**
         * The functions and types asked for in FUNCTIONNAMES and DATATYPES: FUNCTIONNAMES and
         * DATATYPES keep the names found, PARAMETERS gets their parameters and DATATYPESCONT the
         * fields of the types, with every type they refer to; the names not found go to FUNC_ERRORS
         * and DD_ERRORS, in the order asked for. The parameter lengths are those of the code page
         * of the connection, Unicode or not.
         */
        private void metadataGet(JCoFunction function, boolean unicode) {
            JCoParameterList tables = function.getTableParameterList();
            JCoTable functionNames = tables.getTable("FUNCTIONNAMES");
            JCoTable dataTypes = tables.getTable("DATATYPES");
            JCoTable funcErrors = tables.getTable("FUNC_ERRORS");
            JCoTable ddErrors = tables.getTable("DD_ERRORS");
            Map<String, JCoRecordMetaData> types = new LinkedHashMap<String, JCoRecordMetaData>();

            List<String> names = new ArrayList<String>();
            for (int i = 0; i < functionNames.getNumRows(); i++) {
                functionNames.setRow(i);
                names.add(functionNames.getString("FUNCTIONNAME"));
            }
            functionNames.deleteAllRows();
            for (String name : names) {
                JCoFunctionTemplate template = repository.function(name);
                if (template == null) {
                    funcErrors.appendRow();
                    funcErrors.setValue("FUNCNAME", name);
                    funcErrors.setValue("EXCEPTION", "FU_NOT_FOUND");
                    funcErrors.setValue("EXCEPTION_TEXT", "Function module " + name + " not found");
                    continue;
                }
                functionNames.appendRow();
                functionNames.setValue("FUNCTIONNAME", name);
                functionNames.setValue("BASXML_SUPPORTED", template.supportsASXML() ? "X" : "");
                appendParameters(tables.getTable("PARAMETERS"), name, template, unicode, types);
            }

            List<String[]> typeNames = new ArrayList<String[]>();
            for (int i = 0; i < dataTypes.getNumRows(); i++) {
                dataTypes.setRow(i);
                typeNames.add(new String[] { dataTypes.getString("TABNAME"), dataTypes.getString("FIELDNAME") });
            }
            dataTypes.deleteAllRows();
            for (String[] typeName : typeNames) {
                JCoRecordMetaData record = typeName[1].length() == 0 ? repository.record(typeName[0]) : null;
                if (record == null) {
                    ddErrors.appendRow();
                    ddErrors.setValue("TABNAME", typeName[0]);
                    ddErrors.setValue("FIELDNAME", typeName[1]);
                    ddErrors.setValue("EXCEPTION", "NOT_FOUND");
                    ddErrors.setValue("EXCEPTION_TEXT", "Type " + typeName[0] + " not found");
                    continue;
                }
                dataTypes.appendRow();
                dataTypes.setValue("TABNAME", typeName[0]);
                addType(types, record);
            }

            JCoTable typesCont = tables.getTable("DATATYPESCONT");
            for (JCoRecordMetaData record : types.values())
                appendTypeRows(typesCont, record);
        }

        /**
         * Adds a type with the types of its structure and table fields and, for a table type, its
         * line type.
         */
        private void addType(Map<String, JCoRecordMetaData> types, JCoRecordMetaData record) {
            if (record == null || types.containsKey(record.getName()))
                return;
            types.put(record.getName(), record);
            if (isTableType(record) && !isVector(record))
                addType(types, repository.record(record.getLineType()));
            for (int i = 0; i < record.getFieldCount(); i++)
                if (isNested(record.getType(i)))
                    addType(types, nestedRecord(record, i));
        }

        /**
         * The rows of one type, as TurboDDICHelper.processTypes reads them: one row per field; a
         * table type is one row of component type T, whose field type is the line type.
         */
        private void appendTypeRows(JCoTable typesCont, JCoRecordMetaData record) {
            if (isTableType(record)) {
                if (isVector(record)) {
                    appendTypeRow(typesCont, record, 0, 'T', record.getLineType());
                    return;
                }
                if (repository.record(record.getLineType()) != null) {
                    typesCont.appendRow();
                    typesCont.setValue("TYPENAME", record.getName());
                    typesCont.setValue("COMPTYPE", 'T');
                    typesCont.setValue("FIELDTYPE", record.getLineType());
                    typesCont.setValue("TABLENGTH", record.getRecordLength());
                    typesCont.setValue("TABLENGTH_UC", record.getUnicodeRecordLength());
                    typesCont.setValue("INTTYPE", AbstractMetaData.getJCOTypeChar(JCoMetaData.TYPE_STRUCTURE));
                    return;
                }
            }
            for (int i = 0; i < record.getFieldCount(); i++)
                appendTypeRow(typesCont, record, i, componentType(record.getType(i)), record.getRecordTypeName(i));
        }

        private static void appendTypeRow(JCoTable typesCont, JCoRecordMetaData record, int i, char compType,
            String fieldType) {
            typesCont.appendRow();
            typesCont.setValue("TYPENAME", record.getName());
            typesCont.setValue("FIELDNAME", record.getName(i));
            typesCont.setValue("COMPTYPE", compType);
            typesCont.setValue("FIELDTYPE", fieldType);
            typesCont.setValue("TABLENGTH", record.getRecordLength());
            typesCont.setValue("TABLENGTH_UC", record.getUnicodeRecordLength());
            typesCont.setValue("DESCRIPTION", record.getDescription(i));
            typesCont.setValue("DECIMALS", record.getDecimals(i));
            typesCont.setValue("INTTYPE", AbstractMetaData.getJCOTypeChar(record.getType(i)));
            typesCont.setValue("OFFSET", record.getByteOffset(i));
            typesCont.setValue("OFFSET_UC", record.getUnicodeByteOffset(i));
            typesCont.setValue("INTLEN", record.getByteLength(i));
            typesCont.setValue("INTLEN_UC", record.getUnicodeByteLength(i));
        }

        /**
         * The parameter rows of a function (PARAMETERS of RFC_METADATA_GET with the function name,
         * PARAMS of RFC_GET_FUNCTION_INTERFACE without it): imports, exports, changing and table
         * parameters, then the exceptions. The length of a character-like parameter is the Unicode
         * one if ucLengths is set, else the non-Unicode one. The types of the structure and table
         * parameters are added to types if it is given.
         */
        private void appendParameters(JCoTable rows, String functionName, JCoFunctionTemplate template,
            boolean ucLengths, Map<String, JCoRecordMetaData> types) {
            JCoListMetaData[] lists = { template.getImportParameterList(), template.getExportParameterList(),
                template.getChangingParameterList(), template.getTableParameterList() };
            String classes = "IECT";
            for (int l = 0; l < lists.length; l++) {
                JCoListMetaData list = lists[l];
                for (int i = 0; list != null && i < list.getFieldCount(); i++) {
                    int type = list.getType(i);
                    rows.appendRow();
                    if (functionName != null)
                        rows.setValue("FUNCNAME", functionName);
                    rows.setValue("PARAMCLASS", classes.charAt(l));
                    rows.setValue("PARAMETER", list.getName(i));
                    rows.setValue("TABNAME", list.getRecordTypeName(i));
                    rows.setValue("FIELDNAME", list.getRecordFieldName(i));
                    rows.setValue("EXID", AbstractMetaData.getJCOTypeChar(type));
                    rows.setValue("INTLENGTH", ucLengths && isCharLike(type) ? ucLength(list, i) : list.getByteLength(i));
                    rows.setValue("DECIMALS", list.getDecimals(i));
                    rows.setValue("DEFAULT", list.getDefault(i));
                    rows.setValue("PARAMTEXT", list.getDescription(i));
                    rows.setValue("OPTIONAL", list.isOptional(i) ? "X" : "");
                    if (types != null && isNested(type))
                        addType(types, nestedRecord(list, i));
                }
            }
            AbapException[] exceptions = template.getExceptionList();
            for (int i = 0; exceptions != null && i < exceptions.length; i++) {
                rows.appendRow();
                if (functionName != null)
                    rows.setValue("FUNCNAME", functionName);
                rows.setValue("PARAMCLASS", 'X');
                rows.setValue("PARAMETER", exceptions[i].getKey());
                rows.setValue("PARAMTEXT", exceptions[i].getMessage());
            }
        }

        /**
         * Import FUNCNAME; PARAMS gets the parameters with their non-Unicode lengths when
         * NONE_UNICODE_LENGTH is set, else with those of the code page of the connection.
         */
        private void getFunctionInterface(JCoFunction function, boolean unicode) throws AbapException {
            JCoParameterList imports = function.getImportParameterList();
            String name = imports.getString("FUNCNAME");
            JCoFunctionTemplate template = repository.function(name);
            if (template == null)
                throw new AbapException("FU_NOT_FOUND", "Function module " + name + " not found");
            function.getExportParameterList().setValue("REMOTE_BASXML_SUPPORTED", template.supportsASXML() ? "X" : "");
            appendParameters(function.getTableParameterList().getTable("PARAMS"), null, template,
                unicode && !"X".equals(imports.getString("NONE_UNICODE_LENGTH")), null);
        }

        /**
         * Import TABNAME, and UCLEN 1 for the non-Unicode or 2 for the Unicode layout. For a field
         * LFIELDNAME of TABNAME, DFIES_WA describes that field. Otherwise DDOBJTYPE tells a table
         * type (TTYP) from a structure (INTTAB) and X030L_WA gives the length and kind of the type.
         * A structure gets its fields in DFIES_TAB, those of structure fields embedded behind them
         * (component type S, full field name in LFIELDNAME); a table type gets the description of
         * its line in DFIES_WA. LINES_DESCR describes the table types referred to (component type L)
         * and their line types.
         */
        private void fieldInfoGet(JCoFunction function) throws AbapException {
            JCoParameterList imports = function.getImportParameterList();
            JCoParameterList exports = function.getExportParameterList();
            String name = imports.getString("TABNAME");
            boolean uc = imports.getByte("UCLEN") == 2;
            JCoRecordMetaData record = repository.record(name);
            if (record == null)
                throw new AbapException("NOT_FOUND", "Type " + name + " not found");

            String fieldName = imports.getString("LFIELDNAME");
            if (fieldName.length() > 0) {
                JCoRecordMetaData container = record;
                int offset = 0;
                int dash;
                while ((dash = fieldName.indexOf('-')) > 0 && container != null) {
                    int i = indexOf(container, fieldName.substring(0, dash));
                    offset += i < 0 ? 0 : offset(container, i, uc);
                    container = i < 0 ? null : nestedRecord(container, i);
                    fieldName = fieldName.substring(dash + 1);
                }
                int i = container == null ? -1 : indexOf(container, fieldName);
                if (i < 0)
                    throw new AbapException("NOT_FOUND", "Field " + imports.getString("LFIELDNAME") + " of " + name + " not found");
                setField(exports.getStructure("DFIES_WA"), container, i, offset, uc, imports.getString("LFIELDNAME"));
                return;
            }

            boolean tableType = isTableType(record);
            exports.setValue("DDOBJTYPE", tableType ? "TTYP" : "INTTAB");
            JCoStructure x030l = exports.getStructure("X030L_WA");
            x030l.setValue("TABNAME", name);
            x030l.setValue("TABLEN", int4(uc ? record.getUnicodeRecordLength() : record.getRecordLength()));
            x030l.setValue("TABTYPE", tableType ? "L" : "");
            x030l.setValue("FLAG3", new byte[] { (byte) (record.isNestedType1Structure() ? 1 : 0) });

            List<JCoRecordMetaData> lines = new ArrayList<JCoRecordMetaData>();
            if (tableType)
                setLine(exports.getStructure("DFIES_WA"), record, uc, lines);
            else
                appendFields(function.getTableParameterList().getTable("DFIES_TAB"), record, "", 0, uc, lines);
            JCoTable linesDescr = exports.getTable("LINES_DESCR");
            for (int l = 0; l < lines.size(); l++) {
                JCoRecordMetaData line = lines.get(l);
                linesDescr.appendRow();
                linesDescr.setValue("TYPENAME", line.getName());
                if (isTableType(line)) {
                    linesDescr.setValue("TYPEKIND", "TTYP");
                    JCoTable fields = linesDescr.getTable("FIELDS");
                    fields.appendRow();
                    setLine(fields, line, uc, lines);
                }
                else {
                    linesDescr.setValue("TYPEKIND", "STRU");
                    appendFields(linesDescr.getTable("FIELDS"), line, "", 0, uc, lines);
                }
            }
        }

        /**
         * The fields of a structure, each structure field followed by its own fields; a table
         * field's type goes to lines.
         */
        private void appendFields(JCoTable rows, JCoRecordMetaData record, String prefix, int base, boolean uc,
            List<JCoRecordMetaData> lines) {
            for (int i = 0; i < record.getFieldCount(); i++) {
                rows.appendRow();
                setField(rows, record, i, base, uc, prefix + record.getName(i));
                if (record.getType(i) == JCoMetaData.TYPE_STRUCTURE)
                    appendFields(rows, nestedRecord(record, i), prefix + record.getName(i) + '-',
                        base + offset(record, i, uc), uc, lines);
                else if (record.getType(i) == JCoMetaData.TYPE_TABLE)
                    addLine(lines, nestedRecord(record, i));
            }
        }

        /**
         * The DDIC field description (DFIES) of field i of record, at its offset plus base, with
         * the full field name lfieldName.
         */
        private static void setField(JCoRecord dfies, JCoRecordMetaData record, int i, int base, boolean uc,
            String lfieldName) {
            int type = record.getType(i);
            dfies.setValue("TABNAME", record.getName());
            dfies.setValue("FIELDNAME", record.getName(i));
            dfies.setValue("OFFSET", base + offset(record, i, uc));
            dfies.setValue("ROLLNAME", record.getRecordTypeName(i));
            dfies.setValue("INTLEN", uc ? record.getUnicodeByteLength(i) : record.getByteLength(i));
            dfies.setValue("DECIMALS", record.getDecimals(i));
            dfies.setValue("DATATYPE", type == JCoMetaData.TYPE_STRUCTURE ? "STRU" : type == JCoMetaData.TYPE_TABLE ? "TTYP" : "");
            dfies.setValue("INTTYPE", AbstractMetaData.getJCOTypeChar(type));
            dfies.setValue("FIELDTEXT", record.getDescription(i));
            dfies.setValue("COMPTYPE", componentType(type));
            dfies.setValue("LFIELDNAME", lfieldName);
        }

        /**
         * The line of a table type: a reference (component type T) to its line type, a structure
         * that goes to lines; for a table type whose line is no structure, that line's field with
         * its type name in ROLLNAME and DOMNAME.
         */
        private void setLine(JCoRecord dfies, JCoRecordMetaData tableType, boolean uc, List<JCoRecordMetaData> lines) {
            if (isVector(tableType)) {
                setField(dfies, tableType, 0, 0, uc, tableType.getName(0));
                dfies.setValue("COMPTYPE", 'T');
                dfies.setValue("ROLLNAME", tableType.getLineType());
                dfies.setValue("DOMNAME", tableType.getLineType());
                if (tableType.getType(0) == JCoMetaData.TYPE_TABLE)
                    addLine(lines, nestedRecord(tableType, 0));
                return;
            }
            JCoRecordMetaData line = repository.record(tableType.getLineType());
            dfies.setValue("TABNAME", tableType.getName());
            dfies.setValue("COMPTYPE", 'T');
            dfies.setValue("ROLLNAME", tableType.getLineType());
            dfies.setValue("DATATYPE", "STRU");
            dfies.setValue("INTTYPE", AbstractMetaData.getJCOTypeChar(JCoMetaData.TYPE_STRUCTURE));
            if (line != null) {
                dfies.setValue("INTLEN", uc ? line.getUnicodeRecordLength() : line.getRecordLength());
                addLine(lines, line);
            }
        }

        private static void addLine(List<JCoRecordMetaData> lines, JCoRecordMetaData record) {
            if (record == null)
                return;
            for (JCoRecordMetaData line : lines)
                if (line.getName().equals(record.getName()))
                    return;
            lines.add(record);
        }

        /**
         * Import CLASS_KEY; ATTRIBUTES gets the attributes (all public) with their declaring class,
         * PARENT_CLASSES and IMPLEMENTED_INTERFACES the names.
         */
        private void getClassInterface(JCoFunction function) throws AbapException {
            String name = function.getImportParameterList().getString("CLASS_KEY");
            JCoClassMetaData clazz = repository.clazz(name);
            if (clazz == null)
                throw new AbapException("CLASS_NOT_FOUND", "class not found");
            JCoParameterList exports = function.getExportParameterList();
            JCoTable attributes = exports.getTable("ATTRIBUTES");
            for (int i = 0; i < clazz.getFieldCount(); i++) {
                attributes.appendRow();
                attributes.setValue("CLIF_NAME", clazz.getDeclaringClass(i) != null ? clazz.getDeclaringClass(i) : name);
                attributes.setValue("ATTRIBUTE_NAME", clazz.getName(i));
                attributes.setValue("VISIBILITY", 2);
                JCoClassMetaData.JCoAttributeKind kind = clazz.getAttributeKind(i);
                attributes.setValue("ATTRIBUTE_KIND", kind == JCoClassMetaData.JCoAttributeKind.INSTANCE ? 0
                    : kind == JCoClassMetaData.JCoAttributeKind.CLASS ? 1 : 2);
                attributes.setValue("READ_ONLY", clazz.isReadOnly(i) ? "X" : "");
                attributes.setValue("DATA_TYPE", AbstractMetaData.getJCOTypeChar(clazz.getType(i)));
                attributes.setValue("TYPE_NAME", clazz.getRecordTypeName(i));
                attributes.setValue("LENGTH", clazz.getByteLength(i));
                attributes.setValue("DECIMALS", clazz.getDecimals(i));
                attributes.setValue("DEFAULT_VALUE", clazz.getDefault(i));
                attributes.setValue("DESCRIPTION", clazz.getDescription(i));
            }
            JCoTable interfaces = exports.getTable("IMPLEMENTED_INTERFACES");
            for (String implemented : clazz.getImplementedInterfaces()) {
                interfaces.appendRow();
                interfaces.setValue("CLSNAME", implemented);
            }
            JCoTable parents = exports.getTable("PARENT_CLASSES");
            for (String parent : clazz.getParentClasses()) {
                parents.appendRow();
                parents.setValue("CLSNAME", parent);
            }
        }

        /**
         * The functions of FUNCTION_TIMESTAMPS and the types of DDIC_TIMESTAMPS get the time the
         * repository file was last changed; names not in the repository go to FUNC_ERRORS and
         * DD_ERRORS.
         */
        private void metadataGetTimestamp(JCoFunction function) {
            JCoParameterList tables = function.getTableParameterList();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(repository.modified));
            JCoTable functions = tables.getTable("FUNCTION_TIMESTAMPS");
            JCoTable funcErrors = tables.getTable("FUNC_ERRORS");
            for (int i = 0; i < functions.getNumRows(); i++) {
                functions.setRow(i);
                String name = functions.getString("FUNCNAME");
                if (repository.function(name) != null) {
                    functions.setValue("UDAT", timestamp.substring(0, 8));
                    functions.setValue("UTIME", timestamp.substring(8));
                }
                else {
                    funcErrors.appendRow();
                    funcErrors.setValue("FUNCNAME", name);
                    funcErrors.setValue("EXCEPTION", "FUNCTION_NOT_EXIST");
                    funcErrors.setValue("EXCEPTION_TEXT", "Function module " + name + " not found");
                }
            }
            JCoTable types = tables.getTable("DDIC_TIMESTAMPS");
            JCoTable ddErrors = tables.getTable("DD_ERRORS");
            for (int i = 0; i < types.getNumRows(); i++) {
                types.setRow(i);
                String name = types.getString("TYPENAME");
                if (repository.record(name) != null) {
                    types.setValue("TIMESTAMP", timestamp);
                }
                else {
                    ddErrors.appendRow();
                    ddErrors.setValue("TABNAME", name);
                    ddErrors.setValue("EXCEPTION", "NOT_FOUND");
                    ddErrors.setValue("EXCEPTION_TEXT", "Type " + name + " not found");
                }
            }
        }

        private JCoRecordMetaData nestedRecord(JCoMetaData metaData, int i) {
            JCoRecordMetaData nested = metaData.getRecordMetaData(i);
            return nested != null ? nested : repository.record(metaData.getRecordTypeName(i));
        }
    }

    /**
     * A table type has a line type; a record read from the repository file has one only then.
     */
    static boolean isTableType(JCoRecordMetaData record) {
        return record.getLineType() != null && record.getLineType().length() > 0;
    }

    /**
     * A table type whose line is no structure: a single field without name or typed by the line
     * type (the rule of the JSON repository form).
     */
    static boolean isVector(JCoRecordMetaData record) {
        return isTableType(record) && record.getFieldCount() == 1 && record.getType(0) != JCoMetaData.TYPE_STRUCTURE
            && (record.getName(0).length() == 0 || record.getLineType().equals(record.getRecordTypeName(0)));
    }

    static boolean isNested(int type) {
        return type == JCoMetaData.TYPE_STRUCTURE || type == JCoMetaData.TYPE_TABLE;
    }

    /**
     * CHAR, DATE, TIME and NUM, whose Unicode length is twice the non-Unicode one.
     */
    static boolean isCharLike(int type) {
        return type == JCoMetaData.TYPE_CHAR || type == JCoMetaData.TYPE_DATE || type == JCoMetaData.TYPE_TIME
            || type == JCoMetaData.TYPE_NUM;
    }

    static int ucLength(JCoMetaData metaData, int i) {
        int length = metaData.getUnicodeByteLength(i);
        return length > 0 ? length : 2 * metaData.getByteLength(i);
    }

    static char componentType(int type) {
        return type == JCoMetaData.TYPE_STRUCTURE ? 'S' : type == JCoMetaData.TYPE_TABLE ? 'L' : 'E';
    }

    static int offset(JCoRecordMetaData record, int i, boolean uc) {
        return uc ? record.getUnicodeByteOffset(i) : record.getByteOffset(i);
    }

    static int indexOf(JCoMetaData metaData, String fieldName) {
        for (int i = 0; i < metaData.getFieldCount(); i++)
            if (metaData.getName(i).equals(fieldName))
                return i;
        return -1;
    }

    /**
     * An integer in a four byte binary field (X030L-TABLEN), most significant byte first.
     */
    static byte[] int4(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
