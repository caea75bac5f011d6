package com.sap.conn.jco.rt.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads JSON values character by character from a {@link Reader}.
 * A single character can be pushed back with {@link #undo()}.
 */
public final class JSonParser
{
	private Reader reader;
	private int next = -1;
	private int charsRead = 0;
	/**
	 * When true, next holds a pushed-back character that the next read returns instead of reading
	 * from the reader; only one character can be pushed back.
	 */
	private boolean undone = false;

	public JSonParser(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Reads without skipping blanks. charsRead counts only characters actually taken from the
	 * reader, so a repeated character is not counted twice.
	 */
	private int nextChar() throws IOException {
		if (undone) {
			undone = false;
		} else {
			next = reader.read();
			if (next != -1) {
				charsRead++;
			}
		}

		return next;
	}

	public int nextNonBlankChar() throws IOException {
		if (undone) {
			undone = false;
			return next;
		} else {
			while ((next = reader.read()) != -1) {
				charsRead++;
				// Every character up to code 32, i.e. space and all control characters, counts as
				// blank.
				if (next > 32) {
					return next;
				}
			}
			// At end of input next is -1, so a following undo() does nothing.
			next = -1;
		}

		return -1;
	}

	char unescape(char c) {
		switch (c) {
			case 'a':
				return 7; // bell
			case 'b':
				return 8; // backspace
			case 'f':
				return 12;
			case 'n':
				return 10;
			case 'r':
				return 13;
			case 't':
				return 9;
			case 'v':
				return 11;
			case '\\':
			case '"':
				return c;
			case '0':
				return 0;
			default:
				throw new JCoSerializationException("Unexpected char [" + c + "] in unescape()");
		}
	}

	public String nextString() throws IOException {
		if (nextNonBlankChar() != '"') {
			throw new JCoSerializationException("'\"' expected, but '" + (char) next + "' read", this);
		}

		StringBuilder sb = new StringBuilder();
		// The closing quote is consumed; a backslash makes the following character go through
		// unescape. End of input before the closing quote throws.
		nextChar();

		boolean escaped = false;
		while ((next != -1) && ((next != '"') || escaped)) {
			if (escaped) {
				sb.append(unescape((char) next));
				escaped = false;
			} else if (next == '\\') {
				escaped = true;
			} else {
				sb.append((char) next);
			}
			nextChar();
		}

		if (next == -1) {
			throw new JCoSerializationException("Unterminated string");
		}

		return sb.toString();

	}

	public long nextLongOrLongString() throws IOException {
		long n = 0;
		int ch = nextNonBlankChar();

		// The surrounding quotes are optional, so 42 and "42" give the same result. Only unsigned
		// digits are read; for "123", n runs 1, 12, 123.
		if ((char) ch == '"') {
			ch = nextNonBlankChar();
		}

		boolean noDigit = true;
		while (Character.isDigit((char) ch)) {
			noDigit = false;
			n *= 10;
			n += next - 48;
			ch = nextChar();
		}

		// A closing quote is consumed; any other terminator is pushed back for the caller.
		if ((char) ch != '"') {
			undo();
		}

		if (noDigit) {
			throw new JCoSerializationException("Digit(s) expected", this);
		}

		return n;

	}

	public int nextIntOrIntString() throws IOException {
		// Ints written in quotes are accepted as well.

		return (int) nextLongOrLongString();
	}

	/**
	 * Same as {@link #nextIntOrIntString()}.
	 */
	public int nextInt() throws IOException {
		return nextIntOrIntString();
	}

	/**
	 * Returns the number as text. For example, 12.5E3 gives "12.5E3", while 12, gives "12" and
	 * leaves the comma unread. A number without a fraction must be followed by a comma, optionally
	 * after a closing quote.
	 */
	public String nextFloatAsString() throws IOException {
		StringBuilder sb = new StringBuilder();

		int ch = nextNonBlankChar();

		if ((char) ch == '"') {
			ch = nextNonBlankChar();
		}

		boolean noDigit = true;
		while (Character.isDigit((char) ch)) {
			noDigit = false;
			sb.append((char) ch);
			ch = nextChar();
		}
		undo();

		if (noDigit) {
			throw new JCoSerializationException("Digit(s) expected before \".\"", this);
		}

		char nextChar = assertChar('.', ',', '"');
		if (((nextChar == '"')) || (nextChar == ',')) {
			if (nextChar == '"') {
				assertChar(',');
			}
			undo();

			return sb.toString();
		}
		sb.append('.');

		ch = nextChar();
		noDigit = true;
		// 'E' is accepted only after at least one fractional digit.
		while (Character.isDigit((char) ch) || ((!noDigit) && ((char) ch == 'E'))) {
			noDigit = false;
			sb.append((char) ch);
			ch = nextChar();
		}

		if ((char) ch != '"') {
			undo();
		}

		if (noDigit) {
			throw new JCoSerializationException("Digit(s) expected after \".\"", this);
		}

		return sb.toString();

	}

	public boolean nextBool() throws IOException {
		int ch = nextNonBlankChar();

		switch (ch) {
			case 't':
				assertString("rue");
				return true;
			case 'f':
				assertString("alse");
				return false;
			default:
				throw new JCoSerializationException("Boolean value (true or false) expected", this);
		}
	}

	/**
	 * Only a non-blank character can be pushed back, and calling undo twice has the same effect as
	 * calling it once.
	 */
	public void undo() {
		if (next > 32) {
			undone = true;
		}
	}

	public char assertChar(char... c) throws IOException {
		char next = (char) nextNonBlankChar();
		for (char cToTest : c) {
			if (cToTest == next) {
				return cToTest;
			}
		}
		throw new JCoSerializationException("Some of '" + new String(c) + "' expected, but '" + next + "' read",
			this);
	}

	String[] readStringArray() throws IOException {
		List<String> strings = new ArrayList<String>();
		assertChar('[');
		// Stops at the first element that is not a string or is not followed by a comma; "[]"
		// yields an empty array.
		while (nextNonBlankChar() == '"') {
			undo();
			strings.add(nextString());
			if (nextNonBlankChar() != ',') {
				break;
			}
		}
		undo();
		assertChar(']');

		return strings.toArray(new String[strings.size()]);
	}

	public void assertString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			if (nextChar() != s.charAt(i)) {
				throw new JCoSerializationException("'" + s.charAt(i) + "' expected, but '" + (char) next + "' read",
					this);
			}
		}

	}

	String getPositionMessage() {
		return new StringBuilder(" near position ").append(charsRead).toString();
	}

	/**
	 * Skips one value while tracking nesting. Returns false when a top-level comma is followed by
	 * a quoted name, with the quote left unread. Returns true when the skipped object or array
	 * closes, or when the enclosing one ends, with that bracket left unread.
	 */
	public boolean skipField() throws IOException {

		int tablesOpen = 0;
		int structuresOpen = 0;
		while (true) {
			int nextChar = nextNonBlankChar();
			switch (nextChar) {
				case ',':
					if ((tablesOpen == 0) && (structuresOpen == 0)) {
						int tmpChar = nextNonBlankChar();
						undo();
						if (tmpChar == '"') {
							return false;
						}
					}
					break;
				case '{':
					structuresOpen++;
					break;
				case '}':
					if ((structuresOpen == 1) && (tablesOpen == 0)) {
						return true;
					} else if (structuresOpen == 0) {
						undo();
						return true;
					}
					structuresOpen--;
					break;
				case '[':
					tablesOpen++;
					break;
				case ']':
					if ((tablesOpen == 1) && (structuresOpen == 0)) {
						return true;
					} else if (tablesOpen == 0) {
						undo();
						return true;
					}
					tablesOpen--;
					break;

			} // switch nextChar
		}

	}

}
