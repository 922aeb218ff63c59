// Stand-in for NetEase NIM SDK's AuthService: login state of the in-process IM stand-in.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.RequestCallback;

public interface AuthService {
    /** Succeeds on the calling thread for a non-empty account and token, else fails with 302. */
    void login(LoginInfo info, RequestCallback<LoginInfo> callback);

    void logout();

    /** The current login, or null when logged out. */
    LoginInfo getLoginInfo();
}
