/*
 * Decodes an image at a reduced size in two passes over two separate streams: the first pass reads
 * only the bounds into the shared options, calculateInSampleSize turns them into a power-of-two
 * sample size, and the second pass decodes the pixels at that size. Both streams are closed
 * whether decoding returns or throws.
 */
package com.quavomex.directcast.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image at about the size asked for: the first stream gives the bounds,
 * the second the sampled bitmap. Both streams are closed.
 */
public class ImageDecoder
{
    public static Bitmap decodeSampledBitmap(InputStream boundsStream, InputStream bitmapStream, int reqWidth, int reqHeight, Rect outPadding)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, outPadding, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(bitmapStream, outPadding, options);
        }
        finally
        {
            close(boundsStream);
            close(bitmapStream);
        }
    }

    /**
     * Doubles the sample size while one more halving still leaves both sides at or above the
     * request. For example, 4000x3000 asked at 1000x700 becomes 2 (2000x1500), then 4 (1000x750),
     * then stops because 500 is below 1000, so it returns 4.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    private static void close(InputStream stream)
    {
        try
        {
            if (stream != null)
                stream.close();
        }
        catch (IOException e)
        {
        }
    }
}
