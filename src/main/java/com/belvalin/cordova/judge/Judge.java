/*
 * Bridges a Cordova web page to an identity check screen and a signing helper. execute handles two
 * actions: "judge" checks its three arguments and opens JudgeActivity for a result, and "sign"
 * passes a JSON string to CertCheckAndSign, whose listener reports back. Both actions store their
 * CallbackContext in the one shared callback field, and onActivityResult, the signing listener and
 * the broadcast receiver all answer whichever request stored it last. pluginInitialize requests
 * permissions, sets up the speech SDK, the preferences and the license, and registers the receiver
 * for "action.data.applycert", which onDestroy unregisters.
 */
package com.belvalin.cordova.judge;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.LICENSE;
import com.quasadex.yizhengqian.activities.JudgeActivity;
import com.quasadex.yizhengqian.interf.ISignSourceListener;
import com.quasadex.yizhengqian.utils.CertCheckAndSign;
import com.quasadex.yizhengqian.utils.PreferenceUtils;
import com.quasadex.yizhengqian.utils.PublicStaticData;
import com.iflytek.cloud.SpeechUtility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 打开 JudgeActivity 并提供签名功能的 Cordova 插件
 */
public class Judge extends CordovaPlugin {

    /**
     * Kept so that onDestroy can unregister the same receiver object that pluginInitialize
     * registered.
     */
    private DataChangeReceiver dataChangeReceiver;

    /**
     * Callback of the latest accepted judge or sign request; each new request overwrites it, so an
     * earlier request still waiting gets no reply.
     */
    private CallbackContext callback;
    /**
     * Passed to startActivityForResult and compared in onActivityResult so that only JudgeActivity
     * results are handled here.
     */
    private int REQUEST_CODE_JUDGE = 3;


    /**
     * Returns true once the action has been accepted and its work started asynchronously; returns
     * false after sending an error through callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "judge":
                // Arguments are read by position as telno, name, idcard; a missing index makes
                // getString throw JSONException, which leaves execute before anything is checked.
                String telno = args.getString(0);
                String name = args.getString(1);
                String idcard = args.getString(2);
                Log.i("judge:s::::", "judge request received");
                // Checks run in the order idcard, name, telno and stop at the first empty value,
                // so with all three empty the caller only gets "idcard不能为空".
                if (idcard == null || idcard.length() == 0) {
                    callbackContext.error("idcard不能为空");
                    Log.i("name:s::::", "idcard不能为空");
                    return false;
                }
                if (name == null || name.length() == 0) {
                    callbackContext.error("name不能为空");
                    Log.i("name:s::::", "name不能为空");
                    return false;
                }
                if (telno == null || telno.length() == 0) {
                    callbackContext.error("telno不能为空");
                    Log.i("name:s::::", "telno不能为空");
                    return false;

                }

                // Stored before launching, because the reply arrives later through
                // onActivityResult or DataChangeReceiver, which read this field.
                this.callback = callbackContext;
                openJudge(telno, idcard, name);
                break;
            case "sign":
                String json = args.getString(0);
                // An empty JSON string is rejected before any signing work starts.
                if (json == null || json.length() <= 0) {
                    callbackContext.error("telno不能为空");
                    return false;
                }
                this.callback = callbackContext;
                sign(json);
                break;
            default:
                callbackContext.error("不存在的action");
                return false;
        }
        return true;
    }

    /**
     * Hands the JSON to CertCheckAndSign with the current activity; the listener turns a success
     * string into callback.success and a failure into callback.error, and onSignPre does nothing.
     */
    private void sign(String json) {
        Log.i("json::::::", json);
        new CertCheckAndSign(cordova.getActivity()).CheckCertExits(json, new ISignSourceListener() {
            @Override
            public void onSignSuccess(String s) {
                Log.i("s::::", s);
                callback.success(s);
            }

            @Override
            public void onSignFailed(String s, Exception e) {
                // The error text is the exception message followed directly by s with no
                // separator; for example, "timeout" and "E1" give "timeoutE1".
                callback.error(e.getMessage() + s);
            }

            @Override
            public void onSignPre() {

            }
        });
    }

