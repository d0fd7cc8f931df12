/*
 * Takes an amount typed by the user and sends it, together with the second verification code from
 * the incoming CorpInfoModel, to a remote interface. The result is forwarded to an end screen.
 * submit runs the request on MyAsyncTask: it builds an encrypted, MAC-signed envelope, posts it,
 * checks the reply's MAC and decrypts it. The parsed JSONObject, or null on any failure, goes
 * through the base class's weak-reference handler to handleMessage. handleMessage copies the
 * return code, the message and, on success, the company and bank fields into corpInfoModel, and
 * next() starts the end-screen intent with that shared model.
 */
package com.tellafen.identity.corp.context;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tellafen.identity.R;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

public class MoneyActivity extends BaseActivity {
    /**
     * The what value for the submit result message, so handleMessage can tell it apart from other
     * messages on the base handler.
     */
    private static final int HANDLER_COMMIT = 1;
    /**
     * Received under the ITT_MODEL extra, mutated by handleMessage and passed on by next(), so the
     * end screen sees the server's results.
     */
    private CorpInfoModel corpInfoModel;
    private EditText money_money_et;
    private ProgressDialog progressDialog;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_money;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        // Returns false when no model arrives or the model has no second verification code,
        // because submit cannot build a request without that code.
        if (corpInfoModel == null || TextUtils.isEmpty(corpInfoModel.getSecondVerifyCode())) {
            return false;
        }
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        money_money_et = findViewById(R.id.money_money_et);

        // The skip button: onClicked forwards the unchanged model and closes this screen without
        // calling the server.
        findViewById(R.id.identity_money_next_tv).setOnClickListener(this);

        // The submit button, which starts the network request.
        findViewById(R.id.money_next_tv).setOnClickListener(this);

