package com.dorvorix.app.im.session.extension;

/**
 * 引用消息: a reply that quotes another message.
 */
public class QuoteAttachment extends CustomAttachment {

    public QuoteAttachment() {
        super(CustomAttachment.QUOTE);
    }
}
