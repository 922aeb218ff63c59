package com.dorvorix.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvorix.app.im.main.MyTestActivity;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.NimCloud;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.ModuleHost;
import expo.modules.kotlin.Promise;
import expo.modules.xiaoba.ReactNativeXiaobaModule;
import server.BusinessServer;

/**
 * What the end-to-end tests share: the business server stand-in in-process, a host activity and
 * the module under an Expo ModuleHost with its app key and server set, and the wait loop.
 */
public abstract class ModuleHostTestBase {
    protected BusinessServer server;
    protected Activity hostActivity;
    protected ModuleHost<ReactNativeXiaobaModule> host;

    @Before
    public void setUp() throws Exception {
        NimCloud.reset();
        server = startServer();
        hostActivity = Robolectric.buildActivity(MyTestActivity.class).setup().get();
        AppContext appContext = new AppContext(RuntimeEnvironment.getApplication());
        appContext.setCurrentActivity(hostActivity);
        configure(appContext);
        host = new ModuleHost<>(new ReactNativeXiaobaModule(), appContext);
        host.call("setIMAppKey", "demo-app-key");
        host.call("setHost", server.url());
    }

    /** The server the test runs against; the seed's by default. */
    protected BusinessServer startServer() throws Exception {
        return BusinessServer.start(0);
    }

    /** Called before the module is created, for a test that listens on the app context. */
    protected void configure(AppContext appContext) {
    }

    @After
    public void tearDown() {
        // The loading dialog is shared and static: close it while this test's windows still exist.
        DialogMaker.dismissProgressDialog();
        host.destroy();
        server.stop();
    }

    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs main-looper work for about half a second, for an answer that must change nothing. */
    public static void settle() throws InterruptedException {
        for (int t = 0; t < 50; t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void login(String account) {
        Object[] result = new Object[1];
        host.call("login", account, "token", new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = value;
            }

            @Override
            public void reject(String code, String message, Throwable cause) {
                result[0] = code;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(account, result[0]);
    }
}
