/*
 * Shows a web page in a WebView under a title bar, taking the title and url from the launching
 * intent's extras. initView finds the views and configures the WebView through initWebView before
 * it sets the title and loads the url. The back key first walks the WebView's history and falls
 * through to the default back behaviour only when there is no page to return to. Pages that open
 * new windows get a helper WebView whose navigation is redirected into the main WebView, so
 * content stays in one view.
 */
package com.tellafen.identity.v1.context;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tellafen.identity.R;

public class IdentityActiWeb extends ActiBase {
    private String title;
    private String url;
    private WebView identity_acti_web_webview;
    private TextView identity_acti_web_title_tv;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_acti_web;
    }

    @Override
    protected void initView(Intent intent, Bundle savedIns) {
        // Either extra may be absent, in which case getStringExtra returns null.
        this.title = intent.getStringExtra("title");
        this.url = intent.getStringExtra("url");

        identity_acti_web_title_tv = findViewById(R.id.identity_acti_web_title_tv);
        identity_acti_web_webview = findViewById(R.id.identity_acti_web_webview);

        // Settings and clients are applied before loadUrl, so the first page already runs with
        // JavaScript and DOM storage enabled.
        initWebView();

        identity_acti_web_title_tv.setText(title);
        identity_acti_web_webview.loadUrl(url);
    }

    @Override
    protected void handleMessage(ActiBase activity, Message msg) {

    }

    @Override
    protected void onClicked(View view) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key with history is consumed; returning true keeps the activity from
        // handling it as a normal back press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && identity_acti_web_webview.canGoBack()) {
            identity_acti_web_webview.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        WebSettings webSettings = identity_acti_web_webview.getSettings();
        // 允许JavaScript打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 允许访问文件数据
        webSettings.setAllowFileAccess(true);
        // 指定此WebView是否支持多窗口,如果返回true，则必须支持多窗口。
        webSettings.setSupportMultipleWindows(false);
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);

        identity_acti_web_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, Message resultMsg) {
                // The helper WebView is never added to the layout; it exists only to receive the
                // popup's URL.
                WebView newWebView = new WebView(IdentityActiWeb.this);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        // 在WebView中加载页面
                        identity_acti_web_webview.loadUrl(url);
                        // Returning true stops the helper from loading the url itself, since the
                        // main WebView has already been told to.
                        return true;
                    }
                });
                // Handing the helper back through the transport and sending resultMsg completes
                // window creation; returning true tells WebView a window was supplied.
                WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
                wvt.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // 指定应用程序可以处理的URL进行加载的WebView客户端
        // 可以让shouldOverrideUrlLoading方法被调用
        identity_acti_web_webview.setWebViewClient(new WebViewClient());
    }
}
