package com.sap.conn.jco.rt;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;

/**
 * <p>
 * Handles all necessary data conversion operations to store the data of the
 * given record in the given buffer <br>
 * Remembers if the little-endian representation is enabled or not.
 * </p>
 */
public final class Converter {
	private static char[] NULL_ARRAY = { '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0' };
	private static char[] SPACE_ARRAY = { ' ', ' ', ' ', ' ', ' ', ' ', ' ',
			' ' };
	private static char[] ZERO_ARRAY = { '0', '0', '0', '0', '0', '0', '0',
			'0' };

	ConvertCToX c2xConverter;
	ConvertXToC x2cConverter;
	boolean littleEndian;

	int receiveCodepageType;
	int sendCodepageType;

	/**
	 * Creates a new <code>Converter</code> object
	 * 
	 * @param currentCntl
	 *            The <code>RfcIoOpenCntl</code> object with the current
	 *            connection information
	 */
	public Converter(RfcIoOpenCntl currentCntl) {
		this(currentCntl.getCommunicationCodepage(), (currentCntl.pcs == 2) ? currentCntl
				.getCodepage() : currentCntl.getCommunicationCodepage(),
				(1 == currentCntl.intformat));
	}

	/**
	 * Creates a new <code>Converter</code> object with the given codepages and
	 * byte order
	 */
	Converter(String receiveCodepage, String sendCodepage, boolean littleEndian) {
		init(receiveCodepage, sendCodepage, littleEndian);
	}

	/**
	 * Updates all information with the given codepages and flags
	 * 
	 * @param receiveCodepage
	 *            The receiving codepage
	 * @param sendCodepage
	 *            The sending codepage
	 * @param littleEndian
	 *            Whether the little-endian representation is enabled or not
	 */
	void update(String receiveCodepage, String sendCodepage,
			boolean littleEndian) {
		init(receiveCodepage, sendCodepage, littleEndian);
	}

	/**
	 * Common initialization
	 * 
	 * @param receiveCodepage
	 *            The receiving codepage
	 * @param sendCodepage
	 *            The sending codepage
	 * @param littleEndian
	 *            Whether the little-endian representation is enabled or not
	 */
	private void init(String receiveCodepage, String sendCodepage,
			boolean littleEndian) {
		x2cConverter = I18NConverters.getConvertXToC(receiveCodepage);
		c2xConverter = I18NConverters.getConvertCToX(sendCodepage);
		this.littleEndian = littleEndian;
		receiveCodepageType = receiveCodepage.startsWith("410") ? 1 : 0;
		sendCodepageType = sendCodepage.startsWith("410") ? 1 : 0;
	}

	// Decoding methods

	/**
	 * Decodes the character array from the record at the given index and stores
	 * the result in the given buffer
	 * 
	 * @param index
	 * @param buffer
	 */
	public final void decodeChar(AbstractRecord rec, byte[] buffer, int index,
			int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;

		int iboffset = rec.metaData.boffset[index];
		int iend = iboffset + rec.metaData.blength[index];
		c2xConverter.ConvertArr(temp_data, iboffset, iend, buffer, offset,
				offset + ilength);
	}

	/**
	 * Converts the given character array to bytes and returns the result
	 * 
	 * @param data
	 *            The character array to convert
	 * @return The converted result
	 */
	public final byte[] decodeCharArray(char[] data, int length) {
		return c2xConverter.ConvertArr(data, 0, length);
	}

	/**
	 * Encodes the given string and returns the result
	 * 
	 * @param data
	 *            The string to encode
	 * @return The encoded result
	 */
	public final byte[] decodeString(String data) {
		return c2xConverter.Convert(data);
	}

	/**
	 * Decodes the given array from offset to length and returns the decoded
	 * result as a character array
	 * 
	 * @param data
	 *            Data to be decoded
	 * @param offset
	 *            Offset value
	 * @param length
	 *            Length
	 * @return Decoded result as a character array
	 */
	public final char[] encodeCharArr(byte[] data, int offset, int length) {
		return x2cConverter.ConvertArr(data, offset, length);
	}

