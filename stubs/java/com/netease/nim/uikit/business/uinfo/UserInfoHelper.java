// Stand-in for NetEase NIM UI kit's UserInfoHelper: display name of an account. The stand-in has no
// user-info service, so the name is the nickname the account last sent under, else the account.
package com.netease.nim.uikit.business.uinfo;

import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public final class UserInfoHelper {

    private UserInfoHelper() {
    }

    public static String getUserName(String account) {
        if (TextUtils.isEmpty(account)) {
            return account;
        }
        List<IMMessage> messages = NIMClient.getService(MsgService.class).queryMessageList(account, SessionTypeEnum.P2P, 100);
        for (int i = messages.size() - 1; i >= 0; i--) {
            IMMessage message = messages.get(i);
            if (account.equals(message.getFromAccount()) && !TextUtils.isEmpty(message.getFromNick())) {
                return message.getFromNick();
            }
        }
        return account;
    }
}
