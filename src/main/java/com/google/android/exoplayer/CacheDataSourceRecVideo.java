package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;

/**
 * Passes "v" as the chunk name prefix, which CacheDataSourcePlayVideo must also use.
 */
public class CacheDataSourceRecVideo extends CacheDataSourceRecBase {

    public CacheDataSourceRecVideo(DataSource upstreamDataSource, File filesDir, String contentId) {
        super(upstreamDataSource, filesDir, contentId);
    }

    @Override
    protected String getPrefix() {
        return "v";
    }
}
