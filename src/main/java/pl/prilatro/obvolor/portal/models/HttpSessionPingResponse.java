/*
 * Two long values, now and till, returned as stored, with a Lombok-generated toString.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.ToString;

@ToString
public class HttpSessionPingResponse {
    private long now;
    private long till;

    public long getNow() {
        return now;
    }

    public long getTill() {
        return till;
    }
}
