package com.sap.conn.jco.rt;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;

/**
 * This class encapsulates the conversion of JCo structures from a communication
 * codepage (receiveCodepage) into a session codepage (sendCodepage).
 *
 * @suppress
 */
public class Converter {

    private static char SPACE_ARRAY[] = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
    private static char ZERO_ARRAY[] = {'0', '0', '0', '0', '0', '0', '0', '0'};

    /**
     * used for conversion from chars into bytes of the send codepage
     */
    ConvertCToX c2xConverter;
    /**
     * used for conversion from bytes of the receive codepage into chars
     */
    ConvertXToC x2cConverter;

    String receiveCodepage;

    String sendCodepage;

    boolean littleEndian;

    int receiveCodepageType;

    int sendCodepageType;

    public Converter() {
        this(AbSysInfo.charset, AbSysInfo.charset, false);
    }

    public Converter(RfcIoOpenCntl currentCntl) {
        this(currentCntl.getCommunicationCodepage(),
                ((currentCntl.pcs == 2) ? currentCntl.getCodepage()
                                       : currentCntl.getCommunicationCodepage()),
                (1 == currentCntl.intformat));
    }

    public Converter(String receiveCodepage, String sendCodepage, boolean littleEndian) {
        init(receiveCodepage, sendCodepage, littleEndian);
    }

    public void update(String receiveCodepage, String sendCodepage, boolean littleEndian) {
        init(receiveCodepage, sendCodepage, littleEndian);
    }

    private void init(String receiveCodepage, String sendCodepage, boolean littleEndian) {
        x2cConverter = I18NConverters.getConvertXToC(receiveCodepage);
        c2xConverter = I18NConverters.getConvertCToX(sendCodepage);
        this.receiveCodepage = receiveCodepage;
        this.sendCodepage = sendCodepage;
        this.littleEndian = littleEndian;
        // "410" is the codepage for UNICODE
        this.receiveCodepageType = receiveCodepage.startsWith("410") ? 1 : 0;
        this.sendCodepageType = sendCodepage.startsWith("410") ? 1 : 0;
    }

    /**
     * Converts chunks of characters from the internal data of <code>rec</code>
     * according to the value of the field with index <code>index</code> and
     * <code>offset</code> into single bytes with length <code>ilength</code>.
     */
    protected final void decodeChar(AbstractRecord rec,
                                    byte[] buffer,
                                    int index,
                                    int offset,
                                    int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];

        int iend = iboffset + rec.metaData.blength[index];

