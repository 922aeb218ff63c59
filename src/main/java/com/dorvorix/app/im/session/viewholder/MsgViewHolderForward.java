package com.dorvorix.app.im.session.viewholder;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorvorix.app.im.session.activity.ForwardChatRecordActivity;
import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;

/**
 * 转发的聊天记录: the card of a forwarded record; a tap opens the record by its forwardMsgId.
 */
public class MsgViewHolderForward extends MsgViewHolderBase {
    private TextView bodyTextView;

    public MsgViewHolderForward(BaseMultiItemFetchLoadAdapter adapter) {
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
        bodyTextView.setText("[聊天记录]");
    }

    @Override
    protected void onItemClick() {
        JSONObject content = JSONObject.parseObject(message.getAttachment().toJson(false)).getJSONObject("content");
        if (content != null) {
            ForwardChatRecordActivity.start(context, content.getString("forwardMsgId"), false);
        }
    }
}
