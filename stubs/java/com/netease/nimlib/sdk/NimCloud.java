// Stand-in for the NetEase IM cloud: what the server would push to this client (incoming messages and
// custom notifications). Tests and the example app call it to play the other side.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class NimCloud {

    /** Stores an incoming message (direction In, status success) and notifies receive and recent-contact observers. */
    public static void deliverMessage(IMMessage msg) {
        NimCore.INSTANCE.receive(msg);
    }

    /** Hands the notification to the custom-notification observers. */
    public static void deliverCustomNotification(CustomNotification notification) {
        if (notification.getTime() == 0) {
            notification.setTime(System.currentTimeMillis());
        }
        NimCore.INSTANCE.notifyCustom(notification);
    }

    /** Logs out and clears messages, unread counts, the chatting account and all observers. */
    public static void reset() {
        NimCore.INSTANCE.reset();
    }
}
