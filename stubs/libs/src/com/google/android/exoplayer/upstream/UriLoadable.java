// Stands in for ExoPlayer v1's UriLoadable.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Loads a URI through a {@link UriDataSource} and parses its content. */
public final class UriLoadable<T> implements Loader.Loadable {

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private final String url;
    private final UriDataSource dataSource;
    private final Parser<T> parser;
    private volatile T result;
    private volatile boolean canceled;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public T getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException {
        dataSource.open(new DataSpec(Uri.parse(url)));
        try {
            String connectionUrl = dataSource.getUri() != null ? dataSource.getUri() : url;
            result = parser.parse(connectionUrl, new InputStream() {
                private final byte[] one = new byte[1];

                @Override
                public int read() throws IOException {
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : dataSource.read(b, off, len);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
