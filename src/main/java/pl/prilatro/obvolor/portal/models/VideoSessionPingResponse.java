/*
 * Ping reply carrying two long values, now and till, with Lombok getters and toString.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.Getter;
import lombok.ToString;

@ToString
public class VideoSessionPingResponse {
    @Getter
    private long now;
    @Getter
    private long till;
}
