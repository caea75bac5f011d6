package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.engine.Compress;
import com.sap.conn.rfc.engine.RfcUtilities;

/**
 * Packs table rows into a byte stream stored in the rows of another table, and unpacks it again.
 * The stream starts with an 8-byte LZHeader: magic bytes 123 and 234 at positions 0 and 3, the
 * format byte at 1, and the total size at 4. Compressed data then carries the engine's own 8-byte
 * header. Return codes are ITS_OK, ITS_ERROR, a negative handle code, or 1000 minus a negative
 * engine code.
 */
public final class ItStream {

    private static class StreamException extends Exception {
        private static final long serialVersionUID = -9055117759455846248L;
        private StreamException(final String t)
        {
            super(t);
        }
    }

    private ItStream()
    {
    }

    private static final int ITS_OK        = 0;
    private static final int ITS_ERROR     = -2;

    private static final int ITS_MAGIC_0       = 123;
    private static final int ITS_MAGIC_1_NOCONV = 0;
    private static final int ITS_MAGIC_1_LZ     = 1;
    private static final int ITS_MAGIC_1_LZH    = 2;
    private static final int ITS_MAGIC_3       = 234;

    private static final int CS_LZH       = 2;

    private static final int CS_OK               = 0;   // no error, (de)compression must be continued later with a new compressed data
    private static final int CS_END_OF_STREAM    = 1;   // no error, decompression exit
    private static final int CS_END_OUTBUFFER    = 2;   // no error, decompression must be continued with same compressed data

    private static final int CS_HEAD_SIZE = 8;
    private static final int COMPRESS_SIZE_OUT = 2048; // size of output buffer
    private static final int COMPRESS_SIZE_IN = 4096;  // size of input buffer
    private static final int DECOMPRESS_SIZE_IN = 2048;// size of input buffer
    private static final int DECOMPRESS_SIZE_OUT = 4096;// size of output  buffer

    /**
     * Writes a byte stream into rows of rowLength bytes and discards delta bytes after every full
     * row. For example, remoteLength 10 and usedLength 6 give rows of 6 bytes and skip 4 bytes
     * after each one. A full row stays in the buffer until the next write or flush appends it.
     */
    private static class TableOutputStream {

        protected IRfcTable outputTable;
        protected byte[] buffer;
        protected int pos;
        protected int rowLength;
        protected int delta;
        protected int remainingDelta;

        private TableOutputStream(IRfcTable outputTable, int remoteLength, int usedLength)
        {
            // A usedLength of -1, or one larger than remoteLength, falls back to remoteLength,
            // which makes delta 0.
            if(usedLength == -1 || usedLength > remoteLength)
            {
                usedLength = remoteLength;
            }

            this.outputTable = outputTable;
            this.rowLength = usedLength;
            this.buffer = new byte[usedLength];
            this.pos = 0;
            this.delta = remoteLength - usedLength;
            this.remainingDelta = 0;
        }

        /**
         * Appends the pending row padded with zeros, and does nothing when no bytes are pending.
         * pos is not reset, so call this once at the end.
         */
        private void flush()
        {
            if(pos > 0)
            {
                for(int i = pos; i < buffer.length; i++)
                {
                    buffer[i] = 0;
                }

                outputTable.appendRow(buffer);
            }
        }

