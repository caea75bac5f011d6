/*
 * Maps Java character encoding names to SAP code page numbers and to XML encoding names, using two
 * static tables that are built on first use. Both mappers lowercase their input before lookup. The
 * SAP mapper also strips a "sap" prefix and passes four-digit non-negative numbers through
 * unchanged. For the generic UTF-16 names, which have no table entry, it chooses by platform byte
 * order.
 */
package com.sap.conn.jco.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Provides common character encoding tasks.
 */
public class CharacterEncoding
{

  /**
   * Protected so the class can be subclassed but not instantiated directly; all functionality is
   * static.
   */
  protected CharacterEncoding()
  {
  }

  /**
   * Hash table used to store Java to SAP character encoding mappings.
   **/
  protected static Hashtable<String, String> m_JavaToSAPEncoding = null;
  /**
   * Hash table used to store Java to XML character encoding mappings.
   **/
  protected static Hashtable<String, String> m_JavaToXMLEncoding = null;

  /**
   * init global java to SAP encoding hashtable, filled with static valueset
   */
  protected static void initJavaToSAPEncoding()
  {
    // Capacity 23 at the default 0.75 load factor holds 17 entries before rehashing; 16 are added.
    // Keys must be lowercase, since lookups lowercase the input first.
    m_JavaToSAPEncoding = new Hashtable<String, String>(23);

    // All values are four-character strings, matching the numeric pass-through in
    // mapJavaToSAPEncoding.
    m_JavaToSAPEncoding.put("ascii", "1100");

    // Kept as a string so the leading zero survives.
    m_JavaToSAPEncoding.put("ebcdic", "0120");

    // Both spellings map to the same code page.
    m_JavaToSAPEncoding.put("utf-8", "4110");
    m_JavaToSAPEncoding.put("utf8", "4110");

    // Every byte-order-specific UTF-16 alias maps to 4102 or 4103, the values the lookup code
    // labels big and little endian.
    m_JavaToSAPEncoding.put("utf-16be", "4102");
    m_JavaToSAPEncoding.put("utf16-be", "4102");
    m_JavaToSAPEncoding.put("utf16be", "4102");
    m_JavaToSAPEncoding.put("utf16 bigendian", "4102");
    m_JavaToSAPEncoding.put("unicodebig", "4102");
    m_JavaToSAPEncoding.put("unicodebigunmarked", "4102");

    m_JavaToSAPEncoding.put("utf-16le", "4103");
    m_JavaToSAPEncoding.put("utf16-le", "4103");
    m_JavaToSAPEncoding.put("utf16le", "4103");
    m_JavaToSAPEncoding.put("utf16 littleendian", "4103");
    m_JavaToSAPEncoding.put("unicodelittle", "4103");
    m_JavaToSAPEncoding.put("unicodelittleunmarked", "4103");
  }

