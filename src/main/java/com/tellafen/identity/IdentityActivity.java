/*
 * Routes an identity check to one of two screens and returns its outcome to the caller. initData
 * registers a receiver for two broadcast actions. It then reads ITT_VERIFY_TYPE and starts either
 * TxSDKActivity for a person check or CorpAuthActivity for a company check, passing along extras
 * from the launching intent. When a broadcast with a CorpInfoModel arrives, its fields are copied
 * into the result intent and every activity held by ActivityCollector is finished. onDestroy
 * removes the receiver.
 */
package com.tellafen.identity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.tellafen.identity.corp.context.CorpAuthActivity;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.ActivityCollector;

public class IdentityActivity extends com.tellafen.identity.corp.context.BaseActivity {

    /**
     * Both request codes go to startActivityForResult, but onActivityResult does not check which
     * one came back, so both lead to the same finishing step.
     */
    private static final int RQT_CODE_IDENTITY_PERSON_VERIRY = 1000;
    private static final int RQT_CODE_IDENTITY_CORP_VERIRY = 1001;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_identity;
    }

    /**
     * The empty overrides leave the screen with no views or clicks of its own; its work is done in
     * initData and the receiver.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @Override
    protected void onClicked(View v) {

    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {

        // The same two string resources are used for the filter actions, for choosing the branch
        // below and for the receiver's branches, so changing one resource changes all three.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.identity_person_verify_brc));
        filter.addAction(getString(R.string.identity_corp_verify_brc));
        // From API 33 (TIRAMISU) a dynamically registered receiver must be given an export flag;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // On older releases, only senders that hold this package-named permission are
            // delivered to; the null scheduler runs onReceive on the main thread.
            registerReceiver(broadcastReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }


        // If ITT_VERIFY_TYPE matches neither action, no screen is started and the method still
        // returns true.
        if (getString(R.string.identity_person_verify_brc).equals(intent.getStringExtra("ITT_VERIFY_TYPE"))) {//个人登陆认证

            Intent personIntent = new Intent(this, TxSDKActivity.class);
            // The person screen gets a fixed type of "1" plus the caller's key, app id, photo,
            // confirm flag, phone and name and id card values.
            personIntent.putExtra("type", "1");//此处是传递的入参
            personIntent.putExtra("interface_appMacKey", intent.getStringExtra("interface_appMacKey"));
            personIntent.putExtra("interface_appID", intent.getStringExtra("interface_appID"));
            personIntent.putExtra("idcardPic", intent.getStringExtra("idcardPic"));
            personIntent.putExtra("hideConfirm", intent.getStringExtra("hideConfirm"));
            personIntent.putExtra("telno", intent.getStringExtra("telno"));
            personIntent.putExtra("realName", intent.getStringExtra("realName"));
            personIntent.putExtra("realIdcard", intent.getStringExtra("realIdcard"));
            startActivityForResult(personIntent, RQT_CODE_IDENTITY_PERSON_VERIRY);


        } else if (getString(R.string.identity_corp_verify_brc).equals(intent.getStringExtra("ITT_VERIFY_TYPE"))) {//企业登陆认证

            // The corp screen gets the verify type again, but not the phone, real name or id card
            // extras.
            Intent corpIntent = new Intent(this, CorpAuthActivity.class);
            corpIntent.putExtra("ITT_VERIFY_TYPE", getString(R.string.identity_corp_verify_brc));
            corpIntent.putExtra("interface_appMacKey", intent.getStringExtra("interface_appMacKey"));
            corpIntent.putExtra("interface_appID", intent.getStringExtra("interface_appID"));
            corpIntent.putExtra("idcardPic", intent.getStringExtra("idcardPic"));
            corpIntent.putExtra("hideConfirm", intent.getStringExtra("hideConfirm"));
            startActivityForResult(corpIntent, RQT_CODE_IDENTITY_CORP_VERIRY);

        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result, including a cancel, finishes every collected activity; unless the receiver
        // has already called setResult, the caller receives the default canceled result.
        ActivityCollector.finishAll();

    }

    @Override
    protected void handleMessage(com.tellafen.identity.corp.context.BaseActivity activity, Message msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData, so the receiver does not outlive the activity.
        unregisterReceiver(broadcastReceiver);
    }


    //广播监听.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent resultIntent = new Intent();
            // Both actions carry the same CorpInfoModel type; the person branch reads only part of
            // it.
            CorpInfoModel model = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
            if (getString(R.string.identity_person_verify_brc).equals(intent.getAction())) {
                resultIntent.putExtra("fullName", model.getFullName());//姓名
                resultIntent.putExtra("cardNumber", model.getCardNumber());//身份证
                resultIntent.putExtra("jbResult", model.getJbResult());//JSON返回结果
                resultIntent.putExtra("picData", model.getPicData());//用户拍照
                resultIntent.putExtra("idPicHead", model.getIdPicHead());//用户头像照
                resultIntent.putExtra("takeimg", model.getTakeimg()); //用户身份证正面照片
                resultIntent.putExtra("takeimgBack", model.getTakeimgBack()); //用户身份证反面照片

                resultIntent.putExtra("telno", model.getTelno());//电话号码

                // The result is set before finishAll so it is delivered when this activity
                // finishes.
                IdentityActivity.this.setResult(Activity.RESULT_OK, resultIntent);

            } else if (getString(R.string.identity_corp_verify_brc).equals(intent.getAction())) {

                resultIntent.putExtra("fullName", model.getFullName());//姓名
                resultIntent.putExtra("cardNumber", model.getCardNumber());//身份证
                resultIntent.putExtra("jbResult", model.getJbResult());//JSON返回结果
                resultIntent.putExtra("picData", model.getPicData());//用户拍照
                resultIntent.putExtra("idPicHead", model.getIdPicHead());//用户头像照
                resultIntent.putExtra("takeimg", model.getTakeimg()); //用户身份证正面照片
                resultIntent.putExtra("takeimgBack", model.getTakeimgBack()); //用户身份证反面照片

                resultIntent.putExtra("telno", model.getTelno());//电话号码

                // The corp branch adds the personal first-check return code and message, the
                // company check result, the second-submit code, and company and bank details.
                resultIntent.putExtra("personReturnCode", model.getPersonReturnCode()); //个人初次认证返回码

                resultIntent.putExtra("personReturnMessage", model.getPersonReturnMessage()); //个人初次认证返回的信息

                resultIntent.putExtra("returnCode", model.getReturnCode()); //企业认证接口返回码

                resultIntent.putExtra("returnMessage", model.getReturnMessage()); //企业认证接口返回信息

                resultIntent.putExtra("secondVerifyCode", model.getSecondVerifyCode()); //二次提交验证码
                resultIntent.putExtra("corpname",model.getCorpname());
                resultIntent.putExtra("uscc",model.getUscc());
                resultIntent.putExtra("occ",model.getOcc());
                resultIntent.putExtra("bankaccount",model.getBankaccount());
                resultIntent.putExtra("accountname",model.getAccountname());
                resultIntent.putExtra("bankname",model.getBankname());
                resultIntent.putExtra("bankbranch",model.getBankbranch());
                resultIntent.putExtra("bankcode",model.getBankcode());
                resultIntent.putExtra("banktype",model.getBanktype());
                resultIntent.putExtra("license",model.getLicense());



                IdentityActivity.this.setResult(Activity.RESULT_OK, resultIntent);
            }

            // The filter admits only the two handled actions, so one branch has always set
            // RESULT_OK before everything is finished.
            ActivityCollector.finishAll();
        }
    };

}
