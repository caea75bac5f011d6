package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RFCID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the XML document of a complex parameter over an RFC connection: the bytes are buffered
 * and go out as XML data containers, one per full buffer and one for the rest on flush or close.
 * The containers that open and close the parameter are the caller's.
 */
public final class XRfcOutputStream extends OutputStream
{
    private static final int SEGMENT_SIZE = 8192;

    private final RfcIoOpenCntl cntl;
    private final byte[] buffer = new byte[SEGMENT_SIZE];
    private int count;
    private int numBytes;
    private boolean closed;

    public XRfcOutputStream(RfcIoOpenCntl cntl)
    {
        this.cntl = cntl;
    }

    @Override
    public void write(int b) throws IOException
    {
        ensureOpen();
        if (count == buffer.length)
            send();
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        ensureOpen();
        while (len > 0)
        {
            if (count == buffer.length)
                send();
            int n = Math.min(buffer.length - count, len);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void flush() throws IOException
    {
        ensureOpen();
        send();
    }

    /**
     * Sends what is buffered. Closing again does nothing.
     */
    @Override
    public void close() throws IOException
    {
        if (!closed)
        {
            send();
            closed = true;
        }
    }

    /**
     * @return the number of XML bytes sent so far
     */
    public int getNumBytes()
    {
        return numBytes;
    }

    private void send() throws IOException
    {
        if (count > 0)
        {
            RfcPut.ab_rfcput(cntl, RFCID.XMLData, buffer, count, 0);
            numBytes += count;
            count = 0;
        }
    }

    private void ensureOpen() throws IOException
    {
        if (closed)
            throw new IOException("Stream closed");
    }
}
