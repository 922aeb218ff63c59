// Stand-in for NetEase NIM SDK's NIMClient: init and service lookup of the in-process IM stand-in (no cloud).
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.mixpush.MixPushConfig;

public class NIMClient {
    private static Context context;

    /** Keeps the application context; vendor push is not rebuilt, so the push config is not used. */
    public static void init(Context context, MixPushConfig config) {
        if (context != null) {
            NIMClient.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** AuthService, MsgService or MsgServiceObserve; null for other classes. */
    public static <T> T getService(Class<T> clazz) {
        return clazz.isInstance(NimCore.INSTANCE) ? clazz.cast(NimCore.INSTANCE) : null;
    }

    public static Context getContext() {
        return context;
    }
}
