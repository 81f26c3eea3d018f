package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;

/**
 * Passes "t" as the chunk name prefix, which CacheDataSourcePlayText must also use.
 */
public class CacheDataSourceRecText extends CacheDataSourceRecBase {
    public CacheDataSourceRecText(DataSource upstreamDataSource, File filesDir, String contentId) {
        super(upstreamDataSource, filesDir, contentId);
    }

    @Override
    protected String getPrefix() {
        return "t";
    }
}
