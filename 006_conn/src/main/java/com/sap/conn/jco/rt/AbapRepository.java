package com.sap.conn.jco.rt;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.util.ObjectList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Repository that keeps per-version record and list layouts as shared statics, plus per-instance
 * remote query timestamps and a list of destinations.
 */
public class AbapRepository extends BasicRepository {

  /**
   * Inner class, not static, so each call reads the enclosing repository's fields as they are at
   * that moment.
   */
  class AbapRepositoryMonitor extends BasicRepositoryMonitor {

    @Override
    public long getLastRemoteQueryTimestamp() {
      return lastRemoteQueryTimestamp;
    }

    @Override
    public List<String> getDestinationIDs() {
      // The size is read outside the lock and serves only as the starting capacity; the ArrayList
      // grows if the list changes before the lock is taken.
      List<String> ids = new ArrayList<String>(destinationList.size());
      // Iterating under the list's own lock keeps other code that changes the list under the same
      // lock from altering it mid-loop. Callers get a separate list, so editing it leaves the
      // destinations unchanged.
      synchronized (destinationList) {
        Iterator<InternalDestination> it = destinationList.iterator();
        while (it.hasNext())
          ids.add(it.next().getDestinationID());
      }
      return ids;
    }

  }

  /**
   * The suffixes keep apart layouts that share a record name; RFC_FUNINT has 12 fields in _v2 but
   * 11 in _v3, so the layout must match the version in use.
   */
  static protected final DefaultRecordMetaData funint_v2 = new DefaultRecordMetaData("RFC_FUNINT", 12);
  static protected final DefaultRecordMetaData fields_v2 = new DefaultRecordMetaData("RFC_FIELDS", 7);

  static protected final DefaultRecordMetaData funint_v3 = new DefaultRecordMetaData("RFC_FUNINT", 11);
  static protected final DefaultRecordMetaData fields_v3 = new DefaultRecordMetaData("RFC_FIELDS", 7);
  static protected final DefaultRecordMetaData rsimp_v3 = new DefaultRecordMetaData("RSIMP", 8);
  static protected final DefaultRecordMetaData rstbl_v3 = new DefaultRecordMetaData("RSTBL", 5);

  static protected final DefaultRecordMetaData x030l_v4 = new DefaultRecordMetaData("X030L", 25);
  static protected final DefaultRecordMetaData dfies_v4 = new DefaultRecordMetaData("DFIES", 42);
  static protected final DefaultRecordMetaData ddtypelist_v4 = new DefaultRecordMetaData("DDTYPELIST", 3);

  static protected final DefaultRecordMetaData dfies_v5 = new DefaultRecordMetaData("DFIES", 44);
  static protected final DefaultRecordMetaData x030l_v5 = new DefaultRecordMetaData("X030L", 27);
  static protected final DefaultRecordMetaData ddtypelist_v5 = new DefaultRecordMetaData("DDTYPELIST", 3);

  static protected final DefaultRecordMetaData typeSEO_ATTRIBUTES_REMOTE = new DefaultRecordMetaData("SEO_ATTRIBUTES_REMOTE", 13);
  static protected final DefaultRecordMetaData typeSEO_CLSKEYS = new DefaultRecordMetaData("SEO_CLSKEYS", 1);
  static protected final DefaultRecordMetaData typeDDNTABTMSTS = new DefaultRecordMetaData("DDNTABTMSTS", 3);

  static protected final DefaultListMetaData getFunctionInterfaceImports = new DefaultListMetaData("FUNINTIMP", 2);
  static protected final DefaultListMetaData getFunctionInterfaceExports = new DefaultListMetaData("FUNINTEXP", 1);
  static protected final DefaultListMetaData getFunctionInterfaceTables_v2 = new DefaultListMetaData("FUNINTTAB", 1);
  static protected final DefaultListMetaData getFunctionInterfaceTables_v3 = new DefaultListMetaData("FUNINTTAB", 1);
  /**
   * These alias the _v2 instance rather than copying it, so _v2, _v4 and _v5 are one object. Each
   * must stay declared below the field it refers to.
   */
  static protected final DefaultListMetaData getFunctionInterfaceTables_v4 = getFunctionInterfaceTables_v2;
  static protected final DefaultListMetaData getFunctionInterfaceTables_v5 = getFunctionInterfaceTables_v4;

  static protected final DefaultListMetaData getStructureDefinitionImports_v2 = new DefaultListMetaData("STRDEFIMP", 1);
  static protected final DefaultListMetaData getStructureDefinitionImports_v3 = new DefaultListMetaData("STRDEFIMP", 1);
  static protected final DefaultListMetaData getStructureDefinitionExports = new DefaultListMetaData("STRDEFEXP", 1);
  static protected final DefaultListMetaData getStructureDefinitionTables_v2 = new DefaultListMetaData("STRDEFTAB", 1);
  static protected final DefaultListMetaData getStructureDefinitionTables_v3 = new DefaultListMetaData("STRDEFTAB", 1);

