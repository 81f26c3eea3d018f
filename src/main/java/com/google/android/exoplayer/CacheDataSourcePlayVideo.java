package com.google.android.exoplayer;

import java.io.File;

/**
 * Returns "v" from getPostfix so playback finds the chunks that CacheDataSourceRecVideo records.
 */
public class CacheDataSourcePlayVideo extends CacheDataSourcePlayBase {

    public CacheDataSourcePlayVideo(File[] filesDir, String contentId) {
        super(filesDir, contentId);
        for (File f : filesDir) {
            timber.log.Timber.i("audio file storage " + f);
        }
    }

    @Override
    protected String getPostfix() {
        return "v";
    }
}
