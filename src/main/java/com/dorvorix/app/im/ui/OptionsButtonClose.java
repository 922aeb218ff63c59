package com.dorvorix.app.im.ui;

import android.content.Context;
import android.view.View;

import com.netease.nim.uikit.api.model.session.SessionCustomization;

/**
 * The chat's close button. The chat screens handle its tap themselves (the disconnect dialog).
 */
public class OptionsButtonClose extends SessionCustomization.OptionsButton {

    // Close icon supplied by the host (BTR_IM_Util.init).
    public static int customIconId;

    public OptionsButtonClose() {
        iconId = customIconId;
    }

    @Override
    public void onClick(Context context, View view, String sessionId) {
    }
}
