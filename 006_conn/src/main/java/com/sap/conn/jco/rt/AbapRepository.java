/*
 * Builds function templates, record layouts and class descriptions by calling metadata functions
 * on a backend over RFC connections, and keeps them in the inherited cache. Public getters check
 * the cache first, then use a wrapper that tries the current destination and, for a fixed set of
 * error groups, each other destination in turn, making the first one that works the current one.
 * The remote work is delegated to a DDICHelper chosen once at construction: the classic helper
 * makes one or more calls per element with row layouts picked by partner release, while
 * TurboDDICHelper batches functions and types into one RFC_METADATA_GET call. The static layouts
 * below describe the parameters and rows of those metadata functions per release.
 * removeOutdatedMetaDataFromCache sends the names of cached elements to RFC_METADATA_GET_TIMESTAMP
 * and evicts those that changed. getVersion must have run before the helper is chosen and before
 * any release-dependent template is built.
 */
package com.sap.conn.jco.rt;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.jco.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Repository that keeps per-version record and list layouts as shared statics, plus per-instance
 * remote query timestamps and a list of destinations.
 * Repository that fills its metadata cache by querying the backend through one or more
 * destinations. If the current destination fails with certain error groups, the query moves on to
 * the other destinations.
 */
public class AbapRepository extends BasicRepository {

  /**
   * Row layout of the PARAMS table of RFC_GET_FUNCTION_INTERFACE, filled in the static block. The
   * v4 and v5 table lists are the same object as the v2 list, so this layout serves releases
   * 200–299, 400 and above, and the unknown release 0. That is why, unlike the other v2 and v3
   * layouts, it carries Unicode lengths and offsets as well.
   */
  static protected final DefaultRecordMetaData funint_v2 = new DefaultRecordMetaData("RFC_FUNINT", 12);
  /**
   * Row layout of the FIELDS table of RFC_GET_STRUCTURE_DEFINITION for releases 200–299. Its
   * Unicode lengths and offsets are all zero, so it only gives the non-Unicode byte positions.
   * DDICHelper.queryRecordMetaData reads these columns by index: 1 FIELDNAME, 3 OFFSET, 4
   * INTLENGTH, 5 DECIMALS and 6 EXID.
   */
  static protected final DefaultRecordMetaData fields_v2 = new DefaultRecordMetaData("RFC_FIELDS", 7);

  /**
   * Release 300–399 variant of the PARAMS row. TABNAME and FIELDNAME shrink to 10 characters and
   * there is no OPTIONAL column, which is why DDICHelper reads column 9 (DEFAULT) for releases
   * 201–459 instead of column 11.
   */
  static protected final DefaultRecordMetaData funint_v3 = new DefaultRecordMetaData("RFC_FUNINT", 11);
  static protected final DefaultRecordMetaData fields_v3 = new DefaultRecordMetaData("RFC_FIELDS", 7);
  /**
   * Row layouts of the IMPORT_PARAMETER and TABLES_PARAMETER tables of FUNCTION_IMPORT_INTERFACE.
   * That function is only called for releases 201–459, where column 4 of rsimp and column 3 of
   * rstbl (both OPTIONAL) add bit 1 to the parameter flags.
   */
  static protected final DefaultRecordMetaData rsimp_v3 = new DefaultRecordMetaData("RSIMP", 8);
  static protected final DefaultRecordMetaData rstbl_v3 = new DefaultRecordMetaData("RSTBL", 5);

  /**
   * Header layout returned in X030L_WA by DDIF_FIELDINFO_GET before release 500. The code reads
   * column 7 (TABLEN) as the record length, column 11 (TABTYPE) and the byte array in column 16
   * (FLAG3). Its Unicode positions are zero, and the 462–499 export list still pairs it with the
   * longer v5 field layout.
   */
  static protected final DefaultRecordMetaData x030l_v4 = new DefaultRecordMetaData("X030L", 25);
  /**
   * Row layout of the field descriptions in DFIES_WA and DFIES_TAB, 42 columns that the record
   * builders read by index. The indices used are 1 FIELDNAME, 4 OFFSET, 5 DOMNAME, 6 ROLLNAME, 9
   * INTLEN, 11 DECIMALS, 12 DATATYPE, 13 INTTYPE, 14 REFTABLE and 27 FIELDTEXT. Inserting or
   * reordering columns here shifts every one of those reads.
   */
  static protected final DefaultRecordMetaData dfies_v4 = new DefaultRecordMetaData("DFIES", 42);
  /**
   * Row layout of LINES_DESCR: TYPENAME (0), TYPEKIND (1) and a nested table FIELDS (2) whose rows
   * use dfies_v4. dfies_v4 therefore has to be complete before this layout is filled.
   */
  static protected final DefaultRecordMetaData ddtypelist_v4 = new DefaultRecordMetaData("DDTYPELIST", 3);

  /**
   * Extends dfies_v4 with COMPTYPE (column 42) and LFIELDNAME (column 43). constructMetaData uses
   * these two columns to tell embedded components from referenced ones and to group child rows by
   * their name prefix.
   */
  static protected final DefaultRecordMetaData dfies_v5 = new DefaultRecordMetaData("DFIES", 44);
  /**
   * Release 500+ header. TABLEN widens from 2 to 4 bytes and KEYLEN from 1 to 2, which moves every
   * later column by 3 bytes (CLPOS from 95 to 98), and COMPCNT and LEAFCNT are appended. Column
   * indices up to 25 keep their meaning, so getInt(7), getChar(11) and getByteArray(16) work on
   * both versions.
   */
  static protected final DefaultRecordMetaData x030l_v5 = new DefaultRecordMetaData("X030L", 27);
  /**
   * Same shape as ddtypelist_v4, but the nested FIELDS rows use dfies_v5, so line descriptions
   * carry COMPTYPE and LFIELDNAME.
   */
  static protected final DefaultRecordMetaData ddtypelist_v5 = new DefaultRecordMetaData("DDTYPELIST", 3);

  /**
   * Row of the ATTRIBUTES export of SEO_GET_CLIF_REMOTE. queryClassMetaData reads it by index: 0
   * CLIF_NAME, 1 ATTRIBUTE_NAME, 2 VISIBILITY, 3 ATTRIBUTE_KIND, 4 READ_ONLY, 6 DATA_TYPE, 7
   * TYPE_NAME, 9 LENGTH, 10 DECIMALS, 11 DEFAULT_VALUE and 12 DESCRIPTION.
   */
  static protected final DefaultRecordMetaData typeSEO_ATTRIBUTES_REMOTE = new DefaultRecordMetaData("SEO_ATTRIBUTES_REMOTE", 13);
  /**
   * One-column row shared by the IMPLEMENTED_INTERFACES and PARENT_CLASSES exports. Column 0 holds
   * the class or interface name that queryClassMetaData copies into its string arrays.
   */
  static protected final DefaultRecordMetaData typeSEO_CLSKEYS = new DefaultRecordMetaData("SEO_CLSKEYS", 1);
  /**
   * Row layout of CLIDEP_STRUCT_TMSTS in DD_GET_CLIDEP_STRUCT_REMOTE: three 14-character columns,
   * 42 bytes non-Unicode and 84 bytes Unicode.
   */
  static protected final DefaultRecordMetaData typeDDNTABTMSTS = new DefaultRecordMetaData("DDNTABTMSTS", 3);

    /**
     * Import list of RFC_GET_FUNCTION_INTERFACE. FUNCNAME is set by index 0. NONE_UNICODE_LENGTH,
     * index 1, is set to X by DDICHelper only when containsUnicodeInfo is true.
     */
    protected static final DefaultListMetaData getFunctionInterfaceImports = new DefaultListMetaData("FUNINTIMP", 2);
    /**
     * Export list holding REMOTE_BASXML_SUPPORTED. Only the template for release 0 or 702 and
     * above includes it, and an 'X' in its first character turns on supportsASXML.
     */
    protected static final DefaultListMetaData getFunctionInterfaceExports = new DefaultListMetaData("FUNINTEXP", 1);
    /**
     * Table lists that wrap the PARAMS row layouts. The v3 list is the only one with a distinct
     * row layout; the v4 and v5 fields below point to the v2 object.
     */
    protected static final DefaultListMetaData getFunctionInterfaceTables_v2 = new DefaultListMetaData("FUNINTTAB", 1);
    protected static final DefaultListMetaData getFunctionInterfaceTables_v3 = new DefaultListMetaData("FUNINTTAB", 1);
    /**
     * Aliases, not copies: filling getFunctionInterfaceTables_v2 in the static block also fills
     * these two.
     */
    protected static final DefaultListMetaData getFunctionInterfaceTables_v4 = getFunctionInterfaceTables_v2;
    protected static final DefaultListMetaData getFunctionInterfaceTables_v5 = getFunctionInterfaceTables_v4;

    /**
     * TABNAME import of RFC_GET_STRUCTURE_DEFINITION, 30 characters for releases 200–299 and 10
     * for 300–399, matching the field widths of the v2 and v3 row layouts.
     */
    protected static final DefaultListMetaData getStructureDefinitionImports_v2 = new DefaultListMetaData("STRDEFIMP", 1);
    protected static final DefaultListMetaData getStructureDefinitionImports_v3 = new DefaultListMetaData("STRDEFIMP", 1);
    /**
     * TABLENGTH export. DDICHelper reads it by index 0 as the record length.
     */
    protected static final DefaultListMetaData getStructureDefinitionExports = new DefaultListMetaData("STRDEFEXP", 1);
    protected static final DefaultListMetaData getStructureDefinitionTables_v2 = new DefaultListMetaData("STRDEFTAB", 1);
    protected static final DefaultListMetaData getStructureDefinitionTables_v3 = new DefaultListMetaData("STRDEFTAB", 1);

    // DDIF_FIELDINFO_GET function definition
    protected static final DefaultListMetaData ddifFieldInfoGetImports = new DefaultListMetaData("DDIFIMP", 4);
    /**
     * Export lists of DDIF_FIELDINFO_GET by release: the v4 layouts below 462, the v5 field layout
     * with the v4 header from 462 to 499, and v5 throughout from 500. The index order DFIES_WA 0,
     * X030L_WA 1, DDOBJTYPE 2, LINES_DESCR 3 is what every setActive and get call in this class
     * relies on.
     */
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v4 = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v462 = new DefaultListMetaData("DDIFEXP", 4);
    protected static final DefaultListMetaData ddifFieldInfoGetExports_v5 = new DefaultListMetaData("DDIFEXP", 4);
    /**
     * DFIES_TAB, the per-field table that is read at index 0 of the table list.
     */
    protected static final DefaultListMetaData ddifFieldInfoGetTables_v4 = new DefaultListMetaData("DDIFTAB", 1);
    protected static final DefaultListMetaData ddifFieldInfoGetTables_v5 = new DefaultListMetaData("DDIFTAB", 1);
    // fourth import parameter of the field info query: selects the non-Unicode (NUC) or Unicode (UC) layout
    protected static final byte[] ddifFieldInfoGetNUC = new byte[]{(byte) 1};
    protected static final byte[] ddifFieldInfoGetUC = new byte[]{(byte) 2};

    // FUNCTION_IMPORT_INTERFACE function definition
    protected static final DefaultListMetaData functionImportInterfaceImports = new DefaultListMetaData("FUNIMPINTIMP", 1);
    /**
     * Index 0 is IMPORT_PARAMETER and index 1 is TABLES_PARAMETER; DDICHelper reads them in that
     * order.
     */
    protected static final DefaultListMetaData functionImportInterfaceTables = new DefaultListMetaData("FUNIMPINTTAB", 2);

    // SEO_GET_CLIF_REMOTE
    protected static final DefaultListMetaData seoGetClifRemoteImports = new DefaultListMetaData("IMPORTS", 2);
    /**
     * Exports read by index: 0 ATTRIBUTES, 1 IMPLEMENTED_INTERFACES, 2 PARENT_CLASSES.
     */
    protected static final DefaultListMetaData seoGetClifRemoteExports = new DefaultListMetaData("EXPORTS", 3);

    // DD_GET_CLIDEP_STRUCT_REMOTE
    protected static final DefaultListMetaData ddGetClidepStructImports = new DefaultListMetaData("IMPORTS", 2);
    /**
     * resolveDynamicRecordMetaData only reads NTAB_FIELDS, by name, as a table of dfies_v5 rows.
     */
    protected static final DefaultListMetaData ddGetClidepStructExports = new DefaultListMetaData("EXPORTS", 3);

  /**
   * Parallel to ABAP_EXIDS: both arrays hold 29 entries, and a name at index j is translated to
   * the one-character id at the same index. For example, "STRING" at index 10 becomes 'g' before
   * it goes through AbstractMetaData.getJCOType. Adding a name here without the matching id there
   * misaligns every later pair.
   */
  static protected final String ABAP_TYPES[] = new String[] { "b", "I", "P", "D", "N", "T", "C", "F", "s", "X", "STRING", "XSTRING", "u", "v", "h", "DECFLOAT16", "DECFLOAT34", "BREF", "BRFG", "INT8", "UTCLONG", "UTCSECOND", "UTCMINUTE", "DTDAY", "DTWEEK", "DTMONTH", "TSECOND", "TMINUTE", "CDAY" };
  static protected final char ABAP_EXIDS[] = new char[] { 'b', 'I', 'P', 'D', 'N', 'T', 'C', 'F', 's', 'X', 'g', 'y', 'u', 'v', 'h', 'a', 'e', 'j', 'k', '8', 'p', 'n', 'w', 'd', '7', 'x', 't', 'i', 'c' };

  private static final int MAX_LEN_FUNCNAME = 30;
  private static final int MAX_LEN_TYPENAME = 30;

    /**
     * These messages are stored by lookupMetadata as the error of an element the backend did not
     * return. TurboDDICHelper compares against them with equals to turn that case into a null
     * result instead of an exception.
     */
    private static String STR_FUNC_NOT_FOUND = "function not found";
    private static String STR_TYPE_NOT_FOUND = "type not found";
    private static String STR_CLASS_NOT_FOUND = "class not found";

    /**
     * Partner release number of the current destination. 0 means not yet known, and getVersion
     * keeps retrying while the value is 0. The release thresholds used in this class (200, 300,
     * 400, 460, 462, 500, 702, 720, 740) are all compared against this value.
     */
    protected int repositoryVersion;

  /**
   * Metadata-function templates built lazily by the get...Template methods. Each one is fixed to
   * the release known at its first use and is not rebuilt afterwards.
   */
  JCoFunctionTemplate getFunctionInterfaceTemplate;
  JCoFunctionTemplate functionImportInterfaceTemplate;
  JCoFunctionTemplate getStructureDefinitionTemplate;
  JCoFunctionTemplate ddifFieldInfoGetTemplate;
  JCoFunctionTemplate seoGetClifRemoteTemplate;
  JCoFunctionTemplate ddGetClidepStructTemplate;

  /**
   * Created on the first getMonitor call, under semaphore.
   */
  private AbapRepositoryMonitor monitor = null;

    /**
     * Set after every remote class query attempt, whether it succeeded or not.
     * Time of the last query made by resolveDynamicRecordMetaData. It is updated whether or not
     * the query succeeded.
     */
    long lastRemoteQueryTimestamp = 0;

  /**
   * Time of the last successful queryTimestamps round trip. removeOutdatedMetaDataFromCache reads
   * it before that round trip updates it, to place the default cutoff. While it is 0, the
   * repository's creation time is used instead.
   */
  long lastTimestampsQueryTimestamp = 0L;

  /**
   * Set at the end of each completed cache check, and a call within 10,000 ms of it returns 0 at
   * once. A check that throws leaves it unchanged, so the next call is not throttled.
   */
  long lastOutdatedMetadataRemovalTimestamp = 0L;

    /*
     * recursion handling for ABAP classes:
     * The algorithm queries the AbapClass attributes with function SEO_GET_CLIF_REMOTE and
     * analyses their types. For class attributes recursively the AbapClassMetaData is queried.
     * We have to break recursion on this point, if a class is already in the query tree.
     * This information is kept per thread in the chain of classes currently being queried.
     */
    private static QueryClassHierarchy queryClassHierarchy;

  /**
   * Parses 14-character backend timestamps (yyyyMMddHHmmss) in the preserved time zone. It is
   * created together with the two maps below on the first removeOutdatedMetaDataFromCache call and
   * is only used inside that synchronized method.
   */
  SimpleDateFormat sdfTimestampRfc;

  /**
   * Last change time, in milliseconds, seen per cached function name. An entry is only replaced by
   * a strictly newer value, and a FUNCTION_NOT_EXIST error drops it.
   */
  HashMap<String, Long> functionTimestamps;

  /**
   * Same bookkeeping as functionTimestamps, for the structure, table and data-element names that
   * were sent in DDIC_TIMESTAMPS.
   */
  HashMap<String, Long> ddicElementTimestamps;

  /**
   * Destinations this repository can query. One of them is the current destination, and the
   * fallback loops make another one current after it succeeds.
   */
  DestinationList<InternalDestination> destinationList;

    /**
     * Lock object for repositoryVersion, checkInterval and the lazily created monitor.
     */
    Object semaphore;

  /**
   * Strategy for the remote calls, chosen by initDDICHelper. The TenantContext constructor leaves
   * it null.
   */
  DDICHelper ddicHelper = null;

