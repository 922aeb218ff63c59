package com.dorvorix.app.im.webservice.response;

/**
 * Model of getUserQueueByGroup: the caller's queue entry in a group (queueId 0 when not queueing), its rank including the caller, and the notice text.
 */
public class QueueByGroupData {

    private int queueId;
    private int rank;
    private String tips;

    public int getQueueId() {
        return queueId;
    }

    public int getRank() {
        return rank;
    }

    public String getTips() {
        return tips;
    }
}
