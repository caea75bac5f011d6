package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.i18n.cp.ConvertCToX;

import java.security.SecureRandom;

final public class RfcPut {
    
    private static final SecureRandom random = new SecureRandom();
    
    private RfcPut(){
    }
    
    static void ab_RfcPutSyMsg (RfcIoOpenCntl act_cntl,
            String msgid, char msgty, String msgno, String msgv1, String msgv2,
            String msgv3, String msgv4) throws RfcIoException {
        if (msgid != null && msgid.length() > 0) {
            ab_rfcput_string(act_cntl, 1045, msgid);
        }
        if (msgty > 0) {
            ab_rfcput(act_cntl, 1046, new char[] { msgty }, 1, 0);
        }
        if (msgno != null && msgno.length() > 0) {
            ab_rfcput_string(act_cntl, 1047, msgno);
        }
        if (msgv1 != null && msgv1.length() > 0) {
            ab_rfcput_string(act_cntl, 1041, msgv1);
        }
        if (msgv2 != null && msgv2.length() > 0) {
            ab_rfcput_string(act_cntl, 1042, msgv2);
        }
        if (msgv3 != null && msgv3.length() > 0) {
            ab_rfcput_string(act_cntl, 1043, msgv3);
        }
        if (msgv4 != null && msgv4.length() > 0) {
            ab_rfcput_string(act_cntl, 1044, msgv4);
        }
    }
    
