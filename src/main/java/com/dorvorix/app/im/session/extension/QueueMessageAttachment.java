package com.dorvorix.app.im.session.extension;

/**
 * 排队消息: a message sent to the user while queueing; the chat drops it from incoming lists.
 */
public class QueueMessageAttachment extends CustomAttachment {

    public QueueMessageAttachment() {
        super(CustomAttachment.QUEUE_MESSAGE);
    }
}
