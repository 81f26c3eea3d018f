/*
 * Wraps one PIN string, set once in the constructor, with no getter.
 */
package pl.prilatro.obvolor.portal.models;

public class ParentPin {
    private final String pin;

    public ParentPin(final String pin) {
        this.pin = pin;
    }
}
