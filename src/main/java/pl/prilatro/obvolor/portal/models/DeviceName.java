/*
 * Wraps a single device name; the class exposes no getter for it.
 */
package pl.prilatro.obvolor.portal.models;

public class DeviceName {
    private String name;

    public DeviceName(final String name) {
        this.name = name;
    }
}
