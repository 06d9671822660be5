package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/** Stand-in for ExoPlayer's default source factory (ExoPlayer is not served here): files, content:// and, through the base factory, network Uris. */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter bandwidthMeter) {
        this(context, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    public DefaultDataSourceFactory(Context context, BandwidthMeter bandwidthMeter, DataSource.Factory baseFactory) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.baseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource delegate;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                String scheme = dataSpec.uri.getScheme();
                if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                    delegate = new FileDataSource();
                } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    delegate = new ContentDataSource(context);
                } else {
                    delegate = baseFactory.createDataSource();
                }
                return delegate.open(dataSpec);
            }

            @Override
            public Uri getUri() {
                return delegate == null ? null : delegate.getUri();
            }
        };
    }
}
