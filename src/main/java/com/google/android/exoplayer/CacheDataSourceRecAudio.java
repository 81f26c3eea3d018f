package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;

/**
 * Passes "a" as the chunk name prefix, which CacheDataSourcePlayAudio must also use.
 */
public class CacheDataSourceRecAudio extends CacheDataSourceRecBase {
    public CacheDataSourceRecAudio(DataSource upstreamDataSource, File filesDir, String contentId) {
        super(upstreamDataSource, filesDir, contentId);
    }

    @Override
    protected String getPrefix() {
        return "a";
    }
}
