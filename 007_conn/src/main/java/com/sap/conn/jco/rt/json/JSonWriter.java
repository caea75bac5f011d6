/*
 * Wraps another Writer to emit JSON fragments: quoted names, name-value pairs, comma-prefixed
 * follow-up pairs and string arrays. Callers write the surrounding braces themselves. The standard
 * write, flush and close calls are forwarded to the wrapped writer.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.JCoRuntime;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Provides the functionality of a {@link Writer} and
 * support functions that can be used to write name-value pairs
 * in the JSON format.
 */
final class JSonWriter extends Writer
{
	Writer writer;

	JSonWriter(final Writer writer)
	{
		this.writer = writer;
	}

	/**
	 * Only the value is escaped; the name is written verbatim between quotes.
	 */
	void writeNVPair(String name, String value) throws IOException
	{
		writeQuoted(name);
		writer.write(':');
		writeQuoted(escapeString(value));
	}

	void writeQuoted(String str) throws IOException
	{
		writer.write('\"');
		writer.write(str);
		writer.write('\"');
	}

	/**
	 * A backslash is doubled, and characters above '"' are copied as they are. The others are
	 * mapped by the switch, so "a\"b" followed by a newline becomes a\"b\n. Characters at or below
	 * '"' that have no case, such as space and '!', are appended unchanged. A null str throws
	 * NullPointerException.
	 */
	static String escapeString(String str)
	{
		StringBuilder buf = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			final char c = str.charAt(i);
			if (c == '\\')
				buf.append("\\\\");
			else if (c > '"')
				buf.append(c);
			else
			{
				switch (c)
				{
					case '"':
						buf.append("\\\"");
						break;
					case '\r':
						buf.append("\\r");
						break;
					case '\f':
						buf.append("\\f");
						break;
					case '\n':
						buf.append("\\n");
						break;
					case '\b':
						buf.append("\\b");
						break;
					case '\t':
						buf.append("\\t");
						break;
					case '\0':
						buf.append("\\0");
						break;
					case 7:
						buf.append("\\a");
						break;
					case 11:
						buf.append("\\v");
						break;
					default:
						buf.append(c);
				}
			}
		}

		return buf.toString();
	}

	void writeNVPair(final String name, final char value) throws IOException
	{
		writeNVPair(name, String.valueOf(value));
	}

	void writeSubsequentPair(String key, boolean value) throws IOException
	{
		writer.write(',');
		writeNVPair(key, value);
	}

	/**
	 * The boolean is written unquoted, as true or false.
	 */
	void writeNVPair(final String name, final boolean value) throws IOException
	{
		writeQuoted(name);
		writer.write(":");
		writer.write(String.valueOf(value));
	}

	/**
	 * value.toString() is written unquoted and unescaped; a null value throws
	 * NullPointerException.
	 */
	void writeNVPair(final String name, final Object value) throws IOException
	{
		writeQuoted(name);
		writer.write(':');
		writer.write(value.toString());
	}

	/**
	 * Unlike the boolean and char variants, this and the String variant write nothing for a null
	 * or empty value. For example, ("k", "") emits nothing, while ("k", "v") emits ,"k":"v".
	 */
	void writeSubsequentPair(String key, Object value) throws IOException
	{
		if((value != null) && (value.toString().length() > 0))
		{
			writer.write(',');
			writeNVPair(key, value);
		}
	}

	void writeSubsequentPair(String key, String value) throws IOException
	{
		if((value != null) && (value.length() > 0))
		{
			writer.write(',');
			writeNVPair(key, value);
		}
	}

	void writeSubsequentPair(String name, char value) throws IOException
	{
		writer.write(',');
		writeNVPair(name, value);
	}

	/**
	 * Each element is escaped and quoted, with commas only between elements, so an empty list
	 * yields "key":[].
	 */
	void writeStrings(String key, List<String> stringList) throws IOException
	{
		writeQuoted(key);
		writer.write(':');
		writer.write('[');
		boolean first = true;
		for(String str : stringList)
		{
			if(first)
				first = false;
			else
				writer.write(',');
			writer.write('\"');
			writer.write(escapeString(str));
			writer.write('\"');
		}
		writer.write(']');
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		writer.write(cbuf, off, len);
	}

	public void flush() throws IOException
	{
		writer.flush();
	}

	public void close() throws IOException
	{
		writer.close();
	}

	void writeLine() throws IOException
	{
		writer.write(JCoRuntime.CRLF);
	}
}
