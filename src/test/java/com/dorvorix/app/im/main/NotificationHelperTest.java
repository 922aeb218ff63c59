/*
 * Posts two notifications through NotificationHelper under Robolectric and checks the second one.
 * It reads the title, text and badge number as the shadow NotificationManager holds them. It then
 * checks that the tap intent starts MyTestActivity, which is expected to show the JSON payload it
 * was given as the first child of its content view.
 */
package com.dorvorix.app.im.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import expo.modules.xiaoba.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void postsNotificationWhoseTapOpensMyTestActivityWithJson() {
        Application app = RuntimeEnvironment.getApplication();
        String json = "{\"type\":\"SESSION_QUEUE\",\"msg\":\"排队成功\"}";
        // An earlier post with id 6 and a different payload, so the checks on id 7 show that its
        // tap carries its own payload rather than the first one's.
        NotificationHelper.INSTANCE.show(app, "履约通知", "您有新的消息", "{\"msg\":\"更早的消息\"}", 6, 2);
        NotificationHelper.INSTANCE.show(app, "履约通知", "您有新的消息", json, 7, 3);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("履约通知", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("您有新的消息", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);

        // The shadow PendingIntent gives back the Intent it wraps, which is then used to build the
        // activity as a tap would start it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyTestActivity.class.getName(), tap.getComponent().getClassName());
        MyTestActivity activity = Robolectric.buildActivity(MyTestActivity.class, tap).setup().get();
        TextView shown = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(json, shown.getText().toString());
    }
}
