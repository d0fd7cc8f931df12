/*
 * Copies six string extras of the starting intent into one JSONObject, shows all of them except
 * certB64 on the result screen, with the code turned into a word, and broadcasts the object's
 * text; the finish button only closes the page.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证与申请证书的结果页：显示结果并以广播 action.data.applycert 把 resultJson 交给插件 Judge。
 * resultCode：1 成功，2 失败，3 等待人工审核
 */
public class StateActivity extends BaseActivity {

    private static final String[] KEYS = {"resultCode", "resultMsg", "name", "cardNum", "certG", "certB64"};

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_state;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        JSONObject result = new JSONObject();
        try {
            for (String key : KEYS) {
                String value = intent.getStringExtra(key);
                // A missing extra becomes "", so every key of KEYS is present in the broadcast
                // JSON.
                result.put(key, value == null ? "" : value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Maps the code to a label: "1" gives 成功, "3" gives 审核中, and anything else, including a
        // missing code, gives 失败.
        String code = result.optString("resultCode");
        ((TextView) findViewById(R.id.state_result_tv)).setText("1".equals(code) ? "成功" : "3".equals(code) ? "审核中" : "失败");
        ((TextView) findViewById(R.id.state_msg_tv)).setText(result.optString("resultMsg"));
        ((TextView) findViewById(R.id.state_name_tv)).setText(result.optString("name"));
        ((TextView) findViewById(R.id.state_card_tv)).setText(result.optString("cardNum"));
        ((TextView) findViewById(R.id.state_cert_tv)).setText(result.optString("certG"));
        findViewById(R.id.state_finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // setPackage limits delivery to receivers in this app; the broadcast goes out while the
        // view is set up, not when the user presses finish.
        sendBroadcast(new Intent("action.data.applycert").setPackage(getPackageName())
                .putExtra("resultJson", result.toString()));
    }
}
