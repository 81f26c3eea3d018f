// Stands in for ExoPlayer v1's FileDataSource.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.C;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements UriDataSource {

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final TransferListener listener;
    private RandomAccessFile file;
    private String uri;
    private long bytesRemaining;

    public FileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            uri = dataSpec.uri.toString();
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == C.LENGTH_UNBOUNDED ? file.length() - dataSpec.position
                    : dataSpec.length;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        if (read > 0) {
            bytesRemaining -= read;
            if (listener != null) {
                listener.onBytesTransferred(read);
            }
        }
        return read;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new FileDataSourceException(e);
            } finally {
                file = null;
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
        }
    }
}
