/*
 * Holds a single platform name, readable only through getName.
 */
package pl.prilatro.obvolor.portal.models;

public class Platform {
    private String name;

    public String getName() {
        return this.name;
    }
}
