package com.dorvorix.app.im.session.extension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Rebuilds a custom attachment from its JSON, {"type": ..., "content": {...}}, choosing the class
 * by "type". Unknown or malformed JSON gives null.
 */
public class CustomAttachParser {

    public static final String ORDER = "order";
    public static final String QUEUE_MESSAGE = "queue";
    public static final String DISCONNECT = "disconnect";
    public static final String TIMEOUT = "timeout";
    public static final String TRANSFER_ORIGIN = "transferOrigin";
    public static final String TRANSFER_TARGET = "transferTarget";
    public static final String FORWARD = "forward";
    public static final String AUTO = "auto";
    public static final String QUOTE = "quote";
    public static final String MEME = "meme";

    public static CustomAttachment parse(String json) {
        JSONObject object;
        try {
            object = JSON.parseObject(json);
        } catch (Exception e) {
            return null;
        }
        if (object == null) {
            return null;
        }
        CustomAttachment attachment = create(object.getString("type"));
        if (attachment != null) {
            attachment.fromJson(object.getJSONObject("content"));
        }
        return attachment;
    }

    private static CustomAttachment create(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case ORDER:
                return new OrderAttachment();
            case QUEUE_MESSAGE:
                return new QueueMessageAttachment();
            case DISCONNECT:
                return new DisconnectAttachment();
            case TIMEOUT:
                return new TimeoutAttachment();
            case TRANSFER_ORIGIN:
                return new TransferOriginAttachment();
            case TRANSFER_TARGET:
                return new TransferTargetAttachment();
            case FORWARD:
                return new ForwardAttachment();
            case AUTO:
                return new AutoAttachment();
            case QUOTE:
                return new QuoteAttachment();
            case MEME:
                return new MEMEAttachment();
            default:
                return null;
        }
    }
}
