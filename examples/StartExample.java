import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.main.RecentContactsActivity;
import com.dorvorix.app.im.question.QuestionListActivity;
import com.dorvorix.app.im.view.BtrMerchantRecentContactsListView;
import com.dorvorix.app.im.view.NotIMView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.ModuleHost;
import expo.modules.kotlin.Promise;
import expo.modules.xiaoba.ReactNativeXiaobaModule;
import server.BusinessServer;

/**
 * The start: does the React Native host's part and prints what the screens show. Android runs
 * under Robolectric; the business server is the stand-in, on a free port of 127.0.0.1.
 * Run: mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        BusinessServer server = BusinessServer.start(0);
        try {
            // The React Native app's activity, and the module created as Expo creates it.
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            AppContext appContext = new AppContext(RuntimeEnvironment.getApplication());
            appContext.setCurrentActivity(app);
            ModuleHost<ReactNativeXiaobaModule> xiaoba = new ModuleHost<>(new ReactNativeXiaobaModule(), appContext);

            // What the JavaScript side calls.
            xiaoba.call("setIMAppKey", "demo-app-key");
            xiaoba.call("setHost", server.url());
            System.out.println("嵌入视图 (未登录): " + shows(xiaoba.createView(app, Collections.singletonMap("name", "xiaoba"))));

            String[] account = new String[1];
            xiaoba.call("login", "garage01", "demo-token", new Promise() {
                public void resolve(Object value) {
                    account[0] = String.valueOf(value);
                }

                public void reject(String code, String message, Throwable cause) {
                    account[0] = code + " " + message;
                }
            });
            waitFor(() -> account[0] != null);
            System.out.println("登录: " + account[0] + ", isLogin = " + xiaoba.call("isLogin"));

            String payload = "{\"inquiryId\":\"I3001\"}";
            xiaoba.call("openRecentContactsActivity", true, payload, null);
            Intent questions = shadowOf(app).getNextStartedActivity();
            QuestionListActivity questionScreen = Robolectric.buildActivity(QuestionListActivity.class, questions).setup().get();
            ViewGroup rows = questionScreen.findViewById(R.id.ll_question_list);
            waitFor(() -> rows.getChildCount() > 0);
            System.out.println("问题分类 " + payload + ":");
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  - " + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText());
            }

            xiaoba.call("openRecentContactsActivity", false, null, null);
            Intent recent = shadowOf(app).getNextStartedActivity();
            RecentContactsActivity recentScreen = Robolectric.buildActivity(RecentContactsActivity.class, recent).setup().visible().get();
            BtrMerchantRecentContactsListView contacts = recentScreen.findViewById(R.id.recent_contacts_list);
            waitFor(() -> contacts.getChildCount() > 0);
            System.out.println("最近联系人:");
            for (int i = 0; i < contacts.getChildCount(); i++) {
                View row = contacts.getChildAt(i);
                System.out.println("  - " + ((TextView) row.findViewById(R.id.tv_contact_title)).getText()
                        + " (" + ((TextView) row.findViewById(R.id.tv_contact_state)).getText() + ")");
            }

            ViewGroup embedded = (ViewGroup) xiaoba.createView(app, Collections.singletonMap("name", "xiaoba"));
            app.setContentView(embedded);
            View shown = embedded.getChildAt(embedded.getChildCount() - 1);
            waitFor(() -> !(shown instanceof BtrMerchantRecentContactsListView) || ((ViewGroup) shown).getChildCount() > 0);
            System.out.println("嵌入视图 (已登录): " + shows(embedded));

            xiaoba.call("logout");
            xiaoba.destroy();
        } finally {
            server.stop();
        }
    }

    /** What the embedded view's chosen child shows: the contacts' titles, or NotIMView's text. */
    private static String shows(View view) {
        View shown = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
        if (shown instanceof NotIMView) {
            return ((TextView) shown.findViewById(R.id.tv_not_im)).getText().toString();
        }
        StringBuilder titles = new StringBuilder("最近联系人");
        ViewGroup list = (ViewGroup) shown;
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(i == 0 ? ": " : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_title)).getText());
        }
        return titles.toString();
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