  /**
   * init global java to XML encoding hashtable, filled with mostly known and supported valueset.
   */
  protected static void initJavaToXMLEncoding()
  {
    // Capacity 201 at the default 0.75 load factor holds 150 entries before rehashing.
    m_JavaToXMLEncoding = new Hashtable<String, String>(201);

    // Unicode and ISO 8859
    m_JavaToXMLEncoding.put("ascii", "US-ASCII");
    // Generic UTF-16 names map to plain UTF-16 here, whereas the SAP mapper resolves them to a
    // byte order at lookup time.
    m_JavaToXMLEncoding.put("utf-16", "UTF-16");
    m_JavaToXMLEncoding.put("utf-8", "UTF-8");
    m_JavaToXMLEncoding.put("utf16", "UTF-16");
    m_JavaToXMLEncoding.put("utf8", "UTF-8");
    m_JavaToXMLEncoding.put("unicode", "UTF-16");
    m_JavaToXMLEncoding.put("unicodebig", "UTF-16");
    // Unmarked variants map to names with an explicit byte order; the marked ones and
    // unicodeunknown map to plain UTF-16.
    m_JavaToXMLEncoding.put("unicodebigunmarked", "UTF-16BE");
    m_JavaToXMLEncoding.put("unicodelittle", "UTF-16");
    m_JavaToXMLEncoding.put("unicodelittleunmarked", "UTF-16LE");
    m_JavaToXMLEncoding.put("unicodeunknown", "UTF-16");
    m_JavaToXMLEncoding.put("iso8859_1", "ISO-8859-1");
    m_JavaToXMLEncoding.put("iso8859_2", "ISO-8859-2");
    m_JavaToXMLEncoding.put("iso8859_3", "ISO-8859-3");
    m_JavaToXMLEncoding.put("iso8859_4", "ISO-8859-4");
    m_JavaToXMLEncoding.put("iso8859_5", "ISO-8859-5");
    m_JavaToXMLEncoding.put("iso8859_6", "ISO-8859-6");
    m_JavaToXMLEncoding.put("iso8859_7", "ISO-8859-7");
    m_JavaToXMLEncoding.put("iso8859_8", "ISO-8859-8");
    m_JavaToXMLEncoding.put("iso8859_9", "ISO-8859-9");
    m_JavaToXMLEncoding.put("iso8859_10", "ISO-8859-10");
    m_JavaToXMLEncoding.put("iso8859_13", "ISO-8859-13");
    m_JavaToXMLEncoding.put("iso8859_14", "ISO-8859-14");
    m_JavaToXMLEncoding.put("iso8859_15", "ISO-8859-15");
    // The fdis alias shares the target of iso8859_15.
    m_JavaToXMLEncoding.put("iso8859_15_fdis", "ISO-8859-15");
    m_JavaToXMLEncoding.put("iso8859_16", "ISO-8859-16");

    // Asian and other encodings
    m_JavaToXMLEncoding.put("big5", "Big5");
    m_JavaToXMLEncoding.put("big5_hkscs", "Big5-HKSCS");
    // Platform-specific variants share the generic XML name of their base encoding.
    m_JavaToXMLEncoding.put("big5_solaris", "Big5");
    m_JavaToXMLEncoding.put("euc_cn", "GB2312");
    m_JavaToXMLEncoding.put("euc_jp", "EUC-JP");
    m_JavaToXMLEncoding.put("euc_jp_solaris", "EUC-JP");
    m_JavaToXMLEncoding.put("euc_jp_linux", "EUC-JP");
    m_JavaToXMLEncoding.put("euc_kr", "EUC-KR");
    m_JavaToXMLEncoding.put("gb18030", "GB18030");
    m_JavaToXMLEncoding.put("gbk", "GBK");
    m_JavaToXMLEncoding.put("iso2022cn", "ISO-2022-CN");
    m_JavaToXMLEncoding.put("iso2022jp", "ISO-2022-JP");
    m_JavaToXMLEncoding.put("iso2022kr", "ISO-2022-KR");
    m_JavaToXMLEncoding.put("jis0201", "JIS_X0201");
    m_JavaToXMLEncoding.put("koi8_r", "KOI8-R");
    // ms932, pck and sjis all map to Shift_JIS.
    m_JavaToXMLEncoding.put("ms932", "Shift_JIS");
    m_JavaToXMLEncoding.put("pck", "Shift_JIS");
    m_JavaToXMLEncoding.put("sjis", "Shift_JIS");
    m_JavaToXMLEncoding.put("tis620", "TIS-620");

    // windows code pages
    m_JavaToXMLEncoding.put("cp1250", "windows-1250");
    m_JavaToXMLEncoding.put("cp1251", "windows-1251");
    m_JavaToXMLEncoding.put("cp1252", "windows-1252");
    m_JavaToXMLEncoding.put("cp1253", "windows-1253");
    m_JavaToXMLEncoding.put("cp1254", "windows-1254");
    m_JavaToXMLEncoding.put("cp1255", "windows-1255");
    m_JavaToXMLEncoding.put("cp1256", "windows-1256");
    m_JavaToXMLEncoding.put("cp1257", "windows-1257");
    m_JavaToXMLEncoding.put("cp1258", "windows-1258");

    // IBM code pages
    m_JavaToXMLEncoding.put("cp037", "IBM037");
    m_JavaToXMLEncoding.put("cp038", "IBM038");
    m_JavaToXMLEncoding.put("cp273", "IBM273");
    m_JavaToXMLEncoding.put("cp274", "IBM274");
    m_JavaToXMLEncoding.put("cp275", "IBM275");
    m_JavaToXMLEncoding.put("cp277", "IBM277");
    m_JavaToXMLEncoding.put("cp278", "IBM278");
    m_JavaToXMLEncoding.put("cp280", "IBM280");
    m_JavaToXMLEncoding.put("cp281", "IBM281");
    m_JavaToXMLEncoding.put("cp284", "IBM284");
    m_JavaToXMLEncoding.put("cp285", "IBM285");
    m_JavaToXMLEncoding.put("cp290", "IBM290");
    m_JavaToXMLEncoding.put("cp297", "IBM297");
    m_JavaToXMLEncoding.put("cp420", "IBM420");
    m_JavaToXMLEncoding.put("cp423", "IBM423");
    m_JavaToXMLEncoding.put("cp424", "IBM424");
    m_JavaToXMLEncoding.put("cp437", "IBM437");
    m_JavaToXMLEncoding.put("cp500", "IBM500");
    m_JavaToXMLEncoding.put("cp775", "IBM775");
    m_JavaToXMLEncoding.put("cp850", "IBM850");
    m_JavaToXMLEncoding.put("cp851", "IBM851");
    m_JavaToXMLEncoding.put("cp852", "IBM852");
    m_JavaToXMLEncoding.put("cp855", "IBM855");
    m_JavaToXMLEncoding.put("cp857", "IBM857");
    m_JavaToXMLEncoding.put("cp860", "IBM860");
    m_JavaToXMLEncoding.put("cp861", "IBM861");
    m_JavaToXMLEncoding.put("cp862", "IBM862");
    m_JavaToXMLEncoding.put("cp863", "IBM863");
    m_JavaToXMLEncoding.put("cp864", "IBM864");
    m_JavaToXMLEncoding.put("cp865", "IBM865");
    m_JavaToXMLEncoding.put("cp866", "IBM866");
    m_JavaToXMLEncoding.put("cp868", "IBM868");
    m_JavaToXMLEncoding.put("cp869", "IBM869");
    m_JavaToXMLEncoding.put("cp870", "IBM870");
    m_JavaToXMLEncoding.put("cp871", "IBM871");
    m_JavaToXMLEncoding.put("cp880", "IBM880");
    m_JavaToXMLEncoding.put("cp891", "IBM891");
    m_JavaToXMLEncoding.put("cp903", "IBM903");
    m_JavaToXMLEncoding.put("cp904", "IBM904");
    m_JavaToXMLEncoding.put("cp905", "IBM905");
    m_JavaToXMLEncoding.put("cp918", "IBM918");
    m_JavaToXMLEncoding.put("cp1026", "IBM1026");

    // additional code pages
    m_JavaToXMLEncoding.put("cp737", "x-IBM737");
    m_JavaToXMLEncoding.put("cp838", "x-IBM838");
    m_JavaToXMLEncoding.put("cp856", "x-IBM856");
    m_JavaToXMLEncoding.put("cp874", "x-IBM874");
    m_JavaToXMLEncoding.put("cp875", "x-IBM875");
    m_JavaToXMLEncoding.put("cp921", "x-IBM921");
    m_JavaToXMLEncoding.put("cp922", "x-IBM922");
    m_JavaToXMLEncoding.put("cp930", "x-IBM930");
    m_JavaToXMLEncoding.put("cp933", "x-IBM933");
    m_JavaToXMLEncoding.put("cp935", "x-IBM935");
    m_JavaToXMLEncoding.put("cp937", "x-IBM937");
    m_JavaToXMLEncoding.put("cp939", "x-IBM939");
    m_JavaToXMLEncoding.put("cp942", "x-IBM942");
    m_JavaToXMLEncoding.put("cp942c", "x-IBM942C");
    m_JavaToXMLEncoding.put("cp943", "x-IBM943");
    m_JavaToXMLEncoding.put("cp943c", "x-IBM943C");
    m_JavaToXMLEncoding.put("cp948", "x-IBM948");
    m_JavaToXMLEncoding.put("cp949", "x-IBM949");
    m_JavaToXMLEncoding.put("cp949c", "x-IBM949C");
    m_JavaToXMLEncoding.put("cp950", "x-IBM950");
    m_JavaToXMLEncoding.put("cp964", "x-IBM964");
    m_JavaToXMLEncoding.put("cp970", "x-IBM970");
    m_JavaToXMLEncoding.put("cp1006", "x-IBM1006");
    m_JavaToXMLEncoding.put("cp1025", "x-IBM1025");
    m_JavaToXMLEncoding.put("cp1097", "x-IBM1097");
    m_JavaToXMLEncoding.put("cp1098", "x-IBM1098");
    m_JavaToXMLEncoding.put("cp1112", "x-IBM1112");
    m_JavaToXMLEncoding.put("cp1122", "x-IBM1122");
    m_JavaToXMLEncoding.put("cp1123", "x-IBM1123");
    m_JavaToXMLEncoding.put("cp1124", "x-IBM1124");
    m_JavaToXMLEncoding.put("cp1381", "x-IBM1381");
    m_JavaToXMLEncoding.put("cp1383", "x-IBM1383");
    m_JavaToXMLEncoding.put("cp33722", "x-IBM33722");

    // special cases
    m_JavaToXMLEncoding.put("euc_tw", "x-EUC-TW");
    m_JavaToXMLEncoding.put("iscii91", "x-ISCII91");
    m_JavaToXMLEncoding.put("iso8859_11", "x-ISO-8859-11");
    m_JavaToXMLEncoding.put("iso8859_12", "x-ISO-8859-12");
    m_JavaToXMLEncoding.put("johab", "x-Johab");
    // ms1361 and johab are aliases of one target.
    m_JavaToXMLEncoding.put("ms1361", "x-Johab");
    m_JavaToXMLEncoding.put("ms950", "x-windows-950");
    m_JavaToXMLEncoding.put("ms874", "x-windows-874");
    m_JavaToXMLEncoding.put("ms949", "x-windows-949");
  }

