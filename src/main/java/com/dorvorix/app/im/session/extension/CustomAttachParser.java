/*
 * Turns a custom message's JSON back into a CustomAttachment. parse reads the object, create picks
 * the subclass from its "type" string, and the new attachment then fills itself from the "content"
 * object. A parse exception, a null object or an unrecognised type all yield null, so callers must
 * handle null.
 */
package com.dorvorix.app.im.session.extension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Rebuilds a custom attachment from the JSON a custom message carries,
 * {"type": ..., "content": {...}}, choosing the class by "type" (what the IM cloud's custom
 * messages hold). Unknown or malformed JSON gives null.
 */
public class CustomAttachParser {

    public static CustomAttachment parse(String json) {
        JSONObject object;
        try {
            // Malformed text makes fastjson throw, and that is caught as a RuntimeException; a
            // null result is treated below as no attachment.
            object = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return null;
        }
        CustomAttachment attachment = object == null ? null : create(object.getString("type"));
        if (attachment != null) {
            // fromJson also runs when "content" is absent, receiving null, so the attachment is
            // left without content.
            attachment.fromJson(object.getJSONObject("content"));
        }
        return attachment;
    }

    private static CustomAttachment create(String type) {
        // A null type is mapped to "" because switching on a null String throws
        // NullPointerException; "" matches no case. For example {"type":"quote"} gives a
        // QuoteAttachment, and an unknown type gives null.
        switch (type == null ? "" : type) {
            case CustomAttachment.ORDER:
                return new OrderAttachment();
            case CustomAttachment.QUEUE_MESSAGE:
                return new QueueMessageAttachment();
            case CustomAttachment.DISCONNECT:
                return new DisconnectAttachment();
            case CustomAttachment.TIMEOUT:
                return new TimeoutAttachment();
            case CustomAttachment.TRANSFER_ORIGIN:
                return new TransferOriginAttachment();
            case CustomAttachment.TRANSFER_TARGET:
                return new TransferTargetAttachment();
            case CustomAttachment.FORWARD:
                return new ForwardAttachment();
            case CustomAttachment.AUTO:
                return new AutoAttachment();
            case CustomAttachment.QUOTE:
                return new QuoteAttachment();
            case CustomAttachment.MEME:
                return new MEMEAttachment();
            default:
                return null;
        }
    }
}
