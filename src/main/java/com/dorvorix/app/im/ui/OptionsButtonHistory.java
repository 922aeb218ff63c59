package com.dorvorix.app.im.ui;

import android.content.Context;
import android.view.View;

import com.netease.nim.uikit.api.model.session.SessionCustomization;

/**
 * A history button a host may add to a customization. The chat screens call onClick with
 * "<account>&groupId=<group id>"; the kit has no history screen to open, so nothing happens.
 */
public class OptionsButtonHistory extends SessionCustomization.OptionsButton {

    // History icon supplied by the host (BTR_IM_Util.init).
    public static int customIconId;

    public OptionsButtonHistory() {
        iconId = customIconId;
    }

    @Override
    public void onClick(Context context, View view, String sessionId) {
    }
}
