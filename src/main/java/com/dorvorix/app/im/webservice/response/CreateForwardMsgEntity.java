/*
 * Gathers the fields of one forward request through setters alone. The class has no getters and no
 * logic, so every field keeps its Java default (null, or 0 for source) until a caller sets it.
 * Nothing here checks that the lists are non-empty or agree with each other.
 */
package com.dorvorix.app.im.webservice.response;

import java.util.List;

/**
 * Request body of createForwardMsg and createCRMForwardMsg. abbreviatedMsg is a raw list: callers pass it as List<String> and as a raw List, and it holds AbbreviatedMsgEntity items.
 */
public class CreateForwardMsgEntity {

    private List<String> msgIds;
    private List<String> targetAccounts;
    private List<String> targetGroupIds;
    private List abbreviatedMsg;
    private String firstDate;
    private String lastDate;
    /**
     * An int, so an unset source reads as 0, not null.
     */
    private int source;
    private String from;
    private String target;
    private String fromGroupId;
    private String originOrganizationType;

    public void setMsgIds(List<String> msgIds) {
        this.msgIds = msgIds;
    }

    public void setTargetAccounts(List<String> targetAccounts) {
        this.targetAccounts = targetAccounts;
    }

    public void setTargetGroupIds(List<String> targetGroupIds) {
        this.targetGroupIds = targetGroupIds;
    }

    /**
     * The raw parameter type lets a caller pass a List<String> or an untyped list of
     * AbbreviatedMsgEntity items without a cast; the element type is never checked.
     */
    public void setAbbreviatedMsg(List abbreviatedMsg) {
        this.abbreviatedMsg = abbreviatedMsg;
    }

    public void setFirstDate(String firstDate) {
        this.firstDate = firstDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setFromGroupId(String fromGroupId) {
        this.fromGroupId = fromGroupId;
    }

    public void setOriginOrganizationType(String originOrganizationType) {
        this.originOrganizationType = originOrganizationType;
    }
}
