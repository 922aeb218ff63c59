/*
 * Binds one forwarded-record row that is neither a file nor an order. It shows a date header only
 * when the day differs from the previous row and a divider only when the next row shares the day.
 * Then come the sender's nick with the time, and the text body or a bracketed label for non-text
 * kinds. The day checks read neighbouring entries from the adapter's data list by position.
 */
package com.dorvorix.app.im.session.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.utils.DateTimeUtil;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;
import com.netease.nim.uikit.common.ui.recyclerview.holder.RecyclerViewHolder;

import java.util.List;

/**
 * One text, picture, video or other entry of a forwarded chat record: the same day header, sender
 * and divider as the file and order rows, then the text, or a label of the message kind.
 */
public class ForwardChatRecordMsgViewHolderDefault extends RecyclerViewHolder<BaseQuickAdapter, BaseViewHolder, ForwardChatRecordEntity> {

    public ForwardChatRecordMsgViewHolderDefault(BaseQuickAdapter adapter) {
        super(adapter);
    }

    @Override
    public void convert(BaseViewHolder holder, ForwardChatRecordEntity data, int position, boolean isScrolling) {
        List<ForwardChatRecordEntity> list = getAdapter().getData();
        String day = DateTimeUtil.ConvertLongToDateTime(data.getMsgTimestamp(), "yyyy-MM-dd");
        // The first row always gets a header; later rows get one only when the previous row's day
        // differs, so rows on days A, A, B show headers on rows 0 and 2.
        boolean newDay = position == 0 || !day.equals(DateTimeUtil.ConvertLongToDateTime(list.get(position - 1).getMsgTimestamp(), "yyyy-MM-dd"));
        holder.getView(R.id.ll_date).setVisibility(newDay ? View.VISIBLE : View.GONE);
        ((TextView) holder.getView(R.id.tv_date)).setText(day);
        // The last row overall and the last row of each day get no divider, since the next day's
        // header separates them.
        boolean sameDayNext = position < list.size() - 1 && day.equals(DateTimeUtil.ConvertLongToDateTime(list.get(position + 1).getMsgTimestamp(), "yyyy-MM-dd"));
        holder.getView(R.id.view_bottom_line).setVisibility(sameDayNext ? View.VISIBLE : View.GONE);
        ((TextView) holder.getView(R.id.tv_name_and_time)).setText(data.getFromNick() + "      " + DateTimeUtil.ConvertLongToDateTime(data.getMsgTimestamp(), "HH:mm:ss"));
        ((TextView) holder.getView(R.id.tv_content)).setText(content(data));
    }

    /**
     * Known media types get a fixed bracketed label, and any other type shows the body, or a
     * generic label when the body is empty. A null msgType becomes "" so the String switch does
     * not throw.
     */
    private static String content(ForwardChatRecordEntity data) {
        String type = data.getMsgType() == null ? "" : data.getMsgType();
        switch (type) {
            case "PICTURE":
                return "[图片]";
            case "VIDEO":
                return "[视频]";
            case "AUDIO":
                return "[语音]";
            case "LOCATION":
                return "[定位]";
            default:
                return TextUtils.isEmpty(data.getBody()) ? "[消息]" : data.getBody();
        }
    }
}
