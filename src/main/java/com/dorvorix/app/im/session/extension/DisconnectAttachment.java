package com.dorvorix.app.im.session.extension;

/**
 * The server ended the session; as the last list message it disconnects the chat.
 */
public class DisconnectAttachment extends CustomAttachment {

    public DisconnectAttachment() {
        super(CustomAttachment.DISCONNECT);
    }
}
