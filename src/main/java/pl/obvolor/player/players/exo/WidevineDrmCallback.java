/*
 * Sends Widevine provisioning and licence requests by HTTP POST for ExoPlayer's DRM session. For
 * key requests, a contentId that is a URL is used directly; a plain id is added to the request's
 * default URL instead. videoSessionId is appended when given. Both requests go through post, which
 * adds ObvoLorPlayer's static extra headers and keeps the response headers of the last successful
 * call for getHeaders.
 */
package pl.obvolor.player.players.exo;

import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pl.obvolor.player.ObvoLorPlayer;

/**
 * Gets Widevine licences online. contentId is what the playlist names: the licence server URL, or
 * a plain content id passed to the server the key request itself names.
 */
public class WidevineDrmCallback implements MediaDrmCallback {

    private final String contentId;
    private final String videoSessionId;
    /**
     * Replaced by each successful post. A failed request leaves the previous headers in place.
     */
    private Map<String, List<String>> headers = new HashMap<>();

    public WidevineDrmCallback(String contentId, String videoSessionId) {
        this.contentId = contentId;
        this.videoSessionId = videoSessionId;
    }

    /**
     * False when contentId is the licence server URL.
     */
    public boolean isContentId() {
        // "http" also covers "https", and a value starting with "//" counts as a URL too.
        return !contentId.startsWith("http") && !contentId.startsWith("//");
    }

    /**
     * Response headers of the last licence request.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        // The provisioning payload travels as a query parameter on the default URL, so post sends
        // no body.
        return post(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData(), "UTF-8"), null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        Uri.Builder url;
        if (isContentId()) {
            url = Uri.parse(request.getDefaultUrl()).buildUpon().appendQueryParameter("contentId", contentId);
        } else {
            // A value starting with "//" gets an "http:" prefix before parsing.
            url = Uri.parse(contentId.startsWith("//") ? "http:" + contentId : contentId).buildUpon();
        }
        // Skipped when the URL already carries a videoSessionId, so the parameter is never
        // doubled.
        if (!TextUtils.isEmpty(videoSessionId) && url.build().getQueryParameter("videoSessionId") == null) {
            url.appendQueryParameter("videoSessionId", videoSessionId);
        }
        return post(url.build().toString(), request.getData());
    }

    private byte[] post(String url, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // These are set after Content-Type, so an extra header with the same name replaces it.
            Map<String, String> extra = ObvoLorPlayer.getLicenceServerHeaders();
            if (extra != null) {
                for (Map.Entry<String, String> header : extra.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (data != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            // getInputStream throws an IOException on an HTTP error status. headers is then not
            // updated, and the finally block still disconnects.
            InputStream in = connection.getInputStream();
            byte[] response = IOUtils.toByteArray(in);
            in.close();
            headers = connection.getHeaderFields();
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
