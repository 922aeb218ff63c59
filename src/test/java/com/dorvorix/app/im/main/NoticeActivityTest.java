/*
 * Drives the notices screen end to end. The module's openNoticeActivity call produces an Intent,
 * Robolectric builds the screen from it, and the screen loads pages from the BusinessServer seeded
 * in startServer. One test covers paging, the reload on a fulfilment notification and the unread
 * counter; the other checks that tapping a notice opens the chat of its service group.
 */
package com.dorvorix.app.im.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.ModuleHostTestBase;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import server.BusinessServer;

/**
 * The fulfilment notices screen as the module opens it, against the business server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest extends ModuleHostTestBase {
    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Runs after super.setUp, which creates the module host that login calls into.
        login("garage01");
    }

    @Override
    protected BusinessServer startServer() throws Exception {
        // The seed's three notices plus twenty more for garage01, so the list has a second page.
        JsonObject seed;
        try (InputStream in = BusinessServer.class.getResourceAsStream("/seed.json")) {
            seed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonArray notices = seed.getAsJsonArray("notices");
        // Starting at 10 keeps the day part two digits, so every createTime has the same format.
        // The 20 copies plus the 3 seeded notices give 23.
        for (int i = 10; i < 30; i++) {
            // deepCopy makes the edits below change the copy and not notice 0 itself; appending
            // does not shift index 0.
            JsonObject n = notices.get(0).getAsJsonObject().deepCopy();
            n.addProperty("id", i);
            n.addProperty("title", "通知" + i);
            n.addProperty("createTime", "2024-04-" + i + " 09:00:00");
            notices.add(n);
        }
        return BusinessServer.start(0, seed.toString());
    }

    private ActivityController<NoticeActivity> open() {
        host.call("openNoticeActivity");
        // The module starts screens from the current activity, which the base class set to
        // hostActivity, so the Intent is recorded there and has to be launched by hand.
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoticeActivity.class, intent).setup().visible();
    }

    @Test
    public void listsNoticesByPageAndReloadsOnAFulfilmentNotification() {
        ActivityController<NoticeActivity> controller = open();
        NoticeActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.list_view);
        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshlayout);
        // The first page holds 20 of the 23 notices.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertFalse(DialogMaker.isShowing());

        // autoLoadMore returns true when it starts loading; the second page adds the last 3, for
        // 23.
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getItemCount() == 23);

        // Read first, because the counter is static and may already be above 0.
        int unread = BTR_IM.fulfillmentMessageUnreadCountObervable.getUnreadCount();
        CustomNotification notification = new CustomNotification();
        notification.setContent("{\"type\":\"" + BTR_IM.FULFILLMENT_NOTIFICATION_TYPE + "\"}");
        NimCloud.deliverCustomNotification(notification);
        // The notification reloads from page one, so the list drops back from 23 to 20 while the
        // counter rises by 1.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(unread + 1, BTR_IM.fulfillmentMessageUnreadCountObervable.getUnreadCount());

        controller.pause();
        assertEquals(0, BTR_IM.fulfillmentMessageUnreadCountObervable.getUnreadCount());
    }

    @Test
    public void tappingANoticeOpensTheServiceGroupsChat() {
        NoticeActivity screen = open().get();
        RecyclerView list = screen.findViewById(R.id.list_view);
        // Wait for laid-out rows, since getChildAt needs a view on screen and not just an adapter
        // item.
        waitFor(() -> list.getChildCount() > 0);

        // The newest notice is for order O1001, whose service group is 102.
        list.getChildAt(0).performClick();
        // peek waits without removing the Intent, so getNextStartedActivity below still finds it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(BtrMP2PMessageActivity.class.getName(), chat.getComponent().getClassName());
        BtrRecentContact contact = (BtrRecentContact) chat.getSerializableExtra("BTR_RECENT_CONTACT");
        assertEquals(102, contact.getCurrentQueue().getTargetGroupId());
    }
}
