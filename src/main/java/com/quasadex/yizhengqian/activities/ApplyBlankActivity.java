/*
 * Enrolls a personal certificate for the user stored in preferences and then hands the outcome to
 * StateActivity. initView sets up a progress dialog and starts applyCert only when both a stored
 * name and an ID card number exist. applyCert builds the request form on the calling thread. A
 * worker thread then gets an acceptance number, creates and opens a new file device, completes
 * enrollment into it and reads back the signing certificate. The worker always messages mhandler
 * to close the dialog, then launches StateActivity with result code 1 or 2 and finishes.
 */
package com.quasadex.yizhengqian.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.quasadex.yizhengqian.R;
import com.quasadex.yizhengqian.baseUI.BaseActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自动申请证书
 */
public class ApplyBlankActivity extends BaseActivity {

    /**
     * Enrollment client for the online service; the worker calls requestNew first and passes its
     * result to doNew.
     */
    private OnlineEnroll client = new OnlineEnroll(this, MyUrl.ONLINE_URL);
    private Device device;
    private String username = PreferenceUtils.getString("Name", "");
    private String idCard = PreferenceUtils.getString("IDCard", "");
    /**
     * Set and read on the worker thread: acceptNo links requestNew to doNew, while cert,
     * newCertB64 and newCertG hold what is read back from the device.
     */
    private String acceptNo = "";
    private Cert cert;
    private String newCertB64 = "";
    private String newCertG = "";

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_apply_blank;
    }

    ProviderManager providerManager;

    @Override
    protected void initView() {
        try {
            // If this fails, providerManager stays null; the worker gets its own instance through
            // CertUtil instead.
            providerManager = ProviderManager.Factory.getInstance(this);
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        creatMyDialog("正在下载证书，请稍后。。。");
        // With either value empty, the dialog is created but never shown and no request is made.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(idCard)) {
            showMyDialog();
            applyCert();
        }

    }

    /**
     * 申请证书
     */
    private void applyCert() {
        // Re-read here so the request uses the preference values current at call time, not those
        // captured when the activity was built.
        username = PreferenceUtils.getString("Name", "");
        idCard = PreferenceUtils.getString("IDCard", "");
        final String phone = PreferenceUtils.getString("telno", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        // With the pattern above, characters 8–9 are the day, 5–6 the month and 2–3 the last two
        // year digits, so code is a six-digit day-month-year string passed to doNew.
        final String code = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4);
        Log.e("wkApplyBlank", "applyCert");
        // Declared final so the anonymous Runnable below can capture it.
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
                Looper.prepare();
                try {
                    acceptNo = client.requestNew(rf);
                    ProviderManager providerManager = CertUtil.getProviderManager(ApplyBlankActivity.this);
                    providerManager.listDevice();
                    // The device name is the current time in milliseconds, so each attempt creates
                    // a fresh BKS file device on the SD card.
                    device = CertUtil.getProviderManager(ApplyBlankActivity.this)
                            .createFileDevice("" + System.currentTimeMillis(), FileType.BKS, ProviderManager.FileDevicePosition.SDCard);
                    device.open();
                    device.login("123456");
                    client.doNew(acceptNo, device, code, username, false);
                    // Index 0 takes the first signing certificate on the device that doNew has
                    // just filled.
                    cert = device.getSignCert(0);
                    newCertB64 = cert.getCertB64();
                    newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
                    PreferenceUtils.setString("certG", newCertG);
                    Log.e("wk", "doNewSuccess");
                    // Runs only after a successful enrollment.
                    PreferenceUtils.setString("secondVerifyCode", "");
                    // Message 0 only closes the progress dialog; handleMessage ignores its
                    // contents.
                    mhandler.sendEmptyMessage(0);
                    startActivity(new Intent(ApplyBlankActivity.this, StateActivity.class).putExtra("resultCode", "1").
                            putExtra("resultMsg", "身份认证成功，申请证书成功").putExtra("name", username).putExtra("cardNum", idCard).putExtra("certG", newCertG).putExtra("certB64", newCertB64));
                    finish();
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    mhandler.sendEmptyMessage(0);
                    // This one error message is still reported as success: the certificate is read
                    // from the device, and if that read throws, newCertB64 and newCertG keep their
                    // earlier values, which start empty.
                    if ("证书回应安装异常".equals(e.getMessage())) {
                        try {
                            cert = device.getSignCert(0);
                            newCertB64 = cert.getCertB64();
                            newCertG = cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
                        } catch (DeviceException e1) {
                            e1.printStackTrace();
                        } catch (NoCertExistException e1) {
                            e1.printStackTrace();
                        } catch (CertException e1) {
                            e1.printStackTrace();
                        }
                        PreferenceUtils.setString("certG", newCertG);
                        startActivity(new Intent(ApplyBlankActivity.this, StateActivity.class).putExtra("resultCode", "1").
                                putExtra("resultMsg", "身份认证成功，申请证书成功").putExtra("name", username).putExtra("cardNum", idCard).putExtra("certG", newCertG).putExtra("certB64", newCertB64));
                        finish();
                    } else {
                        // Every other exception reports result code 2 with empty name, card number
                        // and certificate extras.
                        startActivity(new Intent(ApplyBlankActivity.this, StateActivity.class).putExtra("resultCode", "2").
                                putExtra("resultMsg", "在线业务异常，申请证书失败").putExtra("name", "").putExtra("cardNum", "").putExtra("certG", "").putExtra("certB64", ""));
                        finish();
                    }
                }
                Looper.loop();
            }
        }).start();
    }

    /**
     * Built during construction on the main thread, so handleMessage runs there and can hide the
     * dialog for messages sent from the worker.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideMyDialog();
        }
    };
}
