package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RFCID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Sends a binary XML document over an RFC connection in containers: first an init container with
 * the two header bytes (format 1, compression flag), then the document in segments, then an end
 * container. A class exception document uses the class exception containers for init and end,
 * any other document the binary XML ones.
 * <p>
 * Compressed documents are one zlib stream over all segments; each segment ends at a sync flush,
 * so the receiver can inflate segment by segment.
 */
public final class BasXMLOutputStream extends OutputStream
{
    private static final int SEGMENT_SIZE = 32 * 1024;
    private static final byte FORMAT = 1;

    private final RfcIoOpenCntl owner;
    private final boolean compressed;
    private final boolean classException;
    private final byte[] buffer = new byte[SEGMENT_SIZE];
    private int count;
    private Deflater deflater;
    private byte[] deflated;
    private boolean started;
    private boolean closed;

    /**
     * @param owner the connection to send on
     * @param compressed whether the segments are compressed
     * @param classException whether the document describes a class exception
     */
    public BasXMLOutputStream(RfcIoOpenCntl owner, boolean compressed, boolean classException)
    {
        this.owner = owner;
        this.compressed = compressed;
        this.classException = classException;
    }

    @Override
    public void write(int b) throws IOException
    {
        ensureOpen();
        if (count == buffer.length)
            sendSegment(false);
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        ensureOpen();
        while (len > 0)
        {
            if (count == buffer.length)
                sendSegment(false);
            int n = Math.min(buffer.length - count, len);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Sends what is buffered as a segment.
     */
    @Override
    public void flush() throws IOException
    {
        ensureOpen();
        if (count > 0)
            sendSegment(false);
    }

    /**
     * Sends the last segment and the end container. Closing again does nothing.
     */
    @Override
    public void close() throws IOException
    {
        if (closed)
            return;
        closed = true;
        try
        {
            sendSegment(true);
            RfcPut.ab_rfcput(owner, classException ? RFCID.ClassExceptionEnd : RFCID.BasXmlFinit);
        }
        finally
        {
            if (deflater != null)
                deflater.end();
        }
    }

    private void sendSegment(boolean last) throws IOException
    {
        if (!started)
        {
            started = true;
            byte[] header = { FORMAT, (byte) (compressed ? 1 : 0) };
            RfcPut.ab_rfcput(owner, classException ? RFCID.ClassException : RFCID.BasXmlInit, header, header.length, 0);
            if (compressed)
            {
                deflater = new Deflater();
                deflated = new byte[SEGMENT_SIZE];
            }
        }
        if (!compressed)
        {
            if (count > 0)
                RfcPut.ab_rfcput(owner, RFCID.BasXmlSegment, buffer, count, 0);
            count = 0;
            return;
        }
        if (count == 0 && !last)
            return;
        deflater.setInput(buffer, 0, count);
        if (last)
            deflater.finish();
        int length = 0;
        int space;
        int n;
        do
        {
            if (length == deflated.length)
            {
                byte[] larger = new byte[deflated.length * 2];
                System.arraycopy(deflated, 0, larger, 0, length);
                deflated = larger;
            }
            space = deflated.length - length;
            n = deflater.deflate(deflated, length, space, last ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH);
            length += n;
        }
        // a flush is complete when it left room in the output
        while (last ? !deflater.finished() : n == space);
        count = 0;
        if (length > 0)
            RfcPut.ab_rfcput(owner, RFCID.BasXmlSegmentCompr, deflated, length, 0);
    }

    private void ensureOpen() throws IOException
    {
        if (closed)
            throw new IOException("Stream closed");
    }
}
