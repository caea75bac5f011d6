// Stand-in for the decimal floating point conversions of the internationalization library of the
// ABAP platform, which no Maven registry serves. Own code written from the callers: it encodes
// and decodes the IEEE 754-2008 decimal64 and decimal128 interchange formats with densely packed
// decimal coefficients.
package com.sap.i18n.decfloat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Converts decimal floating point numbers between their text and their 8- or 16-byte encoding.
 * <p>
 * The text is what BigDecimal accepts and prints ("12.50", "-1E+400"), plus "Infinity", "Inf"
 * and "NaN", "sNaN", each with an optional sign; "-0" keeps its sign. Values with more digits
 * than the format holds are rounded half-even.
 */
public final class DecFloat
{
    private DecFloat()
    {
    }

    private static final class Format
    {
        final int digits;
        final int exponentContinuationBits;
        final int bias;
        final int minExponent;
        final int maxExponent;

        Format(int digits, int exponentContinuationBits, int bias, int emax)
        {
            this.digits = digits;
            this.exponentContinuationBits = exponentContinuationBits;
            this.bias = bias;
            // exponents of the coefficient read as an integer
            this.minExponent = -bias;
            this.maxExponent = emax - (digits - 1);
        }
    }

    private static final Format DECIMAL64 = new Format(16, 8, 398, 384);
    private static final Format DECIMAL128 = new Format(34, 12, 6176, 6144);

    private static final int COMBINATION_INFINITY = 0x1e;
    private static final int COMBINATION_NAN = 0x1f;

    private static Format format(DecFloatType type)
    {
        return type.byteLength == 8 ? DECIMAL64 : DECIMAL128;
    }

    /**
     * Encodes value into dst[offset..offset+length).
     *
     * @param length must be the length of the type's encoding, 8 or 16
     * @throws NumberFormatException if value is no number or lies outside the range of the type
     */
    public static void fromString(DecFloatType type, String value, byte[] dst, int offset, int length)
    {
        if (length != type.byteLength)
            throw new IllegalArgumentException("A " + type + " takes " + type.byteLength + " bytes, not " + length);
        Format f = format(type);
        byte[] bits = new byte[type.byteLength];
        String text = value.trim();
        boolean negative = text.startsWith("-");
        String unsigned = (negative || text.startsWith("+")) ? text.substring(1) : text;
        String lower = unsigned.toLowerCase(Locale.ENGLISH);

        if (lower.equals("infinity") || lower.equals("inf"))
        {
            putBits(bits, 1, 5, COMBINATION_INFINITY);
        }
        else if (lower.equals("nan") || lower.equals("snan"))
        {
            putBits(bits, 1, 5, COMBINATION_NAN);
            if (lower.equals("snan"))
                putBits(bits, 6, 1, 1);
        }
        else
        {
            BigDecimal number = new BigDecimal(unsigned).round(new MathContext(f.digits, RoundingMode.HALF_EVEN));
            BigInteger coefficient = number.unscaledValue();
            int exponent = -number.scale();
            if (exponent < f.minExponent)
            {
                // too small for the exponent: drop digits, down to zero
                coefficient = new BigDecimal(coefficient).movePointLeft(f.minExponent - exponent)
                        .setScale(0, RoundingMode.HALF_EVEN).toBigIntegerExact();
                exponent = f.minExponent;
            }
            if (exponent > f.maxExponent)
            {
                // too large for the exponent: pad the coefficient with zeros where it has room
                coefficient = coefficient.multiply(BigInteger.TEN.pow(exponent - f.maxExponent));
                exponent = f.maxExponent;
                if (coefficient.toString().length() > f.digits)
                    throw new NumberFormatException("Value " + value + " is out of the range of " + type);
            }
            encodeFinite(f, bits, coefficient.toString(), exponent);
        }
        if (negative)
            putBits(bits, 0, 1, 1);
        for (int i = 0; i < bits.length; i++)
            dst[offset + i] = bits[type.littleEndian ? bits.length - 1 - i : i];
    }

    /**
     * Decodes src[offset..offset+length).
     *
     * @param length must be the length of the type's encoding, 8 or 16
     */
    public static String toString(DecFloatType type, byte[] src, int offset, int length)
    {
        if (length != type.byteLength)
            throw new IllegalArgumentException("A " + type + " takes " + type.byteLength + " bytes, not " + length);
        Format f = format(type);
        byte[] bits = new byte[type.byteLength];
        for (int i = 0; i < bits.length; i++)
            bits[i] = src[offset + (type.littleEndian ? bits.length - 1 - i : i)];

        String sign = getBits(bits, 0, 1) != 0 ? "-" : "";
        int combination = getBits(bits, 1, 5);
        if (combination == COMBINATION_INFINITY)
            return sign + "Infinity";
        if (combination == COMBINATION_NAN)
            return sign + (getBits(bits, 6, 1) != 0 ? "sNaN" : "NaN");

        int exponentHigh;
        int leadingDigit;
        if ((combination & 0x18) == 0x18)
        {
            exponentHigh = (combination >> 1) & 3;
            leadingDigit = 8 + (combination & 1);
        }
        else
        {
            exponentHigh = combination >> 3;
            leadingDigit = combination & 7;
        }
        int exponent = ((exponentHigh << f.exponentContinuationBits)
                | getBits(bits, 6, f.exponentContinuationBits)) - f.bias;

        StringBuilder digits = new StringBuilder(f.digits).append(leadingDigit);
        int pos = 6 + f.exponentContinuationBits;
        for (int i = 0; i < (f.digits - 1) / 3; i++, pos += 10)
        {
            int declet = decodeDeclet(getBits(bits, pos, 10));
            digits.append((char) ('0' + declet / 100)).append((char) ('0' + declet / 10 % 10))
                    .append((char) ('0' + declet % 10));
        }
        return sign + new BigDecimal(new BigInteger(digits.toString()), -exponent).toString();
    }

