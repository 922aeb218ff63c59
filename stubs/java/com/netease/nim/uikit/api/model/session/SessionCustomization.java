// Stand-in for NetEase NIM UI kit's SessionCustomization: the chat's toolbar option buttons, carried
// in the "customization" intent extra and handed to P2PMessageActivity.addRightCustomViewOnActionBar.
package com.netease.nim.uikit.api.model.session;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionCustomization implements Serializable {

    // Right-side toolbar buttons of the chat, in display order.
    public ArrayList<OptionsButton> buttons;

    public static abstract class OptionsButton implements Serializable {
        // Drawable id of the button's icon.
        public int iconId;

        public abstract void onClick(Context context, View view, String sessionId);
    }
}
