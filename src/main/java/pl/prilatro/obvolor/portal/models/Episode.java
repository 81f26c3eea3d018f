/*
 * Episode record with an id, movie and trailer flags, an episode number and a status; no field has
 * a setter, and status has no getter.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.ToString;

@ToString
public class Episode {
    private int id;
    private boolean movie;
    private boolean trailer; //movie episode trailer
    private int episode;
    private Status status; //TODO: are there unsubscribed episodes?

    public int getId() {
        return id;
    }

    public boolean isMovie() {
        return movie;
    }

    public boolean isTrailer() {
        return trailer;
    }

    public int getEpisode() {
        return episode;
    }
}
