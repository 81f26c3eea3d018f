/*
 * Describes one season of a series by id, number and episode list.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class Season {

    private int id;
    private int number;
    private List<Episode> episodes;

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public int countEpisodes() {
        if (episodes == null) return 0;
        return episodes.size();
    }

    /**
     * The position is zero-based and goes straight to the list, so a null list or an out-of-range
     * position throws.
     */
    public Episode getEpisode(int position) {
        return episodes.get(position);
    }

    @Override
    public String toString() {
        // Uses countEpisodes, so a missing episode list prints as 0.
        return "[id=" + id + ", " +
                "number=" + number + ", " +
                "episodesCount=" + countEpisodes() + "]";
    }
}
