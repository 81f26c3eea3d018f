/*
 * Holds a reminder for an EPG programme and exposes that programme's fields through flat getters,
 * so callers read title, channel, genre and times from the reminder itself. Lombok's @Data
 * generates accessors, equals, hashCode and toString for the declared fields.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

import lombok.Data;

@Data
public class Reminder {
    private int id;
    String type;
    private Date notifyAt;
    private Date createdAt;
    private EpgProgram data;

    public EpgProgram getEpgProgramme() {
        return data;
    }

    public String getLogoUrl() {
        // Only the logo lookup guards against a missing programme or channel. The other programme
        // getters dereference data directly, so they need it set.
        if (data == null) return null;
        if (data.getLive() == null) return null;
        return data.getLive().getLogo();
    }

    public int getLiveEpgProgrammeId() {
        return data.getId();
    }

    public int getLiveId() {
        return data.getLiveId();
    }

    public String getLiveEpgProgrammeTitle() {
        return data.getTitle();
    }

    public String getGenre() {
        return data.getGenre();
    }

    public Date getProgramDate() {
        return data.getSince();
    }

    public Date getProgramDateEnd() {
        return data.getTill();
    }

    public String getLiveTitle() {
        return data.getLiveTitle();
    }

    public String getEpisodeNumberAsString() {
        return null;
    }

    public String getSeasonNumberAsString() {
        return null;
    }
}
