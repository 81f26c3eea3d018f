/*
 * A named genre whose toString returns the raw name, or null if it is unset.
 */
package pl.prilatro.obvolor.portal.models;

public class Genre {

    private String name;

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
