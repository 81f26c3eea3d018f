/*
 * Groups products under a named section with an optional mobile URL. The full constructor sets all
 * fields, and the no-arg one leaves them unset.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import java.util.List;

public class Section {
    int id;
    String name;
    List<Product> products;

    private String urlMobile;

    public Section() {
    }

    public Section(int id, String name, List<Product> products, String urlMobile) {
        this.id = id;
        this.name = name;
        this.products = products;
        this.urlMobile = urlMobile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getUrlMobile() {
        return urlMobile;
    }

    public int countProducts() {
        // A missing product list counts as zero products.
        if (products == null) return 0;
        return products.size();
    }

    public boolean hasMobileUrl() {
        // TextUtils.isEmpty treats both null and an empty string as no URL.
        return !TextUtils.isEmpty(urlMobile);
    }
}
