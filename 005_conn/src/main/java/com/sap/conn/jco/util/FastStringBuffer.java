/*
 * Builds text in a growable char array that reset empties without freeing, so one instance can
 * build many messages in turn. The int, long and Object appends go through their String form, and
 * a null String appends "null". When the array is too small, ensureCapacity grows it to twice its
 * length or to the needed size, whichever is larger, and copies only the used characters.
 */
package com.sap.conn.jco.util;

/**
 * An unsynchronized text buffer for trace messages that can be reset and filled again.
 */
public final class FastStringBuffer
{
    private char[] value;
    private int count;

    public FastStringBuffer()
    {
        value = new char[128];
    }

    public FastStringBuffer append(String str)
    {
        if (str == null)
            str = "null";
        int len = str.length();
        // The space must exist before getChars copies into it. For example, with count 120 and len
        // 20 the minimum is 140, which is more than 128, so the array grows to max(140, 256) =
        // 256.
        ensureCapacity(count + len);
        str.getChars(0, len, value, count);
        count += len;
        return this;
    }

    public FastStringBuffer append(char c)
    {
        ensureCapacity(count + 1);
        value[count++] = c;
        return this;
    }

    public FastStringBuffer append(int i)
    {
        return append(Integer.toString(i));
    }

    public FastStringBuffer append(long l)
    {
        return append(Long.toString(l));
    }

    public FastStringBuffer append(Object obj)
    {
        return append(String.valueOf(obj));
    }

    /**
     * Empties the buffer and keeps its storage.
     */
    public void reset()
    {
        // Old characters stay in the array until later appends overwrite them; toString reads only
        // the first count characters.
        count = 0;
    }

    @Override
    public String toString()
    {
        return new String(value, 0, count);
    }

    private void ensureCapacity(int minimum)
    {
        if (minimum > value.length)
        {
            char[] newValue = new char[Math.max(minimum, value.length * 2)];
            System.arraycopy(value, 0, newValue, 0, count);
            value = newValue;
        }
    }
}