        protected void write(byte[] value, int offset, int len)
        {
            if(value == null)
            {
                return;
            }

            // check if we have to skip something
            if(remainingDelta > 0)
            {
                // A write no longer than the pending skip is swallowed entirely.
                if(len <= remainingDelta)
                {
                    remainingDelta -= len;
                    return;
                }
                else
                {
                    // adjusting offset and len
                    offset += remainingDelta;
                    len -= remainingDelta;
                    remainingDelta = 0;
                }
            }

            int capacity = rowLength - pos;

            // check if we have to copy more bytes than the current buffer can hold
            if(len > capacity)
            {
                // With capacity 0, the full row left by an earlier write is appended below without
                // copying anything.
                if(capacity > 0)
                {
                    System.arraycopy(value, offset, buffer, pos, capacity);

                    offset += capacity;
                    len -= capacity;

                    if(len >= delta)
                    {
                        // delta can be skipped
                        offset += delta;
                        len -= delta;
                    }
                    else
                    {
                        // skip as much as you can (len < delta)
                        remainingDelta = delta-len;
                        len = 0;
                    }
                }

                // now save the current buffer
                outputTable.appendRow(buffer);
                pos = 0;

                // now we start copying as long as we have more bytes as the buffers length
                while(len > rowLength)
                {
                    // Exactly rowLength leftover bytes skip this loop and stay in the buffer as a
                    // full row for the next write or flush, which skips the gap after it.
                    System.arraycopy(value, offset, buffer, 0, rowLength);

                    offset += rowLength;
                    len -= rowLength;

                    // row is complete
                    outputTable.appendRow(buffer);

                    if(len >= delta)
                    {
                        // delta can be skipped
                        offset += delta;
                        len -= delta;
                    }
                    else
                    {
                        // skip as much as you can (len < delta)
                        remainingDelta = delta-len;
                        len = 0;
                    }
                }

                // copy the remaining bytes
                if(len > 0)
                {
                    System.arraycopy(value, offset, buffer, 0, len);
                    pos = len;
                }
            }
            else
            {
                System.arraycopy(value, offset, buffer, pos, len);
                pos += len;
            }

            // check if buffer has reached end
            if(pos == rowLength)
            {
                // The row is not appended yet; the gap before the next row is skipped on the
                // next write.
                remainingDelta = delta;
            }
        }
    }

    /**
     * Output side of compress. Rows use the table's full length, so delta is 0 and nothing is
     * skipped. The table is cleared and 8 bytes are reserved for the LZHeader, which flush patches
     * once the total size is known.
     */
    private static class LZTableOutputStream extends TableOutputStream
    {
        private LZTableOutputStream(final IRfcTable outputTable)
        {
            super(outputTable, outputTable.getRowLength(), outputTable.getRowLength());
            outputTable.clear();

            // make room for the compression header
            write(new LZHeader(0).getBytes(), 0, CS_HEAD_SIZE);
        }

        private void flush(final int magic_1)
        {
            // write the LZ header with the total size
            final LZHeader header = new LZHeader(outputTable.getNumRows() * rowLength + pos, (byte) magic_1);

            // Full rows are appended only on a later write, so a size of at most rowLength means
            // no row has been appended and row 0 is still the buffer.
            if(header.size <= rowLength)
            {
                // header belongs to the row still in the buffer
                System.arraycopy(header.getBytes(), 0, buffer, 0, CS_HEAD_SIZE);
            }
            else
            {
                // replace the LZ header in the first row
                final byte[] row1 = outputTable.getBytes(0);
                System.arraycopy(header.getBytes(), 0, row1, 0, CS_HEAD_SIZE);
                outputTable.setBytes(0, row1);
            }

            // default flush
            super.flush();
        }

    }

    /**
     * Reads the table rows as one continuous byte stream. pos starts at rowLength so that the
     * first read loads row 0.
     */
    private static class TableInputStream {

        private IRfcTable inputTable;
        private byte[] buffer;
        private int pos;
        private int rowLength;
        private int numRows;
        private int nextRow;

        private TableInputStream(IRfcTable inputTable)
        {
            this.inputTable = inputTable;
            rowLength = inputTable.getRowLength();
            numRows = inputTable.getNumRows();
            pos = rowLength;
            nextRow = 0;
        }

        /**
         * Returns the number of bytes copied, which is less than len, possibly 0, once all rows
         * are consumed. It returns -1 only when value is null.
         */
        protected int read(byte[] value, int offset, int len)
        {
            int copied = 0;
            int ret = -1;
            int initialOffset = offset;

            if(value == null)
            {
                return ret;
            }

            int capacity = rowLength - pos;

            // check if we have to copy more bytes than the current buffer has
            if(len > capacity)
            {
                if(capacity > 0)
                {
                    System.arraycopy(buffer, pos, value, offset, capacity);

                    offset += capacity;
                    len -= capacity;
                    pos = rowLength;
                    copied += capacity;
                }

                // check if we have more rows to read
                if(nextRow < numRows)
                {
                    // load next row
                    buffer = inputTable.getBytes(nextRow);
                    nextRow++;
                    while(len > rowLength)
                    {
                        System.arraycopy(buffer, 0, value, offset, rowLength);

                        offset += rowLength;
                        len -= rowLength;
                        copied += rowLength;

                        if(nextRow < numRows)
                        {
                            // load next row
                            buffer = inputTable.getBytes(nextRow);
                            nextRow++;
                        }
                        else
                        {
                            // we've reached EOF
                            ret = copied;
                            break;
                        }
                    }

                    // Skipped after the end-of-table break, because the last row was already
                    // copied in full.
                    if(ret < 0 && len > 0)
                    {
                        System.arraycopy(buffer, 0, value, offset, len);
                        ret = copied + len;
                        pos = len;
                    }
                }
                else
                {
                    ret = copied;
                }
            }
            else
            {
                System.arraycopy(buffer, pos, value, offset, len);
                ret = len;
                pos += len;
            }

            return ret;
        }
    }

