package com.dorvorix.app.im.session.actions;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.actions.PickFileAction;

/**
 * Input-bar action: pick an image and send it as an image message.
 */
public class ImageAction extends PickFileAction {

    public ImageAction() {
        super(R.string.nim_action_image, "image/*");
    }
}
