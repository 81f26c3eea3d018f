/*
 * Pair of image URLs, a main one and a mini one; Category.getImage falls back to miniUrl when
 * mainUrl is empty.
 */
package pl.prilatro.obvolor.portal.models;

public class Cover {

    String mainUrl;
    String miniUrl;

    public Cover(String mainUrl, String miniUrl) {
        this.mainUrl = mainUrl;
        this.miniUrl = miniUrl;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public String getMiniUrl() {
        return miniUrl;
    }

}