  /**
   * Maps specified java character encoding to SAP character encoding.
   * @param javaEncoding java character encoding name, not <code>null</code>
   * @return the corresponding SAP encoding or <code>null</code> if no mapping is possible
   */
  public static String mapJavaToSAPEncoding(String javaEncoding)
  {
    // Locale.ENGLISH keeps lowercasing independent of the default locale, for example a Turkish
    // locale would turn "I" into a dotless i; table keys are lowercase. A null argument fails here
    // with a NullPointerException.
    javaEncoding = javaEncoding.toLowerCase(Locale.ENGLISH);

    // Example: "SAP4103" becomes "sap4103" and then "4103", which the numeric check returns as is.
    if(javaEncoding.startsWith("sap"))
    {
      javaEncoding = javaEncoding.substring(3);
    }

    // Only four-character strings are treated as code page numbers; "abcd" throws
    // NumberFormatException, which is swallowed, and the lookup falls through to the table.
    if(javaEncoding.length()==4)
    {
      try
      {
        // The sign check rejects strings such as "-123", which have four characters and parse
        // successfully.
        if(Integer.parseInt(javaEncoding)>=0)
        {
          return javaEncoding; // already a SAP code page number
        }
      }
      catch(NumberFormatException e)
      {
      }
    }

    // The class lock ensures only one thread builds the table; mapJavaToXMLEncoding uses the same
    // lock.
    synchronized(CharacterEncoding.class)
    {
      if(m_JavaToSAPEncoding==null)
      {
        initJavaToSAPEncoding();
      }
    }

    // Returns null for any name absent from the table, such as "cp1252".
    String sapEncoding = m_JavaToSAPEncoding.get(javaEncoding);

    if(sapEncoding==null)
    {
      // generic UTF-16 names: pick the byte order of the platform
      if(javaEncoding.startsWith("u"))
      {
        // Only these four generic names fall back to the platform byte order; any other unknown
        // name leaves the result null.
        if(javaEncoding.equals("utf-16")
        || javaEncoding.equals("utf16")
        || javaEncoding.equals("unicode")
        || javaEncoding.equals("unicodeunknown"))
        {
            // doPrivileged lets the property reads succeed under a security manager even when the
            // calling code lacks permission.
            String endian = AccessController.doPrivileged(
                new PrivilegedAction<String>() {
                  public String run() {
                      // sun.cpu.endian holds "little" or "big". If it is missing, the unicode
                      // encoding property is used, and if both are missing the default "null"
                      // contains no "little" and yields 4102.
                      String prop = System.getProperty("sun.cpu.endian");              
                      if(prop == null)
                        prop = System.getProperty("sun.io.unicode.encoding", "null");
                      return prop;
                }}).toLowerCase(Locale.ENGLISH);
            
            if (endian.indexOf("little") >= 0)
              sapEncoding = "4103"; // UTF-16 Unicode (ucs2) Little Endian
            else
              sapEncoding = "4102"; // UTF-16 Unicode (ucs2) Big Endian
        }
      }
    }

    // null tells the caller that no SAP code page matches.
    return sapEncoding;
  }

  /**
   * Maps specified java character encoding to XML character encoding.
   * @param javaEncoding java character encoding name, not <code>null</code>
   * @return the corresponding XML encoding or <code>null</code> if no mapping is possible
   */
  public static String mapJavaToXMLEncoding(String javaEncoding)
  {
    // Same lazy, lock-guarded initialization as the SAP table.
    synchronized(CharacterEncoding.class)
    {
      if(m_JavaToXMLEncoding==null)
      {
        initJavaToXMLEncoding();
      }
    }
    // No "sap" prefix stripping or numeric pass-through here. For example, "UTF8" gives "UTF-8",
    // while "sap4110" gives null.
    return m_JavaToXMLEncoding.get(javaEncoding.toLowerCase(Locale.ENGLISH));
  }

}
