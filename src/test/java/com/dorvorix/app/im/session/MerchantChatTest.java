/*
 * Drives the merchant app's chat flows under Robolectric. Each test logs an account in, calls a
 * host method that starts a screen, builds the started activity from the captured intent, and
 * works its views. The helpers chain together: nextStarted waits for and takes the next intent,
 * open checks its target and "account" extra and builds the activity, send types and clicks and
 * then reads the peer's P2P messages back from MsgService, and currentSessions asks the web
 * service for the client's open sessions. Results arrive asynchronously, so every assertion comes
 * after a waitFor poll or a main-looper idle.
 */
package com.dorvorix.app.im.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.ModuleHostTestBase;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.main.RecentContactsActivity;
import com.dorvorix.app.im.question.QuestionListActivity;
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.WebViewActivity;
import com.dorvorix.app.im.session.extension.OrderAttachment;
import com.dorvorix.app.im.session.jsbridge.JsBridge;
import com.dorvorix.app.im.view.BtrMerchantRecentContactsListView;
import com.dorvorix.app.im.view.dialog.EvaluateDialog;
import com.dorvorix.app.im.view.dialog.MessageDialog;
import com.dorvorix.app.im.view.dialog.OnlineStatusDialog;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.SessionsDate;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

/**
 * The merchant app's chats (question route and recent contacts) and the FS route from the web
 * page's bridge, as the module, the screens and the server stand-in join them.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantChatTest extends ModuleHostTestBase {
    /**
     * Turns the Single into a blocking call by collecting into a list and polling until it is
     * non-empty. Only the first value is returned. The subscriber records no error, so a failing
     * Single leaves the list empty and the wait never sees a result.
     */
    private static <T> T call(Single<T> single) {
        List<T> result = new ArrayList<>();
        single.subscribe(value -> result.add(value));
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    private static List<SessionsDate> currentSessions() {
        // The tests read index 0 of this list as the client's current session and take an empty
        // list to mean no open session.
        ResponseData<List<SessionsDate>> current = call(WebService.getService().getClientCurrentSession());
        return current.getModel();
    }

    private static Intent nextStarted(Activity activity) {
        // Peeking first leaves the intent in place until it exists. getNextStartedActivity then
        // removes it, so each start is read once and a later call waits for the following start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent, String expectedAccount) {
        // Checking the class and the "account" extra before building makes a wrong route fail here
        // rather than later in a view lookup. An ended session is expected to carry "" as its
        // account.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(expectedAccount, intent.getStringExtra("account"));
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Types the text into the chat's input bar and sends it; returns what the peer's session holds. */
    private static IMMessage send(Activity chat, String peer, String text) {
        ((EditText) chat.findViewById(com.netease.nim.uikit.R.id.editTextMessage)).setText(text);
        // The click goes through the chat's own send path, and the looper idle runs the work it
        // posted. The last of up to 10 stored messages is then taken as the one just sent.
        chat.findViewById(com.netease.nim.uikit.R.id.buttonSendMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<IMMessage> stored = NIMClient.getService(MsgService.class).queryMessageList(peer, SessionTypeEnum.P2P, 10);
        return stored.get(stored.size() - 1);
    }

    private static Toolbar toolbar(Activity chat) {
        // The id comes from the module's R, not the chat UI kit's R, because the toolbar is the
        // module's.
        return chat.findViewById(R.id.toolbar);
    }

    private static void waitForSubtitle(Activity chat, String subtitle) {
        // String.valueOf turns a null subtitle into "null", so the poll keeps waiting instead of
        // throwing while the subtitle is unset.
        waitFor(() -> subtitle.equals(String.valueOf(toolbar(chat).getSubtitle())));
    }

    /** The option buttons the chat put on its toolbar: close first, then phone. */
    private static ViewGroup toolbarButtons(Activity chat) {
        // The title and subtitle are not LinearLayouts, so the first LinearLayout child is taken
        // as the button row. Its child 0 is the close button.
        Toolbar toolbar = toolbar(chat);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof LinearLayout) {
                return (ViewGroup) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no toolbar buttons");
    }

    private JsBridge pageBridge() {
        // A blank page is enough, since only the Java object registered under "qp_bridge" is
        // needed.
        host.call("openWebViewActivity", "about:blank");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted(hostActivity)).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        return (JsBridge) shadowOf(webView).getJavascriptInterface("qp_bridge");
    }

    /** The chat's newest row, laid out. */
    private static View newestRow(Activity chat) {
        RecyclerView messages = chat.findViewById(com.netease.nim.uikit.R.id.messageListView);
        // Without an explicit measure and layout, the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null. The last adapter position is the newest
        // message.
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 1800);
        return messages.findViewHolderForAdapterPosition(messages.getAdapter().getItemCount() - 1).itemView;
    }

    /**
     * garage01 opens the question screen for inquiry I3001 and taps 订单什么时候发货 (group 102,
     * kf_zhao); returns once the inquiry's order card is the session's one message.
     */
    private BtrMP2PMessageActivity openInquiryQuestionChat() {
        login("garage01");
        // true with an inquiry payload routes to the question list rather than the recent
        // contacts.
        host.call("openRecentContactsActivity", true, "{\"inquiryId\":\"I3001\"}", null);
        QuestionListActivity screen = Robolectric.buildActivity(QuestionListActivity.class, nextStarted(hostActivity)).setup().get();
        LinearLayout rows = screen.findViewById(R.id.ll_question_list);
        // Both question rows must be added before clicking. Row 0 is the question whose group
        // leads to kf_zhao.
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        BtrMP2PMessageActivity chat = open(BtrMP2PMessageActivity.class, nextStarted(screen), "kf_zhao");
        // The question screen finishes itself once it starts the chat.
        assertTrue(screen.isFinishing());
        // Exactly one message means the inquiry's order card has been stored and nothing else yet.
        waitFor(() -> NIMClient.getService(MsgService.class).queryMessageList("kf_zhao", SessionTypeEnum.P2P, 10).size() == 1);
        return chat;
    }

    @Test
    public void questionRouteEstablishesWithTheGroupsAgentAndTheChatSends() {
        BtrMP2PMessageActivity chat = openInquiryQuestionChat();
        // The connect made by the question route is already on the server when the chat opens, so
        // no wait is needed here.
        assertEquals("kf_zhao", currentSessions().get(0).getTo());
        waitForSubtitle(chat, "客服小赵");
        assertEquals("Dorvorix平台", toolbar(chat).getTitle().toString());

        IMMessage sent = send(chat, "kf_zhao", "询价单什么时候报价？");
        assertEquals("询价单什么时候报价？", sent.getContent());
        // The outgoing row wears the host's bubble that the module set.
        View bubble = newestRow(chat).findViewById(com.netease.nim.uikit.R.id.message_item_content);
        // getCreatedFromResId compares the resource the background was inflated from, which shows
        // the host's bubble replaced the kit's default.
        assertEquals(R.drawable.message_right_bg, shadowOf(bubble.getBackground()).getCreatedFromResId());

        // A notice without content is passed over, and the cloud's next notice still shows.
        for (String content : new String[]{"", "{\"type\":\"FORWARD\",\"msg\":\"已为您转接\"}"}) {
            CustomNotification notice = new CustomNotification();
            notice.setContent(content);
            NimCloud.deliverCustomNotification(notice);
        }
        // Delivery is handled on the main thread, so the looper must run before reading the tip.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已为您转接", ((TextView) chat.findViewById(R.id.btr_top_tip_text_view)).getText().toString());
    }

    @Test
    public void connectFromAnInquirySendsItsOrderCardToTheAgent() {
        BtrMP2PMessageActivity chat = openInquiryQuestionChat();
        // The card is the first and only stored message, and its attachment type marks it as an
        // order card.
        assertTrue(NIMClient.getService(MsgService.class).queryMessageList("kf_zhao", SessionTypeEnum.P2P, 10).get(0).getAttachment() instanceof OrderAttachment);
        assertEquals("XJ20240502001", ((TextView) newestRow(chat).findViewById(R.id.tv_orderNo)).getText().toString());
    }

    @Test
    public void sendingInAnEndedChatOffersToConnectAndReconnectsToTheAgent() {
        login("garage01");
        // false with a null payload opens the recent contacts screen instead of the question list.
        host.call("openRecentContactsActivity", false, null, null);
        RecentContactsActivity screen = Robolectric.buildActivity(RecentContactsActivity.class, nextStarted(hostActivity)).setup().visible().get();
        BtrMerchantRecentContactsListView list = screen.findViewById(R.id.recent_contacts_list);
        waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are found by title rather than position, since their order is not fixed.
            if ("平台客服".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_title)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        BtrMP2PMessageActivity chat = open(BtrMP2PMessageActivity.class, nextStarted(screen), "");

        // Ended: the send button asks to connect again instead of storing a message for "".
        ((EditText) chat.findViewById(com.netease.nim.uikit.R.id.editTextMessage)).setText("还在吗");
        chat.findViewById(com.netease.nim.uikit.R.id.buttonSendMessage).performClick();
        // Nothing is stored under the empty account, which proves the send was diverted to the
        // connect dialog.
        assertTrue(NIMClient.getService(MsgService.class).queryMessageList("", SessionTypeEnum.P2P, 10).isEmpty());
        MessageDialog connect = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(connect.isShowing());
        // The positive button reconnects. The server then picks kf_wang, not the earlier agent.
        connect.findViewById(R.id.btn_positive).performClick();
        waitFor(() -> !currentSessions().isEmpty());
        assertEquals("kf_wang", currentSessions().get(0).getTo());
        waitForSubtitle(chat, "客服小王");
        assertEquals("还在吗", send(chat, "kf_wang", "还在吗").getContent());
    }

    @Test
    public void recentContactOpensTheCurrentChatWhichSendsAndClosesWithDisconnect() {
        login("garage01");
        Map<String, Object> establish = new HashMap<>();
        establish.put("from", "garage01");
        establish.put("to", "kf_li");
        establish.put("toGroupId", 101);
        // The session is opened straight through the web service, so the recent list gains a third
        // row in the "会话中" state.
        call(WebService.getService().establish(establish));

        host.call("openRecentContactsActivity", false, null, null);
        RecentContactsActivity screen = Robolectric.buildActivity(RecentContactsActivity.class, nextStarted(hostActivity)).setup().visible().get();
        BtrMerchantRecentContactsListView list = screen.findViewById(R.id.recent_contacts_list);
        waitFor(() -> list.getChildCount() == 3);
        View current = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("会话中".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_state)).getText().toString())) {
                current = list.getChildAt(i);
            }
        }
        // If no row shows that state, current stays null and this throws, failing the test.
        current.performClick();
        BtrMP2PMessageActivity chat = open(BtrMP2PMessageActivity.class, nextStarted(screen), "kf_li");
        waitForSubtitle(chat, "客服小李");
        assertEquals("Dorvorix平台", toolbar(chat).getTitle().toString());
        assertEquals("您好", send(chat, "kf_li", "您好").getContent());

        View close = toolbarButtons(chat).getChildAt(0);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        // In this dialog, the negative button is the one that ends the session.
        confirm.findViewById(R.id.btn_negative).performClick();
        // The close button hides once the disconnect finishes, and the server then reports no open
        // session.
        waitFor(() -> close.getVisibility() == View.GONE);
        assertTrue(currentSessions().isEmpty());
        // This advances the main looper's clock by 1300 ms, so the evaluation dialog posted with a
        // delay after the disconnect can show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EvaluateDialog);
    }

    @Test
    public void fsRouteWithSeveralCandidatesAsksAndContinuesWithTheChosenAgent() {
        login("fs_sun");
        // A page of the fulfilment centre asks for the platform's service group 101 (kf_li, kf_wang).
        pageBridge().sessionEstablish("{\"groupId\":101,\"postType\":\"order\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OnlineStatusDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout users = dialog.findViewById(R.id.ll_connect_users);
        assertEquals(2, users.getChildCount());
        // Row 1 is the second candidate, and its label joins the name and role with two spaces.
        assertEquals("客服小王  售后客服", ((TextView) users.getChildAt(1)).getText().toString());

        users.getChildAt(1).performClick();
        dialog.findViewById(R.id.btn_continue).performClick();
        // The FS chat is started from the host activity, and its toolbar title differs from the
        // merchant chat's.
        BtrFSP2PMessageActivity chat = open(BtrFSP2PMessageActivity.class, nextStarted(hostActivity), "kf_wang");
        assertEquals("kf_wang", currentSessions().get(0).getTo());
        waitForSubtitle(chat, "客服小王");
        assertEquals("平台客服", toolbar(chat).getTitle().toString());
        assertEquals("请协助处理", send(chat, "kf_wang", "请协助处理").getContent());
    }

    @Test
    public void fsRouteWithOneCandidateOpensItsChatDirectly() {
        login("fs_sun");
        // With an accId given, no chooser is shown and the chat for that account starts at once.
        pageBridge().sessionEstablish("{\"accId\":\"xy_chen\",\"groupId\":201,\"postType\":\"order\"}");
        BtrFSP2PMessageActivity chat = open(BtrFSP2PMessageActivity.class, nextStarted(hostActivity), "xy_chen");
        assertFalse(ShadowDialog.getLatestDialog() instanceof OnlineStatusDialog);
        assertEquals("xy_chen", currentSessions().get(0).getTo());
        waitForSubtitle(chat, "陈经理");
        assertEquals("鑫源汽配", toolbar(chat).getTitle().toString());
    }

    @Test
    public void directRouteByOrderOpensTheChatOfTheOrderDetailsSupplier() {
        login("garage01");
        // Mode 2 routes without the question list; targetOrgType 3 routes by the business order.
        host.call("openRecentContactsActivity", true, "{\"mode\":\"2\",\"targetOrgType\":\"3\",\"orderDetailId\":\"OD1001-1\"}", null);
        QuestionListActivity screen = Robolectric.buildActivity(QuestionListActivity.class, nextStarted(hostActivity)).setup().get();
        // The question screen starts the chat itself, with no rows to click. The session's group
        // is the supplier's group, 201.
        open(BtrMP2PMessageActivity.class, nextStarted(screen), "xy_chen");
        assertEquals(201, currentSessions().get(0).getToGroupId());
    }

    @Test
    public void questionScreenReopensTheEntrysEndedChatAndConnectsAgain() {
        login("garage01");
        String payload = "{\"inquiryId\":\"I3001\"}";
        host.call("openRecentContactsActivity", true, payload, null);
        QuestionListActivity first = Robolectric.buildActivity(QuestionListActivity.class, nextStarted(hostActivity)).setup().get();
        LinearLayout rows = first.findViewById(R.id.ll_question_list);
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        // This consumes the chat intent without building the chat, so the session exists on the
        // server only.
        nextStarted(first);
        Map<String, Object> disconnect = new HashMap<>();
        disconnect.put("from", "garage01");
        disconnect.put("to", "kf_zhao");
        // Ends that session on the server, leaving the inquiry's entry pointing at an ended
        // session.
        call(WebService.getService().disconnect(disconnect));

        // The same payload again: its entry id names the ended session, whose chat opens and connects.
        host.call("openRecentContactsActivity", true, payload, null);
        QuestionListActivity again = Robolectric.buildActivity(QuestionListActivity.class, nextStarted(hostActivity)).setup().get();
        // The reopened chat carries "" as its account because the session ended. The wait then
        // sees it reconnect to the same agent.
        open(BtrMP2PMessageActivity.class, nextStarted(again), "");
        waitFor(() -> !currentSessions().isEmpty());
        assertEquals("kf_zhao", currentSessions().get(0).getTo());
    }
}
