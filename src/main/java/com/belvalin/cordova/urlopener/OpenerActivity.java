/*
 * Opens the address handed over in the intent extra "url": it shows the address as text above a
 * WebView and loads it there with JavaScript enabled.
 */
package com.belvalin.cordova.urlopener;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quasadex.yizhengqian.R;

/**
 * 显示 UrlOpener 传入的 url（extra "url"）
 */
public class OpenerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_opener);
        String url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.opener_url_tv)).setText(url);
        WebView webView = findViewById(R.id.opener_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
