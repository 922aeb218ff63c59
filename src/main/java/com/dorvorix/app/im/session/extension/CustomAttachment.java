package com.dorvorix.app.im.session.extension;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * Base of the project's custom message attachments. On the wire a custom message is
 * {"type": "<type>", "content": {...}}; CustomAttachParser picks the class by "type".
 * The content object is kept as JSON text, so the attachment stays Serializable.
 */
public abstract class CustomAttachment implements MsgAttachment {

    protected final String type;
    protected String content;

    protected CustomAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Fills the attachment from the "content" object (null when absent).
     */
    public void fromJson(JSONObject data) {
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
