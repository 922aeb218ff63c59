/*
 * Runs the module as the Expo host would: ModuleHostTestBase builds it with an AppContext, and
 * tests call its functions by name through host. configure routes every event the module sends
 * into events, login calls the module's login and waits until its promise settles, and texts reads
 * one label from each row of a list. The tests cover the login state and the values stored after
 * login, the screens opened by openRecentContactsActivity and what they load from the server, the
 * embedded view chosen by login state, and a custom notification becoming a system notification,
 * including after the module is destroyed.
 */
package expo.modules.xiaoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.ModuleHostTestBase;
import com.dorvorix.app.im.main.RecentContactsActivity;
import com.dorvorix.app.im.preference.Preferences;
import com.dorvorix.app.im.question.QuestionListActivity;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.utils.ToastUtils;
import com.dorvorix.app.im.view.BtrMerchantRecentContactsListView;
import com.dorvorix.app.im.view.NotIMView;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.Promise;
import kotlin.Unit;

/**
 * The module as the Expo host drives it: created with an AppContext, called by function name.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeXiaobaModuleTest extends ModuleHostTestBase {
    /**
     * Names of events the module sent to the host, in order.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Keeps the resolved value, or only the error code on reject; login waits until one of them is
     * set.
     */
    static class ResultPromise implements Promise {
        Object value;
        String error;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message, Throwable cause) {
            error = code;
        }
    }

    @Override
    protected void configure(AppContext appContext) {
        // Records each event name and returns Unit as a Kotlin lambda needs.
        appContext.setOnEvent((name, body) -> {
            events.add(name);
            return Unit.INSTANCE;
        });
    }

    /**
     * Login completes asynchronously, so this waits until the promise is resolved or rejected
     * before returning it.
     */
    private ResultPromise login(String account, String token) {
        ResultPromise promise = new ResultPromise();
        host.call("login", account, token, promise);
        waitFor(() -> promise.value != null || promise.error != null);
        return promise;
    }

    /**
     * Reads the text of the view with textId in each child row, in row order.
     */
    private static List<String> texts(ViewGroup rows, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void initBringsUpToasts() {
        ToastUtils.show("服务器拒绝");
        assertEquals("服务器拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginStoresOrganizationAndSystemAccountThenLogout() {
        assertEquals(false, host.call("isLogin"));
        // A login that fails is rejected and leaves the state logged out.
        assertNotNull(login("garage02", "").error);
        assertEquals(false, host.call("isLogin"));

        assertEquals("garage01", login("garage01", "token").value);
        assertEquals(true, host.call("isLogin"));
        // A successful login stores organization type 4.
        assertEquals(4, Preferences.getOrganizationType("organizationType"));
        // The system account is filled in after login returns, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> "sys_queue".equals(BTR_IMService.systemAccount));

        host.call("logout");
        assertEquals(false, host.call("isLogin"));
    }

    @Test
    public void questionScreenListsTheServersQuestionsForThePayload() {
        login("garage01", "token");
        // Passing true with an inquiry payload opens the question list instead of the recent
        // contacts.
        host.call("openRecentContactsActivity", true, "{\"inquiryId\":\"I3001\"}", null);
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        assertEquals(QuestionListActivity.class.getName(), intent.getComponent().getClassName());

        QuestionListActivity screen = Robolectric.buildActivity(QuestionListActivity.class, intent).setup().get();
        LinearLayout rows = screen.findViewById(com.dorvorix.app.im.R.id.ll_question_list);
        // Rows are added once the server's question list arrives, so the test waits for the first
        // one.
        waitFor(() -> rows.getChildCount() > 0);
        List<String> expected = new ArrayList<>();
        expected.add("订单什么时候发货");
        expected.add("修改收货地址");
        assertEquals(expected, texts(rows, com.dorvorix.app.im.R.id.tv_title));
    }

    @Test
    public void recentContactsScreenListsTheServersSessionsAndOpensAChat() {
        login("garage01", "token");
        // Passing false with no payload opens the recent contacts screen.
        host.call("openRecentContactsActivity", false, null, null);
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        assertEquals(RecentContactsActivity.class.getName(), intent.getComponent().getClassName());

        RecentContactsActivity screen = Robolectric.buildActivity(RecentContactsActivity.class, intent).setup().visible().get();
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(com.dorvorix.app.im.R.id.question_btn));
        BtrMerchantRecentContactsListView list = screen.findViewById(com.dorvorix.app.im.R.id.recent_contacts_list);
        // The list fills asynchronously; the server returns two sessions.
        waitFor(() -> list.getChildCount() == 2);
        List<String> titles = texts(list, com.dorvorix.app.im.R.id.tv_contact_title);
        assertTrue(titles.toString(), titles.contains("平台客服") && titles.contains("鑫源汽配"));

        // Tapping the first contact starts the P2P chat activity.
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(BtrMP2PMessageActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void embeddedViewShowsContactsWhenLoggedInAndNotIMViewWhenNot() {
        Map<String, Object> props = new HashMap<>();
        props.put("name", "xiaoba");
        ViewGroup loggedOut = (ViewGroup) host.createView(hostActivity, props);
        // The module's view puts the chosen content last among its children; logged out, that is
        // NotIMView.
        assertTrue(loggedOut.getChildAt(loggedOut.getChildCount() - 1) instanceof NotIMView);

        login("garage01", "token");
        ViewGroup loggedIn = (ViewGroup) host.createView(hostActivity, props);
        View shown = loggedIn.getChildAt(loggedIn.getChildCount() - 1);
        assertTrue(shown instanceof BtrMerchantRecentContactsListView);
        hostActivity.setContentView(loggedIn);
        // Logged in, the contacts list loads the two sessions once it is in the activity's view
        // tree.
        waitFor(() -> ((BtrMerchantRecentContactsListView) shown).getContacts().size() == 2);
    }

    @Test
    public void customNotificationBecomesASystemNotificationAndMessagesRefresh() {
        // Plain-text content (not JSON) still reaches the module's listener.
        CustomNotification notification = new CustomNotification();
        notification.setContent("系统将于今晚22:00维护");
        Map<String, Object> payload = new HashMap<>();
        payload.put("pushTitle", "订单提醒");
        payload.put("pushContent", "您的订单已发货");
        // pushId "7" becomes the notification id read back below.
        payload.put("pushId", "7");
        payload.put("pushBadge", "2");
        notification.setPushPayload(payload);
        NimCloud.deliverCustomNotification(notification);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getNotification(7);
        assertNotNull(shown);
        assertEquals("订单提醒", shadowOf(shown).getContentTitle().toString());

        NimCloud.deliverMessage(MessageBuilder.createTextMessage("kf_wang", SessionTypeEnum.P2P, "您好"));
        shadowOf(Looper.getMainLooper()).idle();
        // A new text message makes the module send an onRefresh event to the host.
        assertTrue(events.contains("onRefresh"));

        // After destroy, delivering the same notification again must leave the manager holding one
        // notification.
        host.destroy();
        NimCloud.deliverCustomNotification(notification);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
    }
}