        c2xConverter.ConvertArr(
                               temp_data,
                               iboffset,
                               iend,
                               buffer,
                               offset,
                               offset + ilength);
    }


    /**
     * Converts a chunks of characters from the internal data of <code>rec</code>
     * according to the value of the field with index <code>index</code> and
     * <code>offset</code> into single bytes with <code>length</code>.
     * In other words, the bytes sequence: {a}, {b}, {c} is stored in periodically
     * alternating order into the char sequence: {b, a}, {}, {c} as follows:
     * | a | b | | c | {}{...}.
     */
    protected final void decodeNumber(AbstractRecord rec,
                                      byte[] buffer,
                                      int index,
                                      int offset,
                                      int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];
        int end = offset + ilength - 1;

        if (ilength > ((rec.metaData.blength[index]) << 1)) {
            ilength = ((rec.metaData.blength[index]) << 1);
        }
        if (AbSysInfo.littleEndianPlatform) {
            for (int k = 0; k < ilength; ++k) {
                buffer[end - k] =
                        (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
            }
        } else {
            for (int k = 0; k < ilength; ++k) {
                buffer[offset + k] =
                        (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
            }
        }
    }

    /**
     * Converts a chunks of characters from the internal data of <code>rec</code>
     * according to the value of the field with index <code>index</code> and
     * <code>offset</code> into single bytes with <code>length</code>.
     * In other words, the bytes sequence: {a}, {b}, {c} is stored in periodically
     * alternating order into the char sequence: {b, a} as follows:
     * | a | b | ...
     */
    protected final void decodeBinary(AbstractRecord rec,
                                      byte[] buffer,
                                      int index,
                                      int offset,
                                      int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];

        if (ilength > ((rec.metaData.blength[index]) << 1)) {
            ilength = ((rec.metaData.blength[index]) << 1);
        }
        for (int k = 0; k < ilength; ++k) {
            buffer[offset + k] =
                    (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
        }
    }

    /**
     * Converts a chunks of characters from the internal data of <code>rec</code>
     * according to the value of the field with index <code>index</code> and
     * <code>offset</code> into single bytes with <code>length</code>.
     * In other words, the bytes sequence: {a}, {b} is stored in periodically
     * alternating order into the char sequence: {a, b} as follows:
     * | a | b | ...
     */
    protected final void decodeDecNumber(AbstractRecord rec,
                                         byte[] buffer,
                                         int index,
                                         int offset,
                                         int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];
        int end = offset + ilength - 1;

        if (AbSysInfo.littleEndianPlatform) {
            for (int k = 0; k < ilength; ++k) {
                buffer[end - k] =
                        (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
            }
        } else {
            for (int k = 0; k < ilength; ++k) {
                buffer[offset + k] =
                        (byte) ((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
            }
        }
    }

    /**
     * Converts bytes of <code>value</code> starting at <code>offset</code>
     * into the characters of the field with index <code>index</code> in the
     * internal data of <code>rec</code> and fills the remaining chars with spaces.
     * In other words, bytes of sequence: {a}, {b}, {c} is stored in
     * straight order into chars sequence: <code>{a, }{b, }{c, }{}{...}</code>
     * without spaces as follows: |a|   |b|   |c|   |{}|{}|...
     */
    protected final void encodeChar(AbstractRecord rec,
                                    byte[] value,
                                    int index,
                                    int offset,
                                    int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];
        int iend = iboffset + rec.metaData.blength[index];

        //check iend less ilength
        int fieldEnd = Math.min(offset + ilength, value.length);
        int filledChars =
            x2cConverter.ConvertArr(value, offset, fieldEnd, temp_data, iboffset, iend);

        // add missing spaces
        for (int i = iboffset + filledChars; i < iend; i++) temp_data[i] = ' ';
    }

    /**
     * Converts a chunks of characters from the external byte representation
     * according to the value of the field with index <code>index</code> and
     * fill remaining char by zeroes '0'
     */
    protected final void encodeNumchar(AbstractRecord rec,
                                       byte[] value,
                                       int index,
                                       int offset,
                                       int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];
        int iend = iboffset + rec.metaData.blength[index];

        //check iend less ilength
        int fieldEnd = Math.min(offset + ilength, value.length);
        int filledChars =
            x2cConverter.ConvertArr(value, offset, fieldEnd, temp_data, iboffset, iend);

        //add missing zeros
        for (int i = iboffset + filledChars; i < iend; i++) {
            temp_data[i] = '0';
        }
    }


    /**
     * Converts a chunks of characters from an external byte representation
     * into the internal data of <code>rec</code> according to the
     * value of the field with index <code>index</code> and
     * <code>offset</code> into hexadecimal representation (right aligned,
     * front zero padded).
     * In other words,
     * the bytes sequence: {a}, {b}, {c} is stored in periodically
     * alternating order into the char sequence: {a, b}, {}, {c, } as follows:
     * |   |   |   |   |   |   |   |   |   | a  |b | | c | ,  where first displayed is last byte (little endian)
     */
    protected final void encodeNumber(AbstractRecord rec,
                                      byte[] value,
                                      int index,
                                      int offset,
                                      int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];
        int end = offset + ilength - 1;

        // clear the field before the bytes are or-ed in
        for (int i = iboffset; i < iboffset + rec.metaData.blength[index]; i++) temp_data[i] = 0;

        if (ilength > ((rec.metaData.blength[index]) << 1)) {
            ilength = ((rec.metaData.blength[index]) << 1);
        }
        if (littleEndian) {
            for (int k = 0; k < ilength; ++k) {
                temp_data[iboffset + (k >> 1)] |=
                        ((char) ((value[end - k] & 0xff) << ((1 - (k & 1)) << 3)));
            }
        } else { // bigEndian
            for (int k = 0; k < ilength; ++k) {
                temp_data[iboffset + (k >> 1)] |=
                        ((char) ((value[offset + k] & 0xff) << ((1 - (k & 1)) << 3)));
            }
        }
    }

    /**
     * Converts a chunks of characters from the external byte representation
     * into the internal data of <code>rec</code> according to the
     * value of the field with index <code>index</code> and
     * <code>offset</code> into hexadecimal representation (left aligned,
     * back zero padded).
     * In other words, the bytes sequence: {a}, {b}, {c} is stored in
     * straight order into the char sequence: {a, b}, {c, }, {}, {}, {} as follows:
     * | a | b | | c |   |   |   |   |   |  , where first displayed is first byte (big endian)
     */
    protected final void encodeBinary(AbstractRecord rec,
                                      byte[] value,
                                      int index,
                                      int offset,
                                      int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];
        int iend = iboffset + rec.metaData.blength[index];

        for (int i = iboffset; i < iend; i++) temp_data[i] = 0;

        //check array max
        if (ilength > (value.length - offset)) ilength = value.length - offset;

        //check iend less ilength
        if (ilength > ((rec.metaData.blength[index]) << 1)) {
            ilength = ((rec.metaData.blength[index]) << 1);
        }

        for (int k = 0; k < ilength; ++k) {
            temp_data[iboffset + (k >> 1)] |=
                    ((char) ((value[offset + k] & 0xff) << ((1 - (k & 1)) << 3)));
        }
    }

    /**
     * Copies the bytes of <code>value</code> pairwise into the chars of the
     * field with index <code>index</code> in the internal data of <code>rec</code>,
     * taking the bytes in reverse order if <code>littleEndian</code> is set.
     */
    protected final void encodeDecNumber(AbstractRecord rec,
                                         byte[] value,
                                         int index,
                                         int offset,
                                         int ilength) {
        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row]
                                              : rec.data;
        int iboffset = rec.metaData.boffset[index];

        int end = offset + ilength - 1;

        if (littleEndian) {
            // Swap data bytes
            for (int k = 0; k < ilength; k += 2) {
                char c = (char) ((value[end - k] & 0xff) << 8);
                c |= (value[end - k - 1] & 0xff);

                temp_data[iboffset + (k >> 1)] = c;
            }
        } else {
            // Copy data bytes
            for (int k = 0; k < ilength; k += 2) {
                char c = (char) ((value[offset + k] & 0xff) << 8);
                c |= (value[offset + k + 1] & 0xff);

                temp_data[iboffset + (k >> 1)] = c;
            }
        }
    }


    protected final void decodeNestedType1Char(DefaultStructure rec, byte[] buffer, int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];

        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];

        c2xConverter.ConvertArr(
                               rec.type1Record.type1Data,
                               iboffset,
                               iend,
                               buffer,
                               offset,
                               offset +
                               rec.type1Record.type1MetaData.
                                       type1Length[sendCodepageType][index]);
    }

    protected final void decodeNestedType1Number(DefaultStructure rec, byte[] buffer, int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.type1Length[sendCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int end = offset + rec.type1Record.type1MetaData.type1Length[sendCodepageType][index] - 1;

        if (ilength > ((rec.type1Record.type1MetaData.type1BLength[index]) << 1)) {
            ilength = ((rec.type1Record.type1MetaData.type1BLength[index]) << 1);
        }
        if (AbSysInfo.littleEndianPlatform) {
            for (int k = 0; k < ilength; ++k) {
                buffer[end - k] =
                        (byte) ((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) <<
                                                                                    3)) &
                                0xff);
            }
        } else {
            for (int k = 0; k < ilength; ++k) {
                buffer[offset + k] =
                        (byte) ((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) <<
                                                                                    3)) &
                                0xff);
            }
        }
    }

    protected final void decodeNestedType1Binary(DefaultStructure rec, byte[] buffer, int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.type1Length[sendCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];

        if (ilength > ((rec.type1Record.type1MetaData.type1BLength[index]) << 1)) {
            ilength = ((rec.type1Record.type1MetaData.type1BLength[index]) << 1);
        }
        for (int k = 0; k < ilength; ++k) {
            buffer[offset + k] =
                    (byte) ((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) <<
                                                                                3)) &
                            0xff);
        }
    }

    protected final void decodeNestedType1DecNumber(DefaultStructure rec,
                                              byte[] buffer,
                                              int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[sendCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.type1Length[sendCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int end = offset + ilength - 1;

        if (AbSysInfo.littleEndianPlatform) {
            for (int k = 0; k < ilength; ++k) {
                buffer[end - k] =
                        (byte) ((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) <<
                                                                                    3)) &
                                0xff);
            }
        } else {
            for (int k = 0; k < ilength; ++k) {
                buffer[offset + k] =
                        (byte) ((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) <<
                                                                                    3)) &
                                0xff);
            }
        }
    }


    protected final void encodeNestedType1Char(DefaultStructure rec, byte[] value, int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];

        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];

        int fieldEnd = Math.min(offset +
                                 rec.type1Record.type1MetaData.
                                     type1Length[receiveCodepageType][index],
                             value.length);

        int filledChars =
            x2cConverter.ConvertArr(value, offset, fieldEnd, rec.type1Record.type1Data, iboffset,
                                    iend);


        // add missing spaces
        for (int i = iboffset + filledChars; i < iend; i++) rec.type1Record.type1Data[i] = ' ';
    }

    protected final void encodeNestedType1Numchar(DefaultStructure rec,
                                                  byte[] value,
                                                  int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];

        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];

        int fieldEnd = Math.min(offset +
                                 rec.type1Record.type1MetaData.
                                     type1Length[receiveCodepageType][index],
                             value.length);

        int filledChars =
            x2cConverter.ConvertArr(value, offset, fieldEnd, rec.type1Record.type1Data, iboffset,
                                    iend);


        // add missing zeros
        for (int i = iboffset + filledChars; i < iend; i++) rec.type1Record.type1Data[i] = '0';
    }


    protected final void encodeNestedType1Number(DefaultStructure rec, byte[] value, int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int end = offset + ilength - 1;

        // clear the field before the bytes are or-ed in
        for (int i = iboffset; i < iboffset + rec.type1Record.type1MetaData.type1BLength[index]; i++) {
            rec.type1Record.type1Data[i] = 0;
        }

        if (ilength > ((rec.type1Record.type1MetaData.type1BLength[index]) << 1)) {
            ilength = ((rec.type1Record.type1MetaData.type1BLength[index]) << 1);
        }
        if (littleEndian) {
            for (int k = 0; k < ilength; ++k) {
                rec.type1Record.type1Data[iboffset + (k >> 1)] |=
                        ((char) ((value[end - k] & 0xff) << ((1 - (k & 1)) << 3)));
            }
        } else { // bigEndian
            for (int k = 0; k < ilength; ++k) {
                rec.type1Record.type1Data[iboffset + (k >> 1)] |=
                        ((char) ((value[offset + k] & 0xff) << ((1 - (k & 1)) << 3)));
            }
        }
    }

    protected final void encodeNestedType1Binary(DefaultStructure rec, byte[] value, int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];
        int iend = iboffset + rec.type1Record.type1MetaData.type1BLength[index];

        for (int i = iboffset; i < iend; i++) rec.type1Record.type1Data[i] = 0;

        //check array max
        if (ilength > (value.length - offset)) ilength = value.length - offset;
        if (ilength > ((rec.type1Record.type1MetaData.type1BLength[index]) << 1)) {
            ilength = ((rec.type1Record.type1MetaData.type1BLength[index]) << 1);
        }


        for (int k = 0; k < ilength; ++k) {
            rec.type1Record.type1Data[iboffset + (k >> 1)] |=
                    ((char) ((value[offset + k] & 0xff) << ((1 - (k & 1)) << 3)));
        }
    }

    protected final void encodeNestedType1DecNumber(DefaultStructure rec,
                                              byte[] value,
                                              int index) {
        int offset = rec.type1Record.type1MetaData.type1Offset[receiveCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.type1Length[receiveCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.type1BOffset[index];

        int end = offset + ilength - 1;

        // clear the field before the bytes are or-ed in
        for (int i = iboffset; i < iboffset + rec.type1Record.type1MetaData.type1BLength[index]; i++) {
            rec.type1Record.type1Data[i] = 0;
        }

        if (littleEndian) {
            for (int k = 0; k < ilength; ++k) {
                rec.type1Record.type1Data[iboffset + (k >> 1)] |=
                        ((char) ((value[end - k] & 0xff) << ((1 - (k & 1)) << 3)));
            }
        } else { // bigEndian
            for (int k = 0; k < ilength; ++k) {
                rec.type1Record.type1Data[iboffset + (k >> 1)] |=
                        ((char) ((value[offset + k] & 0xff) << ((1 - (k & 1)) << 3)));
            }
        }
    }

    protected final void padSpaces(byte[] buffer, int offset) {
        c2xConverter.ConvertArr(SPACE_ARRAY, 0, SPACE_ARRAY.length, buffer, offset, buffer.length);
    }

    protected final void padZeros(byte[] buffer, int offset) {
        c2xConverter.ConvertArr(ZERO_ARRAY, 0, ZERO_ARRAY.length, buffer, offset, buffer.length);
    }
}
