// Stand-in for NetEase NIM UI kit's default "more" actions (picture, video, file): lets the user pick
// content of one MIME type, copies it into the app's cache and sends it as an image, video or file
// message of the chat.
package com.netease.nim.uikit.business.session.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickFileAction extends BaseAction {

    private static final int PICK = 1;

    private final String mimeType;

    public PickFileAction(int titleId, String mimeType) {
        super(0, titleId);
        this.mimeType = mimeType;
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        getActivity().startActivityForResult(intent, makeRequestCode(PICK));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "file";
        File file = new File(getActivity().getCacheDir(), System.currentTimeMillis() + "_" + name);
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return;
        }
        sendMessage(buildMessage(file, name));
    }

    /** The message sent for the picked file, by the action's MIME type. */
    protected IMMessage buildMessage(File file, String name) {
        if (mimeType.startsWith("image/")) {
            return MessageBuilder.createImageMessage(getAccount(), getSessionType(), file, name);
        } else if (mimeType.startsWith("video/")) {
            return MessageBuilder.createVideoMessage(getAccount(), getSessionType(), file, 0, 0, 0, name);
        }
        return MessageBuilder.createFileMessage(getAccount(), getSessionType(), file, name);
    }
}
