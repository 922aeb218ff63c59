package com.dorvorix.app.im;

import com.dorvorix.app.im.webservice.WebService;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * Static facade over the IM SDK, the UI kit and the business server.
 */
public class BTR_IM {

    /** App variant: "merchant" selects the merchant chats and routes. */
    public static String APP_FLAG = "";
    /** Channel id, sent as "source". */
    public static int CHANNEL;
    /** Drawable of the outgoing-message bubble. */
    public static int messageRightBackground;

    /** Base URL of the business server that WebService calls. */
    public static void setHost(String host) {
        WebService.setHost(host);
    }

    /** The current IM login, null when logged out. */
    public static LoginInfo getLoginInfo() {
        return NIMClient.getService(AuthService.class).getLoginInfo();
    }
}
