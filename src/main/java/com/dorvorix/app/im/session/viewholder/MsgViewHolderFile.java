/*
 * Shows a file message in the chat list and opens the download screen when the item is tapped.
 * getContentResId supplies the file layout, inflateContentView caches the icon, name, status and
 * progress views, and bindContentView fills those cached views from the current message's
 * FileAttachment. The status area shows the size alone when a local path exists, a progress bar
 * while transferring, or the size with a downloaded or not-downloaded label.
 */
package com.dorvorix.app.im.session.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nim.uikit.common.util.file.AttachmentStore;
import com.netease.nim.uikit.common.util.file.FileUtil;
import com.netease.nim.uikit.impl.NimUIKitImpl;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.file.FileIcons;
import com.dorvorix.app.im.session.activity.FileDownloadActivity;

/**
 *文件消息项展示、气泡点击
 */
public class MsgViewHolderFile extends MsgViewHolderBase {
    // 文件消息内容
    private FileAttachment msgAttachment;

    // 负责文件消息展示的控件
    private ImageView fileIcon;
    /**
     * Cached once per holder in inflateContentView and reused for each message bound to it.
     */
    private TextView fileNameLabel;
    private TextView fileStatusLabel;
    private ProgressBar progressBar;

    public MsgViewHolderFile(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_file;
    }

    @Override
    protected void inflateContentView() {
        // 定位Item控件并定制显示风格
        view.findViewById(R.id.message_item_file_detail_layout).setBackgroundResource(R.color.transparent);
        fileIcon = view.findViewById(R.id.message_item_file_icon_image);
        fileNameLabel = view.findViewById(R.id.message_item_file_name_label);
        fileStatusLabel = view.findViewById(R.id.message_item_file_status_label);
        progressBar = view.findViewById(R.id.message_item_file_transfer_progress_bar);
    }

    @Override
    protected void bindContentView() {
        // 加载文件附件相关信息
        msgAttachment = (FileAttachment) message.getAttachment();
        // A non-empty path sends the item to loadImageView, and only an empty one consults the
        // attachment status.
        String path = msgAttachment.getPath();

        // 加载文件状态显示

        initDisplay();
        if (!TextUtils.isEmpty(path)) { // 文件已下载
            loadImageView();
        } else {
            AttachStatusEnum attachStatus = message.getAttachStatus();

            switch (attachStatus) {
                case def:
                    updateFileStatusLabel();
                    break;
                case transferring:
                    fileStatusLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The ratio comes from the message adapter; a ratio of 0.5 sets the bar to 50,
                    // and the cast drops any fraction.
                    float progress = getMsgAdapter().getProgress(message);
                    progressBar.setProgress((int) (progress * 100));
                    break;
                case transferred:
                case fail:
                    updateFileStatusLabel();
                    break;
                // Any other status leaves the label and bar as the previous bind left them.
                default:
                    break;
            }
        }
    }

    private void loadImageView() {

        fileStatusLabel.setVisibility(View.VISIBLE);
        String fileSize = FileUtil.formatFileSize(msgAttachment.getSize());
        fileStatusLabel.setText(fileSize);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * 初始化文件消息Item展示
     */
    private void initDisplay() {
        int iconResId = FileIcons.smallIcon(msgAttachment.getDisplayName());

        fileIcon.setImageResource(iconResId);
        fileNameLabel.setText(msgAttachment.getDisplayName());
    }


    /**
     * 更新文件消息状态显示
     */
    private void updateFileStatusLabel() {
        // Hides the bar and writes the size, two spaces, then a label chosen by whether a file
        // currently exists at the save path. This way a finished or failed transfer still reads
        // correctly after the file is saved or removed.
        fileStatusLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        StringBuilder tip = new StringBuilder();
        tip.append(FileUtil.formatFileSize(msgAttachment.getSize()));
        tip.append("  ");
        if (AttachmentStore.isFileExist(msgAttachment.getPathForSave())) {
            tip.append(context.getString(R.string.file_transfer_state_downloaded));
        } else {
            tip.append(context.getString(R.string.file_transfer_state_undownload));
        }
        fileStatusLabel.setText(tip.toString());
    }

    /**
     * 文件消息item布局点击事件处理
     */
    @Override
    protected void onItemClick() {
        // Passes the bound message to the download screen.
        FileDownloadActivity.start(context, message);
    }

    /**
     * 消息气泡显示背景  左气泡
     */

    @Override
    protected int leftBackground() {
        // Both bubble sides take their backgrounds from the UI kit options, not from this holder.
        return NimUIKitImpl.getOptions().messageLeftBackground;
    }

    /**
     * 消息气泡显示背景 右气泡
     */
    @Override
    protected int rightBackground() {
        return NimUIKitImpl.getOptions().messageRightBackground;
    }
}
