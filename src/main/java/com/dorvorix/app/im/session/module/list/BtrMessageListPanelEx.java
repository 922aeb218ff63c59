package com.dorvorix.app.im.session.module.list;

import android.view.View;

import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nim.uikit.business.session.module.list.MessageListPanelEx;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Iterator;
import java.util.Map;

/**
 * The project's message list: it can report its last message and drop the messages sent while
 * queueing.
 */
public class BtrMessageListPanelEx extends MessageListPanelEx {

    public BtrMessageListPanelEx(Container container, View rootView, IMMessage anchor, boolean recordOnly, boolean remote) {
        super(container, rootView, anchor, recordOnly, remote);
    }

    /**
     * The newest listed message, or null when the list is empty.
     */
    public IMMessage getLastMessage() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /**
     * Removes the messages sent while queueing under this queue id (remote extension "queueId").
     */
    public void removeQueueingSendMessage(int queueId) {
        Iterator<IMMessage> iterator = items.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> extension = iterator.next().getRemoteExtension();
            Object id = extension == null ? null : extension.get("queueId");
            if (id instanceof Number && ((Number) id).intValue() == queueId) {
                iterator.remove();
            }
        }
        refreshMessageList();
    }
}
