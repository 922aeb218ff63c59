// Stand-in for NetEase NIM UI kit's chat-list adapter: one row per message, drawn by the view holder
// that MsgViewHolderFactory registers for the message's attachment class. It keeps the attachments'
// transfer progress and asks its MessageListPanelEx for names and the multi-select state.
package com.netease.nim.uikit.business.session.module.list;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderFactory;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;
import com.netease.nim.uikit.common.ui.recyclerview.holder.RecyclerViewHolder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgAdapter extends BaseMultiItemFetchLoadAdapter<IMMessage, BaseViewHolder> {

    private final MessageListPanelEx panel;
    private final Map<String, Float> progresses = new HashMap<>();

    public MsgAdapter(RecyclerView recyclerView, List<IMMessage> data, MessageListPanelEx panel) {
        super(recyclerView, data);
        this.panel = panel;
    }

    @Override
    protected int getViewType(IMMessage message) {
        return MsgViewHolderFactory.getViewType(message);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.nim_message_item;
    }

    @Override
    protected Class<? extends RecyclerViewHolder> getViewHolderClass(int viewType) {
        return MsgViewHolderFactory.getViewHolderClass(viewType);
    }

    /** Transfer progress (0..1) of the message's attachment; 0 when none was reported. */
    public float getProgress(IMMessage message) {
        Float progress = progresses.get(message.getUuid());
        return progress == null ? 0 : progress;
    }

    public void putProgress(IMMessage message, float progress) {
        progresses.put(message.getUuid(), progress);
    }

    public String getDisplayName(IMMessage message) {
        return panel.getDisplayName(message);
    }

    public boolean isShowCheck() {
        return panel.isShowCheck();
    }

    public boolean isChecked(IMMessage message) {
        return MessageListPanelEx.isChecked(message);
    }

    public void toggleCheck(IMMessage message) {
        panel.setChecked(message, !isChecked(message));
    }

    public boolean onMessageLongClick(IMMessage message) {
        return panel.onMessageLongClick(message);
    }
}
