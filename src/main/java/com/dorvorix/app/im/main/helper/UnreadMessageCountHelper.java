package com.dorvorix.app.im.main.helper;

import com.dorvorix.app.im.entity.BtrRecentContact;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.List;

/**
 * Clears the NIM unread counts of a contact's IM sessions before its chat opens.
 */
public class UnreadMessageCountHelper {

    public static void clearUnreadCount(List<String> sessionIds) {
        if (sessionIds == null) {
            return;
        }
        MsgService service = NIMClient.getService(MsgService.class);
        for (String account : sessionIds) {
            service.clearUnreadCount(account, SessionTypeEnum.P2P);
        }
    }

    /**
     * Brings the contact's unread count to 0: its peer account and every session of it.
     */
    public static void clearUnreadCountForce(BtrRecentContact contact) {
        if (contact == null) {
            return;
        }
        clearUnreadCount(contact.getUnreadSessionIds());
        if (contact.getContactId() != null) {
            NIMClient.getService(MsgService.class).clearUnreadCount(contact.getContactId(), SessionTypeEnum.P2P);
        }
    }
}
