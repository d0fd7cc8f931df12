/*
 * Collects a company's registration details, bank account and a business-license photo, checks
 * them, and sends them on to TxSDKActivity for verification. initData reads the intent's keys and
 * flags, and initView binds the form. Tapping the license image checks permissions and opens a
 * bottom popup that starts either the camera or the gallery, and onActivityResult decodes the
 * chosen file into mLicenseBitmap. The bank type comes from a list fetched once by getBankList,
 * passed back through handleMessage and shown by showDialog. auth validates the form and packs it
 * into corpInfoModel. When a later intent arrives in onNewIntent with personal return code 1001 or
 * 1002, next() moves on to MoneyAuthActivity.
 */
package com.tellafen.identity.corp.context;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellafen.identity.R;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.permission.AfterPermissionGranted;
import com.tellafen.identity.permission.AppSettingsDialog;
import com.tellafen.identity.permission.EasyPermissions;
import com.tellafen.identity.v1.common.HttpUtils;
import com.tellafen.identity.v1.context.IdentityActiWeb;
import com.tellafen.identity.v1.model.Code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorpAuthActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, PopupWindow.OnDismissListener {
    /**
     * Message code that getBankList posts and handleMessage reads; despite the name it carries the
     * bank-list response.
     */
    private static final int HANDLER_COMMIT = 1;
    // 拍照图片请求码
    private final static int CAM_ITT = 0;
    // 选择图片请求码
    private final static int PIC_ITT = 1;
    // 权限请求码（初始化）
    private static final int PERMISSION_CODE_INIT = 1;
    // 权限请求码（弹窗）
    private static final int PERMISSION_CODE_POP = 2;
    /**
     * Both storage and camera are required together: hasPermission checks the whole array, so one
     * grant alone still counts as missing.
     */
    private static final String[] PERMISSION_ARRAY = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private TextView corp_banktype_tv;
    private EditText corp_corpname_et, corp_uscc_et, corp_occ_et, corp_bankaccount_et, corp_accountname_et, corp_bankname_et, corp_bankbranch_et, corp_bankcode_et, corp_banktype_et;
    // 营业执照文件夹路径
    private String mRootPath;
    /**
     * Absolute path of the current license image. cam() sets it before the capture starts and the
     * CAM_ITT result reads it back, so the two must see the same value; a gallery pick overwrites
     * it with the resolved file path.
     */
    private String mLicensePath;
    /**
     * Suffix appended to a millisecond timestamp, giving names like <millis>license.jpg, so each
     * capture gets its own file.
     */
    private String mCamImgName = "license.jpg";
    /**
     * Decoded license image; auth treats null as "no license chosen yet" and refuses to submit.
     */
    private Bitmap mLicenseBitmap;
    // 企业信息
    private String corpname, uscc, occ, bankaccount, accountname, bankname, bankbranch, bankcode, banktype;
    /**
     * Key passed to the request and response helpers for the bank-list call and forwarded to later
     * screens; falls back to a string resource when the intent has none.
     */
    private String interface_appMacKey;
    private String interface_appID;
    // 拍照界面背景（模糊）
    private PopupWindow pop;
    // 拍照界面
    private LinearLayout pop_corp_ll;
    // 企业信息model
    private CorpInfoModel corpInfoModel = new CorpInfoModel();
    /**
     * Flag read from the launching intent and forwarded unchanged to TxSDKActivity.
     */
    private boolean bd = false;
    // idcardPic字段
    private String idcardPic;
    // 是否隐藏确认按钮
    private String hideConfirm;
    // 协议
    private LinearLayout agreement_ll;
    private CheckBox agreement_cb;
    private TextView agreement_tv, agreement_tv0;
    // 选择银行
    private ArrayList<Code> bankList = new ArrayList<>();
    private ProgressDialog progressDialog;

    /**
     * With a non-empty URL the agreement row is shown, its text opens the URL in IdentityActiWeb,
     * and the second label toggles the checkbox; with null or empty the row is hidden, which
     * judgeAgreement treats as already agreed.
     */
    private void initAgreement(final String agreementUrl) {
        agreement_ll = findViewById(R.id.identity_agreement_ll);
        agreement_cb = findViewById(R.id.identity_agreement_cb);
        agreement_tv = findViewById(R.id.identity_agreement_tv);
        agreement_tv0 = findViewById(R.id.identity_agreement_tv0);
        if (!TextUtils.isEmpty(agreementUrl)) {
            agreement_ll.setVisibility(View.VISIBLE);
            agreement_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores a rapid second tap so the web page is not opened twice.
                    if (PalUtils.isDClick()) {
                        return;
                    }
                    startActivity(new Intent(CorpAuthActivity.this, IdentityActiWeb.class).putExtra("title", "协议确认").putExtra("url", agreementUrl));
                }
            });
            agreement_tv0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreement_cb.setChecked(!agreement_cb.isChecked());
                }
            });
        } else {
            agreement_ll.setVisibility(View.GONE);
        }
    }

    private boolean judgeAgreement() {
        // Only a visible agreement row needs the box ticked; a hidden row always passes.
        return agreement_ll.getVisibility() == View.VISIBLE ? agreement_cb.isChecked() : true;
    }

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_corpauth;
    }

    @Override
    protected boolean initData(Intent intent, Bundle bundle) {
        // Asks up front with the init request code; the flow still goes on if the user declines,
        // because showPop checks again before use.
        if (!hasPermission()) {
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request), PERMISSION_CODE_INIT, PERMISSION_ARRAY);
        }
        // Cache folder that cam() creates on demand and writes captured photos into.
        mRootPath = PalUtils.getCachePath(getApplicationContext()) + File.separator
                + "license";
        interface_appMacKey = intent.getStringExtra("interface_appMacKey");
        interface_appID = intent.getStringExtra("interface_appID");
        idcardPic = intent.getStringExtra("idcardPic");
        hideConfirm = intent.getStringExtra("hideConfirm");
        bd = intent.getBooleanExtra("bd", false);
        // Empty or missing extras fall back to the app's resource values, so both keys are
        // non-empty afterwards as long as the resources are.
        if (TextUtils.isEmpty(interface_appMacKey)) {
            interface_appMacKey = getString(R.string.interface_appMacKey);
        }
        if (TextUtils.isEmpty(interface_appID)) {
            interface_appID = getString(R.string.interface_appID);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Called when this activity is brought back with a new intent carrying the model after the
        // previous step; the three pass-through extras are refreshed from it.
        CorpInfoModel model = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        idcardPic = intent.getStringExtra("idcardPic");
        hideConfirm = intent.getStringExtra("hideConfirm");
        bd = intent.getBooleanExtra("bd", false);
        // Only return code 1001 or 1002 moves on to the next screen; any other code leaves the
        // user on this form.
        if (!TextUtils.isEmpty(model.getPersonReturnCode()) && ("1001".equals(model.getPersonReturnCode()) || "1002".equals(model.getPersonReturnCode()))) {
            next(model);
        }
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initView(Bundle bundle) {
        corp_corpname_et = findViewById(R.id.corp_corpname_et);
        corp_uscc_et = findViewById(R.id.corp_uscc_et);
        corp_occ_et = findViewById(R.id.corp_occ_et);
        corp_bankaccount_et = findViewById(R.id.corp_bankaccount_et);
        corp_accountname_et = findViewById(R.id.corp_accountname_et);
        corp_bankname_et = findViewById(R.id.corp_bankname_et);
        corp_bankbranch_et = findViewById(R.id.corp_bankbranch_et);
        corp_bankcode_et = findViewById(R.id.corp_bankcode_et);
        corp_banktype_et = findViewById(R.id.corp_banktype_et);
        corp_banktype_tv = findViewById(R.id.corp_banktype_tv);
        // The license ImageView is declared lower in the class; it must be bound here before
        // onActivityResult sets its bitmap.
        corp_license_im = findViewById(R.id.corp_license_im);
        corp_license_im.setOnClickListener(this);
        findViewById(R.id.corp_banktype_tv).setOnClickListener(this);
        findViewById(R.id.corp_corpname_tv).setOnClickListener(this);
        // The company-name label is wired to a click handler but hidden, so that handler cannot
        // fire from the UI while it stays gone.
        findViewById(R.id.corp_corpname_tv).setVisibility(View.GONE);
        findViewById(R.id.corp_auth_tv).setOnClickListener(this);
        findViewById(R.id.corp_auth_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.corp_legalauth_ll).setVisibility(View.VISIBLE);
        // The popup and progress dialog must exist before any click can reach showPop or
        // getBankList.
        initPop();
        initProgressDialog();
        String agreementUrl = getIntent().getStringExtra("agreementUrl");
        initAgreement(agreementUrl);
    }

    @Override
    protected void onClicked(View v) {
        if (v.getId() == R.id.corp_license_im) {
            showPop();
        } else if (v.getId() == R.id.corp_corpname_tv) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_test));
        } else if (v.getId() == R.id.corp_auth_tv) {
            auth();
        } else if (v.getId() == R.id.corp_banktype_tv) {
            selectBank();
        }
    }

    @Override
    protected void handleMessage(BaseActivity activity, Message msg) {
        if (msg.what == HANDLER_COMMIT) {
            progressDialog.cancel();
            String result = (String) msg.obj;
            // A null or empty result means the request threw or returned nothing; the list stays
            // empty, so the next tap fetches again.
            if (PalUtils.isEmpty(result)) {
                PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_submit_fail));
                return;
            }
            try {
                // Cleared before parsing so a repeated fetch replaces the entries instead of
                // appending duplicates.
                bankList.clear();
                JSONObject json = com.tellafen.identity.v1.common.PalUtils.getResponseJson(interface_appMacKey, result);
                JSONArray list = json.getJSONArray("bankList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    bankList.add(new Code(obj.getString("name"), obj.getString("code")));
                }
                showDialog();
            } catch (Exception e) {
                e.printStackTrace();
                com.tellafen.identity.v1.common.PalUtils.showShortToast(getApplicationContext(), e.getMessage());
            }
        }
    }

    @AfterPermissionGranted(PERMISSION_CODE_INIT)
    private void afterPermissionGrantedInit() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery returns another result code and leaves the previous image
        // and path untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAM_ITT) {
                File f = new File(mLicensePath);
                // The camera app may report success without writing the file, so existence is
                // checked before decoding.
                if (!f.exists()) {
                    PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                } else {
                    mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath, getApplicationContext());
                    corp_license_im.setImageBitmap(mLicenseBitmap);
                }
            } else if (requestCode == PIC_ITT) {
                try {
                    // The picked content URI is resolved to a file path here; a failed resolution
                    // ends up in the catch below and is shown as a toast.
                    mLicensePath = PalUtils.getPicPath(getApplicationContext(), data);
                    File f = new File(mLicensePath);
                    if (!f.exists()) {
                        PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                    } else {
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

    private ImageView corp_license_im;

    private boolean hasPermission() {
        return EasyPermissions.hasPermissions(this, PERMISSION_ARRAY);
    }

    /**
     * EasyPermissions calls this again once the popup request code's permissions are granted, so
     * the popup opens without a second tap.
     */
    @AfterPermissionGranted(PERMISSION_CODE_POP)
    private void showPop() {
        if (hasPermission()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dims the activity window to half opacity behind the popup; onDismiss restores full
            // opacity.
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);
            pop_corp_ll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.identity_pop_bottom_on));
            View parent = getLayoutInflater().inflate(R.layout.identity_activity_corp, null);
            // The freshly inflated view only serves as the anchor for placing the popup at the
            // bottom of the screen.
            pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request), PERMISSION_CODE_POP, PERMISSION_ARRAY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied and runs the matching annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A plain denial does nothing here; only a permanent "don't ask again" denial offers the
        // system settings dialog, since the prompt can no longer appear.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(R.string.identity_perm_denied).build().show();
        }
    }

    /**
     * Builds the popup once and reuses it. An empty BitmapDrawable background together with
     * focusable and outside-touchable settings lets an outside tap or the back key dismiss it, and
     * onDismiss then restores the window alpha.
     */
    private void initPop() {
        pop = new PopupWindow(this);
        final View view = getLayoutInflater().inflate(R.layout.identity_pop_corp, null);
        pop_corp_ll = view.findViewById(R.id.pop_corp_ll);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        pop.setAnimationStyle(R.style.identity_anim_pop_bottom);
        pop.setOnDismissListener(this);
        // Tapping the popup's root area closes it without choosing a source.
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
                // The camera or gallery is started first and the popup closed afterwards; either
                // way the dismiss listener undims the window.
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

    /**
     * Builds a capture intent that writes the full-size photo to a new file under mRootPath,
     * creating the folder if needed.
     */
    private void cam() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File rootFile = new File(mRootPath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        mLicensePath = mRootPath + File.separator + System.currentTimeMillis() + mCamImgName;
        Uri uri = Uri.fromFile(new File(mLicensePath));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, PalUtils.getContentUriFromUri(getApplicationContext(), uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        startActivityForResult(intent, CAM_ITT);
    }

    private void pic() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PIC_ITT);
    }

    /**
     * Format checks run after the emptiness checks in auth and fail by throwing an exception whose
     * message auth shows as a toast.
     */
    private void judgeValue() throws Exception {
        // Card number must be 9 to 24 digits; for example 16 digits pass, while 8 digits or any
        // space or dash fail isBankCard.
        if (TextUtils.isEmpty(bankaccount) || bankaccount.length() > 24 || !isBankCard(bankaccount)) {
            throw (new Exception("银行卡号校验错误"));
        }
        // The length check caps the name at 50 even though isName allows 64, so the accepted range
        // here is 5 to 50 characters.
        if (TextUtils.isEmpty(accountname) || accountname.length() < 5 || accountname.length() > 50 || !isName(accountname)) {
            throw (new Exception("账户名称校验错误"));
        }
    }

    /**
     * 正则表达式验证
     */
    public static boolean matchesRegex(String regex, String value) {
        // matches() must cover the whole string, so a pattern passes only when the entire value
        // fits it, with or without ^ and $.
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(value).matches();
    }

    /**
     * 银行卡号 9到24位数字
     */
    public static boolean isBankCard(String value) {
        return matchesRegex("^\\d{9,24}$", value);
    }

    /**
     * 账户名称,由大写/小写英文和数字、_(下划线)、-(横线)、（）()、汉字组成，5-64字符
     */
    public static boolean isName(String value) {
        return matchesRegex("^[A-Za-z0-9_()（）\\-\\u4e00-\\u9fa5]{5,64}$", value);
    }

    /**
     * 大额行号 12位数字
     */
    public static boolean isBankcode(String value) {
        // Without anchors this still needs exactly 12 digits, because matches() tests the full
        // value.
        return matchesRegex("(\\d){12}", value);
    }

    /**
     * 银行代码 大写字母
     */
    public static boolean isBankType(String value) {
        return matchesRegex("^[A-Z]+$", value);
    }

    /**
     * Runs on the submit tap: checks the agreement, reads and trims every field, stops at the
     * first missing required value with its hint toast, then runs the format checks. Bank name,
     * branch and bank code are optional and sent as entered, even when empty.
     */
    private void auth() {
        if (!judgeAgreement()) {
            com.tellafen.identity.v1.common.PalUtils.showShortToast(getApplicationContext(), "请先阅读并同意协议");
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
        if (PalUtils.isEmpty(banktype)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_banktype_hint));
            return;
        }
        try {
            judgeValue();
        } catch (Exception e) {
            e.printStackTrace();
            PalUtils.showShortToast(getApplicationContext(), e.getMessage());
            return;
        }
        // Compresses the license toward an 81920-byte target (80 * 1024) and Base64-encodes it;
        // Base64 grows the data by about a third, and DEFAULT also inserts line breaks.
        String license = Base64.encodeToString(PalUtils.compressBitmapToBytesBySize(mLicenseBitmap, 80 * 1024), Base64.DEFAULT);
        corpInfoModel.setCorpname(corpname);
        corpInfoModel.setUscc(uscc);
        corpInfoModel.setOcc(occ);
        corpInfoModel.setBankaccount(bankaccount);
        corpInfoModel.setAccountname(accountname);
        corpInfoModel.setBankname(bankname);
        corpInfoModel.setBankbranch(bankbranch);
        corpInfoModel.setBankcode(bankcode);
        corpInfoModel.setBanktype(banktype);
        corpInfoModel.setLicense(license);
        Intent intent = new Intent(this, TxSDKActivity.class);
        // The "type", "ITT_TYPE" and "ITT_MODEL" extras tell TxSDKActivity what it is verifying;
        // its result returns through onNewIntent, which reads "ITT_MODEL" back.
        intent.putExtra("type", "1");
        intent.putExtra("interface_appMacKey", interface_appMacKey);
        intent.putExtra("interface_appID", interface_appID);
        intent.putExtra("idcardPic", idcardPic);
        intent.putExtra("hideConfirm", hideConfirm);
        intent.putExtra("ITT_TYPE", 2);
        intent.putExtra("ITT_MODEL", corpInfoModel);
        intent.putExtra("bd", bd);
        startActivity(intent);
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    /**
     * Forwards the returned model and the keys to MoneyAuthActivity and finishes this screen so
     * back navigation skips the form.
     */
    private void next(CorpInfoModel model) {
        Intent intent = new Intent(this, MoneyAuthActivity.class);
        intent.putExtra("ITT_MODEL", model);
        intent.putExtra("interface_appMacKey", interface_appMacKey);
        intent.putExtra("interface_appID", interface_appID);
        startActivity(intent);
        finish();
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.identity_submiting));
        // Not cancellable by back or outside touch; it stays up until handleMessage cancels it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Fetches the list only while it is empty; once loaded, later taps reuse the cached entries
     * without a network call.
     */
    private void selectBank() {
        if (bankList.size() == 0) {
            getBankList();
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        String[] strs = new String[bankList.size()];
        for (int i = 0; i < bankList.size(); i++) {
            strs[i] = bankList.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(CorpAuthActivity.this);
        // The tapped index maps back to bankList: the name goes to the visible label and the code
        // to the hidden field that auth reads as banktype.
        builder.setItems(strs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = bankList.get(which).getName();
                String code = bankList.get(which).getCode();
                corp_banktype_tv.setText(name);
                corp_banktype_et.setText(code);
            }
        });
        builder.create().show();
    }

    /**
     * 获取银行列表
     */
    private void getBankList() {
        // The dialog shows before the request starts; the background result is delivered through
        // the activity's handler, so handleMessage runs on the main thread.
        MyAsyncTask.newBuilder().setPreExecute(new IPreExecute() {
            @Override
            public void onPreExecute() {
                progressDialog.show();
            }
        }).setDoInBackground(new IDoInBackground<String, Integer, String>() {
            @Override
            public String doInBackground(IPublishProgress<Integer> iPublishProgress, String... strings) {
                String result = null;
                try {
                    // Strips the web-service suffix from the configured base URL and appends the
                    // bank-list path; "interfaces" is removed before "interface" so no stray "s"
                    // remains, turning <root>/webService/interfaces into <root>/i/v1/bankList.
                    String url = getString(R.string.interface_url_base).replaceAll("webService/interfaces", "").replaceAll("webService/interface", "") + "i/v1/bankList";
                    result = HttpUtils.post(url, com.tellafen.identity.v1.common.PalUtils.getRequestMap(true, interface_appID, interface_appMacKey, new JSONObject()), "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                // Lets the task skip its post-execute step once the activity has been destroyed.
                return !isDestroyed;
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String result) {
                // The handler may be gone, in which case the result is dropped and the progress
                // dialog is not cancelled.
                if (getWeakRefHandler() != null) {
                    Message msg = new Message();
                    msg.what = HANDLER_COMMIT;
                    msg.obj = result;
                    getWeakRefHandler().sendMessage(msg);
                }
            }
        }).start();
    }
}
