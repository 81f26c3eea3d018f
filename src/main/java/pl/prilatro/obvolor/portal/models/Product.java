/*
 * Models a catalogue item, such as a VOD, serial, episode, live channel or packet, told apart by
 * matching its type string. Cover maps for screenshots, logos and images are exposed through the
 * ImagesSource methods, and status and live hold nested data that several getters read with null
 * fallbacks. asEpg copies the core fields into a new Epg, and toString spells out every field
 * through its getter.
 */
package pl.prilatro.obvolor.portal.models;

import android.support.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Product implements ImagesSource {

    public static final String PC_COVERS = "pc";
    public static final String MOBILE_COVERS = "mobile";
    /**
     * Starts at -1, so a product built with the no-argument constructor and never filled reports
     * id -1 rather than 0.
     */
    int id = -1;
    int duration;
    int year;
    Integer rating;
    String title;
    String originalTitle;
    boolean hd;
    String type;
    boolean active;
    boolean catchupAvailable;
    boolean program;
    List<Genre> genres;
    Date since;
    Date till;
    Status status;
    Map<String, List<Cover>> screenshots;
    Map<String, List<Cover>> logos;
    Map<String, List<Cover>> images;
    private Live live;
    private String subtitle;
    private Date validTill;
    private Integer episode;

    /**
     * Leaves the three cover maps null explicitly; every other field keeps its declared default,
     * including id -1.
     */
    public Product() {
        this.screenshots = null;
        this.logos = null;
        this.images = null;
    }

    /**
     * Assigns all 23 values as given without copying or checks, including liveId, which getLiveId
     * prefers over the live object's id.
     */
    public Product(final Map<String, List<Cover>> screenshots, final Map<String, List<Cover>> logos, final int id, final int duration, final int year, final Integer rating, final String title, final String originalTitle, final boolean hd, final String type, final Map<String, List<Cover>> images, final boolean active, final boolean catchupAvailable, final boolean program, final List<Genre> genres, final Date since, final Date till, final Status status, final Live live, final String subtitle, final Date validTill, final Integer episode, final Integer liveId) {
        this.screenshots = screenshots;
        this.logos = logos;
        this.id = id;
        this.duration = duration;
        this.year = year;
        this.rating = rating;
        this.title = title;
        this.originalTitle = originalTitle;
        this.hd = hd;
        this.type = type;
        this.images = images;
        this.active = active;
        this.catchupAvailable = catchupAvailable;
        this.program = program;
        this.genres = genres;
        this.since = since;
        this.till = till;
        this.status = status;
        this.live = live;
        this.subtitle = subtitle;
        this.validTill = validTill;
        this.episode = episode;
        this.liveId = liveId;
    }

    @Override
    public String toString() {
        // Goes through getters, so genres prints as [] when null and liveId shows the fallback
        // from live rather than the raw field.
        return "Product(screenshots=" + this.getScreenshots() + ", logos=" + this.getLogos() + ", id=" + this.getId() + ", duration=" + this.getDuration() + ", year=" + this.getYear() + ", rating=" + this.getRating() + ", title=" + this.getTitle() + ", originalTitle=" + this.getOriginalTitle() + ", hd=" + this.isHd() + ", type=" + this.getType() + ", images=" + this.getImages() + ", active=" + this.isActive() + ", catchupAvailable=" + this.isCatchupAvailable() + ", program=" + this.isProgram() + ", genres=" + this.getGenres() + ", since=" + this.getSince() + ", till=" + this.getTill() + ", status=" + this.getStatus() + ", live=" + this.getLive() + ", subtitle=" + this.getSubtitle() + ", validTill=" + this.getValidTill() + ", episode=" + this.getEpisode() + ", liveId=" + this.getLiveId() + ")";
    }

    @Override
    public Map<String, List<Cover>> getScreenshots() {
        return this.screenshots;
    }

    @Override
    public Map<String, List<Cover>> getLogos() {
        return this.logos;
    }

    public int getId() {
        return this.id;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getYear() {
        return this.year;
    }

    public Integer getRating() {
        return this.rating;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getOriginalTitle() {
        return this.originalTitle;
    }

    public boolean isHd() {
        return this.hd;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public Map<String, List<Cover>> getImages() {
        return this.images;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isCatchupAvailable() {
        return this.catchupAvailable;
    }

    public boolean isProgram() {
        return this.program;
    }

    public Date getSince() { return this.since; }

    public Date getTill() {
        return this.till;
    }

    /**
     * A null list yields a new empty list on each call, so additions to the result are lost in
     * that case.
     */
    public List<Genre> getGenres() {
        if (genres == null) return Lists.newArrayList();
        return genres;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public boolean isVod() {

        // Exact, case-sensitive comparison; a null type fails this and every other is-type check.
        return "VOD".equals(type);
    }

    public boolean isSerial() {
        // Three type strings count as a serial: VOD_SERIAL, SERIAL and VOD_SERIES.
        return ("VOD_SERIAL".equals(type)) || ("SERIAL".equals(type)) || ("VOD_SERIES".equals(type));
    }

    public boolean isEpisode() {
        return "VOD_EPISODE".equals(type) || "EPISODE".equals(type);
    }

    public boolean isLive() {
        return "LIVE".equals(type);
    }

    /**
     * Always sets the Epg type to LIVE whatever this product's type is, and copies only active,
     * id, title, images and status; images and status are shared references.
     */
    public Epg asEpg() {
        final Epg epg = new Epg();
        epg.type = "LIVE";

        epg.active = isActive();
        epg.id = getId();
        epg.title = getTitle();
        epg.images = getImages();
        epg.status = getStatus();

        return epg;
    }

    /**
     * Joins genre names with a comma and space, skipping null names, e.g. Drama, null, Comedy
     * gives Drama, Comedy; an absent or empty list gives null rather than an empty string.
     */
    public String getGenre() {
        if (genres == null || genres.isEmpty()) return null;
        return Joiner.on(", ").skipNulls().join(Iterables.transform(genres, new Function<Genre, String>() {
            @Override
            public @Nullable
            String apply(final @Nullable Genre genre) {return genre.getName();}
        }));
    }

    public Live getLive() {
        return this.live;
    }

    public String getLiveTitle() {
        if (live == null) return null;
        return live.getTitle();
    }

    /**
     * A missing status counts as unpaid; otherwise the answer comes from status.isPaid().
     */
    public boolean isPaid() {
        if (status == null) return false;
        return status.isPaid();
    }

    public boolean isPacket() {

        return "PACKET".equals(type);
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public Date getValidTill() {
        return this.validTill;
    }

    public Integer getEpisode() {
        return this.episode;
    }

    /**
     * Returns the same episode field as getEpisode.
     */
    public Integer getEpisodeNumber() {
        return episode;
    }

    private Integer liveId;

    public void setLiveId(final Integer liveId) {
        this.liveId = liveId;
    }

    /**
     * An explicitly set liveId takes priority; otherwise the id comes from the live object, e.g.
     * liveId null and live id 7 gives 7; with neither, null.
     */
    public @Nullable Integer getLiveId() {
        if (liveId != null) return liveId;
        if (live != null) return live.getId();
        return null;
    }

    /**
     * False when status is missing or its available flag is null; otherwise the flag itself.
     */
    public boolean isAvailable() {
        if (status == null) return false;
        return status.getAvailable() != null ? status.getAvailable() : false;
    }
}
