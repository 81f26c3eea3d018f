/*
 * Holds a subscriber's account details along with a nested status that carries agreements, limits
 * and device flags. Where the code checks for null, list accessors return a new empty list
 * instead. Status-derived checks report false when no status is present. Role and Packet are inner
 * classes, and role names are flattened into a list of strings.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class SubscriberDetail {

    @Getter
    private int id;
    @Getter
    private String email;
    @Getter
    private String firstName;
    @Getter
    private String lastName;
    @Getter
    private Date createdAt;
    @Getter
    private String login;
    @Getter
    private List<Role> roles;

    @Getter
    private SubscriberStatus status;

    private String msisdn;
    @Getter
    private String token;
    @Getter
    private boolean recordingEnabled;
    @Getter
    private List<Packet> packets;

    private boolean parentalControlEnabled;
    @Getter
    private boolean hideUnavailable;

    @Getter
    private List<String> notificationTopics;


    /**
     * Lombok generates no getter where a method with that name already exists, so these
     * hand-written accessors are the ones in effect.
     */
    public boolean isParentalControlEnabled() {
        return parentalControlEnabled;
    }

    public boolean isHideUnavailable() {
        return hideUnavailable;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    public List<String> getNotificationTopics() {
        if(notificationTopics == null)
            return Lists.newArrayList();
        return notificationTopics;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public List<Limit> getLimits() {
        // Reads SubscriberStatus fields directly, which the shared package allows.
        return status != null && status.limits != null ? status.limits : Lists.<Limit>newArrayList();
    }

    public SubscriberStatus getStatus() {
        return status;
    }

    public boolean areAllAgreementsAccepted() {
        // With no status, agreements count as not all accepted.
        if (status == null) return false;
        return !status.missingAgreements;
    }

    public boolean isDeviceCreated() {
        if (status == null) return false;
        return status.deviceExists;
    }

    public List<Agreement> getAgreements() {
        return status != null && status.agreements != null ? status.agreements : Lists.<Agreement>newArrayList();
    }

    public String getMsisdn() {
        return msisdn;
    }

    public List<String> getRoleNames() {
        if (roles == null) return Lists.newArrayList();
        // Iterables.transform returns a lazy view. Copying it into a new ArrayList fixes the names
        // at call time, and a role with a null name yields a null entry.
        return Lists.newArrayList(Iterables.transform(roles, new Function<Role, String>() {
            @Override
            public String apply(Role role) {
                return role.name;
            }
        }));
    }

    public class Role {
        String name;
    }

    public class Packet {
        String title;

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    public String toString() {
        return ToStringHelper.toJson(this);
    }
}
