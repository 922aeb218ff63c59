package com.dorvorix.app.im.session.actions;

import com.netease.nim.uikit.R;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

/**
 * Input-bar action: pick an image and send it as an image message.
 */
public class ImageAction extends PickMediaAction {

    public ImageAction() {
        super(R.string.nim_action_image, "image/*");
    }

    @Override
    protected IMMessage buildMessage(File file, String displayName) {
        return MessageBuilder.createImageMessage(getAccount(), getSessionType(), file, displayName);
    }
}
