package com.sap.conn.idoc.rt.util;

/**
 * This class provides various utility classes for encoding and decoding of text strings and byte
 * arrays.
 */
public class Codecs
{
	/**
	 * This class provides utility methods for encoding and decoding of byte, integer and char
	 * values to and from hexadecimal strings and byte arrays.
	 */
	public static class Hex
	{
		/** Internal character table. */
		private static char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
				'C', 'D', 'E', 'F' };

		/**
		 * Write the bytes in the given byte array to a hex. string. Bytes are accumulated to leftmost
		 * byte first.
		 * 
		 * @param value Value to be transformed.
		 * @return Hex. string representation.
		 */
		public static final String encode(byte[] value)
		{
			// A null array yields an empty string, not an exception.
			if (value == null)
				return "";

			char[] s = new char[value.length * 2];
			int k = 0;

			for (int i = 0; i < value.length; ++i)
			{
				// Masking after the shift drops the sign bits of negative bytes. Byte 0xA5 (-91)
				// >> 4 is -6, and -6 & 0xf is 10, so the output is "A5".
				s[k++] = hex[(value[i] >> 4) & 0xf];
				s[k++] = hex[value[i] & 0xf];
			}

			return new String(s);
		}

		/**
		 * Write the given byte value to a hex. string, high nibble first.
		 * 
		 * @param value Value to be transformed.
		 * @return Hex. string representation.
		 */
		public static final String encode(byte value)
		{
			char[] s = new char[2];

			s[0] = hex[(value >> 4) & 0xf];
			s[1] = hex[value & 0xf];

			return new String(s);
		}

		/**
		 * Write the given char value to a hex. string, highest nibble first.
		 * 
		 * @param value Value to be transformed.
		 * @return Hex. string representation.
		 */
		public static final String encode(char value)
		{
			char[] s = new char[4];

			// A char is unsigned, so this always yields exactly four digits with leading zeros.
			// For example, 'A' (0x41) becomes "0041".
			s[0] = hex[(value >> 12) & 0xf];
			s[1] = hex[(value >> 8) & 0xf];
			s[2] = hex[(value >> 4) & 0xf];
			s[3] = hex[value & 0xf];

			return new String(s);
		}

		/**
		 * Write the given int value to a hex. string, highest nibble first.
		 * 
		 * @param value Value to be transformed.
		 * @return Hex. string representation.
		 */
		public static final String encode(int value)
		{
			char[] s = new char[8];

			// This always yields eight digits. Negative values print in two's complement, so -1
			// becomes "FFFFFFFF".
			s[0] = hex[(value >> 28) & 0xf];
			s[1] = hex[(value >> 24) & 0xf];
			s[2] = hex[(value >> 20) & 0xf];
			s[3] = hex[(value >> 16) & 0xf];
			s[4] = hex[(value >> 12) & 0xf];
			s[5] = hex[(value >> 8) & 0xf];
			s[6] = hex[(value >> 4) & 0xf];
			s[7] = hex[value & 0xf];

			return new String(s);
		}

		/**
		 * Parse a hex. string into a byte array. Each pair of characters forms one byte, high nibble
		 * first. If the hex. string has an odd length, the low nibble of the last byte is zero.
		 * 
		 * @param value Hex. string.
		 * @return Byte array.
		 */
		public static final byte[] decode(String value)
		{
			if (value == null)
				return new byte[0];

			char[] chars = value.toCharArray();

			return decode(chars, 0, chars.length);
		}

