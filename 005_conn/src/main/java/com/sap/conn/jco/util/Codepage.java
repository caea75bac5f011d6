package com.sap.conn.jco.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Describes the code pages of ABAP systems that the runtime can convert: each has a four-digit
 * number, a Java encoding name, a MIME charset name and a flag for two bytes per character.
 */
public final class Codepage
{
    /**
     * One code page.
     */
    public static final class CPMap
    {
        /** Four-digit number of the code page, e.g. "1100". */
        public final String codepage;
        /** Java encoding name, e.g. "ISO8859_1". */
        public final String encoding;
        /** MIME charset name, e.g. "ISO-8859-1". */
        public final String mimeCharset;
        /** Whether each character takes two bytes. */
        public final boolean is2byte;

        CPMap(String codepage, String encoding, String mimeCharset, boolean is2byte)
        {
            this.codepage = codepage;
            this.encoding = encoding;
            this.mimeCharset = mimeCharset;
            this.is2byte = is2byte;
        }

        @Override
        public String toString()
        {
            return codepage + '/' + encoding;
        }
    }

    private static final Map<String, CPMap> CODEPAGES = new HashMap<String, CPMap>();
    /** ISO language code to the code page that a non-Unicode system uses for it. */
    private static final Map<String, String> LANGUAGE_CODEPAGES = new HashMap<String, String>();

    static
    {
        add("0000", "ISO8859_1", "ISO-8859-1", false);
        add("0100", "Cp500", "IBM500", false);
        add("0120", "Cp500", "IBM500", false);
        add("1100", "ISO8859_1", "ISO-8859-1", false);
        add("1160", "Cp1252", "windows-1252", false);
        add("1401", "ISO8859_2", "ISO-8859-2", false);
        add("1500", "ISO8859_5", "ISO-8859-5", false);
        add("1610", "ISO8859_9", "ISO-8859-9", false);
        add("1700", "ISO8859_7", "ISO-8859-7", false);
        add("1800", "ISO8859_8", "ISO-8859-8", false);
        add("4102", "UnicodeBigUnmarked", "UTF-16BE", true);
        add("4103", "UnicodeLittleUnmarked", "UTF-16LE", true);
        add("4110", "UTF8", "UTF-8", false);
        add("8000", "SJIS", "Shift_JIS", false);
        add("8300", "Big5", "Big5", false);
        add("8400", "EUC_CN", "GB2312", false);
        add("8500", "EUC_KR", "EUC-KR", false);
        add("8600", "TIS620", "TIS-620", false);

        String[][] languages = {
            { "1401", "CS", "HR", "HU", "PL", "RO", "SK", "SL", "SH" },
            { "1500", "BG", "RU", "SR", "UK" },
            { "1610", "TR" },
            { "1700", "EL" },
            { "1800", "HE" },
            { "8000", "JA" },
            { "8300", "ZF" },
            { "8400", "ZH" },
            { "8500", "KO" },
            { "8600", "TH" },
        };
        for (String[] row : languages)
        {
            for (int i = 1; i < row.length; i++)
                LANGUAGE_CODEPAGES.put(row[i], row[0]);
        }
    }

    private Codepage()
    {
    }

    private static void add(String codepage, String encoding, String mimeCharset, boolean is2byte)
    {
        CODEPAGES.put(codepage, new CPMap(codepage, encoding, mimeCharset, is2byte));
    }

    /**
     * @param key a four-digit code page number, or a two-letter ISO language code for the code
     *        page a non-Unicode system uses for that language (1100 where no other one is known)
     * @return the code page, or null if key is neither
     */
    public static CPMap getCPMap(String key)
    {
        if (key == null)
            return null;
        key = key.trim();
        CPMap map = CODEPAGES.get(key);
        if (map == null && key.length() == 2 && Character.isLetter(key.charAt(0)))
        {
            String codepage = LANGUAGE_CODEPAGES.get(key.toUpperCase(Locale.ENGLISH));
            map = CODEPAGES.get(codepage != null ? codepage : "1100");
        }
        return map;
    }
}
