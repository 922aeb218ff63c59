package com.dorvorix.app.im.webservice.response;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * One message of a forwarded chat record (getForwardChatRecordData). msgType is "TEXT" (text in
 * body), "PICTURE", "FILE", "VIDEO" or "CUSTOM" (attach JSON); the attachment is built locally.
 */
public class ForwardChatRecordEntity {

    private String msgType;
    private String attach;
    private String body;
    private String msgIdClient;
    private long msgTimestamp;
    private String fromNick;
    private transient MsgAttachment attachment;

    public String getMsgType() {
        return msgType;
    }

    public String getAttach() {
        return attach;
    }

    public String getBody() {
        return body;
    }

    public String getMsgIdClient() {
        return msgIdClient;
    }

    public long getMsgTimestamp() {
        return msgTimestamp;
    }

    public String getFromNick() {
        return fromNick;
    }

    public MsgAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }
}