        PalUtils.filterPrice(money_money_et);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.identity_submiting));
        // Neither back nor an outside touch dismisses the dialog while the request runs;
        // handleMessage is the only place that closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onClicked(View v) {
        if (v.getId() == R.id.identity_money_next_tv) {
            next();
            finish();
        } else if (v.getId() == R.id.money_next_tv) {
            submit();
        }
    }

    @Override
    protected void handleMessage(BaseActivity activity, Message msg) {
        if (msg.what == HANDLER_COMMIT) {
            // The dialog is closed before any parsing, so it goes away even when the result is
            // null or parsing throws.
            progressDialog.cancel();
            // Null covers every background failure: no model, an empty reply, a MAC mismatch or an
            // exception. The screen stays open so the user can submit again.
            if (msg.obj == null) {
                PalUtils.showShortToast(getApplicationContext(),
                        getString(R.string.identity_submit_fail));
            } else {
                // getString throws JSONException on a missing key; the catch only logs, leaving
                // the screen open and possibly with returnCode already stored on the model.
                try {
                    JSONObject response = (JSONObject) msg.obj;
                    String returnCode = response.getString("returnCode");
                    String returnMessage = response.getString("returnMessage");
                    corpInfoModel.setReturnCode(returnCode);
                    corpInfoModel.setReturnMessage(returnMessage);
                    // Only 0000 fills the company and bank fields. All ten keys must be present,
                    // or the branch aborts before next().
                    if ("0000".equals(returnCode)) {
                        String corpname = response.getString("corpname");
                        String uscc = response.getString("uscc");
                        String occ = response.getString("occ");
                        String bankaccount = response.getString("bankaccount");
                        String accountname = response.getString("accountname");
                        String bankname = response.getString("bankname");
                        String bankbranch = response.getString("bankbranch");
                        String bankcode = response.getString("bankcode");
                        String fullName = response.getString("fullName");
                        String cardNumber = response.getString("cardNumber");
                        corpInfoModel.setCorpname(corpname);
                        corpInfoModel.setUscc(uscc);
                        corpInfoModel.setOcc(occ);
                        corpInfoModel.setBankaccount(bankaccount);
                        corpInfoModel.setAccountname(accountname);
                        corpInfoModel.setBankname(bankname);
                        corpInfoModel.setBankbranch(bankbranch);
                        corpInfoModel.setBankcode(bankcode);
                        corpInfoModel.setFullName(fullName);
                        corpInfoModel.setCardNumber(cardNumber);
                        next();
                        finish();
                    } else if ("9999".equals(returnCode) || "1002".equals(returnCode)) {
                        PalUtils.showShortToast(getApplicationContext(), PalUtils.isEmpty(returnMessage) ? getString(R.string.identity_submit_fail) : returnMessage);
                        next();
                        finish();
                    } else {
                        PalUtils.showShortToast(getApplicationContext(), PalUtils.isEmpty(returnMessage) ? getString(R.string.identity_submit_fail) : returnMessage);
                        next();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen first; next() then still forwards the model when the user
        // leaves with Back.
        super.onBackPressed();
        next();
    }

    private void next() {
        // The action string comes from a resource, so the target is whichever activity handles
        // that action; the model travels as a Serializable extra.
        Intent intent = new Intent(getString(R.string.sdk_end_corp));
        intent.putExtra("ITT_MODEL", corpInfoModel);
        startActivity(intent);
    }

    private void submit() {
        // Trimming makes whitespace-only input count as empty, which shows the hint toast instead
        // of sending a request.
        final String money = money_money_et.getText().toString().trim();
        if (PalUtils.isEmpty(money)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_money_money_hint));
            return;
        }
        MyAsyncTask
                .newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        progressDialog.show();
                    }
                })
                .setDoInBackground(new IDoInBackground<String, Integer, JSONObject>() {
                    @Override
                    public JSONObject doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                        String interface_appID = getString(R.string.interface_appID);
                        // The MAC key both signs the outgoing data and verifies the reply below.
                        String mac_key = getString(R.string.interface_appMacKey);
                        try {
                            if (corpInfoModel != null) {
                                JSONObject dataObject = new JSONObject();
                                // The inner payload holds the fixed verify model 20001, the raw
                                // amount string and the second code. It is URL-encoded and then
                                // encrypted as a whole.
                                dataObject.put("verifyModel", "20001");
                                dataObject.put("money", money);
                                dataObject.put("secondVerifyCode", corpInfoModel.getSecondVerifyCode());
                                String data = PalUtils.encrypt(HttpUtil.json_urlencode(dataObject));
                                // The MAC is taken over the encrypted string and lowercased; the
                                // reply's MAC is lowercased the same way before comparison.
                                String mac = SHA256.getHmacMd5Str(mac_key, data).toLowerCase();

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("data", data);
                                jsonObject.put("appId", interface_appID);
                                // Only data is encrypted; the app id, interface code 40001, code
                                // type and MAC sit beside it in the outer envelope.
                                jsonObject.put("interfaceCode", "40001");
                                jsonObject.put("codeType", HbTxConfig.codeType);
                                jsonObject.put("macValue", mac);
                                String json = HttpUtil.json_urlencode(jsonObject);
                                String result = PalUtils.httpPost(getString(R.string.interface_url_base), json);
                                if (!PalUtils.isEmpty(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    // The reply is accepted only when a MAC recomputed over its
                                    // data field with the same key equals its macValue; otherwise
                                    // the method falls through to return null.
                                    String mac_value1 = resultObject.getString("macValue");
                                    String mac_value2 = SHA256.getHmacMd5Str(mac_key, resultObject.getString("data")).toLowerCase();
                                    if (mac_value2.equals(mac_value1)) {
                                        // Undoes the request encoding in reverse: decrypt,
                                        // URL-decode as UTF-8, then parse as JSON.
                                        data = URLDecoder.decode(PalUtils.decrypt(resultObject.getString("data")), "utf-8");
                                        return new JSONObject(data);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .setViewActive(new IIsViewActive() {
                    @Override
                    public boolean isViewActive() {
                        // Lets MyAsyncTask ask whether this activity has been destroyed, using the
                        // isDestroyed flag inherited from BaseActivity.
                        return !isDestroyed;
                    }
                })
                .setPostExecute(new IPostExecute<JSONObject>() {
                    @Override
                    public void onPostExecute(JSONObject jsonObject) {
                        // The result is posted to the handler instead of being handled here, so
                        // handleMessage does the UI work. If the handler is gone, the result is
                        // dropped.
                        if (getWeakRefHandler() != null) {
                            Message msg = new Message();
                            msg.what = HANDLER_COMMIT;
                            msg.obj = jsonObject;
                            getWeakRefHandler().sendMessage(msg);
                        }
                    }
                }).start();
    }

    /**
     * Left empty: this screen sets no title.
     */
    @Override
    protected void initTitle() {

    }
}
