/*
 * Pairs a list of Payment items with Meta; both getters return null when unset.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class Payments {
    List<Payment> items;
    Meta meta;

    public Meta getMeta() {
        return this.meta;
    }

    public List<Payment> getItems() {
        return this.items;
    }
}
