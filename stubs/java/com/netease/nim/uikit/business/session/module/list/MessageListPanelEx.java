// Stand-in for NetEase NIM UI kit's MessageListPanelEx: the chat's message list. It shows the local
// history of container.account, adds sent and incoming messages, redraws messages whose status or
// attachment progress changes, and runs multi-select, where every listed message carries a Boolean
// "isCheck" in its local extension.
package com.netease.nim.uikit.business.session.module.list;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListPanelEx {

    private static final int LOAD_LIMIT = 100;
    private static final String IS_CHECK = "isCheck";

    protected final Container container;
    protected final View rootView;
    protected final RecyclerView messageListView;
    // The listed messages, oldest first; the adapter shows this very list.
    protected final List<IMMessage> items = new ArrayList<>();
    protected final MsgAdapter adapter;
    private Map<String, String> showUserNameMap = new HashMap<>();
    private boolean showCheck;

    /**
     * Shows the newest local messages of container.account. The stand-in has no remote history or
     * record-only mode and always opens at the newest message, so anchor, recordOnly and remote
     * change nothing.
     */
    public MessageListPanelEx(Container container, View rootView, IMMessage anchor, boolean recordOnly, boolean remote) {
        this.container = container;
        this.rootView = rootView;
        messageListView = rootView.findViewById(R.id.messageListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.activity);
        layoutManager.setStackFromEnd(true);
        messageListView.setLayoutManager(layoutManager);
        adapter = new MsgAdapter(messageListView, items, this);
        messageListView.setAdapter(adapter);
        messageListView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                container.proxy.shouldCollapseInputPanel();
            }
            return false;
        });
        if (!TextUtils.isEmpty(container.account)) {
            items.addAll(NIMClient.getService(MsgService.class).queryMessageList(container.account, container.sessionType, LOAD_LIMIT));
        }
        refreshMessageList();
        scrollToBottom();
    }

    public void onIncomingMessage(List<IMMessage> messages) {
        for (IMMessage message : messages) {
            addMessage(message);
        }
        refreshMessageList();
        scrollToBottom();
    }

    public void onMsgSend(IMMessage message) {
        addMessage(message);
        refreshMessageList();
        scrollToBottom();
    }

    /** Redraws the listed message with this uuid. */
    public void onMsgStatusChange(IMMessage message) {
        int index = indexOf(message.getUuid());
        if (index >= 0) {
            items.set(index, message);
            adapter.notifyItemChanged(index);
        }
    }

    public void onAttachmentProgressChange(AttachmentProgress progress) {
        int index = indexOf(progress.getUuid());
        if (index >= 0 && progress.getTotal() > 0) {
            adapter.putProgress(items.get(index), (float) progress.getTransferred() / progress.getTotal());
            adapter.notifyItemChanged(index);
        }
    }

    public void refreshMessageList() {
        adapter.notifyDataSetChanged();
    }

    /** Account -> display name of the senders shown on incoming rows. */
    public void setShowUserNameMap(Map<String, String> showUserNameMap) {
        this.showUserNameMap = showUserNameMap != null ? showUserNameMap : new HashMap<>();
        refreshMessageList();
    }

    /** Enters multi-select: check boxes show, every message starts with "isCheck" false. */
    public void showCheckAttribute() {
        showCheck = true;
        for (IMMessage message : items) {
            putCheck(message, false);
        }
        refreshMessageList();
    }

    /** Leaves multi-select: check boxes hide and every message's "isCheck" goes back to false. */
    public void setDefShowCheckAttribute() {
        showCheck = false;
        for (IMMessage message : items) {
            putCheck(message, false);
        }
        refreshMessageList();
    }

    public boolean isShowCheck() {
        return showCheck;
    }

    /**
     * The messages a multi-select can forward, newest first, each with a Boolean "isCheck" in its
     * local extension.
     */
    public List<IMMessage> getCheckCandidates() {
        List<IMMessage> candidates = new ArrayList<>(items);
        for (IMMessage message : candidates) {
            putCheck(message, isChecked(message));
        }
        Collections.reverse(candidates);
        return candidates;
    }

    public void setChecked(IMMessage message, boolean checked) {
        putCheck(message, checked);
        int index = items.indexOf(message);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    static boolean isChecked(IMMessage message) {
        Map<String, Object> extension = message.getLocalExtension();
        return extension != null && Boolean.TRUE.equals(extension.get(IS_CHECK));
    }

    // A long press outside multi-select starts it with this message checked.
    boolean onMessageLongClick(IMMessage message) {
        if (showCheck) {
            return false;
        }
        container.proxy.onMoreCheckForwardButtonClick();
        setChecked(message, true);
        return true;
    }

    String getDisplayName(IMMessage message) {
        String name = showUserNameMap.get(message.getFromAccount());
        if (TextUtils.isEmpty(name)) {
            name = !TextUtils.isEmpty(message.getFromNick()) ? message.getFromNick() : message.getFromAccount();
        }
        return name;
    }

    private void addMessage(IMMessage message) {
        if (showCheck) {
            putCheck(message, false);
        }
        items.add(message);
    }

    private int indexOf(String uuid) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getUuid(), uuid)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollToBottom() {
        if (!items.isEmpty()) {
            messageListView.scrollToPosition(items.size() - 1);
        }
    }

    private static void putCheck(IMMessage message, boolean checked) {
        Map<String, Object> extension = message.getLocalExtension() != null ? new HashMap<>(message.getLocalExtension()) : new HashMap<>();
        extension.put(IS_CHECK, checked);
        message.setLocalExtension(extension);
    }
}
