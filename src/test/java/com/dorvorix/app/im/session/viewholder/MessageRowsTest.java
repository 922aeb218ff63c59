/*
 * Binds the file and order rows of the chat list through the project's list panel, with NIM stood
 * up in memory. Each test delivers one incoming P2P message from AGENT through NimCloud, inflates
 * the SDK's message fragment into a fresh activity, builds the panel over it and lays out the
 * RecyclerView to read the single row. The file test then pushes attachment progress and status
 * changes through the panel and re-lays out the list after each, because the row may be rebound or
 * replaced. setUp must run before any message is built, so that the SDK is initialised and the
 * project's view holders are registered, and tearDown resets the in-memory cloud between tests.
 */
package com.dorvorix.app.im.session.viewholder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.extension.OrderAttachment;
import com.dorvorix.app.im.session.module.list.BtrMessageListPanelEx;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.session.IMMessageImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The file and order rows of the chat list, as the project's list panel binds them once
 * SessionHelper has registered their view holders.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {

    /**
     * Account used as session id and sender, so each message lands in the one P2P session the
     * panel opens.
     */
    private static final String AGENT = "kf_1001";

    private Activity activity;
    private BtrMessageListPanelEx panel;
    private RecyclerView list;

    @After
    public void tearDown() {
        // Clears messages delivered by the previous test, so each list holds only the one message
        // its test sends.
        NimCloud.reset();
    }

    @Before
    public void setUp() {
        NIMClient.init(RuntimeEnvironment.getApplication(), null);
        // Registers the project's row view holders; without it the panel would not bind the file
        // and order rows these tests read.
        SessionHelper.init();
    }

    /**
     * Builds an incoming P2P message from AGENT with the given type and attachment, delivers it to
     * the in-memory cloud before the list opens, and returns it so the test can change its
     * attachment status later.
     */
    private IMMessageImpl incoming(MsgTypeEnum type, MsgAttachment attachment) {
        IMMessageImpl message = new IMMessageImpl();
        message.setSessionId(AGENT);
        message.setSessionType(SessionTypeEnum.P2P);
        message.setFromAccount(AGENT);
        message.setMsgType(type);
        message.setAttachment(attachment);
        NimCloud.deliverMessage(message);
        return message;
    }

    // Opens the chat list of AGENT and returns its only row.
    private View openListRow() {
        // A new activity each time, so the row is inflated into a fresh tree.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(com.netease.nim.uikit.R.layout.nim_message_fragment, null);
        activity.setContentView(root);
        // The panel is created after the message is delivered, so its first load contains that
        // message.
        panel = new BtrMessageListPanelEx(new Container(activity, AGENT, SessionTypeEnum.P2P, null), root, null, false, false);
        list = root.findViewById(com.netease.nim.uikit.R.id.messageListView);
        return layoutRow();
    }

    /**
     * Runs pending main-looper work, then measures and lays out the list at an exact 1080×1920 so
     * RecyclerView creates its child views; returns the first child, which is the only row.
     */
    private View layoutRow() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    @Test
    public void fileRowShowsIconNameSizeAndState() throws Exception {
        FileAttachment file = new FileAttachment();
        file.setDisplayName("报价单.pdf");
        file.setExtension("pdf");
        file.setSize(2048);
        file.setUrl("http://127.0.0.1:1/quote.pdf");
        IMMessageImpl message = incoming(MsgTypeEnum.file, file);

        View row = openListRow();
        ImageView icon = row.findViewById(R.id.message_item_file_icon_image);
        TextView status = row.findViewById(R.id.message_item_file_status_label);
        ProgressBar progress = row.findViewById(R.id.message_item_file_transfer_progress_bar);
        assertEquals(R.drawable.file_ic_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("报价单.pdf", ((TextView) row.findViewById(R.id.message_item_file_name_label)).getText().toString());
        // 2048 bytes shows as 2048 / 1024 = 2.00 KB, followed by the not-downloaded label.
        assertEquals("2.00KB  未下载", status.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());

        message.setAttachStatus(AttachStatusEnum.transferring);
        // 512 of 2048 bytes gives 512 × 100 / 2048 = 25, the progress value asserted below.
        panel.onAttachmentProgressChange(new AttachmentProgress(message.getUuid(), 512, 2048));
        // The row is looked up again after layout because the panel may have rebound or replaced
        // it.
        row = layoutRow();
        progress = row.findViewById(R.id.message_item_file_transfer_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(25, progress.getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.message_item_file_status_label).getVisibility());

        // Writes 2048 bytes at the attachment's save path so the file exists on disk before the
        // status is switched to transferred.
        File saved = new File(file.getPathForSave());
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), new byte[2048]);
        message.setAttachStatus(AttachStatusEnum.transferred);
        panel.onMsgStatusChange(message);
        row = layoutRow();
        // Once downloaded the status label returns, showing the same size and the downloaded
        // label, and the progress bar is hidden again.
        assertEquals("2.00KB  已下载", ((TextView) row.findViewById(R.id.message_item_file_status_label)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.message_item_file_transfer_progress_bar).getVisibility());
    }

    @Test
    public void orderRowShowsFieldsHidesEmptyOnesAndCopiesOrderNumber() {
        JSONObject order = new JSONObject();
        order.put("orderNo", "R5087217");
        order.put("partsName", "前保险杠皮");
        order.put("partsCode", "51117111740");
        order.put("brandName", "宝马");
        order.put("originPlace", "原厂");
        order.put("publishTime", "2020-08-24 10:53:34");
        // An empty VIN is given on purpose; the row must hide the whole VIN line rather than show
        // a blank value.
        order.put("vinCode", "");
        order.put("carType", "宝马 5系");
        OrderAttachment attachment = new OrderAttachment();
        attachment.parseContent(order);
        incoming(MsgTypeEnum.custom, attachment);

        View row = openListRow();
        TextView orderNo = row.findViewById(R.id.tv_orderNo);
        assertEquals("R5087217", orderNo.getText().toString());
        assertEquals("前保险杠皮", ((TextView) row.findViewById(R.id.tv_partsName)).getText().toString());
        assertEquals("51117111740", ((TextView) row.findViewById(R.id.tv_partsCode)).getText().toString());
        // Brand and origin are joined into one label with a single space.
        assertEquals("宝马 原厂", ((TextView) row.findViewById(R.id.tv_brandName)).getText().toString());
        assertEquals("2020-08-24 10:53:34", ((TextView) row.findViewById(R.id.tv_publishTime)).getText().toString());
        assertEquals("宝马 5系", ((TextView) row.findViewById(R.id.tv_carType)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_carType).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ll_vinCode).getVisibility());

        // Clicking the order number copies it to the clipboard and shows a confirmation toast.
        orderNo.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("R5087217", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制单号成功", ShadowToast.getTextOfLatestToast());
    }
}
