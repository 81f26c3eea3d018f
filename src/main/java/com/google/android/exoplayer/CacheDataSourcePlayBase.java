package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.FileDataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Plays chunks already stored on disk. Every storage directory is searched for a chunk before
 * falling back to the first one.
 */
public abstract class CacheDataSourcePlayBase implements DataSource {

    private static final String TAG = "LocalPlayDataSource";
    File[] filesDir;
    String contentId;

    public CacheDataSourcePlayBase(File[] filesDir, String contentId) {
        this.filesDir = filesDir;
        this.contentId = contentId;
    }

    protected void log(String m) {
    }

    protected abstract String getPostfix();

    private RandomAccessFile file;
    private long bytesRemaining;
    private boolean opened;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSource.FileDataSourceException {
        try {
            // Chunk names come from the URI alone, so it must match the URI used when the chunk
            // was recorded.
            File chunkFile = ChunkNameUtil.getChunkFile(filesDir, contentId, getPostfix(), dataSpec.uri);
            log("play dataSpec position=" +dataSpec.position+", length="+dataSpec.length);
            if (chunkFile!= null) {
                log("open chunk, exists=" + chunkFile.exists() + ", size="+chunkFile.length()+", " + chunkFile.getAbsolutePath());
            } else {
                log("open chunk, null!");
            }
            file = new RandomAccessFile(chunkFile, "r");
            file.seek(dataSpec.position);
            // The length runs to the end of the file and ignores dataSpec.length. A 1000-byte
            // chunk opened at position 400 reports 600.
            bytesRemaining = file.length() - dataSpec.position;
            return bytesRemaining;
        } catch (IOException e) {
            throw new FileDataSource.FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        log("read offset="+offset+", len="+readLength +", remaining=" + bytesRemaining);
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // Capping at bytesRemaining keeps reads inside the chunk. The cast cannot overflow because
        // the minimum never exceeds readLength.
        int bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        log("bytes read=" +bytesRead);
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    public void close() throws FileDataSource.FileDataSourceException {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new FileDataSource.FileDataSourceException(e);
            } finally {
                // Cleared in finally, so a second close does nothing even if the first close
                // threw.
                file = null;
                if (opened) {
                    opened = false;
                }
            }
        }
    }
}
