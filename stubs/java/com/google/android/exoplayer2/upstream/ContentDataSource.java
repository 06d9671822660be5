package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;

/** Stand-in for ExoPlayer's content:// source (ExoPlayer is not served here): open() checks the provider serves the Uri. */
public class ContentDataSource implements DataSource {
    private final ContentResolver resolver;
    private Uri uri;

    public ContentDataSource(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    public long open(DataSpec dataSpec) throws ContentDataSourceException {
        uri = dataSpec.uri;
        try {
            AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                throw new ContentDataSourceException("no descriptor for " + uri);
            }
            long length = fd.getLength();
            fd.close();
            return length;
        } catch (IOException e) {
            throw new ContentDataSourceException(e.toString());
        }
    }

    /** open() keeps no handle, so there is nothing to release. */
    public void close() {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public static class ContentDataSourceException extends IOException {
        public ContentDataSourceException(String message) {
            super(message);
        }
    }
}
