/*
 * Writes single field values of a record to the compressor in the byte layouts of the column based
 * serialization: fixed-size numbers, packed numeric text, binary and character fields with
 * optional length headers, and strings and byte strings with block or length headers. Each
 * serialize method reads its value from the record, through the Converter or the record's own
 * decode methods, builds the bytes and passes them to compressAndWrite with any header ahead of
 * the data. The compression mode byte given by the caller decides whether a length header is
 * written and trailing padding dropped. Whether characters are sent as UTF-8 is decided once in
 * the constructor and used by the char and string methods.
 */
package com.sap.conn.rfc.engine.ngrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.ngrfc.compress.NgRfcDataCompressionBase;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.Arrays;

final class NgRfcSerializerType {

  /**
   * Copied once at construction, so a later change of act_cntl.trace does not affect this
   * instance.
   */
  private final boolean trace;
  private final boolean shouldSendInUTF8;
  private final Converter converter;
  private final NgRfcDataCompressionBase compressor;

  NgRfcSerializerType(RfcIoOpenCntl act_cntl, Converter converter, NgRfcDataCompressionBase compressor) {
    this.trace = act_cntl.trace;
    // UTF-8 is chosen only when pcs is greater than 1 and the language code starts with none of 1,
    // 3, J or M; otherwise characters are converted by the Converter.
    this.shouldSendInUTF8 = (act_cntl.pcs > 1) && !act_cntl.lang.startsWith("1")
        && !act_cntl.lang.startsWith("3") && !act_cntl.lang.startsWith("J")
        && !act_cntl.lang.startsWith("M");
    this.converter = converter;
    this.compressor = compressor;
  }

  /**
   * Fixed-size value: exactly length bytes are sent, with no length header. serializeBCD and
   * serializeDecFloat work the same way.
   */
  void serializeNumber(final AbstractRecord record, final int index, final int length)
      throws RfcIoException {
    final byte[] result = new byte[length];
    converter.decodeNumber(record, result, index, 0, length);
    if (trace) {
      Trc.ab_rfctrc("\tserializeNumber " + Arrays.toString(result) + JCoRuntime.CRLF);
    }
    this.compressor.compressAndWrite(result, 0, result.length);
  }

  void serializeBCD(final AbstractRecord record, final int index, final int length)
      throws RfcIoException {
    final byte[] result = new byte[length];
    converter.decodeBinary(record, result, index, 0, length);
    if (trace) {
      Trc.ab_rfctrc("\tserializeBCD " + Arrays.toString(result) + JCoRuntime.CRLF);
    }
    this.compressor.compressAndWrite(result, 0, result.length);
  }

  void serializeDecFloat(final AbstractRecord record, final int index, final int length)
      throws RfcIoException {
    final byte[] result = new byte[length];
    converter.decodeDecNumber(record, result, index, 0, length);
    if (trace) {
      Trc.ab_rfctrc("\tserializeDecFloat " + Arrays.toString(result) + JCoRuntime.CRLF);
    }
    this.compressor.compressAndWrite(result, 0, result.length);
  }

