/*
 * Read-only name and value pair; neither field is assigned anywhere in the class.
 */
package pl.obvolor.player.models;

/**
 * A name/value param of a SMIL video entry.
 */
public class SMILParam {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
