package com.sap.conn.idoc.rt.util;

import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocRuntimeException;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.rt.DefaultIDocRecordMetaData;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

/**
 * This utility class contains a set of static methods that do not belong logically to any specific
 * group of tasks.
 */
public class Utils
{
	/** This class is not supposed to be instantiated. */
	private Utils()
	{
	}

	/**
	 * This method compares two version number strings, e.g. 1.0.0.0 and 1.1.0.0. It returns
	 * <ul> <li>0 if the versions are equal</li> <li>-1 if version1 is smaller than version2</li> <li>1
	 * if version1 is greater than version2</li> </ul>
	 * 
	 * @param version1 Version to be compared.
	 * @param version2 Version to be compared.
	 * @return 0, 1 or -1.
	 * @throws NumberFormatException Thrown if the version representation is invalid, for example if a
	 * portion is not a number.
	 */
	public static int compareVersions(String version1, String version2) throws NumberFormatException
	{
		// null and "" are ranked below "0" and otherwise treated as "0". The order is null < "" <
		// "0". For example, null vs "1" compares "0" with "1".
		if (version1 == null)
		{
			if (version2 == null)
				return 0;

			if (version2.length() == 0)
				return -1;

			// Version 0 is the smallest version, older than any other real version.
			if (version2.equals("0"))
				return -1;
			version1 = "0";
		}

		if (version2 == null)
		{
			if (version1.length() == 0)
				return 1;

			// Version 0 is the smallest version, older than any other real version.
			if (version1.equals("0"))
				return 1;
			version2 = "0";
		}

		if (version1.length() == 0)
		{
			if (version2.length() == 0)
				return 0;

			// Version 0 is the smallest version, older than any other real version.
			if (version2.equals("0"))
				return -1;
			version1 = "0";
		}

		if (version2.length() == 0)
		{
			// Version 0 is the smallest version, older than any other real version.
			if (version1.equals("0"))
				return 1;
			version2 = "0";
		}

		// Starting at -1 makes the first segment begin at index 0.
		int e1 = -1, e2 = -1;
		int v1 = 0, v2 = 0;

		do
		{
			int s1 = e1 + 1;
			int s2 = e2 + 1;

			e1 = version1.indexOf('.', s1);
			e2 = version2.indexOf('.', s2);

			if (e1 == -1)
				e1 = version1.length();

			if (e2 == -1)
				e2 = version2.length();

			// Segments compare numerically, so "1.10" > "1.9". An empty segment, as in "1..2" or
			// "1.", makes parseInt throw NumberFormatException.
			v1 = Integer.parseInt(version1.substring(s1, e1));
			v2 = Integer.parseInt(version2.substring(s2, e2));

			if (v1 > v2)
				return 1;

			if (v1 < v2)
				return -1;
		} while (e1 < version1.length() && e2 < version2.length());

		// Once the shared prefix is equal, the version with more segments is greater, even if the
		// extra segments are zero. For example, "1" < "1.0".
		if (e1 == version1.length() && e2 == version2.length())
			return 0;
		else
		{
			// One version has more parts than the other.
			if (e1 == version1.length())
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Same as {@link #compareVersions(String, String)}.
	 */
	public static int versionsCompare(String version1, String version2) throws NumberFormatException
	{
		return compareVersions(version1, version2);
	}

	/**
	 * Comparison of two <code>CharSequence</code> objects. All characters of both strings are
	 * compared with each other. This comparison is always case-sensitive.
	 * 
	 * @param s1 Sequence to be compared.
	 * @param s2 Sequence to be compared.
	 * @return Comparison result. A negative integer, zero, or a positive integer as the first
	 * argument is less than, equal to, or greater than the second.
	 */
	public static int contentCompare(CharSequence s1, CharSequence s2)
	{
		// s1 = reference to first sequence.
		// s2 = reference to second sequence.

		if (s1 == s2)
		{
			// null sorts before any non-null sequence. Results are only -1, 0 or 1.
			return 0;
		}
		else if (s1 == null)
		{
			return -1;
		}
		else if (s2 == null)
		{
			return 1;
		}

		// compare all Unicode characters.
		int len1 = s1.length();
		int len2 = s2.length();

		for (int i = 0; i < len1 && i < len2; ++i)
		{
			// This compares raw UTF-16 code units, with no locale or code point ordering.
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(i);

			if (c1 < c2)
			{
				return -1;
			}
			else if (c1 > c2)
			{
				return 1;
			}
		}

		// A proper prefix sorts first, e.g. "ab" < "abc".
		if (len1 < len2)
		{
			// second sequence is longer than the first one and is therefore bigger than the first one.
			// (like with String)
			return -1;
		}
		else if (len1 > len2)
		{
			// first sequence is longer than the second one and is therefore bigger than the second one.
			// (like with String)
			return 1;
		}

		// length and every character equal.
		return 0;
	}

	/**
	 * Comparison of two <code>CharSequence</code> objects. All characters of both strings are
	 * compared with each other. This comparison is always case-sensitive. <tt>s1</tt> and
	 * <tt>s2</tt> are to be equal if an only if they are of the
	 * same length and represent the same sequence of characters.
	 * 
	 * @param s1 Sequence to be compared.
	 * @param s2 Sequence to be compared.
	 * @return <tt>true</tt> if the CharSequences are equal; <tt>false</tt> otherwise.
	 */
	public static boolean contentEquals(CharSequence s1, CharSequence s2)
	{
		// s1 = reference to first sequence.
		// s2 = reference to second sequence.

		if (s1 == s2)
		{
			return true;
		}
		else if (s1 == null || s2 == null)
		{
			return false;
		}

		// compare all Unicode characters.
		int len = s1.length();

		// Equal lengths are checked up front, so the loops below can index s2 up to len without
		// further bounds checks.
		if (len != s2.length())
			return false;

		// try the internal array of the CharBuffers.
		if (s1 instanceof CharBuffer && ((CharBuffer) s1).hasArray())
		{
			// charAt on a CharBuffer is relative to its position, so the array index must add
			// arrayOffset() and position().
			char[] c1 = ((CharBuffer) s1).array();
			// the sequence starts at the buffer's position within its backing array.
			int o1 = ((CharBuffer) s1).arrayOffset() + ((CharBuffer) s1).position();

			if (s2 instanceof CharBuffer && ((CharBuffer) s2).hasArray())
			{
				char[] c2 = ((CharBuffer) s2).array();
				int o2 = ((CharBuffer) s2).arrayOffset() + ((CharBuffer) s2).position();

				if (o1 == o2)
				{
					// o1 may be != 0 if we use the array of a split CharBuffer with
					// a later offset. 
					len += o1;

					for (int i = o1; i < len; ++i)
					{
						if (c1[i] != c2[i])
						{
							return false;
						}
					}
				}
				else
				{
					// iterate over the first array and shift the index into the second array by the
					// difference of both offsets.
					len += o1;
					// o2 becomes the offset difference so that c2[o2 + i] pairs with c1[i]. For
					// example, o1 = 2 and o2 = 5 give o2 = 3, and i = 2 reads c2[5].
					o2 -= o1;

					for (int i = o1; i < len; ++i)
					{
						if (c1[i] != c2[o2 + i])
						{
							return false;
						}
					}
				}
			}
			else
			{
				// use CharSequence interface for s2.
				for (int i = 0; i < len; ++i)
				{
					if (c1[o1 + i] != s2.charAt(i))
					{
						return false;
					}
				}
			}
		}
		else if (s2 instanceof CharBuffer && ((CharBuffer) s2).hasArray())
		{
			// use CharSequence interface for s1.
			char[] c2 = ((CharBuffer) s2).array();
			int o2 = ((CharBuffer) s2).arrayOffset() + ((CharBuffer) s2).position();

			for (int i = 0; i < len; ++i)
			{
				if (s1.charAt(i) != c2[o2 + i])
				{
					return false;
				}
			}
		}
		else
		{
			// let String use its own comparison.
			if (s1 instanceof String)
				return ((String) s1).contentEquals(s2);
			else if (s2 instanceof String)
				return ((String) s2).contentEquals(s1);

			for (int i = 0; i < len; ++i)
			{
				if (s1.charAt(i) != s2.charAt(i))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Comparison of two <code>CharSequence</code> objects. All characters of both strings are
	 * compared with each other. This comparison is always case-insensitive. <tt>s1</tt> and
	 * <tt>s2</tt> are to be equal if an only if they are of the
	 * same length and represent the same sequence of characters or if they represent the same
	 * sequence of characters if their cases are ignored.
	 * 
	 * @param s1 Sequence to be compared.
	 * @param s2 Sequence to be compared.
	 * @return <tt>true</tt> if the CharSequences are equal case-insensitive; <tt>false</tt>
	 * otherwise.
	 */
	public static boolean contentEqualsIgnoreCase(CharSequence s1, CharSequence s2)
	{
		// s1 = reference to first sequence.
		// s2 = reference to second sequence.

		if (s1 == s2)
		{
			return true;
		}
		else if (s1 == null || s2 == null)
		{
			return false;
		}

		// compare all Unicode characters.
		int len = s1.length();

		if (len != s2.length())
			return false;

		for (int i = 0; i < len; ++i)
		{
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(i);

			// Both case directions are checked because some characters only match after
			// upper-casing or only after lower-casing. Matching is per char, so multi-char case
			// mappings never match.
			if (c1 != c2 && Character.toLowerCase(c1) != Character.toLowerCase(c2)
					&& Character.toUpperCase(c1) != Character.toUpperCase(c2))
				return false;
		}

		return true;
	}

	/**
	 * Copies the segment's fields' data to a character array (enough memory assumed)<br/>
	 * based on the byte offsets in the recordMetaData.
	 * 
	 * @param segment Source segment for data.
	 * @param dest Destination array where the data is written to.
	 * @param destOffset The index in dest where the appending starts.
	 * @param destLength The maximum number of characters to be appended.
	 */
	public static void copySegmentDataToCharArray(IDocSegment segment, char[] dest, int destOffset,
			int destLength)
	{
		// Invalid arguments are silently ignored and leave dest unchanged.
		if (segment == null || dest == null || destOffset < 0 || destOffset > dest.length
				|| destLength <= 0)
			return;

		// The cast throws ClassCastException for any other metadata implementation.
		DefaultIDocRecordMetaData recordMetaData = (DefaultIDocRecordMetaData) segment
				.getRecordMetaData();

		if (recordMetaData == null)
			return;

		int destEndOffset = destOffset + destLength;

		if (destEndOffset > dest.length)
			destEndOffset = dest.length;

		String field = null;
		int numFields = recordMetaData.getNumFields();

		int metaLength = 0;
		int metaOffset = 0;

		int offset = 0;
		int endOffset = 0;
		int numChars = 0;

		for (int i = 0; i < numFields; ++i)
		{
			try
			{
				field = segment.getString(recordMetaData.getName(i));
			}
			catch (IDocFieldNotFoundException exc)
			{
				// should not happen
				throw new IDocRuntimeException(exc);
			}

			metaLength = recordMetaData.getByteLength(i);
			metaOffset = recordMetaData.getByteOffset(i);
			// Metadata byte offsets are used directly as char positions relative to destOffset.
			offset = destOffset + metaOffset;

			// Each slot runs to the next field's offset, so any gap after a field's length is
			// blank-padded too.
			if (i + 1 < numFields)
			{
				// endOffset should end at the beginning of the next field
				endOffset = destOffset + recordMetaData.getByteOffset(i + 1);

				// Setting i to numFields makes this field the last one written.
				if (endOffset > destEndOffset)
				{
					// last field is partial
					endOffset = destEndOffset;

					// skip loop
					i = numFields;
				}
			}
			else
			{
				// just the destOffset limits the outcome
				endOffset = destEndOffset;
			}

			if (field != null)
			{
				numChars = field.length();

				if (offset + metaLength > endOffset)
					// only partially appending
					metaLength = endOffset - offset;

				if (numChars > metaLength)
					// string is longer then end of offset
					numChars = metaLength;

				field.getChars(0, numChars, dest, offset);

				// skip chars written in the dest array
				offset += numChars;
			}

			// Unfilled slot positions get blanks, and a null field yields an all-blank slot. For
			// example, "AB" in a 5-char slot becomes "AB   ".
			while (offset < endOffset)
				// pad the remaining field fragment length with original blanks
				dest[offset++] = ' ';
		}
	}

	/** Cached system default encoding. */
	private static String m_systemDefaultCharEncoding = null;

	/**
	 * This method delivers the system's default encoding.
	 * 
	 * @return String with default encoding.
	 */
	public static String getSystemDefaultCharEncoding()
	{
		// The cache is lazy and unsynchronized. Concurrent first calls may each compute the name,
		// but all of them store the same value.
		if (m_systemDefaultCharEncoding == null)
		{
			// A reader built without an explicit charset uses the JVM default, and getEncoding()
			// reports its name.
			final InputStreamReader inputStreamReader = new InputStreamReader(
					new ByteArrayInputStream(new byte[] {}));

			m_systemDefaultCharEncoding = inputStreamReader.getEncoding();
		}

		return m_systemDefaultCharEncoding;
	}

	/**
	 * This method removes all dots from a given String.
	 * 
	 * @param string String to remove dots from.
	 * @return String that contains sequence of characters removed from the input string.
	 */
	public static String removeAllDotsFromString(String string)
	{
		if (string == null)
		{
			return null;
		}

		if (string.indexOf('.') < 0)
		{
			// The same instance is returned when there is nothing to remove.
			return string;
		}

		int length = string.length();
		// At least one dot is present here, so length - 1 is at least 0 and is an upper bound for
		// the result size.
		StringBuilder str = new StringBuilder(length - 1);
		for (int i = 0; i < length; i++)
		{
			char c = string.charAt(i);
			if (c != '.')
			{
				str.append(c);
			}
		}

		return str.toString();
	}
}
