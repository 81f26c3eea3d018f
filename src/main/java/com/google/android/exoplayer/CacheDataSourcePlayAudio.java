package com.google.android.exoplayer;

import java.io.File;

/**
 * Returns "a" from getPostfix so playback finds the chunks that CacheDataSourceRecAudio records.
 */
public class CacheDataSourcePlayAudio extends CacheDataSourcePlayBase {

    public CacheDataSourcePlayAudio(File[] filesDir, String contentId) {
        super(filesDir, contentId);
        for (File f : filesDir) {
            timber.log.Timber.i("audio file storage " + f);
        }
    }

    @Override
    protected String getPostfix() {
        return "a";
    }
}