    /**
     * Fills and locks every static layout in dependency order. A layout is locked before another
     * layout or list refers to it, and dfies_v4 is complete before dfies_v5 copies it. Each
     * six-argument add gives name, type code, non-Unicode length and offset, then Unicode length
     * and offset; setRecordLength gives the two record lengths.
     */
    static 
	{
    	funint_v2.add("PARAMCLASS", 0, 1, 0, 2, 0);
    	funint_v2.add("PARAMETER", 0, 30, 1, 60, 2);
        funint_v2.add("TABNAME", 0, 30, 31, 60, 62);
        funint_v2.add("FIELDNAME", 0, 30, 61, 60, 122);
        funint_v2.add("EXID", 0, 1, 91, 2, 182);
        funint_v2.add("POSITION", 8, 4, 92, 4, 184);
        funint_v2.add("OFFSET", 8, 4, 96, 4, 188);
        funint_v2.add("INTLENGTH", 8, 4, 100, 4, 192);
        funint_v2.add("DECIMALS", 8, 4, 104, 4, 196);
        funint_v2.add("DEFAULT", 0, 21, 108, 42, 200);
        funint_v2.add("PARAMTEXT", 0, 79, 129, 158, 242);
        funint_v2.add("OPTIONAL", 0, 1, 208, 2, 400);
        // The last column, OPTIONAL, ends at byte 209 non-Unicode and 402 Unicode. The record
        // lengths 216 and 404 are set explicitly rather than derived from the columns.
        funint_v2.setRecordLength(216,404);
        funint_v2.lock(); 
        // From here on the v2 and v3 layouts use zero Unicode positions; only their non-Unicode
        // offsets are used.
        fields_v2.add("TABNAME", 0, 30, 0, 0, 0);
        fields_v2.add("FIELDNAME", 0, 30, 30, 0, 0);
        fields_v2.add("POSITION", 8, 4, 60, 0, 0);
        fields_v2.add("OFFSET", 8, 4, 64, 0, 0);
        fields_v2.add("INTLENGTH", 8, 4, 68, 0, 0);
        fields_v2.add("DECIMALS", 8, 4, 72, 0, 0);
        fields_v2.add("EXID", 0, 1, 76, 0, 0);
        fields_v2.setRecordLength(77,0);
        fields_v2.lock();
        funint_v3.add("PARAMCLASS", 0, 1, 0, 0, 0);
    	funint_v3.add("PARAMETER", 0, 30, 1, 0, 0);
        funint_v3.add("TABNAME", 0, 10, 31, 0, 0);
        funint_v3.add("FIELDNAME", 0, 10, 41, 0, 0);
        funint_v3.add("EXID", 0, 1, 51, 0, 0);
        funint_v3.add("POSITION", 8, 4, 52, 0, 0);
        funint_v3.add("OFFSET", 8, 4, 56, 0, 0);
        funint_v3.add("INTLENGTH", 8, 4, 60, 0, 0);
        funint_v3.add("DECIMALS", 8, 4, 64, 0, 0);
        funint_v3.add("DEFAULT", 0, 21, 68, 0, 0);
        funint_v3.add("PARAMTEXT", 0, 79, 89, 0, 0);
        // PARAMTEXT ends at 89 + 79 = 168, so here the record length equals the end of the last
        // column.
        funint_v3.setRecordLength(168,0);
        funint_v3.lock();
        fields_v3.add("TABNAME", 0, 10, 0, 0, 0);
        fields_v3.add("FIELDNAME", 0, 10, 10, 0, 0);
        fields_v3.add("POSITION", 8, 4, 20, 0, 0);
        fields_v3.add("OFFSET", 8, 4, 24, 0, 0);
        fields_v3.add("INTLENGTH", 8, 4, 28, 0, 0);
        fields_v3.add("DECIMALS", 8, 4, 32, 0, 0);
        fields_v3.add("EXID", 0, 1, 36, 0, 0);
        fields_v3.setRecordLength(40,0);
        fields_v3.lock();
	    rsimp_v3.add("PARAMETER", 0, 30, 0, 0, 0);
	    rsimp_v3.add("DBFIELD", 0, 26, 30, 0, 0);
	    rsimp_v3.add("DEFAULT", 0, 21, 56, 0, 0);
	    rsimp_v3.add("TYPES", 0, 1, 77, 0, 0);
	    rsimp_v3.add("OPTIONAL", 0, 1, 78, 0, 0);
	    rsimp_v3.add("REFERENCE", 0, 1, 79, 0, 0);
	    rsimp_v3.add("CHANGING", 0, 1, 80, 0, 0);
	    rsimp_v3.add("TYP", 0, 30, 81, 0, 0);
	    // TYP ends at 81 + 30 = 111, and the record length is set one byte beyond that, to 112.
	    rsimp_v3.setRecordLength(112,0);
	    rsimp_v3.lock();
	    rstbl_v3.add("PARAMETER", 0, 30, 0, 0, 0);
	    rstbl_v3.add("DBSTRUCT", 0, 26, 30, 0, 0);
	    rstbl_v3.add("TYPES", 0, 1, 56, 0, 0);
	    rstbl_v3.add("OPTIONAL", 0, 1, 57, 0, 0);
	    rstbl_v3.add("TYP", 0, 30, 58, 0, 0);
	    rstbl_v3.setRecordLength(88,0);
	    rstbl_v3.lock();
	    x030l_v4.add("TABNAME", 0, 30, 0, 0, 0);
	    x030l_v4.add("DBASE", 0, 1, 30, 0, 0);
	    x030l_v4.add("UUID", 4, 16, 31, 0, 0);
	    x030l_v4.add("CRSTAMP", 0, 14, 47, 0, 0);
	    x030l_v4.add("ABSTAMP", 0, 14, 61, 0, 0);
	    x030l_v4.add("DYSTAMP", 0, 14, 75, 0, 0);
	    x030l_v4.add("FLDCNT", 4, 2, 89, 0, 0);
	    x030l_v4.add("TABLEN", 4, 2, 91, 0, 0);
	    x030l_v4.add("KEYCNT", 4, 1, 93, 0, 0);
	    x030l_v4.add("KEYLEN", 4, 1, 94, 0, 0);
	    x030l_v4.add("CLPOS", 4, 1, 95, 0, 0);
	    x030l_v4.add("TABTYPE", 0, 1, 96, 0, 0);
	    x030l_v4.add("TABFORM", 0, 1, 97, 0, 0);
	    x030l_v4.add("REFNAME", 0, 30, 98, 0, 0);
	    x030l_v4.add("FLAGBYTE", 4, 1, 128, 0, 0);
	    x030l_v4.add("EXROUT", 4, 1, 129, 0, 0);
	    x030l_v4.add("FLAG3", 4, 1, 130, 0, 0);
	    x030l_v4.add("FLAG4", 4, 1, 131, 0, 0);
	    x030l_v4.add("FLAG5", 4, 1, 132, 0, 0);
	    x030l_v4.add("FLAG6", 4, 1, 133, 0, 0);
	    x030l_v4.add("BUFSTATE", 0, 1, 134, 0, 0);
	    x030l_v4.add("BUFPARM", 4, 2, 135, 0, 0);
	    x030l_v4.add("ALIGN", 4, 1, 137, 0, 0);
	    x030l_v4.add("POINTERLG", 4, 1, 138, 0, 0);
	    x030l_v4.add("UNICODELG", 4, 1, 139, 0, 0);
	    // UNICODELG ends at 139 + 1 = 140, the non-Unicode record length; the Unicode length stays
	    // 0.
	    x030l_v4.setRecordLength(140,0);
	    x030l_v4.lock();
	    dfies_v4.add("TABNAME", 0, 30, 0, 60, 0);
	    dfies_v4.add("FIELDNAME", 0, 30, 30, 60, 60);
	    dfies_v4.add("LANGU", 0, 1, 60, 2, 120);
	    dfies_v4.add("POSITION", 6, 4, 61, 8, 122);
	    dfies_v4.add("OFFSET", 6, 6, 65, 12, 130);
	    dfies_v4.add("DOMNAME", 0, 30, 71, 60, 142);
	    dfies_v4.add("ROLLNAME", 0, 30, 101, 60, 202);
	    dfies_v4.add("CHECKTABLE", 0, 30, 131, 60, 262);
	    dfies_v4.add("LENG", 6, 6, 161, 12, 322);
	    dfies_v4.add("INTLEN", 6, 6, 167, 12, 334);
	    dfies_v4.add("OUTPUTLEN", 6, 6, 173, 12, 346);
	    dfies_v4.add("DECIMALS", 6, 6, 179, 12, 358);
	    dfies_v4.add("DATATYPE", 0, 4, 185, 8, 370);
	    dfies_v4.add("INTTYPE", 0, 1, 189, 2, 378);
	    dfies_v4.add("REFTABLE", 0, 30, 190, 60, 380);
	    dfies_v4.add("REFFIELD", 0, 30, 220, 60, 440);
	    dfies_v4.add("PRECFIELD", 0, 30, 250, 60, 500);
	    dfies_v4.add("AUTHORID", 0, 3, 280, 6, 560);
	    dfies_v4.add("MEMORYID", 0, 20, 283, 40, 566);
	    dfies_v4.add("LOGFLAG", 0, 1, 303, 2, 606);
	    dfies_v4.add("MASK", 0, 20, 304, 40, 608);
	    dfies_v4.add("MASKLEN", 6, 4, 324, 8, 648);
	    dfies_v4.add("CONVEXIT", 0, 5, 328, 10, 656);
	    dfies_v4.add("HEADLEN", 6, 2, 333, 4, 666);
	    dfies_v4.add("SCRLEN1", 6, 2, 335, 4, 670);
	    dfies_v4.add("SCRLEN2", 6, 2, 337, 4, 674);
	    dfies_v4.add("SCRLEN3", 6, 2, 339, 4, 678);
	    dfies_v4.add("FIELDTEXT", 0, 60, 341, 120, 682);
	    dfies_v4.add("REPTEXT", 0, 55, 401, 110, 802);
	    dfies_v4.add("SCRTEXT_S", 0, 10, 456, 20, 912);
	    dfies_v4.add("SCRTEXT_M", 0, 20, 466, 40, 932);
	    dfies_v4.add("SCRTEXT_L", 0, 40, 486, 80, 972);
	    dfies_v4.add("KEYFLAG", 0, 1, 526, 2, 1052);
	    dfies_v4.add("LOWERCASE", 0, 1, 527, 2, 1054);
	    dfies_v4.add("MAC", 0, 1, 528, 2, 1056);
	    dfies_v4.add("GENKEY", 0, 1, 529, 2, 1058);
	    dfies_v4.add("NOFORKEY", 0, 1, 530, 2, 1060);
	    dfies_v4.add("VALEXI", 0, 1, 531, 2, 1062);
	    dfies_v4.add("NOAUTHCH", 0, 1, 532, 2, 1064);
	    dfies_v4.add("SIGN", 0, 1, 533, 2, 1066);
	    dfies_v4.add("DYNPFLD", 0, 1, 534, 2, 1068);
	    dfies_v4.add("F4AVAILABL", 0, 1, 535, 2, 1070);
	    // F4AVAILABL ends at 535 + 1 = 536 and at 1070 + 2 = 1072 in Unicode, giving the two
	    // record lengths.
	    dfies_v4.setRecordLength(536,1072);
	    dfies_v4.lock();
	    ddtypelist_v4.add("TYPENAME", 0, 30, 0, 60, 0);
	    ddtypelist_v4.add("TYPEKIND", 0, 4, 30, 8, 60);
	    // FIELDS is a nested table (type code 99) in an 8-byte slot at offset 34, or 72 in
	    // Unicode. The longer add form passes dfies_v4 as the row layout of that nested table.
	    ddtypelist_v4.add("FIELDS", 99, 8, 34, 8, 72, 0, null, dfies_v4, null);
	    ddtypelist_v4.setRecordLength(48,80);
	    ddtypelist_v4.lock();
		x030l_v5.add("TABNAME", 0, 30, 0, 60, 0);
	    x030l_v5.add("DBASE", 0, 1, 30, 2, 60);
	    x030l_v5.add("UUID", 4, 16, 31, 16, 62);
	    x030l_v5.add("CRSTAMP", 0, 14, 47, 28, 78);
	    x030l_v5.add("ABSTAMP", 0, 14, 61, 28, 106);
	    x030l_v5.add("DYSTAMP", 0, 14, 75, 28, 134);
	    x030l_v5.add("FLDCNT", 4, 2, 89, 2, 162);
	    x030l_v5.add("TABLEN", 4, 4, 91, 4, 164);
	    x030l_v5.add("KEYCNT", 4, 1, 95, 1, 168);
	    x030l_v5.add("KEYLEN", 4, 2, 96, 2, 169);
	    x030l_v5.add("CLPOS", 4, 1, 98, 1, 171);
	    x030l_v5.add("TABTYPE", 0, 1, 99, 2, 172);
	    x030l_v5.add("TABFORM", 0, 1, 100, 2, 174);
	    x030l_v5.add("REFNAME", 0, 30, 101, 60, 176);
	    x030l_v5.add("FLAGBYTE", 4, 1, 131, 1, 236);
	    x030l_v5.add("EXROUT", 4, 1, 132, 1, 237);
	    x030l_v5.add("FLAG3", 4, 1, 133, 1, 238);
	    x030l_v5.add("FLAG4", 4, 1, 134, 1, 239);
	    x030l_v5.add("FLAG5", 4, 1, 135, 1, 240);
	    x030l_v5.add("FLAG6", 4, 1, 136, 1, 241);
	    x030l_v5.add("BUFSTATE", 0, 1, 137, 2, 242);
	    x030l_v5.add("BUFPARM", 4, 2, 138, 2, 244);
	    x030l_v5.add("ALIGN", 4, 1, 140, 1, 246);
	    x030l_v5.add("POINTERLG", 4, 1, 141, 1, 247);
	    x030l_v5.add("UNICODELG", 4, 1, 142, 1, 248);
	    x030l_v5.add("COMPCNT", 4, 2, 143, 2, 249);
	    x030l_v5.add("LEAFCNT", 4, 2, 145, 2, 251);
	    x030l_v5.setRecordLength(147,254);
	    x030l_v5.lock();
      	// Copying keeps all 42 dfies_v4 columns at the same indices and offsets, so the appended
      	// columns start right after the old record, at 536 non-Unicode and 1072 Unicode.
      	// LFIELDNAME then ends at 537 + 132 = 669 and 1074 + 264 = 1338, the record lengths set
      	// below.
      	dfies_v5.copy(dfies_v4);
        dfies_v5.add("COMPTYPE", 0, 1, 536, 2, 1072);
	    dfies_v5.add("LFIELDNAME", 0, 132, 537, 264, 1074);
	    dfies_v5.setRecordLength(669,1338);
    	dfies_v5.lock();
	    ddtypelist_v5.add("TYPENAME", 0, 30, 0, 60, 0);
	    ddtypelist_v5.add("TYPEKIND", 0, 4, 30, 8, 60);
	    ddtypelist_v5.add("FIELDS", 99, 8, 34, 8, 72, 0, null, dfies_v5, null);
	    ddtypelist_v5.setRecordLength(48,80);
	    ddtypelist_v5.lock();
	    typeSEO_ATTRIBUTES_REMOTE.add("CLIF_NAME", 0, 30, 0, 60, 0);
	    typeSEO_ATTRIBUTES_REMOTE.add("ATTRIBUTE_NAME", 0, 30, 30, 60, 60);
	    typeSEO_ATTRIBUTES_REMOTE.add("VISIBILITY", 6, 1, 60, 2, 120);
	    typeSEO_ATTRIBUTES_REMOTE.add("ATTRIBUTE_KIND", 6, 1, 61, 2, 122);
	    typeSEO_ATTRIBUTES_REMOTE.add("READ_ONLY", 0, 1, 62, 2, 124);
	    typeSEO_ATTRIBUTES_REMOTE.add("RTTI_TYPE", 29, 8, 64, 8, 128);
	    typeSEO_ATTRIBUTES_REMOTE.add("DATA_TYPE", 0, 1, 72, 2, 136);
	    typeSEO_ATTRIBUTES_REMOTE.add("TYPE_NAME", 29, 8, 76, 8, 140);
	    typeSEO_ATTRIBUTES_REMOTE.add("FIELD_NAME", 0, 30, 84, 60, 148);
	    typeSEO_ATTRIBUTES_REMOTE.add("LENGTH", 8, 4, 116, 4, 208);
	    typeSEO_ATTRIBUTES_REMOTE.add("DECIMALS", 8, 4, 120, 4, 212);
	    typeSEO_ATTRIBUTES_REMOTE.add("DEFAULT_VALUE", 0, 132, 124, 264, 216);
	    typeSEO_ATTRIBUTES_REMOTE.add("DESCRIPTION", 0, 60, 256, 120, 480);
	    typeSEO_ATTRIBUTES_REMOTE.setRecordLength(316,600);
	    typeSEO_ATTRIBUTES_REMOTE.lock();
	    typeSEO_CLSKEYS.add("CLSNAME", 0, 30, 0, 60, 0);
	    typeSEO_CLSKEYS.setRecordLength(30,60);
	    typeSEO_CLSKEYS.lock();
	    typeDDNTABTMSTS.add("CLSNAME", 0, 14, 0, 28, 0);
	    typeDDNTABTMSTS.add("CLSNAME", 0, 14, 14, 28, 28);
	    typeDDNTABTMSTS.add("CLSNAME", 0, 14, 28, 28, 56);
	    typeDDNTABTMSTS.setRecordLength(42,84);
	    typeDDNTABTMSTS.lock();
		// List entries use a five-argument form: name, type code, non-Unicode length, Unicode
		// length and a flag value. Table parameters, further down, pass a row layout in place of
		// the lengths.
		getStructureDefinitionImports_v2.add("TABNAME", 0, 30, 60, 2);
	    getStructureDefinitionImports_v2.lock();
	    getStructureDefinitionImports_v3.add("TABNAME", 0, 10, 20, 2);
	    getStructureDefinitionImports_v3.lock();
	    getStructureDefinitionExports.add("TABLENGTH", 8, 4, 4, 4);
	    getStructureDefinitionExports.lock();
	    // FIELDS is a table parameter (type code 17 with a row layout), so
	    // RFC_GET_STRUCTURE_DEFINITION returns one fields_v2 or fields_v3 row per field.
	    getStructureDefinitionTables_v2.add("FIELDS", 17, fields_v2, 0);
	    getStructureDefinitionTables_v2.lock();
	    getStructureDefinitionTables_v3.add("FIELDS", 17, fields_v3, 0);
	    getStructureDefinitionTables_v3.lock();
	    getFunctionInterfaceImports.add("FUNCNAME", 0, 30, 60, 2);
        getFunctionInterfaceImports.add("NONE_UNICODE_LENGTH", 0, 1, 2, 3);
		getFunctionInterfaceImports.lock();
	    getFunctionInterfaceExports.add("REMOTE_BASXML_SUPPORTED", 0, 1, 2, 4);
        getFunctionInterfaceExports.lock();
	    getFunctionInterfaceTables_v2.add("PARAMS", 17, funint_v2, 0);
	    getFunctionInterfaceTables_v2.lock();
	    getFunctionInterfaceTables_v3.add("PARAMS", 17, funint_v3, 0);
	    getFunctionInterfaceTables_v3.lock();
	    functionImportInterfaceImports.add("FUNCNAME", 0, 30, 0, 2);
	    functionImportInterfaceImports.lock();
	    functionImportInterfaceTables.add("IMPORT_PARAMETER", 17, rsimp_v3, 0);
	    functionImportInterfaceTables.add("TABLES_PARAMETER", 17, rstbl_v3, 0);
	    functionImportInterfaceTables.lock();
	    // Import order is TABNAME 0, ALL_TYPES 1, LFIELDNAME 2, UCLEN 3, and callers set values
	    // and setActive by these indices. They switch LFIELDNAME off when asking for a whole type,
	    // and UCLEN off when containsUnicodeInfo is false.
	    ddifFieldInfoGetImports.add("TABNAME", 0, 30, 60, 2);
	    ddifFieldInfoGetImports.add("ALL_TYPES", 0, 1, 2, 3);
	    ddifFieldInfoGetImports.add("LFIELDNAME", 0, 132, 264, 3);
	    ddifFieldInfoGetImports.add("UCLEN", 4, 1, 1, 3);
	    ddifFieldInfoGetImports.lock();
	    // DFIES_WA and X030L_WA are single structures, while LINES_DESCR is a table of ddtypelist
	    // rows whose FIELDS column nests further dfies rows.
	    ddifFieldInfoGetExports_v4.add("DFIES_WA", 17, dfies_v4, 4);
	    ddifFieldInfoGetExports_v4.add("X030L_WA", 17, x030l_v4, 4);
	    ddifFieldInfoGetExports_v4.add("DDOBJTYPE", 0, 31, 62, 4);
	    ddifFieldInfoGetExports_v4.add("LINES_DESCR", 99, ddtypelist_v4, 4);
	    ddifFieldInfoGetExports_v4.lock();
	    ddifFieldInfoGetExports_v462.add("DFIES_WA", 17, dfies_v5, 4);
	    ddifFieldInfoGetExports_v462.add("X030L_WA", 17, x030l_v4, 4);
	    ddifFieldInfoGetExports_v462.add("DDOBJTYPE", 0, 31, 62, 4);
	    ddifFieldInfoGetExports_v462.add("LINES_DESCR", 99, ddtypelist_v5, 4);
	    ddifFieldInfoGetExports_v462.lock();
	    ddifFieldInfoGetTables_v4.add("DFIES_TAB", 17, dfies_v4, 0);
	    ddifFieldInfoGetTables_v4.lock();
	    ddifFieldInfoGetExports_v5.add("DFIES_WA", 17, dfies_v5, 4);
	    ddifFieldInfoGetExports_v5.add("X030L_WA", 17, x030l_v5, 4);
	    ddifFieldInfoGetExports_v5.add("DDOBJTYPE", 0, 31, 62, 4);
	    ddifFieldInfoGetExports_v5.add("LINES_DESCR", 99, ddtypelist_v5, 4);
	    ddifFieldInfoGetExports_v5.lock();
	    ddifFieldInfoGetTables_v5.add("DFIES_TAB", 17, dfies_v5, 0);
	    ddifFieldInfoGetTables_v5.lock();
	    seoGetClifRemoteImports.add("CLASS_KEY", 0, 30, 60, 2);
	    seoGetClifRemoteImports.add("INCLUDE_INHERITED_ELEMENTS", 0, 1, 2, 3);
	    seoGetClifRemoteImports.lock();
	    seoGetClifRemoteExports.add("ATTRIBUTES", 99, typeSEO_ATTRIBUTES_REMOTE, 5);
	    seoGetClifRemoteExports.add("IMPLEMENTED_INTERFACES", 99, typeSEO_CLSKEYS, 5);
	    seoGetClifRemoteExports.add("PARENT_CLASSES", 99, typeSEO_CLSKEYS, 5);
	    seoGetClifRemoteExports.lock();
	    // Per-thread ancestor stack of classes currently being built by queryClassMetaData.
	    queryClassHierarchy = new QueryClassHierarchy();
	    ddGetClidepStructImports.add("MAIN_STRUCTURE", 0, 30, 60, 2);
	    ddGetClidepStructImports.lock();
	    ddGetClidepStructExports.add("CLIDEP_STRUCTURE", 0, 30, 60, 5);
	    ddGetClidepStructExports.add("CLIDEP_STRUCT_TMSTS", 17, typeDDNTABTMSTS, 5);
	    ddGetClidepStructExports.add("NTAB_HDR", 17, x030l_v5, 5);
	    ddGetClidepStructExports.add("NTAB_FIELDS", 99, dfies_v5, 5);
	    ddGetClidepStructExports.lock();
	}