    /**
     * Writes a record ID to the write queue: write just [2 bytes] of rfcid
     * and a 16-Bit 0x0000 for leng. No data.
     *
     * @param rfcid int  RFC protocol record id
     */
     public static void ab_rfcput(RfcIoOpenCntl act_cntl, int rfcid) throws RfcIoException {
        /* only 2 bytes are used for RfcPut and the 0 for leng, no data. */
        final byte[] RFC_PRO_HEADER_RID = RfcUtilities.shortAsByteArray(rfcid);
        final byte[] RFC_PRO_END = RFC_PRO_HEADER_RID; // == rid at end
        /* only 2 bytes are used for RfcPut and the 0 for leng, no data. */
        final byte[] RFC_PRO_HEADER_LENG = RfcUtilities.shortAsByteArray(0);

        act_cntl.ab_rfcwrite(RFC_PRO_HEADER_RID, RFC_PRO_HEADER_RID.length, 0);
        act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG, RFC_PRO_HEADER_LENG.length, 0);
        act_cntl.ab_rfcwrite(RFC_PRO_END, RFC_PRO_END.length, 0);
    }

    /**
     * Writes a record with all data to the network: Writes the record ID
     *  [2 bytes] of rfcid.
     * If leng < 0xffff writes only [2 bytes]  for r leng
     * If leng >= 0xffff writes an additional
     * 0xffff [2 bytes] and [4 bytes] 32 Bit leng.
     *
     * The calling function is responsible for all character conversions ...
     *
     * @param rfcid  int  RFC protocol record id
     * @param buffer byte[] containing the data
     * @param leng   int  number of byte in buffer to write
     *               If length = 0, no data is sent.
     * @param offset int  position to start copy in buffer
     */
    public static void ab_rfcput(RfcIoOpenCntl act_cntl, int rfcid,
                                  byte[] buffer, int leng, int offset) throws RfcIoException {

        /* 2 bytes for the record id */
        final byte[] RFC_PRO_HEADER_RID = RfcUtilities.shortAsByteArray(rfcid);
        final byte[] RFC_PRO_END = RFC_PRO_HEADER_RID; // == rid at end
        byte[] RFC_PRO_HEADER_LENG = null;
        byte[] RFC_PRO_HEADER_LENG32 = null;

        // Convert to 32 Bit leng ?
        final boolean b32BitLength = leng >= 0xffff;
        if (b32BitLength) {
            /* 2 bytes 0xffff mark a following 32 bit leng */
            RFC_PRO_HEADER_LENG = RfcUtilities.shortAsByteArray(0xffff);
            /* 4 bytes for the leng of data */
            RFC_PRO_HEADER_LENG32 = RfcUtilities.intAsByteArray(leng);
        } else
            /* 2 bytes for the leng of data */
            RFC_PRO_HEADER_LENG = RfcUtilities.shortAsByteArray(leng);

        /* write rid and leng to the network */
        act_cntl.ab_rfcwrite(RFC_PRO_HEADER_RID, RFC_PRO_HEADER_RID.length, 0);
        act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG, RFC_PRO_HEADER_LENG.length, 0);
        //
        // Write 32 Bit leng
        if (b32BitLength) {
            act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG32, RFC_PRO_HEADER_LENG32.length, 0);
        }
        //
        // Only write when data has to be sent. n.b. the calling function is
        // responsible for all
        // character conversions ...
        //
        if (buffer != null && leng > 0) {
            act_cntl.ab_rfcwrite(buffer, leng, offset);
        }
        act_cntl.ab_rfcwrite(RFC_PRO_END, RFC_PRO_END.length, 0);
    }

    static void ab_rfcput_string(RfcIoOpenCntl act_cntl, int rfcid, String buffer)  throws RfcIoException {

        byte[] scratch_buffer = null;

        if (buffer != null) {
            //
            // PCS 1 uses the communication codepage, otherwise the
            // connection codepage
            //

            ConvertCToX converter = null;

            if (act_cntl.pcs == 1) {
                converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
            } else {
                converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());
            }
            scratch_buffer = converter.Convert(buffer);
        }
        ab_rfcput(act_cntl, rfcid, scratch_buffer, (scratch_buffer == null ? 0 : scratch_buffer.length), 0);
    }

    static void ab_rfcput(RfcIoOpenCntl act_cntl, int rfcid, char[] buffer, int leng, int offset)  throws RfcIoException {

        byte[] scratch_buffer = null;

        if (buffer != null) {

            //
            // PCS 1 uses the communication codepage, otherwise the
            // connection codepage
            //
            ConvertCToX converter = null;

            if (act_cntl.pcs == 1) {
                converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
            } else {
                converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());
            }
            scratch_buffer = converter.ConvertArr(buffer, offset, offset + leng);
        }
        ab_rfcput(act_cntl, rfcid, scratch_buffer, (scratch_buffer == null ? 0 : scratch_buffer.length), 0);
    }

    /**
     * Write a string with scrambling.
     *
     * @param rfcid   int    RFC protocol record id
     * @param buffer  String the text to convert and write scrambled
     */
    static void ab_rfcscrput_string(RfcIoOpenCntl act_cntl, int rfcid, String buffer)  throws RfcIoException {

        byte[] scratch_buffer = null;

        if (buffer != null) {
            //
            // PCS 1 uses the communication codepage, otherwise the
            // connection codepage
            //

            ConvertCToX converter = null;

            if (act_cntl.pcs == 1) {
                converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
            } else {
                converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());
            }

            scratch_buffer = converter.Convert(buffer);

        }

        ab_rfcscrput(act_cntl, rfcid, scratch_buffer, (scratch_buffer == null ? 0 : scratch_buffer.length));

    }

    /**
     * Write buffer with scrambling; the rnd key [4 byte] is written first.<P>
     *
     * @param rfcid   int    RFC protocol record id
     * @param buffer  byte[] containing the data to scramble
     * @param length  int    the number of byte to write
     */
    static void ab_rfcscrput (RfcIoOpenCntl act_cntl, int rfcid, byte[] buffer, int length) throws RfcIoException {
        /* allocate space for one scrambled buffer */
        final byte[] local_buffer = new byte[Math.max(1024, length)];
        final byte[] key_buff = new byte[4];
        long key;

        key = ~0 & random.nextInt();

        final byte[] rid = RfcUtilities.shortAsByteArray(rfcid);
        final byte[] rleng = RfcUtilities.shortAsByteArray(length + 4);
        
        act_cntl.ab_rfcwrite(rid, rid.length, 0);
        act_cntl.ab_rfcwrite(rleng, rleng.length, 0);
        key = key ^ (key << 14);

        if (buffer != null) {
            System.arraycopy(buffer, 0, local_buffer, 0, length);
        }
        RfcUtilities.ab_scramble(local_buffer, length, key);

        key_buff[0] = (byte) (key >>> 24);
        key_buff[1] = (byte) (key >>> 16);
        key_buff[2] = (byte) (key >>> 8);
        key_buff[3] = (byte) (key);

        act_cntl.ab_rfcwrite(key_buff, key_buff.length, 0);
        act_cntl.ab_rfcwrite(local_buffer, length, 0);
        act_cntl.ab_rfcwrite(rid, rid.length, 0);
    }

    static void put_request_time (RfcIoOpenCntl act_cntl) throws RfcIoException {
        final long stopTime = System.currentTimeMillis();
        
        /* compute request time in micro seconds */
        double RequestTime = (stopTime - act_cntl.time_for_request) * 1000L;
        long uRequestTime = Double.doubleToLongBits(RequestTime);
        
        byte[] buffer = RfcUtilities.longAsByteArray(uRequestTime);
    
        act_cntl.time_for_request = 0;
        
        ab_rfcput(act_cntl, 1639, buffer, buffer.length, 0);
    }
    
    /**
     * Sends a close record: Writes 65535, 0, 65535 [2 bytes each] and then
     * flushes the written data to the network.
     */
    static void ab_rfcend (RfcIoOpenCntl act_cntl) throws RfcIoException {
        ab_rfcput(act_cntl, 65535);
        /*
         * now write the stuff to the network
         */
        act_cntl.ab_rfcflush();
    }
}
