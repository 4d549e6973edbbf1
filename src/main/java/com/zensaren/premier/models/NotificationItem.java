/*
 * Plain data holder for one notification, with a no-argument constructor and a getter and setter
 * for each of its six fields, none of which checks its value.
 */
package com.zensaren.premier.models;

/**
 * One notification; linkType ("W", "L" or "G") and linkData (a JSON object as text) describe the
 * screen a tap opens.
 */
public class NotificationItem {
    /**
     * Stays 0 until setId is called; the five text fields start null.
     */
    private int id;
    private String status;
    private String profilePic;
    private String timeStamp;
    private String linkType;
    private String linkData;

    public NotificationItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * Epoch milliseconds as text.
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    /**
     * Kept as raw text and never parsed here, so it agrees with linkType only as far as the caller
     * that set both.
     */
    public String getLinkData() {
        return linkData;
    }

    public void setLinkData(String linkData) {
        this.linkData = linkData;
    }
}
