package com.sap.conn.rfc.engine;

public final class RfcUtilities {
    
    
    private RfcUtilities() {
    }

    /**
     * Helper method that converts a long to 8 byte array
     *
     * @param val the number  to convert
     * @return returns the 8 byte array.
     */
    public static byte[] longAsByteArray(long val) {
        byte[] x = new byte[8];

        x[0] = (byte) (val >> 56 & 0xFF);
        x[1] = (byte) (val >> 48 & 0xFF);
        x[2] = (byte) (val >> 40 & 0xFF);
        x[3] = (byte) (val >> 32 & 0xFF);
        x[4] = (byte) (val >> 24 & 0xFF);
        x[5] = (byte) (val >> 16 & 0xFF);
        x[6] = (byte) (val >> 8 & 0xFF);
        x[7] = (byte) (val & 0xFF);

        return x;
    }
    
    /**
     * Helper method that converts a int to 4 byte array
     *
     * @param val the number  to convert
     * @return returns the 4 byte array.
     */
    public static byte[] intAsByteArray(int val) {
        byte[] x = new byte[4];
        
        intAsByteArray(val, x);
        
        return x;
    }

    /**
     * Helper method that converts a int to 4 byte array
     *
     * @param val the number  to convert
     * @param store the array to store the 4 bytes in.
     */
    public static void intAsByteArray(int val, byte[] store) {

        store[0] = (byte) (val >> 24 & 0xFF);
        store[1] = (byte) (val >> 16 & 0xFF);
        store[2] = (byte) (val >> 8 & 0xFF);
        store[3] = (byte) (val & 0xFF);

    }
    
    /**
     * Helper method that converts a int to 2 byte array
     *
     * @param val the number  to convert
     * @return returns 2 byte array.
     */
    public static byte[] shortAsByteArray(int val) {
        byte[] x = new byte[2];

        x[0] = (byte) (val >> 8 & 0xFF);
        x[1] = (byte) (val & 0xFF);

        return x;
    }
    
    public static int byteArrayToUnsignedShort(byte[] x) {

        short res = (short)((x[0] << 8 ) | ( x[1] & 0xff ));

            return ( 0xFFFF & res);

    }
    
    public static int byteArrayToInt(byte[] x) {

        final int res = (x[0] << 24) | ((x[1] & 0xff) << 16) | ((x[2] & 0xff) << 8) | (x[3] & 0xff);

        return ( 0xFFFFFFFF & res);

    }
    
    public static int byteArrayToInt(byte[] x,int offset) {
    	return byteArrayToInt(x,offset,true);
    }
    
    public static short byteArrayToShort(byte[] x,int offset,boolean bigEndian) {
    	final short res;
    	if(bigEndian)
    		res = (short)( (x[0+offset] << 8 ) | ( x[1+offset] & 0xff));
    	else
    		res = (short)( (x[0+offset] & 0xff ) | ( x[1+offset] << 8 ));
    		
    	return (short)( 0xFFFF & res );
    }
    
    
    public static int byteArrayToInt(byte[] x,int offset,boolean bigEndian) {
    	final int res;
    	if(bigEndian)
    		res = (x[0+offset] << 24) | ((x[1+offset] & 0xff) << 16) | ((x[2+offset] & 0xff) << 8) | (x[3+offset] & 0xff);
    	else
    		res = (x[0+offset] & 0xff) | ((x[1+offset] & 0xff) << 8) | ((x[2+offset] & 0xff) << 16) | ((x[3+offset] & 0xff) << 24);
    	
        return ( 0xFFFFFFFF & res);

    }
    
    public static long byteArrayToLong(byte[] x,boolean bigEndian) {
    	long res=0;
    	if(bigEndian)
    		res = ((long)x[0] << 56) | (((long)x[1] & 0xff) << 48) | (((long)x[2] & 0xff) << 40) | (((long)x[3] & 0xff) << 32)
    		| (((long)x[4] & 0xff) << 24) | ((x[5] & 0xff) << 16) | ((x[6] & 0xff) << 8) | (x[7] & 0xff);
    	else
    		res = (x[0] & 0xff) | (((long)x[1] & 0xff) << 8) | (((long)x[2] & 0xff) << 16) | (((long)x[3] & 0xff) << 24)
    		| (((long)x[4] & 0xff) << 32) | (((long)x[5] & 0xff) << 40) | (((long)x[6] & 0xff) << 48) | (((long)x[7] & 0xff) << 56);
    	
        return ( 0xFFFFFFFFFFFFFFFFL & res); 

    }
    
    public static long byteArrayToLong(byte[] x, int offset, boolean bigEndian) {
        long res = 0;
        for (int i = 0; i < 8; i++)
            res = (res << 8) | (x[offset + (bigEndian ? i : 7 - i)] & 0xffL);
        return res;
    }

    /**
     * Reads a 4-byte big-endian integer.
     */
    public static int ICM15(byte[] x) {
        return byteArrayToInt(x);
    }

