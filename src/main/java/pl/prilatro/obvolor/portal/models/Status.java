/*
 * Status flags with Lombok getters. available is a Boolean, so it can be null.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.Getter;
import lombok.ToString;

@ToString
public class Status {
    @Getter
    boolean favourite;
    @Getter
    boolean paid;
    @Getter
    int bookmark;
    @Getter
    Boolean available;
}
