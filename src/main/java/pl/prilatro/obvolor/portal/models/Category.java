/*
 * Describes a category by id, name, slug and adult flag, with lists of image covers grouped by a
 * string key; getImage picks one display URL from them.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import lombok.ToString;

@ToString
public class Category {
    private int id;
    private String name;
    private String slug;
    private boolean adult;
    private Map<String, List<Cover>> images;

    public Category(int id, String name, String slug, boolean adult, Map<String, List<Cover>> images) {
        this.id = id;
        this.name = name;
        this.slug = slug;
        this.adult = adult;
        this.images = images;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public boolean isAdult() {
        return adult;
    }

    public Map<String, List<Cover>> getImages() {
        return images;
    }

    /**
     * Leaves adult false and images null, so getImage returns null for categories built this way.
     */
    public Category(int id, String name, String slug) {
        this.id = id;
        this.name = name;
        this.slug = slug;
    }

    public String getImage() {
        if (images == null)
            return null;

        // Only the "mobile" key is consulted; covers under any other key are ignored.
        List<Cover> covers = images.get("mobile");

        if (covers == null || covers.size() == 0)
            return null;

        // Uses only the first cover and prefers its main URL. When mainUrl is null or empty it
        // returns miniUrl instead, so a cover with no main URL and miniUrl "m.jpg" yields "m.jpg".
        if (TextUtils.isEmpty(covers.get(0).getMainUrl()))
            return covers.get(0).getMiniUrl();
        else
            return covers.get(0).getMainUrl();
    }
}
