package com.sap.conn.jco.util;

/**
 * String helpers of the runtime.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Removes trailing characters up to ' ', tabs and control characters included, as
     * String.trim does at the end. An all-blank string gives "", null gives null.
     */
    public static String rightTrim(String str)
    {
        if (str == null)
            return null;
        int end = str.length();
        while (end > 0 && str.charAt(end - 1) <= ' ')
            end--;
        return end == str.length() ? str : str.substring(0, end);
    }
}
