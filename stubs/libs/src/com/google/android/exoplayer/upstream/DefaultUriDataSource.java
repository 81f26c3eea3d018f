// Stands in for ExoPlayer v1's DefaultUriDataSource.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;

/** Reads http(s) URIs over the network and file (or scheme-less) URIs from local storage. */
public final class DefaultUriDataSource implements UriDataSource {

    private final UriDataSource httpDataSource;
    private final UriDataSource fileDataSource;
    private UriDataSource dataSource;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        httpDataSource = new DefaultHttpDataSource(userAgent, listener);
        fileDataSource = new FileDataSource(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        dataSource = scheme == null || "file".equals(scheme) ? fileDataSource : httpDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
