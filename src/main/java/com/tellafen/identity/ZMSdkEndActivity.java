/*
 * Shows the outcome of an identity check that is opened from a URI carrying bizNo, certName and
 * certNo. On start, a background thread url-encodes a JSON request, DES-encrypts it and signs the
 * ciphertext with mackey. It posts the request to interface_url_base as interface 1002, checks the
 * reply's macValue, decrypts the reply and passes it to handler. Handler runs on the main thread,
 * updates the views, keeps secondVerifyCode in svcStr and shows the exit button. That button
 * starts an activity with the result, and the second button sends svcStr as interface 0001. Both
 * request paths write the shared datajson1.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ZMSdkEndActivity extends BaseActivity {
    TextView txt1, txt2, txt3, txt4;
    String svcStr = "";
    Button secoenBtn;
    private LinearLayout layout_2;
    private TextView failReason;
    private ImageView imageView;
    JSONObject datajson1 = null;
    private String bizno = "";
    /**
     * These are read from TxSDKActivity's static fields once, when the activity object is
     * constructed, so later changes there are not seen here.
     */
    private String rzleixing = TxSDKActivity.rzleixing, telno = TxSDKActivity.telno;
    private String certNo = "";
    private String certName = "";
    private String mackey = "";
    private String interface_appID = "";
    private Button exitapp;
    private String interface_url_base ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sdkend);

        Intent intent = getIntent();
        // getData returns null when the activity is started without a URI, and in that case the
        // next line throws.
        Uri data = intent.getData();
        bizno = data.getQueryParameter("bizNo");
        certName = data.getQueryParameter("certName");
        certNo = data.getQueryParameter("certNo");

        interface_url_base = getResources().getString(R.string.interface_url_base);
        interface_appID = TxSDKActivity.interface_appID;
        mackey = TxSDKActivity.interface_appMacKey;

        txt1 = findViewById(R.id.jbname);
        txt2 = findViewById(R.id.jbnum);
        txt3 = findViewById(R.id.jbresult);
        txt4 = findViewById(R.id.secondVerifyCode);
        imageView = findViewById(R.id.imageview);
        exitapp = findViewById(R.id.exitapp);
        // The exit button stays hidden until handler gets a parsed reply, because its click
        // handler reads datajson1, which is set before that message is sent.
        exitapp.setVisibility(View.GONE);
        exitapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.example.activity.ACTION_ENDSDK.yzq");
                intent.putExtra("picData", "");
                intent.putExtra("idPicHead", "");
                intent.putExtra("fullName", certName);
                intent.putExtra("cardNumber", certNo);
                // datajson1 here normally holds the first reply, but a later second-verify reply
                // that passes its MAC check replaces it.
                intent.putExtra("jbResult", datajson1.toString());
                intent.putExtra("takeimg", "");
                intent.putExtra("cardback", "");
                intent.putExtra("interface_appMacKey", mackey);
                intent.putExtra("interface_appID",interface_appID);
                intent.putExtra("telno",telno);

                startActivity(intent);
            }
        });

        // Network I/O runs off the main thread, and results come back only through handler
        // messages so the views are touched on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // json字符串
                JSONObject datajson = new JSONObject();

                try {
                    datajson.put("bizNo", bizno);
                    datajson.put("verifyModel", "10010");//默认传10010
                    datajson.put("fullName", certName);
                    datajson.put("cardNumber", certNo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // 2.加密业务参数
                    String data = DES.encrypt(HttpUtil.json_urlencode(datajson), "DES_KEY_PLACEHOLDER");
                    JSONObject commonParam = new JSONObject();
                    commonParam.put("data", data);
                    commonParam.put("appId", interface_appID);
                    commonParam.put("interfaceCode", "1002"); //可信接口编号
                    commonParam.put("codeType", HbTxConfig.codeType);
                    // The MAC is computed over the encrypted text, not the plain JSON, and
                    // lower-cased so it compares equal with the value recomputed on the reply.
                    String webServicePwd1=SHA256.getHmacMd5Str(mackey, data).toLowerCase();
                    commonParam.put("macValue", webServicePwd1);

                    String ul = interface_url_base;
                    String jSignData = HttpUtil.json_urlencode(commonParam);
                    String jSignDataEncrypt = HttpUtil.httpPost(ul, jSignData);
                    Log.i("aa", "aa1   " + jSignDataEncrypt);
                    // 2.2 解密返回数据
                    JSONObject jsonObject = new JSONObject(jSignDataEncrypt);
                    // getString throws if the reply has no macValue, which lands in the catch
                    // below and reports failure.
                    String webServicePwd = jsonObject.getString("macValue");
                    Log.i("aa", "aa2   " + webServicePwd);
                    String webServicePwd_create = SHA256.getHmacMd5Str(mackey,
                            jsonObject.getString("data")).toLowerCase();

                    // The reply is decrypted only when the MAC recomputed from its data field
                    // equals the macValue it carries. A mismatch sends message 2 instead.
                    if (webServicePwd_create.equals(webServicePwd)) {

                        String str = DES.decrypt(jsonObject.getString("data"), "DES_KEY_PLACEHOLDER");
                        String newStr = URLDecoder.decode(str, "utf-8");
                        datajson1 = new JSONObject(newStr);

                        Log.i("aa", "aa3 "+datajson1.toString());

                        Message msg = new Message();
                        msg.what = 1;
                        // The JSONObject is passed as-is, and handler rebuilds it from its string
                        // form.
                        msg.obj = datajson1;
                        handler.sendMessage(msg);
                    } else {
                        // 返回数据校验失败
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure shows the failed state, including network errors, malformed
                    // JSON, missing keys and decryption errors.
                    handler.sendEmptyMessage(2);
                }

            }

        }).start();

        secoenBtn = findViewById(R.id.secondBtn);
        secoenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // json字符串
                JSONObject datajson = new JSONObject();
                try {
                    // svcStr is empty until handler has processed a reply, so a click before then
                    // sends an empty code.
                    datajson.put("secondVerifyCode", svcStr);
                    // jsonHttpJson joins its worker thread, so this click handler waits until the
                    // second request finishes.
                    JSONObject tmpjson = jsonHttpJson(datajson);
                    Toast toast = Toast.makeText(
                            ZMSdkEndActivity.this.getBaseContext(), tmpjson.toString(),
                            Toast.LENGTH_LONG);
                    showMyToast(toast, 10000);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows the toast at once and again every 3000 ms, and a second timer cancels both after cnt
     * ms. With cnt 10000, it is shown at 0, 3000, 6000 and 9000 ms and removed at 10000 ms.
     */
    public void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                toast.show();
            }
        }, 0, 3000);

        new Timer().schedule(new TimerTask() {
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);

    }

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper. Message 1 carries a parsed reply, and message 2 means the request or
     * its check failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    JSONObject jsdata = new JSONObject(msg.obj.toString());
                    Log.i("ppp", jsdata.toString());
                    // A returnCode of "0000" is success, and any other code shows returnMessage.
                    // Both branches need secondVerifyCode, and if it is missing the JSONException
                    // leaves the exit button hidden.
                    if (jsdata.getString("returnCode").equals("0000")) {
                        imageView.setImageResource(R.drawable.identity_ok);
                        txt3.setText("认证成功");
                        svcStr = jsdata.getString("secondVerifyCode");
                        exitapp.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setImageResource(R.drawable.identity_fail);
                        txt3.setText("认证失败");
                        layout_2 = findViewById(R.id.shibai);
                        layout_2.setVisibility(View.VISIBLE);
                        failReason = findViewById(R.id.failReason);
                        failReason.setText(jsdata.getString("returnMessage"));
                        svcStr = jsdata.getString("secondVerifyCode");
                        exitapp.setVisibility(View.VISIBLE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (msg.what == 2) {
                imageView.setImageResource(R.drawable.identity_fail);
                txt3.setText("认证失败");
            }

        }

    };

    /**
     * Builds the same encrypt-and-sign envelope as the first request, with interface code 0001. It
     * posts the envelope on a new thread and waits for it with join. On a valid reply it replaces
     * datajson1 with the decrypted JSON. If the MAC does not match or an exception occurs,
     * datajson1 keeps its earlier value, either the first reply or null, and that value is what
     * gets returned.
     */
    private JSONObject jsonHttpJson(JSONObject paramet) throws Exception {
        String tmpdata = HttpUtil.json_urlencode(paramet);
        String data = DES.encrypt(tmpdata, "DES_KEY_PLACEHOLDER");
        JSONObject commonParam = new JSONObject();
        commonParam.put("data", data);
        commonParam.put("appId", interface_appID);
        commonParam.put("interfaceCode", "0001"); //可信接口编号
        // This request sends the fixed codeType "SHA256", while the first request takes its
        // codeType from HbTxConfig.
        commonParam.put("codeType", "SHA256");

        String webServicePwd1=SHA256.getHmacMd5Str(mackey, data).toLowerCase();
        commonParam.put("macValue", webServicePwd1);

        final String ul = interface_url_base;

        final String jSignData = HttpUtil.json_urlencode(commonParam);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String jSignDataEncrypt = HttpUtil.httpPost(ul, jSignData);
                    JSONObject jsonObject = new JSONObject(jSignDataEncrypt);
                    String webServicePwd = jsonObject.getString("macValue");
                    String webServicePwd_create = SHA256
                            .getHmacMd5Str(mackey, jsonObject.getString("data")).toLowerCase();

                    if (webServicePwd_create.equals(webServicePwd)) {
                        String str = DES.decrypt(jsonObject.getString("data"), "DES_KEY_PLACEHOLDER");
                        String newStr = URLDecoder.decode(str, "utf-8");
                        datajson1 = new JSONObject(newStr);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        // join makes the caller wait until the worker has either set datajson1 or given up, so the
        // value returned below reflects this request.
        t.join();
        if (datajson1 == null) {
            return datajson1;
        } else {
            return datajson1;
        }
    }

}
