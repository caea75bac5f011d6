package com.sap.conn.jco.util;

import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out the code page converters of the internationalization library, one shared instance
 * per code page.
 */
public final class I18NConverters
{
    private static final ConcurrentMap<String, ConvertCToX> charToByte = new ConcurrentHashMap<String, ConvertCToX>();
    private static final ConcurrentMap<String, ConvertXToC> byteToChar = new ConcurrentHashMap<String, ConvertXToC>();

    private I18NConverters()
    {
    }

    /**
     * @param codepage four-digit code page number, e.g. "4103"
     * @return the converter from characters to bytes of that code page
     * @throws IllegalArgumentException for a code page the library cannot convert
     */
    public static ConvertCToX getConvertCToX(String codepage)
    {
        ConvertCToX converter = codepage == null ? null : charToByte.get(codepage);
        if (converter == null)
        {
            converter = new ConvertCToX(codepage);
            charToByte.putIfAbsent(codepage, converter);
        }
        return converter;
    }

    /**
     * @param codepage four-digit code page number, e.g. "4103"
     * @return the converter from bytes of that code page to characters
     * @throws IllegalArgumentException for a code page the library cannot convert
     */
    public static ConvertXToC getConvertXToC(String codepage)
    {
        ConvertXToC converter = codepage == null ? null : byteToChar.get(codepage);
        if (converter == null)
        {
            converter = new ConvertXToC(codepage);
            byteToChar.putIfAbsent(codepage, converter);
        }
        return converter;
    }
}
