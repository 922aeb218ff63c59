package com.dorvorix.app.im.session.extension;

/**
 * 表情: a sticker message.
 */
public class MEMEAttachment extends CustomAttachment {

    public MEMEAttachment() {
        super(CustomAttachment.MEME);
    }
}
