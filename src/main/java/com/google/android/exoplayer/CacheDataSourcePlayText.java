package com.google.android.exoplayer;

import java.io.File;

/**
 * Returns "t" from getPostfix so playback finds the chunks that CacheDataSourceRecText records.
 */
public class CacheDataSourcePlayText extends CacheDataSourcePlayBase {

    public CacheDataSourcePlayText(File[] filesDir, String contentId) {
        super(filesDir, contentId);
        for (File f : filesDir) {
            timber.log.Timber.i("audio file storage " + f);
        }
    }

    @Override
    protected String getPostfix() {
        return "t";
    }
}
