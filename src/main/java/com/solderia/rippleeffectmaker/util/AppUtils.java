package com.solderia.rippleeffectmaker.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers on the running application: network, screen, versions, device tiers, files,
 * keyboard and small bitmap tasks.
 */
public class AppUtils {

    private static int fileCounter;

    private static Context app() {
        return GLApplication.getInstance();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** "WIFI", "MOBILE", ... or "NONE" without a connection. */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isAtLeastJellyBeanMr2Compat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** From API 23 OpenCV masks (CV_8UC1) are copied into bitmaps without a colour conversion. */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Device tiers by memory (GLApplication.density): high tier gets every GL feature. */
    public static boolean isGlAvailable() {
        return GLApplication.isHighDensity();
    }

    /** Low tier: GL rendering is slow, so heavy effects are left out. */
    public static boolean isGlRendering() {
        return GLApplication.isLowDensity();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPlatformName() {
        return "android";
    }

    public static String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getLocaleTag() {
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static float getTotalMemoryGb(Context context) {
        return getMemoryInfo(context).totalMem / (1024f * 1024f * 1024f);
    }

    public static String getRam() {
        return String.format(Locale.US, "%.1f", getTotalMemoryGb(app()));
    }

    public static boolean isEuConsentAccepted() {
        return AppSettings.getBoolean(app(), "eu_consent_accepted", true);
    }

    /** Stored by LightxCampaignTrackingReceiver; null before any install referrer arrived. */
    public static String getUtmSource() {
        return AppSettings.getString(app(), "PREFF_UTM_SOURCE");
    }

    public static String sha512Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Token of one request: device, caller address and request time, signed like every API call. */
    public static String buildRequestSignature(String deviceId, String ip, long time) {
        return ApiRequestUtils.signWithTime(deviceId, ip, time);
    }

    public static String stripNonDigits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** 999 -> "999", 1 200 -> "1.2K", 3 400 000 -> "3.4M". */
    public static String formatCompactNumber(double value) {
        String[] units = {"", "K", "M", "B"};
        int unit = 0;
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        if (unit == 0 || value >= 100 || value == Math.floor(value)) {
            return (long) value + units[unit];
        }
        return String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10) + units[unit];
    }

    public static String getRelativeTimeString(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** True for a real MM/dd/yyyy date that lies in the past (a birth date). */
    public static boolean isLegacyDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            return text.length() == 10 && date.before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void showSnackbar(Snackbar snackbar) {
        TextView text = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if (text != null) {
            text.setMaxLines(3);
        }
        snackbar.show();
    }

    public static void applyFontFile(String path, TextView view) {
        view.setTypeface(Typeface.createFromFile(path));
    }

    /** Counts entries, not bytes. */
    public static LruCache<String, Bitmap> createBitmapCache(int maxEntries) {
        return new LruCache<>(maxEntries);
    }

    public static Bitmap.Config getBitmapConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        return config == null ? Bitmap.Config.ARGB_8888 : config;
    }

    public static Bitmap drawableToBitmap(int size, Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void drawNinePatch(Canvas canvas, Bitmap bitmap, Rect rect) {
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            new NinePatch(bitmap, chunk, null).draw(canvas, rect);
        } else {
            canvas.drawBitmap(bitmap, null, rect, null);
        }
    }

    /**
     * A transparent frame; with watermark the app's watermark is drawn in its lower right corner
     * (free users' exports carry it).
     */
    public static Bitmap createWatermarkedBitmap(int width, int height, boolean watermark) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (watermark) {
            Drawable mark = ContextCompat.getDrawable(app(), R.drawable.watermark);
            int w = width / 4;
            int h = mark.getIntrinsicWidth() > 0 ? w * mark.getIntrinsicHeight() / mark.getIntrinsicWidth() : w / 4;
            int margin = width / 40;
            mark.setBounds(width - w - margin, height - h - margin, width - margin, height - margin);
            mark.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /**
     * The blend settings a new layer starts with: a local pack holding one sticker with the
     * default configuration (normal blend, opacity 0.33).
     */
    public static Stickers getDefaultSticker() {
        Stickers pack = new Stickers(0, "default", 0);
        ArrayList<Sticker> items = new ArrayList<>();
        items.add(new Sticker());
        pack.setStickerImages(items);
        return pack;
    }

    public static String readStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * A new, not yet created file; cache = the app's cache directory, otherwise its files
     * directory. Names never repeat within a run.
     */
    public static File createTempFileWithSuffix(boolean cache, String suffix) {
        File dir = cache ? app().getCacheDir() : app().getFilesDir();
        dir.mkdirs();
        return new File(dir, "tmp_" + System.currentTimeMillis() + "_" + (fileCounter++) + suffix);
    }

    public static File createTempVideoFile(boolean cache) {
        return createTempFileWithSuffix(cache, ".mp4");
    }

    /** A file in the public media folder (Pictures/PhotoMotion), where saved results go. */
    public static File createVideoFile(boolean cache) {
        return cache ? createTempVideoFile(true) : createMediaFile(".mp4");
    }

    public static File createGifFile() {
        return createMediaFile(".gif");
    }

    private static File createMediaFile(String suffix) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoMotion");
        dir.mkdirs();
        return new File(dir, "PhotoMotion_" + System.currentTimeMillis() + "_" + (fileCounter++) + suffix);
    }

    /** Null when the picture could not be written. */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        File file = createMediaFile(".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        scanMediaFile(context, file.getAbsolutePath(), null);
        return Uri.fromFile(file);
    }

    public static void scanMediaFile(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, listener);
    }
}
