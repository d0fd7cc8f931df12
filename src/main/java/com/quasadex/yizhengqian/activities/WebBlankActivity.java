/*
 * Reopens the seal-application web page with a sealB64 value received from the launching Intent,
 * and passes that value on to ApplyBlankActivity when the page signals success. The flow mirrors
 * the other web pages: load urlXB, expose jsInterface, push a JSON object to AndroidToH5 after
 * loading, route links through loadOrOpen, and react to H5ToAndroid.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBlankActivity extends BaseActivity {

    private WebView webView;
    private String sealB64 = "";
    private String urlXB = "http://member.signportal.example/yzq/public/do.action?xb";

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_web_new;
    }

    @Override
    protected void initView() {

        if (getIntent() != null) {
            // Null when the extra is absent, and that null is what H5ToAndroid forwards.
            sealB64 = getIntent().getStringExtra("sealB64");
        }

        webView = findViewById(R.id.wv_web_new);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlXB);
        webView.addJavascriptInterface(new JavaScriptMethods(), "jsInterface"); //H5与sdk桥梁
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    final JSONObject json = new JSONObject();
                    json.put("appId", "");  //应用标识
                    json.put("userId", ""); //用户标识
                    json.put("name", "");//姓名
                    json.put("cardNum", "");//身份证号
                    json.put("telno", "");//手机号码
                    // Calls AndroidToH5 500 ms after onPageFinished rather than at once. json is
                    // final so that the Runnable can read it.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:AndroidToH5('" + json.toString() + "')");
                        }
                    }, 500);
                } catch (JSONException e) {
                    Log.e("wk", e.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadOrOpen(view, url, urlXB);
                // Returns true because loadOrOpen has already loaded the url here or opened it
                // outside.
                return true;
            }
        });

    }

    private class JavaScriptMethods {
        //H5调用安卓方法
        @JavascriptInterface
        public void H5ToAndroid(String res) {
            Log.e("wk", "json==" + res);
            try {
                JSONObject json = new JSONObject(res);
                String resultCode = json.getString("resultCode");
                // Only "0" starts ApplyBlankActivity and finishes this page.
                if (resultCode.equals("0")) {
                    startActivity(new Intent(WebBlankActivity.this, ApplyBlankActivity.class).putExtra("sealB64", sealB64));
                    WebBlankActivity.this.finish();
                } else if (resultCode.equals("1")) {

                }
            } catch (JSONException e) {
                Log.e("wk", e.toString());
            }
        }
    }

}
