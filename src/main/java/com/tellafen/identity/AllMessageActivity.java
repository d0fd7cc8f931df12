/*
 * Builds the compare request from the launching intent's extras on a worker thread. On the UI
 * thread it then picks one of three outcomes: a failure text when no answer came, the interface's
 * message when the answer has a "success" key, or the end page. The end page gets the original
 * extras plus the whole answer as jbResult. The single TextView is both the page's only view and
 * the place where every outcome lands.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.tellafen.identity.Interface.FaceSdkManager;
import com.tellafen.identity.model.CorpInfoModel;

import org.json.JSONObject;

/**
 * After the liveness step (FaceLiveActivity): sends the card fields, the card's head photo and the live photo to
 * the face compare interface (FaceSdkManager, 0003) and shows its answer on HTSdkEndActivity. When the interface
 * fails or can't be reached ("success" 1 or 2), the page shows the message instead.
 */
public class AllMessageActivity extends BaseActivity {
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new TextView(this);
        state.setGravity(Gravity.CENTER);
        state.setText("认证中，请稍候···");
        setContentView(state);
        final Intent intent = getIntent();
        // the compare request waits on the network: it runs off the UI thread, and its answer is shown on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result stays null if building the request or the call throws. The UI step
                // below shows that case as a failed check.
                JSONObject result = null;
                try {
                    JSONObject req = new JSONObject();
                    req.put("interface_appID", TxSDKActivity.interface_appID);
                    req.put("interface_appMacKey", TxSDKActivity.interface_appMacKey);
                    req.put("fullName", intent.getStringExtra("name"));
                    req.put("cardNumber", intent.getStringExtra("cardnum"));
                    req.put("idPicHead", intent.getStringExtra("cardhead"));
                    req.put("picData", intent.getStringExtra("livehead"));
                    CorpInfoModel corp = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
                    // ITT_TYPE defaults to 0 when absent, so the company fields are added only for
                    // type 2 and only when the model was actually passed.
                    if (intent.getIntExtra("ITT_TYPE", 0) == 2 && corp != null) {
                        // the company check (CorpAuthActivity): the company's fields go with its legal person's compare
                        req.put("corpname", corp.getCorpname()).put("uscc", corp.getUscc()).put("occ", corp.getOcc())
                                .put("bankaccount", corp.getBankaccount()).put("accountname", corp.getAccountname())
                                .put("bankname", corp.getBankname()).put("bankbranch", corp.getBankbranch())
                                .put("bankcode", corp.getBankcode()).put("bankType", corp.getBanktype()).put("license", corp.getLicense());
                    }
                    result = new FaceSdkManager(getApplicationContext()).getFaceSdkCompareResult(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reassigned result can't be captured by the inner Runnable, so it is copied
                // into a final local.
                final JSONObject answer = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null) {
                            state.setText("认证失败，请重新认证");
                            return;
                        }
                        // Any answer that has the "success" key counts as an error, whatever its
                        // value. Only answers without that key go on to the end page.
                        if (answer.has("success")) {
                            state.setText(answer.optString("message"));
                            return;
                        }
                        Intent end = new Intent(AllMessageActivity.this, HTSdkEndActivity.class);
                        end.putExtra("picData", intent.getStringExtra("livehead"));
                        end.putExtra("idPicHead", intent.getStringExtra("cardhead"));
                        end.putExtra("fullName", intent.getStringExtra("name"));
                        end.putExtra("cardNumber", intent.getStringExtra("cardnum"));
                        // The end page receives the whole answer as a string, not selected fields.
                        end.putExtra("jbResult", answer.toString());
                        end.putExtra("takeimg", intent.getStringExtra("takeimg"));
                        end.putExtra("takeimgBack", intent.getStringExtra("takeimgBack"));
                        int type = intent.getIntExtra("ITT_TYPE", 0);
                        end.putExtra("ITT_TYPE", type);
                        // For type 2 the model is read again from the intent and forwarded, so the
                        // end page can pass the company's data on.
                        if (type == 2) {
                            end.putExtra("ITT_MODEL", (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL"));
                        }
                        startActivity(end);
                        // Finishing removes the waiting page, so leaving the end page doesn't come
                        // back to "认证中".
                        finish();
                    }
                });
            }
        }).start();
    }
}
