// Stands in for ExoPlayer v1's chunk.Chunk.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.Loader;

import java.io.IOException;

/** A piece of a stream loaded through a {@link DataSource}; its bytes pass through, nothing is parsed. */
public class Chunk implements Loader.Loadable {

    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_MEDIA_INITIALIZATION = 2;
    public static final int TRIGGER_INITIAL = 1;
    public static final int TRIGGER_MANUAL = 2;

    public final int type;
    public final int trigger;
    public final Format format;
    public final DataSpec dataSpec;
    public final DrmInitData drmInitData;
    private final DataSource dataSource;
    private volatile long bytesLoaded;
    private volatile boolean loadCanceled;

    public Chunk(DataSource dataSource, DataSpec dataSpec, int type, int trigger, Format format,
                 DrmInitData drmInitData) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.trigger = trigger;
        this.format = format;
        this.drmInitData = drmInitData;
    }

    public final long bytesLoaded() {
        return bytesLoaded;
    }

    @Override
    public final void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public final boolean isLoadCanceled() {
        return loadCanceled;
    }

    @Override
    public final void load() throws IOException {
        // Reads the stream to its end and only counts the bytes, dropping them; ExoPlayer's Chunk
        // is abstract, and its subclasses parse what they load.
        byte[] buffer = new byte[16 * 1024];
        try {
            dataSource.open(dataSpec);
            int read = 0;
            while (!loadCanceled && read != C.RESULT_END_OF_INPUT) {
                read = dataSource.read(buffer, 0, buffer.length);
                if (read > 0) {
                    bytesLoaded += read;
                }
            }
        } finally {
            dataSource.close();
        }
    }
}
