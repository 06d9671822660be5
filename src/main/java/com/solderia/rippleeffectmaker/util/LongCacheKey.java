/*
 * Wraps a long as a Glide cache key, so equal numbers map to the same memory and disk cache
 * entries.
 */
package com.solderia.rippleeffectmaker.util;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class LongCacheKey implements Key {

    private final String keyValue;

    public LongCacheKey(long value) {
        // Stored as decimal text, and equals, hashCode and the disk key all work from this string:
        // two keys built from 42 are equal and both feed the bytes of "42" to the digest.
        this.keyValue = String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        LongCacheKey other = (LongCacheKey) obj;
        return this.keyValue.equals(other.keyValue);
    }

    @Override
    public int hashCode() {
        return keyValue.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            messageDigest.update(keyValue.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
