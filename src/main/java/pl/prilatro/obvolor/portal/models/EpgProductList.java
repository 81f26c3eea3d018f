/*
 * Wraps an EpgProducts page with a now timestamp; only epgs can be replaced afterwards, through
 * setEpgs.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

import lombok.ToString;

@ToString
public class EpgProductList {
    private Date now;
    private EpgProducts epgs;

    public Date getNow() {
        return now;
    }

    public void setEpgs(EpgProducts epgs) {
        this.epgs = epgs;
    }

    public EpgProducts getEpgs() {
        return epgs;
    }
}
