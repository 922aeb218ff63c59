package com.dorvorix.app.im.webservice.response;

/**
 * Model of querySystemAccount: the system account that queued messages are readdressed to, and whether queue caching is on.
 */
public class SystemAccountData {

    private String account;
    private boolean queueCachedOpen;

    public String getAccount() {
        return account;
    }

    public boolean isQueueCachedOpen() {
        return queueCachedOpen;
    }
}
