/*
 * A named, typed list of Product items, each wrapped with creation and modification dates.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;
import java.util.List;

public class Bookmarks {
    int id;
    String type;
    String title;

    public List<ProductWrapper> getItems() {
        return items;
    }

    /**
     * May be null: size() then reports 0, but get() reads the list directly, so call size() first.
     */
    List<ProductWrapper> items;

    /**
     * Unwraps the ProductWrapper at the position; an index outside 0..size()-1 throws from
     * List.get.
     */
    public Product get(final int position) {
        return items.get(position).item;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public class ProductWrapper {
        Product item;
        Date createdAt;
        Date modifiedAt;

        public Product getItem() {
            return item;
        }
    }
}
