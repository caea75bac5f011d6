package com.sap.conn.jco.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Holds the UTF-8 charset that the runtime uses for XML, names and messages.
 */
public final class Utf8ByteToCharConverter
{
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Utf8ByteToCharConverter()
    {
    }
}
