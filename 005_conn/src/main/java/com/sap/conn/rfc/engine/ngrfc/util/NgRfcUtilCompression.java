package com.sap.conn.rfc.engine.ngrfc.util;

/**
 * Compression settings of the column based serialization. They are bits of the serialization
 * format; ZLIB is tested before LZ4, so ZLIB is used when both are set.
 */
public final class NgRfcUtilCompression {

  private NgRfcUtilCompression() {
  }

  /**
   * Size of the buffer for one compressed LZ4 block: the LZ4 bound of a 1 MiB block,
   * 1048576 + 1048576 / 255 + 16.
   */
  public static final int LZ4_COMP_BUFFER_SIZE = 1024 * 1024 + 1024 * 1024 / 255 + 16;

  /**
   * Compression algorithm.
   */
  public enum NgRfcCompressionMode {
    ZLIB(0x02),
    LZ4(0x04);

    private final int value;

    NgRfcCompressionMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * How hard to compress: NGRFC_COMP_FAST selects the fast level of ZLIB, NGRFC_COMP_OPT lets
   * large tables also compress their values.
   */
  public enum NgRfcCompMask {
    NGRFC_COMP_FAST(0x10),
    NGRFC_COMP_OPT(0x20);

    private final int value;

    NgRfcCompMask(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
