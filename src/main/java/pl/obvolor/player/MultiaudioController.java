/*
 * Builds the audio track list for the UI from the backend on each call: every id from
 * getAudioTracks becomes an AudioTrack marked current when its index equals getAudioTrack. Nothing
 * is cached, so the list always reflects the running backend. Choices go back to the backend by
 * index, and selectLanguage compares codes after turning both into three-letter ISO codes.
 */
package pl.obvolor.player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import pl.obvolor.player.players.CustomPlayer;

/**
 * The audio tracks of the stream being played; a track's id is its language code.
 */
public class MultiaudioController {

    private final ObvoLorPlayer player;

    MultiaudioController(ObvoLorPlayer player) {
        this.player = player;
    }

    public List<AudioTrack> getAvailableTracks() {
        List<AudioTrack> tracks = new ArrayList<>();
        CustomPlayer backend = player.getBackend();
        // No backend yet, or none after release, gives an empty list, so isAvailable is false
        // then.
        if (backend == null) {
            return tracks;
        }
        List<String> ids = backend.getAudioTracks();
        int current = backend.getAudioTrack();
        for (int i = 0; i < ids.size(); i++) {
            tracks.add(new AudioTrack(ids.get(i), i == current));
        }
        return tracks;
    }

    public void setCurrentTrack(int index) {
        CustomPlayer backend = player.getBackend();
        // Indexes outside the backend's track list are ignored without any report.
        if (backend != null && index >= 0 && index < backend.getAudioTracks().size()) {
            backend.setAudioTrack(index);
        }
    }

    public boolean isAvailable() {
        return !getAvailableTracks().isEmpty();
    }

    /**
     * Picks the track in the given language (ISO 639 code of two or three letters, e.g. "POL" or
     * "pl"); the current track stays when none matches.
     */
    void selectLanguage(String code) {
        List<AudioTrack> tracks = getAvailableTracks();
        for (int i = 0; i < tracks.size(); i++) {
            // Both sides go through iso3, so "pl" and "pol" both become "pol" and match; the first
            // matching track wins.
            if (iso3(tracks.get(i).getId()).equalsIgnoreCase(iso3(code))) {
                setCurrentTrack(i);
                return;
            }
        }
    }

    private static String iso3(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        try {
            return new Locale(code).getISO3Language();
        } catch (MissingResourceException e) {
            return code;
        }
    }

    public static class AudioTrack {
        private final String id;
        private final boolean current;

        AudioTrack(String id, boolean current) {
            this.id = id;
            this.current = current;
        }

        public String getId() {
            return id;
        }

        public boolean isCurrent() {
            return current;
        }
    }
}
