// Stand-in for NetEase NIM UI kit's ModuleProxy: what the input and list panels ask of their chat
// (MessageFragment implements it).
package com.netease.nim.uikit.business.session.module;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface ModuleProxy {

    boolean sendMessage(IMMessage message);

    boolean sendURLStickerMessage(String to, String memeId, String memePackId);

    void shouldCollapseInputPanel();

    void onMoreCheckForwardButtonClick();
}
