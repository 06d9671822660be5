package com.solderia.rippleeffectmaker.managers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.solderia.rippleeffectmaker.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scaling, cropping and saving of pictures.
 */
public class BitmapUtils {

    /** Pixel budget of the pictures the cut-out and mask tools work on. */
    private static final int PROCESSING_PIXELS = 1000 * 1000;
    private static final int CHECKER_SIZE = 16;

    /**
     * Scaled down (aspect kept) so that width x height is at most maxPixels; a picture already
     * within the budget is returned as is. Null in, null out.
     */
    public static Bitmap scaleToPixelBudget(Bitmap bitmap, int maxPixels) {
        if (bitmap == null) {
            return null;
        }
        double pixels = (double) bitmap.getWidth() * bitmap.getHeight();
        if (pixels <= maxPixels) {
            return bitmap;
        }
        double scale = Math.sqrt(maxPixels / pixels);
        int w = Math.max(1, (int) (bitmap.getWidth() * scale));
        int h = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap scaleDownForProcessing(Bitmap bitmap) {
        return scaleToPixelBudget(bitmap, PROCESSING_PIXELS);
    }

    /** The centre of the picture cropped to the target's aspect and scaled to width x height. */
    public static Bitmap createThumbnail(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int srcW = Math.round(width / scale);
        int srcH = Math.round(height / scale);
        int left = (bitmap.getWidth() - srcW) / 2;
        int top = (bitmap.getHeight() - srcH) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(left, top, left + srcW, top + srcH),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** Scaled (aspect kept, up or down) to fit inside width x height. */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * A width x height picture: grey/white checkerboard (shows transparency) with the picture
     * fitted and centred on it.
     */
    public static Bitmap fitWithCheckerboard(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFFFFFFF);
        Paint grey = new Paint();
        grey.setColor(0xFFCCCCCC);
        for (int y = 0; y < height; y += CHECKER_SIZE) {
            for (int x = (y / CHECKER_SIZE) % 2 * CHECKER_SIZE; x < width; x += 2 * CHECKER_SIZE) {
                canvas.drawRect(x, y, x + CHECKER_SIZE, y + CHECKER_SIZE, grey);
            }
        }
        Bitmap fitted = scaleToFit(bitmap, width, height);
        canvas.drawBitmap(fitted, (width - fitted.getWidth()) / 2f, (height - fitted.getHeight()) / 2f,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** Saved as PNG (keeps transparency) in the cache; null when it could not be written. */
    public static Uri saveToWorkingUri(Bitmap bitmap) {
        File file = AppUtils.createTempFileWithSuffix(true, ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return ok ? Uri.fromFile(file) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
