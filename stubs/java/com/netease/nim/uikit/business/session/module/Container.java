// Stand-in for NetEase NIM UI kit's Container: the chat context the panels and actions share (host
// activity, peer account that outgoing messages go to, session type, and the fragment as proxy).
package com.netease.nim.uikit.business.session.module;

import android.app.Activity;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class Container {

    public final Activity activity;
    // Address of outgoing messages; the chat rewrites it when its session moves to another account.
    public String account;
    public SessionTypeEnum sessionType;
    public final ModuleProxy proxy;

    public Container(Activity activity, String account, SessionTypeEnum sessionType, ModuleProxy proxy) {
        this.activity = activity;
        this.account = account;
        this.sessionType = sessionType;
        this.proxy = proxy;
    }
}
