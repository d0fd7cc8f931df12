/*
 * Gates the WebView seal-application page on an identity-check result passed in the launching
 * Intent. initView first runs isOCR, which parses the jbResult JSON extra. Only a returnCode of
 * "0000" stores the name and card number and sets isContinue; every other outcome hands off to
 * StateActivity and leaves isContinue false, so initView finishes the activity. When it continues,
 * the page receives a JSON object through its AndroidToH5 function once loaded, and navigation
 * goes through BaseActivity.loadOrOpen. The page reports back through H5ToAndroid, where
 * resultCode "0" moves on to ApplyBlankActivity.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellafen.identity.util.ActivityCollector;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBeforeApplyNCActivity extends BaseActivity {

    private WebView webView;
    /**
     * sealB64 is read only when forwarding to ApplyBlankActivity. urlXB is both the start page and
     * the base whose scheme and host decide, in loadOrOpen, whether a link stays in this WebView.
     */
    private String sealB64 = "", urlXB = "http://member.signportal.example/yzq/public/do.action?xb";
    /**
     * Set to true only by the "0000" branch of isOCR. It stays false when jbResult is missing or
     * empty, so an Intent without that extra makes initView call finish.
     */
    private boolean isContinue = false;

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_web_new;
    }

    @Override
    protected void initView() {
        if (getIntent() != null) {
            isOCR(getIntent());
        }
        // isOCR must run before this check, because this check reads the flag that isOCR sets.
        if (isContinue) {
            webView = findViewById(R.id.wv_web_new);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(urlXB);
            // Exposes JavaScriptMethods to page scripts under the name jsInterface, so the page
            // can call H5ToAndroid.
            webView.addJavascriptInterface(new JavaScriptMethods(), "jsInterface"); //H5与sdk桥梁
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        // Runs after every finished page load, including pages reached through
                        // loadOrOpen, and calls the page's AndroidToH5 with all five fields sent
                        // as empty strings. The JSON text is placed inside single quotes in a
                        // javascript: URL.
                        JSONObject json = new JSONObject();
                        json.put("appId", "");  //应用标识
                        json.put("userId", ""); //用户标识
                        json.put("name", "");//姓名
                        json.put("cardNum", "");//身份证号
                        json.put("telno", "");//手机号码
                        webView.loadUrl("javascript:AndroidToH5('" + json.toString() + "')");
                    } catch (JSONException e) {
                        Log.e("wk", e.toString());
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    loadOrOpen(view, url, urlXB);
                    // Returning true stops the WebView's own navigation, since loadOrOpen has
                    // already loaded the url here or handed it off.
                    return true;
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Does nothing when jbResult is null or empty. Both returnCode and secondVerifyCode must be
     * present, because getString throws on a missing key. That sends even a successful result to
     * the catch block: for example, {"returnCode":"0000"} without secondVerifyCode ends in
     * StateActivity with resultCode "2".
     */
    private void isOCR(Intent intent) {
        String name = intent.getStringExtra("fullName");
        String cardNumber = intent.getStringExtra("cardNumber");
        String result = intent.getStringExtra("jbResult");
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String resultCode = json.getString("returnCode");
                String secondVerifyCode = json.getString("secondVerifyCode");
                if (resultCode.equals("0000")) {
                    // Clears any secondVerifyCode stored by an earlier "1001" result. Then stores
                    // the fullName and cardNumber extras, which are null when absent.
                    PreferenceUtils.setString("secondVerifyCode", "");
                    PreferenceUtils.setString("Name", name);
                    PreferenceUtils.setString("IDCard", cardNumber);
                    ActivityCollector.finishAll();
                    isContinue = true;
                } else if (resultCode.equals("1001")) { //人工审核
                    // Keeps the returned code for later use and shows StateActivity with
                    // resultCode "3" and empty identity fields.
                    PreferenceUtils.setString("secondVerifyCode", secondVerifyCode);
                    Intent intent2 = new Intent();
                    intent2.setClass(WebBeforeApplyNCActivity.this, StateActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("resultCode", "3");
                    intent2.putExtra("resultMsg", "等待人工审核");
                    intent2.putExtra("name", "");
                    intent2.putExtra("cardNum", "");
                    intent2.putExtra("certG", "");
                    intent2.putExtra("certB64", "");
                    startActivity(intent2);
                    ActivityCollector.finishAll();
                    isContinue = false;
                } else { //失败
                    // Any other returnCode, such as "9999", shows StateActivity with resultCode
                    // "2".
                    Intent intent2 = new Intent();
                    intent2.setClass(WebBeforeApplyNCActivity.this, StateActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("resultCode", "2");
                    intent2.putExtra("resultMsg", "身份认证失败");
                    intent2.putExtra("name", "");
                    intent2.putExtra("cardNum", "");
                    intent2.putExtra("certG", "");
                    intent2.putExtra("certB64", "");
                    startActivity(intent2);
                    ActivityCollector.finishAll();
                    isContinue = false;
                }
            } catch (Exception e) {
                // Parse failures and missing keys end up here, and the exception text becomes
                // resultMsg.
                Log.e("wkException", e.toString());
                Intent intent2 = new Intent();
                intent2.setClass(WebBeforeApplyNCActivity.this, StateActivity.class);
                intent2.putExtra("resultCode", "2");
                intent2.putExtra("resultMsg", "" + e.toString());
                intent2.putExtra("name", "");
                intent2.putExtra("cardNum", "");
                intent2.putExtra("certG", "");
                intent2.putExtra("certB64", "");
                startActivity(intent2);
                ActivityCollector.finishAll();
                isContinue = false;
            }
        }
    }

    /**
     * Bridge object whose H5ToAndroid the page calls with a JSON string. WebView invokes such
     * methods on its own background thread, not on the UI thread.
     */
    private class JavaScriptMethods {
        //H5调用安卓方法
        @JavascriptInterface
        public void H5ToAndroid(String res) {
            Log.e("wk", "json==" + res);
            try {
                JSONObject json = new JSONObject(res);
                String resultCode = json.getString("resultCode");
                // Only "0" acts: it forwards sealB64 to ApplyBlankActivity and finishes this
                // activity. "1" and other codes do nothing, while malformed JSON or a missing
                // resultCode is only logged.
                if (resultCode.equals("0")) {
                    Intent intent = new Intent(WebBeforeApplyNCActivity.this, ApplyBlankActivity.class);
                    intent.putExtra("sealB64", sealB64);
                    startActivity(intent);
                    WebBeforeApplyNCActivity.this.finish();
                } else if (resultCode.equals("1")) {

                }
            } catch (JSONException e) {
                Log.e("wk", e.toString());
            }
        }
    }

}
