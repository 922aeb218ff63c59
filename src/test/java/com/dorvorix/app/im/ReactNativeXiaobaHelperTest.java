/*
 * Delivers one custom notification through NimCloud and checks that the helper's listener gets the
 * push payload unpacked: pushTitle as the title, pushContent as the child title, the raw content
 * unchanged, pushId as an int and pushBadge as the count.
 */
package com.dorvorix.app.im;

import static org.junit.Assert.assertEquals;

import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import expo.modules.xiaoba.ReactNativeXiaobaHelper;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeXiaobaHelperTest {

    @After
    public void tearDown() {
        // Resets NimCloud after the test so state set up here does not carry into the next test.
        NimCloud.reset();
    }

    @Test
    public void customNotificationWithPushPayloadReachesListener() {
        List<Object> received = new ArrayList<>();
        ReactNativeXiaobaHelper helper = new ReactNativeXiaobaHelper();
        helper.setOnRefreshListener(new ReactNativeXiaobaHelper.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onCustomNotification(String title, String childTitle, String content, int notificationId, int number) {
                received.add(title);
                received.add(childTitle);
                received.add(content);
                received.add(notificationId);
                received.add(number);
            }
        });

        Map<String, Object> payload = new HashMap<>();
        payload.put("pushTitle", "履约通知");
        payload.put("pushContent", "您的订单有新的回复");
        // A String here, yet the listener gets the int 12, so the helper converts it.
        payload.put("pushId", "12");
        payload.put("pushBadge", 5);
        CustomNotification notification = new CustomNotification();
        notification.setFromAccount("kf_1001");
        // The content is JSON text, but it reaches the listener unparsed.
        notification.setContent("{\"type\":\"SESSION_QUEUE\",\"msg\":\"排队成功\"}");
        notification.setPushPayload(payload);
        NimCloud.deliverCustomNotification(notification);

        // Order matters: the list must match the listener's argument order exactly.
        assertEquals(List.of("履约通知", "您的订单有新的回复", "{\"type\":\"SESSION_QUEUE\",\"msg\":\"排队成功\"}", 12, 5), received);
    }
}
