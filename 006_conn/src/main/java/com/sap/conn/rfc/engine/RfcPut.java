package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.i18n.cp.ConvertCToX;

import java.security.SecureRandom;

/**
 * Converts function results from JCO function format into an external RFC response.
 */
public final class RfcPut {

	/**
	 * Constructor.
	 */
	private RfcPut() { }
	
	/**
	 * Send the message fields as the RFC SYMSG structure. Empty fields are skipped.
	 * @param act_cntl control block for addressing the correct communication channel.
	 */
	static void ab_RfcPutSyMsg(final RfcIoOpenCntl act_cntl, final String msgid, final char msgty, final String msgno,
		final String msgv1, final String msgv2, final String msgv3, final String msgv4) throws RfcIoException {

        if (msgid != null && msgid.length() > 0){ 
			ab_rfcput_string(act_cntl, 1045, msgid);
        }

        if(msgty > '\0'){						  
			ab_rfcput(act_cntl, 1046, new char[] { msgty }, 1, 0);
        }
        
        if (msgno != null && msgno.length() > 0){
			ab_rfcput_string(act_cntl, 1047, msgno);
        }
        
        if (msgv1 != null && msgv1.length() > 0){
			ab_rfcput_string(act_cntl, 1041, msgv1);
        }
        
        if (msgv2 != null && msgv2.length() > 0){
			ab_rfcput_string(act_cntl, 1042, msgv2);
        }
        
        if (msgv3 != null && msgv3.length() > 0){
			ab_rfcput_string(act_cntl, 1043, msgv3);
        }
        
        if (msgv4 != null && msgv4.length() > 0){
			ab_rfcput_string(act_cntl, 1044, msgv4);
        }
	}

