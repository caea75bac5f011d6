// Stand-in for the character-to-byte code page converter of the internationalization library of
// the ABAP platform, which no Maven registry serves. Own code: it converts through the JDK's
// charsets for the code pages the runtime names.
package com.sap.i18n.cp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts characters to bytes of one code page. Characters the code page lacks become '#'.
 * Instances are thread-safe.
 */
public class ConvertCToX
{
    private final String codepage;
    private final Charset charset;

    /**
     * @param codepage four-digit code page number, e.g. "1100" or "4103"
     * @throws IllegalArgumentException for an unknown code page
     */
    public ConvertCToX(String codepage)
    {
        this.codepage = codepage;
        this.charset = ConvertXToC.charsetFor(codepage);
    }

    public byte[] Convert(String src)
    {
        if (src == null)
            return new byte[0];
        return encode(CharBuffer.wrap(src));
    }

    /**
     * Converts src[start..end).
     */
    public byte[] ConvertArr(char[] src, int start, int end)
    {
        return encode(CharBuffer.wrap(src, start, Math.max(end - start, 0)));
    }

    /**
     * Converts src[srcStart..srcEnd) into dst[dstStart..dstEnd) and stops where either ends; a
     * character whose bytes do not fit completely is not written.
     *
     * @return the number of bytes written
     */
    public int ConvertArr(char[] src, int srcStart, int srcEnd, byte[] dst, int dstStart, int dstEnd)
    {
        ByteBuffer out = ByteBuffer.wrap(dst, dstStart, Math.max(dstEnd - dstStart, 0));
        CharsetEncoder encoder = newEncoder();
        CharBuffer in = CharBuffer.wrap(src, srcStart, Math.max(srcEnd - srcStart, 0));
        if (!encoder.encode(in, out, true).isOverflow())
            encoder.flush(out);
        return out.position() - dstStart;
    }

    private byte[] encode(CharBuffer in)
    {
        try
        {
            ByteBuffer out = newEncoder().encode(in);
            byte[] result = new byte[out.remaining()];
            out.get(result);
            return result;
        }
        catch (CharacterCodingException ex)
        {
            // cannot happen: the encoder replaces what it cannot encode
            throw new IllegalStateException(ex);
        }
    }

    private CharsetEncoder newEncoder()
    {
        CharsetEncoder encoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer hash = charset.encode("#");
        byte[] replacement = new byte[hash.remaining()];
        hash.get(replacement);
        return encoder.replaceWith(replacement);
    }

    @Override
    public String toString()
    {
        return "ConvertCToX[" + codepage + '/' + charset.name() + ']';
    }
}
