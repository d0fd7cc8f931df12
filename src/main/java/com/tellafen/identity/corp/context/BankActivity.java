/*
 * Receives a CorpInfoModel from the launching intent and passes it on to the end screen of the
 * corporate flow. It forwards the model both when the next button is tapped, after which this
 * screen closes, and when back is pressed.
 */
package com.tellafen.identity.corp.context;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.tellafen.identity.R;
import com.tellafen.identity.model.CorpInfoModel;

public class BankActivity extends BaseActivity {
    private CorpInfoModel corpInfoModel;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_bank;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        // The model is read under the same "ITT_MODEL" key that next() writes, and returning true
        // always lets BaseActivity continue to initView and initTitle.
        corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        findViewById(R.id.identity_bank_next_tv).setOnClickListener(this);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void onClicked(View view) {
        int viewId = view.getId();
        if (viewId == R.id.identity_bank_next_tv) {
            next();
            // Finishing after starting the end screen takes this screen off the back stack.
            finish();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this screen first, and the model is then still forwarded, so both ways
        // out lead to the end screen.
        next();
    }

    /**
     * 携带企业信息进入结束页
     */
    private void next() {
        // This is an implicit intent whose action comes from a string resource, so it resolves to
        // whichever activity declares that action.
        Intent intent = new Intent(getString(R.string.sdk_end_corp));
        intent.putExtra("ITT_MODEL", corpInfoModel);
        startActivity(intent);
    }

    @Override
    protected void handleMessage(BaseActivity activity, Message msg) {

    }
}
