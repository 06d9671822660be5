package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/** Stand-in for ExoPlayer's local-file source (ExoPlayer is not served here): open() checks the file can be read. */
public class FileDataSource implements DataSource {
    private Uri uri;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        uri = dataSpec.uri;
        File file = new File(uri.getPath());
        if (!file.canRead()) {
            throw new FileDataSourceException("cannot read " + file);
        }
        return file.length();
    }

    /** open() keeps no handle, so there is nothing to release. */
    public void close() {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(String message) {
            super(message);
        }
    }
}
