// Stand-in for NetEase NIM SDK's MsgService: sending, storing and querying messages of the in-process IM stand-in.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public interface MsgService {
    /** Chatting account meaning "no chat open"; passed with SessionTypeEnum.None. */
    String MSG_CHATTING_ACCOUNT_NONE = "none";

    /** Marks the chat on screen: its incoming messages are not counted as unread. */
    void setChattingAccount(String account, SessionTypeEnum sessionType);

    /** Stores and sends the message; its status goes sending -> success, reported to msg-status observers. */
    void sendMessage(IMMessage msg, boolean resend);

    /** The newest {@code limit} messages of the session, oldest first. */
    List<IMMessage> queryMessageList(String account, SessionTypeEnum sessionType, int limit);

    /** Recent contacts, newest first. */
    List<RecentContact> queryRecentContacts();

    int getTotalUnreadCount();

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    /** Saves the message's local extension. */
    void updateIMMessage(IMMessage msg);

    /** Fetches the FileAttachment's url to getPathForSave() in the background, reporting progress. */
    void downloadAttachment(IMMessage msg, boolean thumb);
}
