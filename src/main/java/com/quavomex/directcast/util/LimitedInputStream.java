/*
 * Wraps a stream so that at most a given number of bytes can be read from it, reporting end of
 * data once the limit is used up.
 */
package com.quavomex.directcast.util;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream
{
    long size = 0;
    long remaining = 0;
    public LimitedInputStream(InputStream stream, long limit)
    {
        super(stream);
        size = limit;
        remaining = size;
    }

    @Override
    public int available()
    {
        return (int)remaining;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        // Masks with 0xff so a byte of 0xFF comes back as 255 rather than the -1 end marker.
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException
    {
        if (remaining <= 0)
            return -1;
        // Reads are capped at the bytes left; with 100 left, a 4096 byte request asks for 100.
        int read = super.read(bytes, off, (int) Math.min(len, remaining));
        if (read > 0)
            remaining -= read;
        return read;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = super.skip(n);
        remaining -= skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        Log.d("EasyCastStream", "EasyCastStream closed");
    }
}