  void serializeBinaryData(final AbstractRecord record, final int index, final int length,
      final byte compMode) throws RfcIoException {
    final byte[] result = new byte[length];
    converter.decodeBinary(record, result, index, 0, length);

    int byteLength = length;
    // Only in length mode are trailing zero bytes dropped and a 2-byte length written first; for
    // example, length 6 with bytes 01 02 00 00 00 00 sends header 2 and then 01 02, and an
    // all-zero value sends header 0 and no data. In the other modes all length bytes are sent with
    // no header.
    if (compMode == NgRfcUtil.NGRFC_COMP_BINARY_LENGTH) {
      while (byteLength > 0 && result[byteLength - 1] == 0) {
        byteLength--;
      }
      this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteLength));
    }
    if (trace) {
      Trc.ab_rfctrc("\tserializeBinaryData " + Arrays.toString(result) + " length " + byteLength
          + JCoRuntime.CRLF);
    }
    this.compressor.compressAndWrite(result, 0, byteLength);
  }

  void serializeNumcData(final AbstractRecord record, final int index, final int length,
      final byte compMode) throws RfcIoException {
    final byte[] tmpValArr = new byte[length];
    converter.decodeChar(record, tmpValArr, index, 0, length);

    int offset = 0;

    // Skips bytes of value 0, not '0' characters, and only in length mode.
    if (compMode == NgRfcUtil.NGRFC_COMP_NUM_LENGTH) {
      // Skip leading zero bytes
      while (offset < tmpValArr.length && tmpValArr[offset] == 0) {
        offset++;
      }
    }

    // Pack everything
    final byte[] nibbles = new byte[((length - offset) / 2) + 1];
    byte tmp = 0x00;

    int digits = 0;
    int j = 0;
    while (offset < tmpValArr.length) {
      // only " ", "-", "+", ".", ":", "_" and decimal digits are encoded, anything else is skipped
      tmp = tmpValArr[offset];
      // Maps each accepted character to a 4-bit code: digits to 0 to 9, space to 10, '_' to 11,
      // '-' to 12, ':' to 13, '.' to 14 and '+' to 15.
      switch (tmp) {
        case '_':
          tmp = 11;
          break;
        case ' ':
          tmp = 10;
          break;
        case ':':
          tmp = 13;
          break;
        case '.':
          tmp = 14;
          break;
        case '+':
          tmp = 15;
          break;
        case '-':
          tmp = 12;
          break;
        default:
          if (tmp >= '0' && tmp <= '9') {
            tmp -= '0';
          } else {
            offset++;
            continue;
          }
      }

      digits++;
      // digits is incremented before the shift, so the 1st, 3rd, ... code lands in the high nibble
      // (shift 4) and the next one in the low nibble (shift 0), after which j moves on; "123"
      // gives 0x12, 0x30.
      nibbles[j] |= tmp << ((digits % 2) << 2);
      if (digits % 2 == 0) {
        j++;
      }
      offset++;
    }

    if (compMode == NgRfcUtil.NGRFC_COMP_NUM_LENGTH) {
      // In length mode one byte with the code count precedes the packed data.
      this.compressor.compressAndWrite((byte) digits);
    }
    if (trace) {
      Trc.ab_rfctrc("\tserializeNumcData " + Arrays.toString(nibbles) + " digits " + digits
          + JCoRuntime.CRLF);
    }
    // Writes ceil(digits / 2) bytes; "123" writes 2 bytes, and the unused low nibble of the last
    // byte stays 0.
    this.compressor.compressAndWrite(nibbles, 0, digits / 2 + (digits % 2));
  }

  void serializeCharData(final AbstractRecord record, final int index, final byte compMode)
      throws RfcIoException {
    serializeCharData(record.decodeCHARARRAY(index), compMode);
  }

  void serializeCharData(final char[] charData, final byte compMode) throws RfcIoException {
    byte[] byteData = null;

    // Length mode trims trailing spaces and sends a 2-byte byte-length header, with
    // NGRFC_UTF8_FLAG set when UTF-8 is used: "AB  " in UTF-8 gives header 0x8002 followed by 'A'
    // and 'B'. Other modes convert the full array and send no header.
    if (compMode == NgRfcUtil.NGRFC_COMP_CHAR_LENGTH) {
      int trimmedLength = getTrimmedLength(charData);

      if (shouldSendInUTF8) {
        byteData = new String(charData, 0, trimmedLength).getBytes(Utf8ByteToCharConverter.UTF_8);
        this.compressor.compressAndWrite(RfcUtilities
            .shortAsByteArray(byteData.length | NgRfcUtil.NGRFC_UTF8_FLAG));
      } else {
        byteData = converter.decodeCharArray(charData, trimmedLength);
        this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteData.length));
      }
    } else {
      byteData = converter.decodeCharArray(charData, charData.length);
    }
    if (trace) {
      Trc.ab_rfctrc("\tserializeCharData " + Arrays.toString(charData) + " compMode " + compMode
          + " UTF8 " + shouldSendInUTF8 + " bytes " + Arrays.toString(byteData) + JCoRuntime.CRLF);
    }
    this.compressor.compressAndWrite(byteData);
  }

  /**
   * Index after the last non-space character; 0 for an empty or all-space array.
   */
  private static int getTrimmedLength(final char[] data) {
    int i = data.length - 1;

    while (i >= 0 && data[i] == ' ') {
      i--;
    }
    return i + 1;
  }

  /**
   * stringData are split into blocks, each preceded by a two byte header. In the header of the
   * first block the highest bit indicates whether the string is encoded in UTF-8 and the second
   * bit whether this block is the only one; the other 14 bits encode the length of the block. In
   * the header of a following block the highest bit marks the last block.
   *
   * If the string is sent in UTF-8 or in more than one block, the first header is followed by the
   * character length of the string: 2 bytes if it is less than 65535, otherwise the 2 bytes encode
   * the magic number 65535, followed by four bytes for the length.
   */
  void serializeStringData(final AbstractRecord record, final int index) throws RfcIoException {
    serializeStringData(record.decodeSTRING(index));
  }

  void serializeStringData(String value) throws RfcIoException {
    final int characterLength = value.length();
    // An empty string is sent as a single zero block header, with no character length.
    if (characterLength == 0) {
      if (trace) {
        Trc.ab_rfctrc("\tserializeStringData empty string " + JCoRuntime.CRLF);
      }
      this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0));
      return;
    }
    byte[] byteValues = converter.decodeString(value);
    int dataLength = byteValues.length;

    boolean hasSendInUtf8 = false;
    if (shouldSendInUTF8) {
      // In UTF-8 the converted bytes are replaced, while characterLength stays value.length(), the
      // count of UTF-16 chars.
      byteValues = value.getBytes(Utf8ByteToCharConverter.UTF_8);
      dataLength = byteValues.length;
      hasSendInUtf8 = true;
    }

    boolean isLastBlock = false;
    boolean isFirstBlock = true;
    int currentBytePos = 0;
    while (currentBytePos < dataLength) {
      // The first block holds at most 16383 bytes because its header keeps two flag bits; later
      // blocks hold up to 32767 with one flag bit.
      int bufferSize =
          isFirstBlock ? NgRfcUtil.NGRFC_FIRST_CONV_BLOCK_SIZE : NgRfcUtil.NGRFC_CONV_BLOCK_SIZE;
      int bytesToWrite = Math.min(bufferSize, (dataLength - currentBytePos));
      int maskedDataLength = bytesToWrite;
      // Trace for 20000 bytes, not UTF-8: block 1 has 16383 bytes and is not last (16383 < 20000),
      // so header 16383 is followed by the character length; block 2 has 3617 bytes and is last
      // (16383 + 32767 >= 20000), so its header is 3617 | 0x8000.
      isLastBlock = (currentBytePos + bufferSize) >= dataLength;
      if (isFirstBlock) {
        if (hasSendInUtf8) {
          maskedDataLength = maskedDataLength | NgRfcUtil.NGRFC_UTF8_FLAG;
        }
        if (isLastBlock) {
          maskedDataLength = maskedDataLength | NgRfcUtil.NGRFC_SINGLE_CONV_BLOCK_FLAG;
        }
        this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(maskedDataLength));

        // A single block in the Converter encoding carries no character length; UTF-8 or several
        // blocks always do.
        if (hasSendInUtf8 || !isLastBlock) {
          if (characterLength >= NgRfcUtil.NGRFC_STRING_BLOCK_SIZE) {
            this.compressor
                .compressAndWrite(RfcUtilities.shortAsByteArray(NgRfcUtil.NGRFC_STRING_BLOCK_SIZE));
            this.compressor.compressAndWrite(RfcUtilities.intAsByteArray(characterLength));
          } else {
            this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(characterLength));
          }
        }
      } else {
        if (isLastBlock) {
          // NGRFC_UTF8_FLAG has the same value (0x8000) as NGRFC_LAST_CONV_BLOCK_FLAG. Here it
          // marks the last block, not the encoding.
          maskedDataLength = maskedDataLength | NgRfcUtil.NGRFC_UTF8_FLAG;
        }
        this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(maskedDataLength));
      }

      if (trace) {
        Trc.ab_rfctrc("\tserializeStringData " + Arrays.toString(byteValues) + " currentBytePos "
            + currentBytePos + " UTF8 " + shouldSendInUTF8 + " bytesToWrite " + bytesToWrite
            + " maskedDataLength " + maskedDataLength + " characterLength " + characterLength
            + JCoRuntime.CRLF);
      }
      this.compressor.compressAndWrite(byteValues, currentBytePos, bytesToWrite);
      currentBytePos += bytesToWrite;
      isFirstBlock = false;
    }
  }

  /**
   * xStringData are preceded by their length: 2 bytes if it is less than 65535, otherwise the 2
   * bytes encode the magic number 65535, followed by four bytes for the length.
   */
  void serializeXStringData(final AbstractRecord record, final int index) throws RfcIoException {
    serializeXStringData(record.decodeXSTRING(index));
  }

  void serializeXStringData(byte[] data) throws RfcIoException {
    // A length of 65535 or more sends the 65535 marker and then 4 bytes; 70000 bytes give 0xFFFF
    // followed by the 4-byte form of 70000, while 100 bytes give just 0x0064.
    if (data.length >= NgRfcUtil.NGRFC_XSTRING_BLOCK_SIZE) {
      this.compressor
          .compressAndWrite(RfcUtilities.shortAsByteArray(NgRfcUtil.NGRFC_XSTRING_BLOCK_SIZE));
      this.compressor.compressAndWrite(RfcUtilities.intAsByteArray(data.length));
    } else {
      this.compressor.compressAndWrite(RfcUtilities.shortAsByteArray(data.length));
    }

    if (trace) {
      Trc.ab_rfctrc(
          "\tserializeXStringData " + Arrays.toString(data) + " data.length " + data.length
              + JCoRuntime.CRLF);
    }
    // An empty array sends only the zero length header.
    if (data.length > 0) {
      this.compressor.compressAndWrite(data);
    }
  }
}