    /**
     * Validates the LZHeader at the start of the table; later reads continue right after its 8
     * bytes.
     */
    private static class LZTableInputStream extends TableInputStream {

        private LZHeader header;

        private LZTableInputStream(IRfcTable inputTable) throws ItStream.StreamException
        {
            super(inputTable);

            // read the compressed header
            byte[] headerBytes = new byte[CS_HEAD_SIZE];
            int count = super.read(headerBytes, 0, CS_HEAD_SIZE);
            // A table with fewer than 8 bytes, or no rows at all, fails here.
            if(count == -1 || count < CS_HEAD_SIZE)
            {
                throw new StreamException("Could not read LZHeader from LZTable");
            }
            header = new LZHeader(headerBytes);
            // Only magic bytes 0 and 3 are checked; decompress examines the format byte.
            if(!header.verify())
            {
                throw new StreamException("LZHeader from LZTable is incorrect");
            }
        }

        private LZHeader getLZHeader()
        {
            return header;
        }
    }

    /**
     * 8-byte header: 4 magic bytes, then the size as converted by RfcUtilities. magic[2] stays 0
     * for headers built here.
     */
    private static class LZHeader
    {
        private byte[] magic = new byte[4];
        private int size;

        private LZHeader(int size, byte secondMagic)
        {
            magic[0] = (byte) (ITS_MAGIC_0 & 0xFF);
            magic[1] = (byte) (secondMagic & 0xFF);
            magic[3] = (byte) (ITS_MAGIC_3 & 0xFF);
            this.size = size;
        }

        private LZHeader(int size)
        {
            this(size, (byte)ITS_MAGIC_1_NOCONV);
        }

        private LZHeader(byte[] from)
        {
            setBytes(from);
        }

        private boolean verify()
        {
            return (magic[0] == (byte) (ITS_MAGIC_0 & 0xFF)) && (magic[3] == (byte) (ITS_MAGIC_3 & 0xFF));
        }

        private byte[] getBytes()
        {
            byte[] res = new byte[8];
            byte[] buf = null;

            buf = RfcUtilities.intAsByteArray(size);
            res[0] = magic[0];
            res[1] = magic[1];
            res[2] = magic[2];
            res[3] = magic[3];
            res[4] = buf[0];
            res[5] = buf[1];
            res[6] = buf[2];
            res[7] = buf[3];

            return res;
        }

        private final void setBytes(byte[] buffer)
        {
            magic[0] = buffer[0];
            magic[1] = buffer[1];
            magic[2] = buffer[2];
            magic[3] = buffer[3];

            size = RfcUtilities.byteArrayToInt(buffer, 4);
        }
    }

