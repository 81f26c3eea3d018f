/*
 * Value object identified by serial, season and episode number; Lombok @Data supplies equals and
 * hashCode from all three.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class EpisodeSignature {
    private final int serialId;
    private final int seasonId;
    private final int episodeNumber;
    /**
     * Sentinel with every part set to -1, recognised by value through equals.
     */
    public static final EpisodeSignature NONE = new EpisodeSignature(-1, -1, -1);
}
