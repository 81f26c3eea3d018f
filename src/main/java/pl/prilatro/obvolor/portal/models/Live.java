package pl.prilatro.obvolor.portal.models;

import lombok.Getter;
import lombok.ToString;

/**
 * The live channel a product or programme belongs to.
 */
@ToString
@Getter
public class Live {
    int id;
    String title;
    String logo;
    boolean recordingEnabled;
}
