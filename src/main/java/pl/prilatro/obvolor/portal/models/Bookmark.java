/*
 * Carries an item id with an optional play time and video type; the one-argument constructor
 * leaves playTime and videoType null.
 */
package pl.prilatro.obvolor.portal.models;

public class Bookmark {
    private int id;
    private Integer playTime;
    private String videoType;

    public Bookmark(final int id, final Integer playTime, final String videoType) {
        this.id = id;
        this.playTime = playTime;
        this.videoType = videoType;
    }

    public Bookmark(final int id) {
        this.id = id;
    }
}
