/*
 * Two-level store for sticker images. A process-wide instance keeps recent entries in an
 * LruMemoryCache and falls back to image files that MediaStorageManager resolves from the URL type
 * and key. get reads such a file into an entry and promotes it to memory, while put writes a
 * bitmap to the same file as PNG.
 */
package com.solderia.rippleeffectmaker.view.stickers;

import android.graphics.Bitmap;

import com.android.volley.UrlTypes;
import com.android.volley.Cache;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StickerCache {
	private static StickerCache instance;
	private LruMemoryCache memoryCache;

	private StickerCache() {
		memoryCache = new LruMemoryCache();
	}
	public static StickerCache getInstance() {
		if (instance == null) {
			instance = new StickerCache();
		}
		return instance;
	}

	/**
	 * Reads exactly the given number of bytes from a stream.
	 */
	private static byte[] readFully(InputStream in, int count) throws IOException {
		byte[] result = new byte[count];
		int index = 0;
		while (index < result.length) {
			// read may return fewer bytes than asked for, so the loop continues from the new
			// offset until the buffer is full or the stream ends.
			int readCount = in.read(result, index, result.length - index);
			if (readCount == -1) {
				break;
			}
			index += readCount;
		}
		// A stream that ends early, for example after 600 of 1000 bytes, raises an IOException,
		// which get turns into a null result.
		if (index != result.length) {
			throw new IOException("Expected " + count + " bytes, read " + index + " bytes");
		}
		return result;
	}

	public Cache.Entry get(String key, UrlTypes.TYPE type) {
		// Only this class fills memoryCache, always with CacheEntry objects from createEntry, so
		// the cast holds.
		CacheEntry entityCacheEntry = (CacheEntry)memoryCache.get(key);
		if (entityCacheEntry == null) {
			File imageFile = MediaStorageManager.getInstance().getImageFile(type, key);
			if (imageFile.exists()) {
				InputStream in = null;
				try {
					entityCacheEntry = createEntry();
					in = new BufferedInputStream(new FileInputStream(imageFile));
					entityCacheEntry.data = readFully(in, (int) imageFile.length());
					memoryCache.put(key, entityCacheEntry);
					return entityCacheEntry;
				}
				catch (Exception e) {
					// unreadable file: no entry is returned
					entityCacheEntry = null;
				}
				finally {
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException ignored) {
						}
					}
				}
			}
		}
		return entityCacheEntry;
	}

	private CacheEntry createEntry() {
		CacheEntry entry = new CacheEntry();
		// Both expiry times lie 86400 milliseconds after creation.
		entry.softTtl = (System.currentTimeMillis() + 86400L);
		entry.lastModified = System.currentTimeMillis();
		entry.ttl = (System.currentTimeMillis() + 86400L);
		return entry;
	}

	public void put(UrlTypes.TYPE type, String key, Bitmap bitmap) {
		try {
			File imgFile = MediaStorageManager.getInstance().getImageFile(type, key);
			FileOutputStream fos = new FileOutputStream(imgFile);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		catch (IOException e) {

		}
	}
}
