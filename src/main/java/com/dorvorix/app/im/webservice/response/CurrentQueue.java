/*
 * Serializable holder for one queue entry, with plain accessors for each field. getAttachment and
 * getSessionsDate create their object lazily on first call and store it, so neither returns null
 * unless a setter later stores null. getSessionsDate copies the queue's current target, group and
 * organisation fields into a new SessionsDate the first time; later setter calls on those fields
 * do not change the stored copy.
 */
package com.dorvorix.app.im.webservice.response;

import com.dorvorix.app.im.session.extension.QueueAttachment;

import java.io.Serializable;

public class CurrentQueue implements Serializable {

    private int queueId;

    private long targetGroupId;

    private int targetImOrgId;

    private int targetOrgId;

    private String accId;

    private String targetOrgName;

    private int targetOrgType;

    public String getStartQueueTime() {
        return startQueueTime;
    }

    public void setStartQueueTime(String startQueueTime) {
        this.startQueueTime = startQueueTime;
    }

    /**
     * Kept apart from startQueueTimeMills; only the millisecond value feeds the SessionsDate start
     * time.
     */
    private String startQueueTime;

    private long startQueueTimeMills;

    private int rank;

    /**
     * Cached snapshot built by getSessionsDate, or the value last passed to setSessionsDate.
     */
    private SessionsDate sessionsDate;

    private QueueAttachment attachment;

    private String targetGroupName;//部门

    private String groupShowName;

    private int orgVip;

    private String toOrganizationName;//商家头衔

    public String getToOrganizationName() {
        return toOrganizationName;
    }

    public void setToOrganizationName(String toOrganizationName) {
        this.toOrganizationName = toOrganizationName;
    }

    public int getOrgVip() {
        return orgVip;
    }

    public void setOrgVip(int orgVip) {
        this.orgVip = orgVip;
    }

    public String getGroupShowName() {
        return groupShowName;
    }

    public void setGroupShowName(String groupShowName) {
        this.groupShowName = groupShowName;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public long getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(long targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public int getTargetImOrgId() {
        return targetImOrgId;
    }

    public void setTargetImOrgId(int targetImOrgId) {
        this.targetImOrgId = targetImOrgId;
    }

    public int getTargetOrgId() {
        return targetOrgId;
    }

    public void setTargetOrgId(int targetOrgId) {
        this.targetOrgId = targetOrgId;
    }

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public String getTargetOrgName() {
        return targetOrgName;
    }

    public void setTargetOrgName(String targetOrgName) {
        this.targetOrgName = targetOrgName;
    }

    public int getTargetOrgType() {
        return targetOrgType;
    }

    public void setTargetOrgType(int targetOrgType) {
        this.targetOrgType = targetOrgType;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public QueueAttachment getAttachment() {
        // The created instance is stored, so later calls return the same object.
        if(attachment==null){
            attachment = new QueueAttachment();
        }
        return attachment;
    }

    public long getStartQueueTimeMills() {
        return startQueueTimeMills;
    }

    public void setStartQueueTimeMills(long startQueueTimeMills) {
        this.startQueueTimeMills = startQueueTimeMills;
    }

    /**
     * Passing null makes the next getAttachment create a fresh empty attachment.
     */
    public void setAttachment(QueueAttachment attachment) {
        this.attachment = attachment;
    }

    public String getTargetGroupName() {
        return targetGroupName;
    }

    public void setTargetGroupName(String targetGroupName) {
        this.targetGroupName = targetGroupName;
    }

    /**
     * Built only once: if setTargetGroupId runs after the first call, the returned SessionsDate
     * keeps the old group id.
     */
    public SessionsDate getSessionsDate(){
        if(sessionsDate==null){
            sessionsDate = new SessionsDate();
            sessionsDate.setStartTime(startQueueTimeMills);
            sessionsDate.setToGroupId(targetGroupId);
            sessionsDate.setToImOrganizationId(targetImOrgId);
            sessionsDate.setToGroupName(targetGroupName);
            sessionsDate.setToOrganizationName(toOrganizationName);
            sessionsDate.setGroupShowName(groupShowName);
            // The user show name is filled from groupShowName too, so both show names are equal.
            sessionsDate.setUserShowName(groupShowName);
            // Concatenation yields the decimal string, e.g. targetOrgId 42 becomes "42", and an
            // unset 0 becomes "0".
            sessionsDate.setToOrganizationId(targetOrgId+"");
            sessionsDate.setToOrganizationType(targetOrgType);
            sessionsDate.setOrgVip(orgVip);
            sessionsDate.setTo(accId);
        }
        return sessionsDate;
    }

    /**
     * Passing null makes the next getSessionsDate rebuild the snapshot from the current field
     * values.
     */
    public void setSessionsDate(SessionsDate sessionsDate) {
        this.sessionsDate = sessionsDate;
    }
}