		/**
		 * Parse a hex. string into a byte array. Each pair of characters forms one byte, high nibble
		 * first. If the hex. string has an odd length, the low nibble of the last byte is zero.
		 * 
		 * @param chars Characters array.
		 * @param offset Zero-based offset.
		 * @param length Length of string.
		 * @return Byte array.
		 */
		public static final byte[] decode(char[] chars, int offset, int length)
		{
			if (chars == null)
				return new byte[0];

			// The size rounds up, so an odd length gets a final byte whose low nibble stays zero.
			// For example, "ABC" gives 2 bytes: 0xAB, 0xC0.
			byte[] buf = new byte[(length + 1) / 2];

			for (int i = 0; i < length; ++i)
			{
				byte d;
				d = (byte) Character.digit(chars[offset + i], 16);
				// Even indexes shift by 4 (high nibble) and odd indexes by 0, ORed into the
				// zero-initialised buffer. For example, "A5" gives 0xA0, then 0xA5.
				buf[i >> 1] |= d << ((1 - (i & 1)) << 2);
			}

			return buf;
		}

		/**
		 * Decode two hex. digits into byte.
		 * 
		 * @param high High nibble.
		 * @param low Low nibble.
		 * @return Byte value.
		 */
		public static final int decode(char high, char low)
		{
			int hiNibble = Character.digit(high, 16);
			int loNibble = Character.digit(low, 16);

			// The result is 0..255 as an int, not a signed byte. For example, ('A','5') gives 165.
			return (hiNibble * 16) + loNibble;
		}
	}

	/**
	 * This class provides utility methods for encoding and decoding of basic Latin alphabet plus
	 * numbers as well as the "+" and "/" symbol to and from byte arrays.
	 */
	public static class Base64
	{
		/** Base64 characters set. */
		private static final char[] base64_table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
				.toCharArray();

		/** Reverse lookup table for Base64 characters set. */
		private static final byte[] base64_inv_table = new byte[256];

		/**
		 * Static initializer to set up the inverse table for base64_table.
		 */
		static
		{
			// -1 marks every character outside the alphabet. The loop stops at 64, so '=' also
			// maps to -1 and is skipped when decoding.
			for (int i = 0; i < 256; ++i)
				base64_inv_table[i] = -1;

			for (int i = 0; i < 64; ++i)
				base64_inv_table[base64_table[i]] = (byte) i;
		}

		/**
		 * Construct the default Base64 encoder.
		 */
		public Base64()
		{
		}

		/**
		 * Encode this string (treated as consisting only of 8-bit characters) into its Base64
		 * representation.
		 * 
		 * @param value String to be encoded.
		 * @return Array of Base64 characters.
		 */
		public static final char[] encode(String value)
		{
			if (value == null)
				return new char[0];

			// getBytes() uses the platform default charset, so the output can differ between JVMs
			// for non-ASCII text.
			byte[] bytes = value.getBytes();
			return encode(bytes, 0, bytes.length);
		}

		/**
		 * Encode this byte array into its Base64 representation.
		 * 
		 * @param bytes Byte array to be encoded.
		 * @return Array of Base64 characters.
		 */
		public static final char[] encode(byte[] bytes)
		{
			if (bytes == null)
				return new char[0];

			return encode(bytes, 0, bytes.length);
		}

		/**
		 * Encode this byte array into its Base64 representation.
		 * 
		 * @param bytes Array of bytes to be encoded.
		 * @param offset Byte offset (zero based).
		 * @param length Number of bytes.
		 * @return Array of Base64 characters.
		 */
		public static final char[] encode(byte[] bytes, int offset, int length)
		{
			if (bytes == null || length <= 0)
				return new char[0];

			// Output is padded to whole quartets. For example, 4 bytes give 4 * 2 = 8 chars.
			char[] s = new char[4 * ((length + 2) / 3)]; // length of the encoded string.

			int is = 0;

			// n ends the last complete triplet, e.g. offset 0, length 5 gives n = 3. The 1 or 2
			// leftover bytes are handled after the loop.
			int n = offset + length - (length % 3); // to avoid the decision to mask for each byte.
			int i = offset;

			while (i < n)
			{
				// This triplet (int) holds three 8-bit bytes, which are split into four 6-bit values.
				int v = ((bytes[i] << 16) & 0x00ff0000) | ((bytes[i + 1] << 8) & 0x0000ff00)
						| (bytes[i + 2] & 0x000000ff);

				s[is++] = base64_table[(v >> 18) & 0x3f];
				s[is++] = base64_table[(v >> 12) & 0x3f];
				s[is++] = base64_table[(v >> 6) & 0x3f];
				s[is++] = base64_table[v & 0x3f];

				i += 3;
			}

			n = length % 3;
			i = offset + length - n;

			if (n == 2)
			{
				int v = (bytes[i] << 16) | (bytes[i + 1] << 8);
				v = ((bytes[i] << 16) & 0x00ff0000) | ((bytes[i + 1] << 8) & 0x0000ff00);

				// The missing third byte counts as zero. 16 data bits fill three chars, followed
				// by one '='.
				s[is++] = base64_table[(v >> 18) & 0x3f];
				s[is++] = base64_table[(v >> 12) & 0x3f];
				s[is++] = base64_table[(v >> 6) & 0x3f];
				s[is++] = '=';
			}
			else if (n == 1)
			{
				int v = (bytes[i] << 16) & 0x00ff0000;

				// 8 data bits fill two chars, followed by two '='.
				s[is++] = base64_table[(v >> 18) & 0x3f];
				s[is++] = base64_table[(v >> 12) & 0x3f];
				s[is++] = '=';
				s[is++] = '=';
			}

			return s;
		}

		/**
		 * Decode this string which is assumed to be in valid base64 format in a byte array.
		 * 
		 * @param value Base64 string to be decoded.
		 * @return Array of bytes.
		 */
		public static final byte[] decode(String value)
		{
			if (value == null)
				return new byte[0];

			char[] chars = value.toCharArray();

			return decode(chars, 0, chars.length);
		}

		/**
		 * Decode this string which is assumed to be in valid base64 format in a byte array.
		 * 
		 * @param chars Characters array.
		 * @return Array of bytes.
		 */
		public static final byte[] decode(char[] chars)
		{
			if (chars == null)
				return new byte[0];

			return decode(chars, 0, chars.length);
		}

		/**
		 * Decode this string which is assumed to be in valid base64 format in a byte array.
		 * 
		 * @param chars Base64 characters array.
		 * @param offset Zero-based offset.
		 * @param length Length of array.
		 * @return Array of bytes.
		 */
		public static final byte[] decode(char[] chars, int offset, int length)
		{
			if (chars == null)
				return new byte[0];

			int shift = 0;
			int accum = 0;
			int index = 0;

			int tmp_length = length;

			// The first pass shrinks the length by every char outside the alphabet except '=', so
			// such chars do not count toward the output size.
			for (int i = offset; i < offset + length; ++i)
			{
				int value = base64_inv_table[chars[i] & 0x000000ff];

				if (value < 0 && chars[i] != '=')
					--tmp_length;
			}

			// Check for padding (each = on the end means only two bits are in accum)
			int len = ((tmp_length + 3) / 4) * 3;

			// Each trailing '=' removes one byte. For example, "QUI=" gives 3 - 1 = 2 bytes, and
			// "QQ==" gives 1 byte.
			int end = offset + length;
			while (end > offset && base64_inv_table[chars[end - 1] & 0x000000ff] < 0
					&& chars[end - 1] != '=')
				--end;

			if (tmp_length > 0 && chars[end - 1] == '=')
				--len;

			if (tmp_length > 1 && chars[end - 2] == '=')
				--len;

			byte[] s = new byte[len];

			for (int i = offset; i < offset + length; ++i)
			{
				int value = base64_inv_table[chars[i] & 0x000000ff];

				if (value >= 0)
				{
					accum <<= 6;
					shift += 6;
					accum |= value;

					// accum is never cleared. Old bits fall off the top on left shifts, which is
					// harmless because only the low shift + 8 bits are ever read. shift stays
					// within 0..6 between chars.
					if (shift >= 8)
					{
						shift -= 8;
						s[index++] = (byte) ((accum >> shift) & 0xff);
					}
				}
			}

			return s;
		}
	}
}