    public static int ICM15(byte[] x, int offset) {
        return byteArrayToInt(x, offset);
    }

    /**
     * Reads a 2-byte big-endian unsigned value.
     */
    public static int ICM03(byte[] x) {
        return byteArrayToUnsignedShort(x);
    }

    /**
     * Converts a {@link long} value to an {@link int} value, if the conversion
     * loss no information. If the conversion changes the value an
     * {@link IllegalArgumentException} was thrown.
     * 
     * @param value
     *            the {@link long} value to convert
     * @return the converted value
     */
    
    public static int safeLongToInt(long value) {

        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value");
        }
        return (int) value;

    }
    
    /**
     * Compares two byte sequences from given array to each other if the contain
     * the same values.
     *
     * @param lvalue
     *            byte array containing the sequence to compare with the
     *            sequence in rvalue.
     * @param offset_lvalue
     *            int postion in lvalue where the first sequence starts.
     * @param rvalue
     *            byte array containing the sequence to compare with the
     *            sequence in lvalue
     * @param offset_rvalue
     *            int postion in rvalue where the second sequence starts.
     * @param leng
     *            int with number of character to compare.
     */
    public static boolean byteArraySequenceEquals(byte[] lvalue, int offset_lvalue, byte[] rvalue, int offset_rvalue, int leng) {
        
        if (lvalue == null) {
            return (rvalue == null);
        }
        if (rvalue == null) {
            return false;
        }
        if (leng > (lvalue.length - offset_lvalue) || leng > (rvalue.length - offset_rvalue)) {
            return false;
        }

        int l_end = leng + offset_lvalue;
        for (int i = offset_lvalue, j = offset_rvalue; i < l_end; i++, j++) {
            if (lvalue[i] != rvalue[j]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Compares two char sequences from given array to each other if the contain
     * the same values.
     *
     * @param lvalue
     *            char array containing the sequence to compare with the
     *            sequence in rvalue.
     * @param offset_lvalue
     *            int postion in lvalue where the first sequence starts.
     * @param rvalue
     *            char array containing the sequence to compare with the
     *            sequence in lvalue
     * @param offset_rvalue
     *            int postion in rvalue where the second sequence starts.
     * @param leng
     *            int with number of character to compare.
     */
    public static boolean charArraySequenceEquals(char[] lvalue, int offset_lvalue, char[] rvalue, int offset_rvalue, int leng) {
        if (lvalue == null) {
            return (rvalue == null);
        } else if (rvalue == null) {
            return false;
        } else if (leng > (lvalue.length - offset_lvalue) || leng > (rvalue.length - offset_rvalue)) {
            return false;
        }

        int l_end = leng + offset_lvalue;
        for (int i = offset_lvalue, j = offset_rvalue; i < l_end; i++, j++) {
            if (lvalue[i] != rvalue[j]) {
                return false;
            }
        }
        return true;
    }
    
    /* key table for ab_scramble, 64 entries (placeholder values) */
    private final static byte[] kt = new byte[64];

    private final static int KT_ENTRIES = 64;
    private final static int KT_MASK = 0x3F;
    
    /**
     * scrambles the data buffer with key.
     * @param data the buffer with data to scramble.
     * @param dlen the length of the data buffer to scramble.
     * @param key the key to use for scramble algorithm.
     */
    public static void ab_scramble(byte[] data, int dlen, long key) {
        
        long kti;
        short keyvalue;
        
        int i;
        kti = (key ^ (key >>> 5) ^ (key << 1));
        kti = kti & KT_MASK;
        for (i = 0; i < dlen ; i++) {
            keyvalue = (short) (kt[(int) kti] & 0xff);
            keyvalue = (short) ((keyvalue ^ (key * i * i - i)) & 0xFFL);
            data[i] = (byte) (data[i] ^ (keyvalue));
            
            kti++;
            kti = kti & KT_MASK;
        }
    }
    
    /**
     * Unscrambles a scrambled password whose first 4 bytes hold the key.
     * @param scrambledPassword the scrambled password with the key first
     * @param isBigEndian byte order of the key
     * @return the unscrambled password as byte array, or null if too short
     */
    public static byte[] ab_unScramblePwd(byte[] scrambledPassword, boolean isBigEndian) {
        if (scrambledPassword != null && scrambledPassword.length > 4) {

            long key;
            final byte[] key_buff = new byte[4];
            System.arraycopy(scrambledPassword, 0, key_buff, 0, key_buff.length);
            
            key = byteArrayToInt(key_buff, 0, isBigEndian);
            final byte[] local_buffer = new byte[scrambledPassword.length - key_buff.length];
            System.arraycopy(scrambledPassword, key_buff.length, local_buffer, 0, local_buffer.length);
            ab_scramble(local_buffer, local_buffer.length, key);
            return local_buffer;

        }

        return null;
    }

}
