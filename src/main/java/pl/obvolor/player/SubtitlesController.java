/*
 * Lists and switches subtitle languages through whatever backend ObvoLorPlayer holds at the moment
 * of each call, so a missing backend yields no languages and no change. The chosen language is
 * kept only as an index into the backend's subtitle list. enable passes that index as the text
 * track, disable passes -1, and isEnabled reads the track back. setCurrentLanguage picks a
 * language and turns subtitles on in one step.
 */
package pl.obvolor.player;

import java.util.ArrayList;
import java.util.List;

import pl.obvolor.player.models.Subtitle;
import pl.obvolor.player.players.CustomPlayer;

/**
 * The subtitle languages of the stream being played, switched on the player's text track.
 */
public class SubtitlesController {

    private final ObvoLorPlayer player;
    /**
     * Index into the backend's subtitle list. It is 0 until a language is picked, and it is kept
     * across disable.
     */
    private int selected;

    SubtitlesController(ObvoLorPlayer player) {
        this.player = player;
    }

    public List<Language> getAvailableLanguages() {
        List<Language> languages = new ArrayList<>();
        CustomPlayer backend = player.getBackend();
        if (backend == null) {
            return languages;
        }
        List<Subtitle> subtitles = backend.getSubtitles();
        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle s = subtitles.get(i);
            // The name falls back to the language code. current marks the remembered index, and
            // only while a text track is on.
            languages.add(new Language(s.getLanguage(), s.getLabel() != null ? s.getLabel() : s.getLanguage(),
                    isEnabled() && i == selected));
        }
        return languages;
    }

    public boolean isAvailable() {
        return !getAvailableLanguages().isEmpty();
    }

    public boolean isEnabled() {
        CustomPlayer backend = player.getBackend();
        return backend != null && backend.getTextTrack() >= 0;
    }

    /**
     * Shows the last chosen language, the first one at start.
     */
    public void enable() {
        if (isAvailable()) {
            player.getBackend().setTextTrack(selected);
        }
    }

    public void disable() {
        CustomPlayer backend = player.getBackend();
        if (backend != null) {
            backend.setTextTrack(-1);
        }
    }

    public void setCurrentLanguage(String id) {
        List<Language> languages = getAvailableLanguages();
        for (int i = 0; i < languages.size(); i++) {
            // The first language whose id matches wins. A null or unknown id changes nothing, and
            // subtitles stay as they were.
            if (id != null && id.equals(languages.get(i).getId())) {
                selected = i;
                enable();
                return;
            }
        }
    }

    /**
     * Snapshot of one language as it was listed; isCurrent does not follow later track changes.
     */
    public static class Language {
        private final String id;
        private final String name;
        private final boolean current;

        Language(String id, String name, boolean current) {
            this.id = id;
            this.name = name;
            this.current = current;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isCurrent() {
            return current;
        }
    }
}
