package com.dorvorix.app.im.session.extension;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Base of the project's custom message attachments. Their JSON is
 * {"type": "<type>", "content": {...}}, which CustomAttachParser reads back. The content object
 * is kept as JSON text, so the attachment stays Serializable.
 */
public abstract class CustomAttachment implements MsgAttachment {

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

    protected final String type;
    protected String content;

    protected CustomAttachment(String type) {
        this.type = type;
    }

    /**
     * Fills the attachment from the "content" object (null when absent).
     */
    protected void fromJson(JSONObject data) {
        content = data == null ? null : data.toJSONString();
        if (data != null) {
            parseData(data);
        }
    }

    protected void parseData(JSONObject data) {
    }

    protected JSONObject packData() {
        return content == null ? null : JSONObject.parseObject(content);
    }

    @Override
    public String toJson(boolean send) {
        JSONObject object = new JSONObject();
        object.put("type", type);
        JSONObject data = packData();
        if (data != null) {
            object.put("content", data);
        }
        return object.toJSONString();
    }
}
