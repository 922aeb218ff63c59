package com.dorvorix.app.im.session.extension;

/**
 * The session timed out; handled like DisconnectAttachment.
 */
public class TimeoutAttachment extends CustomAttachment {

    public TimeoutAttachment() {
        super(CustomAttachment.TIMEOUT);
    }
}
