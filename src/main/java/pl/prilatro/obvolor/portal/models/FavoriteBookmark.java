/*
 * Carries an item id and a video type, both set only through the constructor.
 */
package pl.prilatro.obvolor.portal.models;

public class FavoriteBookmark {
    private int itemId;
    private String videoType;

    public FavoriteBookmark(final int itemId, final String videoType) {
        this.itemId = itemId;
        this.videoType = videoType;
    }
}
