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
    public int read(byte[] bytes, int off, int len) throws IOException
    {
        int read = super.read(bytes, off, len);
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