	/**
	 * Decodes the number character array from the record at the given index and
	 * stores the result in the given buffer
	 * 
	 * @param index
	 * @param buffer
	 */
	public final void decodeNumber(AbstractRecord rec, byte[] buffer,
			int index, int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];

		for (int k = 0; k < ilength; k++) {
			buffer[offset + k] = (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}
	}

	/**
	 * Decodes the binary characters from the given record at the given index
	 * and stores the result in the given buffer
	 * 
	 * @param index
	 * @param buffer
	 */
	public final void decodeBinary(AbstractRecord rec, byte[] buffer,
			int index, int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];

		for (int k = 0; k < ilength; k++) {
			buffer[offset + k] = (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}
	}

	/**
	 * Decodes the packed decimal number characters from the given record at the
	 * given offset and stores the result in the given buffer
	 * 
	 * @param index
	 * @param buffer
	 */
	public final void decodeDecNumber(AbstractRecord rec, byte[] buffer,
			int index, int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];

		for (int k = 0; k < ilength; k++) {
			buffer[offset + k] = (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}
	}

	// Encoding methods

	/**
	 * Encodes the character string and stores the result in the given record at
	 * the given offset
	 * 
	 * @param rec
	 * @param value
	 * @param offset
	 * @param ilength
	 */
	final void encodeChar(AbstractRecord rec, byte[] value, int index,
			int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];
		int iend = iboffset + rec.metaData.blength[index];
		int fieldEnd = Math.min(offset + ilength, value.length);

		int filledChars = x2cConverter.ConvertArr(value, offset, fieldEnd,
				temp_data, iboffset, iend);

