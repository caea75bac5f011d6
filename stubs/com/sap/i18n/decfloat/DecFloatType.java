// Stand-in for the decimal floating point types of the internationalization library of the ABAP
// platform, which no Maven registry serves. Own code written from the callers.
package com.sap.i18n.decfloat;

/**
 * The IEEE 754-2008 decimal formats (densely packed decimal encoding) in either byte order:
 * DECFLOAT16 is decimal64 (16 digits, 8 bytes), DECFLOAT34 is decimal128 (34 digits, 16 bytes).
 */
public enum DecFloatType
{
    DECFLOAT16_BE(8, false),
    DECFLOAT16_LE(8, true),
    DECFLOAT34_BE(16, false),
    DECFLOAT34_LE(16, true);

    /** Length of the encoding in bytes. */
    final int byteLength;
    /** Whether the least significant byte comes first. */
    final boolean littleEndian;

    DecFloatType(int byteLength, boolean littleEndian)
    {
        this.byteLength = byteLength;
        this.littleEndian = littleEndian;
    }
}
