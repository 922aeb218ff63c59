package com.dorvorix.app.im.entity;

import com.dorvorix.app.im.webservice.response.CurrentQueue;
import com.dorvorix.app.im.webservice.response.SessionsDate;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the recent-contacts list: the sessions with one agent or group (history, current),
 * the user's queue entry there, and the names shown. It travels in intents, so the latest IM
 * message is transient.
 */
public class BtrRecentContact implements RecentContact, Serializable {

    private int organizationType;
    private List<SessionsDate> historySessions = new ArrayList<>();
    private SessionsDate currentSession;
    private CurrentQueue currentQueue;
    private String toOrganizationName;
    private String groupShowName;
    private String userShowName;
    private String groupName;
    private String toNickName;
    private String tempTargetAccId;
    private long groupId;
    private transient IMMessage latestMessage;

    public BtrRecentContact() {
    }

    /**
     * An independent copy: its history list is its own, so changing the copy (e.g. dropping its
     * latest message before it goes into an intent) leaves the original intact.
     */
    public static BtrRecentContact copy(BtrRecentContact source) {
        BtrRecentContact c = new BtrRecentContact();
        c.organizationType = source.organizationType;
        c.historySessions = new ArrayList<>(source.historySessions);
        c.currentSession = source.currentSession;
        c.currentQueue = source.currentQueue;
        c.toOrganizationName = source.toOrganizationName;
        c.groupShowName = source.groupShowName;
        c.userShowName = source.userShowName;
        c.groupName = source.groupName;
        c.toNickName = source.toNickName;
        c.tempTargetAccId = source.tempTargetAccId;
        c.groupId = source.groupId;
        c.latestMessage = source.latestMessage;
        return c;
    }

    public void setLatestMessage(IMMessage latestMessage) {
        this.latestMessage = latestMessage;
    }

    /**
     * The current session if set, else the newest history session, else the session the queue
     * entry stands for (a contact that only queues still has a target group and account).
     */
    public SessionsDate getLatestSession() {
        if (currentSession != null) {
            return currentSession;
        }
        if (!historySessions.isEmpty()) {
            return historySessions.get(historySessions.size() - 1);
        }
        return currentQueue != null ? currentQueue.getSessionsDate() : null;
    }

    /**
     * The peer account: the latest session's, else the temporary target.
     */
    @Override
    public String getContactId() {
        SessionsDate latest = getLatestSession();
        return latest != null && latest.getTo() != null && !latest.getTo().isEmpty() ? latest.getTo() : tempTargetAccId;
    }

    /**
     * Sort time in ms: the latest IM message's, else the latest session's start or end, whichever
     * is later.
     */
    @Override
    public long getTime() {
        if (latestMessage != null) {
            return latestMessage.getTime();
        }
        SessionsDate latest = getLatestSession();
        return latest == null ? 0 : Math.max(latest.getStartTime(), latest.getEndTime());
    }

    /**
     * Unread messages over the IM sessions of this contact (getUnreadSessionIds).
     */
    @Override
    public int getUnreadCount() {
        List<String> ids = getUnreadSessionIds();
        int count = 0;
        for (RecentContact contact : NIMClient.getService(MsgService.class).queryRecentContacts()) {
            if (ids.contains(contact.getContactId())) {
                count += contact.getUnreadCount();
            }
        }
        return count;
    }

    /**
     * The IM accounts this contact has talked with: every session's peer and the queue's account.
     */
    public List<String> getUnreadSessionIds() {
        List<SessionsDate> all = new ArrayList<>(historySessions);
        if (currentSession != null) {
            all.add(currentSession);
        }
        if (currentQueue != null) {
            all.add(currentQueue.getSessionsDate());
        }
        List<String> ids = new ArrayList<>();
        for (SessionsDate s : all) {
            if (s.getTo() != null && !s.getTo().isEmpty() && !ids.contains(s.getTo())) {
                ids.add(s.getTo());
            }
        }
        return ids;
    }

    public int getOrganizationType() {
        return organizationType;
    }

    public void setOrganizationType(int organizationType) {
        this.organizationType = organizationType;
    }

    public void addHistorySessions(SessionsDate sessionsDate) {
        historySessions.add(sessionsDate);
    }

    public List<SessionsDate> getHistorySessions() {
        return historySessions;
    }

    public SessionsDate getCurrentSession() {
        return currentSession;
    }

    /**
     * Clearing the current session (the chat ended it) keeps it as the newest history session, so
     * getLatestSession still names the group and peer to reconnect to.
     */
    public void setCurrentSession(SessionsDate currentSession) {
        if (currentSession == null && this.currentSession != null) {
            historySessions.add(this.currentSession);
        }
        this.currentSession = currentSession;
    }

    public CurrentQueue getCurrentQueue() {
        return currentQueue;
    }

    public void setCurrentQueue(CurrentQueue currentQueue) {
        this.currentQueue = currentQueue;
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getToNickName() {
        return toNickName;
    }

    public void setToNickName(String toNickName) {
        this.toNickName = toNickName;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getTempTargetAccId() {
        return tempTargetAccId;
    }

    public void setTempTargetAccId(String tempTargetAccId) {
        this.tempTargetAccId = tempTargetAccId;
    }
}