    /**
     * Compresses all rows of inputTable into lzTable, replacing its content. The layout is
     * LZHeader, then engine header, then compressed bytes, with format CS_LZH and the total byte
     * count in the LZHeader. Once obtained, the handle is closed on every return path.
     */
    public static int compress(IRfcTable lzTable, IRfcTable inputTable)
    {
        int csrc = 0;
        int csHandle = -2;

        // get compression handle
        csHandle = Compress.CsRGetHandle();

        if(csHandle < 0)
        {
            return csHandle;
        }

        // buffers (with 32 bytes of slack)
        byte[] outbuffer = new byte[COMPRESS_SIZE_OUT+32];
        byte[] buffer = new byte[COMPRESS_SIZE_IN+32];

        // length of data in body
        int orglen = inputTable.getNumRows() * inputTable.getRowLength();

        // init compression
        csrc = Compress.CsRInitCompress(csHandle, outbuffer, orglen, CS_LZH);
        if(csrc != CS_OK)
        {
            // close handle
            Compress.CsRCloseHandle(csHandle);

            return ITS_ERROR;
        }

        // number of compressed bytes in outbuffer not yet written
        int sumout = 0;

        int bytes_read = 0;
        int bytes_compressed = 0;
        int len,p;
        int lenout = COMPRESS_SIZE_OUT;
        int pout = 0;

        // initialize
        len = 0;
        p = 0;
        csrc = CS_OK;

        TableInputStream tableInputStream = new TableInputStream(inputTable);
        LZTableOutputStream lzOutputStream = new LZTableOutputStream(lzTable);

        // write the compression header produced by the init call
        lzOutputStream.write(outbuffer, 0, CS_HEAD_SIZE);

        do
        {
            // On a full output buffer, outbuffer is written out and the same input block is
            // retried from its first unconsumed byte.
            if(csrc == CS_END_OUTBUFFER)
            {
                // output buffer is full; the rest of the current input is still unconsumed

                // adjust pointers in compress buffer (buffer)
                len -= bytes_read;
                p += bytes_read;

                // output the compressed data collected so far
                if(sumout != 0)
                {
                    lzOutputStream.write(outbuffer, 0, sumout);
                }

                // reset pointers for outbuffer
                sumout = 0;
                pout = 0;
                lenout = COMPRESS_SIZE_OUT;
            }
            else
            {
                // read compress_size_in byte blocks into buffer
                len = tableInputStream.read(buffer, 0, COMPRESS_SIZE_IN);
                p = 0;

                // adjust pointers in outbuffer
                pout += bytes_compressed;
                lenout -= bytes_compressed;
            }

            // call compression
            int[] comp_res = new int[3];
            Compress.CsRCompress(csHandle, orglen, // -> initial total length
                            buffer,   // -> uncompressed bytes buffer
                            p,     // -> pointer in buffer
                            Math.max(len, 0),  // -> length of uncompressed bytes in buffer (zero or more)
                            outbuffer, // out: compressed buffer
                            pout, // -> write position in outbuffer
                            lenout, // -> space in outbuffer
                            0, // unused
                            comp_res); // -> (ret buffer(3 integers)):
                // [0]: bytes_read ( consumed bytes in buffer)
                // [1] bytes_compressed ( bytes in output buffer)
                // [2] compress_result { CS_OK, or possible errors (<0)

            bytes_read       = comp_res[0];
            bytes_compressed = comp_res[1];
            csrc             = comp_res[2];

            // map compression errors to return codes
            if(csrc < 0)
            {
                Compress.CsRCloseHandle(csHandle);
                // Engine errors are negative, so -3 becomes 1003, which keeps them apart from
                // ITS_ERROR and handle codes.
                return 1000 - csrc;
            }

            // append compressed bytes
            sumout += bytes_compressed;
        }
        while (csrc != CS_END_OF_STREAM);

        // flush last output byte block

        if(sumout > 0)
        {
            lzOutputStream.write(outbuffer, 0, sumout);
        }

        // write associated LZ header
        lzOutputStream.flush(CS_LZH);

        // Close handle
        Compress.CsRCloseHandle(csHandle);

        return ITS_OK;
    }

    /**
     * Restores the bytes of lzTable into outputTable as rows of remote_leng bytes.
     */
    public static int decompress(IRfcTable outputTable, IRfcTable lzTable, int remote_leng)
    {
        return decompress(outputTable, lzTable, remote_leng, -1);
    }