		for (int i = iboffset + filledChars; i < iend; i++) {
			temp_data[i] = ' ';
		}
	}

	/**
	 * Encodes the numeric character number and stores the result in the given
	 * record at the given offset
	 * 
	 * @param rec
	 * @param value
	 * @param offset
	 * @param ilength
	 */
	final void encodeNumchar(AbstractRecord rec, byte[] value, int index,
			int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];
		int iend = iboffset + rec.metaData.blength[index];
		int fieldEnd = Math.min(offset + ilength, value.length);

		int filledChars = x2cConverter.ConvertArr(value, offset, fieldEnd,
				temp_data, iboffset, iend);

		for (int i = iboffset + filledChars; i < iend; i++) {
			temp_data[i] = '0';
		}
	}

	/**
	 * Encodes the number character and stores the result in the given record at
	 * the given offset
	 * 
	 * @param rec
	 * @param value
	 * @param offset
	 * @param ilength
	 */
	final void encodeNumber(AbstractRecord rec, byte[] value, int index,
			int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];
		int end = offset + ilength - 1;

		System.arraycopy(NULL_ARRAY, 0, temp_data, iboffset,
				rec.metaData.blength[index]);

		if (littleEndian) {
			for (int k = 0; k < ilength; k++) {
				temp_data[iboffset + (k >> 1)] |= (char) ((value[end - k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		} else {
			for (int k = 0; k < ilength; k++) {
				temp_data[iboffset + (k >> 1)] |= (char) ((value[offset + k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		}
	}

	/**
	 * Encodes the given number array for the given length and returns the
	 * encoded result in a character array
	 * 
	 * @param value
	 * @param length
	 * @return char[] Encoded format
	 */
	public final char[] getEncodedNumber(byte[] value, int length) {
		char[] temp_data = new char[length / 2 + length % 2];

		if (littleEndian) {
			for (int k = 0; k < length; k++) {
				temp_data[k >> 1] |= (char) ((value[length - 1 - k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		} else {
			for (int k = 0; k < length; k++) {
				temp_data[k >> 1] |= (char) ((value[k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		}

		return temp_data;
	}

	public static void convertBytesToChars(byte[] inputValues,
			char[] ouputValues, boolean fillLeadingZeros) {
		int start = 0;
		if (fillLeadingZeros)
			for (; start < ouputValues.length - inputValues.length / 2; start++)
				ouputValues[start] = '0';

		for (int i = 0; i < inputValues.length; i++)
			ouputValues[start + (i >> 1)] |= (char) ((inputValues[i] & 0xFF) << ((1 - (i & 1)) << 3));
	}

	/**
	 * Encodes the binary value and stores the result in the given record at the
	 * given offset
	 * 
	 * @param rec
	 * @param value
	 * @param offset
	 * @param ilength
	 */
	final void encodeBinary(AbstractRecord rec, byte[] value, int index,
			int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];
		int iend = iboffset + rec.metaData.blength[index];

		for (int i = iboffset; i < iend; i++) {
			temp_data[i] = 0;
		}

		if (ilength > value.length - offset) {
			ilength = value.length - offset;
		}

		for (int k = 0; k < ilength; k++) {
			temp_data[iboffset + (k >> 1)] |= (char) ((value[offset + k] & 0xFF) << ((1 - (k & 1)) << 3));
		}
	}

	/**
	 * Encodes the packed decimal number character and stores the result in the
	 * given record at the given offset
	 * 
	 * @param rec
	 * @param value
	 * @param offset
	 * @param ilength
	 */
	final void encodeDecNumber(AbstractRecord rec, byte[] value, int index,
			int offset, int ilength) {
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
				: rec.data;
		int iboffset = rec.metaData.boffset[index];
		int end = offset + ilength - 1;
		char c;

		if (littleEndian) {
			for (int k = 0; k < ilength; k += 2) {
				c = (char) ((value[end - k] & 0xFF) << 8);
				c |= (char) (value[end - k - 1] & 0xFF);
				temp_data[iboffset + (k >> 1)] = c;
			}
		} else {
			for (int k = 0; k < ilength; k += 2) {
				c = (char) ((value[offset + k] & 0xFF) << 8);
				c |= (char) (value[offset + k + 1] & 0xFF);
				temp_data[iboffset + (k >> 1)] = c;
			}
		}
	}

	/**
	 * Encodes the given array for the given length and returns the result in a
	 * character array
	 * 
	 * @param value
	 * @param length
	 * @return Encoded result in a character array
	 */
	public char[] getEncodedDecNumber(byte[] value, int length) {
		char[] temp_data = new char[length];
		char c;

		if (littleEndian) {
			for (int k = 0; k < length; k += 2) {
				c = (char) ((value[length - 1 - k] & 0xFF) << 8);
				c |= (char) (value[length - 1 - k - 1] & 0xFF);
				temp_data[k >> 1] = c;
			}
		} else {
			for (int k = 0; k < length; k += 2) {
				c = (char) ((value[k] & 0xFF) << 8);
				c |= (char) (value[k + 1] & 0xFF);
				temp_data[k >> 1] = c;
			}
		}

		return temp_data;
	}

	/**
	 * Character
	 */
	final void decodeNestedType1Char(DefaultStructure rec, byte[] buffer,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];
		c2xConverter.ConvertArr(rec.type1Record.type1Data, iboffset, iend,
				buffer, offset, offset
						+ rec.type1Record.type1MetaData.type1Length[sendCodepageType][index]);
	}

	/**
	 * Number
	 */
	final void decodeNestedType1Number(DefaultStructure rec, byte[] buffer,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.type1Length[sendCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		for (int k = 0; k < ilength; k++) {
			buffer[offset + k] = (byte) ((rec.type1Record.type1Data[iboffset
					+ (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}
	}

	/**
	 * Binary
	 */
	final void decodeNestedType1Binary(DefaultStructure rec, byte[] buffer,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.type1Length[sendCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		for (int k = 0; k < ilength; k++) {
			buffer[offset + k] = (byte) ((rec.type1Record.type1Data[iboffset
					+ (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}
	}

	/**
	 * DecNumber
	 */
	final void decodeNestedType1DecNumber(DefaultStructure rec, byte[] buffer,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.type1Length[sendCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		for (int k = 0; k < ilength; k++) {
			buffer[offset + k] = (byte) ((rec.type1Record.type1Data[iboffset
					+ (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}
	}

	/**
	 * Character
	 * 
	 * @param rec
	 * @param value
	 * @param index
	 */
	final void encodeNestedType1Char(DefaultStructure rec, byte[] value,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];
		int fieldEnd = Math.min(
				offset
						+ rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index],
				value.length);
		int filledChars = x2cConverter.ConvertArr(value, offset, fieldEnd,
				rec.type1Record.type1Data, iboffset, iend);
		for (int i = iboffset + filledChars; i < iend; i++) {
			rec.type1Record.type1Data[i] = ' ';
		}
	}

	/**
	 * NumChar
	 * 
	 * @param rec
	 * @param value
	 * @param index
	 */
	final void encodeNestedType1Numchar(DefaultStructure rec, byte[] value,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];
		int fieldEnd = Math.min(
				offset
						+ rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index],
				value.length);
		int filledChars = x2cConverter.ConvertArr(value, offset, fieldEnd,
				rec.type1Record.type1Data, iboffset, iend);
		for (int i = iboffset + filledChars; i < iend; i++) {
			rec.type1Record.type1Data[i] = '0';
		}

	}

	/**
	 * Number
	 * 
	 * @param rec
	 * @param value
	 * @param index
	 */
	final void encodeNestedType1Number(DefaultStructure rec, byte[] value,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		int end = offset + ilength - 1;

		System.arraycopy(NULL_ARRAY, 0, rec.type1Record.type1Data, iboffset,
				rec.type1Record.type1MetaData.type1BLength[index]);

		if (littleEndian) {
			for (int k = 0; k < ilength; k++) {
				rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char) ((value[end
						- k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		} else {
			for (int k = 0; k < ilength; k++) {
				rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char) ((value[offset
						+ k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		}
	}

	/**
	 * Binary
	 * 
	 * @param rec
	 * @param value
	 * @param index
	 */
	final void encodeNestedType1Binary(DefaultStructure rec, byte[] value,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];
		for (int i = iboffset; i < iend; i++) {
			rec.type1Record.type1Data[i] = 0;
		}
		if (ilength > value.length - offset) {
			ilength = value.length - offset;
		}
		for (int k = 0; k < ilength; k++) {
			rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char) ((value[offset
					+ k] & 0xFF) << ((1 - (k & 1)) << 3));
		}
	}

	/**
	 * DecNumber
	 * 
	 * @param rec
	 * @param value
	 * @param index
	 */
	final void encodeNestedType1DecNumber(DefaultStructure rec, byte[] value,
			int index) {
		int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
		int end = offset + ilength - 1;

		System.arraycopy(NULL_ARRAY, 0, rec.type1Record.type1Data, iboffset,
				rec.type1Record.type1MetaData.type1BLength[index]);

		if (littleEndian) {
			for (int k = 0; k < ilength; k++) {
				rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char) ((value[end
						- k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		} else {
			for (int k = 0; k < ilength; k++) {
				rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char) ((value[offset
						+ k] & 0xFF) << ((1 - (k & 1)) << 3));
			}
		}
	}

	// Padding methods

	/**
	 * Pads the given buffer with spaces starting from the given offset
	 * 
	 * @param buffer
	 * @param offset
	 */
	final void padSpaces(byte[] buffer, int offset) {
		c2xConverter.ConvertArr(SPACE_ARRAY, 0, SPACE_ARRAY.length,
				buffer, offset, buffer.length);
	}

	/**
	 * Pads the given buffer with zeros starting from the given offset
	 * 
	 * @param buffer
	 * @param offset
	 */
	final void padZeros(byte[] buffer, int offset) {
		c2xConverter.ConvertArr(ZERO_ARRAY, 0, ZERO_ARRAY.length,
				buffer, offset, buffer.length);
	}

	/**
	 * Gets the sending code page type
	 * 
	 * @return Sending code page type
	 */
	public int getSendCodepageType() {
		return sendCodepageType;
	}
	
}
