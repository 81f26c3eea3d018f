// Stands in for ExoPlayer v1's SingleSampleSource.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.Loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** A source of one sample: the whole content of a URI (e.g. a subtitle file), loaded on enable. */
public final class SingleSampleSource implements SampleSource, SampleSource.SampleSourceReader,
        Loader.Callback, Loader.Loadable {

    private final Uri uri;
    private final DataSource dataSource;
    private final MediaFormat format;
    private Loader loader;
    private volatile boolean loadCanceled;
    private volatile byte[] sample;
    private IOException error;
    private int readState;

    public SingleSampleSource(Uri uri, DataSource dataSource, MediaFormat format) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.format = format;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public boolean prepare(long positionUs) {
        if (loader == null) {
            loader = new Loader("Loader:" + format.mimeType);
        }
        return true;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public MediaFormat getFormat(int track) {
        return format;
    }

    @Override
    public void enable(int track, long positionUs) {
        readState = 0;
        if (sample == null && !loader.isLoading()) {
            error = null;
            loader.startLoading(this, this);
        }
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        return sample != null;
    }

    @Override
    public long readDiscontinuity(int track) {
        return NO_DISCONTINUITY;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        if (readState == 0) {
            formatHolder.format = format;
            readState = 1;
            return FORMAT_READ;
        } else if (readState == 2 || sample == null) {
            return readState == 2 ? END_OF_STREAM : NOTHING_READ;
        }
        sampleHolder.setSample(sample);
        readState = 2;
        return SAMPLE_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
        if (readState == 2) {
            readState = 1;
        }
    }

    @Override
    public long getBufferedPositionUs() {
        return sample != null ? TrackRenderer.END_OF_TRACK_US : 0;
    }

    @Override
    public void disable(int track) {
    }

    @Override
    public void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException e) {
        // A failed load is kept and thrown by the next maybeThrowError with no retry, unlike the
        // library, which retries a failed load several times before reporting the error.
        error = e;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return loadCanceled;
    }

    @Override
    public void load() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Sources sharing one data source load one after another.
        synchronized (dataSource) {
            try {
                dataSource.open(new DataSpec(uri));
                int read;
                while (!loadCanceled && (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                    out.write(buffer, 0, read);
                }
            } finally {
                dataSource.close();
            }
        }
        if (!loadCanceled) {
            sample = out.toByteArray();
        }
    }
}
