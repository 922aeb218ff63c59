/*
 * Binds one file record in a forwarded chat history list. A date header and a separator line are
 * chosen by comparing calendar days with the neighbouring records, followed by sender and time,
 * then file name, icon, size and download state. The record is not a live message, so convert
 * builds an IMMessageImpl from the record's attachment, client id and timestamp and asks
 * ForwardChatRecordAdapter for its progress. That object then drives the status display and the
 * click that opens FileDownloadActivity. The private helpers write into view fields that convert
 * refills on each call, so they must run after those lookups.
 */
package com.dorvorix.app.im.session.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;
import com.netease.nim.uikit.common.ui.recyclerview.holder.RecyclerViewHolder;
import com.netease.nim.uikit.common.util.file.AttachmentStore;
import com.netease.nim.uikit.common.util.file.FileUtil;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.session.IMMessageImpl;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.file.FileIcons;
import com.dorvorix.app.im.session.activity.FileDownloadActivity;
import com.dorvorix.app.im.session.adapter.ForwardChatRecordAdapter;
import com.dorvorix.app.im.utils.DateTimeUtil;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;

public class ForwardChatRecordMsgViewHolderFile extends RecyclerViewHolder<BaseQuickAdapter, BaseViewHolder, ForwardChatRecordEntity> {
    /**
     * Reassigned on every convert call from the bound row, so the helpers always touch the current
     * row's views.
     */
    private ImageView fileIcon;
    private TextView fileNameLabel;
    private TextView fileStatusLabel;
    private ProgressBar progressBar;
    /**
     * Attachment of the record being bound, read by all three helpers.
     */
    private FileAttachment msgAttachment;
    public ForwardChatRecordMsgViewHolderFile(BaseQuickAdapter adapter) {
        super(adapter);
    }

