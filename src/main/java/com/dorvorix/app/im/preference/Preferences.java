package com.dorvorix.app.im.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.sdk.NIMClient;

/**
 * Local preferences of the logged-in user (the SDK's context, set by BTR_IM.init).
 */
public class Preferences {

    private static final String NAME = "dorvorix_im";
    private static final String KEY_ORGANIZATION_TYPE = "organizationType";
    private static final String KEY_USER_ACCOUNT = "account";

    public static int getOrganizationType(String key) {
        return preferences().getInt(key, 0);
    }

    public static void saveOrganizationType(int organizationType) {
        preferences().edit().putInt(KEY_ORGANIZATION_TYPE, organizationType).apply();
    }

    public static int getVip(String key) {
        return preferences().getInt(key, 0);
    }

    public static String getUserAccount() {
        return preferences().getString(KEY_USER_ACCOUNT, "");
    }

    public static void saveUserAccount(String account) {
        preferences().edit().putString(KEY_USER_ACCOUNT, account).apply();
    }

    private static SharedPreferences preferences() {
        return NIMClient.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