    private static void encodeFinite(Format f, byte[] bits, String coefficient, int exponent)
    {
        StringBuilder digits = new StringBuilder(f.digits);
        for (int i = coefficient.length(); i < f.digits; i++)
            digits.append('0');
        digits.append(coefficient);

        int biased = exponent + f.bias;
        int exponentHigh = biased >> f.exponentContinuationBits;
        int leadingDigit = digits.charAt(0) - '0';
        int combination = leadingDigit < 8
                ? (exponentHigh << 3) | leadingDigit
                : 0x18 | (exponentHigh << 1) | (leadingDigit & 1);
        putBits(bits, 1, 5, combination);
        putBits(bits, 6, f.exponentContinuationBits, biased & ((1 << f.exponentContinuationBits) - 1));
        int pos = 6 + f.exponentContinuationBits;
        for (int i = 1; i < f.digits; i += 3, pos += 10)
            putBits(bits, pos, 10, encodeDeclet(Integer.parseInt(digits.substring(i, i + 3))));
    }

    /**
     * The densely packed decimal declet of three digits 0..999.
     */
    static int encodeDeclet(int value)
    {
        int d2 = value / 100;
        int d1 = value / 10 % 10;
        int d0 = value % 10;
        int large = ((d2 >> 3) << 2) | ((d1 >> 3) << 1) | (d0 >> 3);
        int b2 = d2 & 7;
        int b1 = d1 & 7;
        int b0 = d0 & 7;
        switch (large)
        {
            case 0: return (b2 << 7) | (b1 << 4) | b0;
            case 1: return (b2 << 7) | (b1 << 4) | 0x8 | (d0 & 1);
            case 2: return (b2 << 7) | ((b0 >> 1) << 5) | ((d1 & 1) << 4) | 0xa | (d0 & 1);
            case 4: return ((b0 >> 1) << 8) | ((d2 & 1) << 7) | (b1 << 4) | 0xc | (d0 & 1);
            case 3: return (b2 << 7) | 0x40 | ((d1 & 1) << 4) | 0xe | (d0 & 1);
            case 5: return ((b1 >> 1) << 8) | ((d2 & 1) << 7) | 0x20 | ((d1 & 1) << 4) | 0xe | (d0 & 1);
            case 6: return ((b0 >> 1) << 8) | ((d2 & 1) << 7) | ((d1 & 1) << 4) | 0xe | (d0 & 1);
            default: return ((d2 & 1) << 7) | 0x60 | ((d1 & 1) << 4) | 0xe | (d0 & 1);
        }
    }

    /**
     * The value 0..999 of a densely packed decimal declet; non-canonical declets give the value
     * of their canonical form.
     */
    static int decodeDeclet(int declet)
    {
        int pqr = declet >> 7;
        int stu = (declet >> 4) & 7;
        int v = (declet >> 3) & 1;
        int wx = (declet >> 1) & 3;
        int y = declet & 1;
        int d2;
        int d1;
        int d0;
        if (v == 0)
        {
            d2 = pqr;
            d1 = stu;
            d0 = declet & 7;
        }
        else if (wx == 0)
        {
            d2 = pqr;
            d1 = stu;
            d0 = 8 + y;
        }
        else if (wx == 1)
        {
            d2 = pqr;
            d1 = 8 + (stu & 1);
            d0 = ((stu >> 1) << 1) | y;
        }
        else if (wx == 2)
        {
            d2 = 8 + (pqr & 1);
            d1 = stu;
            d0 = ((pqr >> 1) << 1) | y;
        }
        else
        {
            switch (stu >> 1)
            {
                case 0:
                    d2 = 8 + (pqr & 1);
                    d1 = 8 + (stu & 1);
                    d0 = ((pqr >> 1) << 1) | y;
                    break;
                case 1:
                    d2 = 8 + (pqr & 1);
                    d1 = ((pqr >> 1) << 1) | (stu & 1);
                    d0 = 8 + y;
                    break;
                case 2:
                    d2 = pqr;
                    d1 = 8 + (stu & 1);
                    d0 = 8 + y;
                    break;
                default:
                    d2 = 8 + (pqr & 1);
                    d1 = 8 + (stu & 1);
                    d0 = 8 + y;
                    break;
            }
        }
        return d2 * 100 + d1 * 10 + d0;
    }

    /** Writes the count low bits of value at bit position pos, counted from the first bit. */
    private static void putBits(byte[] bits, int pos, int count, int value)
    {
        for (int i = 0; i < count; i++)
        {
            int bit = (value >> (count - 1 - i)) & 1;
            int p = pos + i;
            if (bit != 0)
                bits[p >> 3] |= (byte) (0x80 >> (p & 7));
            else
                bits[p >> 3] &= (byte) ~(0x80 >> (p & 7));
        }
    }

    /** Reads count bits at bit position pos, counted from the first bit. */
    private static int getBits(byte[] bits, int pos, int count)
    {
        int value = 0;
        for (int i = 0; i < count; i++)
        {
            int p = pos + i;
            value = (value << 1) | ((bits[p >> 3] >> (7 - (p & 7))) & 1);
        }
        return value;
    }
}
