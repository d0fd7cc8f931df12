/*
 * Registers a receiver for the person-verify broadcast for as long as the page exists. The start
 * button passes the six EXTRAS from this page's own intent to TxSDKActivity, with type "1". When
 * the broadcast arrives, the receiver rebuilds the end extras from its CorpInfoModel and starts
 * the sdk_end action.
 */
package com.tellafen.identity.wk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.tellafen.identity.BaseActivity;
import com.tellafen.identity.R;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.model.CorpInfoModel;

/**
 * Tips before the person check (ID card, then face): "start" opens TxSDKActivity for a person check
 * with the caller's agreementUrl, idcardPic, realName, realIdcard (and telno, hideConfirm if given).
 * The check's result, when it comes as the identity_person_verify_brc broadcast, is handed on to the
 * app by the sdk_end action with the extras HTSdkEndActivity puts there.
 */
public class AuthTipsActivity extends BaseActivity {

    /**
     * Keys missing from the caller's intent are still forwarded, with a null value.
     */
    private static final String[] EXTRAS = {"agreementUrl", "idcardPic", "realName", "realIdcard", "telno", "hideConfirm"};

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every end extra, telno included, is taken from the model in ITT_MODEL and not from
            // the broadcast's own extras.
            CorpInfoModel model = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
            // This is an implicit intent whose action comes from a string resource. Whichever
            // activity declares that action receives it; in JudgeJobTest that is
            // WebBeforeApplyNCActivity.
            Intent end = new Intent(getString(R.string.sdk_end));
            end.putExtra("fullName", model.getFullName());
            end.putExtra("cardNumber", model.getCardNumber());
            end.putExtra("jbResult", model.getJbResult());
            end.putExtra("picData", model.getPicData());
            end.putExtra("idPicHead", model.getIdPicHead());
            end.putExtra("takeimg", model.getTakeimg());
            end.putExtra("takeimgBack", model.getTakeimgBack());
            end.putExtra("telno", model.getTelno());
            startActivity(end);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identity_auth_tips);
        IntentFilter filter = new IntentFilter(getString(R.string.identity_person_verify_brc));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 the not-exported flag doesn't exist, so a package-scoped permission
            // limits who can send the broadcast.
            registerReceiver(resultReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        findViewById(R.id.auth_tips_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthTipsActivity.this, TxSDKActivity.class);
                // The value is the string "1", not an int; TxSDKActivity has to read it with
                // getStringExtra.
                intent.putExtra("type", "1");
                for (String key : EXTRAS) {
                    intent.putExtra(key, getIntent().getStringExtra(key));
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so the receiver never outlives the page.
        unregisterReceiver(resultReceiver);
    }
}
