package com.sap.conn.jco.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the one-character language keys of the ABAP system to two-letter ISO 639 codes and back.
 */
public final class Language
{
    /** Pairs of language key and ISO code. */
    private static final String[][] LANGUAGES = {
        { "A", "AR" }, { "B", "HE" }, { "C", "CS" }, { "D", "DE" }, { "E", "EN" },
        { "F", "FR" }, { "G", "EL" }, { "H", "HU" }, { "I", "IT" }, { "J", "JA" },
        { "K", "DA" }, { "L", "PL" }, { "M", "ZF" }, { "N", "NL" }, { "O", "NO" },
        { "P", "PT" }, { "Q", "SK" }, { "R", "RU" }, { "S", "ES" }, { "T", "TR" },
        { "U", "FI" }, { "V", "SV" }, { "W", "BG" }, { "X", "LT" }, { "Y", "LV" },
        { "Z", "Z1" }, { "0", "SR" }, { "1", "ZH" }, { "2", "TH" }, { "3", "KO" },
        { "4", "RO" }, { "5", "SL" }, { "6", "HR" }, { "7", "MS" }, { "8", "UK" },
        { "9", "ET" }, { "a", "AF" }, { "b", "IS" }, { "c", "CA" }, { "d", "SH" },
        { "i", "ID" },
    };

    private static final Map<String, String> SAP_TO_ISO = new HashMap<String, String>();
    private static final Map<String, String> ISO_TO_SAP = new HashMap<String, String>();

    static
    {
        for (String[] pair : LANGUAGES)
        {
            SAP_TO_ISO.put(pair[0], pair[1]);
            ISO_TO_SAP.put(pair[1], pair[0]);
        }
    }

    private Language()
    {
    }

    /**
     * @param sapLanguage a one-character language key
     * @return the two-letter ISO code, or null for an unknown key
     */
    public static String getISOLanguage(String sapLanguage)
    {
        if (sapLanguage == null || sapLanguage.length() != 1)
            return null;
        return SAP_TO_ISO.get(sapLanguage);
    }

    /**
     * @param language a language key or a two-letter ISO code, either case
     * @return the one-character language key, or null if language is neither
     */
    public static String getSAPLanguage(String language)
    {
        if (language == null)
            return null;
        if (language.length() == 1)
        {
            if (SAP_TO_ISO.containsKey(language))
                return language;
            String upper = language.toUpperCase(Locale.ENGLISH);
            return SAP_TO_ISO.containsKey(upper) ? upper : null;
        }
        if (language.length() == 2)
            return ISO_TO_SAP.get(language.toUpperCase(Locale.ENGLISH));
        return null;
    }
}
