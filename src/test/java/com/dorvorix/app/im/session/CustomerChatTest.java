/*
 * Drives the customer side of the chat end to end under Robolectric. Each test starts a local
 * BusinessServer, points BTR_IM_Util at it, logs in and walks the UI from the question list into
 * BtrP2PMessageActivity. Robolectric only records started activities, so helpers pop each started
 * Intent, build the activity by hand and poll with waitFor until asynchronous server and IM work
 * shows in views. NimCloud delivers incoming messages and notifications, and raw post calls ask
 * the server for its side of the state.
 */
package com.dorvorix.app.im.session;

import static com.dorvorix.app.im.ModuleHostTestBase.settle;
import static com.dorvorix.app.im.ModuleHostTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.main.MyTestActivity;
import com.dorvorix.app.im.question.QuestionListActivity;
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
import com.dorvorix.app.im.session.fragment.BtrMessageFragment;
import com.dorvorix.app.im.view.dialog.EvaluateDialog;
import com.dorvorix.app.im.view.dialog.MessageDialog;
import com.dorvorix.app.im.view.dialog.TelPhoneDialog;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.session.IMMessageImpl;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import expo.modules.xiaoba.BTR_IM_Util;
import server.BusinessServer;

/**
 * The customer's chat as a customer app (not the merchant Expo host) brings it up through
 * BTR_IM_Util: question list, routing, the chat screen, queue, close and evaluation, phones.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerChatTest {
    /**
     * Restarted for every test in setUp and stopped in tearDown; its url() is the base that both
     * post and BTR_IM_Util use.
     */
    private BusinessServer server;
    /**
     * The activity every chat is started from; openChat reads the Intents it starts.
     */
    private Activity host;

    @Before
    public void setUp() {
        // Clears IM state left by the previous test, so message lists and sessions start empty.
        NimCloud.reset();
        server = BusinessServer.start(0);
        // The customer app keeps the default flag; only the merchant Expo host sets "merchant".
        BTR_IM.APP_FLAG = "";
        BTR_IM_Util.Companion.init(RuntimeEnvironment.getApplication(), R.mipmap.close_white, R.mipmap.icon_license,
                R.mipmap.back_white, R.menu.recent_contacts_activity_menu, null);
        // Sends the library's business calls to this test's server; done after init.
        BTR_IM_Util.Companion.setHost(server.url());
        host = Robolectric.buildActivity(MyTestActivity.class).setup().get();
        // Every test starts logged in as garage01; the test that needs garage02 logs out and in
        // again.
        login("garage01");
    }

    /**
     * Blocks until the login callback reports success; onFailed and onException leave the flag
     * false, so a failed login shows up only as waitFor never being satisfied.
     */
    private static void login(String account) {
        // An array, since the anonymous callback can only change the contents of an effectively
        // final variable.
        boolean[] loggedIn = {false};
        BTR_IM_Util.Companion.login(account, "token", new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                loggedIn[0] = true;
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
        waitFor(() -> loggedIn[0]);
    }

    @After
    public void tearDown() {
        // The loading dialog is shared and static: close it while this test's windows still exist.
        DialogMaker.dismissProgressDialog();
        server.stop();
    }

    /**
     * Opens the question screen with the payload (or none), taps the row (none when row < 0, where
     * the screen routes by itself) and opens the chat it starts.
     */
    private BtrP2PMessageActivity openChat(String json, int row) {
        // Built even for a null payload, but only handed over when json is set; null gives the
        // question screen no extras at all.
        Intent extras = new Intent();
        extras.putExtra(QuestionListActivity.JSON_DATA, json);
        BTR_IM_Util.Companion.openRecentContactsActivity(host, json == null ? null : extras, true);
        // Robolectric records started activities without creating them, so the question screen is
        // built from the Intent the host just started.
        QuestionListActivity questions = Robolectric.buildActivity(QuestionListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        if (row >= 0) {
            LinearLayout rows = questions.findViewById(R.id.ll_question_list);
            // Rows arrive from the server asynchronously; the wait needs more than row children,
            // e.g. row 1 needs at least 2.
            waitFor(() -> rows.getChildCount() > row);
            rows.getChildAt(row).performClick();
        }
        // Both paths end here: after the tap, or through the screen's own routing when no row was
        // tapped.
        waitFor(() -> shadowOf(questions).peekNextStartedActivity() != null);
        Intent chat = shadowOf(questions).getNextStartedActivity();
        assertEquals(BtrP2PMessageActivity.class.getName(), chat.getComponent().getClassName());
        // The question screen is expected to finish itself once it hands over to the chat.
        assertTrue(questions.isFinishing());
        // visible() attaches the chat's window, as a shown screen would have.
        return Robolectric.buildActivity(BtrP2PMessageActivity.class, chat).setup().visible().get();
    }

    private static BtrMessageFragment fragment(BtrP2PMessageActivity chat) {
        return (BtrMessageFragment) chat.getSupportFragmentManager()
                .findFragmentById(com.netease.nim.uikit.R.id.message_fragment_container);
    }

    /** A call to the server as another account would make it (its IM account in the header). */
    private String post(String account, String method, String json) throws IOException {
        // The method name is appended after api/, e.g. canEvaluate becomes the url followed by
        // api/canEvaluate.
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "api/" + method).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The account in this header is how one test speaks both as garage01 and as garage02.
        http.setRequestProperty(BusinessServer.ACCOUNT_HEADER, account);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole body as one string; callers only check substrings of the JSON. An error
        // status makes getInputStream throw IOException.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The toolbar's option buttons: close first, then phone. */
    private static View toolbarButton(BtrP2PMessageActivity chat, int index) {
        // Scans the toolbar's direct children for the first LinearLayout and indexes into it; if
        // there is none, the test fails with an AssertionError.
        Toolbar toolbar = chat.getToolBar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof LinearLayout) {
                return ((LinearLayout) toolbar.getChildAt(i)).getChildAt(index);
            }
        }
        throw new AssertionError("no option buttons");
    }

    private static List<String> shownTexts(BtrP2PMessageActivity chat) {
        RecyclerView list = chat.findViewById(com.netease.nim.uikit.R.id.messageListView);
        // A RecyclerView has no child rows until it is measured and laid out, so it gets an exact
        // 1080 by 1920 size first; rows past that height are not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows with no text body view are skipped, which keeps the order card out of the lists
            // the tests compare.
            TextView body = list.getChildAt(i).findViewById(com.netease.nim.uikit.R.id.nim_message_item_text_body);
            if (body != null) {
                texts.add(body.getText().toString());
            }
        }
        return texts;
    }

    /** The text messages of the session with account (the inquiry's order card goes there too). */
    private static List<IMMessage> sentTexts(String account) {
        List<IMMessage> texts = new ArrayList<>();
        // Reads at most 10 messages of the P2P session and keeps only text ones, so the non-text
        // order card is left out.
        for (IMMessage message : NIMClient.getService(MsgService.class).queryMessageList(account, SessionTypeEnum.P2P, 10)) {
            if (message.getMsgType() == MsgTypeEnum.text) texts.add(message);
        }
        return texts;
    }

    @Test
    public void tappedQuestionOpensTheChatOfTheLiveSession() {
        BtrP2PMessageActivity chat = openChat("{\"inquiryId\":\"I3001\"}", 1);
        BtrMessageFragment fragment = fragment(chat);
        waitFor(fragment::isConnectingSession);
        assertEquals("kf_zhao", fragment.getBtrRecentContact().getCurrentSession().getTo());
        // The title is filled in asynchronously, so it is polled rather than read once.
        waitFor(() -> "订单服务".equals(String.valueOf(chat.getToolBar().getTitle())));
        assertEquals("客服小赵", String.valueOf(chat.getToolBar().getSubtitle()));

        // The same payload again finds the live session by its entry id and opens it, no tap needed.
        BtrMessageFragment again = fragment(openChat("{\"inquiryId\":\"I3001\"}", -1));
        waitFor(again::isConnectingSession);
        assertEquals(fragment.getBtrRecentContact().getCurrentSession().getSessionId(),
                again.getBtrRecentContact().getCurrentSession().getSessionId());
    }

    @Test
    public void sentTextReachesTheAgentAndTheAgentsReplyShows() {
        BtrP2PMessageActivity chat = openChat("{\"inquiryId\":\"I3001\"}", 1);
        waitFor(fragment(chat)::isConnectingSession);
        // The inquiry's order card goes first, so that it cannot land after the reply.
        waitFor(() -> NIMClient.getService(MsgService.class).queryMessageList("kf_zhao", SessionTypeEnum.P2P, 10).size() == 1);

        ((EditText) chat.findViewById(com.netease.nim.uikit.R.id.editTextMessage)).setText("刹车片什么时候到");
        chat.findViewById(com.netease.nim.uikit.R.id.buttonSendMessage).performClick();
        // Runs the main looper's queued work so the send completes before the message store is
        // queried.
        shadowOf(Looper.getMainLooper()).idle();
        List<IMMessage> sent = sentTexts("kf_zhao");
        // One text only, because sentTexts filters out the card.
        assertEquals(1, sent.size());
        assertEquals("刹车片什么时候到", sent.get(0).getContent());
        assertEquals(MsgStatusEnum.success, sent.get(0).getStatus());

        // An incoming message is built as if the agent sent it: the session target and the from
        // account are both the agent.
        IMMessageImpl reply = (IMMessageImpl) MessageBuilder.createTextMessage("kf_zhao", SessionTypeEnum.P2P, "明天上午送到");
        reply.setFromAccount("kf_zhao");
        NimCloud.deliverMessage(reply);
        shadowOf(Looper.getMainLooper()).idle();
        // The sent text comes first, then the reply, in list order.
        assertEquals(Arrays.asList("刹车片什么时候到", "明天上午送到"), shownTexts(chat));
        RecyclerView list = chat.findViewById(com.netease.nim.uikit.R.id.messageListView);
        // The last laid-out row is the reply; it is expected to carry the agent's display name.
        TextView sender = list.getChildAt(list.getChildCount() - 1).findViewById(com.netease.nim.uikit.R.id.message_item_nickname);
        assertEquals("客服小赵", sender.getText().toString());
    }

    @Test
    public void closeDisconnectsAndTheEndedSessionIsEvaluated() throws IOException {
        BtrP2PMessageActivity chat = openChat("{\"inquiryId\":\"I3001\"}", 1);
        BtrMessageFragment fragment = fragment(chat);
        waitFor(fragment::isConnectingSession);
        // Kept so the test can later evaluate this session and check that the reconnect gets a new
        // id.
        long sessionId = fragment.getBtrRecentContact().getCurrentSession().getSessionId();
        View close = toolbarButton(chat, 0);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否确认断开会话？", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        // In this dialog the disconnect is confirmed through btn_negative.
        ask.findViewById(R.id.btn_negative).performClick();
        waitFor(() -> fragment.getBtrRecentContact().getCurrentSession() == null);
        assertEquals(View.GONE, close.getVisibility());
        // The server agrees: the customer's current session list is empty.
        assertTrue(post("garage01", "getClientCurrentSession", "{}").contains("\"model\":[]"));

        // Advances the main looper's clock by 1.2 s so work posted with a delay after the close
        // can run before the evaluation dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EvaluateDialog);
        EvaluateDialog evaluate = (EvaluateDialog) ShadowDialog.getLatestDialog();
        assertEquals("请对客服小赵的服务进行评价", ((TextView) evaluate.findViewById(R.id.tv_title)).getText().toString());
        // Gives the first rating in each of the two rows, then submits.
        evaluate.findViewById(R.id.btn_problemSolving_1).performClick();
        evaluate.findViewById(R.id.btn_attitude_1).performClick();
        evaluate.findViewById(R.id.btn_positive).performClick();
        // Polls the server until it refuses another evaluation of the ended session; the
        // IOException is rethrown as AssertionError because the lambda cannot throw it.
        waitFor(() -> {
            try {
                return post("garage01", "canEvaluate", "{\"sessionId\":" + sessionId + "}").contains("\"canEvaluate\":false");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        // Closed in place: a send offers to connect again, and that goes back to the group's agent.
        ((EditText) chat.findViewById(com.netease.nim.uikit.R.id.editTextMessage)).setText("还有个问题");
        chat.findViewById(com.netease.nim.uikit.R.id.buttonSendMessage).performClick();
        // With no session, the send holds the text back and asks first.
        assertTrue(sentTexts("kf_zhao").isEmpty());
        ((MessageDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_positive).performClick();
        waitFor(fragment::isConnectingSession);
        // A fresh session, not the ended one.
        assertTrue(fragment.getBtrRecentContact().getCurrentSession().getSessionId() != sessionId);
        assertTrue(post("garage01", "getClientCurrentSession", "{}").contains("\"to\":\"kf_zhao\""));
        // The input still holds the text, so a second press sends it; it is then the only text in
        // the session, so get(0) is that text.
        chat.findViewById(com.netease.nim.uikit.R.id.buttonSendMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("还有个问题", sentTexts("kf_zhao").get(0).getContent());
    }

    @Test
    public void fullGroupQueuesWithTipsAndTheCancelLinkLeavesTheQueue() throws IOException {
        // garage02 takes group 102 first, so garage01's chat is expected to land in the queue.
        post("garage02", "establish", "{\"from\":\"garage02\",\"to\":\"\",\"toGroupId\":102}");
        BtrP2PMessageActivity chat = openChat("{\"inquiryId\":\"I3001\"}", 1);
        BtrMessageFragment fragment = fragment(chat);
        waitFor(fragment::isQueueing);
        TextView tip = chat.findViewById(R.id.btr_top_tip_text_view);
        // The tip text is expected to end with queue position 1 followed by the cancel link's
        // words.
        waitFor(() -> tip.getText().toString().endsWith("当前排在第1位，请耐心等待取消排队"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btr_top_tip_layout).getVisibility());

        Spanned text = (Spanned) tip.getText();
        // The first ClickableSpan in the tip is the cancel link; its onClick is called directly
        // instead of hit-testing a touch.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tip);
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否取消排队?", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        ask.findViewById(R.id.btn_positive).performClick();
        waitFor(() -> chat.findViewById(R.id.btr_top_tip_layout).getVisibility() == View.GONE);
        // The server is expected to answer queueId 0 once garage01 has left group 102's queue.
        assertTrue(post("garage01", "getUserQueueByGroup", "{\"groupId\":102}").contains("\"queueId\":0"));
        assertFalse(fragment.isQueueing());
    }

    @Test
    public void phoneButtonListsTheGroupsNumbers() {
        // No payload and no tap: the question screen routes on its own.
        BtrP2PMessageActivity chat = openChat(null, -1);
        waitFor(fragment(chat)::isConnectingSession);
        ImageView phone = (ImageView) toolbarButton(chat, 1);
        // The test waits until the button's tag equals R.mipmap.phone before using it.
        waitFor(() -> Integer.valueOf(R.mipmap.phone).equals(phone.getTag()));
        assertEquals(View.VISIBLE, phone.getVisibility());

        phone.performClick();
        TelPhoneDialog dialog = (TelPhoneDialog) ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.ll_phones);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            numbers.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        // Each row is one TextView holding label and number together, in this order.
        assertEquals(Arrays.asList("联系电话：021-60001000", "公司电话：400-800-1234"), numbers);
    }

    @Test
    public void latestOfHistorySessionsMonthsApartIsTheNewest() {
        // The test reads garage02's seeded history, so it switches the login from setUp's
        // garage01.
        BTR_IM_Util.Companion.logout();
        login("garage02");
        List<List<BtrRecentContact>> result = new ArrayList<>();
        BTR_IMService.getClientRecentSession().subscribe(contacts -> result.add(contacts));
        waitFor(() -> !result.isEmpty());
        assertEquals(1, result.get(0).size());
        // Of the history sessions months apart, id 903 is expected as the latest.
        assertEquals(903, result.get(0).get(0).getLatestSession().getSessionId());
        // The group's name comes from the answer's name map.
        assertEquals("Dorvorix平台", result.get(0).get(0).getGroupName());
    }

    @Test
    public void queuedCustomerWhomAnAgentTakesTalksToTheAgent() throws IOException {
        // As in the queue test, garage02 fills group 102 so that garage01 queues.
        post("garage02", "establish", "{\"from\":\"garage02\",\"to\":\"\",\"toGroupId\":102}");
        BtrP2PMessageActivity chat = openChat("{\"inquiryId\":\"I3001\"}", 1);
        BtrMessageFragment fragment = fragment(chat);
        waitFor(fragment::isQueueing);
        // Waits until the service knows the queue's system account.
        waitFor(() -> "sys_queue".equals(BTR_IMService.systemAccount));

        // garage02 leaves, which frees the agent on the server side.
        post("garage02", "disconnect", "{\"from\":\"garage02\",\"to\":\"kf_zhao\"}");
        CustomNotification changed = new CustomNotification();
        changed.setContent("{\"type\":\"USER_CURRENT_SESSION_CHANGE\"}");
        // This custom notification tells the client its current session changed; the test then
        // expects the chat to be connected.
        NimCloud.deliverCustomNotification(changed);
        waitFor(fragment::isConnectingSession);

        ((EditText) chat.findViewById(com.netease.nim.uikit.R.id.editTextMessage)).setText("终于排到了");
        chat.findViewById(com.netease.nim.uikit.R.id.buttonSendMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sentTexts("kf_zhao").size());
    }

    @Test
    public void samePayloadAfterTheSessionEndedReopensTheChatAndConnectsAgain() throws IOException {
        BtrMessageFragment first = fragment(openChat("{\"inquiryId\":\"I3001\"}", 1));
        waitFor(first::isConnectingSession);
        long ended = first.getBtrRecentContact().getCurrentSession().getSessionId();
        // Ends the session through the server, not through the chat's close button.
        post("garage01", "disconnect", "{\"from\":\"garage01\",\"to\":\"kf_zhao\"}");

        BtrMessageFragment again = fragment(openChat("{\"inquiryId\":\"I3001\"}", -1));
        waitFor(again::isConnectingSession);
        assertEquals("kf_zhao", again.getBtrRecentContact().getCurrentSession().getTo());
        // The new session has the same agent but is not the ended one.
        assertTrue(again.getBtrRecentContact().getCurrentSession().getSessionId() != ended);
    }

    @Test
    public void chatsOfAContactWithoutSessionsOpen() throws Exception {
        // Each of the three chat activities is started with an empty contact that has no sessions.
        BtrP2PMessageActivity.start(host, new BtrRecentContact());
        BtrFSP2PMessageActivity.start(host, new BtrRecentContact());
        BtrMP2PMessageActivity.start(host, new BtrRecentContact());
        List<Activity> chats = new ArrayList<>();
        // Pops started Intents until none is left and builds each by its class name, so all three
        // are created in whatever order they were recorded.
        for (Intent intent; (intent = shadowOf(host).getNextStartedActivity()) != null; ) {
            chats.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get());
        }
        // Lets pending work run, so a chat that would close itself has done so before the checks.
        settle();
        assertEquals(3, chats.size());
        for (Activity chat : chats) {
            assertFalse(chat.isFinishing());
        }
    }
}
