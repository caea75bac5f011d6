// Stand-in for the passport factory of the distributed statistics records library of the ABAP
// platform, which no Maven registry serves. Own code: a passport with its own network form of
// fixed length, which this stand-in writes and reads (it is not the layout of the original
// library):
//   byte 0       marker 'P'
//   byte 1       version 1
//   bytes 2-17   root context ID
//   bytes 18-49  transaction ID, 32 ASCII characters
//   bytes 50-65  connection ID
//   bytes 66-69  connection counter, big endian
package com.sap.jdsr.writer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public final class DsrFactory
{
    private static final SecureRandom random = new SecureRandom();

    private DsrFactory()
    {
    }

    /**
     * @return a new passport that starts a call chain: random root context ID and transaction
     *         ID, a zero connection ID and counter
     */
    public static DsrIPassport makeDsrPassport()
    {
        return new Passport();
    }

    private static final class Passport implements DsrIPassport
    {
        private static final byte MARKER = 'P';
        private static final byte VERSION = 1;
        private static final int ID_LENGTH = 16;
        private static final int TRANS_ID_LENGTH = 32;
        private static final int LENGTH = 2 + ID_LENGTH + TRANS_ID_LENGTH + ID_LENGTH + 4;
        private static final char[] HEX = "0123456789ABCDEF".toCharArray();

        private byte[] rootContextId = new byte[ID_LENGTH];
        private String transId;
        private byte[] connectionId = new byte[ID_LENGTH];
        private int connectionCounter;

        Passport()
        {
            random.nextBytes(rootContextId);
            byte[] trans = new byte[TRANS_ID_LENGTH / 2];
            random.nextBytes(trans);
            transId = hex(trans);
        }

        public boolean setByNetPassport(byte[] netPassport)
        {
            if (netPassport == null || netPassport.length != LENGTH || netPassport[0] != MARKER
                    || netPassport[1] != VERSION)
                return false;
            ByteBuffer in = ByteBuffer.wrap(netPassport, 2, LENGTH - 2);
            byte[] root = new byte[ID_LENGTH];
            byte[] trans = new byte[TRANS_ID_LENGTH];
            byte[] connection = new byte[ID_LENGTH];
            in.get(root).get(trans).get(connection);
            for (byte b : trans)
            {
                if (b < 0x20 || b > 0x7e)
                    return false;
            }
            rootContextId = root;
            transId = new String(trans, StandardCharsets.US_ASCII);
            connectionId = connection;
            connectionCounter = in.getInt();
            return true;
        }

        public byte[] getNetPassport()
        {
            ByteBuffer out = ByteBuffer.allocate(LENGTH);
            out.put(MARKER).put(VERSION).put(rootContextId)
                    .put(transId.getBytes(StandardCharsets.US_ASCII)).put(connectionId).putInt(connectionCounter);
            return out.array();
        }

        public boolean isValid()
        {
            return transId.length() == TRANS_ID_LENGTH;
        }

        public byte[] getRootContextIdBytes()
        {
            return rootContextId.clone();
        }

        public String getRootContextIdHex()
        {
            return hex(rootContextId);
        }

        public String getTransId()
        {
            return transId;
        }

        public byte[] getConnectionIdBytes()
        {
            return connectionId.clone();
        }

        public String getConnectionIdHex()
        {
            return hex(connectionId);
        }

        /**
         * Takes the first 16 bytes; a shorter ID is padded with zeros.
         */
        public void setConnectionIdBytes(byte[] id)
        {
            connectionId = Arrays.copyOf(id, ID_LENGTH);
        }

        public void setConnectionCounter(int counter)
        {
            connectionCounter = counter;
        }

        private static String hex(byte[] bytes)
        {
            char[] s = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++)
            {
                s[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
                s[2 * i + 1] = HEX[bytes[i] & 0xf];
            }
            return new String(s);
        }
    }
}
