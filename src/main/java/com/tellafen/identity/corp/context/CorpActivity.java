/*
 * Collects a company's registration details, a license photo and bank-account details, checks
 * them, sends them to a remote verification interface, and passes the filled model to the next
 * screen. initData requests storage and camera permissions. It also reads whether the screen was
 * opened with ITT_TYPE 1, and if so takes the CorpInfoModel from the intent. onResume uses that
 * flag to show either the submit button or the auth entry. The license image comes from a bottom
 * popup offering camera or gallery; onActivityResult decodes the chosen file into mLicenseBitmap.
 * submit validates the form, runs the network call on a MyAsyncTask and posts the reply as a
 * HANDLER_COMMIT message, which handleMessage turns into the next step or a toast.
 */
package com.tellafen.identity.corp.context;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.tellafen.identity.R;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.permission.AfterPermissionGranted;
import com.tellafen.identity.permission.AppSettingsDialog;
import com.tellafen.identity.permission.EasyPermissions;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CorpActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, PopupWindow.OnDismissListener {
    //权限
    private static final int PERMISSION_CODE_INIT = 1;
    private static final int PERMISSION_CODE_POP = 2;
    /**
     * hasPermission checks both entries together, so the popup opens only when storage and camera
     * are both granted.
     */
    private static final String[] PERMISSION_ARRAY = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private PopupWindow pop;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so CAM_ITT and
     * PIC_ITT must stay distinct.
     */
    private static final int CAM_ITT = 0;
    private static final int PIC_ITT = 1;
    /**
     * Inner panel of the popup; showPop animates it on open, and every dismiss path clears that
     * animation.
     */
    private LinearLayout pop_corp_ll;

    /**
     * Cache subdirectory where camera shots are written, set once in initData.
     */
    private String mRootPath;
    /**
     * Suffix for camera file names; cam() prefixes it with the current millisecond count, giving
     * names like <millis>license.jpg, so each capture writes a new file.
     */
    private String mCamImgName = "license.jpg";
    /**
     * Path of the latest image: the camera target chosen in cam() before launch, or the gallery
     * path resolved in onActivityResult.
     */
    private String mLicensePath;
    /**
     * Decoded license image; submit stops while it is null, and the background task compresses and
     * Base64-encodes it for the request.
     */
    private Bitmap mLicenseBitmap;

    private ProgressDialog progressDialog;
    /**
     * Message code that onPostExecute uses to hand the server reply to handleMessage.
     */
    private static final int HANDLER_COMMIT = 1;
    /**
     * True only when the intent carried ITT_TYPE 1; decides which buttons onResume shows and
     * whether corpInfoModel is read from the intent.
     */
    private boolean legalAuth = false;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_corp;
    }

    @Override
    protected boolean initData(Intent itt, Bundle savedInstanceState) {
        // The permission request does not block; the rest of initData runs either way.
        if (!hasPermission()) {
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request), PERMISSION_CODE_INIT, PERMISSION_ARRAY);
        }
        mRootPath = PalUtils.getCachePath(getApplicationContext()) + File.separator + "license";
        // Default 0 means a missing or any other value leaves legalAuth false and corpInfoModel
        // unchanged.
        int intExtra = itt.getIntExtra("ITT_TYPE", 0);
        legalAuth = intExtra == 1;
        if (legalAuth) {
            corpInfoModel = (CorpInfoModel) itt.getSerializableExtra("ITT_MODEL");
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the flag when a running instance receives a new intent; onResume, which
        // follows, then switches the buttons. A non-1 type keeps whatever model was set before.
        int intExtra = intent.getIntExtra("ITT_TYPE", 0);
        legalAuth = intExtra == 1;
        if (legalAuth) {
            corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        }
    }

    private EditText corp_corpname_et;
    private EditText corp_uscc_et;
    private EditText corp_occ_et;
    private EditText corp_bankaccount_et;
    private EditText corp_accountname_et;
    private EditText corp_bankname_et;
    private EditText corp_bankbranch_et;
    private EditText corp_bankcode_et;
    private EditText corp_banktype_et;
    private ImageView corp_license_im;


    /**
     * Trimmed values captured by submit; handleMessage copies these, not the live EditText
     * contents, into the model.
     */
    private String corpname;
    private String uscc;
    private String occ;
    private String bankaccount;
    private String accountname;
    private String bankname;
    private String bankbranch;
    private String bankcode;

    private String banktype;

    @Override
    protected void initView(Bundle savedInstanceState) {

        corp_corpname_et = findViewById(R.id.corp_corpname_et);
        corp_uscc_et = findViewById(R.id.corp_uscc_et);
        corp_occ_et = findViewById(R.id.corp_occ_et);
        corp_bankaccount_et = findViewById(R.id.corp_bankaccount_et);
        corp_accountname_et = findViewById(R.id.corp_accountname_et);
        corp_bankname_et = findViewById(R.id.corp_bankname_et);
        corp_bankbranch_et = findViewById(R.id.corp_bankbranch_et);
        corp_bankcode_et = findViewById(R.id.corp_bankcode_et);
        corp_banktype_et = findViewById(R.id.corp_banktype_et);
        corp_license_im = findViewById(R.id.corp_license_im);

        // The activity itself is the listener; onClicked dispatches on the view ids.
        corp_license_im.setOnClickListener(this);
        findViewById(R.id.corp_corpname_tv).setOnClickListener(this);

        findViewById(R.id.corp_corpname_tv).setVisibility(View.GONE);

        findViewById(R.id.corp_next_tv).setOnClickListener(this);
        findViewById(R.id.corp_auth_tv).setOnClickListener(this);
        // The dialog ignores back presses and outside touches; only handleMessage closes it once
        // the reply arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.identity_submiting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        initPop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In legal-auth mode the user can submit; otherwise only the auth entry is shown, since
        // submit needs the model that mode provides.
        if (legalAuth) {
            findViewById(R.id.corp_next_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.corp_auth_tv).setVisibility(View.GONE);
            findViewById(R.id.corp_legalauth_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.corp_next_tv).setVisibility(View.GONE);
            findViewById(R.id.corp_auth_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.corp_legalauth_ll).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClicked(View view) {
        if (view.getId() == R.id.corp_license_im) {
            showPop();
        } else if (view.getId() == R.id.corp_corpname_tv) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_test));

        } else if (view.getId() == R.id.corp_auth_tv) {
            auth();
        } else if (view.getId() == R.id.corp_next_tv) {
            submit();
        }
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void handleMessage(BaseActivity context, Message msg) {
        // A null obj covers every failure in doInBackground: no model, a rejected earlier result,
        // an empty or unverified response, or an exception.
        if (msg.what == HANDLER_COMMIT) {
            progressDialog.cancel();
            if (msg.obj == null) {
                PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_submit_fail));
                return;
            }
            try {
                JSONObject obj = (JSONObject) msg.obj;
                String returnCode = obj.getString("returnCode");
                String returnMessage = obj.getString("returnMessage");
                // Only returnCode "1001" together with a model moves on; any other code shows the
                // server message, or the generic failure text when that message is empty. A
                // missing key throws, and the exception is only printed.
                if ("1001".equals(returnCode) && corpInfoModel != null) {
                    String secondVerifyCode = obj.getString("secondVerifyCode");
                    corpInfoModel.setReturnCode(returnCode);
                    corpInfoModel.setReturnMessage(returnMessage);
                    corpInfoModel.setSecondVerifyCode(secondVerifyCode);

                    // Form values come from the fields captured at submit time.
                    corpInfoModel.setCorpname(corpname);
                    corpInfoModel.setUscc(uscc);
                    corpInfoModel.setOcc(occ);
                    corpInfoModel.setBankaccount(bankaccount);
                    corpInfoModel.setAccountname(accountname);
                    corpInfoModel.setBankname(bankname);
                    corpInfoModel.setBankbranch(bankbranch);
                    corpInfoModel.setBankcode(bankcode);
                    corpInfoModel.setBanktype(banktype);


                    next(corpInfoModel);
                } else {
                    PalUtils.showShortToast(getApplicationContext(), PalUtils.isEmpty(returnMessage) ? getString(R.string.identity_submit_fail) : returnMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, keeping any earlier bitmap.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAM_ITT) {
                //相机
                File file = new File(mLicensePath);
                if (!file.exists()) {
                    PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                } else {
                    //decode
                    mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath, getApplicationContext());
                    corp_license_im.setImageBitmap(mLicenseBitmap);
                }
            } else if (requestCode == PIC_ITT) {
                //相册
                try {
                    // Gallery results are resolved to a file path; any exception while resolving
                    // or decoding is shown as a toast with its message.
                    mLicensePath = PalUtils.getPicPath(getApplicationContext(), data);
                    File file = new File(mLicensePath);
                    if (!file.exists()) {
                        PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                    } else {
                        //decode
                        mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath, getApplicationContext());
                        corp_license_im.setImageBitmap(mLicenseBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PalUtils.showShortToast(getApplicationContext(), e.getMessage());
                }
            }
        }
    }

    /**
     * 是否有权限
     */
    private boolean hasPermission() {
        return EasyPermissions.hasPermissions(this, PERMISSION_ARRAY);
    }

    /**
     * The init request needs no follow-up, so the method body is empty.
     */
    @AfterPermissionGranted(PERMISSION_CODE_INIT)

    private void afterPermissionGrantedInit() {
    }

    /**
     * pop
     */
    @AfterPermissionGranted(PERMISSION_CODE_POP)
    private void showPop() {
        // Dims the activity window to half opacity while the popup is open; onDismiss sets it back
        // to 1.
        if (hasPermission()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);
            pop_corp_ll.startAnimation(AnimationUtils.loadAnimation(CorpActivity.this, R.anim.identity_pop_bottom_on));
            View view = getLayoutInflater().inflate(R.layout.identity_activity_corp, null);
            this.pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        } else {
            // Without both permissions the popup is not shown; a request is made under
            // PERMISSION_CODE_POP instead.
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request), PERMISSION_CODE_POP, PERMISSION_ARRAY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial opens the settings dialog; an ordinary denial does nothing, and
        // tapping the image asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(R.string.identity_perm_denied)
                    .build()
                    .show();
        }
    }

    private void initPop() {
        this.pop = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.identity_pop_corp, null);
        pop_corp_ll = view.findViewById(R.id.pop_corp_ll);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the popup spans the full width and is as
        // tall as its content.
        this.pop.setWidth(-1);
        this.pop.setHeight(-2);
        // An empty background together with outside-touchable lets taps outside the popup dismiss
        // it.
        this.pop.setBackgroundDrawable(new BitmapDrawable());
        this.pop.setFocusable(true);
        this.pop.setOutsideTouchable(true);
        this.pop.setContentView(view);

        this.pop.setAnimationStyle(R.style.identity_anim_pop_bottom);
        // onDismiss restores window opacity, whichever way the popup closes.
        this.pop.setOnDismissListener(this);

        //控件事件
        view.findViewById(R.id.pop_corp_root_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                pop_corp_ll.clearAnimation();
            }
        });
        view.findViewById(R.id.pop_corp_cam_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is launched before the popup is dismissed; the dismiss then restores
                // window opacity.
                cam();
                pop.dismiss();
                pop_corp_ll.clearAnimation();
            }
        });
        view.findViewById(R.id.pop_corp_pic_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pic();
                pop.dismiss();
                pop_corp_ll.clearAnimation();
            }
        });

    }

    private void cam() {
        Intent itt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(mRootPath);
        // Creates the cache directory on the first capture.
        if (!file.exists()) {
            file.mkdirs();
        }
        mLicensePath = mRootPath + File.separator + System.currentTimeMillis() + mCamImgName;
        Uri uri = Uri.fromFile(new File(mLicensePath));
        if (Build.VERSION.SDK_INT >= 24) {
            itt.putExtra(MediaStore.EXTRA_OUTPUT, PalUtils.getContentUriFromUri(getApplicationContext(), uri));
            itt.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            itt.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        startActivityForResult(itt, CAM_ITT);
    }

    private void pic() {
        // Lets the user pick any image; PalUtils.getPicPath later turns the returned data into a
        // file path.
        Intent itt = new Intent(Intent.ACTION_GET_CONTENT);
        itt.setType("image/*");
        startActivityForResult(itt, PIC_ITT);
    }

    /**
     * Stricter format checks that run after submit's emptiness checks. The first failing field
     * throws, and submit shows that exception's message as a toast. The check order is account,
     * account name, branch, bank code, type, bank name.
     */
    private void judgeValue() throws Exception {
        // Account must be 15 to 24 digits only; "6222 0000 0000 0000" fails because trim leaves
        // the inner spaces.
        if (TextUtils.isEmpty(bankaccount) || bankaccount.length() > 24 || !isBankCard(bankaccount)) {
            throw new Exception("银行卡号校验错误");
        }
        // isName allows 5 to 64 characters, but the length test caps it at 50, so the accepted
        // range is 5 to 50. Allowed characters are letters, digits, underscore, hyphen, ASCII and
        // full-width parentheses and CJK ideographs; spaces fail.
        if (TextUtils.isEmpty(accountname) || accountname.length() > 50 || !isName(accountname)) {
            throw new Exception("账户名称校验错误");
        }
        if (TextUtils.isEmpty(bankbranch) || bankbranch.length() > 50 || !isName(bankbranch)) {
            throw new Exception("支行名称校验错误");
        }
        if (TextUtils.isEmpty(bankcode) || bankcode.length() > 50 || !isBankcode(bankcode)) {
            throw new Exception("银行行号校验错误");
        }
        // Type must be 1 to 10 uppercase ASCII letters.
        if (TextUtils.isEmpty(banktype) || banktype.length() > 10 || !isBankType(banktype)) {
            throw new Exception("银行简码校验错误");
        }
        if (TextUtils.isEmpty(bankname) || bankname.length() > 50 || !isName(bankname)) {
            throw new Exception("银行名称校验错误");
        }

    }

    /**
     * matches() must cover the whole string, so the patterns need no ^ and $. A null val would
     * throw, which is why callers test for empty first.
     */
    public static boolean matchesRegex(String reg, String val) {
        return Pattern.compile(reg).matcher(val).matches();
    }

    public static boolean isBankCard(String val) {
        return matchesRegex("^\\d{15,24}$", val);
    }

    public static boolean isName(String val) {
        return matchesRegex("^[A-Za-z0-9_()（）\\-\\u4e00-\\u9fa5]{5,64}$", val);
    }

    public static boolean isBankcode(String val) {
        // Exactly 12 digits: "123456789012" passes, "12345678901" fails.
        return matchesRegex("(\\d){12}", val);
    }

    public static boolean isBankType(String val) {
        return matchesRegex("^[A-Z]+$", val);
    }

    private void submit() {
        // Without a model from the legal-auth step, nothing is read or sent.
        if (corpInfoModel == null) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_legalauth));
            return;
        }
        corpname = corp_corpname_et.getText().toString().trim();
        uscc = corp_uscc_et.getText().toString().trim();
        occ = corp_occ_et.getText().toString().trim();
        bankaccount = corp_bankaccount_et.getText().toString().trim();
        accountname = corp_accountname_et.getText().toString().trim();
        bankname = corp_bankname_et.getText().toString().trim();
        bankbranch = corp_bankbranch_et.getText().toString().trim();
        bankcode = corp_bankcode_et.getText().toString().trim();
        banktype = corp_banktype_et.getText().toString().trim();


        //校验
        if (PalUtils.isEmpty(corpname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_corpname_hint));
            return;
        }
        if (PalUtils.isEmpty(uscc)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_uscc_hint));
            return;
        }
        if (PalUtils.isEmpty(occ)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_occ_hint));
            return;
        }
        if (mLicenseBitmap == null) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_license_hint));
            return;
        }
        if (PalUtils.isEmpty(bankaccount)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankaccount_hint));
            return;
        }
        if (PalUtils.isEmpty(accountname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_accountname_hint));
            return;
        }
        if (PalUtils.isEmpty(bankname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankname_hint));
            return;
        }
        if (PalUtils.isEmpty(bankbranch)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankbranch_hint));
            return;
        }
        if (PalUtils.isEmpty(bankcode)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankcode_hint));
            return;
        }
        if (PalUtils.isEmpty(banktype)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_banktype_hint));
            return;
        }

        // Format validation runs only once every field is non-empty.
        try {
            judgeValue();
        } catch (Exception e) {
            e.printStackTrace();
            PalUtils.showShortToast(getApplicationContext(), e.getMessage());
            return;
        }
        // Shows the dialog, does the network work off the UI thread, and hands the result back
        // through the handler.
        MyAsyncTask.newBuilder().setPreExecute(new IPreExecute() {
            @Override
            public void onPreExecute() {
                progressDialog.show();
            }
        }).setDoInBackground(new IDoInBackground<String, Integer, JSONObject>() {
            @Override
            public JSONObject doInBackground(IPublishProgress<Integer> publishProgress, String... maps) {
                String appID = getString(R.string.interface_appID);
                String appMacKey = getString(R.string.interface_appMacKey);
                try {
                    if (corpInfoModel != null) {
                        // The model's jbResult from the earlier step must parse as JSON with
                        // returnCode "0000" and a non-empty secondVerifyCode; otherwise null is
                        // returned and the user sees the submit-failure toast.
                        String jbResultStr = corpInfoModel.getJbResult();
                        JSONObject oo = new JSONObject(jbResultStr);
                        String returnCode = oo.getString("returnCode");
                        String secondVerifyCode = oo.getString("secondVerifyCode");
                        if (TextUtils.isEmpty(returnCode) || TextUtils.isEmpty(secondVerifyCode) || !"0000".equals(returnCode)) {
                            return null;
                        }
                        //compress
                        String license = Base64.encodeToString(PalUtils.compressBitmapToBytesBySize(mLicenseBitmap, 80 * 1024), Base64.DEFAULT);

                        // interfaceCode and verifyModel both carry "20001".
                        String interfaceCode = "20001";
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("verifyModel", "20001");
                        jsonObject.put("corpname", corpname);
                        jsonObject.put("uscc", uscc);
                        jsonObject.put("occ", occ);
                        jsonObject.put("bankaccount", bankaccount);
                        jsonObject.put("accountname", accountname);
                        jsonObject.put("bankname", bankname);
                        jsonObject.put("bankbranch", bankbranch);
                        jsonObject.put("bankcode", bankcode);
                        jsonObject.put("bankType", banktype);
                        jsonObject.put("license", "20001");
                        // The second verify code from the earlier result links this request to
                        // that step.
                        jsonObject.put("secondPersonVerifyCode", secondVerifyCode);

                        // The inner JSON is URL-encoded and then encrypted; the MAC is computed
                        // over the encrypted string with appMacKey and lowercased, the same way
                        // the response MAC is checked.
                        String data = PalUtils.encrypt(HttpUtil.json_urlencode(jsonObject));
                        String macValue = SHA256.getHmacMd5Str(appMacKey, data).toLowerCase();
                        JSONObject request = new JSONObject();
                        request.put("data", data);
                        request.put("appId", appID);
                        request.put("interfaceCode", interfaceCode);
                        request.put("codeType", HbTxConfig.codeType);
                        request.put("macValue", macValue);
                        request.put("license", license);
                        // The outer envelope is also URL-encoded before the POST to the base URL.
                        String requestStr = HttpUtil.json_urlencode(request);
                        String httpPost = PalUtils.httpPost(getString(R.string.interface_url_base), requestStr);
                        if (!PalUtils.isEmpty(httpPost)) {
                            JSONObject o = new JSONObject(httpPost);
                            // A response counts only if a MAC recomputed over its data equals its
                            // macValue. The data is then decrypted and URL-decoded as UTF-8 before
                            // parsing; a mismatch falls through to null.
                            String respondKey = o.getString("macValue");
                            String respondData = o.getString("data");
                            String hmacMd5Str = SHA256.getHmacMd5Str(appMacKey, respondData).toLowerCase();
                            if ((hmacMd5Str).equals(respondKey)) {
                                String respondTextObj = PalUtils.decrypt(respondData);
                                respondTextObj = URLDecoder.decode(respondTextObj, "utf-8");
                                return new JSONObject(respondTextObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                // Gives MyAsyncTask the activity's destroyed state via the base-class isDestroyed
                // flag.
                return !isDestroyed;
            }
        }).setPostExecute(new IPostExecute<JSONObject>() {
            @Override
            public void onPostExecute(JSONObject jsonObject) {
                // Sending through the handler runs handleMessage on the handler's thread; with no
                // handler, the result is not delivered.
                if (getWeakRefHandler() != null) {
                    Message msg = new Message();
                    msg.what = HANDLER_COMMIT;
                    msg.obj = jsonObject;
                    (getWeakRefHandler()).sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Taken from the intent in legal-auth mode; submit requires it, the background task reads its
     * jbResult, and handleMessage fills it and passes it on.
     */
    private CorpInfoModel corpInfoModel;

    private void auth() {
        // Starts TxSDKActivity with ITT_TYPE 1, the same extra that initData and onNewIntent read
        // to enter legal-auth mode.
        Intent itt = new Intent(this, TxSDKActivity.class);
        itt.putExtra("type", "1");
        itt.putExtra("interface_appMacKey", "");
        itt.putExtra("interface_appID", "");
        itt.putExtra("ITT_TYPE", 1);
        startActivity(itt);
    }

    private void next(CorpInfoModel corpInfoModel) {
        // Passes the filled model on under ITT_MODEL and finishes this screen, so Back does not
        // return to the submitted form.
        Intent itt = new Intent(this, MoneyActivity.class);
        itt.putExtra("ITT_MODEL", corpInfoModel);
        startActivity(itt);
        this.finish();
    }

    @Override
    public void onDismiss() {
        // Undoes the half-opacity dim that showPop applied.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }
}
