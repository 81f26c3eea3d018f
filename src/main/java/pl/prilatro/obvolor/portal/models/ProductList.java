/*
 * Pairs a page of Product items with Meta; getItems turns a missing list into a new empty one, and
 * toString prints meta then items.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.List;

public class ProductList {
    private List<Product> items;
    private Meta meta;

    @Override
    public String toString() {
        return "ProductList(meta=" + this.getMeta() + ", items=" + this.getItems() + ")";
    }

    public Meta getMeta() {
        return this.meta;
    }

    public List<Product> getItems() {
        if (items == null) return Lists.newArrayList();
        return this.items;
    }
}
