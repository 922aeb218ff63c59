/*
 * Checks how RxObserver routes results from a Single: a response with status 200 goes to success,
 * a response with another status goes to fail as the same object, and a stream error goes to fail
 * as a new response with status -501 and the network error message. Each subscription takes a new
 * observer from observer(), which clears both result fields first, so each case is checked on its
 * own.
 */
package com.dorvorix.app.im.webservice.base.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dorvorix.app.im.webservice.base.resp.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import io.reactivex.Single;

@RunWith(RobolectricTestRunner.class)
public class RxObserverTest {

    /**
     * A concrete subclass of BaseResponse, so a response can be built and its status and message
     * set.
     */
    public static class Resp extends BaseResponse {
        public Resp() {
        }
    }

    /**
     * The last response passed to success and to fail; observer() sets both to null.
     */
    private Resp succeeded;
    private Resp failed;

    private RxObserver<Resp> observer() {
        succeeded = null;
        failed = null;
        // Overrides only success and fail; those two fields are the only way the test sees what
        // the observer did.
        return new RxObserver<Resp>() {
            @Override
            public void success(Resp response) {
                succeeded = response;
            }

            @Override
            public void fail(Resp response) {
                failed = response;
            }
        };
    }

    private static Resp resp(int status, String message) {
        Resp r = new Resp();
        r.setStatus(status);
        r.setMessage(message);
        return r;
    }

    @Test
    public void successFailureAndErrorReachSuccessOrFail() {
        // Status 200 counts as success.
        Resp ok = resp(200, "成功");
        Single.just(ok).subscribe(observer());
        assertSame(ok, succeeded);
        assertNull(failed);

        // Status 500 reaches fail as the same object, with its status and message kept.
        Resp bad = resp(500, "无可用客服");
        Single.just(bad).subscribe(observer());
        assertNull(succeeded);
        assertSame(bad, failed);
        assertEquals(500, failed.getStatus());
        assertEquals("无可用客服", failed.getMessage());

        // An IOException carries no response, so fail receives a new one built with -501 and the
        // network error message.
        Single.<Resp>error(new IOException("refused")).subscribe(observer());
        assertNull(succeeded);
        assertEquals(-501, failed.getStatus());
        assertEquals("网络异常", failed.getMessage());
    }
}
