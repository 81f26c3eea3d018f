/*
 * Adds offline licence storage to the streaming Widevine callback. storeKeySetId gathers the key
 * set id as Base64, the headers from getHeaders and the timeout into a StoredLicence and writes it
 * as JSON with Gson to drmFile, replacing what the file held. The headers come from the superclass
 * after it made the licence request.
 */
package com.google.android.exoplayer;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

import pl.obvolor.player.players.exo.WidevineDrmCallback;

import timber.log.Timber;

/**
 * The player's Widevine callback for recordings: it also keeps an offline licence, writing its key
 * set id, the licence response headers and the licence timeout to the recording's DRM file.
 */
public class WidevineStoringDrmCallback extends WidevineDrmCallback {

    /**
     * Written as given; a null timeout is left out of the JSON, as Gson skips null fields by
     * default.
     */
    private final Long timeout;
    private final File drmFile;

    public WidevineStoringDrmCallback(String contentId, String videoSessionId, Long timeout, File drmFile) {
        super(contentId, videoSessionId);
        this.timeout = timeout;
        this.drmFile = drmFile;
    }

    /**
     * Response headers of the last licence request, with names matched in any case.
     */
    @Override
    public Map<String, List<String>> getHeaders() {
        // String.CASE_INSENSITIVE_ORDER throws on a null key, which is why entries without a name
        // are skipped; "Content-Type" and "content-type" fall on one entry and the later one wins.
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : super.getHeaders().entrySet()) {
            if (e.getKey() != null) {
                headers.put(e.getKey(), e.getValue());
            }
        }
        return headers;
    }

    /**
     * Write failures are logged; the recording then has no stored licence.
     */
    public void storeKeySetId(byte[] keySetId) {
        StoredLicence licence = new StoredLicence();
        // NO_WRAP keeps the id on a single line without inserted line breaks.
        licence.keySetId = Base64.encodeToString(keySetId, Base64.NO_WRAP);
        licence.headers = getHeaders();
        licence.timeout = timeout;
        try {
            FileUtils.writeStringToFile(drmFile, new Gson().toJson(licence), "UTF-8");
        } catch (IOException e) {
            Timber.e(e, "cant store licence in " + drmFile);
        }
    }

    /**
     * Field names become the JSON keys, so renaming a field changes the stored file format.
     */
    private static class StoredLicence {
        String keySetId;
        Map<String, List<String>> headers;
        Long timeout;
    }
}