    private void openJudge(String telno, String idcard, String name) {
        // The three values travel as extras under the keys telno, idcard and name.
        Intent intent = new Intent(cordova.getContext(), JudgeActivity.class);
        intent.putExtra("telno", telno);
        intent.putExtra("idcard", idcard);
        intent.putExtra("name", name);
        // Passing this plugin makes Cordova route the activity's result back to this plugin's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, REQUEST_CODE_JUDGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_JUDGE) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the extras are only turned into a string and logged.
                String result = intent.getExtras().toString();
                Log.i("result", result);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //取消
                callback.success("{\"resultCode\":\"-1\"}");
            }
        }
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Runtime permission requests exist only from API 23 (M); older versions grant these
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cordova.getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        Log.i("pluginInitialize", "初始化参数列表~~~");
        Activity activity = cordova.getActivity();

        // 初始化讯飞语音 SDK
        SpeechUtility.createUtility(activity, "appid" + "=" + "YOUR_IFLYTEK_APPID");
        // Private preferences file "YZQ_APP", assigned to the shared static before the license is
        // written through PreferenceUtils on the next step.
        PublicStaticData.mySharedPreferences = activity.getSharedPreferences(
                "YZQ_APP", Activity.MODE_PRIVATE);
        //设置LICENSE
        PreferenceUtils.setString("LICENSE", "578900207F7B180745F9CBC54A01673B9DF979D39F8D07E5FCE67E0E580D5CB564E5B6EB3147BD0131A9C18FC1D36E7BB7533126E8540D7A4FFE354FDADE4EC1F4DF030CF295DC38E0E04486FA907EAE0986B760DA11F3F023FBF8B9A166BE8E31C5B0D278998C252C768318AE2E42B8FC57C85221A5C323A540E85BC249C1A28CB64019FD3A28093C2991B46CF7E49F6E8FE27DCE2F54951ADAE80DB72656DEAB86C862803702FF4875B4D3A756FF840E164BC740C79C09C6F9CB4FA49946822BDE7B7C23C717B89F29FAAAA26C9DBEADF589562AAB296785D231110FD86E637CEFBE10E47FDA3E075C28315430B2F5C04B15DB485035EF5C287F12B548BD7F495AAEC926F427261546131DFFABE2FC011804FFB83E1EF73312A2C0A5E178736B1D51CCD50ECEEC8DC20FC075EB264F0FE7C0F8176A7FCFA45053384355CB5631E6F0378DA317B21B8E8EBEC37519C7A4284E659508162E0E8005AF667FFC910F61BA73D33441F05A81884F207A7D5751267200AAA471B1862ECC698CD82F2B90C30815388E1D7C0745966DD69D400855ADA08EA6A70A0440098C432D91B8545538EB235FFE66C708BFD311C2A2EB3E2E09F67D4E722784B9DA52FB9D638255728E9D17A3BF64B08A5F631D7DC2AE34EF54EB4268F03E635AD3548050910563AC0D8871E805373AD12C189F0AB15795459A15413C839E061D17DCEBC8AA1249AC90D2565512F75A2E663FEA87EDA02BDE838ED2C94B1EAC49ABA27B91531FA150C88E3632CB584817D6CF79F4CDD09E696DC27DBA33DFD3EFF21DDBECE52D6661353B73F9174F332C2937B4EB4F7CDFC2BA7F097456617BBDB3608963C8FF01C2F5926F694A25F845C429E151B20BC1D627EE1DA6498E146D10C5FE59E18372B9563C142E32B30F1C0FA818EC72FADA3C7124FE75AC017A544F88FCE3648FDF60D0419A4D2096C68323F42630DE2FEF5BF093DFE6EC576C33851D89651BBE71EEB3967732E581A0F53724D4B2550244B7CA93257599256956B8B0AC7E42BE2041DB55BC2F13561028AAB8032F76BDEC731DD329E49E529E");

        // The singleton gets its application context before setLicense is called.
        LICENSE.getInstance().setContext(activity.getApplicationContext());
        // A CryptoConfigException is only printed; initialization goes on and the receiver is
        // still registered.
        try {
            LICENSE.getInstance().setLicense("578900207F7B180745F9CBC54A01673B9DF979D39F8D07E5FCE67E0E580D5CB564E5B6EB3147BD0131A9C18FC1D36E7BB7533126E8540D7A4FFE354FDADE4EC1F4DF030CF295DC38E0E04486FA907EAE0986B760DA11F3F023FBF8B9A166BE8E31C5B0D278998C252C768318AE2E42B8FC57C85221A5C323A540E85BC249C1A28CB64019FD3A28093C2991B46CF7E49F6E8FE27DCE2F54951ADAE80DB72656DEAB86C862803702FF4875B4D3A756FF840E164BC740C79C09C6F9CB4FA49946822BDE7B7C23C717B89F29FAAAA26C9DBEADF589562AAB296785D231110FD86E637CEFBE10E47FDA3E075C28315430B2F5C04B15DB485035EF5C287F12B548BD7F495AAEC926F427261546131DFFABE2FC011804FFB83E1EF73312A2C0A5E178736B1D51CCD50ECEEC8DC20FC075EB264F0FE7C0F8176A7FCFA45053384355CB5631E6F0378DA317B21B8E8EBEC37519C7A4284E659508162E0E8005AF667FFC910F61BA73D33441F05A81884F207A7D5751267200AAA471B1862ECC698CD82F2B90C30815388E1D7C0745966DD69D400855ADA08EA6A70A0440098C432D91B8545538EB235FFE66C708BFD311C2A2EB3E2E09F67D4E722784B9DA52FB9D638255728E9D17A3BF64B08A5F631D7DC2AE34EF54EB4268F03E635AD3548050910563AC0D8871E805373AD12C189F0AB15795459A15413C839E061D17DCEBC8AA1249AC90D2565512F75A2E663FEA87EDA02BDE838ED2C94B1EAC49ABA27B91531FA150C88E3632CB584817D6CF79F4CDD09E696DC27DBA33DFD3EFF21DDBECE52D6661353B73F9174F332C2937B4EB4F7CDFC2BA7F097456617BBDB3608963C8FF01C2F5926F694A25F845C429E151B20BC1D627EE1DA6498E146D10C5FE59E18372B9563C142E32B30F1C0FA818EC72FADA3C7124FE75AC017A544F88FCE3648FDF60D0419A4D2096C68323F42630DE2FEF5BF093DFE6EC576C33851D89651BBE71EEB3967732E581A0F53724D4B2550244B7CA93257599256956B8B0AC7E42BE2041DB55BC2F13561028AAB8032F76BDEC731DD329E49E529E");
        } catch (CryptoConfigException e) {
            e.printStackTrace();
        }

        // Only broadcasts with the action "action.data.applycert" reach DataChangeReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.data.applycert");
        dataChangeReceiver = new DataChangeReceiver();
        // From API 33, a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app; below API 33 the app's own signature
        // permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(dataChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(dataChangeReceiver, filter,
                    cordova.getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in pluginInitialize so that the receiver does not outlive the
        // plugin.
        cordova.getActivity().unregisterReceiver(dataChangeReceiver);
    }

    /**
     * Sends the broadcast's "resultJson" extra to the stored callback as a success; this is how
     * asynchronous results that arrive by broadcast reach the JavaScript caller.
     */
    class DataChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // getStringExtra returns null when the extra is absent, and that null is then
                // passed to success.
                String resultJson = intent.getStringExtra("resultJson");
                callback.success(resultJson);
                Log.i("s::::", resultJson);
            }
        }
    }

}
