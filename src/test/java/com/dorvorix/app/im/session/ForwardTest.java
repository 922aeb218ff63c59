/*
 * Drives forwarding, transfer and the download of a forwarded record's file through the customer
 * chat under Robolectric, using the host activity, server and login inherited from
 * ModuleHostTestBase. Each test logs in, opens a chat connected to an agent of group 101, delivers
 * agent messages through NimCloud and long-presses one into multi-select. It then presses forward
 * or transfer, searches in the picker, checks and confirms a person, and feeds the picker's
 * RESULT_OK back to the chat with receiveResult. Results are read back from the business server as
 * forward history or current sessions. The last test serves a file from a local HttpServer that
 * pauses partway through so the progress bar can be seen.
 */
package com.dorvorix.app.im.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.ModuleHostTestBase;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
import com.dorvorix.app.im.session.activity.FileDownloadActivity;
import com.dorvorix.app.im.session.activity.ForwardChatRecordActivity;
import com.dorvorix.app.im.session.activity.ForwardChoosePersonActivity;
import com.dorvorix.app.im.session.activity.ForwardFSChoosePersonActivity;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.session.adapter.ForwardChatRecordAdapter;
import com.dorvorix.app.im.session.extension.CustomAttachParser;
import com.dorvorix.app.im.session.fragment.BtrMessageFragment;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.session.IMMessageImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.BusinessServer;

