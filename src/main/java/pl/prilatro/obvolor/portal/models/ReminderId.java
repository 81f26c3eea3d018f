/*
 * Wraps one EPG programme id in an immutable object that identifies a reminder.
 */
package pl.prilatro.obvolor.portal.models;

public class ReminderId {
    private final int liveEpgProgrammeId;

    public ReminderId(int liveEpgProgrammeId) {
        this.liveEpgProgrammeId = liveEpgProgrammeId;
    }
}
