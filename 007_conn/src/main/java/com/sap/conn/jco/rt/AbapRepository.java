/*
 * Fetches function interfaces, record layouts and class descriptions from a remote ABAP system
 * over RFC when the cache inherited from BasicRepository has no entry, and stores what it gets in
 * that cache. The public getters check the cache first and then call the query(String) methods.
 * Those try the current destination and, for five listed error groups, every other destination in
 * destinationList, and on success they hand the working destination to replaceCurrentDestination.
 * The remote calls themselves go to a DDICHelper chosen once in the constructor: the base helper
 * issues per-object calls (RFC_GET_FUNCTION_INTERFACE, RFC_GET_STRUCTURE_DEFINITION or
 * DDIF_FIELDINFO_GET, by partner release), while TurboDDICHelper fetches functions and types in
 * one RFC_METADATA_GET call. The partner release read by getVersion picks among the static layouts
 * declared at the top, so it must be known before the lazy template getters run.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.ObjectList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cache misses in the getters inherited from BasicRepository are filled here by remote queries.
 * The instance fields below hold the partner release, the lazily built call templates and the
 * destinations, and all threads using this repository share them.
 */
public class AbapRepository extends BasicRepository
{
	
	/**
	 * Partner release number. It is 0 while unread or after a failed read. getVersion fills it
	 * once, and every layout choice, template getter and helper branch compares against it: for
	 * example 462 selects the DDIF path with nested line descriptors, while 350 selects
	 * RFC_GET_STRUCTURE_DEFINITION.
	 */
	protected int repositoryVersion = 0;
	/**
	 * Templates for the remote metadata functions, each built on first use by its getter and
	 * reused afterwards. A template whose layout depends on the release keeps the layout chosen
	 * when it was first built, so it must not be requested before repositoryVersion is known.
	 */
	JCoFunctionTemplate getFunctionInterfaceTemplate;
	JCoFunctionTemplate functionImportInterfaceTemplate;
	JCoFunctionTemplate getStructureDefinitionTemplate;
	JCoFunctionTemplate ddifFieldInfoGetTemplate;
	JCoFunctionTemplate seoGetClifRemoteTemplate;
	JCoFunctionTemplate ddGetClidepStructTemplate;
    JCoFunctionTemplate rfcMetadataGetTemplate;								
	/**
	 * Created on the first getMonitor call, under semaphore.
	 */
	private AbapRepositoryMonitor monitor = null;
	/**
	 * Stamped in the finally blocks of the remote query methods, so failed attempts update it too;
	 * AbapRepositoryMonitor reports it.
	 */
	long lastRemoteQueryTimestamp = 0;
	
	/**
	 * Destinations this repository may query. The current one is always tried first; the others
	 * are used only as failover targets by the query(String) methods and lookupMetadata.
	 */
	DestinationList<InternalDestination> destinationList;
	/**
	 * Lock for the one-time release read in getVersion and for creating the monitor.
	 */
	Object semaphore = new Object();
	
	/**
	 * Performs the actual remote calls. The destination constructor sets it through
	 * initDDICHelper; the tenant-context constructor leaves it null.
	 */
	DDICHelper ddicHelper = null;
	
	
	/**
	 * Record layouts of the tables and structures that the remote metadata functions return. Each
	 * add call gives the field name, a type code, the non-Unicode length and offset, then the
	 * Unicode length and offset, in the same order as the named arguments in processTypes. A
	 * layout whose Unicode values are all zero describes only the non-Unicode form.
	 */
	protected static final DefaultRecordMetaData funint_v2 = new DefaultRecordMetaData("RFC_FUNINT", 12); 
	protected static final DefaultRecordMetaData fields_v2 = new DefaultRecordMetaData("RFC_FIELDS", 7);
	protected static final DefaultRecordMetaData funint_v3 = new DefaultRecordMetaData("RFC_FUNINT", 11); 
	protected static final DefaultRecordMetaData fields_v3 = new DefaultRecordMetaData("RFC_FIELDS", 7);
	protected static final DefaultRecordMetaData rsimp_v3 = new DefaultRecordMetaData("RSIMP", 8);
    protected static final DefaultRecordMetaData rstbl_v3 = new DefaultRecordMetaData("RSTBL", 5);
    protected static final DefaultRecordMetaData x030l_v4 = new DefaultRecordMetaData("X030L", 25);
    protected static final DefaultRecordMetaData dfies_v4 = new DefaultRecordMetaData("DFIES", 42);
	protected static final DefaultRecordMetaData ddtypelist_v4 = new DefaultRecordMetaData("DDTYPELIST", 3);
    protected static final DefaultRecordMetaData dfies_v5 = new DefaultRecordMetaData("DFIES", 44);
    protected static final DefaultRecordMetaData x030l_v5 = new DefaultRecordMetaData("X030L", 27);
    protected static final DefaultRecordMetaData ddtypelist_v5 = new DefaultRecordMetaData("DDTYPELIST", 3);
	protected static final DefaultRecordMetaData typeSEO_ATTRIBUTES_REMOTE = new DefaultRecordMetaData("SEO_ATTRIBUTES_REMOTE", 13);
	protected static final DefaultRecordMetaData typeSEO_CLSKEYS = new DefaultRecordMetaData("SEO_CLSKEYS", 1);
	protected static final DefaultRecordMetaData typeDDNTABTMSTS = new DefaultRecordMetaData("DDNTABTMSTS", 3);

	
	
	/**
	 * Parameter lists of the metadata functions. Their field order fixes the indexes used later;
	 * for example FUNINTTAB holds PARAMS at index 0, which the function query reads with
	 * getTable(0).
	 */
	protected static final DefaultListMetaData getFunctionInterfaceImports = new DefaultListMetaData("FUNINTIMP", 2);
	protected static final DefaultListMetaData getFunctionInterfaceExports = new DefaultListMetaData("FUNINTEXP", 1);
	protected static final DefaultListMetaData getFunctionInterfaceTables_v2 = new DefaultListMetaData("FUNINTTAB", 1);
	protected static final DefaultListMetaData getFunctionInterfaceTables_v3 = new DefaultListMetaData("FUNINTTAB", 1);
	/**
	 * Releases from 400 on reuse the v2 table, whose PARAMS rows follow funint_v2 with
	 * 30-character names and an OPTIONAL column. Only the 300 family gets funint_v3.
	 */
	protected static final DefaultListMetaData getFunctionInterfaceTables_v4 = getFunctionInterfaceTables_v2;
	protected static final DefaultListMetaData getFunctionInterfaceTables_v5 = getFunctionInterfaceTables_v4;
	
	protected static final DefaultListMetaData getStructureDefinitionImports_v2 = new DefaultListMetaData("STRDEFIMP", 1);
	protected static final DefaultListMetaData getStructureDefinitionImports_v3 = new DefaultListMetaData("STRDEFIMP", 1);
	protected static final DefaultListMetaData getStructureDefinitionExports = new DefaultListMetaData("STRDEFEXP", 1);
	protected static final DefaultListMetaData getStructureDefinitionTables_v2 = new DefaultListMetaData("STRDEFTAB", 1);
	protected static final DefaultListMetaData getStructureDefinitionTables_v3 = new DefaultListMetaData("STRDEFTAB", 1);

	protected static final DefaultListMetaData ddifFieldInfoGetImports = new DefaultListMetaData("DDIFIMP", 4);
	protected static final DefaultListMetaData ddifFieldInfoGetExports_v4 = new DefaultListMetaData("DDIFEXP", 4);
	protected static final DefaultListMetaData ddifFieldInfoGetExports_v462 = new DefaultListMetaData("DDIFEXP", 4);
	protected static final DefaultListMetaData ddifFieldInfoGetExports_v5 = new DefaultListMetaData("DDIFEXP", 4);
	protected static final DefaultListMetaData ddifFieldInfoGetTables_v4 = new DefaultListMetaData("DDIFTAB", 1);
	protected static final DefaultListMetaData ddifFieldInfoGetTables_v5 = new DefaultListMetaData("DDIFTAB", 1);
	
    /**
     * Single-byte values sent in the UCLEN import of DDIF_FIELDINFO_GET. The NUC value goes with
     * the first request, for the default layout. The UC value goes with a second request, whose
     * lengths and offsets fill the Unicode side of each field.
     */
    protected static final byte[] ddifFieldInfoGetNUC = new byte[] {1};
    protected static final byte[] ddifFieldInfoGetUC = new byte[] {2};

	protected static final DefaultListMetaData functionImportInterfaceImports = new DefaultListMetaData("FUNIMPINTIMP", 1);
	protected static final DefaultListMetaData functionImportInterfaceTables = new DefaultListMetaData("FUNIMPINTTAB", 2);
	
	protected static final DefaultListMetaData seoGetClifRemoteImports = new DefaultListMetaData("IMPORTS", 2);
	protected static final DefaultListMetaData seoGetClifRemoteExports = new DefaultListMetaData("EXPORTS", 3);

	
	protected static final DefaultListMetaData ddGetClidepStructImports = new DefaultListMetaData("IMPORTS", 2);
	protected static final DefaultListMetaData ddGetClidepStructExports = new DefaultListMetaData("EXPORTS", 3);
	
	/**
	 * Parallel arrays with 29 entries each. When a parameter has no usable type id, its TABNAME is
	 * looked up in ABAP_TYPES and the character at the same index of ABAP_EXIDS is passed to
	 * getJCOType; for example "STRING" at index 10 maps to 'g'. The loops are bounded by
	 * ABAP_TYPES.length, so both arrays must keep the same length and order.
	 */
	protected static final String[] ABAP_TYPES = { "b", "I", "P", "D", "N", "T", "C", "F", "s", "X", "STRING", "XSTRING", "u", "v", "h", "DECFLOAT16", "DECFLOAT34", "BREF", "BRFG", "INT8", "UTCLONG", "UTCSECOND", "UTCMINUTE", "DTDAY", "DTWEEK", "DTMONTH", "TSECOND", "TMINUTE", "CDAY" };
	protected static final char[] ABAP_EXIDS = { 'b', 'I', 'P', 'D', 'N', 'T', 'C', 'F', 's', 'X', 'g', 'y', 'u', 'v', 'h', 'a', 'e', 'j', 'k', '8', 'p', 'n', 'w', 'd', '7', 'x', 't', 'i', 'c'};
	
	/**
	 * Per-thread stack of class metadata still under construction. queryClassMetaData uses it to
	 * end recursion when a class refers to itself or to a class that is still being built further
	 * up.
	 */
	private static QueryClassHierarchy queryClassHierarchy;
	
    /**
     * Fills and locks the static layouts. Order matters: dfies_v5 copies dfies_v4, and the
     * DDTYPELIST and list layouts embed record layouts that must already be filled when they are
     * referenced.
     */
    static 
	{
    	// Worked example: PARAMETER is 30 bytes at offset 1 in the non-Unicode row and 60 bytes at
    	// offset 2 in the Unicode row. The last field ends at 209 and 402, but the record lengths
    	// are 216 and 404, so a record is longer than the sum of its fields.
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
        funint_v2.setRecordLength(216,404);
        funint_v2.lock(); 
        // Non-Unicode-only layout of 77 bytes. The column indexes TABNAME 0, FIELDNAME 1, OFFSET
        // 3, INTLENGTH 4, DECIMALS 5 and EXID 6 are the ones the release-200 structure query
        // reads.
        fields_v2.add("TABNAME", 0, 30, 0, 0, 0);
        fields_v2.add("FIELDNAME", 0, 30, 30, 0, 0);
        fields_v2.add("POSITION", 8, 4, 60, 0, 0);
        fields_v2.add("OFFSET", 8, 4, 64, 0, 0);
        fields_v2.add("INTLENGTH", 8, 4, 68, 0, 0);
        fields_v2.add("DECIMALS", 8, 4, 72, 0, 0);
        fields_v2.add("EXID", 0, 1, 76, 0, 0);
        fields_v2.setRecordLength(77,0);
        fields_v2.lock();
        // Release-300 interface rows. TABNAME and FIELDNAME shrink to 10 characters, so every
        // later offset moves (EXID sits at 51 instead of 91). There is no OPTIONAL column, and the
        // function query reads the DEFAULT column for releases 201 to 459.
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
	    // Rows of the two FUNCTION_IMPORT_INTERFACE tables. The function query reads PARAMETER at
	    // index 0 and the OPTIONAL column, which is index 4 here and index 3 in rstbl_v3.
	    rsimp_v3.add("PARAMETER", 0, 30, 0, 0, 0);
	    rsimp_v3.add("DBFIELD", 0, 26, 30, 0, 0);
	    rsimp_v3.add("DEFAULT", 0, 21, 56, 0, 0);
	    rsimp_v3.add("TYPES", 0, 1, 77, 0, 0);
	    rsimp_v3.add("OPTIONAL", 0, 1, 78, 0, 0);
	    rsimp_v3.add("REFERENCE", 0, 1, 79, 0, 0);
	    rsimp_v3.add("CHANGING", 0, 1, 80, 0, 0);
	    rsimp_v3.add("TYP", 0, 30, 81, 0, 0);
	    rsimp_v3.setRecordLength(112,0);
	    rsimp_v3.lock();
	    rstbl_v3.add("PARAMETER", 0, 30, 0, 0, 0);
	    rstbl_v3.add("DBSTRUCT", 0, 26, 30, 0, 0);
	    rstbl_v3.add("TYPES", 0, 1, 56, 0, 0);
	    rstbl_v3.add("OPTIONAL", 0, 1, 57, 0, 0);
	    rstbl_v3.add("TYP", 0, 30, 58, 0, 0);
	    rstbl_v3.setRecordLength(88,0);
	    rstbl_v3.lock();
	    // Header record DDIF_FIELDINFO_GET returns below release 462. The code reads TABLEN at
	    // index 7 as the record length, TABTYPE at index 11 and FLAG3 at index 16.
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
	    x030l_v4.setRecordLength(140,0);
	    x030l_v4.lock();
	    // Field rows of DDIF_FIELDINFO_GET. Indexes read elsewhere: FIELDNAME 1, OFFSET 4, DOMNAME
	    // 5, ROLLNAME 6, INTLEN 9, DECIMALS 11, DATATYPE 12, INTTYPE 13, REFTABLE 14, FIELDTEXT
	    // 27. Every character field has twice its length in the Unicode layout, e.g. TABNAME is 30
	    // and 60.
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
	    dfies_v4.setRecordLength(536,1072);
	    dfies_v4.lock();
	    // Line descriptor rows: TYPENAME at index 0, TYPEKIND at index 1, and at index 2 a nested
	    // table of DFIES rows. constructMetaData walks that nested table like a top-level field
	    // table.
	    ddtypelist_v4.add("TYPENAME", 0, 30, 0, 60, 0);
	    ddtypelist_v4.add("TYPEKIND", 0, 4, 30, 8, 60);
	    ddtypelist_v4.add("FIELDS", 99, 8, 34, 8, 72, 0, null, dfies_v4, null);
	    ddtypelist_v4.setRecordLength(48,80);
	    ddtypelist_v4.lock();
		// Release-500 header, now with a Unicode layout. TABLEN grows to 4 bytes and KEYLEN to 2,
		// so later fields move (FLAG3 at 133 instead of 130), but the indexes the code reads, 7,
		// 11 and 16, stay the same.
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
      	// Copies the 42 release-4 fields and appends COMPTYPE (index 42) and LFIELDNAME (index 43)
      	// where the copied layout ends, at 536 and 1072. constructMetaData relies on both columns.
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
	    // Attribute rows of SEO_GET_CLIF_REMOTE, read by index: CLIF_NAME 0, ATTRIBUTE_NAME 1,
	    // VISIBILITY 2, ATTRIBUTE_KIND 3, READ_ONLY 4, DATA_TYPE 6, TYPE_NAME 7, LENGTH 9,
	    // DECIMALS 10, DEFAULT_VALUE 11, DESCRIPTION 12.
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
		// In the list layouts each add passes the name, a type code, the non-Unicode length, the
		// Unicode length and a trailing value. The release-200 structure name is 30 characters
		// with 60 Unicode bytes; the release-300 one is 10 characters.
		getStructureDefinitionImports_v2.add("TABNAME", 0, 30, 60, 2);
	    getStructureDefinitionImports_v2.lock();
	    getStructureDefinitionImports_v3.add("TABNAME", 0, 10, 20, 2);
	    getStructureDefinitionImports_v3.lock();
	    getStructureDefinitionExports.add("TABLENGTH", 8, 4, 4, 4);
	    getStructureDefinitionExports.lock();
	    getStructureDefinitionTables_v2.add("FIELDS", 17, fields_v2, 0);
	    getStructureDefinitionTables_v2.lock();
	    getStructureDefinitionTables_v3.add("FIELDS", 17, fields_v3, 0);
	    getStructureDefinitionTables_v3.lock();
	    // Index 1, NONE_UNICODE_LENGTH, is set to "X" when containsUnicodeInfo holds. Only the
	    // template built for release 702 and above, or for an unknown release, attaches the
	    // REMOTE_BASXML_SUPPORTED export.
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
	    // DDIF_FIELDINFO_GET imports by index: TABNAME 0, ALL_TYPES 1, LFIELDNAME 2, UCLEN 3. The
	    // exports are DFIES_WA 0, X030L_WA 1, DDOBJTYPE 2, LINES_DESCR 3. The query code switches
	    // unneeded ones off with setActive by these indexes.
	    ddifFieldInfoGetImports.add("TABNAME", 0, 30, 60, 2);
	    ddifFieldInfoGetImports.add("ALL_TYPES", 0, 1, 2, 3);
	    ddifFieldInfoGetImports.add("LFIELDNAME", 0, 132, 264, 3);
	    ddifFieldInfoGetImports.add("UCLEN", 4, 1, 1, 3);
	    ddifFieldInfoGetImports.lock();
	    // Three export variants: below 462 both work areas use the release-4 layouts; 462 to 499
	    // pair the extended DFIES with the old X030L; from 500 both are extended.
	    // getDdifFieldInfoGetTemplate picks one with the matching field table.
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
	    // queryClassMetaData sets CLASS_KEY and INCLUDE_INHERITED_ELEMENTS by index. It reads the
	    // exports by index too: ATTRIBUTES 0, IMPLEMENTED_INTERFACES 1, PARENT_CLASSES 2.
	    seoGetClifRemoteImports.add("CLASS_KEY", 0, 30, 60, 2);
	    seoGetClifRemoteImports.add("INCLUDE_INHERITED_ELEMENTS", 0, 1, 2, 3);
	    seoGetClifRemoteImports.lock();
	    seoGetClifRemoteExports.add("ATTRIBUTES", 99, typeSEO_ATTRIBUTES_REMOTE, 5);
	    seoGetClifRemoteExports.add("IMPLEMENTED_INTERFACES", 99, typeSEO_CLSKEYS, 5);
	    seoGetClifRemoteExports.add("PARENT_CLASSES", 99, typeSEO_CLSKEYS, 5);
	    seoGetClifRemoteExports.lock();
	    queryClassHierarchy = new QueryClassHierarchy();
	    // Layouts of DD_GET_CLIDEP_STRUCT_REMOTE. resolveDynamicRecordMetaData sets MAIN_STRUCTURE
	    // and reads NTAB_FIELDS by name, a DFIES v5 table that carries the COMPTYPE and LFIELDNAME
	    // columns constructMetaData needs.
	    ddGetClidepStructImports.add("MAIN_STRUCTURE", 0, 30, 60, 2);
	    ddGetClidepStructImports.lock();
	    ddGetClidepStructExports.add("CLIDEP_STRUCTURE", 0, 30, 60, 5);
	    ddGetClidepStructExports.add("CLIDEP_STRUCT_TMSTS", 17, typeDDNTABTMSTS, 5);
	    ddGetClidepStructExports.add("NTAB_HDR", 17, x030l_v5, 5);
	    ddGetClidepStructExports.add("NTAB_FIELDS", 99, dfies_v5, 5);
	    ddGetClidepStructExports.lock();
	}

