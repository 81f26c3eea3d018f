/*
 * Renews the offline licence of a recorded item. restoreDrmKey reads the item's stored init data
 * and mime type, then opens a local Widevine session on the main looper. The session uses a
 * WidevineStoringDrmCallback that writes to the item's DRM file. A Request object serves the
 * session as both event listener and key-added listener. It saves the key set id and licence
 * headers, then closes the session and reports success or the error to the caller's callback.
 */
package pl.obvolor.recorder;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.ChunkNameUtil;
import com.google.android.exoplayer.WidevineStoringDrmCallback;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

/**
 * Gets a new offline licence for a recorded item from the Widevine init data stored with it, and
 * stores its key set id, headers and expiration like a recording does.
 */
class DrmRequester {

    private final LocalRecordManager localRecordManager;

    DrmRequester(LocalRecordManager localRecordManager) {
        this.localRecordManager = localRecordManager;
    }

    /**
     * Reports through the callback on the main thread. Items recorded without DRM data fail with a
     * DRM error.
     */
    void restoreDrmKey(Context context, final String itemId, DrmRequestOptions opts,
                       final LocalRecordManager.DrmRequestCallback cb) {
        RecHelper.supposeUiThread();
        byte[] pssh = ChunkNameUtil.getPssh(localRecordManager.getStorageDir(), itemId);
        String mime = ChunkNameUtil.getMime(localRecordManager.getStorageDir(), itemId);
        // Missing stored data or a missing contentId is reported at once, synchronously, before
        // any session exists.
        if (pssh == null || mime == null || opts.getContentId() == null) {
            cb.onError(new LrmError(LrmError.DRM_ERROR, new LrmException("no DRM data for " + itemId)));
            return;
        }
        // contentId, session id and timeout come from the options unchanged. The item's DRM file
        // is where the key set id gets written.
        final WidevineStoringDrmCallback drmCallback = new WidevineStoringDrmCallback(opts.getContentId(),
                opts.getVideoSessionId(), opts.getLicenseTimeout(), localRecordManager.getDrmFile(itemId));
        Request request = new Request(itemId, drmCallback, cb);
        try {
            // The handler on the main looper delivers session events on the main thread. session
            // is stored before open, so the callbacks can close it.
            request.session = StreamingDrmSessionManager.newLocalWidevineInstance(context.getMainLooper(),
                    drmCallback, null, new Handler(context.getMainLooper()), request, request);
        } catch (UnsupportedDrmException e) {
            // A device without usable Widevine support ends here with a DRM error.
            cb.onError(new LrmError(LrmError.DRM_ERROR, e));
            return;
        }
        DrmInitData.Mapped drmInitData = new DrmInitData.Mapped();
        // The init data is keyed by the Widevine UUID, so the session finds it for that scheme.
        drmInitData.put(StreamingDrmSessionManager.WIDEVINE_UUID, new DrmInitData.SchemeInitData(mime, pssh));
        request.session.open(drmInitData);
    }

    private class Request implements StreamingDrmSessionManager.EventListener,
            StreamingDrmSessionManager.OnKeyAddedListener {
        private final String itemId;
        private final WidevineStoringDrmCallback drmCallback;
        private final LocalRecordManager.DrmRequestCallback cb;
        StreamingDrmSessionManager session;

        Request(String itemId, WidevineStoringDrmCallback drmCallback, LocalRecordManager.DrmRequestCallback cb) {
            this.itemId = itemId;
            this.drmCallback = drmCallback;
            this.cb = cb;
        }

        @Override
        public void keyAdded(byte[] keySetId) {
            // Saves the key set id and the response headers of the licence request for this item.
            drmCallback.storeKeySetId(keySetId);
            localRecordManager.storeHeaders(itemId, drmCallback.getHeaders());
        }

        @Override
        public void onDrmKeysLoaded() {
            // The session is closed before the callback runs, on success and on error alike.
            session.close();
            cb.onSuccess();
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            session.close();
            cb.onError(new LrmError(LrmError.DRM_ERROR, e));
        }
    }
}
