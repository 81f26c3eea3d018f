package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Passes upstream data through unchanged and copies every byte read into a chunk file under one
 * storage directory.
 */
public abstract class CacheDataSourceRecBase implements DataSource {

    private static final String TAG = "CacheDataSourceRec ";
    private final DataSource upstreamDataSource;
    File filesDir;

    private long readPosition;
    private Uri uri;
    private int flags;
    private String key;

    File file;
    FileOutputStream fos;
    private long totalCachedBytesRead;
    private final String contentId;

    private void log(String m) {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        try {
            uri = dataSpec.uri;
            flags = dataSpec.flags;
            key = dataSpec.key;
            readPosition = dataSpec.position;
            long bytesRemaining = dataSpec.length;

            Timber.i("CacheDataSourceRec  open uri=" + uri + ", key=" + key + ", readPos=" + readPosition + ", bytesRem=" + bytesRemaining + ", ds.l="+ dataSpec.length);

            DataSpec updatedDataSpec = new DataSpec(uri, readPosition, bytesRemaining, key, flags);
            long open = upstreamDataSource.open(updatedDataSpec);

                // The file is opened only after the upstream open succeeds, so a failing request
                // never creates or truncates a chunk.
                file = ChunkNameUtil.getChunkFile(filesDir, contentId, getPrefix(), uri);
                Timber.i("CacheDataSourceRec  open file " + file.getAbsolutePath());
            try {
                // An open at position zero rewrites the chunk; a later position keeps the bytes
                // before it and appends from there, provided the chunk already reaches it.
                fos = null;
                if (readPosition == 0) {
                    fos = new FileOutputStream(file);
                } else if (file.length() >= readPosition) {
                    FileOutputStream out = new FileOutputStream(file, true);
                    out.getChannel().truncate(readPosition);
                    fos = out;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Timber.i("CacheDataSourceRec  open offline file FAILED, exists= "+file.exists()+" "+file.getAbsolutePath());
            }
            log("open returned "+ open);
            return open;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        try {
            log("read offset="+offset+", max="+length);
            int read = upstreamDataSource.read(target, offset, length);
            readPosition += read;
            // Only positive counts are written, so end-of-input results never reach the file.
            if (read > 0 && fos != null) {
                fos.write(target, offset, read);
            }
            log("read from extern " + read + ", readPosition " + readPosition);
            return read;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            upstreamDataSource.close();
            if (fos != null) {
                fos.close();
            }
            log("closed, readPosition "+readPosition);
            // Accumulates across every open of this instance and is read only for logging.
            totalCachedBytesRead += readPosition;
            log("total bytes passed "+totalCachedBytesRead);
            if (file != null) {
                log("file contains "+file.length());
            }
        } catch (IOException e) {
            throw e;
        }
    }


    public CacheDataSourceRecBase(DataSource upstreamDataSource, File filesDir, String contentId) {
        this.contentId = contentId;
        this.upstreamDataSource = upstreamDataSource;
        this.filesDir = filesDir;
    }

    protected abstract String getPrefix();
}
