// Stands in for ExoPlayer v1's StreamingDrmSessionManager (with the patched local-licence members).
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Gets the licence for a stream through its {@link MediaDrmCallback}. There is no DRM engine: the
 * request carries the stream's Widevine init data, and the licence server's answer is taken as
 * the loaded keys (and, for local licences, as the key set id).
 */
public class StreamingDrmSessionManager implements DrmSessionManager {

    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);
    }

    public interface OnKeyAddedListener {
        void keyAdded(byte[] keySetId);
    }

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private final MediaDrmCallback callback;
    private final Handler postResponseHandler;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final OnKeyAddedListener onKeyAddedListener;
    private final Map<String, String> properties = new HashMap<>();
    private int openCount;
    private int state = STATE_CLOSED;
    private Exception lastException;

    public static StreamingDrmSessionManager newWidevineInstance(Looper playbackLooper,
            MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
            Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        return new StreamingDrmSessionManager(playbackLooper, callback, eventHandler, eventListener, null);
    }

    public static StreamingDrmSessionManager newLocalWidevineInstance(Looper playbackLooper,
            MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
            Handler eventHandler, EventListener eventListener, OnKeyAddedListener onKeyAddedListener)
            throws UnsupportedDrmException {
        return new StreamingDrmSessionManager(playbackLooper, callback, eventHandler, eventListener,
                onKeyAddedListener);
    }

    private StreamingDrmSessionManager(Looper playbackLooper, MediaDrmCallback callback,
            Handler eventHandler, EventListener eventListener, OnKeyAddedListener onKeyAddedListener) {
        this.callback = callback;
        this.postResponseHandler = new Handler(playbackLooper);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.onKeyAddedListener = onKeyAddedListener;
        // No secure hardware here: the software level.
        properties.put("securityLevel", "L3");
    }

    public final String getPropertyString(String key) {
        return properties.get(key);
    }

    public final void setPropertyString(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public void open(DrmInitData drmInitData) {
        if (++openCount != 1) {
            return;
        }
        state = STATE_OPENING;
        final DrmInitData.SchemeInitData schemeData = drmInitData.get(WIDEVINE_UUID);
        if (schemeData == null) {
            onError(new IllegalStateException("Media does not support uuid: " + WIDEVINE_UUID));
            return;
        }
        new Thread("DrmRequestHandler") {
            @Override
            public void run() {
                try {
                    final byte[] response = callback.executeKeyRequest(WIDEVINE_UUID,
                            newKeyRequest(schemeData.data));
                    postResponseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onKeyResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    postResponseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(e);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void close() {
        if (openCount > 0 && --openCount == 0) {
            state = STATE_CLOSED;
            lastException = null;
        }
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final Exception getError() {
        return state == STATE_ERROR ? lastException : null;
    }

    private void onKeyResponse(byte[] response) {
        if (state != STATE_OPENING) {
            return;
        }
        state = STATE_OPENED_WITH_KEYS;
        if (onKeyAddedListener != null) {
            onKeyAddedListener.keyAdded(response);
        }
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmKeysLoaded();
                }
            });
        }
    }

    private void onError(final Exception e) {
        if (state == STATE_CLOSED) {
            return;
        }
        lastException = e;
        state = STATE_ERROR;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmSessionManagerError(e);
                }
            });
        }
    }

    /** The framework keeps KeyRequest's constructor to itself, so it is built reflectively. */
    private static MediaDrm.KeyRequest newKeyRequest(byte[] data) throws Exception {
        Constructor<MediaDrm.KeyRequest> c = MediaDrm.KeyRequest.class.getDeclaredConstructor();
        c.setAccessible(true);
        MediaDrm.KeyRequest request = c.newInstance();
        Field f = MediaDrm.KeyRequest.class.getDeclaredField("mData");
        f.setAccessible(true);
        f.set(request, data);
        f = MediaDrm.KeyRequest.class.getDeclaredField("mDefaultUrl");
        f.setAccessible(true);
        f.set(request, "");
        return request;
    }
}
