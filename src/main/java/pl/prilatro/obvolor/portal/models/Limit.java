/*
 * A name and message pair marked @Parcel, so Parceler's generated wrapper reads and writes these
 * two package-private fields directly.
 */
package pl.prilatro.obvolor.portal.models;

import org.parceler.Parcel;

import lombok.ToString;

@Parcel
@ToString
public class Limit {
    String name;
    String message;

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }
}
