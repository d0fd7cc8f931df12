/*
 * Enrolls a signing certificate for the user whose name, ID card and phone are stored in
 * preferences. Tapping send-code runs a background request that obtains an acceptance number and
 * asks for a verification code. Tapping next verifies the typed code on a worker thread. The
 * outcome comes back as a package-scoped broadcast tagged with this instance's token, and the
 * receiver handles it on the main thread. On success the receiver calls equipmentApply, which
 * creates a file device, enrolls into it on another thread and reads the certificate's subject and
 * validity into fields. A final broadcast saves the result and opens StateActivity, or shows the
 * error. acceptNo and code are shared across these threads, so send-code must have finished before
 * next.
 */
package com.quasadex.yizhengqian.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.CountDownTimerUtils;
import com.quasadex.yizhengqian.utils.MyToast;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

import java.util.UUID;

/**
 * 申请证书
 */
public class ApplyActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPhone, tvSendCode, tvNext;
    private EditText etCode;
    private LinearLayout mTopBack;
    private TextView mTopTitle;

    /**
     * Read once when the activity is constructed; it is shown in tvPhone and sent as
     * OperatorPhone.
     */
    private String phone = PreferenceUtils.getString("telno", "");
    private String username = "";
    private String idCard = "";
    /**
     * Stays empty until the request started by getCode returns; next and equipmentApply both pass
     * it on.
     */
    private String acceptNo = "";
    private String sealB64 = "";
    /**
     * Kept in a field because the enrollment thread reuses the same code that certInstallCheck
     * accepted.
     */
    private String code = "";
    /**
     * This field and the seal fields below are written on the enrollment thread before
     * "apply.success" is sent, and read in the receiver after it arrives.
     */
    private String signCertB64 = "";
    private String certG = "测试印章用户二704225";
    private String accout = "ceshi";
    private String pwd = "YOUR_PASSWORD";
    private String password = "YOUR_SEAL_SERVICE_PASSWORD";
    private String newCertG = "";
    private int userType = 0;
    private String sealName = "";
    private String sealOwner = "";
    /**
     * Milliseconds since the epoch, taken from the certificate's notBefore and notAfter dates.
     */
    private long sealStart;
    private long sealExprie;

    private OnlineEnroll client;
    private Device device;
    private Cert cert;
    public static ApplyActivity applyActivity;
    /**
     * Random per instance and attached to every broadcast this activity sends, so the receiver
     * ignores intents carrying the same actions from any other sender.
     */
    private final String broadcastToken = UUID.randomUUID().toString();

    ProviderManager providerManager;

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_apply;
    }

    @Override
    protected void initView() {
        applyActivity = this;
        if (getIntent() != null) {
            sealB64 = getIntent().getStringExtra("sealB64");
            Log.e("wk", "SealB64==" + sealB64);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("checkCode.success");
        intentFilter.addAction("checkCode.failure");
        intentFilter.addAction("apply.success");
        intentFilter.addAction("apply.failure");
        intentFilter.addAction("success.getRandom");
        intentFilter.addAction("success.interLogin");
        // Registered before any click can start work that broadcasts back; onDestroy unregisters
        // it.
        registerReceiver(broadcastReceiver, intentFilter);

        mTopBack = findViewById(R.id.top_back_ly);
        mTopTitle = findViewById(R.id.top_title_tv);
        mTopTitle.setText("手机验证");
        mTopBack.setOnClickListener(this);

        tvPhone = findViewById(R.id.tv_apply_phone);
        etCode = findViewById(R.id.et_apply_code);
        tvSendCode = findViewById(R.id.tv_apply_send_code);
        tvNext = findViewById(R.id.tv_apply_next);
        tvPhone.setText(phone);
        tvSendCode.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        client = new OnlineEnroll(this, MyUrl.ONLINE_URL);
        username = PreferenceUtils.getString("Name", "");
        idCard = PreferenceUtils.getString("IDCard", "");

        // The dialog is shown by next and hidden by the result handlers and on each resume.
        creatMyDialog("请稍候···");

        try {
            // If this fails, the field stays null and only the exception is logged; equipmentApply
            // gets its provider through CertUtil instead.
            providerManager = ProviderManager.Factory.getInstance(this);
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideMyDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_back_ly:
                finish();
                break;
            case R.id.tv_apply_send_code:
                // A countdown of 60000 ms in 1000 ms ticks, that is 60 steps, starts on the
                // send-code view before the request is issued, whatever the request's outcome.
                CountDownTimerUtils timer = new CountDownTimerUtils(tvSendCode, 60000, 1000);
                timer.start();
                getCode();
                break;
            case R.id.tv_apply_next:
                next();
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        Log.e("wk->username+idCard", "getCode");
        // Declared final so the anonymous worker thread can capture it.
        final RequestForm rf = new RequestForm();
        rf.SetStringItem("ProjectID", "YOUR_PROJECT_ID");
        rf.SetStringItem("DivID", "个人");
        rf.SetStringItem("UserName", username);
        rf.SetStringItem("OperatorName", username);
        rf.SetStringItem("OperatorPhone", phone);
        rf.SetStringItem("IdentityCard", idCard);
        rf.SetStringItem("appopenmoney", "0");
        rf.SetStringItem("TOKENTYPE", "1");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // requestNew must return the acceptance number before getCkeckCode can use it.
                    // On an exception the error is only logged, acceptNo keeps its old value, and
                    // the user sees nothing.
                    acceptNo = client.requestNew(rf);
                    client.getCkeckCode(acceptNo);
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 验证码校验
     */
    private void next() {
        // An empty or whitespace-only entry shows a toast and returns before the dialog is shown.
        code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            MyToast.shortToast(this, "请输入验证码");
            return;
        }
        showMyDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning normally counts as a match and any exception as a mismatch. The
                    // network call runs off the main thread, and a broadcast carries the result
                    // back.
                    client.certInstallCheck(acceptNo, code);
                    Intent intent = new Intent();
                    intent.setAction("checkCode.success");
                    sendAppBroadcast(intent);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction("checkCode.failure");
                    sendAppBroadcast(intent);
                    Log.e("wkException", e.toString());

                }
            }
        }).start();
    }

    private void equipmentApply() {//申请证书
        // The BKS file password is the current time in milliseconds as a string, for example
        // 1234567890123 becomes "1234567890123".
        String bksPwd = System.currentTimeMillis() + "";
        try {
            device = CertUtil.getProviderManager(this)
                    .createFileDevice(bksPwd, FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
            // Open and login run only when needed, so reusing an already-open device is not
            // repeated.
            if (!device.isOpened()) {
                device.open();
            }
            if (!device.isLogined()) {
                device.login("123456");
            }
            // Device setup runs on the caller's thread, which is the main thread via the receiver;
            // only the enrollment call moves to a worker.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.doNew(acceptNo, device, code, username, false);
                        Log.e("wk", "doNewSuccess");
                        // Index 0 selects the first signing certificate and the first value of
                        // each subject item; sealName is the common name plus a fixed suffix.
                        cert = device.getSignCert(0);
                        signCertB64 = cert.getCertB64();
                        newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
                        sealName = cert.getSubjectItem(DN.ID_COMMON_NAME, 0) + "签章";
                        sealOwner = cert.getSubjectItem(DN.ID_COMMON_NAME, 0);
                        sealStart = cert.getNotBefore().getTime();
                        sealExprie = cert.getNotAfter().getTime();

                        //申请成功广播
                        Intent intent = new Intent();
                        intent.setAction("apply.success");
                        sendAppBroadcast(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setAction("apply.failure");
                        intent.putExtra("Exception", e.toString());
                        sendAppBroadcast(intent);
                    }
                }
            }).start();
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction("apply.failure");
            intent.putExtra("Exception", e.toString());
            sendAppBroadcast(intent);
        }
    }

    private void sendAppBroadcast(Intent intent) {
        // Restricting delivery to this package and adding the token means only this app, and
        // within it this instance, acts on the result.
        intent.setPackage(getPackageName());
        intent.putExtra("token", broadcastToken);
        sendBroadcast(intent);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra gives null here, which never equals the token, so it is
            // dropped.
            if (!broadcastToken.equals(intent.getStringExtra("token"))) {
                return;
            }
            switch (intent.getAction()) {
                case "checkCode.success":
                    // The dialog stays visible through enrollment until a success or failure
                    // broadcast hides it.
                    equipmentApply();
                    break;
                case "checkCode.failure":
                    hideMyDialog();
                    MyToast.shortToast(ApplyActivity.this, "验证码错误");
                    break;
                case "apply.success":
                    hideMyDialog();
                    PreferenceUtils.setString("certG", newCertG);
                    startActivity(new Intent(ApplyActivity.this, StateActivity.class).putExtra("resultCode", "1").
                            putExtra("resultMsg", "身份认证成功，申请证书成功").putExtra("name", username).putExtra("cardNum", idCard).putExtra("certG", newCertG).putExtra("certB64", signCertB64));
                    // Finishing here keeps Back from StateActivity from returning to this screen.
                    finish();
                    break;
                case "apply.failure":
                    hideMyDialog();
                    Log.e("wkApplyFail", intent.getStringExtra("Exception"));
                    // The exception text from the extra is both logged and shown to the user as
                    // is.
                    MyToast.shortToast(ApplyActivity.this, intent.getStringExtra("Exception"));
                    break;
            }
        }
    };
}
