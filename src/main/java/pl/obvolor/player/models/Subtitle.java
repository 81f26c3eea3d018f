/*
 * Holds one subtitle track's language, URL and label; getUrl turns a URL that starts with "//"
 * into an http one.
 */
package pl.obvolor.player.models;

public class Subtitle {

    protected String language;
    protected String url;
    protected String label;

    public String getLanguage() {
        return language;
    }

    public String getUrl() {
        if(url != null && url.startsWith("//")) {
            return "http:" + url;
        }
        else return url;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "[language="+ language +
                ", url="+ url +
                ", label="+ label + "]";
    }
}
