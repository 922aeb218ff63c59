/*
 * Holds one session as a mutable bean that implements Serializable, so a whole instance can travel
 * in an Intent extra or a Bundle. RecentSession returns lists of it for history and current
 * sessions. Each field has a plain getter and setter with no checks, and the to-prefixed fields
 * describe the other side of the session.
 */
package com.dorvorix.app.im.webservice.response;

import java.io.Serializable;

/**
 * One chat session with an agent or group.
 */
public class SessionsDate implements Serializable {

    /**
     * A long, like toGroupId, startTime and endTime; all four read as 0 when unset.
     */
    private long sessionId;
    private String to;
    private long toGroupId;
    /**
     * Declared before startTime; nothing here checks that endTime is not earlier than startTime,
     * or that either one is set.
     */
    private long endTime;
    private long startTime;
    private String toOrganizationName;
    /**
     * groupShowName and userShowName are kept apart from toGroupName and toNickName. Each field
     * has its own setter, so one can change without the other.
     */
    private String groupShowName;
    private String userShowName;
    private String toNickName;
    private String toGroupName;
    /**
     * One of three organization fields with different types: this int type, an int
     * toImOrganizationId and a String toOrganizationId.
     */
    private int toOrganizationType;
    private int toImOrganizationId;
    private String toOrganizationId;
    /**
     * An int, not a boolean, so its values are whatever numbers the server sends.
     */
    private int orgVip;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getToGroupId() {
        return toGroupId;
    }

    public void setToGroupId(long toGroupId) {
        this.toGroupId = toGroupId;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getToOrganizationName() {
        return toOrganizationName;
    }

    public void setToOrganizationName(String toOrganizationName) {
        this.toOrganizationName = toOrganizationName;
    }

    public String getGroupShowName() {
        return groupShowName;
    }

    public void setGroupShowName(String groupShowName) {
        this.groupShowName = groupShowName;
    }

    public String getUserShowName() {
        return userShowName;
    }

    public void setUserShowName(String userShowName) {
        this.userShowName = userShowName;
    }

    public String getToNickName() {
        return toNickName;
    }

    public void setToNickName(String toNickName) {
        this.toNickName = toNickName;
    }

    public String getToGroupName() {
        return toGroupName;
    }

    public void setToGroupName(String toGroupName) {
        this.toGroupName = toGroupName;
    }

    public int getToOrganizationType() {
        return toOrganizationType;
    }

    public void setToOrganizationType(int toOrganizationType) {
        this.toOrganizationType = toOrganizationType;
    }

    public int getToImOrganizationId() {
        return toImOrganizationId;
    }

    public void setToImOrganizationId(int toImOrganizationId) {
        this.toImOrganizationId = toImOrganizationId;
    }

    public String getToOrganizationId() {
        return toOrganizationId;
    }

    public void setToOrganizationId(String toOrganizationId) {
        this.toOrganizationId = toOrganizationId;
    }

    public int getOrgVip() {
        return orgVip;
    }

    public void setOrgVip(int orgVip) {
        this.orgVip = orgVip;
    }
}