    /**
     * Restores the bytes of lzTable into outputTable as rows of used_leng bytes, skipping
     * remote_leng - used_leng bytes after each row. A used_leng of -1 keeps full rows.
     */
    public static int decompress(IRfcTable outputTable, IRfcTable lzTable, int remote_leng, int used_leng)
    {
        int csrc = 0;

        int bytes_read = 0;
        int bytes_dec = 0;
        int len;
        int p;

        LZTableInputStream lzInputStream = null;

        try
        {
            // creates an input stream for the given LZ table and initializes it
            // by reading the LZHeader which is located at the beginning
            lzInputStream = new LZTableInputStream(lzTable);
        }
        catch (final StreamException se)
        {
            return ITS_ERROR;
        }

        // buffers (with 32 bytes of slack)
        byte[] buffer = new byte[DECOMPRESS_SIZE_IN+32];
        byte[] outbuffer = new byte[DECOMPRESS_SIZE_OUT+32];

        TableOutputStream tableOutputStream = new TableOutputStream(outputTable, remote_leng, used_leng);

        // get header and check if it really is LZ compressed or not
        LZHeader header = lzInputStream.getLZHeader();
        // header.size includes the 8-byte LZHeader already consumed, so this is the payload still
        // to read.
        int total = header.size - CS_HEAD_SIZE;

        // Format byte; compress writes CS_LZH here.
        int magic = header.magic[1];

        switch (magic)
        {
            case ITS_MAGIC_1_NOCONV:
                // The uncompressed payload is copied as is, in blocks of up to 4096 bytes.
                while(total > 0)
                {
                    int to_read = Math.min(total, DECOMPRESS_SIZE_OUT);
                    int readBytes = lzInputStream.read(outbuffer, 0, to_read);
                    if(readBytes <= 0)
                    {
                        // table holds less data than announced by the LZHeader
                        return ITS_ERROR;
                    }
                    tableOutputStream.write(outbuffer, 0, readBytes);
                    total -= readBytes;
                }
                tableOutputStream.flush();
                return ITS_OK;

            case ITS_MAGIC_1_LZ:
            case ITS_MAGIC_1_LZH:
                // read the compressed header
                lzInputStream.read(buffer, 0, CS_HEAD_SIZE);

                int csHandle = Compress.CsRGetHandle();
                if (csHandle < 0)
                {
                    return csHandle;
                }

                csrc = Compress.CsRInitDecompress(csHandle, buffer);

                if(csrc != CS_OK)
                {
                    Compress.CsRCloseHandle(csHandle);
                    return ITS_ERROR;
                }

                // length of data available in buffer
                len = 0;
                p = 0; // points to the first unprocessed byte in the buffer
                bytes_read = 0;

                int[] rc_read = new int[3];

                csrc = 0;
                do
                {
                    // When outbuffer filled up, the rest of buffer is fed again from the first
                    // unconsumed byte instead of reading more.
                    if(csrc == CS_END_OUTBUFFER)
                    {
                        // no need to fill the buffer, because the length of the unprocessed bytes
                        // is in len.
                        p += bytes_read; // points now to the next unprocessed byte
                        len -= bytes_read; // len is reduced by the bytes we just read
                    }
                    else
                    {
                        // This is 0 once the table is exhausted, and the engine is still called
                        // until it reports end of stream.
                        len = lzInputStream.read(buffer, 0, DECOMPRESS_SIZE_IN);
                        p = 0;
                    }

                    //buffer  = input buffer (compressed input stream)
                    //outbuffer = output buffer (decompressed data)
                    Compress.CsRDecompress(csHandle, buffer, p, // -> buffer, pointer position
                            len,  // input length for buffer (max 2048, maybe less)
                            outbuffer,  // = uncompressed buffer
                            DECOMPRESS_SIZE_OUT, // = 4096
                            0,   // -> total length, not used
                            rc_read); // -> (ret buffer, 3 integers):
                    //   [0]: bytes_read ( compressed bytes used in buffer)
                    //   [1]: bytes_dec ( uncompressed bytes in outbuffer)
                    //   [2]: compress_result

                    bytes_read = rc_read[0];
                    bytes_dec  = rc_read[1];
                    csrc = rc_read[2];

                    if(csrc < 0)
                    {
                        Compress.CsRCloseHandle(csHandle);
                        return 1000 - csrc;
                    }

                    if(bytes_dec > 0)
                    {
                        // we have something to send to the caller
                        tableOutputStream.write(outbuffer, 0, bytes_dec);
                    }
                } while (csrc != CS_END_OF_STREAM);

                // Pads and appends the final partial row.
                tableOutputStream.flush();

                Compress.CsRCloseHandle(csHandle);

                return ITS_OK;

            default:
                // unknown format behind the LZHeader
                return ITS_ERROR;

        }
    }
}
