/*
 * Extends Product with the fuller detail view: description, credits, schedules, share URL and
 * image galleries. Credit lists become newline-joined text through each credit class's toString,
 * which returns its name, and counts treat null lists as zero. Bookmark and favourite come from
 * the inherited status, while price and schedule id read schedules directly and so need it
 * present.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class ProductDetails extends Product {

    Gallery billboards;
    Gallery gallery;
    private String description;
    private boolean movie;
    private boolean trailer;
    private List<Actor> actors;
    private List<Director> directors;
    private Schedules schedules;
    private List<Scriptwriter> scriptwriters;
    private String shareUrl;

    public String getDescription() {
        return this.description;
    }

    public boolean isMovie() {
        return this.movie;
    }

    public boolean isTrailer() {
        return this.trailer;
    }

    public List<Actor> getActors() {

        return this.actors;
    }

    public List<Director> getDirectors() {
        return this.directors;
    }

    public Schedules getSchedules() {
        return this.schedules;
    }

    public List<Scriptwriter> getScriptwriters() {
        return this.scriptwriters;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public int getBookmark() {
        if (status == null) return 0;

        return status.bookmark;
    }

    public boolean isFavorite() {
        if (status == null) return false;

        return status.favourite;
    }

    public String getActorsAsString() {

        return join(actors);
    }

    /**
     * StringUtils.join calls toString on each element, and Actor, Director and Scriptwriter return
     * their name, so names A and B give A, a line break, then B; a null list gives null.
     */
    private String join(final List list) {
        if (list == null) return null;

        return StringUtils.join(list, "\n");
    }

    public int countActors() {
        if (actors == null) return 0;

        return actors.size();
    }

    public int countDirectors() {
        if (directors == null) return 0;

        return directors.size();
    }

    public String getDirectorsAsString() {

        return this.join(this.directors);
    }

    /**
     * Null when schedules or its since value is missing; the since string is passed on
     * unformatted.
     */
    public String getAvailableDate() {
        if (schedules == null || schedules.getSince() == null) return null;

        return schedules.getSince();
    }

    public int countScriptwriters() {
        if (scriptwriters == null) return 0;

        return scriptwriters.size();
    }

    public String getScriptwritersAsString() {

        return this.join(scriptwriters);
    }

    /**
     * Requires schedules to be non-null; unlike getBookmark there is no fallback value.
     */
    public int getPrice() {
        return schedules.getPrice();
    }

    @Override
    public String toString() {

        return ToStringHelper.toJson(this);
    }

    public Gallery getBillboards() {
        return this.billboards;
    }

    /**
     * Prefers the xhdpi list, then pc; with no gallery or neither list set, returns a new empty
     * list so hasGallery can just test emptiness.
     */
    public List<GalleryItem> getGallery() {
        if (gallery == null) return Lists.newArrayList();
        if (gallery.xhdpi != null) return gallery.xhdpi;
        if (gallery.pc != null) return gallery.pc;
        return Lists.newArrayList();
    }

    public boolean hasGallery() {
        return !getGallery().isEmpty();
    }

    /**
     * Requires schedules with at least one item and returns the first item's id.
     */
    public int getScheduleId() {
        return schedules.getItems().get(0).getId();
    }

    /**
     * Needs the inherited active flag plus an active schedule; a null schedules makes it false
     * instead of failing.
     */
    public boolean isBuyable() {

        return isActive() && schedules != null && schedules.isActive();
    }

    public class Scriptwriter {
        String name;

        public String getName() {
            return name;
        }

        @Override
        public String toString() {

            return name;
        }
    }

    public class GalleryItem {
        String miniUrl;
        String mainUrl;

        public String getMiniUrl() {
            return this.miniUrl;
        }

        public String getMainUrl() {
            return this.mainUrl;
        }
    }

    /**
     * Three item lists; getGallery reads only xhdpi and pc.
     */
    class Gallery {
        List<GalleryItem> mobile;
        List<GalleryItem> pc;
        List<GalleryItem> xhdpi;
    }

    public class Director {
        String name;

        public String getName() {
            return name;
        }

        @Override
        public String toString() {

            return name;
        }
    }

    public class Actor {
        String name;

        public String getName() {
            return name;
        }

        @Override
        public String toString() {

            return name;
        }
    }
}
