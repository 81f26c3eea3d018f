/*
 * A Product subtype for one program, adding categories, description and a share URL; since and
 * till are inherited from Product, and this class makes them settable.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import lombok.ToString;

@ToString
public class EpgProgram extends Product {

    List<Category> categories;

    String description;
    String shareUrl;

    public List<Category> getCategories() {
        return categories;
    }

    public String getDescription() {
        return description;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Null and empty both count as having no share URL, the same test Epg.hasShareUrl uses.
     */
    public boolean hasShareUrl() {
        return !TextUtils.isEmpty(shareUrl);
    }

    public void setSince(final Date since) {
        this.since = since;
    }

    public void setTill(final Date till) {
        this.till = till;
    }
}
