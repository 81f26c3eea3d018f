/*
 * Holds one recording: its id, pending flag, linked EpgProgram, recording and service names and
 * start time, the last kept as a raw string. Fields are private with getters only and no
 * constructor or setters, so values can only be set reflectively; toString prints each through its
 * getter.
 */
package pl.prilatro.obvolor.portal.models;

public class Recording {
    private int id;
    private boolean pending;
    private EpgProgram epg;
    private String recordingName;
    private String serviceName;
    private String startTime;

    @Override
    public String toString() {
        return "Recording(id=" + this.getId() + ", pending=" + this.isPending() + ", epg=" + this.getEpg() + ", recordingName=" + this.getRecordingName() + ", serviceName=" + this.getServiceName() + ", startTime=" + this.getStartTime() + ")";
    }

    public int getId() {
        return this.id;
    }

    public boolean isPending() {
        return this.pending;
    }

    public EpgProgram getEpg() {
        return this.epg;
    }

    public String getRecordingName() {
        return this.recordingName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getStartTime() {
        return this.startTime;
    }
}
