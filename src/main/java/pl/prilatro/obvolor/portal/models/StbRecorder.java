/*
 * Identifies a set-top-box recorder by numeric id and external uid, read-only.
 */
package pl.prilatro.obvolor.portal.models;

public class StbRecorder {

    private int id;
    private String externalUid;

    public int getId() {
        return id;
    }

    public String getExternalUid() {
        return externalUid;
    }
}