  static protected final DefaultListMetaData ddifFieldInfoGetImports = new DefaultListMetaData("DDIFIMP", 4);
  static protected final DefaultListMetaData ddifFieldInfoGetExports_v4 = new DefaultListMetaData("DDIFEXP", 4);
  static protected final DefaultListMetaData ddifFieldInfoGetExports_v462 = new DefaultListMetaData("DDIFEXP", 4);
  static protected final DefaultListMetaData ddifFieldInfoGetExports_v5 = new DefaultListMetaData("DDIFEXP", 4);
  static protected final DefaultListMetaData ddifFieldInfoGetTables_v4 = new DefaultListMetaData("DDIFTAB", 1);
  static protected final DefaultListMetaData ddifFieldInfoGetTables_v5 = new DefaultListMetaData("DDIFTAB", 1);
  static protected final byte ddifFieldInfoGetNUC[] = { 1 };
  static protected final byte ddifFieldInfoGetUC[] = { 2 };

  static protected final DefaultListMetaData functionImportInterfaceImports = new DefaultListMetaData("FUNIMPINTIMP", 1);
  static protected final DefaultListMetaData functionImportInterfaceTables = new DefaultListMetaData("FUNIMPINTTAB", 2);

  static protected final DefaultListMetaData seoGetClifRemoteImports = new DefaultListMetaData("IMPORTS", 2);
  static protected final DefaultListMetaData seoGetClifRemoteExports = new DefaultListMetaData("EXPORTS", 3);

  static protected final DefaultListMetaData ddGetClidepStructImports = new DefaultListMetaData("IMPORTS", 2);
  static protected final DefaultListMetaData ddGetClidepStructExports = new DefaultListMetaData("EXPORTS", 3);

  static protected final String ABAP_TYPES[] = new String[] { "b", "I", "P", "D", "N", "T", "C", "F", "s", "X", "STRING", "XSTRING", "u", "v", "h", "DECFLOAT16", "DECFLOAT34", "BREF", "BRFG", "INT8", "UTCLONG", "UTCSECOND", "UTCMINUTE", "DTDAY", "DTWEEK", "DTMONTH", "TSECOND", "TMINUTE", "CDAY" };
  /**
   * Both arrays hold 29 entries in the same order; add or remove entries in both at the same
   * position.
   */
  static protected final char ABAP_EXIDS[] = new char[] { 'b', 'I', 'P', 'D', 'N', 'T', 'C', 'F', 's', 'X', 'g', 'y', 'u', 'v', 'h', 'a', 'e', 'j', 'k', '8', 'p', 'n', 'w', 'd', '7', 'x', 't', 'i', 'c' };

  private static final int MAX_LEN_FUNCNAME = 30;
  private static final int MAX_LEN_TYPENAME = 30;

  private static String STR_FUNC_NOT_FOUND = "function not found";
  private static String STR_TYPE_NOT_FOUND = "type not found";
  private static String STR_CLASS_NOT_FOUND = "class not found";

  protected int repositoryVersion = 0;

  JCoFunctionTemplate getFunctionInterfaceTemplate;
  JCoFunctionTemplate functionImportInterfaceTemplate;
  JCoFunctionTemplate getStructureDefinitionTemplate;
  JCoFunctionTemplate ddifFieldInfoGetTemplate;
  JCoFunctionTemplate seoGetClifRemoteTemplate;
  JCoFunctionTemplate ddGetClidepStructTemplate;

  private AbapRepositoryMonitor monitor = null;

  long lastRemoteQueryTimestamp = 0L;

  long lastTimestampsQueryTimestamp = 0L;

  long lastOutdatedMetadataRemovalTimestamp = 0L;

  static private QueryClassHierarchy queryClassHierarchy;

  SimpleDateFormat sdfTimestampRfc;

  HashMap<String, Long> functionTimestamps;

  HashMap<String, Long> ddicElementTimestamps;

  DestinationList<InternalDestination> destinationList;

  Object semaphore = new Object();

  DDICHelper ddicHelper = null;

  // helper class for queryClassHierarchy
  static class QueryClassHierarchy extends ThreadLocal<ObjectList<DefaultClassMetaData>> {

    @Override
    protected ObjectList<DefaultClassMetaData> initialValue() {
      // Each thread starts with an empty list on its first get().
      return new ObjectList<DefaultClassMetaData>();
    }

  }

}
