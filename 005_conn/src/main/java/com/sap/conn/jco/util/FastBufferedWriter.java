package com.sap.conn.jco.util;

import java.io.IOException;
import java.io.Writer;

/**
 * A buffering Writer without the locking of BufferedWriter, for output that one thread writes.
 */
public final class FastBufferedWriter extends Writer
{
    private Writer out;
    private final char[] buffer;
    private int count;

    /**
     * @param out the Writer to write to
     * @param size size of the buffer in characters
     */
    public FastBufferedWriter(Writer out, int size)
    {
        if (size <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        this.out = out;
        this.buffer = new char[size];
    }

    @Override
    public void write(int c) throws IOException
    {
        ensureOpen();
        if (count == buffer.length)
            flushBuffer();
        buffer[count++] = (char) c;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        ensureOpen();
        if (len >= buffer.length)
        {
            // larger than the buffer: write it through without copying
            flushBuffer();
            out.write(cbuf, off, len);
            return;
        }
        if (len > buffer.length - count)
            flushBuffer();
        System.arraycopy(cbuf, off, buffer, count, len);
        count += len;
    }

    @Override
    public void write(String str, int off, int len) throws IOException
    {
        ensureOpen();
        while (len > 0)
        {
            if (count == buffer.length)
                flushBuffer();
            int n = Math.min(buffer.length - count, len);
            str.getChars(off, off + n, buffer, count);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void flush() throws IOException
    {
        ensureOpen();
        flushBuffer();
        out.flush();
    }

    /**
     * Writes what is buffered and closes the underlying Writer. Closing again does nothing.
     */
    @Override
    public void close() throws IOException
    {
        if (out == null)
            return;
        try
        {
            flushBuffer();
        }
        finally
        {
            out.close();
            out = null;
        }
    }

    private void flushBuffer() throws IOException
    {
        if (count > 0)
        {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    private void ensureOpen() throws IOException
    {
        if (out == null)
            throw new IOException("Writer closed");
    }
}
