package com.dorvorix.app.im.session.extension;

/**
 * 自动回复: an automatic reply.
 */
public class AutoAttachment extends CustomAttachment {

    public AutoAttachment() {
        super(CustomAttachment.AUTO);
    }
}