/**
 * Forwarding and transfer as the program joins them: multi-select in an open chat, the pickers,
 * the business server, and the forwarded record with its file.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest extends ModuleHostTestBase {
    /**
     * Waits for the activity to start something, then pops that Intent so the next call sees the
     * one after it.
     */
    private static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A tap on the row at position, as a finger would give it (SimpleClickListener reads touches). */
    private static void tap(RecyclerView list, int position, int childId) {
        // Lays the list out at 1080 by 1800 so the view holder for position exists and has
        // coordinates.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // childId 0 means the whole row.
        View target = childId == 0 ? row : row.findViewById(childId);
        // Centre of the target in the list's coordinates: the row's offset in the list, plus the
        // target's offset in its parent, plus half its size.
        float x = row.getLeft() + target.getLeft() + target.getWidth() / 2f;
        float y = row.getTop() + target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A press and a release 10 ms apart at the same point, which a touch-based click listener
        // reads as a tap.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        // Measures and lays out before every read, so the holder at position is bound even after
        // the data changed.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    /** The customer chat with group 101 as the program opens it for a client host, connected to an agent. */
    private BtrP2PMessageActivity openConnectedChat() {
        // An empty flag opens the chat as the client host would, not the merchant one.
        BTR_IM.APP_FLAG = "";
        // Opens the chat for group 101 from the host; the started Intent is then built into the
        // activity.
        BTR_IMService.startBtrP2PMessageActivity(hostActivity, 101, false);
        Intent intent = nextStarted(hostActivity);
        BtrP2PMessageActivity chat = Robolectric.buildActivity(BtrP2PMessageActivity.class, intent).setup().visible().get();
        BtrMessageFragment fragment = fragment(chat);
        // Returns only once the fragment reports a connected session, so callers can read
        // getCurrentSession().
        waitFor(fragment::isConnectingSession);
        return chat;
    }

    private static BtrMessageFragment fragment(BtrP2PMessageActivity chat) {
        return (BtrMessageFragment) chat.getSupportFragmentManager()
                .findFragmentById(com.netease.nim.uikit.R.id.message_fragment_container);
    }

    /** Sends two agent messages, long-presses the newest (multi-select with it checked), then taps buttonId. */
    private static void selectNewestAndPress(BtrP2PMessageActivity chat, int buttonId) {
        // Messages are addressed to and from the current agent, as incoming ones would be.
        String agent = fragment(chat).getBtrRecentContact().getCurrentSession().getTo();
        for (String text : new String[]{"您好，配件已发出", "明天上午送到"}) {
            IMMessageImpl message = (IMMessageImpl) MessageBuilder.createTextMessage(agent, SessionTypeEnum.P2P, text);
            message.setFromAccount(agent);
            NimCloud.deliverMessage(message);
        }
        RecyclerView messages = chat.findViewById(com.netease.nim.uikit.R.id.messageListView);
        // Once both have arrived, the last adapter position holds the newest one.
        waitFor(() -> messages.getAdapter().getItemCount() >= 2);
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 1800);
        // A long press on the newest row enters multi-select with that row checked, which shows
        // the forward bar.
        messages.findViewHolderForAdapterPosition(messages.getAdapter().getItemCount() - 1).itemView.performLongClick();
        assertEquals(View.VISIBLE, chat.findViewById(com.netease.nim.uikit.R.id.ll_bottom_forward).getVisibility());
        chat.findViewById(buttonId).performClick();
    }

    /** Searches the picker for keyword, checks the single result, confirms and waits for RESULT_OK. */
    private static void chooseAndConfirm(Activity picker, String keyword) {
        RecyclerView persons = picker.findViewById(R.id.recyclerView);
        ((EditText) picker.findViewById(R.id.et_search)).setText(keyword);
        // The filter is applied asynchronously; the keyword is expected to match exactly one
        // person.
        waitFor(() -> persons.getAdapter().getItemCount() == 1);
        tap(persons, 0, 0);
        // Checking a person adds one chip to the horizontal list of choices.
        RecyclerView chips = picker.findViewById(R.id.rec_h);
        assertEquals(1, chips.getAdapter().getItemCount());
        picker.findViewById(R.id.tv_confirm).performClick();
        waitFor(picker::isFinishing);
        // The picker is expected to finish with RESULT_OK after the confirm.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    private List<ForwardChoosePersonEntity> forwardHistory() {
        List<List<ForwardChoosePersonEntity>> result = new ArrayList<>();
        // An empty keyword asks for the whole history; the first answer the observer gets is
        // returned.
        WebService.getService().getForwardHistoryPerson("").subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
            @Override
            public void success(ResponseData<List<ForwardChoosePersonEntity>> data) {
                result.add(data.getModel());
            }
        });
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void forwardChosenMessagesToAChosenPersonAndReturnOutOfMultiSelect() {
        // On channel 1 only forward is offered; the transfer button stays hidden.
        host.call("setChannel", 1);
        login("garage01");
        BtrP2PMessageActivity chat = openConnectedChat();
        selectNewestAndPress(chat, com.netease.nim.uikit.R.id.iv_forward);
        assertEquals(View.GONE, chat.findViewById(com.netease.nim.uikit.R.id.iv_transfer).getVisibility());

        Intent pickerIntent = nextStarted(chat);
        assertEquals(ForwardChoosePersonActivity.class.getName(), pickerIntent.getComponent().getClassName());
        chooseAndConfirm(Robolectric.buildActivity(ForwardChoosePersonActivity.class, pickerIntent).setup().visible().get(), "订单");

        // Robolectric does not deliver the picker's result by itself, so the chat is given
        // RESULT_OK for the same Intent.
        shadowOf(chat).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, chat.findViewById(com.netease.nim.uikit.R.id.ll_bottom_forward).getVisibility());
        // Multi-select has ended and the normal input bar is back.
        assertEquals(View.VISIBLE, chat.findViewById(com.netease.nim.uikit.R.id.messageActivityBottomLayout).getVisibility());
        List<ForwardChoosePersonEntity> history = forwardHistory();
        assertEquals(1, history.size());
        // The forward is recorded once, against group 102.
        assertEquals("102", history.get(0).getOtherGroupId());
    }

    @Test
    public void transferOnChannelTwoMovesTheSessionToTheChosenAgent() {
        // Channel 2 shows the transfer button used below.
        host.call("setChannel", 2);
        login("garage01");
        BtrP2PMessageActivity chat = openConnectedChat();
        selectNewestAndPress(chat, com.netease.nim.uikit.R.id.iv_transfer);

        Intent pickerIntent = nextStarted(chat);
        assertEquals(ForwardChoosePersonActivity.class.getName(), pickerIntent.getComponent().getClassName());
        chooseAndConfirm(Robolectric.buildActivity(ForwardChoosePersonActivity.class, pickerIntent).setup().visible().get(), "小赵");

        shadowOf(chat).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, chat.findViewById(com.netease.nim.uikit.R.id.ll_bottom_forward).getVisibility());
        List<List<BtrRecentContact>> contacts = new ArrayList<>();
        // Reads the customer's contacts from the server after the transfer.
        BTR_IMService.getClientRecentSession().subscribe(list -> contacts.add(list));
        waitFor(() -> !contacts.isEmpty());
        List<String> current = new ArrayList<>();
        for (BtrRecentContact contact : contacts.get(0)) {
            if (contact.getCurrentSession() != null) current.add(contact.getCurrentSession().getTo());
        }
        // Only one contact has a current session, and its agent is kf_zhao.
        assertEquals("[kf_zhao]", current.toString());
    }

    @Test
    public void fulfilmentAccountForwardsThroughTheFSPicker() throws InterruptedException {
        login("fs_sun");
        BtrP2PMessageActivity chat = openConnectedChat();
        // This account's contact reports organization type 6, and the forward button then opens
        // the FS picker.
        assertEquals(6, fragment(chat).getBtrRecentContact().getOrganizationType());
        selectNewestAndPress(chat, com.netease.nim.uikit.R.id.iv_forward);

        Intent pickerIntent = nextStarted(chat);
        assertEquals(ForwardFSChoosePersonActivity.class.getName(), pickerIntent.getComponent().getClassName());
        ForwardFSChoosePersonActivity picker = Robolectric.buildActivity(ForwardFSChoosePersonActivity.class, pickerIntent).setup().visible().get();
        // A search cleared before its answer came keeps the whole list when that answer lands.
        RecyclerView persons = picker.findViewById(R.id.recyclerView);
        // Count before any search, to compare with the count after the search is cleared.
        int all = persons.getAdapter().getItemCount();
        EditText search = picker.findViewById(R.id.et_search);
        // Typed and cleared at once, so the search answer comes after the field is empty again; it
        // is expected not to replace the full list.
        search.setText("陈经理");
        search.setText("");
        // Lets that late answer land before counting.
        settle();
        assertEquals(all, persons.getAdapter().getItemCount());
        chooseAndConfirm(picker, "陈经理");

        shadowOf(chat).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, chat.findViewById(com.netease.nim.uikit.R.id.ll_bottom_forward).getVisibility());
        // One history entry for the chosen person, though the picker also names the person's group.
        List<ForwardChoosePersonEntity> history = forwardHistory();
        assertEquals(1, history.size());
        // The single entry names the person, xy_chen, not the group.
        assertEquals("xy_chen", history.get(0).getOtherAccId());
    }

    @Test
    public void forwardedRecordOpensFromTheChatAndItsFileDownloadsWithProgress() throws Exception {
        // The record's file is served on 127.0.0.1; the transfer holds half way until released.
        byte[] file = new byte[183244];
        CountDownLatch release = new CountDownLatch(1);
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares the full length, writes the first 100000 bytes (about 54.6%) and blocks for up
        // to 10 s until release is counted down, so the row's progress shows between 0 and 100.
        files.createContext("/invoice.pdf", exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file, 0, 100000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(file, 100000, file.length - 100000);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        files.start();
        String seed;
        // The seed is read from the classpath, its file URL is swapped for this local server's,
        // and the business server is restarted with the changed seed.
        try (InputStream in = BusinessServer.class.getResourceAsStream("/seed.json")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server.stop();
        server = BusinessServer.start(0, seed.replace("https://static.dorvorix.example/doc/invoice.pdf",
                "http://127.0.0.1:" + files.getAddress().getPort() + "/invoice.pdf"));
        // The host is told the restarted server's URL.
        host.call("setHost", server.url());
        try {
            login("garage01");
            BtrP2PMessageActivity chat = openConnectedChat();
            String agent = fragment(chat).getBtrRecentContact().getCurrentSession().getTo();
            // A custom forward card pointing to record F1, delivered as if the agent sent it.
            IMMessageImpl card = (IMMessageImpl) MessageBuilder.createCustomMessage(agent, SessionTypeEnum.P2P, "[聊天记录]",
                    CustomAttachParser.parse("{\"type\":\"forward\",\"content\":{\"forwardMsgId\":\"F1\"}}"));
            card.setFromAccount(agent);
            NimCloud.deliverMessage(card);
            RecyclerView messages = chat.findViewById(com.netease.nim.uikit.R.id.messageListView);
            // The card is the only message, at position 0.
            waitFor(() -> messages.getAdapter().getItemCount() == 1);
            messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
            messages.layout(0, 0, 1080, 1800);
            messages.findViewHolderForAdapterPosition(0).itemView.findViewById(com.netease.nim.uikit.R.id.message_item_content).performClick();

            Intent recordIntent = nextStarted(chat);
            assertEquals(ForwardChatRecordActivity.class.getName(), recordIntent.getComponent().getClassName());
            ForwardChatRecordActivity record = Robolectric.buildActivity(ForwardChatRecordActivity.class, recordIntent).setup().visible().get();
            RecyclerView rows = record.findViewById(R.id.recyclerView);
            // The record is expected to load 4 rows from the server; position 2 is the file.
            waitFor(() -> rows.getAdapter().getItemCount() == 4);
            assertEquals("invoice.pdf", rowText(rows, 2, R.id.message_item_file_name_label));
            assertEquals("178.95KB  未下载", rowText(rows, 2, R.id.message_item_file_status_label));
            View fileRow = rows.findViewHolderForAdapterPosition(2).itemView;
            // Opens the download screen for that file.
            fileRow.findViewById(R.id.message_item_file_detail_layout).performClick();

            Intent downloadIntent = nextStarted(record);
            FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, downloadIntent).setup().visible().get();
            download.findViewById(R.id.btn_download).performClick();
            // Polls while the transfer is held; rowText lays the list out again so the holder is
            // rebound with current progress, and the bar must sit strictly between 0 and 100.
            waitFor(() -> {
                rowText(rows, 2, R.id.message_item_file_name_label);
                ProgressBar bar = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.message_item_file_transfer_progress_bar);
                return bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && bar.getProgress() < 100;
            });

            // Lets the handler write the remaining 83244 bytes.
            release.countDown();
            TextView button = download.findViewById(R.id.btn_download);
            waitFor(() -> "用其他应用打开".equals(button.getText().toString()));
            // The saved file at the attachment's path must hold all 183244 bytes.
            assertEquals(file.length, new File(((FileAttachment) ((ForwardChatRecordAdapter) rows.getAdapter()).getData().get(2).getAttachment()).getPathForSave()).length());
            // Rebinds the rows so the status label shows the finished download.
            rows.getAdapter().notifyDataSetChanged();
            String status = rowText(rows, 2, R.id.message_item_file_status_label);
            assertTrue(status, status.startsWith("178.95KB") && !status.contains("未下载"));
            assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.message_item_file_transfer_progress_bar).getVisibility());
        } finally {
            // Released and stopped here too, so a failing check does not leave the handler waiting
            // up to 10 s or the server running.
            release.countDown();
            files.stop(0);
        }
    }
}