    @Override
    public void convert(BaseViewHolder holder, ForwardChatRecordEntity data, int position, boolean isScrolling) {

        View llDate = holder.getView(R.id.ll_date);
        TextView tvDate = holder.getView(R.id.tv_date);
        TextView tvNameAndTime = holder.getView(R.id.tv_name_and_time);
        View viewBottomLine = holder.getView(R.id.view_bottom_line);

        // A date header appears on the first row and wherever the day changes from the row above.
        // For example, 23:59 on one day followed by 00:01 on the next gives two different
        // yyyy-MM-dd strings, so the second row gets a header.
        if(position != 0){
            ForwardChatRecordEntity prevData = (ForwardChatRecordEntity) getAdapter().getData().get(position-1);

            String currentDate = millis2String(data.getMsgTimestamp(),"yyyy-MM-dd");
            String prevDate = millis2String(prevData.getMsgTimestamp(),"yyyy-MM-dd");
            if(currentDate.equals(prevDate)){
                llDate.setVisibility(View.GONE);
            }else {
                llDate.setVisibility(View.VISIBLE);
                tvDate.setText(currentDate);
            }

        }else {
            llDate.setVisibility(View.VISIBLE);
            tvDate.setText(millis2String(data.getMsgTimestamp(),"yyyy-MM-dd"));
        }


        // The bottom line shows only when the next row falls on the same day, so each day's group
        // ends without a line before the next header; the last row never has one.
        if(position != getAdapter().getData().size()-1){

            ForwardChatRecordEntity afterData = (ForwardChatRecordEntity) getAdapter().getData().get(position+1);
            String currentDate = millis2String(data.getMsgTimestamp(),"yyyy-MM-dd");
            String afterDate = millis2String(afterData.getMsgTimestamp(),"yyyy-MM-dd");
            if(currentDate.equals(afterDate)){
                viewBottomLine.setVisibility(View.VISIBLE);
            }else {
                viewBottomLine.setVisibility(View.GONE);
            }
        }else {
            viewBottomLine.setVisibility(View.GONE);
        }

        // Nickname and time of day separated by fixed spaces; the date itself is left to the
        // header.
        tvNameAndTime.setText(data.getFromNick() + "      "+millis2String(data.getMsgTimestamp(),"HH:mm:ss"));

        // 定位Item控件ID;
        RelativeLayout detailLayout = holder.getView(R.id.message_item_file_detail_layout);

        // 定制显示风格
        detailLayout.setBackgroundResource(R.color.transparent);
        fileIcon = holder.getView(R.id.message_item_file_icon_image);
        fileNameLabel = holder.getView(R.id.message_item_file_name_label);
        fileStatusLabel = holder.getView(R.id.message_item_file_status_label);
        progressBar = holder.getView(R.id.message_item_file_transfer_progress_bar);

        // 加载文件附件相关信息
        msgAttachment = (FileAttachment)data.getAttachment();

        String path = msgAttachment.getPath();
        // Built from the record's attachment, client message id and timestamp. This object is what
        // the status check, the adapter's progress lookup and FileDownloadActivity receive. It is
        // transferring while the adapter holds a ratio below 1 for it.
        IMMessageImpl message = new IMMessageImpl();
        message.setAttachment(msgAttachment);
        message.setUuid(data.getMsgIdClient());
        message.setTime(data.getMsgTimestamp());
        float ratio = ((ForwardChatRecordAdapter) getAdapter()).getProgress(message);
        // Only a ratio strictly between 0 and 1 counts as transferring. For example, 0.42 shows a
        // bar at 42, while 0 and 1 both fall back to def.
        message.setAttachStatus(ratio > 0 && ratio < 1 ? AttachStatusEnum.transferring : AttachStatusEnum.def);


        // 加载文件状态显示

        initDisplay();
        // A non-empty local path sends the row to loadImageView with its size only, and the status
        // switch is skipped.
        if (!TextUtils.isEmpty(path)) { // 文件已下载
            loadImageView();
        } else {
            AttachStatusEnum attachStatus = message.getAttachStatus();

            switch (attachStatus) {
                case def:
                    updateFileStatusLabel(holder);
                    break;
                case transferring:
                    fileStatusLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    float progress = ((ForwardChatRecordAdapter) getAdapter()).getProgress(message);
                    // The cast truncates, so a progress of 0.999 becomes 99.
                    int i = (int)(progress *100);
                    progressBar.setProgress(i);
                    break;
                case transferred:
                case fail:
                    updateFileStatusLabel(holder);
                    break;
                default:
                    break;
            }
        }

        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the download screen with the same rebuilt message that was given to the
                // adapter's progress lookup.
                FileDownloadActivity.start(holder.getContext(), message);
            }
        });
    }

    /**
     * Hides the bar and shows the size plus a downloaded or not-downloaded label, chosen by
     * whether a file exists at the attachment's save path.
     */
    private void updateFileStatusLabel(BaseViewHolder holder) {

        fileStatusLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        StringBuilder tip = new StringBuilder();
        tip.append(FileUtil.formatFileSize(msgAttachment.getSize()));
        tip.append("  ");
        if (AttachmentStore.isFileExist(msgAttachment.getPathForSave())) {
            tip.append(holder.getContext().getString(R.string.file_transfer_state_downloaded));
        } else {
            tip.append(holder.getContext().getString(R.string.file_transfer_state_undownload));
        }
        fileStatusLabel.setText(tip.toString());
    }


    /**
     * Used when the attachment already has a path: size only, with no download label.
     */
    private void loadImageView() {

        fileStatusLabel.setVisibility(View.VISIBLE);
        String fileSize = FileUtil.formatFileSize(msgAttachment.getSize());
        fileStatusLabel.setText(fileSize);
        progressBar.setVisibility(View.GONE);

    }


    /**
     * The icon resource comes from FileIcons, which is given the display name, and the same name
     * is shown as the label.
     */
    private void initDisplay() {
        int iconResId = FileIcons.smallIcon(msgAttachment.getDisplayName());

        fileIcon.setImageResource(iconResId);
        fileNameLabel.setText(msgAttachment.getDisplayName());
    }

    /**
     * Formats the timestamp with the given pattern through DateTimeUtil; both day comparisons
     * above rely on equal strings for the same day.
     */
    private  String millis2String(long timestamp, String pattern){

        return DateTimeUtil.ConvertLongToDateTime(timestamp,pattern);

    }


}
