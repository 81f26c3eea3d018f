/*
 * Wraps a single URL string with a read-only getter.
 */
package pl.prilatro.obvolor.portal.models;

public class UrlAddress {
    private String url;

    public String getUrl() {
        return url;
    }
}
