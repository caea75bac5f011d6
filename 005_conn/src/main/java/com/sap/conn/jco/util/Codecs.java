package com.sap.conn.jco.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encoding and decoding helpers of the runtime: hex and Base64 text, SHA-256 and MD5 digests and
 * the AES encryption that keeps passwords unreadable while they are held in memory.
 */
public final class Codecs
{
    private Codecs()
    {
    }

    /**
     * Hex text of bytes, chars and ints, upper-case digits, highest nibble first.
     */
    public static final class Hex
    {
        private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                'B', 'C', 'D', 'E', 'F' };

        private Hex()
        {
        }

        /**
         * Two digits per byte. A null array gives an empty string.
         */
        public static String encode(byte[] value)
        {
            if (value == null)
                return "";
            return encode(value, new StringBuilder(value.length * 2)).toString();
        }

        /**
         * Appends two digits per byte to sb and returns sb. A null array appends nothing.
         */
        public static StringBuilder encode(byte[] value, StringBuilder sb)
        {
            if (value != null)
            {
                for (int i = 0; i < value.length; i++)
                    sb.append(HEX[(value[i] >> 4) & 0xf]).append(HEX[value[i] & 0xf]);
            }
            return sb;
        }

        public static String encode(byte value)
        {
            return new String(new char[] { HEX[(value >> 4) & 0xf], HEX[value & 0xf] });
        }

        /**
         * Always four digits, e.g. 'A' (0x41) gives "0041".
         */
        public static String encode(char value)
        {
            return encode(value, new StringBuilder(4)).toString();
        }

        public static StringBuilder encode(char value, StringBuilder sb)
        {
            for (int shift = 12; shift >= 0; shift -= 4)
                sb.append(HEX[(value >> shift) & 0xf]);
            return sb;
        }

        /**
         * Always eight digits; negative values give their two's complement, e.g. -1 gives
         * "FFFFFFFF".
         */
        public static String encode(int value)
        {
            return encode(value, new StringBuilder(8)).toString();
        }

        public static StringBuilder encode(int value, StringBuilder sb)
        {
            for (int shift = 28; shift >= 0; shift -= 4)
                sb.append(HEX[(value >> shift) & 0xf]);
            return sb;
        }

        /**
         * Two digits per byte, either case. A null value gives an empty array.
         *
         * @throws IllegalArgumentException if the length is odd or a character is no hex digit
         */
        public static byte[] decode(CharSequence value)
        {
            if (value == null)
                return new byte[0];
            int length = value.length();
            if ((length & 1) != 0)
                throw new IllegalArgumentException("Hex string has an odd length of " + length);
            byte[] result = new byte[length / 2];
            for (int i = 0; i < length; i += 2)
                result[i / 2] = (byte) decode(value.charAt(i), value.charAt(i + 1));
            return result;
        }

        /**
         * The byte value 0..255 of two digits, e.g. ('A','5') gives 165.
         *
         * @throws IllegalArgumentException if a character is no hex digit
         */
        public static int decode(char high, char low)
        {
            int hi = Character.digit(high, 16);
            int lo = Character.digit(low, 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Invalid hex digits '" + high + low + "'");
            return (hi << 4) | lo;
        }
    }

    /**
     * Base64 of RFC 4648 with padding and without line breaks.
     */
    public static final class Base64
    {
        private Base64()
        {
        }

        /**
         * A null array gives an empty string.
         */
        public static String encode(byte[] bytes)
        {
            if (bytes == null)
                return "";
            return java.util.Base64.getEncoder().encodeToString(bytes);
        }

        /**
         * Appends the encoding to sb and returns sb. A null array appends nothing.
         */
        public static StringBuilder encode(byte[] bytes, StringBuilder sb)
        {
            return sb.append(encode(bytes));
        }

        /**
         * Characters outside the Base64 alphabet, such as line breaks, are skipped. A null value
         * gives an empty array.
         *
         * @throws IllegalArgumentException if the text is no valid Base64
         */
        public static byte[] decode(String value)
        {
            if (value == null)
                return new byte[0];
            return java.util.Base64.getMimeDecoder().decode(value);
        }
    }

    /**
     * SHA-256 digests.
     */
    public static final class SHA
    {
        private SHA()
        {
        }

        /**
         * Appends the Base64 text (44 characters) of the SHA-256 digest of the UTF-8 bytes of
         * value to sb and returns sb.
         */
        public static StringBuilder appendSHA256HashAsBase64String(StringBuilder sb, String value)
        {
            return Base64.encode(digest("SHA-256", value), sb);
        }
    }

    /**
     * MD5 digests.
     */
    public static final class MD5
    {
        private MD5()
        {
        }

        /**
         * The hex text (32 digits) of the MD5 digest of the UTF-8 bytes of value.
         */
        public static String getMD5HashAsString(String value)
        {
            return Hex.encode(digest("MD5", value));
        }
    }

    /**
     * AES in GCM mode. The result of encrypt is a random 12-byte IV followed by the ciphertext and
     * its 16-byte tag, so it is at least 28 bytes long; decryptAsString takes the same layout.
     * Both sides must use the same key, which the runtime takes from GUID.getProcessID().
     */
    public static final class AES
    {
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private static final int IV_LENGTH = 12;
        private static final int TAG_BITS = 128;
        private static final SecureRandom random = new SecureRandom();

        private AES()
        {
        }

        /**
         * Encrypts the UTF-8 bytes of value.
         *
         * @throws GeneralSecurityException if the key is no AES key
         */
        public static byte[] encrypt(String value, SecretKey key) throws GeneralSecurityException
        {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] plain = value.getBytes(StandardCharsets.UTF_8);
            ByteBuffer result = ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(plain.length));
            result.put(iv);
            result.put(cipher.doFinal(plain));
            Arrays.fill(plain, (byte) 0);
            return result.array();
        }

        /**
         * Decrypts what encrypt gave for the same key.
         *
         * @throws GeneralSecurityException if the data was changed, is too short or was encrypted
         *         with another key
         */
        public static String decryptAsString(byte[] data, SecretKey key) throws GeneralSecurityException
        {
            if (data == null || data.length < IV_LENGTH + TAG_BITS / 8)
                throw new GeneralSecurityException("Encrypted data too short");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            String result = new String(plain, StandardCharsets.UTF_8);
            Arrays.fill(plain, (byte) 0);
            return result;
        }
    }

    private static byte[] digest(String algorithm, String value)
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException ex)
        {
            // every Java platform has to provide SHA-256 and MD5
            throw new IllegalStateException(ex);
        }
    }
}
