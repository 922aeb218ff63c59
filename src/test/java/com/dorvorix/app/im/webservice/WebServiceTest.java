/*
 * Drives the web service API against a local business server. Before each test the server starts,
 * BTR_IM is pointed at its URL and garage01 logs in to the in-memory NIM; afterwards the server
 * stops and NIM is reset. Each request subscribes a WebObserver that puts its result into an array
 * slot, and await polls that slot while running main-looper work, because results are delivered on
 * the main thread. The tests cover a successful establish followed by a recent-session listing, a
 * server refusal that must reach fail with the server's message, and a stopped server that must
 * become a network error.
 */
package com.dorvorix.app.im.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.entity.BtrOriginationTypeEntity;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.EstablishData;
import com.dorvorix.app.im.webservice.response.RecentSession;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.SessionsDate;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimCloud;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * Started fresh per test and stopped in tearDown; one test also stops it early.
     */
    private BusinessServer server;

    @Before
    public void setUp() {
        server = BusinessServer.start(0);
        // All requests go to the local server for this test.
        BTR_IM.setHost(server.url());
        // Logs in as garage01 before any request is made.
        NIMClient.getService(AuthService.class).login(new LoginInfo("garage01", "token"), null);
    }

    @After
    public void tearDown() {
        server.stop();
        NimCloud.reset();
    }

    /** Runs main-looper work until the callback has filled the slot. */
    private static Object await(Object[] slot) throws InterruptedException {
        for (int i = 0; i < 500 && slot[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return slot[0];
    }

    @Test
    public void establishedSessionIsListedAsCurrentOnTheMainThread() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("from", "garage01");
        params.put("to", "");
        // An empty "to" and a group id of 101 ask to be connected to that group rather than to a
        // named agent.
        params.put("toGroupId", 101L);
        Object[] established = new Object[1];
        WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> response) {
                established[0] = response.getModel();
            }
        });
        assertEquals(0, ((EstablishData) await(established)).getCode());

        Object[] recent = new Object[2];
        WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
            @Override
            public void success(ResponseData<RecentSession> response) {
                // The looper is stored before the model, because await only watches slot 0; once
                // slot 0 is set, slot 1 is already filled.
                recent[1] = Looper.myLooper();
                recent[0] = response.getModel();
            }
        });
        RecentSession model = (RecentSession) await(recent);
        // The callback must have run on the main thread.
        assertSame(Looper.getMainLooper(), recent[1]);
        assertEquals(1, model.getCurrentSessions().size());
        SessionsDate current = model.getCurrentSessions().get(0);
        assertEquals(101, current.getToGroupId());
        // End time 0 for the session that was just established.
        assertEquals(0, current.getEndTime());
        assertEquals("平台客服", current.getGroupShowName());
    }

    @Test
    public void refusalReachesFailWithTheServerMessage() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("from", "garage01");
        params.put("to", "kf_li");
        // Slot 1 catches a success call; a refusal must go only to fail.
        Object[] failed = new Object[2];
        WebService.getService().disconnect(params).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> response) {
                failed[1] = response;
            }

            @Override
            public void fail(ResponseData<String> response) {
                failed[0] = response;
            }
        });
        assertEquals("会话已结束", ((ResponseData<?>) await(failed)).getMessage());
        // The refusal must not also reach success.
        assertNull(failed[1]);
    }

    @Test
    public void serverGoneIsNetworkError() throws Exception {
        // The server is stopped before the request, so the connection fails.
        server.stop();
        Object[] failed = new Object[1];
        WebService.getService().queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void fail(ResponseData<BtrOriginationTypeEntity> response) {
                failed[0] = response;
            }
        });
        ResponseData<?> response = (ResponseData<?>) await(failed);
        assertNotNull(response);
        // A transport failure is mapped to status -501 with the network error message rather than
        // reaching success.
        assertEquals(-501, response.getStatus());
        assertEquals("网络异常", response.getMessage());
    }
}
