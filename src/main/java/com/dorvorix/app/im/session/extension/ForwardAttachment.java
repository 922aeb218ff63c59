package com.dorvorix.app.im.session.extension;

/**
 * 转发消息: a forwarded chat record.
 */
public class ForwardAttachment extends CustomAttachment {

    public ForwardAttachment() {
        super(CustomAttachment.FORWARD);
    }
}
