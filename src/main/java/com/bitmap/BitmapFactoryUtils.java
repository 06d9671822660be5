package com.bitmap;

import android.graphics.Bitmap;

/**
 * Bitmap allocation and release for frame buffers that are created and dropped often.
 */
public class BitmapFactoryUtils {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /** Null and already recycled bitmaps are ignored. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
