/*
 * Pairs a now timestamp with a single Epg; neither has a setter.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class EpgDetailsResponse {
    private Date now;
    private Epg live;

    public Date getNow() {
        return now;
    }

    public Epg getLive() {
        return live;
    }
}
