/*
 * Holds a now timestamp and a list of Epg items.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class Epgs {

    private Date now;
    private List<Epg> lives;

    public Date getNow() {
        return now;
    }

    /**
     * The no-argument constructor leaves lives null, so this getter creates an empty list on first
     * call and keeps it.
     */
    public List<Epg> getLives() {
        if (lives == null)
            lives = Lists.newArrayList();
        return lives;
    }

    /**
     * Starts with an empty list, so getLives need not create one.
     */
    public Epgs(final Date now) {
        this.lives = Lists.newArrayList();
        this.now = now;
    }

    public Epgs() {

    }
}
