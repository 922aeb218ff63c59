// Stand-in for NetEase NIM SDK's RecentContact: one entry of the recent-session list.
package com.netease.nimlib.sdk.msg.model;

public interface RecentContact {
    String getContactId();

    /** Time of the latest message in ms. */
    long getTime();

    int getUnreadCount();
}
