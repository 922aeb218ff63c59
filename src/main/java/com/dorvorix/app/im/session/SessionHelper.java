package com.dorvorix.app.im.session;

import com.dorvorix.app.im.session.extension.OrderAttachment;
import com.dorvorix.app.im.session.viewholder.MsgViewHolderFile;
import com.dorvorix.app.im.session.viewholder.MsgViewHolderOrder;
import com.dorvorix.app.im.ui.OptionsButtonClose;
import com.dorvorix.app.im.ui.OptionsButtonPhone;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderFactory;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;

import java.util.ArrayList;

/**
 * The project's chat customization and its message view holders.
 */
public class SessionHelper {

    /**
     * Registers the project's message rows with the UI kit: file messages use MsgViewHolderFile,
     * order cards MsgViewHolderOrder. Called once from BTR_IM.init.
     */
    public static void init() {
        MsgViewHolderFactory.register(FileAttachment.class, MsgViewHolderFile.class);
        MsgViewHolderFactory.register(OrderAttachment.class, MsgViewHolderOrder.class);
    }

    /**
     * The P2P chat's customization: a close button and a phone button on the toolbar.
     */
    public static SessionCustomization getP2pCustomization() {
        SessionCustomization customization = new SessionCustomization();
        customization.buttons = new ArrayList<>();
        customization.buttons.add(new OptionsButtonClose());
        customization.buttons.add(new OptionsButtonPhone());
        return customization;
    }
}
