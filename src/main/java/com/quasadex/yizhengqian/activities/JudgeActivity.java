/*
 * Registers a receiver for the certificate application result, then opens the identity pages, so
 * the broadcast is caught while those pages are on top. The broadcast or a return to this page
 * without one decides what goes back to the caller. The receiver stays registered from initView
 * until onDestroy.
 */
package com.quasadex.yizhengqian.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

/**
 * 插件 Judge 的入口：带着 telno、name、idcard 进入实名认证与证书申请，
 * 等待结果广播 action.data.applycert（resultJson）后返回；用户中途退回则取消
 */
public class JudgeActivity extends BaseActivity {

    /**
     * The receiver copies only resultJson into the reply and reports RESULT_OK. Finishing here
     * hands that reply to the activity that started this one for a result.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JudgeActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("resultJson", intent.getStringExtra("resultJson")));
            finish();
        }
    };

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_apply_blank;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        String telno = intent.getStringExtra("telno");
        // The phone number is kept in preferences as well as passed on, because later application
        // pages read "telno" from there.
        PreferenceUtils.setString("telno", telno);
        IntentFilter filter = new IntentFilter("action.data.applycert");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 the receiver is guarded by this package-scoped permission instead
            // of RECEIVER_NOT_EXPORTED. Only a sender holding that permission can reach it.
            registerReceiver(resultReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        startActivity(new Intent(this, WebBeforeOCRActivity.class).putExtra("telno", telno)
                .putExtra("name", intent.getStringExtra("name")).putExtra("idcard", intent.getStringExtra("idcard")));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 认证页面都已退回，没有结果
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resultReceiver);
    }
}
