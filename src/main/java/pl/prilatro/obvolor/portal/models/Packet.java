/*
 * Extends Product with a description, platforms, contained products and schedules, and decides
 * whether it is buyable from the inherited active flag plus the schedules.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class Packet extends Product {
    private String description;
    private List<Platform> platforms;
    private List<Product> products;
    private Schedules schedules;

    public String getDescription() {
        return this.description;
    }

    public List<Product> getProducts() {
        return this.products;
    }

    public Schedules getSchedules() {
        // Never returns null: a missing schedules value yields a new default Schedules on each
        // call.
        return schedules == null ? new Schedules() : schedules;
    }

    public List<Platform> getPlatforms() {
        return this.platforms;
    }

    /**
     * A null products list counts as 0.
     */
    public int countProducts() {
        return this.products == null ? 0 : this.products.size();
    }

    @Override
    public String toString() {

        return ToStringHelper.toJson(this);
    }

    public boolean isBuyable() {
        return active && getSchedules().isActive();
    }
}
