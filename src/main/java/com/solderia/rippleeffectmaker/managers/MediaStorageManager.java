/*
 * Resolves app-specific external storage directories once and builds File objects and path strings
 * for cached images, videos, overlays and temporary files. Each stored file is named after its
 * URL-encoded source path, so a remote path maps to one flat file name. The directory paths are
 * static and are set only inside getInstance, which is the only way to get an instance because the
 * constructor is private. So every instance method sees them already resolved, or null when
 * storage was unavailable.
 */
package com.solderia.rippleeffectmaker.managers;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.UrlTypes;
import com.solderia.rippleeffectmaker.application.BaseApplication;

import java.io.File;
import java.net.URLEncoder;

public class MediaStorageManager {
    private static MediaStorageManager instance = null;
    private static String overlaysPath;
    private static String imagesPath;
    private static String videosPath;
    private static String tmpPath;
    private static String imagesDirName = "/.images";
    private static String videosDirName = "/.videos";
    private static String tmpDirName = "/.tmp";
    private static String overlaysDirName = "/.overlays";

    private MediaStorageManager() {
    }

    public static MediaStorageManager getInstance() {
        if (instance == null) {
            instance = new MediaStorageManager();

            File externalPath;
            // Index 0 is the primary external storage; its entry can be null when that storage is
            // not available, in which case overlaysPath stays null.
            File[] externalPathList = ContextCompat.getExternalFilesDirs(BaseApplication.getInstance(), null);
            externalPath = externalPathList[0];
            if (null != externalPath)
                overlaysPath = externalPath.getAbsolutePath() + overlaysDirName + "/";

            // Prefer the cache directory; fall back to the files directory
            File[] cachePathList = ContextCompat.getExternalCacheDirs(BaseApplication.getInstance());
            if (null != cachePathList[0])
                externalPath = cachePathList[0];
            // externalPath now holds the first cache directory if present, otherwise the first
            // files directory, so images, videos and tmp share whichever root was found.
            // imagesPath alone gets no trailing slash, which is why getImageFile adds one.
            if (null != externalPath) {
                imagesPath = externalPath.getAbsolutePath() + imagesDirName;
                videosPath = externalPath.getAbsolutePath() + videosDirName + "/";
                tmpPath = externalPath.getAbsolutePath() + tmpDirName + "/";
            }
        }

        return instance;
    }

    public String getImagesPath() {
        return imagesPath;
    }

    public File getImageFile(UrlTypes.TYPE type, String path) {
        // Encoding turns separators into escapes so the whole path becomes one file name, e.g.
        // "a/b.jpg" becomes "a%2Fb.jpg".
        String fileName = URLEncoder.encode(path);
        String dirPath = getInstance().getImagesPath();
        // Images are split into one subdirectory per type, created on demand.
        dirPath += "/" + type.toString();
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName);

        return file;
    }

    public String getVideoPath(String path) {
        String fileName = URLEncoder.encode(path);
        // Returns a path only for a video already on disk; an empty or null videosPath or a
        // missing file gives null.
        if (!TextUtils.isEmpty(videosPath) && new File(videosPath, fileName).exists()) {
            return videosPath + fileName;
        }
        return null;
    }

    public String getTmpPath() {
        return tmpPath;
    }

    public File getVideoFile(String path) {
        String fileName = URLEncoder.encode(path);
        String dirPath = videosPath;
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName);

        return file;
    }

    public File getOverlayFile(String folderName, String path, boolean isTempFile) {
        String fileName = URLEncoder.encode(path);
        String dirPath = overlaysPath + folderName;
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        // The temp name is the final name plus ".tmp", e.g. "x.png.tmp", so it differs from the
        // finished file's name in the same folder.
        if (isTempFile)
            fileName += ".tmp";
        File file = new File(dir, fileName);

        return file;
    }

    public String getOverlayPath(String folderName, String fileName) {
        fileName = URLEncoder.encode(fileName);
        String dirPath = overlaysPath + folderName + "/";
        if (new File(dirPath, fileName).exists())
            return dirPath + fileName;
        else
            return null;
    }

    public void clearOverlay(String folderName) {
        String dirPath = overlaysPath + folderName + "/";
        File dir = new File(dirPath);
        if (dir.exists())
            deleteRecursively(dir);
    }

    public void clearTmp() {
        File dir = new File(tmpPath);
        if (dir.exists())
            deleteRecursively(dir);
    }

    public void clearOverlays() {
        File dir = new File(overlaysPath);
        if (dir.exists())
            deleteRecursively(dir);
    }

    /**
     * Deletes depth-first so each directory is emptied before its own delete, since File.delete
     * does not remove a non-empty directory.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
