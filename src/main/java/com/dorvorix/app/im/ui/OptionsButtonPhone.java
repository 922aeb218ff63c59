package com.dorvorix.app.im.ui;

import android.content.Context;
import android.view.View;

import com.netease.nim.uikit.api.model.session.SessionCustomization;

/**
 * The chat's phone button. The chat screens handle its tap themselves; the two icon ids double as
 * the button's state tag.
 */
public class OptionsButtonPhone extends SessionCustomization.OptionsButton {

    // Icon when the peer has phone numbers.
    public static int phone;
    // Icon when it has none.
    public static int phone_no;

    public OptionsButtonPhone() {
        iconId = phone_no;
    }

    @Override
    public void onClick(Context context, View view, String sessionId) {
    }
}
