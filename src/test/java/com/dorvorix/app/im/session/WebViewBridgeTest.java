/*
 * Covers the web page activity that the module opens. The bridge's sessionEstablish picks one of
 * three chat activities from the JSON fields and passes the session on in intent extras. The
 * page's clients show load progress, keep navigation and geolocation to its own site, and never
 * allow mixed content. setUp logs in before each test, and establishFromPage runs one page through
 * load and then the bridge call, returning the intent that the page starts.
 */
package com.dorvorix.app.im.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvorix.app.im.ModuleHostTestBase;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
import com.dorvorix.app.im.session.activity.WebViewActivity;
import com.dorvorix.app.im.session.jsbridge.JsBridge;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The web page screen as the module opens it; its page's script calls the "qp_bridge" object.
 * Robolectric's WebView runs no script, so the calls are made on another thread, as the WebView's
 * bridge thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest extends ModuleHostTestBase {
    @Before
    @Override
    public void setUp() throws Exception {
        // The base setup must run first, so the host exists before login.
        super.setUp();
        login("garage01");
    }

    /** Opens the page whose script calls sessionEstablish(json), then makes that call. */
    private Intent establishFromPage(String json) throws InterruptedException {
        // The JSON is embedded in the URL, but it is only checked as the loaded address. The
        // bridge call itself is made directly further down.
        String url = "data:text/html,<script>qp_bridge.sessionEstablish('" + json + "')</script>";
        host.call("openWebViewActivity", url);
        // openWebViewActivity starts the page synchronously, so the intent can be taken without
        // waiting.
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        ProgressBar progress = page.findViewById(R.id.webview_progressbar);
        // At 40 the bar is shown with progress 40. At 100 it hides, and no loading dialog is left
        // open.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(DialogMaker.isShowing());

        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("qp_bridge");
        // join only waits for the bridge method to return. The chat start it triggers may be
        // posted elsewhere, hence the waitFor after it.
        Thread script = new Thread(() -> bridge.sessionEstablish(json));
        script.start();
        script.join();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The page finishes itself once it has started the chat.
        assertTrue(page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void supplierCallOpensTheSuppliersChat() throws Exception {
        Intent chat = establishFromPage("{\"accId\":\"xy_chen\",\"postType\":\"supplier\",\"supplierId\":2001}");
        assertEquals(BtrMP2PMessageActivity.class.getName(), chat.getComponent().getClassName());
        BtrRecentContact contact = (BtrRecentContact) chat.getSerializableExtra("BTR_RECENT_CONTACT");
        assertEquals(201, contact.getLatestSession().getToGroupId());
        assertEquals("xy_chen", contact.getLatestSession().getTo());
        // ESTABLISH_DATA passes the page's fields on as a HashMap, so postType survives unchanged.
        assertEquals("supplier", ((HashMap<?, ?>) chat.getSerializableExtra("ESTABLISH_DATA")).get("postType"));
    }

    @Test
    public void groupCallOpensTheGroupsChatWithANewSession() throws Exception {
        Intent chat = establishFromPage("{\"accId\":\"kf_li\",\"postType\":\"order\",\"groupId\":101}");
        assertEquals(BtrP2PMessageActivity.class.getName(), chat.getComponent().getClassName());
        BtrRecentContact contact = (BtrRecentContact) chat.getSerializableExtra("BTR_RECENT_CONTACT");
        assertEquals("kf_li", contact.getCurrentSession().getTo());
        assertEquals(101, contact.getCurrentSession().getToGroupId());
        // A group call asks the chat to connect when it opens, instead of reusing a session.
        assertTrue(chat.getBooleanExtra("NEED_CONNECT", false));
    }

    @Test
    public void accountCallRoutesToTheFulfilmentAgentsChat() throws Exception {
        Intent chat = establishFromPage("{\"accId\":\"fs_sun\",\"postType\":\"fs\"}");
        assertEquals(BtrFSP2PMessageActivity.class.getName(), chat.getComponent().getClassName());
        BtrRecentContact contact = (BtrRecentContact) chat.getSerializableExtra("BTR_RECENT_CONTACT");
        assertEquals("fs_sun", contact.getCurrentSession().getTo());
        // A fulfilment account routes to the FS chat, with the session addressed to that account
        // and its group.
        assertEquals(601, contact.getCurrentSession().getToGroupId());
    }

    @Test
    public void pageKeepsItsBridgeAndLocationToItsOwnSite() {
        String url = "https://m.dorvorix.example/im/help.html";
        host.call("openWebViewActivity", url);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(hostActivity).getNextStartedActivity()).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        // The page never loads insecure content inside a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL on the page's own host loads in the WebView, so it becomes the last loaded URL.
        client.shouldOverrideUrlLoading(webView, "https://m.dorvorix.example/im/order.html");
        assertEquals("https://m.dorvorix.example/im/order.html", shadowOf(webView).getLastLoadedUrl());
        // Another site goes to the browser, away from the bridge.
        client.shouldOverrideUrlLoading(webView, "https://other.example/page");
        // A URL on another host does not load in the WebView. The last loaded URL stays put, and
        // an ACTION_VIEW intent for it is started instead.
        assertEquals("https://m.dorvorix.example/im/order.html", shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/page"), browser.getData());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> allowed = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://m.dorvorix.example/", (origin, allow, retain) -> allowed.add(allow));
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> allowed.add(allow));
        // The callback is called each time: it allows the page's own origin and refuses the other
        // one.
        assertEquals(List.of(true, false), allowed);
    }
}
