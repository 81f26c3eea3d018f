/*
 * Read-only description of a registered device. It holds identity (id, uid), platform and agent
 * details, maker, name, OS and OS version, creation and last-login dates, and an active flag. The
 * class has no setters or constructor, so each getter returns whatever was put into the fields,
 * and unset ones are null, 0 or false.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class Device {
    private int id;
    private String platform;
    private String uid;
    private String agent;
    private String agentVersion;
    private String maker;
    private String name;
    private String os;
    private String osVersion;

    private Date createdAt;
    private Date lastLoggedAt;
    private boolean active;

    public int getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * DevicesList compares this with String.equals, so uid matching is exact and case-sensitive.
     */
    public String getUid() {
        return uid;
    }

    public String getAgent() {
        return agent;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getMaker() {
        return maker;
    }

    public String getName() {
        return name;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getLastLoggedAt() {
        return lastLoggedAt;
    }

    public boolean isActive() {
        return active;
    }
}
