/*
 * Builds the video message for a video file picked through the input bar's file picker. It reads
 * the duration and frame size from the file with MediaMetadataRetriever and passes them to the
 * SDK's message builder. Any value that cannot be read stays 0, so an unreadable or non-video file
 * is still sent, only without those values.
 */
package com.dorvorix.app.im.session.actions;

import android.media.MediaMetadataRetriever;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.actions.PickFileAction;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

/**
 * Input-bar action: pick a video and send it as a video message with its duration and size.
 */
public class VideoAction extends PickFileAction {

    public VideoAction() {
        super(R.string.nim_action_video, "video/*");
    }

    @Override
    protected IMMessage buildMessage(File file, String displayName) {
        // These defaults survive when setDataSource or an extraction throws, so the message is
        // still built.
        long duration = 0;
        int width = 0;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            // not a readable video: sent without its metadata
        } finally {
            // release has its own catch, so a failing release cannot stop the message from being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return MessageBuilder.createVideoMessage(getAccount(), getSessionType(), file, duration, width, height, displayName);
    }

    /**
     * Turns a metadata string into a number, with null or non-numeric text giving 0; for example
     * "12500" gives a 12500 ms duration and null gives 0.
     */
    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
