// Stand-in for NetEase NIM UI kit's MsgViewHolderBase: binds one chat message row. The row
// (nim_message_item) holds a multi-select check box, the sender's name and a bubble; the subclass's
// getContentResId() layout is inflated into the bubble once (inflateContentView), then each bind sets
// the bubble side and background (left/rightBackground) and calls bindContentView(). A bubble tap is
// onItemClick(), or toggles the check in multi-select; a long press starts multi-select.
package com.netease.nim.uikit.business.session.viewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.module.list.MsgAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;
import com.netease.nim.uikit.common.ui.recyclerview.holder.RecyclerViewHolder;
import com.netease.nim.uikit.impl.NimUIKitImpl;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public abstract class MsgViewHolderBase extends RecyclerViewHolder<BaseMultiItemFetchLoadAdapter, BaseViewHolder, IMMessage> {

    protected Context context;
    protected BaseViewHolder holder;
    // Root of the content layout (getContentResId) inside the bubble.
    protected View view;
    // The message bound last.
    protected IMMessage message;
    protected CheckBox checkBox;
    protected TextView nameTextView;
    protected LinearLayout bodyLayout;
    protected FrameLayout contentContainer;

    public MsgViewHolderBase(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    /** Layout of the bubble's content. */
    protected abstract int getContentResId();

    /** Looks up the content views in `view` (once per row). */
    protected abstract void inflateContentView();

    /** Shows `message` in the content views. */
    protected abstract void bindContentView();

    /** The bubble was tapped (outside multi-select). */
    protected void onItemClick() {
    }

    /** Bubble background of incoming messages. */
    protected int leftBackground() {
        return NimUIKitImpl.getOptions().messageLeftBackground;
    }

    /** Bubble background of outgoing messages. */
    protected int rightBackground() {
        return NimUIKitImpl.getOptions().messageRightBackground;
    }

    protected boolean isReceivedMessage() {
        return message.getDirect() == MsgDirectionEnum.In;
    }

    /** The chat list's adapter (it also keeps attachment transfer progress). */
    public MsgAdapter getMsgAdapter() {
        return (MsgAdapter) getAdapter();
    }

    @Override
    public void convert(BaseViewHolder holder, IMMessage data, int position, boolean isScrolling) {
        if (view == null) {
            inflate(holder);
        }
        message = data;
        MsgAdapter adapter = getMsgAdapter();
        boolean received = isReceivedMessage();
        bodyLayout.setGravity(received ? Gravity.START : Gravity.END);
        contentContainer.setBackgroundResource(received ? leftBackground() : rightBackground());
        nameTextView.setVisibility(received ? View.VISIBLE : View.GONE);
        nameTextView.setText(adapter.getDisplayName(message));
        checkBox.setVisibility(adapter.isShowCheck() ? View.VISIBLE : View.GONE);
        checkBox.setChecked(adapter.isChecked(message));
        bindContentView();
    }

    private void inflate(BaseViewHolder holder) {
        this.holder = holder;
        context = holder.getContext();
        checkBox = holder.getView(R.id.message_item_check);
        nameTextView = holder.getView(R.id.message_item_nickname);
        bodyLayout = holder.getView(R.id.message_item_body);
        contentContainer = holder.getView(R.id.message_item_content);
        view = LayoutInflater.from(context).inflate(getContentResId(), contentContainer, true);
        inflateContentView();

        View.OnClickListener click = v -> {
            if (getMsgAdapter().isShowCheck()) {
                getMsgAdapter().toggleCheck(message);
            } else if (v == contentContainer) {
                onItemClick();
            }
        };
        View.OnLongClickListener longClick = v -> getMsgAdapter().onMessageLongClick(message);
        holder.itemView.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(longClick);
        contentContainer.setOnClickListener(click);
        contentContainer.setOnLongClickListener(longClick);
    }
}
