package com.dorvorix.app.im.session.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.extension.CustomAttachment;
import com.dorvorix.app.im.session.viewholder.ForwardChatRecordMsgViewHolderDefault;
import com.dorvorix.app.im.session.viewholder.ForwardChatRecordMsgViewHolderFile;
import com.dorvorix.app.im.session.viewholder.ForwardChatRecordMsgViewHolderOrder;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of a forwarded chat record: FILE entries as file rows, order cards (attach type
 * "order") as order rows, everything else as a text row. It keeps each file's download progress
 * by its client message id.
 */
public class ForwardChatRecordAdapter extends BaseMultiItemFetchLoadAdapter<ForwardChatRecordEntity, BaseViewHolder> {

    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_FILE = 1;
    private static final int TYPE_ORDER = 2;

    private final Map<String, Float> progresses = new HashMap<>();

    public ForwardChatRecordAdapter(RecyclerView recyclerView, List<ForwardChatRecordEntity> data) {
        super(recyclerView, data);
        addItemType(TYPE_DEFAULT, R.layout.btr_forward_record_item_default, ForwardChatRecordMsgViewHolderDefault.class);
        addItemType(TYPE_FILE, R.layout.btr_forward_record_item_file, ForwardChatRecordMsgViewHolderFile.class);
        addItemType(TYPE_ORDER, R.layout.btr_forward_record_item_order, ForwardChatRecordMsgViewHolderOrder.class);
    }

    @Override
    protected int getViewType(ForwardChatRecordEntity item) {
        if ("FILE".equals(item.getMsgType()) && item.getAttachment() instanceof FileAttachment) {
            return TYPE_FILE;
        }
        return isOrder(item.getAttach()) ? TYPE_ORDER : TYPE_DEFAULT;
    }

    private static boolean isOrder(String attach) {
        try {
            JSONObject object = JSON.parseObject(attach);
            return object != null && CustomAttachment.ORDER.equals(object.getString("type"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Download ratio (0..1) of the entry with this client message id. */
    public void putProgress(String msgIdClient, float ratio) {
        progresses.put(msgIdClient, ratio);
    }

    /** The stored ratio of the message's uuid (its record's msgIdClient); 0 when none. */
    public float getProgress(IMMessage message) {
        Float ratio = progresses.get(message.getUuid());
        return ratio == null ? 0 : ratio;
    }
}