  // helper class for queryClassHierarchy
  static class QueryClassHierarchy extends ThreadLocal<ObjectList<DefaultClassMetaData>> {

    /**
     * Each thread gets its own empty list on its first get(), so class queries running in
     * different threads never see each other's ancestors.
     */
    @Override
    protected ObjectList<DefaultClassMetaData> initialValue() {
      return new ObjectList<DefaultClassMetaData>();
    }

  }

    /**
     * Repository without a destination. It neither queries the release nor chooses ddicHelper, and
     * it schedules no cache checker.
     */
    protected AbapRepository(TenantContext context, String name)
    {
        super(context, name);
        semaphore = new Object();
        ddicHelper = null;
        repositoryVersion = 0;
        lastRemoteQueryTimestamp = 0;
        destinationList = new DestinationList<InternalDestination>(null);
    }

    /**
     * The order matters here: getVersion runs before initDDICHelper because the helper choice
     * compares repositoryVersion with 740. A positive check interval taken from the first
     * destination registers the repository with the task scheduler.
     */
    protected AbapRepository(String name, InternalDestination dest) throws JCoException
    {
        super(dest.getTenantContext(), name);
        semaphore = new Object();
        ddicHelper = null;
        repositoryVersion = 0;
        lastRemoteQueryTimestamp = 0;
        destinationList = new DestinationList<InternalDestination>(dest);
        checkInterval = dest != null ? dest.getRepositoryCheckInterval() : 0;
        getVersion();
        ddicHelper = initDDICHelper();

        if (checkInterval > 0)
            TaskScheduler.singleton().scheduleRepositoryChecker(this);
    }

    /**
     * When a repository that was scheduled for cache checks is finalized, it is handed to the
     * scheduler once more with interval 0. super.finalize runs even if that step throws.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            if (checkInterval > 0)
            {
                checkInterval = 0;
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Adds a destination and only ever lowers the check interval, or sets it when none is in use.
     * Example: with a current interval of 600, a new destination with 300 gives 300 and a
     * reschedule; one with 900, with 0, or one the list does not add changes nothing.
     */
    void addDestination(InternalDestination dest)
    {
        if (dest == null)
            return;

        if (!destinationList.add(dest))
            return;

        int checkIntervalOfNewDest = dest.getRepositoryCheckInterval();

        if (checkIntervalOfNewDest <= 0)
            return;

        synchronized (semaphore)
        {
            if (checkInterval == 0 || checkIntervalOfNewDest < checkInterval)
            {
                checkInterval = checkIntervalOfNewDest;
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
    }

    /**
     * The interval is recomputed only when the removed destination's positive interval was at or
     * below the current one, since only then can the minimum change. Example: with 300 in use,
     * removing a destination with 300 recomputes from the rest, while removing one with 600 keeps
     * 300.
     */
    void removeDestination(InternalDestination dest)
    {
        if (dest == null)
            return;

        if (!destinationList.remove(dest))
            return;

        int checkIntervalOfOldDest = dest.getRepositoryCheckInterval();

        if (checkIntervalOfOldDest <= 0)
            return;

        synchronized (semaphore)
        {
            if (checkIntervalOfOldDest <= checkInterval)
            {
                determineCheckInterval();
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
    }

    /**
     * Recomputes when checks are in use or the changed destination now asks for them, so switching
     * checks on, off or to a new value is picked up. Destinations that are not in the list are
     * ignored.
     */
    void updateDestination(InternalDestination dest)
    {
        if (!destinationList.contains(dest))
            return;

        synchronized (semaphore)
        {
            if (checkInterval > 0 || dest.getRepositoryCheckInterval() > 0)
            {
                determineCheckInterval();
                TaskScheduler.singleton().scheduleRepositoryChecker(this);
            }
        }
    }

    /**
     * determines the check interval for expired records in the cache
     **/
    protected void determineCheckInterval()
    {
        // Smallest positive interval among the current destination and all listed ones.
        // Integer.MAX_VALUE marks that none was found and becomes 0, meaning no checks. Example:
        // intervals 0, 300 and 120 give 120, and all zeros give 0. The callers shown here hold
        // semaphore while calling it.
        int minCheckInterval = Integer.MAX_VALUE;

        if (destinationList != null)
        {
            InternalDestination destination = destinationList.getCurrentDestination();
            int repositoryCheckInterval = destination != null ? destination.getRepositoryCheckInterval() : 0;

            if (repositoryCheckInterval > 0)
                minCheckInterval = repositoryCheckInterval;

            for (InternalDestination nextDest : destinationList)
            {
                repositoryCheckInterval = nextDest.getRepositoryCheckInterval();

                if (repositoryCheckInterval > 0 && repositoryCheckInterval < minCheckInterval)
                    minCheckInterval = repositoryCheckInterval;
            }
        }

        checkInterval = (minCheckInterval == Integer.MAX_VALUE) ? 0 : minCheckInterval;
    }

    /**
     * The helper is chosen in this order. Property jco.use_repository_roundtrip_optimization set
     * to "0" forces the classic DDICHelper. Otherwise the destination's answer decides (1 turbo, 0
     * classic). Failing that, release 740 or above means turbo, and below that a probe call
     * decides. With no current destination the result stays null.
     */
    final DDICHelper initDDICHelper() throws JCoException
    {
        DDICHelper result = null;

		if (!"0".equals(JCoRuntimeFactory.getRuntime().getPropertyValue("jco.use_repository_roundtrip_optimization")))
		{
			InternalDestination destination = destinationList.getCurrentDestination();

			if (destination != null)
			{
				// Any value other than 1 and 0 falls through to the release check and the probe.
				byte supportsTurboRepository = destination.hasEntryAndSupportsTurboRepository();

				if (supportsTurboRepository == 1)
				{
					result = new TurboDDICHelper();
				}
				else if (supportsTurboRepository == 0)
				{
					result = new DDICHelper();
				}
				else if (repositoryVersion >= 740)
				{
					result = new TurboDDICHelper();
				}
				else
				{
					// The probe asks RFC_GET_FUNCTION_INTERFACE for the interface of
					// RFC_METADATA_GET and selects TurboDDICHelper only if that interface has a
					// parameter named INDIRECTTYPES, a table the turbo code reads. An ABAP
					// exception selects the classic helper; any other JCoException propagates to
					// the constructor.
					ClientConnection client = null;
					try
					{
						JCoFunction func = getRfcGetFunctionInterfaceTemplate().getFunction();
						func.getImportParameterList().setValue(0, "RFC_METADATA_GET");
						client = getClient(destination, true);
						client.execute(func, this);
						JCoTable params = func.getTableParameterList().getTable(0);

						boolean isValidRfcMetadataGet = false;

						for (int i = 0, n = params.getNumRows(); i < n; i++)
						{
							params.setRow(i);
							if ("INDIRECTTYPES".equals(params.getString("PARAMETER")))
							{
								isValidRfcMetadataGet = true;
								break;
							}
						}
						result = isValidRfcMetadataGet ? new TurboDDICHelper() : new DDICHelper();
					}
					catch (AbapException ae)
					{
						result = new DDICHelper();
					}
					finally
					{
						// A failure while handing back the connection is ignored, so it cannot
						// replace the helper already chosen.
						if (client != null)
						{
							try
							{
								releaseClient(client, destination);
							}
							catch (JCoException ex)
							{ // just ignore...
							}
						}
					}
				}
			}
		}
		else
		{
			result = new DDICHelper();
		}
		
		return result;
    }

    /**
     * Double-checked under semaphore, so only one thread at a time contacts the destination for
     * the release. Any failure is swallowed and leaves 0, so the next call tries again, and a
     * partner that reports 0 is asked again on every call.
     */
    protected final int getVersion()
    {
        if (repositoryVersion == 0)
            synchronized (semaphore)
            {
                if (repositoryVersion == 0)
                {
                    InternalDestination destination = destinationList.getCurrentDestination();
                    if (destination != null)
                    {
                        ClientConnection client = null;
                        try
                        {
                            client = getClient(destination, true);
                            ConnectionAttributes attributes = client.getAttributes();
                            repositoryVersion = attributes.getPartnerReleaseNumber();
                            // Example: release 462 gives false, 464 gives true, and a reported 0
                            // also gives true.
                            containsUnicodeInfo = repositoryVersion > 463 || repositoryVersion == 0;
                        }
                        catch (Throwable t)
                        {
                            // version stays unknown
                        }
                        finally
                        {
                            if (client != null)
                            {
                                try
                                {
                                    releaseClient(client, destination);
                                }
                                catch (JCoException ex)
                                { // just ignore...
                                }
                            }
                        }
                    }
                }
            }
        return repositoryVersion;
    }

    /**
     * Queries the current destination first. Only error groups 102, 103, 104, 106 and 180, and
     * only when more than one destination is listed, lead to trying the others. Any other error,
     * or any error with a single destination, is thrown unchanged. A null current destination is
     * reported as group 106 and so also leads to the fallback.
     */
    final JCoFunctionTemplate queryFunctionTemplate(String functionName) throws JCoException
    {
        JCoFunctionTemplate meta = null;
        JCoException         originException = null;

        InternalDestination currentDestination = destinationList.getCurrentDestination();

        try
        {
            meta = queryFunctionTemplate(functionName, currentDestination, true);
        }
        catch (JCoException ex)
        {
            switch (ex.getGroup())
            {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) // but only in multiple destination case (makes sense below)
                        originException = ex;
                    else
                        throw ex;
                    break;

                default:
                    throw ex;
            }
        }

        // Tries the remaining destinations in list order, skipping the failed one by identity,
        // until one returns without an exception; a null result counts as success too. The first
        // success becomes the current destination. Example: A fails with 102, B with 104, C
        // succeeds, and C replaces A. Had C failed too, the thrown exception would carry A's group
        // and key and list all three messages.
        if (originException != null)
        {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);

            boolean throwException = true;
            // try all other destinations if previous one caused an exception
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();)
            {
                InternalDestination destination = it.next();

                if (destination == currentDestination)
                    continue; // avoid retry with previous failed destination

                try
                {
                    meta = queryFunctionTemplate(functionName, destination, true);
                }
                catch (JCoException ex)
                {
                    switch (ex.getGroup())
                    {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            {
                                excList.add(ex);
                                continue;
                            }
                        default:
                            throw ex;
                    }
                }

                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination); // make this one the current for next calls
            }

            if (throwException)
            {
                // throw with group and key of the first failure, listing all failures
                StringBuilder sb = new StringBuilder("Unable to query function template, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                {
                    sb.append(JCoRuntime.CRLF).append("  ").append((it.next()).toString());
                }
                throw new JCoException(originException.getGroup(), originException.getKey(), sb.toString());
            }
        }

        return meta;
    }

    /**
     * Same destination fallback as queryFunctionTemplate(String), applied to record metadata. A
     * null record from a destination ends the loop just like a found one.
     */
    protected DefaultRecordMetaData queryRecordMetaData(String structureName) throws JCoException
    {
        DefaultRecordMetaData meta = null;
        JCoException         originException = null;

        InternalDestination currentDestination = destinationList.getCurrentDestination();

        try
        {
            meta = queryRecordMetaData(structureName, currentDestination, true);
        }
        catch (JCoException ex)
        {
            switch (ex.getGroup())
            {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) // but only in multiple destination case (makes sense below)
                        originException = ex;
                    else
                        throw ex;
                    break;

                default:
                    throw ex;
            }
        }

        if (originException != null)
        {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);

