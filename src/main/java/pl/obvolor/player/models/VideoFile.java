/*
 * Describes one item to play: its content Uri with an optional alternative Uri, a type code from
 * the TYPE_ constants, an id, subtitles, request headers, a position and a session id. Apart from
 * the Uri and type set in the constructor, every field is filled through plain setters and can
 * stay null or zero.
 */
package pl.obvolor.player.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoFile {

    /**
     * Codes stored in contentType. Neither the constructors nor setContentType check that a value
     * is one of them.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_MP4 = 3;
    public static final int TYPE_MP3 = 4;
    public static final int TYPE_M4A = 5;
    public static final int TYPE_WEBM = 6;
    public static final int TYPE_TS = 7;
    public static final int TYPE_AAC = 8;
    public static final int TYPE_SMIL = 9;
    public static final int TYPE_JSON = 10;
    public static final int TYPE_JSON_ARRAY = 11;

    private Uri contentUri;
    private Uri alternativeContentUri;
    private int contentType;
    private String contentId;
    private List<Subtitle> subtitles;
    /**
     * Stays null until set, and getRequestHeaders then returns null, unlike getSubtitles, which
     * substitutes an empty list.
     */
    private Map<String, String> requestHeaders = null;
    private int position;
    private String videoSessionId;

    public VideoFile(Uri uri, int type) {
        contentUri = uri;
        contentType = type;
    }

    /**
     * Same as the two-argument constructor but also sets the id, which is otherwise null.
     */
    public VideoFile(Uri uri, int type, String id) {
        contentUri = uri;
        contentType = type;
        contentId = id;
    }

    public void setSubtitles(List<Subtitle> s) {
        subtitles = s;
    }

    /**
     * When nothing was set, each call returns a new empty list, so items added to it are not kept.
     */
    public List<Subtitle> getSubtitles() {
        return subtitles == null ? new ArrayList<Subtitle>() : subtitles;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public Uri getAlternativeContentUri() {
        return alternativeContentUri;
    }

    public void setAlternativeContentUri(Uri alternativeContentUri) {
        this.alternativeContentUri = alternativeContentUri;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setVideoSessionId(String videoSessionId) {
        this.videoSessionId = videoSessionId;
    }

    public String getVideoSessionId() {
        return videoSessionId;
    }
}
