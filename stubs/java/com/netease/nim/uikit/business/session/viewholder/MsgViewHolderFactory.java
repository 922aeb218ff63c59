// Stand-in for NetEase NIM UI kit's message view-holder registry: maps an attachment class to the
// MsgViewHolderBase subclass that draws its messages. Messages without attachment, or whose
// attachment class is not registered, use MsgViewHolderText. The chat list's view types are indexes
// into the holder classes met so far.
package com.netease.nim.uikit.business.session.viewholder;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MsgViewHolderFactory {

    private static final Map<Class<? extends MsgAttachment>, Class<? extends MsgViewHolderBase>> viewHolders = new HashMap<>();
    private static final List<Class<? extends MsgViewHolderBase>> viewTypes = new ArrayList<>();

    static {
        viewTypes.add(MsgViewHolderText.class);
    }

    private MsgViewHolderFactory() {
    }

    /** Messages whose attachment is exactly of class `attach` are drawn by `viewHolder`. */
    public static synchronized void register(Class<? extends MsgAttachment> attach, Class<? extends MsgViewHolderBase> viewHolder) {
        viewHolders.put(attach, viewHolder);
    }

    public static synchronized Class<? extends MsgViewHolderBase> getViewHolderByType(IMMessage message) {
        Class<? extends MsgViewHolderBase> holder = message.getAttachment() == null ? null : viewHolders.get(message.getAttachment().getClass());
        return holder != null ? holder : MsgViewHolderText.class;
    }

    public static synchronized int getViewType(IMMessage message) {
        Class<? extends MsgViewHolderBase> holder = getViewHolderByType(message);
        int type = viewTypes.indexOf(holder);
        if (type < 0) {
            viewTypes.add(holder);
            type = viewTypes.size() - 1;
        }
        return type;
    }

    public static synchronized Class<? extends MsgViewHolderBase> getViewHolderClass(int viewType) {
        return viewTypes.get(viewType);
    }
}
