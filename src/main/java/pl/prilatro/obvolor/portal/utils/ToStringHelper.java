/*
 * Static helpers for logging and display. They cover pretty and compact JSON via Gson, a dump of
 * Bundle contents, URL encoding, hour and date range strings, Tracking to and from compact JSON,
 * and a default URI scheme. The Gson instances and date formats are shared statics.
 */
package pl.prilatro.obvolor.portal.utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.prilatro.obvolor.portal.models.Tracking;

public class ToStringHelper {

    private final static Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final static Gson gsonShort = new GsonBuilder().create();


    public static Gson getGson() {
        return gson;
    }

    /**
     * Null is written as the text "null". Both toJson methods are static synchronized, so they
     * share the class lock and never run at the same time.
     */
    public static synchronized String toJson(Object o) {
        if(o == null) {
            return "null";
        }else{
            return gson.toJson(o);
        }
    }

    public static synchronized String toJsonShort(Object o) {
        if(o == null) {
            return "null";
        }else{
            return gsonShort.toJson(o);
        }
    }

    /**
     * Writes one "key: k -> value" line per entry, and a null value prints as "null". A null
     * bundle returns null and an empty one returns "".
     */
    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append("key: ");
            sb.append(key);
            sb.append(" -> ");
            sb.append(bundle.get(key));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * UTF-8 is always available, so the checked exception is rethrown unchecked. Spaces are
     * encoded as '+'.
     */
    public static String urlEncode(String text){
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static final SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
    static final SimpleDateFormat dayAndHourDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static String formatSinceTillTime(Date since, Date till) {
        if (since == null || till == null) return null;
        // A start time at or below 1 ms after the epoch counts as unset and gives null, like a
        // null argument.
        if (since.getTime() <= 1 ) return null;
        return hour.format(since) + " - " + hour.format(till);
    }

    public static String formatDateAndTime(Date date) {
        return dayAndHourDateFormat.format(date);
    }

    /**
     * Prints the start's full date but only the end's hour, so the end's date does not appear.
     */
    public static String formatDateAndPeriod(Date date, Date endDate) {
        return dayAndHourDateFormat.format(date) + " - " + hour.format(endDate);
    }

    public static String wrap(Tracking lastTracking) {
        return gsonShort.toJson(lastTracking);
    }

    /**
     * Reads back the compact JSON that wrap writes.
     */
    public static Tracking unwrap(String jsonWrappedAnItem) {
        return gsonShort.fromJson(jsonWrappedAnItem, Tracking.class);
    }


    /**
     * Only an empty or missing scheme is replaced with http; buildUpon keeps the rest of the URI.
     * A null uri throws.
     */
    public static Uri fixMissingProtocol(Uri uri) {

        if (TextUtils.isEmpty(uri.getScheme())) {
            uri = uri.buildUpon().scheme("http").build();
        }
        return uri;
    }
}