	/**
	 * Each thread gets its own empty list through initialValue, so a recursion check only sees
	 * classes being built by the calling thread.
	 */
	static class QueryClassHierarchy extends ThreadLocal<ObjectList<DefaultClassMetaData>>
	{
		
		protected ObjectList<DefaultClassMetaData> initialValue() { 
			return new ObjectList<DefaultClassMetaData>();
		}
		
	}

	
	
	
	/**
	 * Starts with an empty destination list. It reads no release and creates no helper.
	 */
	protected AbapRepository(TenantContext context, String name)
	{
		super(context,name);
		destinationList = new DestinationList<InternalDestination>(null);
	}

	
	/**
	 * getVersion must run before initDDICHelper, because the helper choice tests repositoryVersion
	 * against 740 and the probe call uses the release-dependent interface template.
	 */
	protected AbapRepository(String name, InternalDestination destination) throws JCoException
	{
	    super(destination.getTenantContext(), name);
		destinationList = new DestinationList<InternalDestination>(destination);
		getVersion();
		ddicHelper = initDDICHelper();
	}


	/**
	 * Picks the helper in priority order. The property value "0" forces the base helper. Otherwise
	 * the destination's tri-state flag decides: 1 gives the turbo helper, 0 gives the base helper.
	 * Any other value falls back to the release (740 or higher gives turbo), and below that the
	 * interface of RFC_METADATA_GET is probed. Returns null when there is no current destination.
	 */
	final DDICHelper initDDICHelper() throws JCoException 
	{
		DDICHelper result = null;
		if ("0".equals(JCoRuntimeFactory.getRuntime().getPropertyValue("jco.use_repository_roundtrip_optimization")))
			return new DDICHelper();
		
		InternalDestination destination = destinationList.getCurrentDestination();
		if (destination != null) 
		{
			// Tri-state answer from the destination; only 1 and 0 are decisive, every other value
			// falls through to the release check.
			byte supportsTurboRepository = destination.hasEntryAndSupportsTurboRepository();	
			if (supportsTurboRepository == 1)
				result = new TurboDDICHelper();
			else if (supportsTurboRepository == 0)
				result = new DDICHelper();
			else if (repositoryVersion >= 740)
				result = new TurboDDICHelper();
			else 
			{
				// RFC_METADATA_GET is only usable if its interface offers the INDIRECTTYPES parameter
				ClientConnection client = null;
				try {
					// Index 0 of the imports is FUNCNAME, so the probe asks for the interface of
					// RFC_METADATA_GET itself. Table 0 then lists one row per parameter of that
					// function.
					JCoFunction f = getRfcGetFunctionInterfaceTemplate().getFunction();
					f.getImportParameterList().setValue(0, "RFC_METADATA_GET");
			        client = getClient(destination, true);
			        client.execute(f,this);
			        JCoTable params = f.getTableParameterList().getTable(0);
			        boolean isValidRfcMetaDataGet = false;
			        for (int i=0; i < params.getNumRows(); i++) 
			        {
			        	params.setRow(i);
			        	if ("INDIRECTTYPES".equals(params.getString("PARAMETER"))) {
			        		isValidRfcMetaDataGet  = true;
			        		break;
			        	}
			        }
			        // Example: if the PARAMETER column contains "INDIRECTTYPES" in any row, the
			        // turbo helper is used; a list without it yields the base helper.
			        result = isValidRfcMetaDataGet ? new TurboDDICHelper(): new DDICHelper();
				}
				catch(AbapException ae) 
				{
					// An ABAP-level error, such as the probed function being absent, selects the
					// base helper. Other JCoExceptions propagate to the constructor.
					result = new DDICHelper();
				}
				finally 
				{
					if (client != null) 
					{
						try {
							// A failure while returning the connection is ignored, so it cannot
							// replace the chosen helper or hide an exception already in flight.
							releaseClient(client, destination);
						}
						catch(JCoException je)
						{}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Double-checked read under semaphore; 0 means not known yet. Any Throwable while connecting
	 * leaves 0, so the next call tries again. A successful read also sets containsUnicodeInfo:
	 * true for releases above 463 or a reported 0, so 700 gives true and 462 gives false.
	 */
	protected final int getVersion() 
	{
		if (repositoryVersion == 0)
		{
			synchronized(semaphore) 
			{
				if (repositoryVersion == 0)
				{
					InternalDestination destination = destinationList.getCurrentDestination();
					if (destination != null) 
					{
				        ClientConnection client = null;
				        try {
							client = getClient(destination, true);
							ConnectionAttributes attributes = client.getAttributes();
							repositoryVersion = attributes.getPartnerReleaseNumber();
							containsUnicodeInfo = repositoryVersion > 463 || repositoryVersion == 0;
						} catch (Throwable t) {} 
						finally 
						{
							if (client != null) 
							{
								try {
									releaseClient(client, destination);
								}
								catch(JCoException je)
								{}
							}
						}
					}
				}
			}
		}
		return repositoryVersion;
	}
	
	/**
	 * Queries the current destination first. For error groups 102, 103, 104, 106 and 180, when
	 * more than one destination exists, it records the failure and tries every other destination.
	 * Any other group, or a listed group with a single destination, is rethrown at once. If every
	 * retry fails with a listed group, one JCoException carries the group and key of the first
	 * failure and a message listing all collected failures.
	 */
	final JCoFunctionTemplate queryFunctionTemplate(String functionName) throws JCoException
    {
		JCoException originException = null;
		JCoFunctionTemplate meta = null;
		InternalDestination currentDestination = destinationList.getCurrentDestination();
		try 
		{ 
			meta = queryFunctionTemplate(functionName, currentDestination, true);
		}
		catch(JCoException ex)
		{
			switch(ex.getGroup())
			{
			case 102:
			case 103:
			case 104:
			case 106:
			case 180:
				// With a single destination this branch falls through to default and rethrows the
				// original exception unchanged.
				if (destinationList.size() > 1) 
				{
					originException = ex;
					break;
				}
			default:
				throw ex;
			}
		}
		if (originException != null) 
		{
			ArrayList<JCoException> excList = new ArrayList<JCoException>();
			excList.add(originException);
			boolean throwException = true; 
			Iterator<InternalDestination> it = destinationList.iterator();
			while (it.hasNext())
			{
				InternalDestination destination = it.next();
				// The destination that already failed is skipped by identity.
				if (destination == currentDestination) 
					continue;
				try {
					meta = queryFunctionTemplate(functionName, destination, true);
				}
				catch(JCoException ex)
				{
					switch(ex.getGroup())
					{
					case 102:
					case 103:
					case 104:
					case 106:
					case 180:
						excList.add(ex);
						continue;
					default:
						throw ex;
					}
				}
				throwException = false;
				// A success clears throwException, and both destinations are passed to
				// replaceCurrentDestination so later queries start with the one that answered.
				destinationList.replaceCurrentDestination(currentDestination, destination);
			}
			if (throwException)
			{
				StringBuilder buf = new StringBuilder("Unable to query function template, caused by");
				Iterator<JCoException> it1 = excList.iterator();
				while (it1.hasNext())
				{
					// Example: two destinations both failing give the header line followed by two
					// CRLF-separated exception texts.
					buf.append(JCoRuntime.CRLF).append(it1.next().toString());
				}
				throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
			}
		}
		return meta;
    }


	
	/**
	 * Same failover as queryFunctionTemplate(String), applied to record metadata.
	 */
	protected DefaultRecordMetaData queryRecordMetaData(String structureName) throws JCoException
    {
		JCoException originException = null;
		DefaultRecordMetaData meta = null;
		InternalDestination currentDestination = destinationList.getCurrentDestination();
		try 
		{ 
			meta = queryRecordMetaData(structureName, currentDestination, true);
		}
		catch(JCoException ex)
		{
			switch(ex.getGroup())
			{
			case 102:
			case 103:
			case 104:
			case 106:
			case 180:
				if (destinationList.size() > 1) 
				{
					originException = ex;
					break;
				}
			default:
				throw ex;
			}
		}
		if (originException != null) 
		{
			ArrayList<JCoException> excList = new ArrayList<JCoException>();
			excList.add(originException);
			boolean throwException = true; 
			Iterator<InternalDestination> it = destinationList.iterator();
			while (it.hasNext())
			{
				InternalDestination destination = it.next();
				if (destination == currentDestination) 
					continue;
				try {
					meta = queryRecordMetaData(structureName, destination, true);
				}
				catch(JCoException ex)
				{
					switch(ex.getGroup())
					{
					case 102:
					case 103:
					case 104:
					case 106:
					case 180:
						excList.add(ex);
						continue;
					default:
						throw ex;
					}
				}
				throwException = false;
				destinationList.replaceCurrentDestination(currentDestination, destination);
			}
			if (throwException)
			{
				StringBuilder buf = new StringBuilder("Unable to query record meta data, caused by");
				Iterator<JCoException> it1 = excList.iterator();
				while (it1.hasNext())
				{
					buf.append(JCoRuntime.CRLF).append(it1.next().toString());
				}
				throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
			}
		}
		return meta;
    }
	
	
	/**
	 * Same failover as queryFunctionTemplate(String), applied to class metadata. The
	 * per-destination method also returns null for releases below 720.
	 */
	protected DefaultClassMetaData queryClassMetaData(String className) throws JCoException
	{
		JCoException originException = null;
		DefaultClassMetaData meta = null;
		InternalDestination currentDestination = destinationList.getCurrentDestination();
		try 
		{ 
			meta = queryClassMetaData(className, currentDestination, true);
		}
		catch(JCoException ex)
		{
			switch(ex.getGroup())
			{
			case 102:
			case 103:
			case 104:
			case 106:
			case 180:
				if (destinationList.size() > 1) 
				{
					originException = ex;
					break;
				}
			default:
				throw ex;
			}
		}
		if (originException != null) 
		{
			ArrayList<JCoException> excList = new ArrayList<JCoException>();
			excList.add(originException);
			boolean throwException = true; 
			Iterator<InternalDestination> it = destinationList.iterator();
			while (it.hasNext())
			{
				InternalDestination destination = it.next();
				if (destination == currentDestination) 
					continue;
				try {
					meta = queryClassMetaData(className, destination, true);
				}
				catch(JCoException ex)
				{
					switch(ex.getGroup())
					{
					case 102:
					case 103:
					case 104:
					case 106:
					case 180:
						excList.add(ex);
						continue;
					default:
						throw ex;
					}
				}
				throwException = false;
				destinationList.replaceCurrentDestination(currentDestination, destination);
			}
			if (throwException)
			{
				StringBuilder buf = new StringBuilder("Unable to query class meta data, caused by");
				Iterator<JCoException> it1 = excList.iterator();
				while (it1.hasNext())
				{
					buf.append(JCoRuntime.CRLF).append(it1.next().toString());
				}
				throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
			}
		}
		return meta;
	}
	
	
    /**
     * Cache first. On a miss it queries remotely; an FU_NOT_FOUND ABAP error just yields null. Any
     * other ABAP error is thrown only if no template came back, and non-ABAP JCoExceptions
     * propagate directly. After adding a new template it reads the cache again, so the caller gets
     * the instance the cache holds.
     */
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException
    {
    	lastAccessTimestamp = System.currentTimeMillis();
    	JCoFunctionTemplate template = super.getFunctionTemplate(functionName);
    	if (template != null)
    	{
    		return template;
    	}

    	JCoException exc = null;
    	try 
    	{
    		template = queryFunctionTemplate(functionName);
    	}
    	catch(AbapException ae) 
    	{
    		if (!"FU_NOT_FOUND".equalsIgnoreCase(ae.getKey())) 
    			exc = ae;
    	}
    	if (template != null) 
    	{
    		super.addFunctionTemplate(template);
    		template = super.getFunctionTemplate(functionName);
    	}
    	else if (exc != null)
    	{
    		throw exc;
    	}
    	return template;
    }
	
    /**
     * NOT_FOUND and TABLE_NOT_ACTIVE count as "no such record" and give null.
     */
    public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException
    {
    	lastAccessTimestamp = System.currentTimeMillis();
    	DefaultRecordMetaData meta = super.getRecordMetaData(recordName);
    	if (meta != null)
    	{
    		return meta;
    	}

    	JCoException exc = null;
    	try 
    	{
    		meta = queryRecordMetaData(recordName);
    	}
    	catch(AbapException ae) 
    	{
    		if (!"NOT_FOUND".equalsIgnoreCase(ae.getKey()) && !"TABLE_NOT_ACTIVE".equalsIgnoreCase(ae.getKey())) 
    			exc = ae;
    	}
    	if (meta != null) 
    	{
    		// The helpers may already have cached this record while building it, so it is added
    		// only when the cache holds a different instance.
    		JCoRecordMetaData saved = super.getRecordMetaDataFromCache(recordName);
    		if (saved != meta)
    		{
    			super.addRecordMetaData(meta);
    		}
    	}
    	else if (exc != null)
    	{
    		throw exc;
    	}
    	return meta;
    }
	
    /**
     * Only the key CLASS_NOT_FOUND, compared case-sensitively, turns an ABAP error into a null
     * result.
     */
    public DefaultClassMetaData getClassMetaData(String className) throws JCoException
    {
    	lastAccessTimestamp = System.currentTimeMillis();
    	DefaultClassMetaData meta = super.getClassMetaData(className);
    	if (meta != null)
    	{
    		return meta;
    	}

    	JCoException exc = null;
    	try 
    	{
    		meta = queryClassMetaData(className);
    	}
    	catch(AbapException ae) 
    	{
    		if (!"CLASS_NOT_FOUND".equals(ae.getKey())) 
    			exc = ae;
    	}
    	if (meta != null) 
    	{
    		// Metadata flagged as in a recursive query is still being completed by an outer call
    		// on this thread, so it is not cached yet.
    		if (!meta.isInRecursiveQuery()) 
    		{
	    		DefaultClassMetaData saved = super.getClassMetaDataFromCache(className);
	    		if (saved != meta)
	    		{
	    			super.addClassMetaData(meta);
	    		}
    		}
    	}
    	else if (exc != null)
    	{
    		throw exc;
    	}
    	return meta;
    }
    

    /**
     * Every remote query gets its connection here, from the shared ConnectionManager, for this
     * repository's tenant context.
     */
    ClientConnection getClient(InternalDestination dest, boolean useRepositoryPool) throws JCoException
    {
		return ConnectionManager.getConnectionManager().getClient(context, dest, useRepositoryPool, false);
    }
    
    /**
     * The destination argument is not used; the connection goes straight back to the
     * ConnectionManager.
     */
    void releaseClient(ClientConnection client, InternalDestination destination) throws JCoException
    {
    	ConnectionManager.getConnectionManager().releaseClient(client);
    }
	
	
    /**
     * Wraps the helper call with a null check, a level-8 trace and an optional Jarm request
     * monitor. A null destination raises group 106, one of the groups the failover handles. Jarm
     * failures are only traced at level 2 and never abort the query. The finally block stamps
     * lastRemoteQueryTimestamp on success and failure alike.
     */
    JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException
	{
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		Jarm.Monitor jarm_monitor = null;

		if (destForQueries == null) 
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
		if (Trace.isOn(8,true)) 
		{
			StringBuilder buf = new StringBuilder(150);
			buf.append("[JCoAPI] JCoRepository.queryFunctionTemplate(").append(functionName).append(") for repository ")
			   .append(name)
			   .append(" using ").append(useRepositoryPool ? "repository destination " : "destination ")
			   .append(destForQueries.getDestinationName());
			if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
				buf.append(" for tenant ").append(context.getTenant());
			Trace.fireTrace(8, buf.toString());
		}						
		// Bit 0 of the runtime's internal mode turns on Jarm monitoring.
		if ((mode & 1) != 0) 
		{
			try {
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
				if (jarm_monitor != null) 
					jarm_monitor.startComponent();
			} catch (Throwable th) {
				if (Trace.isOn(2)) 
					Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
			}
		}	
		try 
		{
			return ddicHelper.queryFunctionTemplate(functionName, destForQueries, useRepositoryPool);
		}	
		finally {
			if (jarm_monitor != null) 
			{
				try {
					jarm_monitor.compAction(functionName);
					jarm_monitor.endComponent();
					jarm_monitor.endRequest();
				}
				catch(Throwable th) 
				{
					if (Trace.isOn(2)) 
						Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
				}	
			}
			lastRemoteQueryTimestamp = System.currentTimeMillis();
		}
	}

	
    /**
     * Same wrapping as queryFunctionTemplate without the trace; the helper writes its own trace
     * line.
     */
    DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		Jarm.Monitor jarm_monitor = null;

		if (destination == null) 
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
		if ((mode & 1) != 0) 
		{
			try {
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
				if (jarm_monitor != null) 
					jarm_monitor.startComponent();
			} catch (Throwable th) {
				if (Trace.isOn(2)) 
					Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
			}
		}	
		DefaultRecordMetaData meta = null;
		try 
		{
			meta = ddicHelper.queryRecordMetaData(recordName, destination, useRepositoryPool);
		}	
		finally {
			if (jarm_monitor != null) 
			{
				try {
					jarm_monitor.compAction(recordName);
					jarm_monitor.endComponent();
					jarm_monitor.endRequest();
				}
				catch(Throwable th) 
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
     * Builds class metadata with one SEO_GET_CLIF_REMOTE call. Releases below 720 give null.
     * Attributes whose type is a class or a record are resolved through getClassMetaData or
     * getRecordMetaData, which may query the remote system again. The result is locked only if no
     * exception occurred.
     */
    DefaultClassMetaData queryClassMetaData(String className, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException
	{
		int version = getVersion();
		if (version < 720)
			return null;
		// a class already being queried further up the hierarchy is returned as is to end the recursion
		ObjectList<DefaultClassMetaData> currentAncestors = queryClassHierarchy.get();
		// This ancestor check runs before the null-destination check, so a class already on this
		// thread's stack is returned even without a usable destination.
		for (int i=0; i < currentAncestors.size(); i++)
		{
			DefaultClassMetaData ancestorClassMetaData = currentAncestors.get(i);
			if (ancestorClassMetaData.getName().equals(className))
			{
				ancestorClassMetaData.setInRecursiveQuery(true);
				return ancestorClassMetaData;
			}
		}
		int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
		Jarm.Monitor jarm_monitor = null;

		if (destForQueries == null) 
			throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
		if ((mode & 1) != 0) 
		{
			try {
				jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.AbapRepository");
				if (jarm_monitor != null) 
					jarm_monitor.startComponent();
			} catch (Throwable th) {
				if (Trace.isOn(2)) 
					Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
			}
		}	
		DefaultClassMetaData meta = null;
		ClientConnection client = getClient(destForQueries, useRepositoryPool);
		try 
		{
			if (Trace.isOn(8)) 
			{
				StringBuilder buf = new StringBuilder(150);
				buf.append("[JCoAPI] JCoRepository.queryClassMetaData(").append(className).append(") for repository ")
				   .append(name)
				   .append(" version ").append(version)
				   .append(" using ").append(useRepositoryPool ? "repository destination " : "destination ")
				   .append(destForQueries.getDestinationName());
				if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
					buf.append(" for tenant ").append(context.getTenant());
				Trace.fireTrace(8, buf.toString());
			}
			// The partner system ID becomes the metadata comment.
			String commentInfo = client.getAttributes().getSystemID();
			JCoFunction seoGetClifRemote = getSeoGetClifRemoteTemplate().getFunction();
			JCoParameterList seoRemoteImports = seoGetClifRemote.getImportParameterList();
			seoRemoteImports.setValue(0, className);
			// 'X' asks for inherited elements as well.
			seoRemoteImports.setValue(1, 'X');
			client.execute(seoGetClifRemote, this);
			JCoParameterList seoRemoteExports = seoGetClifRemote.getExportParameterList();
			JCoTable parentClassesTable = seoRemoteExports.getTable(2);
			JCoTable implementedInterfacesTable = seoRemoteExports.getTable(1);
			JCoTable attributes = seoRemoteExports.getTable(0);
			// Parent classes and interfaces are copied by name from column 0 of their tables.
			String[] parentClasses = new String[parentClassesTable.getNumRows()];
			String[] implementedInterfaces = new String[implementedInterfacesTable.getNumRows()];
			for (int i=0; i < parentClasses.length; i++)
			{
				parentClassesTable.setRow(i);
				parentClasses[i] = parentClassesTable.getString(0);
			}
			for (int i=0; i < implementedInterfaces.length; i++)
			{
				implementedInterfacesTable.setRow(i);
				implementedInterfaces[i] = implementedInterfacesTable.getString(0);
			}
			int attributesCount = attributes.getNumRows();
			int publicAttributesCount = 0;
			// First pass: it only counts the rows to keep, so DefaultClassMetaData can be sized
			// before the second pass adds them. Rows count when VISIBILITY is '2' and
			// ATTRIBUTE_KIND is not '2'; the switch below maps kind '2' to CONSTANT.
			for (int i=0; i < attributesCount; i++)
			{
				attributes.setRow(i);
				if (attributes.getChar(2) == '2' && attributes.getChar(3) != '2')
					publicAttributesCount++;
			}
			meta = new DefaultClassMetaData(className, parentClasses, implementedInterfaces, publicAttributesCount);
			for (int i=0; i < attributesCount; i++)
			{
				attributes.setRow(i);
				if (attributes.getInt(2) == 2 && attributes.getChar(3) != '2')
				{
					String declaringClass = attributes.getString(0);
					String attributeName = attributes.getString(1);
					String typeName = attributes.getString(7);
					// DATA_TYPE (index 6) is a one-character id, mapped to a JCo type code the
					// same way as parameter ids.
					int jcoType = AbstractMetaData.getJCOType(attributes.getChar(6));
					JCoClassMetaData.JCoAttributeKind kind;
					switch(attributes.getChar(3))
					{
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
					switch(jcoType)
					{
					// A class-typed attribute. The current metadata is pushed so that a nested
					// query for the same class finds it on the stack instead of looping. Example:
					// class A with an attribute of type A pushes A; getClassMetaData(A) misses the
					// cache, the nested query finds A on the stack, marks it recursive and returns
					// it without caching; the flag is cleared here afterwards. The finally pop
					// keeps the stack balanced when the nested query fails.
					case 16:
						ObjectList<DefaultClassMetaData> recursionQuery = queryClassHierarchy.get();
						recursionQuery.push(meta);
						try {
							childMetaData = getClassMetaData(typeName);
							if (childMetaData != null)
								((DefaultClassMetaData) childMetaData).setInRecursiveQuery(false);
						}
						finally {
							recursionQuery.pop();
						}
						break;
					case 17:
					case 31:
					case 99:
						// Record-like attribute types are resolved through the cache or a remote
						// record query.
						childMetaData = getRecordMetaData(typeName);
						break;
					default:
						break;
					}
					String description = attributes.getString(12);
					String defaultValue = attributes.getString(11);
					// An empty DEFAULT_VALUE is stored as null rather than "".
					if (defaultValue.length() == 0)
						defaultValue = null;
					int length = attributes.getInt(9);
					int decimals = attributes.getInt(10);
					boolean readOnly = 'X' == attributes.getChar(4);
					meta.add(declaringClass, attributeName, jcoType, length, decimals, description, childMetaData, null, kind, readOnly, defaultValue);
				}
			}
			meta.comment = commentInfo;
		}	
		finally {
			// The connection goes back before the Jarm monitor is closed. Because this runs in
			// finally, an exception from a nested getClassMetaData or getRecordMetaData call also
			// frees it.
			if (client != null)
				releaseClient(client, destForQueries);
			if (jarm_monitor != null) 
			{
				try {
					jarm_monitor.compAction(className);
					jarm_monitor.endComponent();
					jarm_monitor.endRequest();
				}
				catch(Throwable th) 
				{
					if (Trace.isOn(2)) 
						Trace.fireTrace(2, "[JCoAPI] Exception within JARM component: " + th.toString());
				}	
			}
			lastRemoteQueryTimestamp = System.currentTimeMillis();
		}
		meta.lock();
		return meta;
	}

	
	/**
	 * Strategy with one remote call per object, chosen by partner release. TurboDDICHelper
	 * overrides its query methods and lookupMetadata. constructMetaData and
	 * resolveDynamicRecordMetaData are shared by both, and calls from here to queryClassMetaData
	 * reach the outer class.
	 */
	class DDICHelper
	{
		/**
		 * Builds a template in passes. The first pass reads the interface rows of
		 * RFC_GET_FUNCTION_INTERFACE and counts them per parameter class to size the lists. The
		 * second fills them, resolving unknown types through DDIF_FIELDINFO_GET from release 462
		 * on. Unicode lengths are then derived, and for releases 201 to 459
		 * FUNCTION_IMPORT_INTERFACE supplies the optional flags. The lists are locked into an
		 * AbapFunctionTemplate.
		 */
		JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException
		{
			DefaultListMetaData template_imports;
			DefaultListMetaData template_changing; 
			DefaultListMetaData template_exports;
			DefaultListMetaData template_tables;
			AbapExceptionModel[] exceptions;
			AbapFunctionTemplate functionTemplate = null;
			if (destForQueries == null) 
				throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
			ClientConnection client = null;
			try 
			{
				int version = getVersion();

				JCoFunction rfcGetFunctionInterface = getRfcGetFunctionInterfaceTemplate().getFunction(); 
				rfcGetFunctionInterface.getImportParameterList().setValue(0, functionName);
				if (containsUnicodeInfo)
					rfcGetFunctionInterface.getImportParameterList().setValue(1,"X");

				
				client = getClient(destForQueries, useRepositoryPool);
				String commentInfo = client.getAttributes().getSystemID();
				
				client.execute(rfcGetFunctionInterface, AbapRepository.this);
				JCoTable funint = rfcGetFunctionInterface.getTableParameterList().getTable(0);
				boolean supportsASXML = false;

				int changingCount = 0;
				int importCount = 0;
				int exportCount = 0; 
				int tableCount = 0;
				int exceptionCount = 0;
				int irow;
				for (irow=0; irow < funint.getNumRows(); irow++) 
				{
					funint.setRow(irow);
					char pclass = funint.getChar(0);
					switch(pclass)
					{
					case 'C':
						changingCount++;
						break;
					case 'E':
						exportCount++;
						break;
					case 'I':
						importCount++;
						break;
					case 'T':
						tableCount++;
						break;
					case 'X':
						exceptionCount++;
						break;
					default:
						break;
					}
				}
				template_imports = null;
				template_exports = null;
				template_changing = null;
				template_tables = null;
				exceptions = null;
				if (importCount > 0)
					template_imports = new DefaultListMetaData("INPUT", importCount);
				if (exportCount > 0)
					template_exports = new DefaultListMetaData("OUTPUT", exportCount);
				if (changingCount > 0)
					template_changing = new DefaultListMetaData("CHANGING", changingCount);
				if (tableCount > 0)
					template_tables = new DefaultListMetaData("TABLES", tableCount);
				if (exceptionCount > 0) 
				{
					exceptions = new AbapExceptionModel[exceptionCount];
					// The counter is reset so it serves as the insert index into exceptions during
					// the second pass.
					exceptionCount = 0;
				}
				for (irow=0; irow < funint.getNumRows(); irow++) 
				{
					funint.setRow(irow);
					char pclass = funint.getChar(0);
					// Releases 201 to 459 read column 9 (DEFAULT), because the release-300 layout
					// has no column 11. All others read column 11, which in funint_v2 is OPTIONAL.
					// Only a non-blank first character matters below.
					String pdflt = version > 200 && version < 460 ? funint.getString(9).trim() : funint.getString(11);
					String tabname = funint.getString(2);
					String fieldname = funint.getString(3);
					String stype = funint.getString(4);
					// An empty EXID is passed as a blank, which the unresolved-type branches below
					// expect to yield -1.
					int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
					String sdefault = null;
					String descript = funint.getString(10).trim();
					descript = descript.length() > 0 ? descript : null;
					// An unresolved import, export or changing parameter may name a built-in type
					// in TABNAME. Example: TABNAME "INT8" is at index 19 and maps through '8'.
					if (ptype == -1 && (pclass == 'I' || pclass == 'E' || pclass == 'C'))
					{
						for (int j=0; j < ABAP_TYPES.length && ptype == -1; j++)
						{
						    if (tabname.equals(ABAP_TYPES[j]))
						    	ptype = AbstractMetaData.getJCOType(ABAP_EXIDS[j]);
						}
					}
					// From release 462, unresolved, 17 or 99 parameters other than exceptions and
					// tables are checked against the dictionary. With a FIELDNAME, only DFIES_WA
					// is requested for that single field; its INTTYPE gives the type, and for 17
					// or 99 its ROLLNAME becomes the referenced type name. Without one, only
					// DDOBJTYPE is requested. A 99 parameter without a field name is left as it
					// is.
					if (version >= 462 && pclass != 'X' && pclass != 'T' && (ptype == -1 || ptype == 17 || ptype == 99)) 
					{
						JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
						JCoStructure dfies_wa2 = null; 
						JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
				       	JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
						ddifImports.setValue(0, tabname);
						ddifImports.setValue(1,"X");
						if (fieldname.length() > 0)
						{
							ddifImports.setValue(2, fieldname);
				        	ddifImports.setActive(3, false);
							ddifExports.setActive(1, false);
							ddifExports.setActive(2, false);
							ddifExports.setActive(3, false);
							client.execute(ddifFieldInfoGet, AbapRepository.this);
							dfies_wa2 = ddifExports.getStructure(0); 
							stype = dfies_wa2.getString(13);
							ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
							if (ptype == 17 || ptype == 99) 
					        {
								tabname = dfies_wa2.getString(6);
					        }
						}
						else if (ptype == -1 || ptype == 17) 
						{
							ddifImports.setActive(2, false);
				        	ddifImports.setActive(3, false);
							ddifExports.setActive(0, false);
							ddifExports.setActive(1, false);
							ddifExports.setActive(3, false);
							client.execute(ddifFieldInfoGet, AbapRepository.this);
							
							String ddobjtype = ddifExports.getString(2);
							// INTTAB, TRANSP, POOL and CLUSTER map to 17 and TTYP to 99. Any other
							// object type yields -1, which the class switch below turns into 17.
							if (ddobjtype.equalsIgnoreCase("INTTAB") || ddobjtype.equalsIgnoreCase("TRANSP") || ddobjtype.equalsIgnoreCase("POOL") || ddobjtype.equalsIgnoreCase("CLUSTER"))
								ptype = 17;
							else if (ddobjtype.equalsIgnoreCase("TTYP"))
								ptype = 99;
							else
								ptype = -1;
						}
					}
					// Field names are dropped for unresolved and record-like types, and an empty
					// name becomes null for the rest.
					switch(ptype)
					{
					case -1:
					case 17:
					case 99:
						fieldname = null;
						break;
					default:
						if (fieldname.length() == 0)
							fieldname = null;
						break;
					}
					// Flags: changing 8, export 5, import 2, tables 0, plus 1 when the column read
					// into pdflt starts with a non-blank. Example: an optional import gives 2|1 =
					// 3, an optional changing parameter gives 9.
					int flags = 0;
					switch(pclass) 
					{
						case 'C':
							flags |= 8;
							if (pdflt.length() > 0 && pdflt.charAt(0) != ' ')
								flags |= 1;
							if (ptype == -1)
								ptype = 17;
							sdefault = funint.getString(9);
							sdefault = sdefault.length() > 0 ? sdefault : null;
							// Arguments: name, type, INTLENGTH (column 7) as the non-Unicode
							// length, 0 as the Unicode length (filled in later), DECIMALS (column
							// 8), default, text, flags, referenced type name or null, field name.
							template_changing.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0 ? null : tabname, fieldname, null);
							break;
						case 'E':
							flags |= 5;
							if (ptype == -1)
								ptype = 17;
							template_exports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0 ? null : tabname, fieldname, null);
							break;
						case 'I':
							flags |= 2;
							if (pdflt.length() > 0 && pdflt.charAt(0) != ' ')
								flags |= 1;
							if (ptype == -1)
								ptype = 17;
							sdefault = funint.getString(9);
							sdefault = sdefault.length() > 0 ? sdefault : null;
							template_imports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0 ? null : tabname, fieldname, null);
							break;
						case 'T':
							if (pdflt.length() > 0 && pdflt.charAt(0) != ' ')
								flags |= 1;
							if (ptype == -1)
								ptype = 17;
							// Table parameters never carry a field name.
							template_tables.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0 ? null : tabname, null, null);
							break;
						case 'X':
							ptype=98;
							// An exception without text uses its own name as description.
							if (descript == null)
								descript = funint.getString(1);
							AbapExceptionModel ae = new AbapExceptionModel(funint.getString(1),descript);
							exceptions[exceptionCount++] = ae;
							break;
					}
				}
				// derive the Unicode lengths: character-like types take twice the space, structures and tables are looked up
				if (containsUnicodeInfo)
				{
					// Null lists, for classes without parameters, are skipped.
					AbstractMetaData[] templates = new AbstractMetaData[4];
					templates[0] = template_imports;
					templates[1] = template_exports;
					templates[2] = template_changing;
					templates[3] = template_tables;
					for (int tidx=0; tidx < templates.length; tidx++)
					{
						if (templates[tidx] != null)
						{
		                    int numFields = templates[tidx].numFields;
		                    for(int field = 0; field < numFields; field++)
		                    {
		                        switch(templates[tidx].type[field])
		                        {
		                        case 0:
		                        case 1:
		                        case 3:
		                        case 6:
		                            // Codes 0, 1, 3 and 6 double their length on the Unicode side,
		                            // e.g. 10 becomes 20. Other elementary codes keep the same
		                            // length on both sides.
		                            templates[tidx].length[1][field] = templates[tidx].length[0][field] * 2;
		                            break;
		                        case 17:
		                        case 99:
		                        	if (client != null) 
		                        	{
		                        		// The connection is returned before getRecordMetaData,
		                        		// which may open its own connection for nested queries.
		                        		// This point is reached only when containsUnicodeInfo
		                        		// holds, i.e. above release 463 or at 0, and those
		                        		// releases never enter the 201 to 459 branch below that
		                        		// still uses client.
		                        		releaseClient(client, destForQueries);
		                        		client = null;
		                        	}
			                        JCoRecordMetaData subRecord = getRecordMetaData(templates[tidx].getRecordTypeName(field));
			                        if (subRecord != null) 
			                        {
				                        templates[tidx].length[1][field] = subRecord.getUnicodeRecordLength();
				                        templates[tidx].length[0][field] = subRecord.getRecordLength();
			                        }
			                        else 
			                        {
			                        	// A record that cannot be found leaves both lengths at 0
			                        	// instead of failing the function.
			                        	templates[tidx].length[1][field] = 0;
			                        	templates[tidx].length[0][field] = 0;
			                        }
		                        	break;
		                        default:
		                            templates[tidx].length[1][field] = templates[tidx].length[0][field];
		                        }
		                    }
						}
					}
					// Only templates for 702 and above carry the export that reports basXML
					// support.
					if (version >= 702)
					{
						JCoParameterList exports = rfcGetFunctionInterface.getExportParameterList();
						supportsASXML = exports.getChar(0) == 'X';
					}
				}
				// For releases 201 to 459 the optional flag comes from FUNCTION_IMPORT_INTERFACE.
				// Any non-blank OPTIONAL column sets bit 1 on the import or table with the same
				// name.
				if (version > 200 && version < 460) 
				{
					JCoFunction functionImportInterface = getFunctionImportInterfaceTemplate().getFunction();
					functionImportInterface.getImportParameterList().setValue(0, functionName);
					client.execute(functionImportInterface, AbapRepository.this);
					JCoTable rsimp = functionImportInterface.getTableParameterList().getTable(0);
					for (irow=0; irow < rsimp.getNumRows(); irow++)
					{
						rsimp.setRow(irow);
						String pdflt = rsimp.getString(4).trim();
						if (pdflt.length() != 0)
						{
							String tabname = rsimp.getString(0);
							for (int i=0; i < template_imports.name.length; i++) 
							{
								if (template_imports.name[i].equals(tabname)) 
								{
									template_imports.flags[i] |= 1;
									break;
								}
							}
						}
					}
					JCoTable rstbl = functionImportInterface.getTableParameterList().getTable(1); 
					for (irow=0; irow < rstbl.getNumRows(); irow++) 
					{
						rstbl.setRow(irow);
						String pdflt = rstbl.getString(3).trim();
						if (pdflt.length() != 0) 
						{
							String tabname = rstbl.getString(0);
							for (int i=0; i < template_tables.name.length; i++) 
							{
								if (template_tables.name[i].equals(tabname)) 
								{
									template_tables.flags[i] |= 1;
									break;
								}
							}
						}
					}
				}
				// Each list gets the system ID as comment and is locked before it goes into the
				// template.
				if (template_imports != null) {
					template_imports.comment = commentInfo;
					template_imports.lock();
				}
				if (template_exports != null) {
					template_exports.comment = commentInfo;
					template_exports.lock();
				}
				if (template_changing != null) {
					template_changing.comment = commentInfo;
					template_changing.lock();
				}
				if (template_tables != null) {
					template_tables.comment = commentInfo;
					template_tables.lock();
				}
				functionTemplate = new AbapFunctionTemplate(functionName, template_imports, template_exports, template_changing, template_tables, exceptions, supportsASXML);
			} finally
			{
				// Runs on every exit, so the connection is returned even when a nested DDIF call
				// fails; the earlier release sets client to null to avoid a second return.
				if (client != null) {
					releaseClient(client, destForQueries);
				}
			} 
			return functionTemplate;
		}
		
		
		
	    /**
	     * Branches on the partner release: 200–299 and 300–399 use RFC_GET_STRUCTURE_DEFINITION
	     * with their own layouts, 400–461 use DDIF_FIELDINFO_GET without Unicode data, and 462 and
	     * above use DDIF with an optional Unicode request and nested component handling. Releases
	     * below 200, including an unread 0, return null.
	     */
	    DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
		{
			DefaultRecordMetaData meta = null;
	        ClientConnection client = null;
			try {
				int version = getVersion();
				if (Trace.isOn(8)) 
				{
					StringBuilder buf = new StringBuilder(150);
					buf.append("[JCoAPI] JCoRepository.queryRecordMetaData(").append(recordName).append(") for repository ")
					   .append(name)
					   .append(" version ").append(version)
					   .append(" using ").append(useRepositoryPool ? "repository destination " : "destination ")
				       .append(destination.getDestinationName());
					if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
						buf.append(" for tenant ").append(context.getTenant());
					Trace.fireTrace(8, buf.toString());
				}			
		        client  = getClient(destination, useRepositoryPool);
		        String commentInfo = client.getAttributes().getSystemID();
		        if (version >= 200 && version < 300) {
					JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction(); 
					rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
					client.execute(rfcGetStructureDefinition, AbapRepository.this);
					JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0);
					int num_rows = fields.getNumRows();
					meta = new DefaultRecordMetaData(recordName, num_rows);
					for (int irow=0; irow < num_rows; irow++) 
					{
						fields.setRow(irow);
						String stype = fields.getString(6);
						int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
						// Arguments: FIELDNAME, type, INTLENGTH (4) as length, OFFSET (3) as
						// offset, no Unicode length or offset, DECIMALS (5). The record length
						// comes from the TABLENGTH export.
						meta.add(fields.getString(1), ptype, fields.getInt(4), fields.getInt(3), 0, 0, fields.getInt(5), null, null, null);
					}
					meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0),0);
					fields.firstRow();
		        } else if (version >= 300 && version < 400) {
					JCoFunction rfcGetStructureDefinition = getRfcGetStructureDefinitionTemplate().getFunction(); 
					rfcGetStructureDefinition.getImportParameterList().setValue(0, recordName);
					client.execute(rfcGetStructureDefinition, AbapRepository.this);
					JCoTable fields = rfcGetStructureDefinition.getTableParameterList().getTable(0);
					int num_rows = fields.getNumRows();
					meta = new DefaultRecordMetaData(recordName, num_rows);
					meta.setRecordLength(rfcGetStructureDefinition.getExportParameterList().getInt(0),0);
					for (int irow=0; irow < num_rows; irow++) 
					{
						fields.setRow(irow);
						String stype = fields.getString(6);
						int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
						meta.add(fields.getString(1), ptype, fields.getInt(4), fields.getInt(3), 0, 0, fields.getInt(5), null, null, null);
					}
					fields.firstRow();
		        } else if (version >= 400 && version < 462) {
		        	JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
					JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
			       	JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
					ddifImports.setValue(0, recordName);
					ddifImports.setValue(1,"X");
					// LFIELDNAME, UCLEN, DDOBJTYPE and LINES_DESCR are switched off, leaving the
					// work areas and the field table.
					ddifImports.setActive(2, false);
			       	ddifImports.setActive(3, false);
					ddifExports.setActive(2, false);
					ddifExports.setActive(3, false);
					client.execute(ddifFieldInfoGet, AbapRepository.this);
					JCoStructure x030l_wa = ddifExports.getStructure(1);
					JCoStructure dfies_wa = ddifExports.getStructure(0);
					JCoTable dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);
					int num_rows = dfies_tab.getNumRows();
					// No field rows: the name is assumed to refer to something with a ROLLNAME
					// (DFIES_WA column 6). The call is repeated for that name, and the row count
					// is read again from the same table object.
					if (num_rows == 0)
					{
						ddifImports.setValue(0, dfies_wa.getString(6));
						client.execute(ddifFieldInfoGet, AbapRepository.this);
					}
					num_rows = dfies_tab.getNumRows();
					meta = new DefaultRecordMetaData(recordName, num_rows);
					// TABLEN (index 7) supplies the record length; there is no Unicode length
					// below 462.
					meta.setRecordLength(x030l_wa.getInt(7),0);
					for (int irow=0; irow < num_rows; irow++) 
					{
						dfies_tab.setRow(irow);
						String stype = dfies_tab.getString(13);
						int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
						meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4), 0, 0, dfies_tab.getInt(11), dfies_tab.getString(27), dfies_tab.getString(6), null);
					}
					dfies_tab.firstRow();
		        } else if (version >= 462) {
		        	JCoTable dfies_tab = null;
		        	JCoTable dfies_tab_UC = null;
		        	JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
					JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
			       	JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
		        	// The first request uses the NUC layout when Unicode data is expected;
		        	// otherwise UCLEN stays inactive.
		        	if (containsUnicodeInfo)
		        		ddifImports.setValue(3, ddifFieldInfoGetNUC); // use NUC layout as default
		        	else
		        		ddifImports.setActive(3, false);
					ddifImports.setValue(0, recordName);
					ddifImports.setValue(1,"X");
					ddifImports.setActive(2, false);
					ddifExports.setActive(2, false);
					client.execute(ddifFieldInfoGet, AbapRepository.this);
					JCoStructure dfies_wa = ddifExports.getStructure(0);
					JCoStructure x030l_wa = ddifExports.getStructure(1);
					JCoTable lines_descr = ddifExports.getTable(3);
					dfies_tab = ddifFieldInfoGet.getTableParameterList().getTable(0);
					JCoStructure dfies_wa_UC = null;
					JCoStructure x030l_wa_UC = null;
					JCoTable lines_descr_UC = null;
					if (containsUnicodeInfo)
					{
			        	// A fresh function object for the Unicode request keeps the first call's
			        	// work areas and tables apart from this call's results. The two field
			        	// tables are then walked in step, row by row.
			        	ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
						ddifImports = ddifFieldInfoGet.getImportParameterList();
				       	ddifExports = ddifFieldInfoGet.getExportParameterList();
						ddifImports.setValue(0, recordName);
						ddifImports.setValue(1, "X");
						ddifImports.setActive(2, false);
						ddifImports.setValue(3, ddifFieldInfoGetUC);
						ddifExports.setActive(2, false);
						client.execute(ddifFieldInfoGet, AbapRepository.this);
						dfies_wa_UC = ddifExports.getStructure(0);
						x030l_wa_UC = ddifExports.getStructure(1);
						lines_descr_UC = ddifExports.getTable(3);
						dfies_tab_UC = ddifFieldInfoGet.getTableParameterList().getTable(0);
					}
					meta = new DefaultRecordMetaData(recordName);
					boolean isStructureLineType = false;
					// When TABTYPE (index 11) is 'L', one line descriptor of kind STRU supplies
					// the fields, and its TYPENAME becomes typeName. If there are no field rows at
					// all, DFIES_WA is copied in as a single row, and its ROLLNAME names the type
					// when there are no line descriptors.
					if (x030l_wa.getChar(11) == 'L') 
					{
						if (lines_descr.getNumRows() == 1 && "STRU".equals(lines_descr.getString(1))) 
						{
							dfies_tab = lines_descr.getTable(2);
							if (lines_descr_UC != null)
							{
								dfies_tab_UC = lines_descr_UC.getTable(2);
							}
							meta.typeName = lines_descr.getString(0);
							isStructureLineType = true;
						}
						else if (dfies_tab.getNumRows() == 0)
						{
							dfies_tab.copyFrom(dfies_wa);
							if (dfies_wa_UC != null)
							{
								dfies_tab_UC.copyFrom(dfies_wa_UC);
							}
							if (lines_descr.getNumRows() == 0) 
							{
								String rollName = dfies_wa.getString(6);
								if (rollName.length() > 0)
									meta.typeName = rollName;
							}
						}
					}				
					// FLAG3 (index 16): bit 0 set and bit 1 clear marks the record for
					// Type1MetaData. Example: 0x01 gives true, 0x03 gives false.
					byte flag3 = x030l_wa.getByteArray(16)[0];
					boolean isNestedType1 = (flag3 & 0x01) != 0 && (flag3 & 0x02) == 0;
					// The Unicode record length stays 0 when no Unicode request was made.
					meta.setRecordLength(x030l_wa.getInt(7),x030l_wa_UC==null?0:x030l_wa_UC.getInt(7));
					meta.type1MetaData = isNestedType1 ? new DefaultRecordMetaData.Type1MetaData(false) : null;
					// constructMetaData may return an equal cached instance instead of meta, so
					// meta is reassigned.
					meta = constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC, meta, null, 0, 0, 1);
					if (meta.type1MetaData != null) 
					{
						meta.type1MetaData.constructMetaData(meta);
					}
					// A record whose fields come from a structure line type is also registered
					// under the line type's name, as a copy with its own recName and no typeName.
					if (isStructureLineType) 
					{
						DefaultRecordMetaData meta_new = new DefaultRecordMetaData(meta.typeName);
						meta_new.copy(meta);
						meta_new.recName = meta.typeName;
						meta_new.typeName = null;
						if (meta_new.numOdata > 0 && checkType1(meta_new))
							meta_new.createNestedType1Structure(false);						
				        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
						if (!meta_new.equals(cached))
						{
							addRecordMetaData(meta_new);
						}
					}
					meta.comment = commentInfo;
			        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
					// Added only if the cache does not already hold an equal record under this
					// name.
					if (!meta.equals(cached))
					{
						addRecordMetaData(meta);
					}
		        }
			} finally {
				if (client != null) {
					releaseClient(client, destination);
				}
			} 
			if (meta != null)
			{
				// Locked after the connection is returned, so a failed query leaves nothing
				// locked.
				meta.lock();
			}
			return meta;
		}
	
		/**
		 * Adds fields from dfies_tab starting at its current row, advancing dfies_tab_UC in step.
		 * Components of kind 'S' recurse with the prefix "PARENT-" and their start offsets, so
		 * nested offsets become relative. Example: SUB at offset 40 with rows SUB-A at 40 and
		 * SUB-B at 48 gives a nested record with A at 0 and B at 8. Kinds 'L' and 'T' are resolved
		 * from the cache, from lines_descr, or by further DDIF calls. Returns meta, or an equal
		 * cached instance.
		 */
		DefaultRecordMetaData constructMetaData(ClientConnection client, int version, JCoTable dfies_tab, JCoTable dfies_tab_UC, JCoTable lines_descr, JCoTable lines_descr_UC, DefaultRecordMetaData meta, String lfieldname, int base_offset, int base_offset_UC, int level) throws JCoException 
		{
			int num_rows = dfies_tab.getNumRows();
			// An empty table, or a cursor already past the end, returns meta unchanged and
			// uncached.
			if (num_rows == 0 || dfies_tab.getRow() >= num_rows)
				return meta;
			do 
			{
				// The first row whose LFIELDNAME (index 43) lacks the prefix ends this nesting
				// level. Below level 1 both cursors step back one row, so the caller's nextRow in
				// its loop condition lands on that same row.
				if (lfieldname != null && !dfies_tab.getString(43).startsWith(lfieldname))
				{
					if (level > 1) 
					{
						dfies_tab.previousRow();
						if (dfies_tab_UC != null)
						{
							dfies_tab_UC.previousRow();
						}
					}
					break;
				}
				// COMPTYPE (index 42) exists only in the extended DFIES layout, so this method
				// relies on tables from release 462 or later or from DD_GET_CLIDEP_STRUCT_REMOTE.
				char comptype = dfies_tab.getChar(42);
				String stype = dfies_tab.getString(13);
				int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
				// Without an INTTYPE, the DATATYPE column decides: STRU gives 17, TTYP gives 99,
				// anything else stays -1.
				if (ptype == -1) 
				{
					String datatype = dfies_tab.getString(12);
					if (datatype.equals("STRU"))
            			ptype = 17;
					else if (datatype.equals("TTYP"))
		                ptype = 99;
	            }
				if (ptype != 17 && ptype != 99)
				{
					Object tabMetaData = null;
					// Elementary fields keep their ROLLNAME, or null when it is empty. Code 32
					// instead gets a DynamicRecordMetaData built from REFTABLE (index 14) and this
					// record's name; resolveDynamicRecordMetaData later uses that parent name.
					if (ptype != 32) {
						tabMetaData = dfies_tab.getString(6);
						if (((String)tabMetaData).length() == 0)
							tabMetaData = null;
					}
					else
						tabMetaData = new DynamicRecordMetaData(dfies_tab.getString(14), meta.getName());
					meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC==null?0:dfies_tab_UC.getInt(9), dfies_tab_UC==null?0:dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), tabMetaData, null);
				}
				else
				{
					String rollname = dfies_tab.getString(6);
					// An embedded structure: a new record named after ROLLNAME, sized by this
					// row's INTLEN on each side. The cursors move past the header row before the
					// recursive walk fills it from the following prefixed rows.
					if (comptype == 'S') 
					{
						DefaultRecordMetaData meta_new = new DefaultRecordMetaData(rollname);
						meta_new.setRecordLength(dfies_tab.getInt(9),dfies_tab_UC==null?0:dfies_tab_UC.getInt(9));
						meta_new.type1MetaData = meta.isNestedType1Structure() ? new DefaultRecordMetaData.Type1MetaData(false) : null;
						String lfieldname_new = dfies_tab.getString(43) + "-"; 
						int offset_new = dfies_tab.getInt(4);
						int offset_UC_new = dfies_tab_UC==null?0:dfies_tab_UC.getInt(4);
						meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC==null?0:dfies_tab_UC.getInt(9), dfies_tab_UC==null?0:dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
						dfies_tab.nextRow();
						if (dfies_tab_UC != null) 
							dfies_tab_UC.nextRow();
						constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC, meta_new, lfieldname_new, offset_new, offset_UC_new, level + 1);
						// The nested record gets Type1 metadata built when the parent is a nested
						// Type1 structure, is checked with checkType1 when it has numOdata but the
						// parent does not qualify, and drops it otherwise.
						if (meta.isNestedType1Structure() && meta_new.numOdata > 0) 
							meta_new.type1MetaData.constructMetaData(meta_new);
						else if (meta_new.numOdata > 0)
						{ 
							if (checkType1(meta_new))
								meta_new.createNestedType1Structure(false);
						}
						else
							meta_new.type1MetaData = null;
				    } 
					else if (comptype == 'L' || comptype == 'T') 
					{
						DefaultRecordMetaData meta_new = null;
						if (comptype == 'T') 
						{
							// A 'T' component names the table's line type, which is recorded on
							// the enclosing record.
							meta.typeName = rollname;
						}
						// A type already in the cache is reused. A line component, or a table
						// given as a single TTYP row, becomes a field pointing to it. Otherwise
						// the enclosing record takes over its content, keeping its own recName and
						// pointing typeName at the reused type.
						if (rollname.length() > 0 && containsRecordMetaData(rollname)) 
						{
							meta_new = getRecordMetaData(rollname);
							if (comptype == 'L' || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12))))
							{
								meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC==null?0:dfies_tab_UC.getInt(9), dfies_tab_UC==null?0:dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
							}
							else
							{
								String curr_rec_name = meta.recName;
								meta.copy(meta_new);
								meta.recName = curr_rec_name;
								meta.typeName = meta_new.recName;
							}
						}
						else 
						{
							if (rollname.length() > 0) 
							{
								JCoTable dfies_tab_new = null;
								JCoTable dfies_tab_UC_new = null;
								String typeKindInLinesDescriptor = null;
								String rollname_new = rollname;
								// Searches the line descriptors for the type. A found descriptor
								// that consists of a single 'T' row is followed: an empty ROLLNAME
								// clears the name, a ROLLNAME equal to DOMNAME (index 5) keeps it,
								// and a TTYP keeps the found table while carrying the new name.
								// STRU restarts the search from row 0 with the new name; the
								// increment sits before the test so that irow = 0 really restarts
								// at the first row.
								for (int irow = 0; irow < lines_descr.getNumRows() && dfies_tab_new == null; )
								{
									lines_descr.setRow(irow);
									if (lines_descr_UC != null)
									{
										lines_descr_UC.setRow(irow);
									}
									irow++;
									if (rollname_new.length() > 0 && lines_descr.getString(0).equals(rollname_new))
									{
										dfies_tab_new = lines_descr.getTable(2);
										dfies_tab_new.firstRow();
										typeKindInLinesDescriptor = lines_descr.getString(1);
										if (lines_descr_UC != null)
										{
											dfies_tab_UC_new = lines_descr_UC.getTable(2);
											dfies_tab_UC_new.firstRow();
										}
										String dataType = dfies_tab_new.getString(12);
										String rollNameTemp = dfies_tab_new.getString(6);
										if (dfies_tab_new.getNumRows() == 1 && dfies_tab_new.getString(42).equals("T"))
										{
											if (rollNameTemp.length() == 0)
												rollname_new = null;
											else if (rollNameTemp.equals(dfies_tab_new.getString(5)))
												rollname_new = rollNameTemp;
											else if ("STRU".equals(dataType))
											{
												rollname_new = rollNameTemp;
												dfies_tab_new = null;
												dfies_tab_UC_new = null;
												irow = 0;
											}
											else if ("TTYP".equals(dataType))
												rollname_new = rollNameTemp;
										}
									}
								}
								// An exception follows only when no descriptor was found. A found
								// descriptor for a 'T' component not given as a single TTYP row
								// fills the enclosing record itself.
								if (dfies_tab_new == null || (comptype != 'L' && !(dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12)))))
								{
									if (dfies_tab_new != null && comptype == 'T') 
									{
										// Only X030L_WA is needed here, for the record lengths;
										// DFIES_WA, DDOBJTYPE, LINES_DESCR and the field table are
										// switched off.
										JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
										JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
								       	JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
										ddifImports.setValue(0, rollname);
										ddifImports.setValue(1,"X");
										ddifImports.setActive(2, false);
										if (containsUnicodeInfo)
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
										if (containsUnicodeInfo)
										{
											ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
											ddifImports = ddifFieldInfoGet.getImportParameterList();
									       	ddifExports = ddifFieldInfoGet.getExportParameterList();
											ddifImports.setValue(0, rollname);
											ddifImports.setValue(1,"X");
											ddifImports.setActive(2, false);
											ddifImports.setValue(3, ddifFieldInfoGetUC);
											ddifExports.setActive(0, false);
											ddifExports.setActive(2, false);
											ddifExports.setActive(3, false);
											ddifFieldInfoGet.getTableParameterList().setActive(0, false);
											client.execute(ddifFieldInfoGet, AbapRepository.this);
											x030l_wa_UC = ddifExports.getStructure(1);
										}
										meta.setRecordLength(x030l_wa.getInt(7),x030l_wa_UC==null?0:x030l_wa_UC.getInt(7));
										constructMetaData(client, version, dfies_tab_new, dfies_tab_UC_new, lines_descr, lines_descr_UC, meta, null, 0, 0, level + 1);
										// The filled record is also registered under the resolved
										// line-type name, unless an equal one is cached.
										if (rollname_new != null && rollname_new.length() > 0) 
										{
											meta_new = new DefaultRecordMetaData(rollname_new);
											meta_new.copy(meta);
											meta_new.recName = rollname_new;
											meta_new.typeName = null;
											if (meta_new.numOdata > 0 && checkType1(meta_new))
												meta_new.createNestedType1Structure(false);
											meta_new.comment = client.getAttributes().getSystemID();
									        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
											if (!meta_new.equals(cached))
											{
												addRecordMetaData(meta_new);
											}
										}
										// In a do-while, continue still evaluates the loop
										// condition, so both cursors advance and this component
										// adds no field of its own.
										continue;
									}
									String msg = new StringBuilder(200)
										.append("Could not find referenced or embedded table/structure ")
										.append(rollname).append(" which was requested by ").append(meta.getName())
										.append(", comptype=").append(comptype).toString();
									Trace.fireTraceCritical("[JCoAPI] " + msg);
									throw new JCoException(108, "JCO_ERROR_INTERNAL", msg);
								}
								// A new record for the referenced type, sized by the same two
								// header requests and filled from the descriptor's field rows.
								// typeName carries the name the search ended on.
								meta_new = new DefaultRecordMetaData(rollname);
								meta_new.typeName = rollname_new;
								JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
								JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
						       	JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
								ddifImports.setValue(0, rollname);
								ddifImports.setValue(1,"X");
								ddifImports.setActive(2, false);
								if (containsUnicodeInfo)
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
								if (containsUnicodeInfo)
								{
									ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction(); 
									ddifImports = ddifFieldInfoGet.getImportParameterList();
							       	ddifExports = ddifFieldInfoGet.getExportParameterList();
									ddifImports.setValue(0, rollname);
									ddifImports.setValue(1,"X");
									ddifImports.setActive(2, false);
									ddifImports.setValue(3, ddifFieldInfoGetUC);
									ddifExports.setActive(0, false);
									ddifExports.setActive(2, false);
									ddifExports.setActive(3, false);
									ddifFieldInfoGet.getTableParameterList().setActive(0, false);
									client.execute(ddifFieldInfoGet, AbapRepository.this);
									x030l_wa_UC = ddifExports.getStructure(1);
								}
								meta_new.setRecordLength(x030l_wa.getInt(7),x030l_wa_UC==null?0:x030l_wa_UC.getInt(7));
								constructMetaData(client, version, dfies_tab_new, dfies_tab_UC_new, lines_descr, lines_descr_UC, meta_new, null, 0, 0, level + 1);
								// When the descriptor's kind is STRU and no record exists yet
								// under the resolved name, a copy of the record is cached under
								// that name.
								if (rollname_new != null && rollname_new.length() > 0 && "STRU".equals(typeKindInLinesDescriptor))
								{
							        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(rollname_new);
									if (cached == null)
									{
										DefaultRecordMetaData lineType = new DefaultRecordMetaData(rollname_new);
										lineType.copy(meta_new);
										lineType.recName = rollname_new;
										lineType.typeName = null;
										if (lineType.numOdata > 0 && checkType1(lineType))
											lineType.createNestedType1Structure(false);
										lineType.comment = client.getAttributes().getSystemID();
										addRecordMetaData(lineType);
									}
								}
							}
							// The field points to the record built above. It stays null when
							// ROLLNAME is empty.
							meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC==null?0:dfies_tab_UC.getInt(9), dfies_tab_UC==null?0:dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
						} 
					} 
					else
					{
						// Other component kinds keep their ROLLNAME string as the reference.
						meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, dfies_tab_UC==null?0:dfies_tab_UC.getInt(9), dfies_tab_UC == null?0:dfies_tab_UC.getInt(4) - base_offset_UC, dfies_tab.getInt(11), dfies_tab.getString(27), dfies_tab.getString(6), null);
					}
				} 
			}
		    while (dfies_tab.nextRow() && (dfies_tab_UC == null || dfies_tab_UC.nextRow()));
	        // The walk stops when either cursor reaches its end. Callers must use the returned
	        // object, which is the cached instance whenever an equal record is already cached.
	        meta.comment = client.getAttributes().getSystemID();
	        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
			if (!meta.equals(cached))
			{
				addRecordMetaData(meta);
			}
			else
			{
				meta = cached;
			}
			return meta;
		}

		
		
	    /**
	     * Fills a dynamic record from the fields DD_GET_CLIDEP_STRUCT_REMOTE returns for its
	     * parent structure. They are built without a Unicode table or line descriptors, merged
	     * into meta, and the result is cached. NO_STRUC_IN_THIS_CLIENT just marks the record
	     * resolved with no fields added; other ABAP errors propagate.
	     */
	    void resolveDynamicRecordMetaData(DynamicRecordMetaData meta, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException
		{
			ClientConnection client = null;
			try 
			{
				JCoFunction ddGetClidepStruct = getDdGetClidepStructTemplate().getFunction(); 
				ddGetClidepStruct.getImportParameterList().setValue(0, meta.getParentStruct());
		        client  = getClient(destForQueries, useRepositoryPool);
				client.execute(ddGetClidepStruct,AbapRepository.this);
				JCoTable dfies_tab = ddGetClidepStruct.getExportParameterList().getTable("NTAB_FIELDS");
				JCoTable lines_descr = null;
				DefaultRecordMetaData rmd = new DefaultRecordMetaData(meta.getName());
				constructMetaData(client, getVersion(), dfies_tab, null, lines_descr, lines_descr, rmd, null, 0, 0, 1);
				meta.merge(rmd);
				// Appends the destination's client and system ID to any existing comment text.
				meta.comment = meta.comment + "generic box " + destForQueries.getClient() + "/" + destForQueries.getAttributes().getSystemID();
				meta.setAllTypesResolved();
		        addRecordMetaData(meta);
			}
			catch(AbapException aex) 
			{
				if ("NO_STRUC_IN_THIS_CLIENT".equals(aex.getKey()))
				{
					meta.setAllTypesResolved();
					return;
				}
				throw aex;
			}
			finally 
			{
				if (client != null) 
				{
					releaseClient(client, destForQueries);
				}
				lastRemoteQueryTimestamp = System.currentTimeMillis();	
			}
		}
        
	    
	    /**
	     * Queries each requested function, type and class one by one through the query methods of
	     * the active helper. ABAP errors are recorded per element as "KEY: message" and a null
	     * result as "not found"; any other JCoException stops the whole lookup. There is no
	     * failover here; the outer lookupMetadata supplies it.
	     */
	    RepositoryLoadResult lookupMetadata(String singleFunction, List<String> functions, String singleType, List<String> types, String singleClass, List<String> classes, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	    {
	    	RepositoryLoadResult result = new RepositoryLoadResult();
			if (singleFunction != null)
			{
				try {
					if (queryFunctionTemplate(singleFunction, destination, useRepositoryPool) != null)
						result.add(RepositoryLoadResult.ElementType.FUNCTION, singleFunction, null);
					else
						result.add(RepositoryLoadResult.ElementType.FUNCTION, singleFunction, "function not found");
				}
				catch(AbapException ae) 
				{
					result.add(RepositoryLoadResult.ElementType.FUNCTION, singleFunction, ae.getKey() + ": " + ae.getMessage());				
				}
			}
			if (functions != null)
			{
				for (String function : functions)
				{
					try {
						if (queryFunctionTemplate(function, destination, useRepositoryPool)  != null)
							result.add(RepositoryLoadResult.ElementType.FUNCTION, function, null);
						else
							result.add(RepositoryLoadResult.ElementType.FUNCTION, function, "function not found");
					}
					catch(AbapException ae) 
					{
						result.add(RepositoryLoadResult.ElementType.FUNCTION, function, ae.getKey() + ": " + ae.getMessage());				
					}
				}
			}
			if (singleType != null)
			{
				try {
					if (queryRecordMetaData(singleType, destination, useRepositoryPool) != null)
						result.add(RepositoryLoadResult.ElementType.TYPE, singleType, null);
					else
						result.add(RepositoryLoadResult.ElementType.TYPE, singleType, "type not found");
				}
				catch(AbapException ae) 
				{
					result.add(RepositoryLoadResult.ElementType.TYPE, singleType, ae.getKey() + ": " + ae.getMessage());				
				}
			}
			if (types != null)
			{
				for (String type : types)
				{
					try {
						if (queryRecordMetaData(type, destination, useRepositoryPool) != null)
							result.add(RepositoryLoadResult.ElementType.TYPE, type, null);
						else
							result.add(RepositoryLoadResult.ElementType.TYPE, type, "type not found");
					}
					catch(AbapException ae) 
					{
						result.add(RepositoryLoadResult.ElementType.TYPE, type, ae.getKey() + ": " + ae.getMessage());				
					}
				}
			}
			if (singleClass != null)
			{
				try {
					if (queryClassMetaData(singleClass, destination, useRepositoryPool) != null)
						result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, null);
					else
						result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, "class not found");
				}
				catch(AbapException ae) 
				{
					result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, ae.getKey() + ": " + ae.getMessage());				
				}
			}
			if (classes != null)
			{
				for (String aclass : classes)
				{
					try {
						if (queryClassMetaData(aclass, destination, useRepositoryPool) != null)
							result.add(RepositoryLoadResult.ElementType.CLASS, aclass, null);
						else
							result.add(RepositoryLoadResult.ElementType.CLASS, aclass, "class not found");
					}
					catch(AbapException ae) 
					{
						result.add(RepositoryLoadResult.ElementType.CLASS, aclass, ae.getKey() + ": " + ae.getMessage());				
					}
				}
			}
			return result;
	    }


	}
	
	
	
	
	/**
	 * Uses one RFC_METADATA_GET call per batch instead of one call per object; class queries still
	 * go through SEO_GET_CLIF_REMOTE.
	 */
	class TurboDDICHelper extends DDICHelper
	{

		JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
		{
			// lookupMetadata stores templates through createFunctionTemplate instead of returning
			// them, so the result is read back from the cache. It is null when nothing was stored
			// under that name.
			lookupMetadata(functionName, null, null, null, null, null, destination, useRepositoryPool);
			return AbapRepository.super.getFunctionTemplateFromCache(functionName);
		}
		
		DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
		{
			lookupMetadata(null, null, recordName, null, null, null, destination, useRepositoryPool);
	        return AbapRepository.super.getRecordMetaDataFromCache(recordName);
		}
				
		
		RepositoryLoadResult lookupMetadata(String singleFunction, List<String> functions, String singleType, List<String> types, String singleClass, List<String> classes, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	    {
	    	RepositoryLoadResult result = new RepositoryLoadResult();
	        // The connection is taken before the try block and is returned in finally before any
	        // class queries run.
	        ClientConnection client  = getClient(destination, useRepositoryPool);
	        try {
				// The "[TD]" suffix marks metadata loaded by this helper in its comment.
				String commentInfo = client.getAttributes().getSystemID() + "[TD]";
				JCoFunction rfcMdGet = getRfcMetadataGetTemplate().getFunction(); 
				// Request tables are addressed by name. One row is appended per requested function
				// name, and likewise per type name below.
				JCoTable FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
				if (singleFunction != null)
				{
					FUNCTIONNAMES.appendRow();
					FUNCTIONNAMES.setValue(0, singleFunction);
				}
				if (functions != null)
				{
					for (String function : functions)
					{
						FUNCTIONNAMES.appendRow();
						FUNCTIONNAMES.setValue(0, function);
					}
				}
				JCoTable DATATYPES = rfcMdGet.getTableParameterList().getTable("DATATYPES");
				if (singleType != null)
				{
					DATATYPES.appendRow();
					DATATYPES.setValue(0, singleType);
				}
				if (types != null)
				{
					for (String type : types)
					{
						DATATYPES.appendRow();
						DATATYPES.setValue(0, type);
					}
				}
				rfcMdGet.getImportParameterList().setValue("DEEP", "X");
				rfcMdGet.getImportParameterList().setValue("EVALUATE_LINKS", "X");
				rfcMdGet.getImportParameterList().setValue("GET_CLIENT_DEP_FIELDS", "X");
				rfcMdGet.getImportParameterList().setValue("DO_NOT_RESOLVE_SIMPLE_TYPES", "X");
				client.execute(rfcMdGet,AbapRepository.this);

				// isUnicode is taken from the first character of the partner codepage,
				// requiresUnicode from a release above 467. Both steer the length rules in
				// processFunctions.
				boolean isUnicode = client.getAttributes().getPartnerCodepage().startsWith("4");
				boolean requiresUnicode = client.getAttributes().getPartnerReleaseNumber() > 467;
				// The tables are fetched again after execute and positioned on row 0 before
				// reading.
				FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
				FUNCTIONNAMES.setRow(0);
				JCoTable PARAMS = rfcMdGet.getTableParameterList().getTable("PARAMETERS");
				JCoTable DATATYPESCONT = rfcMdGet.getTableParameterList().getTable("DATATYPESCONT");
				JCoTable INDIRECTTYPES = rfcMdGet.getTableParameterList().getTable("INDIRECTTYPES");
				// Types are processed first because function parameters look up their structures
				// in this map.
				Map<String,DefaultRecordMetaData> typesMap = processTypes(DATATYPESCONT, commentInfo);

				// collect the names of the requested types
				DATATYPES = rfcMdGet.getTableParameterList().getTable("DATATYPES");
				DATATYPES.setRow(0);
				ArrayList<String> allRequestedTypes = new ArrayList<String>();
				if (DATATYPES.getNumRows() > 0) 
				{
					DATATYPES.setRow(0);
					do 
					{
						String tabName = DATATYPES.getString("TABNAME");
						String fieldName = DATATYPES.getString("FIELDNAME");
						// A field reference is recorded as "TAB-FIELD", e.g. TABNAME "T1" and
						// FIELDNAME "F" give "T1-F". Only its type from INDIRECTTYPES, if listed
						// there, is checked for presence below.
						if (fieldName.length() > 0)
						{
							tabName += "-" + fieldName;
							String findIndirectType = findIndirectType(DATATYPES.getString("TABNAME"), fieldName, INDIRECTTYPES);
							if (findIndirectType != null) {
								allRequestedTypes.add(findIndirectType);
							}
						}
						else allRequestedTypes.add(tabName);
						result.add(RepositoryLoadResult.ElementType.TYPE, tabName, null);
					}
					while (DATATYPES.nextRow());
				}
				   
				// A requested type that is missing raises a JCoRuntimeException, which the
				// JCoException-based failover does not catch.
				addAllTypes(typesMap, allRequestedTypes);
				processFunctions(FUNCTIONNAMES, PARAMS, INDIRECTTYPES, typesMap, requiresUnicode, isUnicode, commentInfo);
				FUNCTIONNAMES = rfcMdGet.getTableParameterList().getTable("FUNCTIONNAMES");
				FUNCTIONNAMES.setRow(0);
				if (FUNCTIONNAMES.getNumRows() > 0) 
				{
					FUNCTIONNAMES.setRow(0);
					do {
						// Every function returned in FUNCTIONNAMES is first recorded as
						// successful.
						result.add(RepositoryLoadResult.ElementType.FUNCTION, FUNCTIONNAMES.getString("FUNCTIONNAME"), null);
					} while (FUNCTIONNAMES.nextRow());
				}
		        JCoTable FUNC_ERRORS = rfcMdGet.getTableParameterList().getTable("FUNC_ERRORS");
		        if (FUNC_ERRORS.getNumRows() > 0) {
			        FUNC_ERRORS.setRow(0);
					do {
						String error = FUNC_ERRORS.getString("EXCEPTION");
						// FU_NOT_FOUND and NO_RFC_FUNC become short texts; other keys keep their
						// key and text. Since the result maps use put, this entry replaces an
						// earlier success for the same name, and querySuccessful turns false.
						if ("FU_NOT_FOUND".equals(error))
							error = "not found";
						else if ("NO_RFC_FUNC".equals(error))
							error = "not RFC enabled";
						else error = "could not be queried. Caused by " + error + ": " + FUNC_ERRORS.getString("EXCEPTION_TEXT");
						result.add(RepositoryLoadResult.ElementType.FUNCTION, FUNC_ERRORS.getString("FUNCNAME"), error);
					} while (FUNC_ERRORS.nextRow());
				}
		        JCoTable DD_ERRORS = rfcMdGet.getTableParameterList().getTable("DD_ERRORS");
		        if (DD_ERRORS.getNumRows() > 0) 
		        {
					DD_ERRORS.setRow(0);
					do 
					{
						String typeName = DD_ERRORS.getString("TABNAME");
						String field = DD_ERRORS.getString("FIELDNAME");
						// Type errors are keyed like requested field references, "TAB-FIELD" when
						// a field name is present.
						if (field.length() > 0)
							typeName += "-" + field;
						String error = DD_ERRORS.getString("EXCEPTION");
						if ("NOT_FOUND".equals(error))
							error = "not found";
						else error = "could not be queried. Caused by " + error + ": " + DD_ERRORS.getString("EXCEPTION_TEXT");
						result.add(RepositoryLoadResult.ElementType.TYPE, typeName, error);
					} while (DD_ERRORS.nextRow());
				}
	        } finally {
	        	if (client != null)
	        	{
	            	releaseClient(client, destination);
	        	}
			}
			// Classes are queried one at a time after the connection was returned, using the outer
			// queryClassMetaData.
			if (singleClass != null)
			{
				try {
					if (queryClassMetaData(singleClass, destination, useRepositoryPool) != null)
						result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, null);
					else
						result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, "class not found");
				}
				catch(AbapException ae) 
				{
					result.add(RepositoryLoadResult.ElementType.CLASS, singleClass, ae.getKey() + ": " + ae.getMessage());				
				}
			}
			if (classes != null)
			{
				for (String aclass : classes)
				{
					try {
						if (queryClassMetaData(aclass, destination, useRepositoryPool) != null)
							result.add(RepositoryLoadResult.ElementType.CLASS, aclass, null);
						else
							result.add(RepositoryLoadResult.ElementType.CLASS, aclass, "class not found");
					}
					catch(AbapException ae) 
					{
						result.add(RepositoryLoadResult.ElementType.CLASS, aclass, ae.getKey() + ": " + ae.getMessage());				
					}
				}
			}
			return result;
	    }
		
		/**
		 * Walks FUNCTIONNAMES and collects each function's rows from PARAMS, which share a cursor
		 * across functions. A function's template is built when the next function starts and once
		 * more after the loop. When the cursor does not sit on the current function's rows, PARAMS
		 * is scanned from row 0. If no row matches, the inner loop stops at once and the function
		 * gets a template without parameter lists.
		 */
		void processFunctions(JCoTable FUNCTIONNAMES, JCoTable PARAMS, JCoTable INDIRECTTYPES, Map<String,DefaultRecordMetaData> typesMap, boolean requiresUnicode, boolean isUnicode, String commentInfo)
		{
			JCoListMetaData imports = null;
			JCoListMetaData changing = null;
			JCoListMetaData exports = null;
			JCoListMetaData tables = null;
			List<AbapExceptionModel> exceptionsList = null;
			String currentFunctionName = null;
			boolean supportsASXML = false;
         	for (int f=0; f < FUNCTIONNAMES.getNumRows(); f++) 
         	{
         		FUNCTIONNAMES.setRow(f);
	        	if (currentFunctionName != null) 
				{
					createFunctionTemplate(currentFunctionName, imports, exports, changing, tables, exceptionsList, supportsASXML, commentInfo, typesMap);
				}
				currentFunctionName = FUNCTIONNAMES.getString(0);
				imports = JCo.createListMetaData("INPUT");
				exports = JCo.createListMetaData("OUTPUT");
				changing = JCo.createListMetaData("CHANGING");
				tables = JCo.createListMetaData("TABLES");
				exceptionsList = new ArrayList<AbapExceptionModel>();
				supportsASXML =  FUNCTIONNAMES.getChar("BASXML_SUPPORTED") == 'X';
				
				if (PARAMS.getRow() >= PARAMS.getNumRows())
					continue;
				if (!currentFunctionName.equals(PARAMS.getString("FUNCNAME")))
				{
					// try finding all function parameters for function in this data set
					for (int p=0; p < PARAMS.getNumRows(); p++) 
					{
						PARAMS.setRow(p);
						if (currentFunctionName.equals(PARAMS.getString("FUNCNAME")))
							break;
					}
				}
				do 
				{
					if (!currentFunctionName.equals(PARAMS.getString("FUNCNAME")))
						break;
					char PARAMCLASS = PARAMS.getChar("PARAMCLASS");   
					String name = PARAMS.getString("PARAMETER");
					String tabMetaData = PARAMS.getString("TABNAME");
					Object tabMetaDataObject = tabMetaData;
					String fieldName = PARAMS.getString("FIELDNAME");
				
					// When EXID yields no type, exceptions get 98. Imports, exports and changing
					// parameters with a FIELDNAME are resolved along the field path in typesMap,
					// and tabMetaData becomes the field's record type name. Otherwise the built-in
					// names in ABAP_TYPES are tried.
					int type = AbstractMetaData.getJCOType(PARAMS.getChar("EXID"));
					if (type == -1)
					{
						if (PARAMCLASS == 'X') 
						{
							type=98;
						}
						else if (PARAMCLASS == 'I' || PARAMCLASS == 'E' || PARAMCLASS == 'C') 
						{
							if (fieldName.length() != 0)
							{
								String[] dataTypeName = new String[1];
								type = getFieldRecordMetaData(typesMap.get(tabMetaData), fieldName, typesMap, dataTypeName);
								tabMetaData = dataTypeName[0];
							}
							if (type == -1)
							{
								for (int j=0; j < ABAP_TYPES.length && type == -1; j++)
								{
								    if (tabMetaData.equals(ABAP_TYPES[j]))
								    	type = AbstractMetaData.getJCOType(ABAP_EXIDS[j]);
								}
							}
						}
					}
					// INTLENGTH is taken as reported and split per side for character-like codes
					// 0, 1, 3 and 6. A Unicode partner reports Unicode bytes, so 20 gives a
					// non-Unicode 10. A non-Unicode partner's 10 gives a Unicode 20. Releases up
					// to 467 get Unicode length 0.
					int nucByteLength = PARAMS.getInt("INTLENGTH");
					int ucByteLength = nucByteLength;
					int decimals = PARAMS.getInt("DECIMALS");
					String defaults = PARAMS.getString("DEFAULT");
					if (defaults.length() == 0)
						defaults = null;
					String description = PARAMS.getString("PARAMTEXT");
					if (description.length() == 0)
						description = null;
					char isOptional = PARAMS.getChar("OPTIONAL");
					
					
					switch(type) 
					{
					case -1:
			        	throw new JCoRuntimeException(136, "Invalid type " + PARAMS.getChar("EXID") + 
	                			                              " returned for parameter " + name + " by RFC_METADATA_GET");
					case 0:
					case 1:
					case 3:
					case 6:
						if (isUnicode) 
							nucByteLength = ucByteLength / 2;
						else 
							ucByteLength = nucByteLength * 2;
						if (!requiresUnicode) 
							ucByteLength = 0;
						break;
					case 16:
					case 17:
					case 31:
					case 32:
					case 99:
						// Record-like parameters take their lengths and metadata object from
						// typesMap, after mapping "TAB-FIELD" through INDIRECTTYPES. A missing
						// entry raises a JCoRuntimeException.
						if (fieldName.length() != 0)
						{
							String realType = findIndirectType(tabMetaData, fieldName, INDIRECTTYPES);
							if (realType != null)
								tabMetaData = realType;
						}
						DefaultRecordMetaData tabMD = typesMap.get(tabMetaData);
						if (tabMD != null)
						{
							nucByteLength = tabMD.getRecordLength();
							ucByteLength = requiresUnicode ? tabMD.getUnicodeRecordLength() : 0;
							tabMetaDataObject = tabMD;
						}
						else 
						{
				        	throw new JCoRuntimeException(136, "Incomplete metadata returned by RFC_METADATA_GET. Missing data for " + tabMetaData + (fieldName.length()!=0 ? "-" + fieldName : ""));
						}
						break;
					case 29:
					case 30:
						// Codes 29 and 30 always take 8 bytes, mirrored on the Unicode side only
						// when required.
						nucByteLength = 8;
						ucByteLength = requiresUnicode ? nucByteLength : 0; 
						break;
					default:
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

		            // Same flag values as the base helper, but optional now means the OPTIONAL
		            // column is not a blank.
		            int flags = 0;
					switch(PARAMCLASS) 
					{
						case 'C':
							flags |= 8;
							if (isOptional != ' ')
								flags |= 1;
							changing.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
							break;
						case 'E':
							flags |= 5;
							exports.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
							break;
						case 'I':
							flags |= 2;
							if (isOptional != ' ')
								flags |= 1;
							imports.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
							break;
						case 'T':
							if (isOptional != ' ')
								flags |= 1;
							tables.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, null, null);
							break;
						case 'X':
							if (description == null)
								description = name;
							exceptionsList.add(new AbapExceptionModel(name,description));
							break;
					}
				} while(PARAMS.nextRow());
			}
			if (currentFunctionName != null) 
			{
				createFunctionTemplate(currentFunctionName, imports, exports, changing, tables, exceptionsList, supportsASXML, commentInfo, typesMap);
			}
		}
		
		/**
		 * Empty lists become null. The rest get the comment, when they are DefaultListMetaData,
		 * and are locked. The template is cached through addFunctionTemplate and also returned.
		 */
		JCoFunctionTemplate createFunctionTemplate(String functionName, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables, List<AbapExceptionModel> exceptionsList, boolean supportsASXML, String commentInfo, Map<String,DefaultRecordMetaData> types)
		{
			AbapExceptionModel[] exceptions = null;
			AbapFunctionTemplate template;
			
			int exceptionsLen = exceptionsList.size();
			if(exceptionsLen > 0)
			{
				exceptions = new AbapExceptionModel[exceptionsLen];
				exceptionsList.toArray(exceptions);
			}
			if (imports.getFieldCount() == 0) 
			{
				imports = null;
			}
			else 
			{
				if (imports instanceof DefaultListMetaData)
					((DefaultListMetaData)imports).comment = commentInfo;
				imports.lock();
			}
			if (exports.getFieldCount() == 0) 
			{
				exports = null;
			}
			else 
			{
				if (exports instanceof DefaultListMetaData)
					((DefaultListMetaData)exports).comment = commentInfo;
				exports.lock();
			}
			if (changing.getFieldCount() == 0) 
			{
				changing = null;
			}
			else 
			{
				if (changing instanceof DefaultListMetaData)
					((DefaultListMetaData)changing).comment = commentInfo;
				changing.lock();
			}
			if (tables.getFieldCount() == 0)
			{
				tables = null;
			}
			else 
			{
				if (tables instanceof DefaultListMetaData)
					((DefaultListMetaData)tables).comment = commentInfo;
				tables.lock();
			}
			template = new AbapFunctionTemplate(functionName, imports, exports, changing, tables, exceptions, supportsASXML);
			addFunctionTemplate(template);
			return template;
		}
		
		/**
		 * Fails if any requested type is absent. Every 17 and 99 field is then linked to the map
		 * entry named by its record type name. After that, records with numOdata are checked with
		 * checkType1, and every record is locked and cached.
		 */
		private void addAllTypes(Map<String, DefaultRecordMetaData> types, List<String> additionalTypes)
		{
			if (additionalTypes != null)
			{
				for (String requestedType : additionalTypes)
				{
					DefaultRecordMetaData recordMetaData = types.get(requestedType);
					if (recordMetaData == null)
				        throw new JCoRuntimeException(136, "Type " + requestedType + " not found in returned metadata set");
				}
			}
			DefaultRecordMetaData[] allTypes = types.values().toArray(new DefaultRecordMetaData[0]);
			for (int i=0; i < allTypes.length; i++) 
			{
				for (int j=0; j <  allTypes[i].numFields; j++)
				{
					int type;
					if ((type = allTypes[i].getType(j)) == 17 ||  type == 99) 
					{
						if (allTypes[i].getRecordTypeName(j) == null) 
							throw new JCoRuntimeException(136, allTypes[i].getName() + " field " + i + " (" + allTypes[i].getName(j) + ") is table or structure, but type name not found in returned metadata");
						DefaultRecordMetaData recordMetaData = types.get(allTypes[i].getRecordTypeName(j));
						if (recordMetaData == null)
				        	throw new JCoRuntimeException(136, allTypes[i].getName() + " field " + i + " (" + allTypes[i].getName(j) + ") type " + allTypes[i].getRecordTypeName(j) + " not found in returned metadata set");
						allTypes[i].tabMeta[j] = recordMetaData;
					}
				}
			}
			for (int i=0; i < allTypes.length; i++) 
			{
				if (allTypes[i].numOdata > 0 && checkType1(allTypes[i])) 
					allTypes[i].markAsNestedType1Structure();
			}
			for (int i=0; i < allTypes.length; i++) 
			{
				allTypes[i].lock();
				addRecordMetaData(allTypes[i]);
			}
		}
	
		/**
		 * Builds one record per TYPENAME from the DATATYPESCONT rows, so the rows of one type must
		 * be consecutive: a new record starts whenever the name changes, and its lengths come from
		 * that row's TABLENGTH columns. Rows of kind '_' are skipped.
		 */
		Map<String,DefaultRecordMetaData> processTypes(JCoTable DATATYPESCONT, String commentInfo) 
		{
			Hashtable<String,DefaultRecordMetaData> types = new Hashtable<String,DefaultRecordMetaData>();
			List<DefaultRecordMetaData> likeTypes = new ArrayList<DefaultRecordMetaData>();
			DefaultRecordMetaData md = null;
			for (int i=0; i < DATATYPESCONT.getNumRows(); i++) 
			{
				DATATYPESCONT.setRow(i);
				char compType = DATATYPESCONT.getChar("COMPTYPE");
				if (compType != '_') 
				{
					String typeName = DATATYPESCONT.getString("TYPENAME");
					String name = DATATYPESCONT.getString("FIELDNAME");
					int typeT = AbstractMetaData.getJCOType(DATATYPESCONT.getChar("INTTYPE"));
					if (typeT == -1)
					    throw new RuntimeException("Undefined comptype");
					int nucByteLength = DATATYPESCONT.getInt("INTLEN");
					int ucByteLength = DATATYPESCONT.getInt("INTLEN_UC");
					int nucByteOffset = DATATYPESCONT.getInt("OFFSET");
					int ucByteOffset = DATATYPESCONT.getInt("OFFSET_UC");
					int decimals = DATATYPESCONT.getInt("DECIMALS");
					String description = DATATYPESCONT.getString("DESCRIPTION");
					String tabMetaData = DATATYPESCONT.getString("FIELDTYPE");

					if (md == null || !md.getName().equals(typeName)) 
					{    
						md = new DefaultRecordMetaData(typeName);
						md.comment = commentInfo;
						int tabLength = DATATYPESCONT.getInt("TABLENGTH");
						int tabLengthUc = DATATYPESCONT.getInt("TABLENGTH_UC");	
						md.setRecordLength(tabLength, tabLengthUc);
						// A table type keeps its FIELDTYPE as line type. If its row type code is
						// 17, it is held back and later replaced by a copy of its line record.
						// Example: TT whose first row has FIELDTYPE "S1" becomes a copy of S1
						// named TT, with line type S1 and S1's lengths.
						if (compType == 'T')
						{ 
							if (tabMetaData.length() > 0) {
								md.setLineType(tabMetaData);
							}
							if (typeT == 17) {
								likeTypes.add(md);
							}
							else {
								types.put(typeName, md);
							}
						} 
						else
						{
							types.put(typeName, md);
						}
					} 
				    md.add(name, typeT, nucByteLength, nucByteOffset, ucByteLength, ucByteOffset, decimals, description, tabMetaData, null);
				} 
			}
			for (JCoRecordMetaData lT : likeTypes)
			{
				String newRecordName = lT.getName();
				md = new DefaultRecordMetaData(newRecordName);
				DefaultRecordMetaData type = types.get(lT.getRecordTypeName(0));
				md.copy(type);
				md.recName = newRecordName;
				md.comment = commentInfo;
				md.setLineType(type.getName());
				md.setRecordLength(type.getRecordLength(), type.getUnicodeRecordLength());
				types.put(md.getName(),md);
			}
			return types;
		}
		
		/**
		 * Linear scan of TABNAME, FIELDNAME and FIELDTYPE rows; null when no row matches both
		 * names.
		 */
		String findIndirectType(String tabName, String fieldName, JCoTable INDIRECTTYPES)
		{
			for (int i=0; i < INDIRECTTYPES.getNumRows(); i++)
			{
				INDIRECTTYPES.setRow(i);
				if (tabName.equals(INDIRECTTYPES.getString(0)) && fieldName.equals(INDIRECTTYPES.getString(1)))
					return INDIRECTTYPES.getString(2);
			}
			return null;
		}
		
		/**
		 * Follows a dashed field path from the container record. Example: "ADDR-CITY" steps into
		 * the record for ADDR, taken from the field itself or from typesMap by type name, then
		 * returns CITY's type and writes its record type name into typeName[0]. A segment the
		 * container lacks is skipped. A null container gives -1 and leaves typeName untouched.
		 */
		private int getFieldRecordMetaData(DefaultRecordMetaData containerRecordMetaData, String fieldName, Map<String,DefaultRecordMetaData> typesMap, String[] typeName)
		{
			int fieldType = -1;
			if (containerRecordMetaData != null) 
			{
		        int indexOFDash;
		        int afterLastIndexOfDash = 0;
		        for(indexOFDash = fieldName.indexOf('-'); 
		        	indexOFDash > 0; 
		        	indexOFDash = fieldName.indexOf('-', afterLastIndexOfDash)) 
		        {
		            String currentField = fieldName.substring(afterLastIndexOfDash, indexOFDash);
		            if (containerRecordMetaData.hasField(currentField)) 
		            {
		            	DefaultRecordMetaData nestedContainerRecordMetaData = (DefaultRecordMetaData) containerRecordMetaData.getRecordMetaData(currentField);
		            	if (nestedContainerRecordMetaData == null)
		            		nestedContainerRecordMetaData = typesMap.get(containerRecordMetaData.getRecordTypeName(currentField));
		            	if (nestedContainerRecordMetaData == null)
		            		throw new JCoRuntimeException(136, "Incomplete metadata returned by RFC_METADATA_GET. Missing data for nested metadata " + containerRecordMetaData.getRecordTypeName(currentField));
		            	containerRecordMetaData = nestedContainerRecordMetaData;
		            }
		            afterLastIndexOfDash = indexOFDash + 1;
		        }

		        String lastFieldName = fieldName.substring(afterLastIndexOfDash);
		        fieldType = containerRecordMetaData.getType(lastFieldName);
		        typeName[0] = containerRecordMetaData.getRecordTypeName(lastFieldName);
			}
			
			return fieldType;
		}
	}
	

	
	/**
	 * Same failover as the single-object query methods. Each destination gets the whole batch
	 * through the helper's lookupMetadata.
	 */
	JCoRepositoryQueryResult lookupMetadata(List<String> functions, List<String> types, List<String> classes) throws JCoException
	{
		JCoException originException = null;
		JCoRepositoryQueryResult result = null;
		InternalDestination currentDestination = destinationList.getCurrentDestination();
		try 
		{ 
			result = ddicHelper.lookupMetadata(null, functions, null, types, null, classes, currentDestination, true);
		}
		catch(JCoException ex)
		{
			switch(ex.getGroup())
			{
			case 102:
			case 103:
			case 104:
			case 106:
			case 180:
				if (destinationList.size() > 1) 
				{
					originException = ex;
					break;
				}
			default:
				throw ex;
			}
		}
		if (originException != null) 
		{
			ArrayList<JCoException> excList = new ArrayList<JCoException>();
			excList.add(originException);
			boolean throwException = true; 
			Iterator<InternalDestination> it = destinationList.iterator();
			while (it.hasNext())
			{
				InternalDestination destination = it.next();
				if (destination == currentDestination) 
					continue;
				try {
					result = ddicHelper.lookupMetadata(null, functions, null, types, null, classes, destination, true);
				}
				catch(JCoException ex)
				{
					switch(ex.getGroup())
					{
					case 102:
					case 103:
					case 104:
					case 106:
					case 180:
						excList.add(ex);
						continue;
					default:
						throw ex;
					}
				}
				throwException = false;
				destinationList.replaceCurrentDestination(currentDestination, destination);
			}
			if (throwException)
			{
				StringBuilder buf = new StringBuilder("Unable to query function template, caused by");
				Iterator<JCoException> it1 = excList.iterator();
				while (it1.hasNext())
				{
					buf.append(JCoRuntime.CRLF).append(it1.next().toString());
				}
				throw new JCoException(originException.getGroup(), originException.getKey(), buf.toString());
			}
		}
		return result;
	}
	
	
	/**
	 * The layout is chosen once, by release: 702 and above or an unknown 0 get the export list as
	 * well, 500 and 400 use the v5 and v4 tables, 300 and 200 the v3 and v2 tables. Releases from
	 * 1 to 199 leave the field null.
	 */
	JCoFunctionTemplate getRfcGetFunctionInterfaceTemplate()
	{
		if (getFunctionInterfaceTemplate == null)
		{
			int version = getVersion();
			if (version >= 702 || version == 0) 
			{ 
		        getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE",
		        		getFunctionInterfaceImports,
		        		getFunctionInterfaceExports,
		        		null,
						getFunctionInterfaceTables_v5,
						(AbapExceptionModel[]) null,
						false);
			}
			else if (version >= 500)
		    {
		        getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE",
		        		getFunctionInterfaceImports,
		        		null,
		        		null,
						getFunctionInterfaceTables_v5,
						(AbapExceptionModel[]) null,
						false);
		    }
			else if (version >= 400) 
			{
				getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE",
		        		getFunctionInterfaceImports,
		        		null,
		        		null,
						getFunctionInterfaceTables_v4,
						(AbapExceptionModel[]) null,
						false);
			}
		    else if (version >= 300) 
		    {
		        getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE",
		        		getFunctionInterfaceImports,
		        		null,
		        		null,
						getFunctionInterfaceTables_v3,
						(AbapExceptionModel[]) null,
						false);
		    }
		    else if (version >= 200) 
		    {
		        getFunctionInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_FUNCTION_INTERFACE",
		        		getFunctionInterfaceImports,
		        		null,
		        		null,
						getFunctionInterfaceTables_v2,
						(AbapExceptionModel[]) null,
						false);
		    }
		}
		return getFunctionInterfaceTemplate;
	}
	
	
	/**
	 * Export and table layouts follow the release: below 462 the release-4 pair, 462 to 499 the
	 * extended DFIES with the old header, from 500 both extended.
	 */
	JCoFunctionTemplate getDdifFieldInfoGetTemplate()
	{
		if (ddifFieldInfoGetTemplate == null)
		{
			DefaultListMetaData exp = null;
			DefaultListMetaData tab = null;
			int version = getVersion();
			if (version < 462) 
			{
				exp = ddifFieldInfoGetExports_v4;
				tab = ddifFieldInfoGetTables_v4;
			}
			else if (version < 500)
			{
				exp = ddifFieldInfoGetExports_v462;
				tab = ddifFieldInfoGetTables_v5;
			}
			else 
			{
				exp = ddifFieldInfoGetExports_v5;
				tab = ddifFieldInfoGetTables_v5;
			}
			ddifFieldInfoGetTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("DDIF_FIELDINFO_GET",
	        		ddifFieldInfoGetImports,
	        		exp,
	        		null,
					tab,
					(AbapExceptionModel[]) null,
					false);
		}
		return ddifFieldInfoGetTemplate;
	}

	
	JCoFunctionTemplate getFunctionImportInterfaceTemplate()
	{
		if (functionImportInterfaceTemplate == null)
		{
			functionImportInterfaceTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("FUNCTION_IMPORT_INTERFACE",
	        		functionImportInterfaceImports,
	        		null,
	        		null,
					functionImportInterfaceTables,
					(AbapExceptionModel[]) null,
					false);
		}
		return functionImportInterfaceTemplate;
	}
	
	
	/**
	 * Only releases 200 to 399 get a template; all others keep null.
	 */
	JCoFunctionTemplate getRfcGetStructureDefinitionTemplate()
	{
		if (getStructureDefinitionTemplate == null)
		{
			int version = getVersion();
		    if (version >= 200 && version < 300) 
		    {
		    	getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION",
		        		getStructureDefinitionImports_v2,
		        		getStructureDefinitionExports,
		        		null,
						getStructureDefinitionTables_v2,
						(AbapExceptionModel[]) null,
						false);
		    }
		    else if (version >= 300 && version < 400) 
		    {
		    	getStructureDefinitionTemplate = JCoRuntimeFactory.getRuntime().createFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION",
		        		getStructureDefinitionImports_v3,
		        		getStructureDefinitionExports,
		        		null,
						getStructureDefinitionTables_v3,
						(AbapExceptionModel[]) null,
						false);
		    }
		}
		return getStructureDefinitionTemplate;
	}
	
	
	JCoFunctionTemplate getSeoGetClifRemoteTemplate()
	{
		if (seoGetClifRemoteTemplate == null)
		{
			// The declared CLASS_NOT_FOUND exception is the key getClassMetaData treats as "no
			// such class".
			seoGetClifRemoteTemplate = new AbapFunctionTemplate("SEO_GET_CLIF_REMOTE",
        		seoGetClifRemoteImports,
        		seoGetClifRemoteExports,
        		null,
				null,
				new AbapExceptionModel[] { 
					new AbapExceptionModel("CLASS_NOT_FOUND", "class not found") 
				},
				false);
		}
		return seoGetClifRemoteTemplate;
	}


	JCoFunctionTemplate getDdGetClidepStructTemplate()
	{
		if (ddGetClidepStructTemplate == null)
		{
			// NO_STRUC_IN_THIS_CLIENT is the key resolveDynamicRecordMetaData accepts as
			// "resolved, no fields".
			ddGetClidepStructTemplate = new AbapFunctionTemplate("DD_GET_CLIDEP_STRUCT_REMOTE",
        		ddGetClidepStructImports,
        		ddGetClidepStructExports,
        		null,
				null,
				new AbapExceptionModel[] { 
					new AbapExceptionModel("NO_GENERIC_BOX_EXISTS", "structure does not contain any generic boxes"),
					new AbapExceptionModel("WRONG_STATE_OF_CI", "WRONG_STATE_OF_CI"),
					new AbapExceptionModel("WRONG_STATE_OF_STRUCT", "WRONG_STATE_OF_STRUCT"),
					new AbapExceptionModel("NO_STRUC_IN_THIS_CLIENT", "no generic boxes defined in the current client")
				},
				false);
		}
		return ddGetClidepStructTemplate;
	}


	/**
	 * Builds the RFC_METADATA_GET interface locally on first use. All six imports take the same
	 * flag value 3, and the eight tables have the row layouts whose column names TurboDDICHelper
	 * reads by name.
	 */
	JCoFunctionTemplate getRfcMetadataGetTemplate()
	{
		if (rfcMetadataGetTemplate == null)
		{
		    DefaultRecordMetaData RFCFUNCTIONNAME = new DefaultRecordMetaData("RFCFUNCTIONNAME", 4); 
		    RFCFUNCTIONNAME.add("FUNCTIONNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFCFUNCTIONNAME.add("BASXML_SUPPORTED", 0, 1, 30, 2, 60, 0, null, null, null);
		    RFCFUNCTIONNAME.add("UDAT", 1, 8, 31, 16, 62, 0, null, null, null);
		    RFCFUNCTIONNAME.add("UTIME", 3, 6, 39, 12, 78, 0, null, null, null);
		    RFCFUNCTIONNAME.setRecordLength(45,96);
		    RFCFUNCTIONNAME.lock();
		    DefaultRecordMetaData RFC_MD_DDIC_NAME = new DefaultRecordMetaData("RFC_MD_DDIC_NAME", 2); 
		    RFC_MD_DDIC_NAME.add("TABNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_MD_DDIC_NAME.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_MD_DDIC_NAME.setRecordLength(60,120);
		    RFC_MD_DDIC_NAME.lock();
		    DefaultRecordMetaData RFC_METADATA_PARAMS = new DefaultRecordMetaData("RFC_METADATA_PARAMS", 13); 
		    RFC_METADATA_PARAMS.add("FUNCNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("PARAMCLASS", 0, 1, 32, 2, 60, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("PARAMETER", 0, 30, 33, 60, 62, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("TABNAME", 0, 30, 63, 60, 122, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("FIELDNAME", 0, 30, 93, 60, 182, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("EXID", 0, 1, 123, 2, 242, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("POSITION", 8, 4, 124, 4, 244, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("OFFSET", 8, 4, 128, 4, 248, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("INTLENGTH", 8, 4, 132, 4, 252, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("DECIMALS", 8, 4, 136, 4, 256, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("DEFAULT", 0, 21, 140, 42, 260, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("PARAMTEXT", 0, 79, 161, 158, 302, 0, null, null, null);
		    RFC_METADATA_PARAMS.add("OPTIONAL", 0, 1, 240, 2, 460, 0, null, null, null);
		    RFC_METADATA_PARAMS.setRecordLength(244,464);
		    RFC_METADATA_PARAMS.lock();
		    DefaultRecordMetaData RFC_METADATA_DDIC = new DefaultRecordMetaData("RFC_METADATA_DDIC", 15); 
		    RFC_METADATA_DDIC.add("TYPENAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_METADATA_DDIC.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_METADATA_DDIC.add("COMPTYPE", 0, 1, 60, 2, 120, 0, null, null, null);
		    RFC_METADATA_DDIC.add("FIELDTYPE", 0, 30, 61, 60, 122, 0, null, null, null);
		    RFC_METADATA_DDIC.add("DATATYPE", 0, 4, 91, 8, 182, 0, null, null, null);
		    RFC_METADATA_DDIC.add("TABLENGTH", 6, 6, 95, 12, 190, 0, null, null, null);
		    RFC_METADATA_DDIC.add("TABLENGTH_UC", 6, 6, 101, 12, 202, 0, null, null, null);
		    RFC_METADATA_DDIC.add("DESCRIPTION", 0, 60, 107, 120, 214, 0, null, null, null);
		    RFC_METADATA_DDIC.add("DECIMALS", 6, 6, 167, 12, 334, 0, null, null, null);
		    RFC_METADATA_DDIC.add("INTTYPE", 0, 1, 173, 2, 346, 0, null, null, null);
		    RFC_METADATA_DDIC.add("OFFSET", 0, 6, 174, 12, 348, 0, null, null, null);
		    RFC_METADATA_DDIC.add("OFFSET_UC", 0, 6, 180, 12, 360, 0, null, null, null);
		    RFC_METADATA_DDIC.add("INTLEN", 0, 6, 186, 12, 372, 0, null, null, null);
		    RFC_METADATA_DDIC.add("INTLEN_UC", 0, 6, 192, 12, 384, 0, null, null, null);
		    RFC_METADATA_DDIC.add("TIMESTAMP", 0, 14, 198, 28, 396, 0, null, null, null);
		    RFC_METADATA_DDIC.setRecordLength(212,424);
		    RFC_METADATA_DDIC.lock();
		    DefaultRecordMetaData RFC_METADATA_DDIC_INDIRECT = new DefaultRecordMetaData("RFC_METADATA_DDIC_INDIRECT", 3); 
		    RFC_METADATA_DDIC_INDIRECT.add("TABNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_METADATA_DDIC_INDIRECT.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_METADATA_DDIC_INDIRECT.add("FIELDTYPE", 0, 30, 60, 60, 120, 0, null, null, null);
		    RFC_METADATA_DDIC_INDIRECT.setRecordLength(90,180);
		    RFC_METADATA_DDIC_INDIRECT.lock();
		    DefaultRecordMetaData RFC_FUNC_ERROR = new DefaultRecordMetaData("RFC_FUNC_ERROR", 3); 
		    RFC_FUNC_ERROR.add("FUNCNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_FUNC_ERROR.add("EXCEPTION", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_FUNC_ERROR.add("EXCEPTION_TEXT", 0, 255, 60, 510, 120, 0, null, null, null);
		    RFC_FUNC_ERROR.setRecordLength(315,630);
		    RFC_FUNC_ERROR.lock();
		    DefaultRecordMetaData RFC_DD_ERROR = new DefaultRecordMetaData("RFC_DD_ERROR", 4); 
		    RFC_DD_ERROR.add("TABNAME", 0, 30, 0, 60, 0, 0, null, null, null);
		    RFC_DD_ERROR.add("FIELDNAME", 0, 30, 30, 60, 60, 0, null, null, null);
		    RFC_DD_ERROR.add("EXCEPTION", 0, 30, 60, 60, 120, 0, null, null, null);
		    RFC_DD_ERROR.add("EXCEPTION_TEXT", 0, 255, 90, 510, 180, 0, null, null, null);
		    RFC_DD_ERROR.setRecordLength(345,690);
		    RFC_DD_ERROR.lock();
		    DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 4); 
		    imports.add("DEEP", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("EVALUATE_LINKS", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("LANGUAGE", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("GET_CLIENT_DEP_FIELDS", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("GET_TIMESTAMPS", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.add("DO_NOT_RESOLVE_SIMPLE_TYPES", 0, 1, 2, 0, null, null, 3, null, null);
		    imports.lock();
		    DefaultListMetaData tables = new DefaultListMetaData("TABLES", 8); 
		    tables.add("FUNCTIONNAMES", 17, 0, 0, 0, null, null, 0, RFCFUNCTIONNAME, null);
		    tables.add("DATATYPES", 17, 0, 0, 0, null, null, 0, RFC_MD_DDIC_NAME, null);
		    tables.add("KNOWN_DATATYPES", 17, 0, 0, 0, null, null, 0, RFC_MD_DDIC_NAME, null);
		    tables.add("PARAMETERS", 17, 0, 0, 0, null, null, 0, RFC_METADATA_PARAMS, null);
		    tables.add("DATATYPESCONT", 17, 0, 0, 0, null, null, 0, RFC_METADATA_DDIC, null);
		    tables.add("INDIRECTTYPES", 17, 0, 0, 0, null, null, 0, RFC_METADATA_DDIC_INDIRECT, null); 
		    tables.add("FUNC_ERRORS", 17, 0, 0, 0, null, null, 0, RFC_FUNC_ERROR, null);
		    tables.add("DD_ERRORS", 17, 0, 0, 0, null, null, 0, RFC_DD_ERROR, null);
		    tables.lock();

		    
		    rfcMetadataGetTemplate = new AbapFunctionTemplate("RFC_METADATA_GET",
        		imports,
        		null,
        		null,
				tables,
				new AbapExceptionModel[] { 
					new AbapExceptionModel("INVALID_MODE", null),
					new AbapExceptionModel("INTERNAL_ERROR", null),
				},
				false);
		}
		return rfcMetadataGetTemplate;
	}
	
	
	/**
	 * The check and creation happen under semaphore, so concurrent callers share one monitor.
	 */
	public AbapRepositoryMonitor getMonitor()
	{
		synchronized(semaphore) 
		{
			if (monitor == null) 
			{
				monitor = new AbapRepositoryMonitor();
			}
		}
		return monitor;
	}
	
	
	/**
	 * Per-element outcome of a lookup, held in three name-to-error maps where a null error means
	 * success. The maps are created on first use. Asking about a name that was never added throws
	 * error 131, and once any error is added querySuccessful stays false.
	 */
	static class RepositoryLoadResult implements JCoRepositoryQueryResult
	{
		enum ElementType {FUNCTION, TYPE, CLASS};
		
		Map<String, String> functions = null;
		Map<String, String> types = null;
		Map<String, String> classes = null;
		boolean querySuccessful = true;
		
		void add(ElementType eType, String eName, String error)
		{
			switch (eType) 
			{
			case FUNCTION:
				if (functions == null)
					functions = new HashMap<String, String>();
				functions.put(eName, error);
				break;
			case TYPE:
				if (types == null)
					types = new HashMap<String, String>();
				types.put(eName, error);
				break;
			case CLASS:
				if (classes == null)
					classes = new HashMap<String, String>();
				classes.put(eName, error);
				break;
			}
			if (error != null)
				querySuccessful = false;
		}


		public String getClassQueryError(String className)
		{
			if (classes != null && classes.containsKey(className)) 
			{
				return classes.get(className);
			}
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
		}


		public String getFunctionQueryError(String functionName)
		{
			if (functions != null && functions.containsKey(functionName)) 
			{
				return functions.get(functionName);
			}
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
		}


		public String getTypeQueryError(String typeName)
		{
			if (types != null && types.containsKey(typeName))
			{
				return types.get(typeName);
			}
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
		}


		public boolean isClassQuerySuccessful(String className)
		{
			if (classes != null && classes.containsKey(className)) 
			{
				return getClassQueryError(className) == null;
			}
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
		}


		public boolean isFunctionQuerySuccessful(String functionName)
		{
			if (functions != null && functions.containsKey(functionName)) 
			{
				return getFunctionQueryError(functionName) == null;
			}
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
		}


		public boolean isTypeQuerySuccessful(String typeName)
		{
			if (types != null && types.containsKey(typeName))
			{
				return getTypeQueryError(typeName) == null;
			}
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
		}


		public boolean isQuerySuccessful()
		{
			return querySuccessful;
		}

		/**
		 * Returns null rather than an empty list when the map is absent or nothing failed.
		 */
		private List<String> getFailedQueries(Map<String, String> list)
		{
			if (list != null)
			{
				List<String> result = new ArrayList<String>();
				for (String elem : list.keySet())
				{
					if (list.get(elem) != null) 
					{
						result.add(elem);
					}
				}
				if (result.size() > 0) return result;
			}
			return null;
		}
		
		public List<String> getFailedClassesQueries() 
		{
			return getFailedQueries(classes);
		}
		
		public List<String> getFailedFunctionQueries() 
		{
			return getFailedQueries(functions);
		}
		
		public List<String> getFailedTypesQueries() 
		{
			return getFailedQueries(types);
		}
		
		
		/**
		 * Lists functions, types and classes in that order. Within a group, names follow HashMap
		 * iteration order.
		 */
		public String toString()
		{
			StringBuilder out = new StringBuilder();
			toStringHelper(out, functions, "functions");
			toStringHelper(out, types, "types");
			toStringHelper(out, classes, "classes");
			return out.toString();
		}

		private void toStringHelper(StringBuilder out, Map<String, String> elems, String elemNamePl)
		{
			if (elems != null)
			{
				StringBuilder successOut = new StringBuilder();
				StringBuilder errorOut = new StringBuilder();
				for (Map.Entry<String, String> entry : elems.entrySet())
				{
					String e = entry.getKey();
					String error = elems.get(e);
					if (error == null)
					{
						if (successOut.length() == 0)
						{
							successOut.append("The following ").append(elemNamePl).append(" were queried successfully: ");
						}
						else
						{
							successOut.append(", ");
						}
						successOut.append(e);
					}
					else 
					{
						if (errorOut.length() == 0) 
						{
							errorOut.append("The query failed for the following ").append(elemNamePl).append(':');
						}
						else 
						{
							errorOut.append(',');
						}
						errorOut.append(JCoRuntime.CRLF).append(e).append(" failed with error: '").append(error).append('\'');
					}
				}
				// Groups are separated by a line break. Successes form one comma-separated line;
				// each failure gets its own line with its error in quotes.
				if (out.length() > 0) out.append(JCoRuntime.CRLF);
				if (successOut.length() > 0) out.append(successOut).append(JCoRuntime.CRLF);
				if (errorOut.length() > 0) out.append(errorOut).append(JCoRuntime.CRLF);
			}
		}
	}
	
	
	/**
	 * Reads the outer repository's fields directly, so it always reports their current values.
	 */
	class AbapRepositoryMonitor extends BasicRepositoryMonitor
	{
		public long getLastRemoteQueryTimestamp()
		{
			return lastRemoteQueryTimestamp;
		}


		public List<String> getDestinationIDs()
		{
			// The capacity comes from the size read before locking; the iteration itself holds the
			// destinationList lock.
			List<String> ids = new ArrayList<String>(destinationList.size());
			synchronized(destinationList)
			{
				Iterator<InternalDestination> it = destinationList.iterator();
				while(it.hasNext())
				{
					ids.add(it.next().getDestinationID());
				}
			}
			return ids;
		}
		
		
		@Deprecated
		public JCoDestinationMonitor getRespositoryDestinationMonitor(String destinationID) 
		{
			// Delegates to the runtime's destination manager for this repository's tenant context.
			DefaultDestinationManager mgr = JCoRuntimeFactory.getRuntime().getDestinationManager();
			return mgr.getRepositoryDestinationMonitor(context, destinationID);
		}
		
	}
	
}