	/**
	 * Do RFC_PUT from a previous opened RFC-Call with an empty structure.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @param rfcid to identify the structure.
	 */
	public static void ab_rfcput(final RfcIoOpenCntl act_cntl, final int rfcid) throws RfcIoException {
		
		byte[] RFC_PRO_HEADER_RID  = set_RFCPRO_ID(rfcid);
		byte[] RFC_PRO_END		   = RFC_PRO_HEADER_RID;  //same fields
		byte[] RFC_PRO_HEADER_LENG = set_RFCPRO_LENG(0);
	    
		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_RID,  RFC_PRO_HEADER_RID.length, 0);
		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG, RFC_PRO_HEADER_LENG.length, 0); //size == 0
		act_cntl.ab_rfcwrite(RFC_PRO_END,         RFC_PRO_END.length, 0);
	}
	
	/**
	 * Do a RFC_PUT from a previous opened RFC-Call with the specified import field 
	 * from the JCO export data block.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @param rfcid to identify the structure.
	 * @param buffer data to send.
	 * @param leng length of the data.
	 * @param offset offset in the data buffer.
	 */
	public static void ab_rfcput(final RfcIoOpenCntl act_cntl, final int rfcid, 
	    final byte[] buffer, final int leng, final int offset) throws RfcIoException {
		
		byte[] RFC_PRO_HEADER_RID  = set_RFCPRO_ID(rfcid);
		byte[] RFC_PRO_END		   = RFC_PRO_HEADER_RID;  //same fields
		byte[] RFC_PRO_HEADER_LENG = null;
		byte[] RFC_PRO_HEADER_LENG32 = null;
		// lengths that do not fit into the 16 bit header get an additional 32 bit length
		boolean b32BitLength = leng >= 65535;
		
		if(b32BitLength) {
			RFC_PRO_HEADER_LENG = set_RFCPRO_LENG(65535);
			RFC_PRO_HEADER_LENG32 = set_RFCPRO_LENG32(leng);
		}
		else {
			RFC_PRO_HEADER_LENG = set_RFCPRO_LENG(leng);
		}
	    
		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_RID,  RFC_PRO_HEADER_RID.length, 0);
		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG, RFC_PRO_HEADER_LENG.length, 0);
		
		if(b32BitLength) {
			act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG32, RFC_PRO_HEADER_LENG32.length, 0);
		}
		
		if(null != buffer && leng > 0) {
			act_cntl.ab_rfcwrite(buffer, leng, offset);
		}
		
		act_cntl.ab_rfcwrite(RFC_PRO_END, RFC_PRO_END.length, 0);
	}

	/**
	 * Convert the string into the communication or current codepage and call
	 * <code> void ab_rfcput(final RfcIoOpenCntl, final int, final byte[],
	 *	final int, final int) </code>
	 * with the fully converted string.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @param rfcid to identify the structure.
	 * @param buffer Requested buffer in current codepage.
	 */
	static void ab_rfcput_string(final RfcIoOpenCntl act_cntl, final int rfcid, final String buffer)
		throws RfcIoException {
		
		byte[] scratch_buffer = null;
		if(null != buffer) {
			ConvertCToX converter = null;
			if(act_cntl.pcs == 1) {
				converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
			}
			else {
				converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());
			}
			scratch_buffer = converter.Convert(buffer);	
		}
		ab_rfcput(act_cntl, rfcid, scratch_buffer, 
			scratch_buffer == null ? 0 : scratch_buffer.length, 0);
	}

	/**
	 *  Convert the characters into the communication or current codepage
	 *  and call 
	 *  <code> void ab_rfcput(final RfcIoOpenCntl, final int, final byte[],
	 *          final int, final int) </code>
	 * with the fully converted characters.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @param rfcid to identify the structure.
	 * @param buffer Requested buffer.
	 * @param leng   Number of characters to convert.
	 * @param offset Offset for the put action.
	 */                      
	static void ab_rfcput(final RfcIoOpenCntl act_cntl, final int rfcid, final char[] buffer,
		final int leng, final int offset) throws RfcIoException {
		
    	final byte[] scratch_buffer;
		if(null != buffer) {
			ConvertCToX converter = null;
			if(act_cntl.pcs == 1) {
				converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
			}
			else {
				converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());
			}
			scratch_buffer = converter.ConvertArr(buffer, offset, offset + leng);
		} else {
			scratch_buffer = null;
		}
		ab_rfcput(act_cntl, rfcid, scratch_buffer, 
			scratch_buffer == null ? 0 : scratch_buffer.length, 0);
	}

	/**
	 * Do a scrambled RFC_PUT.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @param rfcid to identify the structure.
	 * @param buffer String to put.
	 */
	static void ab_rfcscrput_string(final RfcIoOpenCntl act_cntl, final int rfcid, final String buffer) 
		throws RfcIoException {
		
		byte[] scratch_buffer = null;
		if (null != buffer) {
			ConvertCToX converter = null;
			if (act_cntl.pcs == 1) {
				converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
			} 
			else {
				converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());
			}
			scratch_buffer = converter.Convert(buffer);	
		}
		ab_rfcscrput(act_cntl, rfcid, scratch_buffer, 
			scratch_buffer == null ? 0 : scratch_buffer.length);
	}

	/**
	 * Do a scrambled RFC_PUT. The random key is written in front of the scrambled data.
	 * @param act_cntl control block for addressing the correct communication channel.
	 * @param rfcid to identify the structure.
	 * @param buffer byte[] to put.
	 * @throws RfcIoException
	 */
	static void ab_rfcscrput(final RfcIoOpenCntl act_cntl, final int rfcid, 
		final byte[] buffer, final int length) throws RfcIoException {
		
		byte[] rid = null, rleng = null;
		SecureRandom r = new SecureRandom();
		long key = r.nextInt() & 0xFFFFFFFF;
		byte[] local_buffer = new byte[Math.max(1024, length)];
		byte[] key_buff = new byte[4];

		rid = set_RFCPRO_ID(rfcid);
		rleng = set_RFCPRO_LENG(length + 4);
		
		act_cntl.ab_rfcwrite(rid, rid.length, 0);
		act_cntl.ab_rfcwrite(rleng, rleng.length, 0);
		
		key = key ^ key << 14;
		
		if (null != buffer) {
			System.arraycopy(buffer, 0, local_buffer, 0, length);
		}
		RfcUtilities.ab_scramble(local_buffer, length, key);
		key_buff[0] = (byte) (key >>> 24);
		key_buff[1] = (byte) (key >>> 16);
		key_buff[2] = (byte) (key >>> 8);
		key_buff[3] = (byte) key;

		act_cntl.ab_rfcwrite(key_buff, key_buff.length, 0);
		act_cntl.ab_rfcwrite(local_buffer, length, 0);
		act_cntl.ab_rfcwrite(rid, rid.length, 0);
	}

	static void put_request_time(final RfcIoOpenCntl act_cntl) throws RfcIoException {
		final long doubleBits = Double.doubleToLongBits(
			1000L * (System.currentTimeMillis() - act_cntl.time_for_request));
		final byte[] requestTime = RfcUtilities.longAsByteArray(doubleBits);
		act_cntl.time_for_request = 0l;
		ab_rfcput(act_cntl, 1639, 
			requestTime, requestTime.length, 0);
	}

	/**
	 * Close RFC-Call.
	 * @param act_cntl  control block for addressing the correct communication channel.
	 */
	static void ab_rfcend(final RfcIoOpenCntl act_cntl) throws RfcIoException {
		ab_rfcput(act_cntl, 65535);
		act_cntl.ab_rfcflush();
	}

	/**
	 * Short representation of rfcid.
	 * @param rfcid   Identification number.
	 * @return the rfcid as the RFC-request ID.
	 */
	private static byte[] set_RFCPRO_ID(final int rfcid) {
		return RfcUtilities.shortAsByteArray(rfcid);
	}

	/**
	 * Short representation of length.
	 * @param length of the following data.
	 * @return byte[] containing the length.
	 */
	private static byte[] set_RFCPRO_LENG(final int length) {
		return RfcUtilities.shortAsByteArray(length);
	}
	
	private static byte[] set_RFCPRO_LENG32(final int length) {
		return RfcUtilities.intAsByteArray(length);
	}
}
