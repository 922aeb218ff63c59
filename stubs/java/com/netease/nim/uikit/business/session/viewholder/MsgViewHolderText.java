// Stand-in for NetEase NIM UI kit's text message holder, the default for messages whose attachment
// class has no registered holder: shows the text, else the attachment's file name, else "[消息]".
package com.netease.nim.uikit.business.session.viewholder;

import android.text.TextUtils;
import android.widget.TextView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;

public class MsgViewHolderText extends MsgViewHolderBase {

    protected TextView bodyTextView;

    public MsgViewHolderText(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_text;
    }

    @Override
    protected void inflateContentView() {
        bodyTextView = view.findViewById(R.id.nim_message_item_text_body);
    }

    @Override
    protected void bindContentView() {
        if (!TextUtils.isEmpty(message.getContent())) {
            bodyTextView.setText(message.getContent());
        } else if (message.getAttachment() instanceof FileAttachment) {
            bodyTextView.setText(((FileAttachment) message.getAttachment()).getDisplayName());
        } else {
            bodyTextView.setText(R.string.nim_message_unknown);
        }
    }
}
