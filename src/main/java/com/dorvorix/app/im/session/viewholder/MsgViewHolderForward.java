/*
 * Shows a forwarded chat record as a fixed "[聊天记录]" text bubble. On tap it reads forwardMsgId from
 * the attachment's JSON "content" object and opens ForwardChatRecordActivity with it.
 */
package com.dorvorix.app.im.session.viewholder;

import com.alibaba.fastjson.JSONObject;
import com.dorvorix.app.im.session.activity.ForwardChatRecordActivity;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderText;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;

/**
 * 转发的聊天记录: the card of a forwarded record; a tap opens the record by its forwardMsgId.
 */
public class MsgViewHolderForward extends MsgViewHolderText {

    public MsgViewHolderForward(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindContentView() {
        bodyTextView.setText("[聊天记录]");
    }

    @Override
    protected void onItemClick() {
        // The attachment is serialised back to JSON and parsed again, and only its "content"
        // object is read; if that object is absent, the tap does nothing.
        JSONObject content = JSONObject.parseObject(message.getAttachment().toJson(false)).getJSONObject("content");
        if (content != null) {
            ForwardChatRecordActivity.start(context, content.getString("forwardMsgId"), false);
        }
    }
}
