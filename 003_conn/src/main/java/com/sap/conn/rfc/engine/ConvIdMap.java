/*
 * An optional registry that maps 8-byte conversation IDs to their RfcIoOpenCntl, so that a
 * conversation ID registered twice can be detected. Checking is on only when the system property
 * jrfc.check_convid is set to something other than "0" or "false"; otherwise put always returns
 * null and remove does nothing. Keys compare by the long assembled from the ID bytes, and each
 * table access is synchronized on the shared table.
 */
package com.sap.conn.rfc.engine;

import java.util.Hashtable;

public class ConvIdMap {
	
	private static boolean checkConvIds;
	static {
		// Read once at class load and trimmed; any value other than "0" or "false", including "1"
		// or "true", turns checking on.
		String checkConvIds_p = System.getProperty("jrfc.check_convid", "0").trim();
		if (checkConvIds_p.equals("0") || checkConvIds_p.equals("false"))
			checkConvIds = false;
		else 
			checkConvIds = true;
	}
	
	private ConvIdMap() {
		//empty
	}
	
	private static class ConvId {
		private long convId = 0;
		private byte bytes[];
		
		protected ConvId(byte[] bytes) {
			if (bytes == null)
				bytes = new byte[8];
			convId = bytesToLong(bytes);
			this.bytes = bytes;
		}
		
	   @Override
	   public int hashCode() {
		   // Folds the high 32 bits into the low 32 so that both halves of the ID affect the
		   // bucket.
		   return (int)(convId ^ (convId >> 32));
	   }
	   
	   @Override
	   public boolean equals(Object o) {
		   try {
			   return convId == ((ConvId)o).convId;
		   } catch (ClassCastException ex) {
			   return false;
		   }
	   }
	   
	   @Override
	   public String toString() {
		   return convIdToString(bytes);
	   }

	}
	
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
	/**
	 * Emits one hex digit per byte, from the last byte to the first, using only the low four bits
	 * of each byte.
	 */
	public static String convIdToString(byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		for (int i = bytes.length-1; i >= 0 ; i--) {
			buf.append(HEX[bytes[i] & 0xf]);
		}
		return buf.toString();
	}
	
	/**
	 * Treats bytes[0] as the least significant byte, e.g. {0x01, 0x02} gives 0x0201; with more
	 * than eight bytes, the later-processed low-index bytes push the earlier ones out of the long.
	 */
	static long bytesToLong(byte[] bytes) {
        long l = 0;
		for (int i = bytes.length-1; i >= 0; i--) {
	        l <<= 8;
	        l |= ((long)bytes[i]) & 0xffL;
		}
		return l;
	}


    private static Hashtable<ConvId, RfcIoOpenCntl> table = new Hashtable<ConvId, RfcIoOpenCntl>(211);
    
    /**
     * Inserts only if the ID is absent, and does the check and the put under one lock; a non-null
     * return is the control already registered under that ID, and the new value is not stored.
     */
    public static RfcIoOpenCntl put(byte[] bytes, RfcIoOpenCntl newValue) {
    	RfcIoOpenCntl oldValue = null;
    	if (checkConvIds) {
    		ConvId convId = new ConvId(bytes);
    		synchronized(table) {
    			if ((oldValue = table.get(convId)) == null)
    				table.put(convId, newValue);
    		}
    	}
    	return oldValue;
    }
    
    public static void remove(byte[] bytes) {
    	if (checkConvIds) {
	    	ConvId convId = new ConvId(bytes);
	    	synchronized(table) {
    			try {
    				table.remove(convId);
    			}catch(Exception ex) {
    				// ignore
    			}
	    	}
    	}
    }
}
