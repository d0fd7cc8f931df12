/*
 * Shows the real-name verification web page and, when the page asks for it, starts
 * AuthTipsActivity with the name and ID number taken from the launching Intent's extras. initView
 * reads the extras, loads urlSMRZ and registers the jsInterface bridge. It also registers a
 * WebViewClient that pushes a JSON object into the page after each load and routes link clicks
 * through BaseActivity.loadOrOpen.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellafen.identity.wk.activity.AuthTipsActivity;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBeforeOCRActivity extends BaseActivity {

    private WebView webView;
    /**
     * These are filled from the Intent extras in initView; name and idcard are forwarded to
     * AuthTipsActivity.
     */
    private String telno = "";
    private String name = "";
    private String idcard = "";
    private String urlSMRZ = "http://member.signportal.example/yzq/public/do.action?smrz";

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_web_ocr;
    }

    @Override
    protected void initView() {

        if (getIntent() != null) {
            // The launching Intent must carry extras, because getExtras returns null when it has
            // none and the getString calls below need a bundle.
            Bundle bundle = getIntent().getExtras();
            telno = bundle.getString("telno");
            name = bundle.getString("name");
            idcard = bundle.getString("idcard");
        }

        webView = findViewById(R.id.wv_web_ocr);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlSMRZ);
        webView.addJavascriptInterface(new JavaScriptMethods(), "jsInterface"); //H5与sdk桥梁
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    JSONObject json = new JSONObject();
                    json.put("appId", "");  //应用标识
                    json.put("userId", ""); //用户标识
                    json.put("name", "");//姓名
                    json.put("cardNum", "");//身份证号
                    json.put("telno", "");//手机号码
                    // Called after every finished page load, with all five fields sent as empty
                    // strings.
                    webView.loadUrl("javascript:AndroidToH5('" + json.toString() + "')");
                } catch (JSONException e) {
                    Log.e("wk", e.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadOrOpen(view, url, urlSMRZ);
                // Returns true because loadOrOpen has already handled the url against the scheme
                // and host of urlSMRZ.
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
                String resultCode = json.getString("resultCode");    //0 调用实名认证
                // On "0" this activity is replaced by AuthTipsActivity. Other values are ignored,
                // and malformed JSON or a missing resultCode is only logged.
                if (resultCode.equals("0")) {
                    Intent intent = new Intent(WebBeforeOCRActivity.this, AuthTipsActivity.class);
                    intent.putExtra("agreementUrl", "http://www.signportal.example/public/html/002.html");  // 授权书地址
                    intent.putExtra("idcardPic", "1"); // 是否使用传入的身份证照片
                    intent.putExtra("realName", name); // 实名认证使用姓名
                    intent.putExtra("realIdcard", idcard);  // 实名认证使用身份证号
                    startActivity(intent);
                    WebBeforeOCRActivity.this.finish();
                } else if (resultCode.equals("1")) {

                }
            } catch (JSONException e) {
                Log.e("wk", e.toString());
            }
        }
    }


}
