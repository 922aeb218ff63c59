/*
 * Shows a file message's attachment (icon, name, size) with one button that either downloads the
 * file through the IM SDK or, once a local copy exists, opens it in another app through a
 * FileProvider URI. The message arrives serialized in the intent built by start. Two SDK observers
 * drive the progress bar and reset the button when the download ends, matching events to this
 * message by uuid. They are registered in onCreate and unregistered in onDestroy. localFile is
 * asked again on every press and state update, so the button switches from downloading to opening
 * as soon as the file is on disk.
 */
package com.dorvorix.app.im.session.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.file.FileIcons;
import com.netease.nim.uikit.common.util.file.FileUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.Locale;

/**
 * Downloads the file of a file message through the SDK, showing its progress, then opens it.
 */
public class FileDownloadActivity extends AppCompatActivity {

    /**
     * Key under which start stores the serialized message and onCreate reads it back.
     */
    private static final String EXTRA_MESSAGE = "INTENT_EXTRA_DATA";
    // The manifest's FileProvider, through which the opening app reads the file.
    private static final String FILE_PROVIDER = "com.dorvorix.app.im.btr.fileprovider";

    private IMMessage message;
    private FileAttachment attachment;
    private ProgressBar progressBar;
    private Button button;

    public static void start(Context context, IMMessage message) {
        Intent intent = new Intent(context, FileDownloadActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        // A non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_download);
        message = (IMMessage) getIntent().getSerializableExtra(EXTRA_MESSAGE);
        // Finishing here leaves attachment null, which onDestroy checks so it does not unregister
        // observers that were never registered.
        if (message == null || !(message.getAttachment() instanceof FileAttachment)) {
            finish();
            return;
        }
        attachment = (FileAttachment) message.getAttachment();
        ImageView icon = findViewById(R.id.iv_file_icon);
        icon.setImageResource(FileIcons.smallIcon(attachment.getDisplayName()));
        ((TextView) findViewById(R.id.tv_file_name)).setText(attachment.getDisplayName());
        ((TextView) findViewById(R.id.tv_file_size)).setText(FileUtil.formatFileSize(attachment.getSize()));
        progressBar = findViewById(R.id.pb_download);
        button = findViewById(R.id.btn_download);
        // localFile is checked at click time rather than cached, so a file downloaded after the
        // screen opened is opened instead of fetched again.
        button.setOnClickListener(v -> {
            if (localFile() != null) {
                openFile(localFile());
            } else {
                download();
            }
        });
        registerObservers(true);
        updateState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observers exist only when onCreate got past its guard, which is exactly when
        // attachment was set.
        if (attachment != null) {
            registerObservers(false);
        }
    }

    private void registerObservers(boolean register) {
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeAttachmentProgress(progressObserver, register);
        service.observeMsgStatus(statusObserver, register);
    }

    /**
     * Skips other messages' transfers and a zero total, which would divide by zero; for example
     * 512 of 2048 bytes transferred sets the bar to 25.
     */
    private final Observer<AttachmentProgress> progressObserver = new Observer<AttachmentProgress>() {
        @Override
        public void onEvent(AttachmentProgress progress) {
            if (TextUtils.equals(progress.getUuid(), message.getUuid()) && progress.getTotal() > 0) {
                progressBar.setProgress((int) (progress.getTransferred() * 100 / progress.getTotal()));
            }
        }
    };

    private final Observer<IMMessage> statusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage msg) {
            // Interim transferring updates are ignored, so only a finished or failed download
            // resets the button, with a toast on failure.
            if (!TextUtils.equals(msg.getUuid(), message.getUuid()) || msg.getAttachStatus() == AttachStatusEnum.transferring) {
                return;
            }
            if (msg.getAttachStatus() == AttachStatusEnum.fail) {
                Toast.makeText(FileDownloadActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }
            updateState();
        }
    };

    /**
     * An empty URL cannot be downloaded, so a toast is shown and the button keeps its state.
     */
    private void download() {
        if (TextUtils.isEmpty(attachment.getUrl())) {
            Toast.makeText(this, "文件地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button stops a second tap from starting a parallel download; updateState
        // enables it again when the status observer sees the end.
        button.setEnabled(false);
        button.setText("下载中...");
        NIMClient.getService(MsgService.class).downloadAttachment(message, false);
    }

    /**
     * The label depends on whether a local file now exists: an open label when it does, a download
     * label when it does not.
     */
    private void updateState() {
        progressBar.setVisibility(View.GONE);
        button.setEnabled(true);
        button.setText(localFile() != null ? "用其他应用打开" : "下载");
    }

    /**
     * The downloaded copy, or the sender's own file; null when neither is on this device.
     */
    private File localFile() {
        // The SDK's save path is checked first; the attachment's own path, which is set for the
        // sender's copy, is the fallback.
        File saved = new File(attachment.getPathForSave());
        if (saved.isFile()) {
            return saved;
        }
        if (!TextUtils.isEmpty(attachment.getPath()) && new File(attachment.getPath()).isFile()) {
            return new File(attachment.getPath());
        }
        return null;
    }

    private void openFile(File file) {
        String ext = attachment.getExtension();
        if (TextUtils.isEmpty(ext)) {
            ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, so that case and a missing viewer app both end in the same toast.
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER, file);
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Toast.makeText(this, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
