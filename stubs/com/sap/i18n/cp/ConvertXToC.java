// Stand-in for the byte-to-character code page converter of the internationalization library of
// the ABAP platform, which no Maven registry serves. Own code: it converts through the JDK's
// charsets for the code pages the runtime names.
package com.sap.i18n.cp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts bytes of one code page to characters. Bytes that do not form a character of the code
 * page become '#'. Instances are thread-safe.
 */
public class ConvertXToC
{
    /** Four-digit code page number to the name of the JDK charset. */
    private static final Map<String, String> CHARSETS = new HashMap<String, String>();

    static
    {
        String[][] table = {
            { "0000", "ISO-8859-1" }, { "0100", "IBM500" }, { "0120", "IBM500" },
            { "1100", "ISO-8859-1" }, { "1160", "windows-1252" }, { "1401", "ISO-8859-2" },
            { "1500", "ISO-8859-5" }, { "1610", "ISO-8859-9" }, { "1700", "ISO-8859-7" },
            { "1800", "ISO-8859-8" }, { "4102", "UTF-16BE" }, { "4103", "UTF-16LE" },
            { "4110", "UTF-8" }, { "8000", "Shift_JIS" }, { "8300", "Big5" },
            { "8400", "GB2312" }, { "8500", "EUC-KR" }, { "8600", "TIS-620" },
        };
        for (String[] row : table)
            CHARSETS.put(row[0], row[1]);
    }

    /**
     * @throws IllegalArgumentException for a code page without a JDK charset
     */
    static Charset charsetFor(String codepage)
    {
        String name = codepage == null ? null : CHARSETS.get(codepage.trim());
        if (name == null || !Charset.isSupported(name))
            throw new IllegalArgumentException("Code page " + codepage + " is not supported");
        return Charset.forName(name);
    }

    private final String codepage;
    private final Charset charset;

    /**
     * @param codepage four-digit code page number, e.g. "1100" or "4103"
     * @throws IllegalArgumentException for an unknown code page
     */
    public ConvertXToC(String codepage)
    {
        this.codepage = codepage;
        this.charset = charsetFor(codepage);
    }

    /**
     * Converts src[start..end).
     */
    public char[] ConvertArr(byte[] src, int start, int end)
    {
        CharBuffer out = CharBuffer.allocate(Math.max(end - start, 0));
        decode(src, start, end, out);
        char[] result = new char[out.position()];
        out.flip();
        out.get(result);
        return result;
    }

    /**
     * Converts src[srcStart..srcEnd) into dst[dstStart..dstEnd) and stops where either ends.
     *
     * @return the number of characters written
     */
    public int ConvertArr(byte[] src, int srcStart, int srcEnd, char[] dst, int dstStart, int dstEnd)
    {
        CharBuffer out = CharBuffer.wrap(dst, dstStart, Math.max(dstEnd - dstStart, 0));
        decode(src, srcStart, srcEnd, out);
        return out.position() - dstStart;
    }

    private void decode(byte[] src, int start, int end, CharBuffer out)
    {
        CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("#");
        ByteBuffer in = ByteBuffer.wrap(src, start, Math.max(end - start, 0));
        if (!decoder.decode(in, out, true).isOverflow())
            decoder.flush(out);
    }

    @Override
    public String toString()
    {
        return "ConvertXToC[" + codepage + '/' + charset.name() + ']';
    }
}
