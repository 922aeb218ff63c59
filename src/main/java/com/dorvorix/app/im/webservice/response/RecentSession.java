package com.dorvorix.app.im.webservice.response;

import java.util.List;
import java.util.Map;

/**
 * Model of getClientRecentSessionWithName: the caller's history and current sessions, its own
 * organization type and group id, and the merchant name of each target group.
 */
public class RecentSession {

    private List<SessionsDate> historySessions;
    private List<SessionsDate> currentSessions;
    private int originationType;
    private Map<Long, String> targetNameMap;
    private long groupId;

    public List<SessionsDate> getHistorySessions() {
        return historySessions;
    }

    public List<SessionsDate> getCurrentSessions() {
        return currentSessions;
    }

    public int getOriginationType() {
        return originationType;
    }

    /**
     * Group id to merchant name.
     */
    public Map<Long, String> getTargetNameMap() {
        return targetNameMap;
    }

    public long getGroupId() {
        return groupId;
    }
}
