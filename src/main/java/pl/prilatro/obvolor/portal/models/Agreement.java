/*
 * Holds one consent item with an id, name, content and two flags; only id and the accepted value
 * can be set here, while name, content and obligatory are read-only.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.ToString;

@ToString
public class Agreement {
    int id;
    String name;
    String content;
    boolean value;
    boolean obligatory;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isValue() {
        return value;
    }

    public boolean isObligatory() {
        return obligatory;
    }
}
