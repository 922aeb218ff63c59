/*
 * Displays the page named by the URL extra in a WebView whose scripts can call a JsBridge object
 * exposed as qp_bridge. Through isOwnHost, links and geolocation requests are allowed inside the
 * view only for the host of that first URL; other links go to an outside app. A progress dialog
 * opened in onCreate closes once load progress passes 98. The back key walks the page history
 * before closing the screen.
 */
package com.dorvorix.app.im.session.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.jsbridge.JsBridge;

public class WebViewActivity extends AppCompatActivity {
    WebView webView;
    ProgressBar webview_progressbar;

    /**
     * Intent extra key shared by startWebViewActivityWithURL and onCreate.
     */
    private static final String URL = "URL";
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        this.url = getIntent().getStringExtra(URL);

        initView();
        showLoading();
        loadUrl();
    }

    private void initView() {
        webView = findViewById(R.id.webView);
        webview_progressbar = findViewById(R.id.webview_progressbar);
        WebSettings settings = webView.getSettings();

        /**
         * HTTPS页面不加载HTTP的混合内容（页面脚本可调用 qp_bridge）
         */
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setScrollbarFadingEnabled(true);

        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this, webView), "qp_bridge");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// 滚动条在WebView内侧显示
        // Every load goes to the network rather than the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setDomStorageEnabled(true);

        //启用数据库
        settings.setDatabaseEnabled(true);

        // getDir returns a private app directory, creating it if needed; it is used as the
        // geolocation database path.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        //设置定位的数据库路径
        settings.setGeolocationDatabasePath(dir);

        //启用地理定位
        settings.setGeolocationEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Any progress event shows the bar again, even after it was hidden at the end of
                // an earlier load.
                if (webview_progressbar.getVisibility() == View.GONE) {
                    webview_progressbar.setVisibility(View.VISIBLE);
                }
                // Example: progress 40 sets the bar to 40; 99 or 100 hides the bar and closes the
                // dialog.
                if (newProgress <= 98) {
                    webview_progressbar.setProgress(newProgress);
                    webview_progressbar.postInvalidate();
                } else {
                    dismissLoading();
                    webview_progressbar.setVisibility(View.GONE);
                }
            }


            //定位权限只允许打开的页面所在的站点
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows only the opened page's host; passing false for retain means the answer is
                // not remembered, so the check runs again on the next request.
                callback.invoke(origin, isOwnHost(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the opened page's own site stays in this WebView, where qp_bridge is
                // exposed; any other site opens in the browser.
                if (isOwnHost(url)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true tells the WebView the link is handled here, whichever branch ran.
                return true;
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel stops the load on any certificate error instead of proceeding.
                handler.cancel();
            }
        });
    }

    /**
     * Compares only hosts, as whole strings: a different path on the same host matches, but a
     * subdomain does not. TextUtils.equals treats two null hosts as equal.
     */
    private boolean isOwnHost(String otherUrl) {
        return TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(otherUrl).getHost());
    }

    private void loadUrl() {
        // An empty URL loads nothing.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: history first, then finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public static void startWebViewActivityWithURL(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(URL, url);
        context.startActivity(intent);
    }

    /**
     * Not stacked if a dialog is already showing; tapping outside closes it.
     */
    public void showLoading() {
        if (!DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(this, null, "加载中", true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            }).setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Closes the shared dialog only if one is showing, so repeated calls do nothing.
     */
    public void dismissLoading() {
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }


}