            boolean throwException = true;
            // try all other destinations if previous one caused an exception
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();)
            {
                InternalDestination destination = it.next();

                if (destination == currentDestination)
                    continue; // avoid retry with previous failed destination

                try
                {
                    meta = queryRecordMetaData(structureName, destination, true);
                }
                catch (JCoException ex)
                {
                    switch (ex.getGroup())
                    {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            {
                                excList.add(ex);
                                continue;
                            }
                        default:
                            throw ex;
                    }
                }

                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination); // make this one the current for next calls
            }

            if (throwException)
            {
                // throw with group and key of the first failure, listing all failures
                StringBuilder sb = new StringBuilder("Unable to query record meta data, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                {
                    sb.append(JCoRuntime.CRLF).append("  ").append((it.next()).toString());
                }
                throw new JCoException(originException.getGroup(), originException.getKey(), sb.toString());
            }
        }

        return meta;
    }

    /**
     * Same fallback for class metadata. The per-destination query returns null below release 720
     * without contacting anything, and that null counts as success.
     */
    protected DefaultClassMetaData queryClassMetaData(String className) throws JCoException
    {
        DefaultClassMetaData meta = null;
        JCoException         originException = null;

        InternalDestination currentDestination = destinationList.getCurrentDestination();

        try
        {
            meta = queryClassMetaData(className, currentDestination, true);
        }
        catch (JCoException ex)
        {
            switch (ex.getGroup())
            {
                case 102:
                case 103:
                case 104:
                case 106:
                case 180:
                    if (destinationList.size() > 1) // but only in multiple destination case (makes sense below)
                        originException = ex;
                    else
                        throw ex;
                    break;

                default:
                    throw ex;
            }
        }

        if (originException != null)
        {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(originException);

            boolean throwException = true;
            // try all other destinations if previous one caused an exception
            for (Iterator<InternalDestination> it = destinationList.iterator(); throwException && it.hasNext();)
            {
                InternalDestination destination = it.next();

                if (destination == currentDestination)
                    continue; // avoid retry with previous failed destination

                try
                {
                    meta = queryClassMetaData(className, destination, true);
                }
                catch (JCoException ex)
                {
                    switch (ex.getGroup())
                    {
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                        case 180:
                            {
                                excList.add(ex);
                                continue;
                            }
                        default:
                            throw ex;
                    }
                }

                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination); // make this one the current for next calls
            }

            if (throwException)
            {
                // throw with group and key of the first failure, listing all failures
                StringBuilder sb = new StringBuilder("Unable to query class meta data, caused by:");
                for (Iterator<JCoException> it = excList.iterator(); it.hasNext();)
                {
                    sb.append(JCoRuntime.CRLF).append("  ").append((it.next()).toString());
                }
                throw new JCoException(originException.getGroup(), originException.getKey(), sb.toString());
            }
        }

        return meta;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.BasicRepository#getFunctionTemplate(java.lang.String)
     */
    public JCoFunctionTemplate getFunctionTemplate(final String functionName) throws JCoException
    {
        // Cache first, then a remote query with trailing blanks removed from the name. A
        // FU_NOT_FOUND ABAP exception, compared ignoring case, yields null; any other ABAP
        // exception is rethrown, and non-ABAP JCoExceptions propagate directly from the query.
        // lastAccessTimestamp is stamped even on a cache hit.
        lastAccessTimestamp = System.currentTimeMillis();

        JCoFunctionTemplate template = super.getFunctionTemplate(functionName);
        if (template != null)
            return template;

        JCoException exc = null;

        try
        {
            template = queryFunctionTemplate(StringUtil.rightTrim(functionName));
        }
        catch (AbapException ae)
        {
            if (!"FU_NOT_FOUND".equalsIgnoreCase(ae.getKey()))
                exc = ae;
        }

        // After adding, the template is fetched back from the cache under its own name, so the
        // caller receives the cached entry for that name.
        if (template != null)
        {
            super.addFunctionTemplate(template);
            template = super.getFunctionTemplate(template.getName());
        }
        else if (exc != null)
        {
            throw exc;
        }

        return template;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.BasicRepository#getRecordMetaData(java.lang.String)
     */
    public DefaultRecordMetaData getRecordMetaData(final String recordName) throws JCoException
    {
        // Same flow as getFunctionTemplate. Here NOT_FOUND and TABLE_NOT_ACTIVE, compared ignoring
        // case, yield null.
        lastAccessTimestamp = System.currentTimeMillis();

        DefaultRecordMetaData meta = super.getRecordMetaData(recordName);
        if (meta != null)
            return meta;

        JCoException exc = null;

        try
        {
            meta = queryRecordMetaData(StringUtil.rightTrim(recordName));
        }
        catch (AbapException ae)
        {
            if (!"NOT_FOUND".equalsIgnoreCase(ae.getKey()) && !"TABLE_NOT_ACTIVE".equalsIgnoreCase(ae.getKey()))
                exc = ae;
        }

        // The helpers may already have put this very object into the cache while building it, so
        // it is only added when the cache holds a different instance, or none, under that name.
        if (meta != null)
        {
            JCoRecordMetaData saved = super.getRecordMetaDataFromCache(meta.getName());
            if (saved != meta)
                super.addRecordMetaData(meta);
        }
        else if (exc != null)
        {
            throw exc;
        }

        return meta;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.BasicRepository#getClassMetaData(java.lang.String)
     */
    public DefaultClassMetaData getClassMetaData(final String className) throws JCoException
    {
        // Same flow for classes. CLASS_NOT_FOUND is matched case-sensitively here, unlike the
        // function and record keys.
        lastAccessTimestamp = System.currentTimeMillis();

        DefaultClassMetaData meta = super.getClassMetaData(className);
        if (meta != null)
            return meta;

        JCoException exc = null;

        try
        {
            meta = queryClassMetaData(StringUtil.rightTrim(className));
        }
        catch (AbapException ae)
        {
            if (!"CLASS_NOT_FOUND".equals(ae.getKey()))
            	exc = ae;
        }

        if (meta != null)
        {
            // An object flagged isInRecursiveQuery was handed back from the ancestor stack while
            // an outer query is still adding its attributes. It is left uncached here, and the
            // outer call caches it once it is done.
            if (!meta.isInRecursiveQuery())
            {
                DefaultClassMetaData saved = super.getClassMetaDataFromCache(meta.getName());
                if (saved != meta)
                    super.addClassMetaData(meta);
            }
        }
        else if (exc != null)
        {
            throw exc;
        }

        return meta;
    }

    /**
     * Every remote call takes a connection from the connection manager for this repository's
     * tenant context; useRepositoryPool chooses the repository pool or the destination pool. Each
     * caller releases the connection in a finally block.
     */
    ClientConnection getClient(InternalDestination dest, boolean useRepositoryPool) throws JCoException
    {
        return ConnectionManager.getConnectionManager().getClient(context, dest, useRepositoryPool, false);
    }

    void releaseClient(ClientConnection client, InternalDestination destination)throws JCoException
    {
        ConnectionManager.getConnectionManager().releaseClient(client);
    }

    /**
     * One attempt against one destination. It traces the request at level 8 and wraps the helper
     * call in a Jarm request measurement when bit 1 of the internal mode is set.
     * lastRemoteQueryTimestamp is stamped even when the helper throws. Errors inside the Jarm
     * handling are only traced, so they cannot replace the query's own result or exception.
     */
    JCoFunctionTemplate queryFunctionTemplate( String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException
    {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        JCoFunctionTemplate functionTemplate;

        // Group 106 is one of the groups the fallback wrapper reacts to, so a missing destination
        // leads to trying the others.
        if (destForQueries == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE",
                                    "Invalid destination reference encountered (destination is null)");

        if (Trace.isOn(8, true))
        {
            StringBuilder sb = new StringBuilder(150).append("[JCoAPI] JCoRepository.queryFunctionTemplate(");
            sb.append(functionName).append(") for repository ").append(name).append(" using ");
            sb.append(useRepositoryPool ? "repository destination " : "destination ");
            sb.append(destForQueries.getDestinationName());
            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
            	sb.append(" for tenant ").append(context.getTenant());
            Trace.fireTrace(8, sb.toString());
        }

        if ((mode & 1) != 0)
        {
            try
            {   // start recording the current request
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");

                if (jarm_monitor != null)
                    jarm_monitor.startComponent();
            }
            catch (Throwable th)
            {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: "+th.toString());
            }
        }

        try
        {
        	functionTemplate = ddicHelper.queryFunctionTemplate(functionName, destForQueries, useRepositoryPool);
        }
        finally
        {
            if (jarm_monitor != null)
            {
                try
                {
                    jarm_monitor.compAction(functionName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch (Throwable th)
                {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }

        return functionTemplate;
    }

    /**
     * Same measurement and timestamp handling as queryFunctionTemplate, without the trace line;
     * the classic helper traces record queries itself.
     */
    DefaultRecordMetaData queryRecordMetaData( String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
    {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        Jarm.Monitor jarm_monitor = null;
        DefaultRecordMetaData meta = null;
        
        if (destination == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE",
                "Invalid destination reference encountered (destination is null)");

        if ((mode & 1) != 0)
        {
            try
            {   // start recording the current request
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");

                if (jarm_monitor != null)
                    jarm_monitor.startComponent();
            }
            catch (Throwable th)
            {
                if (Trace.isOn(2))
                    Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: "+th.toString());
            }
        }

        try
        {
            meta = ddicHelper.queryRecordMetaData(recordName, destination, useRepositoryPool);
        }
        finally
        {
            if (jarm_monitor != null)
            {
                try
                {
                    jarm_monitor.compAction(recordName);
                    jarm_monitor.endComponent();
                    jarm_monitor.endRequest();
                }
                catch (Throwable th)
                {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
                }
            }
            lastRemoteQueryTimestamp = System.currentTimeMillis();
        }
        return meta;
    }

    /**
     * Query the Class Meta Data for the given class from the Repository.
     * @param className
     * @return ClassMetaData
     */
    DefaultClassMetaData queryClassMetaData(String className, InternalDestination destForQueries, boolean useRepositoryPool /*repo queries*/) throws JCoException {
        // Releases below 720, including the unknown release 0, return null without any remote
        // call, which callers report as class not found.
        int version = getVersion();
        if (version < 720)
            return null;

        // Looks for the class in this thread's ancestor stack before querying. Example: class A
        // has an attribute typed A. Querying A pushes A, and the attribute calls
        // getClassMetaData(A), which finds nothing cached and lands here. A is found, flagged as
        // recursive and returned unfinished. getClassMetaData skips caching it, the outer loop
        // clears the flag and pops, and the outermost getClassMetaData caches the finished A.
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

            // The partner's system ID becomes the comment of the resulting class metadata.
            String commentInfo = client.getAttributes().getSystemID();

            JCoFunction seoGetClifRemote = getSeoGetClifRemoteTemplate().getFunction();
            JCoParameterList seoRemoteImports = seoGetClifRemote.getImportParameterList();
            seoRemoteImports.setValue(0, className);
            // Inherited elements are requested as well, so declaringClass (column 0) can name a
            // parent class rather than className.
            seoRemoteImports.setValue(1, 'X');

            client.execute(seoGetClifRemote, this);

            JCoParameterList seoRemoteExports = seoGetClifRemote.getExportParameterList();

            // the parent classes
            JCoTable parentClassesTable = seoRemoteExports.getTable(2);
            // the implemented interfaces
            JCoTable implementedInterfacesTable = seoRemoteExports.getTable(1);
            // the attributes
            JCoTable attributes = seoRemoteExports.getTable(0);

            // Parent classes and interfaces are copied from column 0 of their tables in row order.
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
            // Counting pass. The class metadata is created with exactly this many slots, so the
            // filter here (VISIBILITY '2' and ATTRIBUTE_KIND other than '2') has to select the
            // same rows as the filling loop below, which tests VISIBILITY numerically as 2.
            int publicAttributesCount = 0;
            for (int i = 0; i < attributesCount; i++) {
                attributes.setRow(i);
                if (attributes.getChar(2) == '2' && attributes.getChar(3) != '2')
                    publicAttributesCount++;
            }
            meta = new DefaultClassMetaData(className, parentClasses, implementedInterfaces, publicAttributesCount);
            for (int i = 0; i < attributesCount; i++) {
                // same loop as above in order to add attributes in correct order
                attributes.setRow(i);
                if (attributes.getInt(2) == 2 && attributes.getChar(3) != '2') {
                    String declaringClass = attributes.getString(0);
                    String attributeName = attributes.getString(1);
                    String typeName = attributes.getString(7);
                    // DATA_TYPE (column 6) is a one-character id converted to a type code. Codes
                    // 17, 31 and 99 resolve their record through getRecordMetaData by TYPE_NAME,
                    // and 16 resolves a class through getClassMetaData; any other code gets no
                    // child metadata.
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
                        // The partly built meta is pushed so that a nested query for the same
                        // class, at any depth, finds it instead of recursing. The pop in finally
                        // keeps the stack balanced when the nested query throws.
                        ObjectList<DefaultClassMetaData> recursionQuery = queryClassHierarchy.get();
                        // we are ready with meta (no new attributes possible)
                        recursionQuery.push(meta);
                        try {
                            childMetaData = getClassMetaData(typeName);
                            // The flag is cleared on whatever came back, so an ancestor returned
                            // from the stack is no longer marked once this attribute refers to it.
                            if (childMetaData != null)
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
                    if (defaultValue.length() == 0)
                        defaultValue = null; // in case of no default value interpret null vs empty string
                    int length = attributes.getInt(9);
                    int decimals = attributes.getInt(10);
                    // READ_ONLY (column 4) counts as true only for 'X'. LENGTH and DECIMALS come
                    // from columns 9 and 10.
                    boolean readOnly = attributes.getChar(4) == 'X';
                    meta.add(declaringClass, attributeName, jcoType, length, decimals, description, childMetaData, null, kind, readOnly, defaultValue);
                }
            }
            meta.comment = commentInfo;
        } finally {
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
        // Locking happens after the finally block, so a failed query ends by exception and never
        // reaches the lock.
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
        // Batch entry point for functions, types and classes. Unlike the single-element wrappers,
        // a null current destination is thrown at once as group 106 instead of leading to the
        // fallback loop. The helper records per-element ABAP errors in the result; only
        // JCoExceptions that escape the helper reach the fallback below.
        JCoRepositoryQueryResult result = null;
        JCoException origin_se = null;
        InternalDestination currentDestination;

        currentDestination = destinationList.getCurrentDestination();
        if (currentDestination == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");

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

        // Same fallback as in the single-element wrappers: the whole batch is repeated on each
        // other destination, and the first that succeeds replaces the current one.
        if (origin_se != null) {
            ArrayList<JCoException> excList = new ArrayList<JCoException>();
            excList.add(origin_se);
            boolean throwException = true;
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
                throw new JCoException(origin_se.getGroup(), origin_se.getKey(), sb.toString());
            }
        }

        return result;
    }

    /**
     * @return <code>RFC_GET_FUNCTION_INTERFACE</code> for the target version.
     */
    JCoFunctionTemplate getRfcGetFunctionInterfaceTemplate() {
        // Chooses the PARAMS layout by release: 200–299 v2, 300–399 v3, 400–499 v4, 500–701 v5,
        // and release 0 or 702 and above v5 plus the REMOTE_BASXML_SUPPORTED export. Because v4
        // and v5 are the v2 object, only 300–399 differ in row layout. A release from 1 to 199
        // builds nothing and returns null. A template built while the release is still 0 keeps the
        // release-0 choice.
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
        // Below 462, which includes the unknown release 0, the v4 exports and tables are used;
        // 462–499 use the v462 exports with the v5 table, and 500 and above use v5 throughout.
        if (ddifFieldInfoGetTemplate == null) {
            DefaultListMetaData exp = null;
            DefaultListMetaData tab = null;
            int version = getVersion();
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

    /**
     * Used only for releases 201–459, where it adds bit 1 to import and table parameters.
     */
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
        // Only releases 200–399 get a template; any other release returns null, and
        // DDICHelper.queryRecordMetaData only calls this within those two ranges.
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

    /**
     * The only declared ABAP exception is CLASS_NOT_FOUND, the key that getClassMetaData turns
     * into a null result.
     */
    JCoFunctionTemplate getSeoGetClifRemoteTemplate() {
        if (seoGetClifRemoteTemplate == null) {
            seoGetClifRemoteTemplate = new AbapFunctionTemplate("SEO_GET_CLIF_REMOTE", seoGetClifRemoteImports, seoGetClifRemoteExports, null, null, new AbapExceptionModel[] {new AbapExceptionModel("CLASS_NOT_FOUND", "class not found")}, false);
        }
        return seoGetClifRemoteTemplate;
    }

    /**
     * Declares the four ABAP exceptions of DD_GET_CLIDEP_STRUCT_REMOTE.
     * resolveDynamicRecordMetaData treats NO_STRUC_IN_THIS_CLIENT as an empty result and rethrows
     * the others.
     */
    JCoFunctionTemplate getDdGetClidepStructTemplate() {
        if (ddGetClidepStructTemplate == null) {
            ddGetClidepStructTemplate = new AbapFunctionTemplate("DD_GET_CLIDEP_STRUCT_REMOTE", ddGetClidepStructImports, ddGetClidepStructExports, null, null,
                new AbapExceptionModel[] {new AbapExceptionModel("NO_GENERIC_BOX_EXISTS", "structure does not contain any generic boxes"),
                new AbapExceptionModel("WRONG_STATE_OF_CI", "WRONG_STATE_OF_CI"), new AbapExceptionModel("WRONG_STATE_OF_STRUCT", "WRONG_STATE_OF_STRUCT"),
                new AbapExceptionModel("NO_STRUC_IN_THIS_CLIENT", "no generic boxes defined in the current client")}, false);
        }
        return ddGetClidepStructTemplate;
    }

    /**
     * @see com.sap.conn.jco.JCoRepository#removeOutdatedMetaDataFromCache()
     */
    @Override
    public synchronized int removeOutdatedMetaDataFromCache() throws JCoException
    {
        // Synchronized, and throttled to one real check per 10,000 ms: a call within 10 s of the
        // last completed check only traces and returns 0.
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
            sdfTimestampRfc.setTimeZone(JCoRuntime.getPreservedTimeZone());
            functionTimestamps = new HashMap<String, Long>();
            ddicElementTimestamps = new HashMap<String, Long>();
        }
        /* the reference is the last timestamps query or, before the first one, the creation
         * time of the repository; the default timestamp lies 26 hours before it
         */
        long defaultTimestamp = ((lastTimestampsQueryTimestamp == 0 ? creationTimestamp :
            lastTimestampsQueryTimestamp) - 86400000) - 3600000;
        // defaultTimestamp, computed just above, is taken before queryTimestamps updates
        // lastTimestampsQueryTimestamp, so it refers to the previous round trip. Worked value:
        // 86,400,000 + 3,600,000 ms is 25 hours, so with a previous query at time T the cutoff is
        // T minus 90,000,000 ms.
        int numRemovedMetaDataObjects = 0;
        // NOTE: lastTimestampsQueryTimestamp is updated within queryTimestamps() itself
        HashMap<String, HashSet<String>> simpleParamsUsedInFunctions = new HashMap<String, HashSet<String>>();
        // queryTimestamps fills simpleParamsUsedInFunctions while building the request, so the map
        // is complete before any result row is read.
        JCoFunction rfcMdGetTimestamp = queryTimestamps(simpleParamsUsedInFunctions);
        JCoTable FUNCTION_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().getTable("FUNCTION_TIMESTAMPS");
        JCoTable DDIC_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().getTable("DDIC_TIMESTAMPS");
        JCoTable FUNC_ERRORS = rfcMdGetTimestamp.getTableParameterList().getTable("FUNC_ERRORS");
        JCoTable DD_ERRORS = rfcMdGetTimestamp.getTableParameterList().getTable("DD_ERRORS");
        String funcName;
        // Each FUNCTION_TIMESTAMPS row holds name, date and time, and date and time are joined
        // into 14 characters before parsing. Rows with an empty part or an unparsable value are
        // skipped. In a do-while loop, continue jumps to the nextRow() condition, so a skipped row
        // still advances the cursor.
        if (FUNCTION_TIMESTAMPS.getNumRows() > 0) {
            String date, time;
            FUNCTION_TIMESTAMPS.firstRow();
            do {
                funcName = FUNCTION_TIMESTAMPS.getString(0);
                date = FUNCTION_TIMESTAMPS.getString(1);
                time = FUNCTION_TIMESTAMPS.getString(2);
                if ((date.length() == 0) || (time.length() == 0))
                    continue;
                // parse the timestamp information
                long newTimestamp;
                try {
                    newTimestamp = sdfTimestampRfc.parse(new StringBuilder(14).append(date)
                        .append(time).toString()).getTime();
                } catch (Exception ex) {
                    continue;
                }
                // A known function is evicted only if the new time is strictly later than the
                // stored one. An unknown function is recorded and evicted only if it changed after
                // the cutoff. Example: with the cutoff at T minus 25 h, a function first reported
                // as changed at T minus 2 h is evicted, while one changed three days earlier is
                // kept and recorded.
                Long oldTimestamp = functionTimestamps.get(funcName);
                if (oldTimestamp != null) {
                    // the function template is already in the hashmap, update the timestamp if needed
                    if (newTimestamp <= oldTimestamp)
                        continue;
                    functionTimestamps.put(funcName, new Long(newTimestamp));
                }
                else { // the function template is not yet in the hashmap, add it
                    functionTimestamps.put(funcName, new Long(newTimestamp));
                    // keep it in the cache unless it is newer than the default timestamp
                    if (newTimestamp <= defaultTimestamp)
                        continue;
                }
                removeFunctionTemplateFromCache(funcName);
                numRemovedMetaDataObjects += 1;
            } while (FUNCTION_TIMESTAMPS.nextRow());
        }
        // FUNC_ERRORS rows with FUNCTION_NOT_EXIST in column 1 evict a function only if it had a
        // recorded time. The timestamp entry goes with it, so a function that reappears starts
        // over as unknown.
        if (FUNC_ERRORS.getNumRows() > 0) {
            String excName;
            FUNC_ERRORS.firstRow();
            do {
                funcName = FUNC_ERRORS.getString(0);
                excName = FUNC_ERRORS.getString(1);
                if (funcName.length() == 0)
                    continue;
                if (!("FUNCTION_NOT_EXIST".equals(excName)))
                    continue;
                // We remove it from our caches
                if ((functionTimestamps.remove(funcName)) != null) {
                    removeFunctionTemplateFromCache(funcName);
                    numRemovedMetaDataObjects += 1;
                }
            } while (FUNC_ERRORS.nextRow());
        }
        // DDIC_TIMESTAMPS carries one 14-character timestamp per name in column 1 and follows the
        // same newer-than rules as the function rows.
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
                if (functionNames == null) { // data type is from DDIC_TIMESTAMPS
                    removeRecordMetaDataFromCache(ddicName);
                    numRemovedMetaDataObjects += 1;
                }
                else { // data type is needed from related function templates
                    // Every function that uses the changed simple type is evicted and counted, so
                    // a function used by several changed types adds to the count more than once.
                    for (Iterator<String> iter = functionNames.iterator(); iter.hasNext();) {
                        funcName = iter.next();
                        removeFunctionTemplateFromCache(funcName);
                        numRemovedMetaDataObjects += 1;
                    }
                }
            } while (DDIC_TIMESTAMPS.nextRow());
        }
        // DD_ERRORS reports the exception name in column 2. Only NOT_FOUND for a name with a
        // recorded time leads to eviction, with the same split between a record and its dependent
        // functions.
        if (DD_ERRORS.getNumRows() > 0) {
            String ddicName, excName;
            DD_ERRORS.firstRow();
            do {
                ddicName = DD_ERRORS.getString(0);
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
        // Only a check that ran to the end restarts the 10-second throttle.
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
        // The request is built from the current cache contents before any destination is chosen.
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
        // Destination fallback as in the metadata queries. The same function object is reused, and
        // its request tables stay filled between attempts.
        InternalDestination currentDestination = destinationList.getCurrentDestination();
        try {
            queryTimestamps(rfcMdGetTimestamp, simpleParamsUsedInFunctions,
                currentDestination, true);
        } catch (JCoException ex) {
            // error groups for which another destination is tried
            switch (ex.getGroup()) {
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
            Iterator<InternalDestination> it = destinationList.iterator();
            while (throwException && it.hasNext()) {
                InternalDestination destination = it.next();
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
                    continue;
                }
                /* we got a successful metadata query here, so we replace the old current destination
                 * with this one
                 */
                throwException = false;
                destinationList.replaceCurrentDestination(currentDestination, destination);
            }
            if (throwException) { // we collected several exceptions and have to throw one of them
                StringBuilder sb = new StringBuilder("Unable to query metadata timestamps, caused by:");
                for (Iterator<JCoException> it2 = excList.iterator(); it2.hasNext();)
                    sb.append(JCoRuntime.CRLF).append("  ").append(it2.next().toString());
                throw new JCoException(originException.getGroup(), originException.getKey(),
                    sb.toString());
            }
        }
        // Only a successful round trip updates this value; the early return for an empty cache
        // leaves it unchanged.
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
        // One execution on one destination. Unlike the metadata queries it does not stamp
        // lastRemoteQueryTimestamp. The caller reads the response tables from the function object
        // afterwards.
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
        // Lists every cached function once in FUNCTION_TIMESTAMPS and every type name once in
        // DDIC_TIMESTAMPS. Structure names are deduplicated through structNames, and simple types
        // through the keys of simpleParamsUsedInFunctions, which also records which functions use
        // each simple type. Example: if functions F1 and F2 both import data element E, E gets one
        // DDIC row and maps to {F1, F2}.
        JCoFunction rfcMdGetTimestamp =
            StaticFunctionTemplates.getRFC_METADATA_GET_TIMESTAMPTemplate().getFunction();
        JCoTable FUNCTION_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().
            getTable("FUNCTION_TIMESTAMPS");
        JCoTable DDIC_TIMESTAMPS = rfcMdGetTimestamp.getTableParameterList().
            getTable("DDIC_TIMESTAMPS");
        String funcName;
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
                FUNCTION_TIMESTAMPS.appendRow();
                FUNCTION_TIMESTAMPS.setValue(0, funcName);
                // an internal method collects simple parameter types and structures from all parameter lists
                HashSet<String>[] ddicElements = getDdicElementsFromFunctionTemplate(funcTemplate);
                for (Iterator<String> iter = ddicElements[0].iterator(); iter.hasNext();) {
                    String structParam = iter.next();
                    if (structNames.add(structParam)) {
                        DDIC_TIMESTAMPS.appendRow();
                        DDIC_TIMESTAMPS.setValue(0, structParam);
                    }
                }
                for (Iterator<String> iter = ddicElements[1].iterator(); iter.hasNext();) {
                    String simpleParam = iter.next();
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
            // Cached record names that are not already listed as structure parameters are appended
            // last.
            for (int index = 0; index < rmdNames.length; index++) {
                String rmdName = rmdNames[index];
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
        // For import, changing and export lists, a named parameter goes into the first set when
        // its type code is 17 or 99. Any other name goes into the second set unless it equals the
        // built-in name toAbapType gives for its code. Example: a code-0 field whose record type
        // name is "C" matches toAbapType(0) and is ignored, while one naming a data element is
        // collected. Every named table parameter goes into the first set.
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
                if ((ddicName != null) && (ddicName.length() > 0))
                    structParams.add(ddicName);
            }
        }
        // Index 0 is the structure set and index 1 the simple set, in the order
        // createRfcMetadataGetTimestampFunction reads them; creating the generic array this way is
        // unchecked.
        return new HashSet[]{structParams, simpleParams};
    }

    /**
     * @param jcoType the type code, e.g. JCoMetaData.TYPE_STRING, etc.
     * @return the type name related to the ABAP type
     */
    private static String toAbapType(int jcoType){
        // Returns the same built-in names that appear in ABAP_TYPES. Codes not listed return an
        // empty string, which never equals the non-empty names compared with it, so such
        // parameters always count as simple types.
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

	@Override
	public AbapRepositoryMonitor getMonitor() {
		// Double-checked creation under semaphore, so at most one monitor is ever created.
		if(this.monitor == null) {
			synchronized(this.semaphore) {
				if(this.monitor == null) {
					this.monitor = new AbapRepositoryMonitor();
				}
			}
		}

		return this.monitor;
	}

    // builds and resolves DDIC-based record metadata by querying the remote system
    /*
     * Resolves requested functions, types and classes one by one against the
     * repository cache and the backend.
     */
	class DDICHelper {

		/**
		 * Classic path for one function. RFC_GET_FUNCTION_INTERFACE lists all parameters and
		 * exceptions as PARAMS rows, read in two passes that first size and then fill the lists.
		 * From release 462, DDIF_FIELDINFO_GET resolves parameters typed by a dictionary object.
		 * When containsUnicodeInfo is set, Unicode lengths are filled in afterwards, and releases
		 * 201–459 add optional markers from FUNCTION_IMPORT_INTERFACE. The template is returned
		 * but not cached here.
		 */
		JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {
			if(destForQueries == null) {
				throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
			} else {
				AbapFunctionTemplate functionTemplate = null;
				ClientConnection client = null;

				try {
					int version = AbapRepository.this.getVersion();
					JCoFunction rfcGetFunctionInterface = AbapRepository.this.getRfcGetFunctionInterfaceTemplate().getFunction();
					rfcGetFunctionInterface.getImportParameterList().setValue(0, functionName);
					if(AbapRepository.this.containsUnicodeInfo) {
						rfcGetFunctionInterface.getImportParameterList().setValue(1, "X");
					}

					client = AbapRepository.this.getClient(destForQueries, useRepositoryPool);
					String commentInfo = client.getAttributes().getSystemID();
					client.execute(rfcGetFunctionInterface, AbapRepository.this);
					JCoTable funint = rfcGetFunctionInterface.getTableParameterList().getTable(0);
					boolean supportsASXML = false;
					int changingCount = 0;
					int importCount = 0;
					int exportCount = 0;
					int tableCount = 0;
					int exceptionCount = 0;

					int ptype;
					int irow;
					// first pass: count the parameters of each class
					for(irow = 0; irow < funint.getNumRows(); ++irow) {
						funint.setRow(irow);
						char paramClass = funint.getChar(0);
						switch(paramClass) {
						case 'C':
							++changingCount;
							break;
						case 'E':
							++exportCount;
							break;
						case 'I':
							++importCount;
							break;
						case 'T':
							++tableCount;
							break;
						case 'X':
							++exceptionCount;
						}
					}

					DefaultListMetaData template_imports = null;
					DefaultListMetaData template_exports = null;
					DefaultListMetaData template_changing = null;
					DefaultListMetaData template_tables = null;
					AbapExceptionModel[] exceptions = null;
					// Lists are created with the exact counts from the first pass and stay null
					// for a parameter class with no rows; AbapFunctionTemplate receives those as
					// null.
					if(importCount > 0) {
						template_imports = new DefaultListMetaData("INPUT", importCount);
					}

					if(exportCount > 0) {
						template_exports = new DefaultListMetaData("OUTPUT", exportCount);
					}

					if(changingCount > 0) {
						template_changing = new DefaultListMetaData("CHANGING", changingCount);
					}

					if(tableCount > 0) {
						template_tables = new DefaultListMetaData("TABLES", tableCount);
					}

					if(exceptionCount > 0) {
						exceptions = new AbapExceptionModel[exceptionCount];
						// exceptionCount is reset and reused as the fill index of the exceptions
						// array in the second pass.
						exceptionCount = 0;
					}

					for(irow = 0; irow < funint.getNumRows(); ++irow) {
						funint.setRow(irow);
						char pclass = funint.getChar(0);
						String pdflt;
						// Releases 201–459 read column 9 (DEFAULT, trimmed), all others column 11
						// (OPTIONAL in funint_v2). A first character other than a blank later adds
						// bit 1 to the flags.
						if(version > 200 && version < 460) {
							pdflt = funint.getString(9).trim();
						} else {
							pdflt = funint.getString(11);
						}

						String tabname = funint.getString(2);
						String fieldname = funint.getString(3);
						String stype = funint.getString(4);
						// Column 4 (EXID) gives the type id; an empty value is passed to
						// getJCOType as a blank character. Column 10 (PARAMTEXT) becomes the
						// description, or null when empty.
						ptype = AbstractMetaData.getJCOType(stype.length() > 0?stype.charAt(0):' ');
						String sdefault = null;
						String descript = funint.getString(10).trim();
						descript = descript.length() > 0?descript:null;
						// An unresolved I, E or C parameter whose TABNAME is a built-in type name
						// gets the code of the matching id, through the index-aligned ABAP_TYPES
						// and ABAP_EXIDS.
						if(ptype == -1 && (pclass == 'I' || pclass == 'E' || pclass == 'C')) {
							for(int j = 0; j < AbapRepository.ABAP_TYPES.length && ptype == -1; ++j) {
								if(tabname.equals(AbapRepository.ABAP_TYPES[j])) {
									ptype = AbstractMetaData.getJCOType(AbapRepository.ABAP_EXIDS[j]);
								}
							}
						}

						// From release 462, import, export and changing parameters that are
						// structures, tables or still unresolved are checked against the
						// dictionary. With a FIELDNAME, that field's own description is fetched
						// and its INTTYPE (column 13) decides the code; a structure or table field
						// takes its ROLLNAME (column 6) as the type name.
						if(version >= 462 && pclass != 'X' && pclass != 'T' && (ptype == -1 || ptype == 17 || ptype == 99)) {
							JCoFunction ddifFieldInfoGet = AbapRepository.this.getDdifFieldInfoGetTemplate().getFunction();
							JCoStructure dfies_wa2 = null;
							JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
							JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
							ddifImports.setValue(0, tabname);
							ddifImports.setValue(1, "X");
							if(fieldname.length() > 0) {
								ddifImports.setValue(2, fieldname);
								ddifImports.setActive(3, false);
								ddifExports.setActive(1, false);
								ddifExports.setActive(2, false);
								ddifExports.setActive(3, false);
								client.execute(ddifFieldInfoGet, AbapRepository.this);
								dfies_wa2 = ddifExports.getStructure(0);
								stype = dfies_wa2.getString(13);
								ptype = AbstractMetaData.getJCOType(stype.length() > 0?stype.charAt(0):' ');
								if(ptype == 17 || ptype == 99) {
									tabname = dfies_wa2.getString(6);
								}
							} else if(ptype == -1 || ptype == 17) {
								ddifImports.setActive(2, false);
								ddifImports.setActive(3, false);
								ddifExports.setActive(0, false);
								ddifExports.setActive(1, false);
								ddifExports.setActive(3, false);
								client.execute(ddifFieldInfoGet, AbapRepository.this);
								String ddobjtype = ddifExports.getString(2);
								if(!ddobjtype.equalsIgnoreCase("INTTAB") && !ddobjtype.equalsIgnoreCase("TRANSP") && !ddobjtype.equalsIgnoreCase("POOL") && !ddobjtype.equalsIgnoreCase("CLUSTER")) {
									if(ddobjtype.equalsIgnoreCase("TTYP")) {
										ptype = 99;
									} else {
										ptype = -1;
									}
								} else {
									ptype = 17;
								}
							}
						}

						// Parameters that are records or still unresolved never keep a field name;
						// the others keep it only when it is non-empty.
						switch(ptype) {
						case -1:
						case 17:
						case 99:
							fieldname = null;
							break;
						default:
							if(fieldname.length() == 0) {
								fieldname = null;
							}
						}

						// Flag values by class: changing 8, export 5, import 2, table 0, plus 1
						// for a non-blank first character of pdflt on changing, import and table
						// rows. Example: an import whose pdflt starts with 'X' gets 3. Any
						// parameter still at -1 becomes 17.
						int flags = 0;
						switch(pclass) {
						case 'C':
							flags |= 8;
							if(pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
								flags |= 1;
							}

							if(ptype == -1) {
								ptype = 17;
							}

							// Column 9 (DEFAULT) becomes the default value, or null when empty.
							sdefault = funint.getString(9);
							sdefault = sdefault.length() > 0?sdefault:null;
							// Column 7 (INTLENGTH) is the non-Unicode length and column 8 the
							// decimals. The Unicode length starts at 0 and is filled below when
							// containsUnicodeInfo is true.
							template_changing.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, fieldname, null);
							break;
						case 'E':
							flags |= 5;
							if(ptype == -1) {
								ptype = 17;
							}

							template_exports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, fieldname, null);
							break;
						case 'I':
							flags |= 2;
							if(pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
								flags |= 1;
							}

							if(ptype == -1) {
								ptype = 17;
							}

							sdefault = funint.getString(9);
							sdefault = sdefault.length() > 0?sdefault:null;
							template_imports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, fieldname, null);
							break;
						case 'T':
							if(pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
								flags |= 1;
							}

							if(ptype == -1) {
								ptype = 17;
							}

							template_tables.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, null, null);
							break;
						case 'X':
							// An X row becomes an exception model named by column 1, which also
							// serves as its description when PARAMTEXT is empty.
							ptype = 98;
							if(descript == null) {
								descript = funint.getString(1);
							}

							AbapExceptionModel ae = new AbapExceptionModel(funint.getString(1), descript);
							exceptions[exceptionCount++] = ae;
						}
					}

					// Unicode lengths by type code: 0, 1, 3 and 6 (C, D, T and N in toAbapType)
					// double the non-Unicode length, 17 and 99 take both lengths from the
					// referenced record, and all others copy the non-Unicode length. Example: a
					// 10-byte code-0 import gets 20 Unicode bytes.
					if(AbapRepository.this.containsUnicodeInfo) {
						AbstractMetaData[] templates = new AbstractMetaData[]{template_imports, template_exports, template_changing, template_tables};

						// fill in the unicode lengths of all parameters
						for(int tidx = 0; tidx < templates.length; ++tidx) {
							if(templates[tidx] == null) {
								continue;
							}

							int numFields = templates[tidx].numFields;

							for(int field = 0; field < numFields; ++field) {
								switch(templates[tidx].type[field]) {
								case 0:
								case 1:
								case 3:
								case 6:
									templates[tidx].length[1][field] = templates[tidx].length[0][field] * 2;
									break;
								case 17:
								case 99:
									// The connection is handed back and nulled before
									// getRecordMetaData, which may run queries of its own; nulling
									// stops the finally block from releasing it twice. No later
									// step needs it, because getVersion sets containsUnicodeInfo
									// only for release 0 or above 463, while the
									// FUNCTION_IMPORT_INTERFACE step only runs for 201–459.
									if(client != null) {
										AbapRepository.this.releaseClient(client, destForQueries);
										client = null;
									}

									JCoRecordMetaData subRecord = AbapRepository.this.getRecordMetaData(templates[tidx].getRecordTypeName(field));
									if(subRecord != null) {
										templates[tidx].length[1][field] = subRecord.getUnicodeRecordLength();
										templates[tidx].length[0][field] = subRecord.getRecordLength();
									} else {
										// A record that cannot be resolved leaves both lengths at
										// 0 instead of failing the function.
										templates[tidx].length[1][field] = 0;
										templates[tidx].length[0][field] = 0;
									}
									break;
								default:
									templates[tidx].length[1][field] = templates[tidx].length[0][field];
								}
							}
						}

						// supportsASXML is only read here, so it stays false below release 702,
						// for release 0, and whenever containsUnicodeInfo is false.
						if(version >= 702) {
							JCoParameterList exports = rfcGetFunctionInterface.getExportParameterList();
							supportsASXML = exports.getChar(0) == 'X';
						}
					}

					// Bit 1 is added to import and table parameters whose OPTIONAL column (4 in
					// rsimp, 3 in rstbl) is not blank, matching rows to parameters by name.
					if(version > 200 && version < 460) {
						JCoFunction functionImportInterface = AbapRepository.this.getFunctionImportInterfaceTemplate().getFunction();
						functionImportInterface.getImportParameterList().setValue(0, functionName);
						client.execute(functionImportInterface, AbapRepository.this);
						JCoTable rsimp = functionImportInterface.getTableParameterList().getTable(0);

						int i;
						for(irow = 0; irow < rsimp.getNumRows(); ++irow) {
							rsimp.setRow(irow);
							String importDefault = rsimp.getString(4).trim();
							if(importDefault.length() != 0) {
								String importName = rsimp.getString(0);

								for(i = 0; i < template_imports.name.length; ++i) {
									if(template_imports.name[i].equals(importName)) {
										template_imports.flags[i] |= 1;
										break;
									}
								}
							}
						}

						JCoTable rstbl = functionImportInterface.getTableParameterList().getTable(1);

						for(irow = 0; irow < rstbl.getNumRows(); ++irow) {
							rstbl.setRow(irow);
							String tableDefault = rstbl.getString(3).trim();
							if(tableDefault.length() != 0) {
								String tableName = rstbl.getString(0);

								for(i = 0; i < template_tables.name.length; ++i) {
									if(template_tables.name[i].equals(tableName)) {
										template_tables.flags[i] |= 1;
										break;
									}
								}
							}
						}
					}

					// Each non-empty list gets the system ID as comment and is locked before the
					// template is built.
					if(template_imports != null) {
						template_imports.comment = commentInfo;
						template_imports.lock();
					}

					if(template_exports != null) {
						template_exports.comment = commentInfo;
						template_exports.lock();
					}

					if(template_changing != null) {
						template_changing.comment = commentInfo;
						template_changing.lock();
					}

					if(template_tables != null) {
						template_tables.comment = commentInfo;
						template_tables.lock();
					}

					functionTemplate = new AbapFunctionTemplate(functionName, template_imports, template_exports, template_changing, template_tables, exceptions, supportsASXML);
				} finally {
					if(client != null) {
						AbapRepository.this.releaseClient(client, destForQueries);
					}

				}

				return functionTemplate;
			}
		}

        /**
         * Builds a record layout with the calls the release supports: RFC_GET_STRUCTURE_DEFINITION
         * for 200–399, DDIF_FIELDINFO_GET for 400–461, and from 462 DDIF_FIELDINFO_GET with
         * Unicode data and nested types through constructMetaData. A release below 200, which
         * includes the unknown 0, matches no branch and returns null. Only the 462+ branch caches
         * results itself.
         */
        DefaultRecordMetaData queryRecordMetaData(String recordName,
                                                  InternalDestination destination,
                                                  boolean useRepositoryPool) throws JCoException {

            DefaultRecordMetaData meta = null;
            ClientConnection client = null;
            try {
                final int version = getVersion();

                if (Trace.isOn(8))
                {
                    final StringBuilder sb =
                        new StringBuilder(150).append("[JCoAPI] JCoRepository.queryRecordMetaData(")
                                              .append(recordName).append(") for repository ").append(name)
                                              .append(" version ").append(version).append(" using ")
                                              .append(useRepositoryPool ? "repository destination " : "destination ")
                                              .append(destination != null ? destination.getDestinationName() : "<null>");
                    if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
                        sb.append(" for tenant ").append(context.getTenant());

                    Trace.fireTrace(8, sb.toString());
                }

                client = getClient(destination, useRepositoryPool);
                String commentInfo = client.getAttributes().getSystemID();
                // The add call receives INTLENGTH (column 4) as length, OFFSET (column 3) as
                // offset, zero Unicode values and DECIMALS (column 5).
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
                        int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
                        meta.add(fields.getString(1), ptype,        // FIELDNAME, IMPORT
                                 fields.getInt(4),                  // OFFSET, IMPORT (nuc)
                                 fields.getInt(3), 0, 0,            // LENGTH, IMPORT (nuc)
                                 fields.getInt(5), null, null, null);
                    }
                    // The record length comes from the TABLENGTH export, read by index 0.
                    meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0), 0);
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
                    // Releases 400–461: the whole type is requested with ALL_TYPES 'X', with
                    // import indices 2 (LFIELDNAME) and 3 (UCLEN) switched off, as are the
                    // DDOBJTYPE and LINES_DESCR exports.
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
                    // When DFIES_TAB comes back empty, the same call is repeated with DFIES_WA's
                    // ROLLNAME (column 6) as TABNAME, and the rows returned are used under the
                    // requested name.
                    if (num_rows == 0) {
                        ddifImports.setValue(0, dfies_wa.getString(6)); // ROLLNAME
                        client.execute(ddifFieldInfoGet, AbapRepository.this);
                    }
                    num_rows = dfies_tab.getNumRows();
                    meta = new DefaultRecordMetaData(recordName, num_rows);
                    // TABLEN (column 7 of X030L_WA) is the record length. Each row passes INTLEN
                    // (column 9) as length, OFFSET (column 4), DECIMALS (11), FIELDTEXT (27) as
                    // description and ROLLNAME (6) as record type name.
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

                    // With Unicode info, the first call asks for the non-Unicode layout and a
                    // second, fresh call asks for the Unicode one, and both results are walked in
                    // step. Without it, UCLEN is switched off and only one call is made, so all
                    // Unicode values stay 0.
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
                    // For a type whose TABTYPE (column 11 of X030L_WA) is 'L' and whose
                    // LINES_DESCR holds exactly one STRU entry, the fields come from that entry's
                    // nested FIELDS table, and the record keeps the line type's name in typeName.
                    // Otherwise, if DFIES_TAB is empty, DFIES_WA becomes its only row, and its
                    // ROLLNAME becomes typeName when no line descriptions came back.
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

                    // FLAG3 is the first byte of column 16. Bit 0 set with bit 1 clear makes the
                    // record a nested type-1 candidate: 0x01 qualifies, while 0x02 and 0x03 do
                    // not.
                    byte flag3 = x030l_wa.getByteArray(16)[0]; // FLAG3, EXPORT, x030l
                    boolean isNestedType1 = ((flag3 & 0x01) != 0 && (flag3 & 0x02) == 0); //ABAP_TYPE1: CHECK(FLAG3 BIT0) and nested flag

                    meta.setRecordLength(x030l_wa.getInt(7), x030l_wa_UC == null ? 0 : x030l_wa_UC.getInt(7)); //LENG

                    meta.type1MetaData = isNestedType1 ? new DefaultRecordMetaData.Type1MetaData(false) : null;
                    // constructMetaData starts at level 1 with zero base offsets. It may return an
                    // equal record that is already cached, which then replaces meta.
                    meta = constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC,
                                             meta, null, 0, 0, 1);

                    if (meta.type1MetaData != null) {
                        meta.type1MetaData.constructMetaData(meta);
                    }

                    // For a structure line type, a copy with typeName cleared is also cached under
                    // the line type's own name, so a later lookup of that name needs no query.
                    if (isStructureLineType) {
                        DefaultRecordMetaData meta_new = new DefaultRecordMetaData(meta.typeName);
                        meta_new.copy(meta);
                        meta_new.recName = meta.typeName;
                        meta_new.typeName = null;
                        if (meta_new.numOdata > 0 && checkNestedType1(meta_new)) {
                            meta_new.createNestedType1Structure(false);
                        }
                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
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
                    releaseClient(client, destination);
                }
            }
            // Every returned record is locked, including a cached one handed back by
            // constructMetaData.
            if (meta != null) {
                meta.lock();
            }
            return meta;
        }

        /**
         * Walks dfies_tab from its current row and adds one field per row to meta. It recurses for
         * embedded structures while sharing the table cursor with the caller, and dfies_tab_UC,
         * when present, moves in step and supplies the Unicode length and offset. Child offsets
         * are made relative by subtracting base_offset. At the end meta gets the system ID as
         * comment and is cached, unless an equal record is cached already, in which case that
         * instance is returned.
         */
        DefaultRecordMetaData constructMetaData(ClientConnection client, int version, JCoTable dfies_tab, 
                                                JCoTable dfies_tab_UC, JCoTable lines_descr, 
                                                JCoTable lines_descr_UC, DefaultRecordMetaData meta, 
                                                String lfieldname, int base_offset, int base_offset_UC, int level) throws JCoException {
            
            int num_rows = dfies_tab.getNumRows();
            // An empty table, or a cursor already past the end, returns meta unchanged and
            // uncached.
            if(num_rows == 0 || dfies_tab.getRow() >= num_rows)
                return meta;
            
            dfiesTableLoop : do {
		
                // Rows of an embedded structure carry its name plus '-' as the LFIELDNAME prefix
                // (column 43). Example: for rows A, S, S-X, S-Y, B with S embedded, level 1 adds A
                // and S, then level 2 takes S-X and S-Y. At B the prefix fails, the cursor steps
                // back to S-Y and level 2 ends, so level 1's nextRow() lands on B.
                if(null != lfieldname) {
                    if (! dfies_tab.getString(43).startsWith(lfieldname)) {
                        if (level > 1) {
                            // the fields with greater level must be processed by nested calls
                            // make a step back, to reprocess this row
                            dfies_tab.previousRow();
                            if (null != dfies_tab_UC) {
                                dfies_tab_UC.previousRow();
                            }
                        }
                        break dfiesTableLoop;
                    }
                }
            
                // COMPTYPE (column 42) decides how a structure or table row is built: S embeds, L
                // and T refer to another type, and anything else adds a field that names ROLLNAME.
                char comptype = dfies_tab.getChar(42);
                String stype = dfies_tab.getString(13);
                // INTTYPE (column 13) gives the type code.
                int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
                if(ptype == -1) {
                    // no JCo type for this ABAP type - derive it from the data type
                    String datatype = dfies_tab.getString(12);
                    if(datatype.equals("STRU")) 
                        ptype = JCoMetaData.TYPE_STRUCTURE;
                    else if(datatype.equals("TTYP")) 
                        ptype = JCoMetaData.TYPE_TABLE;
                }
                
                if(ptype == JCoMetaData.TYPE_STRUCTURE || ptype == JCoMetaData.TYPE_TABLE) {
               	
                    String rollname = dfies_tab.getString(6);
                    
                    // The embedded record's length is the row's INTLEN (column 9), and its
                    // children come from the following rows with this row's OFFSET as base.
                    // Example: S at offset 16 with children at 16 and 20 stores the children at 0
                    // and 4.
                    if(comptype == 'S') {
                        // embedded
                        DefaultRecordMetaData meta_new = new DefaultRecordMetaData(rollname);
                        meta_new.setRecordLength(dfies_tab.getInt(9),
                                null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9));
                        meta_new.type1MetaData = meta.isNestedType1Structure() ? new DefaultRecordMetaData.Type1MetaData(false) : null;
                        // the names of the child fields carry the name of this field as prefix
                        String lfieldname_new = dfies_tab.getString(43) + '-';
                        int offset_new = dfies_tab.getInt(4);
                        int offset_UC_new = null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4);
                        
                        meta.add(dfies_tab.getString(1), ptype, 
                            dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                            dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                        
                        // The cursor moves to the first child row before recursing; the recursion
                        // leaves it on the last row it consumed.
                        dfies_tab.nextRow();
                        if (null != dfies_tab_UC) {
                            dfies_tab_UC.nextRow();
                        }
                        constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC, 
                            meta_new, lfieldname_new, offset_new, offset_UC_new, level + 1);
                        
                        // The nested call may return a cached instance, but meta_new is the one
                        // already linked into meta. It is finished here directly, and locked: only
                        // the copy that went into the cache was locked there.
                        if (meta.isNestedType1Structure() && meta_new.numOdata > 0) {
                            meta_new.type1MetaData.constructMetaData(meta_new);
                        } else if (meta_new.numOdata > 0) {
                            if (BasicRepository.checkNestedType1(meta_new)) {
                                meta_new.createNestedType1Structure(false);
                            }
                        } else {
                            meta_new.type1MetaData = null;
                        }
                        meta_new.lock();
                    } else if(comptype != 'L' && comptype != 'T') {
                        meta.add(dfies_tab.getString(1), ptype, 
                            dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                            dfies_tab.getInt(11), dfies_tab.getString(27), dfies_tab.getString(6), null);
                    } else {
                        DefaultRecordMetaData meta_new = null;
                	
                        if(comptype == 'T') {
                            // structure/table reference or element type - assign value to the "typeName" field of the current meta-data
                            meta.typeName = rollname;
                        }
                                
                        // If the referenced type is already cached, an L row, or a single-row
                        // table type, adds a field pointing at the cached record. A T row in any
                        // other case turns meta into a copy of the cached record, keeping meta's
                        // own record name and putting the copied record's name in typeName.
                        if(rollname.length() > 0 && containsRecordMetaData(rollname)) {
                            meta_new = getRecordMetaData(rollname);
                            if (comptype == 'L'
                                    || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12)))) {
                                meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9),
                                        dfies_tab.getInt(4) - base_offset,
                                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC,
                                        dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                            } else {
                                String curr_rec_name = meta.recName;
                                // copy fields of already found record-meta-data
                                meta.copy(meta_new);
                                // set current record name
                                meta.recName = curr_rec_name;
                                // assign the found record-meta-data name to the new record - this name is used later
                                meta.typeName = meta_new.recName;
                            }
                        } else {
                            // Not cached: the name is looked up in LINES_DESCR by TYPENAME (column
                            // 0). An entry that is a single T row only points on. An empty
                            // ROLLNAME drops the name, a ROLLNAME equal to DOMNAME (column 5) or a
                            // TTYP target is kept as rollname_new, and a STRU target restarts the
                            // search from row 0 under the new name.
                            if(rollname.length() > 0) {
                                // new rtti-based record-meta-data
                                JCoTable dfies_tab_new = null;
                                JCoTable dfies_tab_UC_new = null;
                                String typeKindInLinesDescriptor = null;
                		    
                                String rollname_new = rollname;
                                int irow = 0;
                                // check if rtti data is provided for the structure in lines_descr
                                String dataType = null;
                                String rollNameTemp = null;
                                while(irow < lines_descr.getNumRows() && dfies_tab_new == null) {
                                    lines_descr.setRow(irow);
                                    if(null != lines_descr_UC) {
                                        lines_descr_UC.setRow(irow);
                                    }
                                    ++irow;
                                    if (rollname_new.length() > 0
                                            && lines_descr.getString(0).equals(rollname_new)) {
                                        // rtti data found for the name
                                        dfies_tab_new = lines_descr.getTable(2);
                                        dfies_tab_new.firstRow();
                                        typeKindInLinesDescriptor = lines_descr.getString(1);
                                        if(null != lines_descr_UC) {
                                            dfies_tab_UC_new = lines_descr_UC.getTable(2);
                                            dfies_tab_UC_new.firstRow();
                                        }
                                        dataType = dfies_tab_new.getString(12);
                                        rollNameTemp = dfies_tab_new.getString(6);
                                        if (dfies_tab_new.getNumRows() == 1
                                                && dfies_tab_new.getString(42).equals("T")) {
                                            // the entry only refers to another type - follow the reference
                                            if (rollNameTemp.length() == 0) {
                                                rollname_new = null;
                                            } else if (rollNameTemp.equals(dfies_tab_new.getString(5))) {
                                                rollname_new = rollNameTemp;
                                            } else if ("STRU".equals(dataType)) {
                                                // search again for the referenced structure
                                                rollname_new = rollNameTemp;
                                                dfies_tab_new = null;
                                                dfies_tab_UC_new = null;
                                                irow = 0;
                                            } else if ("TTYP".equals(dataType)) {
                                                rollname_new = rollNameTemp;
                                            }
                                        }
                                    }
                                }
                                    
                                // For an L row, or a single-row table type, the new record takes
                                // its length from a DDIF_FIELDINFO_GET call that fetches only
                                // X030L_WA, made twice when Unicode info is present. Its fields
                                // come from the descriptor rows found, one level deeper.
                                if(null != dfies_tab_new && (comptype == 'L'
                                        || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12))))) {
                                    // build new record-meta-data from the rtti data, record length from DDIF_FIELDINFO_GET
                                    meta_new = new DefaultRecordMetaData(rollname);
                                    meta_new.typeName = rollname_new;
                                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
        					
                                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
                                    ddifImports.setValue(0, rollname);
                                    ddifImports.setValue(1, "X");
                                    ddifImports.setActive(2, false);
                                    if(containsUnicodeInfo)
                                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                                    else
                                        ddifImports.setActive(3, false);
                                    ddifExports.setActive(0, false);
                                    ddifExports.setActive(2, false);
                                    ddifExports.setActive(3, false);
                                    ddifFieldInfoGet.getTableParameterList().setActive(0, false);
        					
                                    client.execute(ddifFieldInfoGet, AbapRepository.this);
        					
                                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                                    JCoStructure x030l_wa_UC = null;
        					
                                    if(containsUnicodeInfo) {
                                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                                        ddifExports = ddifFieldInfoGet.getExportParameterList();
                                        ddifImports.setValue(0, rollname);
                                        ddifImports.setValue(1, "X");
                                        ddifImports.setActive(2, false);
                                        ddifImports.setValue(3, ddifFieldInfoGetUC);
                                        ddifExports.setActive(0, false);
                                        ddifExports.setActive(2, false);
                                        ddifExports.setActive(3, false);
                                        ddifFieldInfoGet.getTableParameterList().setActive(0, false);
        					
                                        client.execute(ddifFieldInfoGet, AbapRepository.this);
        					
                                        x030l_wa_UC = ddifExports.getStructure(1);
                                    }
                                    meta_new.setRecordLength(x030l_wa.getInt(7),
                                            null == x030l_wa_UC ? 0 : x030l_wa_UC.getInt(7));

                                    constructMetaData(client, version, dfies_tab_new,
                                            dfies_tab_UC_new, lines_descr, lines_descr_UC,
                                            meta_new, null, 0, 0, level + 1);
                                    // If the descriptor found is of kind STRU, a copy is also
                                    // cached under rollname_new, but only while that name is not
                                    // cached yet.
                                    if(null != rollname_new && rollname_new.length() > 0
                                            && "STRU".equals(typeKindInLinesDescriptor)) {
                                        // also cache the line type under its own name
                                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(rollname_new);
                                        if (null == cached) {
                                            DefaultRecordMetaData lineType = new DefaultRecordMetaData(rollname_new);
                                            lineType.copy(meta_new);
                                            lineType.recName = rollname_new;
                                            lineType.typeName = null;
                                            if(lineType.numOdata > 0 && BasicRepository.checkNestedType1(lineType))
                                                lineType.createNestedType1Structure(false);
                                            lineType.comment = client.getAttributes().getSystemID();
                                            addRecordMetaData(lineType);
                                        }
                                    }
                                } else if(null != dfies_tab_new && comptype == 'T') {
                                    // the current meta-data takes the referenced type, record length from DDIF_FIELDINFO_GET
                                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();

                                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
                                    ddifImports.setValue(0, rollname);
                                    ddifImports.setValue(1, "X");
                                    ddifImports.setActive(2, false);
                                    if(containsUnicodeInfo)
                                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                                    else
                                        ddifImports.setActive(3, false);
                                    ddifExports.setActive(0, false);
                                    ddifExports.setActive(2, false);
                                    ddifExports.setActive(3, false);
                                    ddifFieldInfoGet.getTableParameterList().setActive(0, false);

                                    client.execute(ddifFieldInfoGet, AbapRepository.this);

                                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                                    JCoStructure x030l_wa_UC = null;

                                    if(containsUnicodeInfo) {
                                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                                        ddifExports = ddifFieldInfoGet.getExportParameterList();
                                        ddifImports.setValue(0, rollname);
                                        ddifImports.setValue(1, "X");
                                        ddifImports.setActive(2, false);
                                        ddifImports.setValue(3, ddifFieldInfoGetUC);
                                        ddifExports.setActive(0, false);
                                        ddifExports.setActive(2, false);
                                        ddifExports.setActive(3, false);
                                        ddifFieldInfoGet.getTableParameterList().setActive(0, false);

                                        client.execute(ddifFieldInfoGet, AbapRepository.this);

                                        x030l_wa_UC = ddifExports.getStructure(1);
                                    }
                                    // meta itself takes the referenced type's length and fields
                                    // here, and no field is added for this row; that is why the
                                    // loop continues right after the copy is cached.
                                    meta.setRecordLength(x030l_wa.getInt(7),
                                            null == x030l_wa_UC ? 0 : x030l_wa_UC.getInt(7));

                                    constructMetaData(client, version, dfies_tab_new,
                                            dfies_tab_UC_new, lines_descr, lines_descr_UC,
                                            meta, null, 0, 0, level + 1);
                                    if(null != rollname_new && rollname_new.length() > 0) {
                                        // cache a copy under the name of the referenced type
                                        meta_new = new DefaultRecordMetaData(rollname_new);
                                        meta_new.copy(meta);
                                        meta_new.recName = rollname_new;
                                        meta_new.typeName = null;

                                        if(meta_new.numOdata > 0) {
                                            if(BasicRepository.checkNestedType1(meta_new))
                                                meta_new.createNestedType1Structure(false);
                                        }
                                        meta_new.comment = client.getAttributes().getSystemID();
                                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
                                        if (!meta_new.equals(cached)) // do not place duplicate in cache
                                            addRecordMetaData(meta_new);
                                    }
                                    continue dfiesTableLoop;
                                } else {
                                    // A non-empty name for which no descriptor was found is traced
                                    // as critical and thrown as an internal error.
                                    String msg = new StringBuilder(200)
                                            .append("Could not find referenced or embedded table/structure ")
                                            .append(rollname)
                                            .append(" which was requested by ")
                                            .append(meta.getName())
                                            .append(", comptype=")
                                            .append(comptype).toString();
                                    Trace.fireTraceCritical("[JCoAPI] " + msg);

                                    throw new JCoException(JCoException.JCO_ERROR_INTERNAL, "JCO_ERROR_INTERNAL", msg);
                                }
                            }
        					
                            // add the field referring to the record-meta-data
                            meta.add(dfies_tab.getString(1), ptype, 
                                dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                                null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                                null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                                dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                        }
                    }
                } else { // char types, int types etc.
                    // Elementary rows keep ROLLNAME (column 6) as record type name, or null when
                    // empty. Type code 32 gets a DynamicRecordMetaData instead, built from
                    // REFTABLE (column 14) and the enclosing record's name; that is the kind of
                    // object resolveDynamicRecordMetaData fills.
                    Object tabMetaData = null;
                    if (ptype != 32) {
                        tabMetaData = dfies_tab.getString(6);
                        if (((String) tabMetaData).length() == 0) {
                            tabMetaData = null;
                        }
                    } else {
                        tabMetaData = new DynamicRecordMetaData(dfies_tab.getString(14), meta.getName());
                    }
                    meta.add(dfies_tab.getString(1), ptype, 
                        dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                        dfies_tab.getInt(11), dfies_tab.getString(27), tabMetaData, null);
                }
                
            } while(dfies_tab.nextRow() && (null == dfies_tab_UC || dfies_tab_UC.nextRow()));
            
            // The loop above stops when either cursor cannot advance; the short-circuit means
            // dfies_tab_UC is not advanced once dfies_tab has ended.
            meta.comment = client.getAttributes().getSystemID();
                
            // Compared with equals, not identity: when an equal record is already cached, that
            // instance is returned and meta is dropped.
            DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
            if (!meta.equals(cached)) { // do not place duplicate in cache
                addRecordMetaData(meta);
            } else {
                meta = cached;
            }
            
            return meta;
        }
    
        /**
         * Fills a dynamic record from DD_GET_CLIDEP_STRUCT_REMOTE for its parent structure.
         * NTAB_FIELDS is walked by constructMetaData without a Unicode table or line descriptions,
         * merged into meta, which is then marked fully resolved and cached.
         * NO_STRUC_IN_THIS_CLIENT marks it resolved with no fields added, other ABAP exceptions
         * propagate, and the remote-query time is stamped in every case.
         */
        void resolveDynamicRecordMetaData(DynamicRecordMetaData meta, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {
	
		ClientConnection client = null;
		try {
			JCoFunction ddGetClidepStruct = getDdGetClidepStructTemplate()
					.getFunction();

			ddGetClidepStruct.getImportParameterList().setValue(0,
					meta.getParentStruct());
			client = getClient(destForQueries, useRepositoryPool);
			client.execute(ddGetClidepStruct, AbapRepository.this);

			JCoTable dfies_tab = ddGetClidepStruct.getExportParameterList().getTable("NTAB_FIELDS");
			JCoTable lines_descr = null;

			final DefaultRecordMetaData rmd = new DefaultRecordMetaData(meta.getName());
			constructMetaData(client, getVersion(), dfies_tab, null, lines_descr, lines_descr, rmd, null, 0, 0, 1);
			meta.merge(rmd);
			// The comment is extended with the client and system ID of the destination that was
			// used.
			meta.comment += "generic box " + destForQueries.getClient() + '/'
					+ destForQueries.getAttributes().getSystemID();
			meta.setAllTypesResolved();
			addRecordMetaData(meta);
		} catch (AbapException aex) {
			// exception "NO_STRUC_IN_THIS_CLIENT" is ignored
			// other exceptions are passed to caller
			if (!"NO_STRUC_IN_THIS_CLIENT".equals(aex.getKey()))
				throw aex;
			else
				meta.setAllTypesResolved();
		} finally {
			if (null != client)
				releaseClient(client, destForQueries);
			lastRemoteQueryTimestamp = System.currentTimeMillis();
		}
    	}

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

            // Resolves each element on its own. A cached element counts as a success, a query that
            // returns null records the not-found message, and an ABAP exception records KEY:
            // message; any other JCoException stops the whole batch. Names are right-trimmed and
            // recorded trimmed, so the result has to be asked with trimmed names. For each kind,
            // the single element is handled before the list.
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
                // Classes go through the repository's per-destination class query, which returns
                // null below release 720 and so records class not found.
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

	/**
	 * Outcome of a batch lookup: for each kind, a map from element name to error text, where null
	 * means success. Each map is created on the first add of its kind, and querySuccessful turns
	 * false with the first error and never turns back.
	 */
	static class RepositoryLoadResult implements JCoRepositoryQueryResult {
		Map<String, String> functions = null;
		Map<String, String> types = null;
		Map<String, String> classes = null;
		boolean querySuccessful = true;

		/**
		 * Adding a name twice keeps the last error given, but querySuccessful stays false if an
		 * earlier add carried an error.
		 */
		void add(RepositoryLoadResult.ElementType eType, String eName, String error) {
			switch(eType) {
			case FUNCTION:
				if(this.functions == null) {
					this.functions = new HashMap<>();
				}

				this.functions.put(eName, error);
				break;
			case TYPE:
				if(this.types == null) {
					this.types = new HashMap<>();
				}

				this.types.put(eName, error);
				break;
			case CLASS:
				if(this.classes == null) {
					this.classes = new HashMap<>();
				}

				this.classes.put(eName, error);
			}

			if(error != null) {
				this.querySuccessful = false;
			}

		}

		@Override
		public String getClassQueryError(String className) {
			// Asking about a name that was never added throws group 131.
			if(this.classes != null && this.classes.containsKey(className)) {
				return this.classes.get(className);
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
			}
		}

		@Override
		public String getFunctionQueryError(String functionName) {
			if(this.functions != null && this.functions.containsKey(functionName)) {
				return this.functions.get(functionName);
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
			}
		}

		@Override
		public String getTypeQueryError(String typeName) {
			if(this.types != null && this.types.containsKey(typeName)) {
				return this.types.get(typeName);
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
			}
		}

		@Override
		public boolean isClassQuerySuccessful(String className) {
			// Success means the name was recorded with a null error.
			if(this.classes != null && this.classes.containsKey(className)) {
				return this.getClassQueryError(className) == null;
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
			}
		}

		@Override
		public boolean isFunctionQuerySuccessful(String functionName) {
			if(this.functions != null && this.functions.containsKey(functionName)) {
				return this.getFunctionQueryError(functionName) == null;
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
			}
		}

		@Override
		public boolean isTypeQuerySuccessful(String typeName) {
			if(this.types != null && this.types.containsKey(typeName)) {
				return this.getTypeQueryError(typeName) == null;
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
			}
		}

		@Override
		public boolean isQuerySuccessful() {
			return this.querySuccessful;
		}

		/**
		 * Returns the names that have a non-null error; the result is null both when the kind was
		 * never queried and when nothing failed.
		 */
		private List<String> getFailedQueries(Map<String, String> list) {
			if(list == null) {
				return null;
			} else {
				ArrayList<String> result = new ArrayList<>();
				Iterator<String> it = list.keySet().iterator();

				while(it.hasNext()) {
					String elem = it.next();
					if(list.get(elem) != null) {
						result.add(elem);
					}
				}

				return result.size() > 0?result:null;
			}
		}

		@Override
		public List<String> getFailedClassesQueries() {
			return this.getFailedQueries(this.classes);
		}

		@Override
		public List<String> getFailedFunctionQueries() {
			return this.getFailedQueries(this.functions);
		}

		@Override
		public List<String> getFailedTypesQueries() {
			return this.getFailedQueries(this.types);
		}

		@Override
		public String toString() {
			// For each kind there is one line listing successes and a block listing each failure
			// with its error, with kinds separated by line breaks. The element order is the
			// HashMap's iteration order.
			StringBuilder sb = new StringBuilder();
			this.toStringHelper(sb, this.functions, "functions");
			this.toStringHelper(sb, this.types, "types");
			this.toStringHelper(sb, this.classes, "classes");
			return sb.toString();
		}

		private void toStringHelper(StringBuilder sb, Map<String, String> elements, String elemNamePlural) {
			if(elements != null) {
				StringBuilder successSB = new StringBuilder();
				StringBuilder errorSB = new StringBuilder();
				Iterator<Map.Entry<String, String>> it = elements.entrySet().iterator();

				while(it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String e = entry.getKey();
					String error = elements.get(e);
					if(error == null) {
						if(successSB.length() == 0) {
							successSB.append("The following ").append(elemNamePlural).append(" were queried successfully: ");
						} else {
							successSB.append(", ");
						}

						successSB.append(e);
					} else {
						if(errorSB.length() == 0) {
							errorSB.append("The query failed for the following ").append(elemNamePlural).append(':');
						} else {
							errorSB.append(',');
						}

						errorSB.append(JCoRuntime.CRLF).append(e).append(" failed with error: ").append(error);
					}
				}

				if(sb.length() > 0) {
					sb.append(JCoRuntime.CRLF);
				}

				if(successSB.length() > 0) {
					sb.append(successSB).append(JCoRuntime.CRLF);
				}

				if(errorSB.length() > 0) {
					sb.append(errorSB).append(JCoRuntime.CRLF);
				}
			}

		}

		static enum ElementType {
			FUNCTION,
			TYPE,
			CLASS;
		}
	}

	/**
	 * Reports the outer repository's values at the time of each call rather than a snapshot.
	 */
	class AbapRepositoryMonitor extends BasicRepository.BasicRepositoryMonitor {
		AbapRepositoryMonitor() {
			super();
		}

		@Override
		public long getLastRemoteQueryTimestamp() {
			return AbapRepository.this.lastRemoteQueryTimestamp;
		}

		@Override
		public List<String> getDestinationIDs() {
			// The destination list is iterated while holding the list's own monitor.
			List<String> ids = new ArrayList<>(AbapRepository.this.destinationList.size());
			synchronized(AbapRepository.this.destinationList) {
				Iterator<InternalDestination> it = AbapRepository.this.destinationList.iterator();

				while(it.hasNext()) {
					InternalDestination dest = it.next();
					ids.add(dest.getDestinationID());
				}

				return ids;
			}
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
            // Fits a one-function batch to the single-element contract. The cache is checked after
            // the batch, since processFunctions caches every template it builds; only then does
            // the recorded error decide: the not-found message gives null, another message group
            // 126, and no message group 108. A function reported as not remote-enabled is still
            // built and cached, so it is returned from the cache.
            RepositoryLoadResult result = lookupMetadata(functionName, null, null, null, null, null, destForQueries, useRepositoryPool);
            JCoFunctionTemplate template = getFunctionTemplateFromCache(functionName);
            if (template != null) {
                return template;
            }
            // check if error returned
            if (functionName.length() > 30) {
                // Names longer than 30 characters are looked up by their first 30 characters,
                // trimmed, matching the truncation lookupMetadata applies when comparing names.
                // Example: a 32-character name is found under its 30-character prefix.
                functionName = StringUtil.rightTrim(functionName.substring(0, 30));
            }
            String errorMessage = result.getFunctionQueryError(functionName);
            if (STR_FUNC_NOT_FOUND.equals(errorMessage)) {
                return null;
            }
            if (errorMessage != null && errorMessage.length() > 0) {
                throw new JCoException(126, new StringBuilder(functionName.length() + errorMessage.length() +1).append(functionName).append(' ').append(errorMessage).toString());
            }
            throw new JCoException(108, new StringBuilder(functionName.length() + 52).append(functionName).append(" function could not be queried for an unknown reason").toString());
        }

        /**
         * returns null if the type is not found
         */
        @Override
        DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool)
            throws JCoException {
            // Same contract for one type; addAllTypes caches the types inside the batch.
            RepositoryLoadResult result = lookupMetadata(null, null, recordName, null, null, null, destination, useRepositoryPool);
            DefaultRecordMetaData rmd = getRecordMetaDataFromCache(recordName);
            if (rmd != null) {
                return rmd;
            }
            // check if error returned
            if (recordName.length() > 30) {
                // Same 30-character truncation as for function names.
                recordName = StringUtil.rightTrim(recordName.substring(0, 30));
            }
            String errorMessage = result.getTypeQueryError(recordName);
            if (STR_TYPE_NOT_FOUND.equals(errorMessage)) {
                return null;
            }
            if (errorMessage != null && errorMessage.length() > 0) {
                throw new JCoException(126, new StringBuilder(recordName.length() + errorMessage.length() +1).append(recordName).append(' ').append(errorMessage).toString());
            }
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
            // Splits the request into cached elements, recorded as successes at once, and missing
            // functions and types, which go into one RFC_METADATA_GET call. The response becomes
            // cached records and templates, and per-element outcomes come from its error tables.
            // Classes are still queried one by one at the end.
            RepositoryLoadResult result = new RepositoryLoadResult();

            // query functions
            TreeSet<String> queryFunctions = null;

            if (functions != null) {
                // A TreeSet drops duplicate names and keeps them in ascending order, the order in
                // which the result walk below expects FUNCTIONNAMES and FUNC_ERRORS to line up.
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

            // The remote call is skipped when nothing is missing; then only cached successes and
            // class results are returned.
            if (FUNCTIONNAMES.getNumRows() > 0
                    || DATATYPES.getNumRows() > 0) {
                rfcMdGet.getImportParameterList().setValue(0, "X");
                rfcMdGet.getImportParameterList().setValue(1, "X");
                rfcMdGet.getImportParameterList().setValue(3, "X");
                rfcMdGet.getImportParameterList().setValue(5, "X");

                boolean requiresUnicode;  // partner release above 467
                boolean isUnicode;
                String commentInfo;

                // The connection attributes are read while the connection is held. requiresUnicode
                // is true for releases above 467, isUnicode for a partner codepage starting with
                // "4", and the comment is the system ID plus " [TD]".
                ClientConnection client = getClient(destinationForQueries, useRepositoryPool);
                try {
                    ConnectionAttributes clientAttributes = client.getAttributes();
                    client.execute(rfcMdGet, AbapRepository.this);
                    commentInfo = new StringBuilder(8).append(clientAttributes.getSystemID()).append(" [TD]").toString();
                    isUnicode = clientAttributes.getPartnerCodepage().startsWith("4");
                    requiresUnicode = clientAttributes.getPartnerReleaseNumber() > 467;
                }
                finally {
                    releaseClient(client, destinationForQueries);
                }
                JCoTable DATATYPESCONT = rfcMdGet.getTableParameterList().getTable("DATATYPESCONT");
                JCoTable INDIRECTTYPES = rfcMdGet.getTableParameterList().getTable("INDIRECTTYPES");

                // processTypes builds every returned type first, so the requested-type check and
                // the function parameters can look them up by name.
                Map<String, DefaultRecordMetaData> typesMap = processTypes(DATATYPESCONT, commentInfo);

                ArrayList<String> allRequestedTypes = new ArrayList<String>();
                // Every requested type is first recorded as a success, and entries that DD_ERRORS
                // reports are overwritten with their error later on. A row with a field name is
                // recorded as TAB-FIELD and requires the type INDIRECTTYPES names for that pair,
                // if any; a row without one requires the type itself. Example: a request for (ZS,
                // F1) is recorded as "ZS-F1".
                if (DATATYPES.getNumRows() > 0) {
                    DATATYPES.firstRow();
                    String tabName, fieldName, indirectType;
                    do {
                        tabName = DATATYPES.getString(0);
                        fieldName = DATATYPES.getString(1);

                        if (fieldName.length() > 0) {
                            indirectType = findIndirectType(tabName, fieldName, INDIRECTTYPES);
                            tabName = new StringBuilder(tabName.length() + fieldName.length() + 1).append(tabName).append('-').append(fieldName).toString();
                            if (indirectType != null) {
                                allRequestedTypes.add(indirectType);
                            }
                        }
                        else {
                            allRequestedTypes.add(tabName);
                        }
                        result.add(RepositoryLoadResult.ElementType.TYPE, tabName, null);
                    }
                    while (DATATYPES.nextRow());
                }
                // addAllTypes throws group 136 if a required type is missing, links nested
                // records, and then locks and caches every returned type.
                addAllTypes(typesMap, allRequestedTypes);
                // Walks the sorted request names together with FUNC_ERRORS and the returned
                // FUNCTIONNAMES, each with its own cursor. A name that has error rows records each
                // error, a name found in FUNCTIONNAMES is a success, and a name in neither records
                // "no metadata returned".
                if (queryFunctions != null) {
                    JCoTable FUNC_ERRORS = rfcMdGet.getTableParameterList().getTable("FUNC_ERRORS");
                    FUNC_ERRORS.firstRow();
                    FUNCTIONNAMES.firstRow();
                    String error, errorFuncName, functionName;
                    errorFuncName = (FUNC_ERRORS.getNumRows() > 0) ? FUNC_ERRORS.getString(0) : null;
                    functionName = (FUNCTIONNAMES.getNumRows() > 0) ? FUNCTIONNAMES.getString(0) : null;
                    for (Iterator<String> i = queryFunctions.iterator(); i.hasNext();) {
                        String queryFuncName = i.next();
                        if (queryFuncName.length() > 30) {
                            queryFuncName = StringUtil.rightTrim(queryFuncName.substring(0, 30));
                        }
                        if (queryFuncName.equals(errorFuncName)) {
                            do {
                                error = FUNC_ERRORS.getString(1);
                                // FU_NOT_FOUND becomes the not-found message. NO_RFC_FUNC keeps or
                                // inserts the name in FUNCTIONNAMES ahead of the cursor, so its
                                // template is still built. Other errors carry the error name and
                                // the text from column 2.
                                if ("FU_NOT_FOUND".equals(error)) {
                                    error = STR_FUNC_NOT_FOUND;
                                }
                                else if ("NO_RFC_FUNC".equals(error)) {
                                    error = "function not remote-enabled";
                                    if (queryFuncName.equals(functionName)) {
                                        functionName = FUNCTIONNAMES.nextRow() ? FUNCTIONNAMES.getString(0) : null;
                                    }
                                    else {
                                        // keep the function in FUNCTIONNAMES so that its parameters are processed
                                        if (functionName == null) {
                                            FUNCTIONNAMES.appendRow();
                                        }
                                        else {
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

                            // Drops the returned rows of a failed function so that
                            // processFunctions builds no template for it; a NO_RFC_FUNC name was
                            // already stepped over above and so survives. On the last row the row
                            // is deleted and the walk stops there.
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
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, functionName, null);
                            functionName = FUNCTIONNAMES.nextRow() ? FUNCTIONNAMES.getString(0) : null;
                        }
                        else {
                            result.add(RepositoryLoadResult.ElementType.FUNCTION, queryFuncName, "no metadata returned");
                        }
                    }
                }
                // processFunctions then builds and caches a template for every row left in
                // FUNCTIONNAMES.
                JCoTable PARAMETERS = rfcMdGet.getTableParameterList().getTable("PARAMETERS");
                processFunctions(FUNCTIONNAMES, PARAMETERS, INDIRECTTYPES, typesMap, requiresUnicode, isUnicode, commentInfo);
                JCoTable DD_ERRORS = rfcMdGet.getTableParameterList().getTable("DD_ERRORS");
                // Type errors are recorded under TYPE-FIELD when column 1 is set. NOT_FOUND
                // becomes the not-found message, and other errors carry the error name and the
                // text from column 3.
                if (DD_ERRORS.getNumRows() > 0) {
                    DD_ERRORS.firstRow();
                    String typeName, fieldName, error;
                    do {
                        typeName = DD_ERRORS.getString(0);
                        fieldName = DD_ERRORS.getString(1);
                        if (fieldName.length() > 0) {
                            typeName = new StringBuilder(typeName.length() + fieldName.length() + 1).append(typeName).append('-').append(fieldName).toString();
                        }
                        error = DD_ERRORS.getString(2);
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
                // Same per-class handling as in the classic helper: classes are not batched.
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
		
		/**
		 * Builds one template per non-empty FUNCTIONNAMES row from that function's PARAMETERS
		 * rows; an 'X' in column 1 of the name row sets supportsASXML. Each parameter gets its
		 * type, lengths and flags as derived below and is added to the list for its class,
		 * exceptions are collected into a list, and createFunctionTemplate locks and caches the
		 * result.
		 */
		void processFunctions(JCoTable FUNCTIONNAMES, JCoTable PARAMETERS, JCoTable INDIRECTTYPES, 
													Map<String, DefaultRecordMetaData> typesMap, boolean requiresUnicode, boolean isUnicode, String commentInfo)
		{
			String currentFunctionName;
			JCoListMetaData imports, exports, changing, tables;
			boolean supportsASXML;
			int f;
			
			for(f = 0; f < FUNCTIONNAMES.getNumRows(); f++)
			{
				FUNCTIONNAMES.setRow(f);
				
				currentFunctionName = FUNCTIONNAMES.getString(0);
				if(currentFunctionName.length()==0)
					continue;
				supportsASXML = FUNCTIONNAMES.getChar(1) == 'X';
			
				imports = JCo.createListMetaData("INPUT");
				exports = JCo.createListMetaData("OUTPUT");
				changing = JCo.createListMetaData("CHANGING");
				tables = JCo.createListMetaData("TABLES");
				List<AbapExceptionModel> exceptionsList = new ArrayList<AbapExceptionModel>();

				if (PARAMETERS.getRow() < PARAMETERS.getNumRows())
				{					
					// Parameter rows are expected to be grouped by function name. When the row
					// under the cursor belongs to another function, the table is scanned from row
					// 0 for the first matching row. If nothing matches, the cursor goes back where
					// it was, the do-loop below stops at once and the function gets no parameters.
					int startRow = PARAMETERS.getRow();
					if (!currentFunctionName.equals(PARAMETERS.getString(0)))
					      for (int p = 0; p < PARAMETERS.getNumRows(); p++)
					      {
					        PARAMETERS.setRow(p);
					        if (currentFunctionName.equals(PARAMETERS.getString(0)))
					          break;
					      }
					if (!currentFunctionName.equals(PARAMETERS.getString(0)))
					      PARAMETERS.setRow(startRow);
				do 
				{
					if (!currentFunctionName.equals(PARAMETERS.getString(0)))
					        break;
					char paramClass = PARAMETERS.getChar(1);
				    String name = PARAMETERS.getString(2);
					String tabMetaData = PARAMETERS.getString(3);
					Object tabMetaDataObject = tabMetaData; //Might become a DefaultRecordMetaData, hence Object
				    String fieldName = PARAMETERS.getString(4);
			        // Parameter columns used: 1 class, 2 name, 3 record type name, 4 field name, 5
			        // type id, 8 length, 9 decimals, 10 default, 11 description, 12 optional
			        // marker.
			        int type = AbstractMetaData.getJCOType(PARAMETERS.getChar(5)); //parameterType
			        
				    // Resolving -1: exception rows get 98. I, E and C rows with a field name take
				    // the type and record name of that field from the returned types, and a name
				    // that is still unresolved is matched against ABAP_TYPES.
				    if(type == -1) {
				            if(paramClass == 'X')  {
				              type = 98;
				            } else if((paramClass == 'I' || paramClass == 'E' || paramClass == 'C')) {
				                String[] dataTypeName = new String[1];
				                if(fieldName.length() != 0) {
				                	type = getFieldRecordMetaData(typesMap.get(tabMetaData), fieldName, typesMap, dataTypeName);
				                    //It will lose the field name, we expect a type name
				                    tabMetaData = dataTypeName[0];
				                }
				                if(type == -1) {
				                    for(int j = 0; j < ABAP_TYPES.length && type == -1; j++) {
				                        if(tabMetaData.equals(ABAP_TYPES[j]))
				                        	type = AbstractMetaData.getJCOType(ABAP_EXIDS[j]); //dataType
				                    }
				                }
				            }
				    }
				        // Column 8 is copied into both lengths before the type-specific rules
				        // below adjust them.
				        int nucByteLength = PARAMETERS.getInt(8);
				        int ucByteLength = nucByteLength;
				        int decimals = PARAMETERS.getInt(9); //decDigits
				        String defaults = PARAMETERS.getString(10);
				        if(defaults.length() == 0)
				          defaults = null;
				        String description = PARAMETERS.getString(11); //docu
				        if(description.length() == 0)
				          description = null;
				        char isOptional = PARAMETERS.getChar(12); //isOptional
				
				        switch(type)
				        {
				        case -1:
				          throw new JCoRuntimeException(136,
				                                    "Invalid type '" + PARAMETERS.getChar(5) + "' returned for parameter "
				                                    + name + " from RFC_METADATA_GET");
				
				          // For codes 0, 1, 3 and 6, a Unicode partner's column 8 is halved to get
				          // the non-Unicode length; otherwise it is doubled to get the Unicode
				          // one. At release 467 or below the Unicode length becomes 0. Example:
				          // column 8 = 20 from a Unicode partner gives 10 and 20, and 10 from a
				          // non-Unicode partner also gives 10 and 20.
				          case 0:
				          case 1:
				          case 3:
				          case 6:
						if (isUnicode) nucByteLength = ucByteLength/2;
						else ucByteLength = nucByteLength * 2;
				        if(!requiresUnicode) ucByteLength = 0;
				        break;
				
				        // Record-typed codes 16, 17, 31, 32 and 99 take both lengths from the
				        // returned record, following INDIRECTTYPES for a field reference. A record
				        // missing from the response throws group 136, which ends processing of the
				        // remaining functions.
				        case 16:
				        case 17:
				        case 31:
				        case 32:
				        case 99:
				          if(fieldName.length() != 0) {
				            final String realType = findIndirectType(tabMetaData, fieldName, INDIRECTTYPES);
				            if (realType != null) {
				                tabMetaData = realType;
				            }
				          }
				          DefaultRecordMetaData tabMD = typesMap.get(tabMetaData);
				          if(tabMD != null) {
				            nucByteLength = tabMD.getRecordLength();
				            ucByteLength = requiresUnicode ? tabMD.getUnicodeRecordLength() : 0;
				            tabMetaDataObject = tabMD; //Embed - mark as a reference, when adding to meta data
				           } else 
				        	   throw new JCoRuntimeException(136,
				                                  "Incomplete metadata returned from RFC_METADATA_GET. Missing data for " + tabMetaData +
				                                  (fieldName.length() != 0 ? "-" + fieldName : ""));     
				          break;
				
				        // Codes 29 and 30 take 8 bytes, and 0 Unicode bytes at release 467 or
				        // below.
				        case 29:
				        case 30:
				        	nucByteLength = 8;
				        	ucByteLength = requiresUnicode ? nucByteLength : 0;
				          break;
				        }
				        switch(type)
				        {
				        case -1:
				        case 17:
				        case 99:
				          fieldName = null;
				          break;
				
				        default:
				          if(fieldName.length() == 0)
				            fieldName = null;
				          break;
				        }
				
				        // Flags follow the classic helper: import 2, changing 8, export 5, table
				        // 0, plus 1 for a non-blank optional marker on import, changing and table
				        // rows.
				        int flags = 0;
				        switch(paramClass) {
				          case 'I':
				            flags |= 2;
				            if(isOptional != ' ')
				              flags |= 1;

			              imports.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
				            break;
				          case 'C':
				            flags |= 8;
				            if(isOptional != ' ')
				              flags |= 1;
			                changing.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
				            break;
				          case 'T':
				            if(isOptional != ' ')
				              flags |= 1;
			              tables.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, null, null);
				            break;
				          case 'E':
				            flags |= 5;
			              exports.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
				            break;
				          case 'X':
				            if(description == null)
				              description = name;
				            exceptionsList.add(new AbapExceptionModel(name, description));
				            break;
				        }						
							
				} while(PARAMETERS.nextRow());
				}
				
				createFunctionTemplate(currentFunctionName, imports, exports, changing, tables, exceptionsList,
						supportsASXML, commentInfo, typesMap);
			}			
		}

		/**
		 * Empty lists are passed on as null, while non-empty ones get the comment when they are
		 * DefaultListMetaData and are locked. The template is added to the repository cache before
		 * it is returned, which is how TurboDDICHelper.queryFunctionTemplate finds it.
		 */
		JCoFunctionTemplate createFunctionTemplate(String functionName, JCoListMetaData imports, 
                JCoListMetaData exports, JCoListMetaData changing,
                JCoListMetaData tables, List<AbapExceptionModel> exceptionsList, boolean supportsASXML, String commentInfo,
                Map<String ,DefaultRecordMetaData> types)
		{
			AbapExceptionModel[] exceptions = null;
			
			int exceptionsLen = exceptionsList.size();
			if(exceptionsLen > 0)
			{
				exceptions = new AbapExceptionModel[exceptionsLen];
				exceptionsList.toArray(exceptions);
			}

				if(imports.getFieldCount() == 0)
					imports = null;
				else 
				{
					if (imports instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)imports).comment = commentInfo;
					}
					imports.lock();
				}
				
				if(exports.getFieldCount() == 0)
					exports = null;
				else
				{
					if (exports instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)exports).comment = commentInfo;
					}
					exports.lock();
				}
				
				if(changing.getFieldCount() == 0)
					changing = null;
				else
				{
					if (changing instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)changing).comment = commentInfo;
					}
					changing.lock();
				}
				
				if(tables.getFieldCount() == 0)
					tables = null;
				else
				{
					if (tables instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)tables).comment = commentInfo;
					}	
					tables.lock();
				}
				
				AbapFunctionTemplate template = new AbapFunctionTemplate(functionName, imports, exports, changing, tables, exceptions,
                      supportsASXML);
				AbapRepository.this.addFunctionTemplate(template);
			return template;
		}
		
		/**
		 * Three passes over all returned types in a fixed order: link every field of code 17 or 99
		 * to its record in the map (group 136 if the name is missing), mark nested type-1
		 * structures, then lock and cache. Linking writes directly into tabMeta, so it has to
		 * happen before the records are locked.
		 */
		private void addAllTypes(Map<String, DefaultRecordMetaData> types, List<String> additionalTypes)
		{
			if (additionalTypes != null)
			{
				for (String requestedType : additionalTypes)
				{
					DefaultRecordMetaData recordMetaData = types.get(requestedType);
					if(recordMetaData == null) {
						throw new JCoRuntimeException(136, "Type " + requestedType + 
							" not found in returned metadata set");
					}
				}
			}
			
			DefaultRecordMetaData[] allTypes = types.values().toArray(new DefaultRecordMetaData[] {});
			for (int i=0; i<allTypes.length; i++)	
				for(int j = 0; j < allTypes[i].numFields; j++) {
					int type;
					if((type = allTypes[i].getType(j)) == 17 || type == 99) {
						if(allTypes[i].getRecordTypeName(j) == null)
							throw new JCoRuntimeException(136, allTypes[i].getName() + " field " + j + " (" + allTypes[i].getName(j) + ") is table or structure, but " +
								"type name not found in returned metadata");

						DefaultRecordMetaData recordMetaData = types.get(allTypes[i].getRecordTypeName(j));
						if(recordMetaData != null) {
							allTypes[i].tabMeta[j] = recordMetaData;
						} else		
							throw new JCoRuntimeException(136, allTypes[i].getName() + " field " + j + " (" + allTypes[i].getName(j) + ") type " +
								allTypes[i].getRecordTypeName(j) + " not found in returned metadata set");
					} 
				}
			for (int i=0; i<allTypes.length; i++)	
				if (allTypes[i].numOdata > 0 && BasicRepository.checkNestedType1(allTypes[i]))
					allTypes[i].markAsNestedType1Structure();
			
			for (int i=0; i<allTypes.length; i++) {
				allTypes[i].lock();
				AbapRepository.this.addRecordMetaData(allTypes[i]);
			}
		}
		
		/**
		 * DATATYPESCONT describes types field by field. Consecutive rows with the same type name
		 * (column 0) fill one record, and a new name starts a new record with lengths from columns
		 * 5 and 6; rows with COMPTYPE '_' are skipped. A T row with code 17 is a LIKE type,
		 * resolved after all rows by copying the record named by its first field's record type.
		 * Rows of one type must be contiguous, since a later run with the same name replaces the
		 * earlier record in the map.
		 */
		Map<String, DefaultRecordMetaData> processTypes(JCoTable DATATYPESCONT, String commentInfo)
		{
		    Hashtable<String, DefaultRecordMetaData> types = new Hashtable<String, DefaultRecordMetaData>();
		    List<DefaultRecordMetaData> likeTypes = new ArrayList<DefaultRecordMetaData>(); //We'll process those later
			
			DefaultRecordMetaData rmd = null;
		    for(int i = 0; i < DATATYPESCONT.getNumRows(); i++) {
		        DATATYPESCONT.setRow(i);
		        char compType = DATATYPESCONT.getChar(2);
		        if(compType != '_') {
		          String  typeName = DATATYPESCONT.getString(0); //typeName
		          String fieldName = DATATYPESCONT.getString(1); //fieldName
		          int intType = AbstractMetaData.getJCOType(DATATYPESCONT.getChar(9));
		          // An unknown type id aborts processing with a plain RuntimeException.
		          if(intType == -1)
		            throw new RuntimeException("Undefined comptype");
		          int nucByteLength = DATATYPESCONT.getInt(12); //nucLength
		          int ucByteLength = DATATYPESCONT.getInt(13); //ucLength
		          int nucByteOffset = DATATYPESCONT.getInt(10); //nucOffset
		          int ucByteOffset = DATATYPESCONT.getInt(11); //ucOffset
		          int decimals = DATATYPESCONT.getInt(8); //decDigits
		          String description = DATATYPESCONT.getString(7); //docu
		          String tabMetaData = DATATYPESCONT.getString(3); //refTypeName
	
		          if(rmd == null || !rmd.getName().equals(typeName)) {
		            rmd = new DefaultRecordMetaData(typeName);
		            rmd.comment = commentInfo;
		            int tabLength = DATATYPESCONT.getInt(5); //recLen
		            int tabLengthUc = DATATYPESCONT.getInt(6); //recUcLen
		            rmd.setRecordLength(tabLength, tabLengthUc);
	
		            if(compType == 'T') {
		              if(tabMetaData.length() > 0)
		                  rmd.setLineType(tabMetaData);
		              if(intType != 17) {
		                types.put(typeName, rmd);
		              } else { //structure (LIKE...)
		                likeTypes.add(rmd);
		              }
		            } else
		              types.put(typeName, rmd);
		          }
		          // Columns used for the field: 1 field name, 3 record type name, 7 description, 8
		          // decimals, 9 type id, 10 and 11 offsets, 12 and 13 lengths, non-Unicode first
		          // in each pair.
		          rmd.add(fieldName, intType, nucByteLength, nucByteOffset, ucByteLength, ucByteOffset, decimals, description, tabMetaData, null);
		        }
		      }
		      // Each LIKE type keeps its own name, takes the copied record's lengths, and names
		      // the copied record as its line type.
		      for(JCoRecordMetaData likeType : likeTypes) {
		        String newRecordName = likeType.getName();
		        rmd = new DefaultRecordMetaData(newRecordName);
		        DefaultRecordMetaData type = types.get(likeType.getRecordTypeName(0));
		        rmd.copy(type);
		        rmd.recName = newRecordName; //Keep the name of the LIKE type instead of the copied one
		        rmd.comment = commentInfo;
		        rmd.setLineType(type.getName());
		        rmd.setRecordLength(type.getRecordLength(), type.getUnicodeRecordLength());
		        types.put(rmd.getName(), rmd);
		      }
			
			return types;		
		}		
		
		/**
		 * Linear search of INDIRECTTYPES for the (table, field) pair in columns 0 and 1, returning
		 * column 2, or null when no row matches; it moves the table cursor.
		 */
		String findIndirectType(String tabName, String fieldName, JCoTable INDIRECTTYPES)
		{
		    final int numRows = INDIRECTTYPES.getNumRows();
		    for (int row = 0; row < numRows; row ++)
		    {
		        INDIRECTTYPES.setRow(row);
		        if (fieldName.equals(INDIRECTTYPES.getString(1)) && (tabName.equals(INDIRECTTYPES.getString(0)))) { //Indices hardcoded
		            return INDIRECTTYPES.getString(2);
		        }
		    } 
		    return null;        
		}		  
		
	    /**
	     * Follows a dash-separated field path through nested records. Example: for container ZS
	     * and path "ADDR-CITY", the ADDR segment moves to ADDR's record, taken from the field
	     * itself or from typesMap by record type name. Then CITY's type code is returned and its
	     * record type name is written to typeName[0]. A segment the current record lacks is
	     * skipped without descending. A null container returns -1 and leaves typeName[0]
	     * unchanged.
	     */
	    private int getFieldRecordMetaData(DefaultRecordMetaData containerRecordMetaData, String fieldName, Map<String, DefaultRecordMetaData> typesMap, String[] typeName) 
	    {
	        int fieldType = -1;
	        if(containerRecordMetaData != null) {
	            int i = fieldName.indexOf('-');
		        int j = 0;
	            while(i > 0) {
	                String currentField = fieldName.substring(j, i);
	                if(containerRecordMetaData.hasField(currentField)) {
	                    DefaultRecordMetaData nestedContainerRecordMetaData = (DefaultRecordMetaData)containerRecordMetaData.getRecordMetaData(currentField);
	                    if(nestedContainerRecordMetaData == null) {
	                        nestedContainerRecordMetaData = typesMap.get(containerRecordMetaData.getRecordTypeName(currentField));
	                    }
	                    if(nestedContainerRecordMetaData == null)
	                        throw new JCoRuntimeException(136, "Incomplete metadata returned by RFC_METADATA_GET. Missing data for nested metadata " + 
	                                                      containerRecordMetaData.getRecordTypeName(currentField));
	                    containerRecordMetaData = nestedContainerRecordMetaData;
	                }
	                j = i + 1;
	                i = fieldName.indexOf('-', j);
	            }
	            fieldName = fieldName.substring(j);
	
	            fieldType = containerRecordMetaData.getType(fieldName);
	            typeName[0] = containerRecordMetaData.getRecordTypeName(fieldName);
	        }
	        return fieldType;
	    }
    }
}
