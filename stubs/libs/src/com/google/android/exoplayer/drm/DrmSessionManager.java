// Stands in for ExoPlayer v1's DrmSessionManager.
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {

    int STATE_ERROR = 0;
    int STATE_CLOSED = 1;
    int STATE_OPENING = 2;
    int STATE_OPENED_WITH_KEYS = 4;

    void open(DrmInitData drmInitData);

    void close();

    int getState();

    Exception getError();
}
