/*
 * Holds the constants of the column based serialization (segment and parameter markers,
 * compression mode letters, block sizes and header flags) together with helpers used while
 * encoding and decoding columns. Dates and times are packed into bit fields and unpacked again,
 * where the date year is stored as an offset from a column minimum and the bit widths come from
 * the helpers that measure value ranges. mapFlatToHierarchicalIndex turns a flat column index of a
 * nested table into a path through its structures, and the two scans check whether every row of a
 * date or time column holds digits in the allowed ranges. All members are static and keep no
 * state.
 */
package com.sap.conn.rfc.engine.ngrfc.util;

import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public final class NgRfcUtil {

  private NgRfcUtil() {
  }

  public static final int JCO_SERIALIZATION_PROTOCOL_MIN_VERSION = 2;
  public static final int JCO_SERIALIZATION_PROTOCOL_VERSION_TO_USE = 3;
  /**
   * Several flags share bits: NGRFC_UTF8_FLAG, NGRFC_TABLE_FLAG and NGRFC_LAST_CONV_BLOCK_FLAG are
   * all 0x8000, and NGRFC_SINGLE_CONV_BLOCK_FLAG is 0x4000. Which one applies depends on the
   * header being read.
   */
  public static final int NGRFC_UTF8_FLAG = 0x8000;
  public static final int NGRFC_TABLE_FLAG = 0x8000;
  public static final int NGRFC_MD_ALREADY_SENT_FLAG = 0x2000;
  public static final int NGRFC_MD_CONTAINS_TYPE = 0x1000;
  public static final int NGRFC_MD_CONTAINS_NAME = 0x4000;
  public static final byte NGRFC_TIME_BITS_COUNT = 17;
  public static final byte BITS_IN_BYTE = 8;
  public static final byte BITS_IN_LL = 8 * 8;
  public static final short NGRFC_BUFFER_SIZE = 27994;
  /**
   * 65535 serves as a marker: a length equal to or above it is written as 65535 followed by a
   * 4-byte length.
   */
  public static final int NGRFC_STRING_BLOCK_SIZE = 65535;
  public static final int NGRFC_XSTRING_BLOCK_SIZE = 65535;
  public static final int NGRFC_MAX_ROW_COUNT_BLOCK_SIZE = 65535;
  /**
   * 16383 is the largest value of 14 bits, leaving room for the UTF-8 and single-block flags in a
   * first block header; 32767 fits 15 bits beside the last-block flag.
   */
  public static final int NGRFC_FIRST_CONV_BLOCK_SIZE = 16383;
  public static final int NGRFC_CONV_BLOCK_SIZE = 32767;
  public static final int NGRFC_LAST_CONV_BLOCK_FLAG = 32768;
  public static final int NGRFC_SINGLE_CONV_BLOCK_FLAG = 16384;
  public static final short RFC_ABAP_NAME_LENGTH = 30;
  public static final byte NGRFC_SEGMENT_BEGIN = '^';
  public static final byte NGRFC_LAST_SEGMENT_BEGIN = '$';
  public static final byte NGRFC_HEADER = 'H';
  public static final byte NGRFC_EXECUTE = 'E';
  public static final byte NGRFC_PARAM_WITH_METADATA = 'Q';
  public static final byte NGRFC_PARAM_DELTA_NO_DATA = 'B';
  public static final byte NGRFC_DATA_MD = 'D';
  public static final byte NGRFC_PARAM_REQUEST_BY_NAME = 'T';
  public static final byte NGRFC_COLUMNS_REQUEST_BY_NAME = 'K';
  public static final byte NGRFC_TABLE_DELTA = 'A';
  public static final byte NGRFC_TABLE_LINE_DELTA = 'F';
  public static final byte NGRFC_COMP_CHAR_SHORT_LIMIT = 4;
  public static final byte NGRFC_COMP_BINARY_LIMIT = 15;
  public static final byte NGRFC_COMP_INT_ROW_NUMBER_LIMIT = 21;
  public static final short NGRFC_COMP_VALUE_COMPRESSION_ENTRY_LIMIT = 255;
  public static final byte NGRFC_COMP_RFC_TABLE = 'K';
  public static final byte NGRFC_COMP_VALUE_COMP = 'V';
  public static final byte NGRFC_COMP_NO_COMP = 'N';
  public static final byte NGRFC_COMP_INITIAL = 'I';
  public static final byte NGRFC_COMP_NUM = 'M';
  public static final byte NGRFC_COMP_NUM_LENGTH = 'G';
  public static final byte NGRFC_COMP_CHAR = 'O';
  public static final byte NGRFC_COMP_CHAR_LENGTH = 'C';
  public static final byte NGRFC_COMP_INTEGER = '2';
  public static final byte NGRFC_COMP_TIME = 'H';
  public static final byte NGRFC_COMP_DATE = 'J';
  public static final byte NGRFC_COMP_STRING = 'S';
  public static final byte NGRFC_COMP_XSTRING = 'X';
  public static final byte NGRFC_COMP_BINARY_LENGTH = 'L';
  public static final byte NGRFC_COMP_PACKED_LENGTH = 'B';

  /**
   * Hours sit in bits 12 and up, minutes in bits 6 to 11, seconds in bits 0 to 5; 48 is '0'.
   */
  public static char[] convertBitsToTime(final long bits) {
    final char[] value = new char[6];
    value[0] = (char) (((bits >> 12) / 10) + 48);
    value[1] = (char) (((bits >> 12) % 10) + 48);
    value[2] = (char) (((bits >> 6 & 0x3f) / 10) + 48);
    value[3] = (char) (((bits >> 6 & 0x3f) % 10) + 48);
    value[4] = (char) ((bits & 0x3f) / 10 + 48);
    value[5] = (char) ((bits & 0x3f) % 10 + 48);
    return value;
  }

  /**
   * Shorter input yields 0, the bits of "000000". For example, "123456" gives (12 << 12) | (34 <<
   * 6) | 56 = 51384; hour 23 needs 5 bits above bit 12, so all values fit in 17 bits.
   */
  public static long convertTimeToBits(final char[] timeValue) {
    if (timeValue.length < 6) {
      return 0L;
    }

    long bits = 0L;

    bits |= ((10 * (timeValue[0] - 48)
        + timeValue[1] - 48) << 12);
    bits |= ((10 * (timeValue[2] - 48)
        + timeValue[3] - 48) << 6);
    bits |= ((10 * (timeValue[4] - 48)
        + timeValue[5] - 48));

    return bits;
  }

  public static char[] convertBitsToDate(final long bits, final int minValue) {
    // The year offset sits in bits 9 and up, the month in bits 5 to 8 and the day in bits 0 to 4;
    // months 13, 14 and 15 mark an all-space, all-zero or all-nine date, as written by
    // convertDateToBits.
    final int y = (int) ((bits >> 9) + minValue);
    final int m = (int) (bits >> 5 & 0xf);
    final int d = (int) (bits & 0x1f);
    final char[] value = new char[8];
    switch (m) {
      case 0xd:
        Arrays.fill(value, ' ');
        break;

      case 0xe:
        Arrays.fill(value, '0');
        break;

      case 0xf:
        Arrays.fill(value, '9');
        break;

      default:
        value[0] = (char) (y / 1000 + 48);
        value[1] = (char) (y / 100 % 10 + 48);
        value[2] = (char) (y / 10 % 10 + 48);
        value[3] = (char) (y % 10 + 48);
        value[4] = (char) (m / 10 + 48);
        value[5] = (char) (m % 10 + 48);
        value[6] = (char) (d / 10 + 48);
        value[7] = (char) (d % 10 + 48);
        break;
    }

    return value;
  }

  public static long convertDateToBits(final String dateValue, final long minValue,
      final byte bitCount) {
    long bits = 0L;

    // 448, 480 and 416 are month 14, 15 and 13 shifted left by 5, with year and day 0.
    if (dateValue.startsWith("00000000")) {
      bits = 448L;
    } else if (dateValue.startsWith("99999999")) {
      bits = 480L;
    } else if (dateValue.startsWith("        ")) {
      bits = 416L;
    } else {
      // With 9 or fewer bits no year is stored, so all years decode as minValue; otherwise year
      // offset 5, month 3 and day 15 give (5 << 9) | (3 << 5) | 15 = 2671.
      if (bitCount > 9) {
        bits = ((1000 * (dateValue.charAt(0) - 0x30) + 100 * (dateValue.charAt(1) - 0x30) + 10 * (
            dateValue.charAt(2) - 0x30) + (dateValue.charAt(3) - 0x30)) - minValue) << 9;
      }
      bits |= ((10 * (dateValue.charAt(4) - 0x30)
          + (dateValue.charAt(5) - 0x30)) << 5);
      bits |= ((10 * (dateValue.charAt(6) - 0x30)
          + (dateValue.charAt(7) - 0x30)));
    }

    return bits;
  }

  /**
   * Bits needed to number count distinct values: count 1 needs 0 bits, count 5 needs 3, count 8
   * needs 3; 0 or less gives 0.
   */
  public static byte getBitCountFromValues(long count) {
    byte bitCount = 0;

    count -= 1;
    while (count > 0) {
      count >>>= 1;
      bitCount++;
    }
    return bitCount;
  }

  public static byte getBitCountOfIntDiff(final long minValue, final long maxValue) {
    if (minValue > maxValue) {
      throw new CbRfcException("minValue > maxValue at getBitCountOfIntDiff");
    }
    byte bitCount = 0;
    // Example: min 10 and max 17 give diff 7 and 3 bits, and equal values give 0. A diff that
    // overflows long, such as Long.MIN_VALUE to 1, turns negative and is measured with BigInteger
    // instead.
    long diff = maxValue - minValue;
    if (diff < 0) {
      return NgRfcUtil.getBitCountOfBigIntDiff(BigInteger.valueOf(minValue),
          BigInteger.valueOf(maxValue));
    }
    while (diff > 0) {
      diff >>>= 1;
      bitCount++;
    }
    return bitCount;
  }

  private static byte getBitCountOfBigIntDiff(final BigInteger minValue, final BigInteger maxValue) {
    byte bitCount = 0;
    BigInteger diff = maxValue.subtract(minValue);
    while (diff.compareTo(BigInteger.ZERO) > 0) {
      diff = diff.shiftRight(1);
      bitCount++;
    }
    return bitCount;
  }

  public static long convertYearToInt8(final char[] value) {
    return (value[0] - 0x30) * 1000 + (value[1] - 0x30) * 100 + (value[2] - 0x30) * 10
        + (value[3] - 0x30);
  }

  /**
   * Field lengths 0 to 7 give NGRFC_COMP_CHAR; 8 and above give NGRFC_COMP_CHAR_LENGTH.
   */
  public static byte getCompModeForCharColumn(final int fieldLength) {
    return (fieldLength / 2) < NGRFC_COMP_CHAR_SHORT_LIMIT ? NGRFC_COMP_CHAR
        : NgRfcUtil.NGRFC_COMP_CHAR_LENGTH;
  }

  public static DefaultRecordMetaData mapFlatToHierarchicalIndex(
      final DefaultRecordMetaData recordMetaData, final int flatIndex,
      final ArrayList<Integer> indices) {

    DefaultRecordMetaData currentStruct = recordMetaData;
    int currentIndex = 0;
    int actualIndex = flatIndex;

    // The caller's indices list is cleared and refilled, so it must not hold data still needed.
    if (actualIndex >= currentStruct.getDeepFieldsCount()) {
      throw new CbRfcException(
          "Current index is larger than total number of " + "columns in nested type 1 table");
    }

    indices.clear();

    // A plain field uses one flat index; a structure with no more deep fields than the rest of the
    // index is skipped whole, otherwise its position is added and the walk goes into it. With
    // fields A, S and B, where S reports 2 deep fields x and y, flat index 2 adds 1 for S and then
    // walks x and y inside S.
    while (actualIndex >= 0) {
      // 17 is the structure type
      if (currentStruct.getType(currentIndex) == 17) {
        final DefaultRecordMetaData temp =
            (DefaultRecordMetaData) currentStruct.getRecordMetaData(currentIndex);

        final int currentDeepFieldCount = temp.getDeepFieldsCount();
        if (currentDeepFieldCount <= actualIndex) {
          actualIndex -= currentDeepFieldCount;
          currentIndex++;
        } else {
          indices.add(currentIndex);
          currentIndex = 0;
          currentStruct = temp;
        }
      } else {
        currentIndex++;
        actualIndex--;
      }
    }
    // The loop ends one field past the target, so the index is moved back; the example ends with
    // indices [1, 1] and returns S.
    currentIndex--;
    indices.add(currentIndex);

    return currentStruct;
  }

  private static final char[] nullDateArray = new char[]{'0', '0', '0', '0', '0', '0', '0', '0'};
  private static final char[] nineDateArray = new char[]{'9', '9', '9', '9', '9', '9', '9', '9'};
  private static final char[] emptyDateArray = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',};

  public static boolean containsInvalidDateChars(final DefaultTable table,
      final boolean isNestedFlat, final int actualIndex, final ArrayList<Integer> indices) {

    // Moves the table's current row; the scan leaves it where nextRow stopped.
    table.firstRow();

    do {
      final char[] date = table.getFieldRecord(isNestedFlat, indices, false).decodeCHAR_AS_ARRAY(
          actualIndex);

      // All-zero, all-nine and all-space dates are accepted as they are, since they have their own
      // bit codes.
      if (!Arrays.equals(NgRfcUtil.nullDateArray, date) && !Arrays.equals(NgRfcUtil.nineDateArray,
          date)
          && !Arrays.equals(NgRfcUtil.emptyDateArray, date)) {

        // check year
        for (int i = 0; i < 4; i++) {
          if (date[i] < '0' || date[i] > '9') {
            return true;
          }
        }

        // check month
        if (date[4] == '0') {
          if (date[5] < '1' || date[5] > '9') {
            return true;
          }
        } else if (date[4] == '1') {
          if (date[5] < '0' || date[5] > '2') {
            return true;
          }
        } else {
          return true;
        }

        // check day
        if (date[6] < '0' || date[6] > '3') {
          return true;
        } else if (date[6] == '3') {
          if (date[7] != '0' && date[7] != '1') {
            return true;
          }
        } else if (date[7] < '0' || date[7] > '9') {
          return true;
        }
      }
    } while (table.nextRow());

    return false;
  }

  public static boolean containsInvalidTimeChars(final DefaultTable table,
      final boolean isNestedFlat, final int actualIndex, final ArrayList<Integer> indices) {

    table.firstRow();

    do {
      final char[] time = table.getFieldRecord(isNestedFlat, indices, false).decodeCHAR_AS_ARRAY(
          actualIndex);

      // check hour
      if (time[0] < '0' || time[0] > '2') {
        return true;
      }

      if (time[1] < '0' || time[1] > '9') {
        return true;
      }

      // check minute
      if (time[2] < '0' || time[2] > '5') {
        return true;
      }

      if (time[3] < '0' || time[3] > '9') {
        return true;
      }

      // check second
      if (time[4] < '0' || time[4] > '5') {
        return true;
      }

      if (time[5] < '0' || time[5] > '9') {
        return true;
      }
    } while (table.nextRow());

    return false;
  }
}
