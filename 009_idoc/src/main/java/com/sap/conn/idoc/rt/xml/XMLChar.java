package com.sap.conn.idoc.rt.xml;

/**
 * Character classes of XML 1.0 (fifth edition) and XML 1.1 as the IDoc-XML parser and renderer
 * test them. The parser reads UTF-16 units one at a time, so the name and the "IgnoreSurrogates"
 * tests accept surrogate units (U+D800 to U+DFFF), which stand for supplementary characters;
 * isInvalid and isInvalidV10 take whole code points.
 */
public final class XMLChar {

    private XMLChar() {
    }

    /**
     * NameStartChar: ':' | [A-Z] | '_' | [a-z] | [#xC0-#xD6] | [#xD8-#xF6] | [#xF8-#x2FF] |
     * [#x370-#x37D] | [#x37F-#x1FFF] | [#x200C-#x200D] | [#x2070-#x218F] | [#x2C00-#x2FEF] |
     * [#x3001-#xD7FF] | [#xF900-#xFDCF] | [#xFDF0-#xFFFD] | [#x10000-#xEFFFF]
     */
    public static boolean isNameStartChar(int c) {
        if (c < 0x80) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':';
        }
        return (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
            || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
            || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xDFFF)
            || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /**
     * NameChar: NameStartChar | '-' | '.' | [0-9] | #xB7 | [#x300-#x36F] | [#x203F-#x2040]
     */
    public static boolean isNameChar(int c) {
        if (c < 0x80) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                || c == ':' || c == '-' || c == '.';
        }
        return c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040) || isNameStartChar(c);
    }

    /**
     * First character of an encoding name: [A-Za-z]
     */
    public static boolean isEncNameStartChar(int c) {
        return isBasicLatinLetter(c);
    }

    /**
     * Later characters of an encoding name: [A-Za-z0-9._-]
     */
    public static boolean isEncNameChar(int c) {
        return isBasicLatinLetter(c) || isBasicLatinDigit(c) || c == '.' || c == '_' || c == '-';
    }

    /**
     * S: #x20 | #x9 | #xD | #xA
     */
    public static boolean isWhiteSpace(int c) {
        return c == 0x20 || c == 0x9 || c == 0xD || c == 0xA;
    }

    public static boolean isHexDigit(int c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    public static boolean isDecDigit(int c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isBasicLatinLetter(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public static boolean isBasicLatinCapitalLetter(int c) {
        return c >= 'A' && c <= 'Z';
    }

    public static boolean isBasicLatinDigit(int c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Not an XML 1.1 Char ([#x1-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]).
     */
    public static boolean isInvalid(int cp) {
        return cp <= 0 || (cp >= 0xD800 && cp <= 0xDFFF) || cp == 0xFFFE || cp == 0xFFFF || cp > 0x10FFFF;
    }

    /**
     * As isInvalid, but a surrogate unit counts as valid.
     */
    public static boolean isInvalidIgnoreSurrogates(int c) {
        return c <= 0 || c == 0xFFFE || c == 0xFFFF || c > 0x10FFFF;
    }

    /**
     * Not an XML 1.0 Char (#x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]).
     */
    public static boolean isInvalidV10(int cp) {
        return (cp < 0x20 && cp != 0x9 && cp != 0xA && cp != 0xD) || isInvalid(cp);
    }

    /**
     * As isInvalidV10, but a surrogate unit counts as valid.
     */
    public static boolean isInvalidV10IgnoreSurrogates(int c) {
        return (c < 0x20 && c != 0x9 && c != 0xA && c != 0xD) || isInvalidIgnoreSurrogates(c);
    }

    /**
     * An XML 1.0 Char, a surrogate unit counting as valid.
     */
    public static boolean isValidV10(int c) {
        return !isInvalidV10IgnoreSurrogates(c);
    }

    /**
     * RestrictedChar of XML 1.1: [#x1-#x8] | [#xB-#xC] | [#xE-#x1F] | [#x7F-#x84] | [#x86-#x9F]. In
     * XML 1.1 they may only appear as character references.
     */
    public static boolean isRestrictedChar(int c) {
        return (c >= 0x1 && c <= 0x8) || c == 0xB || c == 0xC || (c >= 0xE && c <= 0x1F)
            || (c >= 0x7F && c <= 0x84) || (c >= 0x86 && c <= 0x9F);
    }
}
