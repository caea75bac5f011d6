package com.sap.conn.rfc.engine.ngrfc.util;

/**
 * Column types of the column based serialization and their one-byte codes in the metadata. The
 * suffix 1 or 2 of the character-like types is the number of bytes per character of the sender.
 */
public enum NgRfcType {
  NGRFC_UNKNOWN(0),
  NGRFC_CHAR1(1),
  NGRFC_CHAR2(2),
  NGRFC_NUM1(3),
  NGRFC_NUM2(4),
  NGRFC_DATE1(5),
  NGRFC_DATE2(6),
  NGRFC_TIME1(7),
  NGRFC_TIME2(8),
  NGRFC_INT1(9),
  NGRFC_INT2(10),
  NGRFC_INT4(11),
  NGRFC_INT8(12),
  NGRFC_UTCLONG(13),
  NGRFC_BIN_FLOAT64(14),
  NGRFC_DEC_FLOAT64(15),
  NGRFC_DEC_FLOAT128(16),
  NGRFC_PBCD(17),
  NGRFC_RAW(18),
  NGRFC_STRING(19),
  NGRFC_XSTRING(20),
  NGRFC_STRUCTURE(21),
  NGRFC_TABLE(22);

  private static final NgRfcType[] byValue = new NgRfcType[values().length];

  static {
    for (NgRfcType type : values()) {
      byValue[type.value] = type;
    }
  }

  private final byte value;

  NgRfcType(int value) {
    this.value = (byte) value;
  }

  public byte getValue() {
    return value;
  }

  /**
   * Returns the type of a code, or null for an unknown code.
   */
  public static NgRfcType getTypeForValue(byte value) {
    return value >= 0 && value < byValue.length ? byValue[value] : null;
  }

  /**
   * True for the types whose length is sent in the metadata; the others have a fixed length or
   * none.
   */
  public static boolean typeNeedsLength(NgRfcType type) {
    switch (type) {
      case NGRFC_CHAR1:
      case NGRFC_CHAR2:
      case NGRFC_NUM1:
      case NGRFC_NUM2:
      case NGRFC_PBCD:
      case NGRFC_RAW:
        return true;
      default:
        return false;
    }
  }

  /**
   * Length in bytes of a value of a type whose length is not sent; 0 for types without a fixed
   * length. Dates have 8 and times 6 characters of 1 byte, or of 2 bytes from a Unicode partner.
   */
  public static int getLengthOfNgRfcType(NgRfcType type, boolean partnerIsUnicode) {
    switch (type) {
      case NGRFC_INT1:
        return 1;
      case NGRFC_INT2:
        return 2;
      case NGRFC_INT4:
        return 4;
      case NGRFC_INT8:
      case NGRFC_UTCLONG:
      case NGRFC_BIN_FLOAT64:
      case NGRFC_DEC_FLOAT64:
        return 8;
      case NGRFC_DEC_FLOAT128:
        return 16;
      case NGRFC_DATE1:
      case NGRFC_DATE2:
        return partnerIsUnicode ? 16 : 8;
      case NGRFC_TIME1:
      case NGRFC_TIME2:
        return partnerIsUnicode ? 12 : 6;
      default:
        return 0;
    }
  }

  /**
   * Maps a field type of the connector (JCoMetaData.TYPE_*) to the column type.
   *
   * @param unicode whether characters are sent with 2 bytes
   */
  public static NgRfcType getNgRfcTypeFromRfcType(int rfcType, boolean unicode) {
    switch (rfcType) {
      case 0: // CHAR
        return unicode ? NGRFC_CHAR2 : NGRFC_CHAR1;
      case 1: // DATE
        return unicode ? NGRFC_DATE2 : NGRFC_DATE1;
      case 2: // BCD
        return NGRFC_PBCD;
      case 3: // TIME
        return unicode ? NGRFC_TIME2 : NGRFC_TIME1;
      case 4: // BYTE
        return NGRFC_RAW;
      case 6: // NUM
        return unicode ? NGRFC_NUM2 : NGRFC_NUM1;
      case 7: // FLOAT
        return NGRFC_BIN_FLOAT64;
      case 8: // INT
      case 54: // DTDAY
      case 55: // DTWEEK
      case 56: // DTMONTH
      case 57: // TSECOND
        return NGRFC_INT4;
      case 9: // INT2
      case 58: // TMINUTE
      case 59: // CDAY
        return NGRFC_INT2;
      case 10: // INT1
        return NGRFC_INT1;
      case 17: // STRUCTURE
        return NGRFC_STRUCTURE;
      case 23: // DECF16
        return NGRFC_DEC_FLOAT64;
      case 24: // DECF34
        return NGRFC_DEC_FLOAT128;
      case 29: // STRING
        return NGRFC_STRING;
      case 30: // XSTRING
        return NGRFC_XSTRING;
      case 40: // INT8
      case 52: // UTCSECOND
      case 53: // UTCMINUTE
        return NGRFC_INT8;
      case 51: // UTCLONG
        return NGRFC_UTCLONG;
      case 99: // TABLE
        return NGRFC_TABLE;
      default:
        return NGRFC_UNKNOWN;
    }
  }
}
